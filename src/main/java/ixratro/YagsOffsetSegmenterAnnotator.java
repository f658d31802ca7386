package ixratro;

import de.tudarmstadt.ukp.dkpro.core.api.segmentation.type.Sentence;
import de.tudarmstadt.ukp.dkpro.core.api.segmentation.type.Token;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.TreeMap;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Segments the Document according to the sentence and token boundaries extracted
 * from the Yags dataset. 
 * 
 * 
 */
public class YagsOffsetSegmenterAnnotator
extends JCasAnnotator_ImplBase
{

	/**
	 * The path immediately to the ´offsets´ Inputfile within the repository/the jar/classpath.
	 */
    public static final String PARAM_INPUTFILE = "offsets";
    @ConfigurationParameter(
    		 name = PARAM_INPUTFILE,
    		 mandatory = true)
    protected String offsets;
    
    /**
     * A tracker of the total text length of the previously processed _Jcas_ documents
     */
    int lastlen = 0;
    
    /**
     * Start offset vs end offset
     */
    TreeMap<Integer, Integer> tokens;
    TreeMap<Integer, Integer> sentences;
    
    
	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		
		this.tokens = new TreeMap<Integer, Integer>(); 
		this.sentences = new TreeMap<Integer, Integer>(); 
    
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
		    		this.getClass().getClassLoader().getResourceAsStream(this.offsets)))) {
			
			String line = reader.readLine();
			int sentbegin = -1;
			while (line != null){
				String[] items = line.split("\t");
				// The next line is read before the current one is parsed, so an empty marker
				// column still advances the loop.
				line = reader.readLine();
				if (items.length > 2){
					if (items[2].equals("begin")){
						sentbegin = Integer.parseInt(items[0]);
					} else if (items[2].equals("end")) {
						// Pairs this end with the most recent "begin" line, so a "begin" must come
						// before each "end".
						this.sentences.put(sentbegin, Integer.parseInt(items[1]));
						sentbegin = -1;
					} else if (items[2].equals("begin/end")){
						// A sentence made of one line that both opens and closes it.
						this.sentences.put(Integer.parseInt(items[0]), Integer.parseInt(items[1]));
						sentbegin = -1;
					}	
				}
				// Every line is a token, whether or not it carries a sentence marker. A repeated
				// begin offset overwrites the earlier entry.
				this.tokens.put(Integer.parseInt(items[0]), Integer.parseInt(items[1]));
			}
			
			
		} catch (IOException e) {
			// Errors are only reported, so the maps may be empty or partial.
			System.err.println("Problems with File IO, check paths in: "+this.getClass().getName());
			e.printStackTrace();
		}
	}

	@Override
	public void process(JCas aJCas)
			throws AnalysisEngineProcessException {

		// NOTE the caller has the responsibility to guarantee valid token and sentence offsets for the current JCas
		for (Integer begin: this.tokens.keySet()){
			// has to be within length range of considered interval 
			if (begin >= this.lastlen && this.tokens.get(begin) <= lastlen+aJCas.getDocumentText().length()){
				Token token = new Token(aJCas,begin-this.lastlen,this.tokens.get(begin)-this.lastlen);
				token.addToIndexes();
				// sentence begin may often coincide with token begin
				if (this.sentences.containsKey(begin)){
					Sentence sentence = new Sentence(aJCas,begin-this.lastlen,this.sentences.get(begin)-this.lastlen);
					sentence.addToIndexes();
				}
			}
		}
		// update the character pointer
		this.lastlen += aJCas.getDocumentText().length();
	}
}
