/*
 * Fills in the word and lemma.pos columns of a tab-separated frame-element file from annotated
 * text. initialize groups the file's rows by the sentence id at column index 7 and loads corrected
 * lemma.pos values keyed by sentence id and target token ids. process walks Sentence annotations
 * with a counter that runs across all documents, so a row's sentence id is that sentence's
 * position in the whole collection. For each matching row it reads the target tokens and rewrites
 * columns 4 and 6 in place. collectionProcessComplete then writes all rows, changed or not, to the
 * output file.
 */
package ixratro;

import de.tudarmstadt.ukp.dkpro.core.api.segmentation.type.Lemma;
import de.tudarmstadt.ukp.dkpro.core.api.segmentation.type.Sentence;
import de.tudarmstadt.ukp.dkpro.core.api.segmentation.type.Token;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.Level;

public class YagsMergeAnnotations extends JCasAnnotator_ImplBase {

	public static final String PARAM_FE_FILE = "fefile_incomplete";
	@ConfigurationParameter(name = PARAM_FE_FILE, mandatory = true)
	protected String fefile_incomplete;

	public static final String PARAM_CORRECTIONS = "corrections";
	@ConfigurationParameter(name = PARAM_CORRECTIONS, mandatory = true)
	protected String corrections;
	
	public static final String PARAM_OUTPUT_FILE = "outputfile";
	@ConfigurationParameter(name = PARAM_OUTPUT_FILE, mandatory = true)
	protected String outputfile;

	/**
	 * Rows keyed by sentence id; process edits these arrays in place, and
	 * collectionProcessComplete writes them out.
	 */
	private HashMap<Integer, List<String[]>> felinebySentenceId;
	/**
	 * Sentence id, then target token ids as written in column 5 (for example 3_4), to the
	 * corrected lemma.pos from column 4.
	 */
	private HashMap<Integer, HashMap<String, String>> correctLines;

	/**
	 * Zero-based index of the next Sentence across every CAS this instance sees. It is never
	 * reset, so the dev and test instances each count the same collection from 0.
	 */
	int sentidx = 0;

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		getContext().getLogger().log(Level.INFO, this.getClass().getName()+String.format(": constructing .frame.elements file for %s.",fefile_incomplete));
		felinebySentenceId = new HashMap<Integer, List<String[]>>();
		correctLines = new HashMap<Integer, HashMap<String, String>>();
		
		BufferedReader reader = null;
		BufferedReader correctionsReader = null;

		try {
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(new File(fefile_incomplete)), "utf-8"));
			String line = "";
			while ((line = reader.readLine()) != null) {
				// Blank lines and lines starting with ### are skipped; every other line needs at
				// least eight tab-separated columns with an integer sentence id at index 7.
				if (!line.isEmpty() && !line.startsWith("###")) {
					String[] items = line.split("\t");
					Integer sentid = Integer.parseInt(items[7]);
					if (!felinebySentenceId.containsKey(sentid)) {
						felinebySentenceId.put(sentid, new ArrayList<String[]>());
					}
					felinebySentenceId.get(sentid).add(items);
				}
			}
			
			
			System.err.println(corrections);
			// The corrections name is resolved on the classpath, not on the file system.
			correctionsReader = new BufferedReader(new InputStreamReader(YagsMergeAnnotations.class.getClassLoader().getResourceAsStream(corrections), "utf-8"));
			
			while ((line = correctionsReader.readLine()) != null) {
				if (!line.isEmpty()) { 
					String[] items = line.split("\t");
					Integer sentid = Integer.parseInt(items[7]);
					String targetid = items[5];
					String lp = items[4];
					
					if (!correctLines.containsKey(sentid)) {
						correctLines.put(sentid, new HashMap<String, String>());
					}
					// When several corrections share a sentence and target, the first one read
					// wins.
					if (!correctLines.get(sentid).containsKey(targetid)) {
						correctLines.get(sentid).put(targetid, lp);
					}
				}
			}

		} catch (IOException e) {
			getContext().getLogger().log(Level.WARNING,
					String.format("Problems with File IO, check PARAM_FE_FILE and PARAM_CORRECTIONS paths: %s, %s",
							fefile_incomplete, corrections));
			throw new ResourceInitializationException(e);
		} finally {
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(correctionsReader);

		}

	}

	@Override
	public void process(JCas aJCas) throws AnalysisEngineProcessException {
		// for every entry in the FE file corresponding to the sentid, retrieve
		// correct word and pos
		for (Sentence sentence : JCasUtil.select(aJCas, Sentence.class)) {

			// Sentences without rows are still counted, which keeps sentidx aligned with the
			// file's ids.
			if (felinebySentenceId.containsKey(sentidx)) {

				List<Token> tokens = JCasUtil.selectCovered(aJCas, Token.class, sentence);
				for (String[] entry : felinebySentenceId.get(sentidx)) {

					// get pos from lemma.pos
					String pos = entry[4].split("\\.")[1];

					// get word by token idx (can be more than one token)
					List<Integer> wordidxs = new ArrayList<Integer>();
					// Column 5 lists sentence-relative token indexes joined by underscores: 3_4
					// selects tokens 3 and 4. Each index must fall within the sentence's token
					// list.
					if (entry[5].contains("_")) {
						String[] idxs = entry[5].split("_");
						for (String idxString : idxs) {
							wordidxs.add(Integer.parseInt(idxString));
						}
					} else {
						wordidxs.add(Integer.parseInt(entry[5]));
					}
					List<Lemma> targetlemmas = new ArrayList<Lemma>();
					String targettext = "";
					for (Integer wordidx : wordidxs) {
						// Joins the covered texts with spaces; the leading space is trimmed below.
						targettext = targettext + " "+ tokens.get(wordidx).getCoveredText() ;
						targetlemmas.add(tokens.get(wordidx).getLemma());
					}


					String targetword = targettext.trim();
					

					String targetLemmapos = "";
					
					// use the correction if one is available, otherwise build lemma.pos from the token lemmas
					if (correctLines.containsKey(sentidx)
							&& correctLines.get(sentidx).containsKey(entry[5])){
							
							targetLemmapos = correctLines.get(sentidx).get(
									entry[5]);
						
					} else {
						for (Lemma l : targetlemmas) {
							targetLemmapos = targetLemmapos + "_"
									+ l.getValue();
						}
						// Each token needs a lemma from the tagger. For lemmas give and up with
						// POS v, the loop builds _give_up, and dropping the leading underscore
						// gives give_up.v.
						targetLemmapos = targetLemmapos.substring(1) + "." + pos;
					}
					
					// set new lemma.pos and word in the data structure
					entry[4] = targetLemmapos;
					// Rejoins split contractions into their surface spelling: should n't becomes
					// shouldn't, a trailing 's attaches to the word before it, can not becomes
					// cannot, and got ta becomes gotta.
					if(targetword.equals("should n't")){
						targetword = "shouldn't";
					}else if(targetword.endsWith(" 's")){
						targetword = targetword.replace(" 's", "'s");
					} else if(targetword.equals("can not")){
						targetword = "cannot";
					} else if (targetword.equals("got ta")){
						targetword = "gotta";
					}
					
					
					entry[6] = targetword;
				}
			}
			// Advanced for every sentence, whether or not it had rows.
			sentidx++;
		}

	}
	
	/**
	 * Runs once after all documents. Rows are written in HashMap key order, which need not match
	 * the input order; each is joined by tabs and gets an extra tab before the newline. Rows whose
	 * sentence was never reached are written as they were read.
	 */
	public void collectionProcessComplete() throws AnalysisEngineProcessException {
		// write out resource file
		getContext().getLogger().log(Level.INFO, "Writing outputfile: "+outputfile);
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(		
					new OutputStreamWriter(new FileOutputStream(new File(outputfile)),"utf-8"));
			for (Integer k : felinebySentenceId.keySet()){
				for (String[] entry : felinebySentenceId.get(k)){
					writer.write(StringUtils.join(entry, "\t")+"\t\n");
				}
			}
			writer.close();
		} catch (IOException e) {
			getContext().getLogger().log(Level.WARNING, "Cannot write to outputfile: "+outputfile);
			throw new AnalysisEngineProcessException(e);
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}

}
