package ixratro;

import static ixratro.CompileYagsDataTest.feed;
import static ixratro.CompileYagsDataTest.question;
import static org.junit.Assert.assertEquals;

import de.tudarmstadt.ukp.dkpro.core.api.metadata.type.DocumentMetaData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.fit.factory.CollectionReaderFactory;
import org.apache.uima.fit.pipeline.JCasIterator;
import org.apache.uima.jcas.JCas;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class YaMannersReaderForAnalysisTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Reads the folder as compileAll does; gives each document's title, id and text. */
	private List<String> read(String mode, int intervalFrom, int intervalTo) throws Exception {
		JCasIterator it = new JCasIterator(CollectionReaderFactory.createReader(YaMannersReaderForAnalysis.class,
				YaMannersReaderForAnalysis.PARAM_SOURCE_LOCATION, tmp.getRoot().getPath() + "/",
				YaMannersReaderForAnalysis.PARAM_LANGUAGE, "en",
				YaMannersReaderForAnalysis.PARAM_PATTERNS, new String[] { "*.xml" },
				YaMannersReaderForAnalysis.PARAM_INTERVAL_FROM, intervalFrom,
				YaMannersReaderForAnalysis.PARAM_INTERVAL_TO, intervalTo,
				YaMannersReaderForAnalysis.PARAM_MODE, mode));
		List<String> docs = new ArrayList<String>();
		while (it.hasNext()) {
			JCas jcas = it.next();
			DocumentMetaData meta = DocumentMetaData.get(jcas);
			docs.add(meta.getDocumentTitle() + "|" + meta.getDocumentId() + "|" + jcas.getDocumentText());
		}
		return docs;
	}

	@Test
	public void eachModeTakesItsParts() throws Exception {
		feed(new File(tmp.getRoot(), "a.xml"), question("11", "S1", "C1", "A1", "Z1"), question("12", "S2", null, "A2", "Z2"));
		assertEquals("[11|11_question|S1\n\nC1\n\nS2\n\n]", read("question", 0, 0).toString());
		assertEquals("[11|11_best|S1\n\nC1\n\nA1\n\nS2\n\nA2\n\n]", read("best", 0, 0).toString());
		assertEquals("[11|11_last|S1\n\nC1\n\nZ1\nS2\n\nZ2\n]", read("last", 0, 0).toString());
		assertEquals("[11|11_all|S1\n\nC1\n\nA1\n\nZ1\nS2\n\nA2\n\nZ2\n]", read("all", 0, 0).toString());
		assertEquals("[11|11_total|S1\n\nC1\n\nA1\nZ1\nS2\n\nA2\nZ2\n]", read("total", 0, 0).toString());
	}

	@Test
	public void onlyDocumentsInTheIntervalGetText() throws Exception {
		feed(new File(tmp.getRoot(), "a.xml"), question("11", "S1", null, "A1"));
		feed(new File(tmp.getRoot(), "b.xml"), question("21", "S2", null, "A2"));
		assertEquals("[11|11_question|null, 21|21_question|S2\n\n]", read("question", 2, 2).toString());
	}
}
