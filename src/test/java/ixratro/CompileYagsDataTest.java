package ixratro;

import static org.apache.uima.fit.factory.AnalysisEngineFactory.createEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.resource.ResourceInitializationException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompileYagsDataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** One question of a Yahoo! Answers dump, its best answer the first of its answers. */
	static String question(String uri, String subject, String content, String... answers) {
		return "<vespaadd><document type=\"wisdom\">\n<uri>" + uri + "</uri>\n<subject>" + subject + "</subject>\n"
				+ (content == null ? "" : "<content>" + content + "</content>\n")
				+ "<bestanswer>" + answers[0] + "</bestanswer>\n<nbestanswers><answer_item>"
				+ StringUtils.join(answers, "</answer_item><answer_item>") + "</answer_item></nbestanswers>\n</document></vespaadd>\n";
	}

	/** Writes a feed, a dump or a split file, of these questions. */
	static void feed(File file, String... questions) throws Exception {
		FileUtils.write(file, "<?xml version='1.0' encoding='UTF-8'?>\n<ystfeed>" + StringUtils.join(questions) + "</ystfeed>\n", "utf-8");
	}

	/** A lemma-tags line: n, the n words, 4n other columns, the n lemmas. */
	private static String ltLine(String words, String lemmas) {
		int n = words.split(" ").length;
		return n + "\t" + words.replace(' ', '\t') + StringUtils.repeat("\tPé", 4 * n) + "\t" + lemmas.replace(' ', '\t') + "\n";
	}

	@Test
	public void wholeRunFillsInTheThreeFiles() throws Exception {
		File yags = tmp.newFolder("yags");
		File dump = new File(tmp.getRoot(), "yahoo.xml");
		feed(dump, question("2001", "I should n't give up smoking ?", "I can not stop .", "Give up now .", "Wait 3 days ."),
				question("2002", "Hello", null, "You are rude .", "It 's fine ."), question("2999", "Not sampled", null, "No ."));
		FileUtils.write(new File(yags, "yags-manners-sample-55-ids.txt"), "2001\n2002\n", "utf-8");
		FileUtils.write(new File(yags, "yags-dev-posfix.frame.elements.filtered"),
				"a\tb\tc\td\tX.v\t3_4\tX\t0\n###\n\na\tb\tc\td\tX.md\t1_2\tX\t0\na\tb\tc\td\tX.a\t2\tX\t5\n", "utf-8");
		FileUtils.write(new File(yags, "yags-test-posfix.frame.elements.filtered"),
				"a\tb\tc\td\tX.md\t1_2\tX\t1\nä\tb\tc\td\tX.n\t0\tX\t4\n", "utf-8");
		FileUtils.write(new File(yags, "yags-testdev-posfix.all.lemma.tags.filtered"), ltLine("_ _ _ _ _ _ _", "_ _ _ _ _ _ _")
				+ "###\n" + ltLine("_ _ _ _ _", "_ _ _ _ _") + ltLine("_ _ _ _", "_ _ _ _") + ltLine("_ _ _ _", "_ _ _ _") + ltLine("_", "_"), "utf-8");
		FileUtils.copyURLToFile(getClass().getResource("/de/tudarmstadt/ukp/dkpro/core/api/lexmorph/tagset/en-ptb-tt-pos.map"),
				new File(yags, "en-ptb-tt-pos.map"));
		String out = tmp.getRoot() + "/out/";

		CompileYagsData.main(new String[] { dump.getPath(), yags.getPath() + "/", out });

		assertEquals("a\tb\tc\td\tgive_up.v\t3_4\tgive up\t0\t\na\tb\tc\td\tshould_n't.md\t1_2\tshouldn't\t0\t\n"
				+ "a\tb\tc\td\trude.j\t2\trude\t5\t\n", FileUtils.readFileToString(new File(out, "dev-yags.frame.elements"), "utf-8"));
		assertEquals("a\tb\tc\td\tcan_not.md\t1_2\tcannot\t1\t\nä\tb\tc\td\thello.n\t0\tHello\t4\t\n",
				FileUtils.readFileToString(new File(out, "test-yags.frame.elements"), "utf-8"));
		assertEquals(ltLine("I should n't give up smoking ?", "i should n't give up smoking ?") + ltLine("I can not stop .", "i can not stop .")
				+ ltLine("Give up now .", "give up now .") + ltLine("Wait 3 days .", "wait 3 days .") + ltLine("Hello", "hi:there"),
				FileUtils.readFileToString(new File(out, "testdev-yags.lemma.tags"), "utf-8"));
	}

	@Test
	public void mergeAnnotatorsFailWhenTheirFilesCannotBeReadOrWritten() throws Exception {
		String read = tmp.newFile().getPath(), missing = tmp.getRoot() + "/missing", unwritable = tmp.getRoot() + "/no/out";
		for (Object[] merge : new Object[][] { { YagsMergeAnnotations.class, YagsMergeAnnotations.PARAM_FE_FILE, CompileYagsData.correctionsFeDev },
				{ YagsMergeLemmaTags.class, YagsMergeLemmaTags.PARAM_LT_FILE, CompileYagsData.correctionsLt } }) {
			@SuppressWarnings("unchecked")
			Class<? extends AnalysisComponent> merger = (Class<? extends AnalysisComponent>) merge[0];
			assertThrows(ResourceInitializationException.class,
					() -> createEngine(merger, merge[1], missing, YagsMergeAnnotations.PARAM_CORRECTIONS, merge[2],
							YagsMergeAnnotations.PARAM_OUTPUT_FILE, tmp.getRoot() + "/out"));
			AnalysisEngine engine = createEngine(merger, merge[1], read, YagsMergeAnnotations.PARAM_CORRECTIONS, merge[2],
					YagsMergeAnnotations.PARAM_OUTPUT_FILE, unwritable);
			assertThrows(AnalysisEngineProcessException.class, engine::collectionProcessComplete);
		}
	}

	@Test
	public void usageNamesTheFilesTheCodeReads() {
		PrintStream stdout = System.out;
		ByteArrayOutputStream usage = new ByteArrayOutputStream();
		System.setOut(new PrintStream(usage));
		try {
			CompileYagsData.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		for (String name : new String[] { "yags-dev-posfix.frame.elements.filtered", "yags-test-posfix.frame.elements.filtered",
				"yags-testdev-posfix.all.lemma.tags.filtered", "yags-manners-sample-55-ids.txt", "en-ptb-tt-pos.map" }) {
			assertTrue(name, usage.toString().contains("\t" + name + "\n"));
		}
	}

	@Test
	public void splitWritesOneFeedPerSampledQuestionLastOneIncluded() throws Exception {
		File dump = new File(tmp.getRoot(), "yahoo.xml");
		feed(dump, question("11", "S1", null, "A1"), question("12", "S2", null, "A2"), question("13", "S3", null, "A3"));
		File ids = new File(tmp.getRoot(), "ids.txt");
		FileUtils.write(ids, "13\n11\n", "utf-8");
		File split = new File(tmp.getRoot(), "split");

		CompileYagsData.preprocessMannersFile(dump.getPath(), split.getPath(), ids.getPath());

		String[] files = split.list();
		Arrays.sort(files);
		assertEquals("[manners_00_13.xml, manners_01_11.xml]", Arrays.toString(files));
		String[] uris = { "13", "11" };
		for (int i = 0; i < files.length; i++) {
			Element feed = new SAXReader().read(new File(split, files[i])).getRootElement();
			assertEquals(1, feed.elements("vespaadd").size());
			assertEquals(uris[i], feed.element("vespaadd").element("document").elementText("uri"));
		}
	}
}
