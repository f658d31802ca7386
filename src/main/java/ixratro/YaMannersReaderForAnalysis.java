/*
 * Reads one split Yahoo! Answers feed file per CAS and turns it into plain document text. getNext
 * parses the next resource with dom4j and checks that the root is ystfeed with at least one
 * vespaadd entry. It takes the first entry's uri for the document metadata and passes an iterator
 * over all entries to getText. getText, gated by a running document counter and the interval
 * parameters, joins subject, question content and answers according to mode, stripping inline
 * markup. Files written by preprocessing hold a single entry each, so each CAS then receives one
 * question with its answers.
 */
package ixratro;

import de.tudarmstadt.ukp.dkpro.core.api.io.ResourceCollectionReaderBase;
import de.tudarmstadt.ukp.dkpro.core.api.metadata.type.DocumentMetaData;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.CASException;
import org.apache.uima.collection.CollectionException;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.jcas.JCas;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class YaMannersReaderForAnalysis extends ResourceCollectionReaderBase {
  private static final String ELEMENT_YST = "ystfeed";
  private static final String ELEMENT_VESPAADD = "vespaadd";
  private static final String ELEMENT_URI = "uri";
  private static final String ELEMENT_SUBJECT = "subject";
  private static final String ELEMENT_CONTENT = "content";
  private static final String ELEMENT_BEST = "bestanswer";
  private static final String ELEMENT_NBEST = "nbestanswers";
  private static final String ELEMENT_ANS = "answer_item";
  private static final String ELEMENT_DOCUMENT = "document";
  /**
   * Counts getText calls over the reader's lifetime, starting at 1 for the first document, and is
   * compared against the interval bounds.
   */
  private int doccount = 0;

  /**
   * Inclusive 1-based bounds on doccount; when both are 0 (the defaults), every document gets
   * text.
   */
  public static final String PARAM_INTERVAL_FROM = "intervalFrom";
  @ConfigurationParameter(name = PARAM_INTERVAL_FROM, mandatory = false, defaultValue = "0")
  protected int intervalFrom;

  public static final String PARAM_INTERVAL_TO = "intervalTo";
  @ConfigurationParameter(name = PARAM_INTERVAL_TO, mandatory = false, defaultValue = "0")
  protected int intervalTo;

  public static final String PARAM_MODE = "mode";
  // question: question only; best: question and best answer; last:question and last answer; all:question, best answer, and last answer; total: question and all answers!
  @ConfigurationParameter(name = PARAM_MODE, mandatory = false, defaultValue = "all", description="question: question only; best: question and best answer; last:question and last answer; all: question, best answer, and last answer; total: question and all answers!")
  protected String mode;

  /**
   * Get the next document from the underlying file.
   */
  public void getNext(CAS aCAS) throws IOException, CollectionException {
    JCas jCas;
    try {
      jCas = aCAS.getJCas();
    } catch (CASException e) {
      throw new CollectionException(e);
    }

    SAXReader reader = new SAXReader();
    Resource nextFile = nextFile();
    String fileUrl = nextFile.getLocation();
    InputStream is = new BufferedInputStream(nextFile.getInputStream());
    Document doc;
    try {
      doc = reader.read(is);
    } catch (DocumentException e) {
      throw new CollectionException(e);
    }
    Element contextFile = doc.getRootElement();

    // Any other root element fails the collection read instead of skipping the file.
    if (!contextFile.getName().equals(ELEMENT_YST)) {
      throw new CollectionException("unknown_element",
          new Object[] { contextFile.getName() });
    }
    // hasNext does not advance, so this iterator still starts at the first entry when getText
    // walks it. A second iterator is opened for the metadata so that taking the first entry there
    // does not consume it here.
    Iterator<Element> qasetIterator = contextFile
        .elementIterator(ELEMENT_VESPAADD);
    if (!qasetIterator.hasNext()) {
      throw new CollectionException("element_not_found",
          new Object[] { ELEMENT_VESPAADD });
    }

    // the document metadata title is the uri of the xml file
    Iterator<Element> qa2 = contextFile.elementIterator(ELEMENT_VESPAADD);
    Element document = qa2.next().element(ELEMENT_DOCUMENT);

    // set metadata
    setDocumentMetadata(jCas, fileUrl, document);

    // get text values
    getText(jCas, qasetIterator, intervalFrom, intervalTo);
  }

  /**
   * The uri becomes the title and, with the mode appended, the id (for example 12345_total); the
   * resource location becomes the collection id, and the language comes from the reader's language
   * parameter.
   */
  private  void setDocumentMetadata(JCas jCas, String fileUrl,
      Element document) {
    // use the id as document title
    Element uri = document.element(ELEMENT_URI);
    String id = uri.getText();

    // set the metadata
    DocumentMetaData d = DocumentMetaData.create(jCas);
    d.setDocumentTitle(id);
    d.setDocumentId(id + "_" + mode);
    d.setCollectionId(fileUrl);
    d.setLanguage(super.getLanguage());
    jCas.setDocumentLanguage(super.getLanguage());

  }

  private void getText(JCas jCas, Iterator<Element> qasetIterator,
      int intervalFrom, int intervalTo) {
    doccount++;
    // With from 2 and to 3, only the second and third documents get text, and other CASes keep no
    // document text. With 0 and Integer.MAX_VALUE, every count passes.
    if (doccount >= intervalFrom && doccount <= intervalTo
        || intervalFrom == intervalTo && intervalFrom == 0) {
      StringBuffer buffer = new StringBuffer();

      while (qasetIterator.hasNext()) {
        Element qaset = qasetIterator.next();
        Element document = qaset.element(ELEMENT_DOCUMENT);

        // at the moments only use the free text elements
        if (mode.equals("question") || mode.equals("best") || mode.equals("last") || mode.equals("all")  || mode.equals("total")) {
          Element subject = document.element(ELEMENT_SUBJECT);
          // The greedy pattern removes everything from the first '<' to the last '>' within a
          // line, so "a<br>b<br>c" becomes "ac"; each line of the text is matched on its own.
          String topic = subject.getText().replaceAll("<.+>","");
          buffer.append(topic + "\n\n");
          Element content = document.element(ELEMENT_CONTENT);
          if (content != null) {
            String questiontext = content.getText().replaceAll("<.+>","");
            buffer.append(questiontext + "\n\n");
          }
        }

        if (mode.equals("best") || mode.equals("all")) {
          // The subject and bestanswer elements must be present for these modes; content is the
          // only optional part.
          Element best = document.element(ELEMENT_BEST);
          String bestanswer = best.getText().replaceAll("<.+>","");
          buffer.append(bestanswer + "\n\n");
        }

        if (mode.equals("last") || mode.equals("all")) {
          Element allAnswers = document.element(ELEMENT_NBEST);
          Iterator<Element> answerIterator = allAnswers
              .elementIterator(ELEMENT_ANS);
          // Only the final answer_item's text survives the loop, and it is stripped once
          // afterwards; at least one answer_item is expected.
          String lastAnswer = null;
          while (answerIterator.hasNext()) {
            Element nanswer = answerIterator.next();
            lastAnswer = nanswer.getText();
          }
          buffer.append(lastAnswer.replaceAll("<.+>","") + "\n");
        }

        // Each answer is stripped separately and ends in a single newline, while the question
        // parts end with a blank line.
        if (mode.equals("total")) {
          Element allAnswers = document.element(ELEMENT_NBEST);
          Iterator<Element> answerIterator = allAnswers
              .elementIterator(ELEMENT_ANS);
          while (answerIterator.hasNext()) {
            Element nanswer = answerIterator.next();
            buffer.append(nanswer.getText().replaceAll("<.+>","") + "\n");
          }
        }
      }
      jCas.setDocumentText(buffer.toString());

    }
  }
}
