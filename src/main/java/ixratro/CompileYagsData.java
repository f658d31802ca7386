/*
 * Builds the YAGS data files from a Yahoo! Answers Manners XML dump in two stages.
 * preprocessMannersFile first cuts the dump into one small XML file per sampled question, named
 * manners_NN_uri.xml, where NN is the question's position in the sample id list. compileAll then
 * runs a UIMA pipeline over exactly those files, rebuilding the same names from the same id list
 * as reader patterns. The pipeline segments the text, adds TreeTagger lemmas and hands the
 * annotated documents to three merge steps, which fill in words and lemmas for the filtered
 * frame-element and lemma-tag files and write the completed files to the output folder. Paths live
 * in static fields that main and the constructor set before compileAll reads them.
 */
package ixratro;

import de.tudarmstadt.ukp.dkpro.core.treetagger.TreeTaggerPosTagger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.uima.UIMAException;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.collection.CollectionReader;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.CollectionReaderFactory;
import org.apache.uima.fit.pipeline.SimplePipeline;

public class CompileYagsData {
	/**
	 * Bare file name; the constructor prefixes it with the input folder, and main passes its own
	 * prefixed path to preprocessMannersFile.
	 */
	public static String sampleIdFile = "yags-manners-sample-55-ids.txt";
	/**
	 * The corrections names are passed to the merge annotators, and YagsMergeAnnotations loads
	 * them through the class loader, so they are classpath resource names rather than file-system
	 * paths.
	 */
	public static String correctionsFeTest = "resources/test-yags-lemmapos-corrections.txt";
	public static String correctionsFeDev = "resources/dev-yags-lemmapos-corrections.txt";
	public static String correctionsLt = "resources/testdev-yags-lemmatags-corrections.txt";
	public static String offsets = "resources/testdev-yags-posfix.all.lemma.tags.allwords-offsets.txt";
	/**
	 * Set by main to the dump path, then overwritten by the constructor with the split folder,
	 * which is what compileAll's reader reads.
	 */
	public static  String yafile;
	public static  String inputdirectory ;
	public static String outputdirectory  ;
	public static String filteredFeFileTest ;
	public static String filteredFeFileDev ;
	
	public static String filteredLtFile; 
	
	/**
	 * File names are appended to the folder arguments directly, so the input and output folders
	 * must end with a path separator. Preprocessing runs first because the constructor's checks
	 * and the pipeline read the split files it writes.
	 */
	public static void main(String[] args) {
		if (args.length >= 3) {
			yafile = args[0];
			inputdirectory = args[1];
			outputdirectory = args[2];
			preprocessMannersFile(yafile,  inputdirectory+"/yahoo-manners-55-split/", inputdirectory+sampleIdFile);
			CompileYagsData c = new CompileYagsData(inputdirectory+"/yahoo-manners-55-split/", inputdirectory, outputdirectory);
			c.compileAll();
		} else {
			System.out.println("Usage: <f1-yahoo-answers-xml-file/> <f2-folder-containing-yags-files/> <f3-output-folder/>"
					+ "\n\tf2 must contain the following files:"
					+ "\n\t\tyags-dev-posfix.frame.elements.filtered"
					+ "\n\t\tyags-testdev-posfix.all.lemma.tags.filtered"
					+ "\n\t\tyags-test-posfix.frame.elements.filtered"
					+ "\n\t\tyags-manners-sample-55-ids.txt"
					+ "\n\t\ten-ptb-tt-pos.map"
					);
		}
	}
	
	/**
	 * Resolves each input path against inputdir and checks it. A failed check only prints a
	 * warning, except for the output folder, which is created when missing; a failure to create it
	 * is also only reported.
	 */
	public  CompileYagsData(String yadir,String inputdir, String outputdir) {
		yafile = yadir;
		inputdirectory = inputdir;
		outputdirectory = outputdir;
		sampleIdFile = inputdir+sampleIdFile;
		
		filteredFeFileDev = inputdirectory+"yags-dev-posfix.frame.elements.filtered";
        filteredFeFileTest = inputdirectory+"yags-test-posfix.frame.elements.filtered";
        
        filteredLtFile =inputdirectory+ "yags-testdev-posfix.all.lemma.tags.filtered";
     
        fileexists(yafile,true);
        fileexists(inputdirectory,true);
        fileexists(sampleIdFile,false);
        fileexists(filteredFeFileDev,false);
        fileexists(filteredFeFileTest,false);
        fileexists(filteredLtFile,false);
        
        boolean oexists = fileexists(outputdirectory,true);
        if(!oexists){
        	try {
				Files.createDirectories(Paths.get(outputdirectory));
				System.out.println("Created new directory "+outputdirectory);
			} catch (IOException e) {
				System.err.println("Failed to create new directory "+outputdirectory);
			}
        }
	}
	
	/**
	 * Returns true only when the path exists and is of the requested kind, directory or regular
	 * file; otherwise it prints a warning to stderr and returns false without throwing.
	 */
	private static boolean fileexists(String filename, boolean isDirectory){
		File f = new File(filename);
		boolean res = false;
		if(isDirectory){
			if(f.exists()){
				if(!f.isDirectory()){
					System.err.println(String.format("WARNING: file %s is not a directory!",filename));
				} else {
					res=true;
				}
			} else {
				System.err.println(String.format("WARNING: directory %s does not exist",filename));
			}
		} else {
			if(f.exists()){
				if(!f.isFile()){
					System.err.println(String.format("WARNING: file %s is not a file!",filename));
				} else {
					res=true;
				}
			} else {
				System.err.println(String.format("WARNING: file %s does not exist. Check the path!",filename));
			}
		}
		
		return res;
	}
	

	/**
	 * One id per line, in file order; that order fixes the NN index in each split file name, so
	 * preprocessing and compiling must use the same file.
	 */
	public static String[] readSampleIds(String sampleIdFile) throws IOException {
		List<String> readLines = FileUtils.readLines(new File(sampleIdFile));
		return readLines.toArray(new String[readLines.size()]);
	}

	public void compileAll() {
		System.out.println("Compiling YAGS file");
		try {
			String[] sampleIds = readSampleIds(sampleIdFile);
			for (int i = 0; i < sampleIds.length; i++) {
				// Rebuilds the names written by preprocessMannersFile: the eighth id (i = 7)
				// becomes manners_07_<id>.xml. The reader uses these as include patterns, so only
				// sampled questions enter the pipeline.
				sampleIds[i] = "manners_" + String.format("%02d", i) + "_" + sampleIds[i] + ".xml";
			}

			// Mode total makes each document the question plus every answer; the interval from 0
			// to Integer.MAX_VALUE admits every document the reader counts.
			CollectionReader cr = CollectionReaderFactory.createReader(
					YaMannersReaderForAnalysis.class,
					YaMannersReaderForAnalysis.PARAM_SOURCE_LOCATION, yafile, 
					YaMannersReaderForAnalysis.PARAM_LANGUAGE, "en", 
					YaMannersReaderForAnalysis.PARAM_PATTERNS, sampleIds, 
					YaMannersReaderForAnalysis.PARAM_INTERVAL_FROM, 0, 
					YaMannersReaderForAnalysis.PARAM_INTERVAL_TO, Integer.MAX_VALUE,
					YaMannersReaderForAnalysis.PARAM_MODE, "total");

			AnalysisEngineDescription segmenter = AnalysisEngineFactory.createEngineDescription(YagsOffsetSegmenterAnnotator.class,
					YagsOffsetSegmenterAnnotator.PARAM_INPUTFILE, offsets
					);
			
			// Only lemmas are written, and the merge steps read them from the tokens;
			// YagsMergeAnnotations takes the POS part from its own input rows instead.
			AnalysisEngineDescription tt = AnalysisEngineFactory.createEngineDescription(TreeTaggerPosTagger.class, 
					TreeTaggerPosTagger.PARAM_LANGUAGE, "en",
					TreeTaggerPosTagger.PARAM_POS_MAPPING_LOCATION, inputdirectory+"en-ptb-tt-pos.map", 					
					TreeTaggerPosTagger.PARAM_WRITE_LEMMA, true,
					TreeTaggerPosTagger.PARAM_WRITE_POS, false);
					
			
			AnalysisEngineDescription mergeFeDev = AnalysisEngineFactory.createEngineDescription(
					YagsMergeAnnotations.class,
					YagsMergeAnnotations.PARAM_FE_FILE, filteredFeFileDev,
					YagsMergeAnnotations.PARAM_CORRECTIONS, correctionsFeDev,
					YagsMergeAnnotations.PARAM_OUTPUT_FILE, outputdirectory+"dev-yags.frame.elements");
			
			
			AnalysisEngineDescription mergeFeTest = AnalysisEngineFactory.createEngineDescription(
					YagsMergeAnnotations.class,
					YagsMergeAnnotations.PARAM_FE_FILE, filteredFeFileTest,
					YagsMergeAnnotations.PARAM_CORRECTIONS, correctionsFeTest,
					YagsMergeAnnotations.PARAM_OUTPUT_FILE, outputdirectory+"test-yags.frame.elements");
			
			AnalysisEngineDescription mergeLt = AnalysisEngineFactory.createEngineDescription(
					YagsMergeLemmaTags.class,
					YagsMergeLemmaTags.PARAM_LT_FILE, filteredLtFile,
					YagsMergeLemmaTags.PARAM_CORRECTIONS, correctionsLt,
					YagsMergeLemmaTags.PARAM_OUTPUT_FILE, outputdirectory+"testdev-yags.lemma.tags");
			
			// Order matters: the merge annotators select Sentence and Token annotations and token
			// lemmas, so they run after segmentation and tagging. YagsMergeAnnotations writes its
			// output file only once the whole collection has been processed.
			SimplePipeline.runPipeline(cr, segmenter, tt, mergeFeDev, mergeFeTest, mergeLt);
			} catch (UIMAException e) {
				System.err.println("Problem with UIMA pipeline: ");
				e.printStackTrace();
			} catch (IOException e) {
				System.err.println("Cannot read input files. Check input files and output paths.");
				e.printStackTrace();
			}
		}
	
	
	/**
	 * Splits the dump as text on the <vespaadd> marker instead of parsing it as XML. Each entry
	 * whose uri is in the sample list is wrapped in header and footer and saved as a
	 * self-contained feed file.
	 */
	public static void preprocessMannersFile(String dataset, String outputfolder, String sampleIdFile){
		System.out.println("Preprocessing Yahoo! Answers Manners file");
		String header = "<?xml version='1.0' encoding='UTF-8'?>\n<ystfeed><vespaadd>";
		String inbetween = "<vespaadd>";
		String footer = "</ystfeed>";
		BufferedReader reader = null;
		try {
			List<String> relevantIds = Arrays.asList(readSampleIds(sampleIdFile));

			reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(
							new File(dataset)), "utf-8"));
			String currentEntry = "";
			String line = null;
			List<String> entries = new ArrayList<>();
			// When a line holds a marker, the text before it ends the current entry and the text
			// after it starts the next; other lines are appended after a newline. For example, the
			// line "a</vespaadd><vespaadd>b" closes an entry ending in "a</vespaadd>" and starts a
			// new one with "b".
			while ((line = reader.readLine()) != null) {
				String[] items = line.split(inbetween);
				if (items.length >= 2) {
					currentEntry = currentEntry+"\n"+items[0];
					entries.add(currentEntry);
					currentEntry = items[1];
				} else {
					currentEntry= currentEntry+"\n"+line;
				}
			}
			// The last entry has no next marker to close it; it ends with the dump's closing tag,
			// which the footer writes again.
			entries.add(currentEntry.replace(footer, ""));
			
			
			// The first collected entry is the text before the first marker, which holds the
			// declaration and opening feed tag, so it is skipped. Every other entry lacks its
			// opening marker, which the header puts back.
			for(String entry : entries.subList(1, entries.size())) {
				if (entry != null && entry!="") {
					// get uri
					Pattern pat = Pattern.compile("<uri>(.*)</uri>");
					Matcher m = pat.matcher(entry);
					while (m.find()) {
						String uri = m.group(1);
						// indexOf gives the id's position in the sample file, so position 3 yields
						// manners_03_<uri>.xml, the name compileAll expects.
						if (relevantIds.contains(uri)) {
							int idx = relevantIds.indexOf(uri);
							String text = header+"\n"+entry+footer;
							FileUtils.write(new File(outputfolder+"/manners_"+String.format("%02d", idx)+"_"+uri+".xml"), text,"utf-8");
						}
					}
				}
			}

		} catch (IOException e) {
			System.err.println(String.format("Problem reading input files. Check paths to:\n\t%s\n\t%s\n\t%s ",dataset,outputfolder,sampleIdFile));
			e.printStackTrace();
		} finally {
			// closeQuietly also accepts a reader that is still null because opening the dump
			// failed.
			IOUtils.closeQuietly(reader);
		}
	}
	
	
	
}
