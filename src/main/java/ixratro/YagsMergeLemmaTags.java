package ixratro;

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
import java.util.Arrays;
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

/**
 * class that merges all the output of the diff. pieces of information about a single sentence
 * into the .lemma.tags file.
 * 
 *
 */
public class YagsMergeLemmaTags
extends JCasAnnotator_ImplBase
{
	
	/**
	 * Incomplete ´ltlines´ file, without lemmas in the last items
	 */
    public static final String PARAM_LT_FILE = "ltfile_incomplete";
    /**
     * Path on the file system, opened directly as a file, unlike the classpath resource below.
     */
    @ConfigurationParameter(
    		 name = PARAM_LT_FILE,
    		 mandatory = true)
    protected String ltfile_incomplete;
    /**
     * Classpath resource name of the ´corrections´ file (lines of the form index:value)
     * 
     * NOT THE ENTIRE FILEPATH!!!
     */
    public static final String PARAM_CORRECTIONS = "corrections";
    @ConfigurationParameter(
   		 name = PARAM_CORRECTIONS,
   		 mandatory = true)
    protected String corrections;
    
    /**
     * Where shall the new ltlines file be stored?
     */
    public static final String PARAM_OUTPUT_FILE = "outputfile";
    @ConfigurationParameter(
   		 name = PARAM_OUTPUT_FILE,
   		 mandatory = true)
    protected String outputfile;
    
    /**
     * The lines that were put inside from the tab separated file (ltlines)
     * (indexed by sentid!!)
     */
    private HashMap<Integer, String[]> ltlinebySentenceId;
    
    /**
     * Replacement values keyed by the running item index over all lines
     */
    private HashMap<Integer, String> correctLines;
    
    /**
     * current id
     */
    int sentidx = 0;
  
    
    
    @Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		
		getContext().getLogger().log(Level.INFO, getClass().getName()+ 
				String.format(": constructing .lemma.tags file for %s.", ltfile_incomplete)); 
		
		this.ltlinebySentenceId = new HashMap<Integer,String[]>();
		this.correctLines = new HashMap<Integer,String>();
		
		BufferedReader reader = null;
		BufferedReader correctionsReader = null;
		
		try {
			
			reader = new BufferedReader(new InputStreamReader(
					new FileInputStream(new File(ltfile_incomplete)), "utf-8"));
			// read the ltfile and add them to the hashmap that on construction uses the sentence id
			int sentid = 0;
			String line = "";
			while ((line = reader.readLine()) != null){
				if (!line.isEmpty() && !line.startsWith("###")){
					String[] items = line.split("\t");
					// Keys count only non-empty lines not starting with "###", from 0, so key n is
					// the n-th data line; it must match the n-th Sentence across all documents in
					// processing order.
					this.ltlinebySentenceId.put(sentid, items);
					sentid++;
				}
			}
			
			// read the corrections that are applied to the above hashmap on output
			correctionsReader = new BufferedReader(new InputStreamReader(
		    		this.getClass().getClassLoader().getResourceAsStream(this.corrections), "utf-8"));
			
			while ((line = correctionsReader.readLine())!= null){
				if (!line.isEmpty()){
					String items[] = line.split(":");
					// The key is the 1-based running item index over all lines. Splitting on ":"
					// and rejoining the rest keeps colons in the value, e.g. "12:a:b" gives key 12
					// and value "a:b".
					this.correctLines.put(Integer.parseInt(items[0]), 
							StringUtils.join(Arrays.asList(items).subList(1, items.length),":")); // rejoin everything after the index
				}
			}
			
		} catch (IOException e) {
			getContext().getLogger().log(Level.WARNING, 
				String.format("Problems reading inputfiles: %s, %s", ltfile_incomplete,corrections));
			throw new ResourceInitializationException(e);
		} finally {
			IOUtils.closeQuietly(reader);
			// Either reader may still be null here if opening failed; closeQuietly accepts that.
			IOUtils.closeQuietly(correctionsReader);
		}
	}
    
    @Override
    public void process(JCas aJCas)
    throws AnalysisEngineProcessException
    {

        for (Sentence sentence:JCasUtil.select(aJCas, Sentence.class)){
        	
        	//// Zusammenfassen der Treetaggerergebnisse
        	if (this.ltlinebySentenceId.containsKey(sentidx)){
        		List<Token> tokens = JCasUtil.selectCovered(aJCas, Token.class, sentence);
        		String[] line = this.ltlinebySentenceId.get(sentidx);
        		// Item 0 holds the token count n. Words sit at 1..n and lemmas at 5n+1..6n; for n
        		// = 3 these are items 1–3 and 16–18. The line needs at least 6n+1 items and the
        		// sentence at least n tokens, or indexing throws.
        		int numtokens = Integer.parseInt(line[0]);
        		
        		// iteration of token list, putting the values in the dictionary
        		List<String> words = new ArrayList<String>(); // dont need the pos for me
        		List<String> lemmas = new ArrayList<String>();
        		for (Token token:tokens){
        			words.add(token.getCoveredText()); // NOTE token is not in lowercase!!
        			// Every token needs a Lemma annotation from an earlier stage.
        			lemmas.add(token.getLemma().getValue()); 
        		}
        		// putting the values back in to the hashmap
        		for (int i = 0; i < numtokens; i++){
        			line[i+1] = words.get(i);
        			if (lemmas.get(i).equals("@card@")){
        				line[5*numtokens+i+1] = words.get(i).toLowerCase();  // cardinal numbers use the word itself as lemma
        			} else{
        				line[5*numtokens+i+1] = lemmas.get(i).toLowerCase(); // Note that lemma is always lowercase
        			}
        		}
        	}
        	////
        	sentidx++;
        } 
    };
    
	/**
	 * Runs once after all documents, so the written lines include every update made by process.
	 */
	public void collectionProcessComplete() throws AnalysisEngineProcessException {
		// write resulting file to file
		getContext().getLogger().log(Level.INFO, "Writing .lemma.tags file to: "+this.outputfile); 

		BufferedWriter writer = null; 
		int index = 1;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(new File(this.outputfile)),"utf-8"));
			for (Integer k : this.ltlinebySentenceId.keySet()){
				String [] sentence = this.ltlinebySentenceId.get(k);
				
				// check for corrections here and update lines appropriately
				for (int i = 0; i < sentence.length; i++){
					if (correctLines.keySet().contains(index)){
						String correction = correctLines.get(index);
						// The stored array is changed in place, so the write below picks up the
						// correction.
						sentence[i] = correction;
					}
					// The index advances for every item, corrected or not. If the first line
					// visited has 4 items it uses indices 1–4, and the next line starts at 5.
					index++;
				}
			
				// Lines whose sentence was never matched are written with their original values.
				writer.write(StringUtils.join(this.ltlinebySentenceId.get(k), "\t")+"\n");
			}
			writer.close();
		} catch (IOException e) {
			getContext().getLogger().log(Level.WARNING, "Cannot write to outputfile: "+this.outputfile);
			throw new AnalysisEngineProcessException(e);
		} finally {
			IOUtils.closeQuietly(writer);
		}
	}
}
