/*
 * Writes a saved glossary term into a WordML document through TermDocWriter, saves the document
 * and compares the text runs it holds; a second test writes an empty term list through
 * GlossaryDocWriter. The writer reads the term from the file that saveTerm writes, through a
 * global registry mapping that the test adds and removes around the write.
 */
package com.ibm.rdm.ba.ui.export.word;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rdm.ba.term.DocumentRoot;
import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermFactory;
import com.ibm.rdm.ba.term.util.TermResource;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.util.BodyUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.export.word.model.WordDocument;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.NodeList;

/**
 * Glossary terms written into a Word (WordML) document, as the glossary and term exports write them.
 */
class TermDocWriterTest {

	/**
	 * WordML namespace; texts collects the w:t elements in it.
	 */
	private static final String W = "http://schemas.microsoft.com/office/word/2003/wordml"; //$NON-NLS-1$

	@TempDir
	Path dir;

	static Link link(String title) {
		Link link = RichtextFactory.eINSTANCE.createLink();
		// The href replaces spaces with underscores, so "Interested party" ends in
		// "Interested_party".
		link.setHref(URI.createURI("http://example/rm/resources/" + title.replace(' ', '_'))); //$NON-NLS-1$
		link.setTitle(title);
		return link;
	}

	/**
	 * Saves the term under a document root to stakeholder.term in the temporary directory and
	 * returns its file URI.
	 */
	URI saveTerm() throws Exception {
		Term term = TermFactory.eINSTANCE.createTerm();
		term.setName("Stakeholder");
		term.setDefinition(BodyUtil.toBody("Someone with an interest in the outcome."));
		term.setAbbreviation("SH");
		term.setStatus(Status.PUBLISHED);
		term.getSynonyms().add(link("Interested party"));
		term.getSynonyms().add(link("Party"));
		DocumentRoot root = TermFactory.eINSTANCE.createDocumentRoot();
		root.setTerm(term);
		URI uri = URI.createFileURI(dir.resolve("stakeholder.term").toString());
		ResourceSetImpl set = new ResourceSetImpl();
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", TermResource.Factory.INSTANCE);
		Resource resource = set.createResource(uri);
		resource.getContents().add(root);
		resource.save(null);
		return uri;
	}

	static List<String> texts(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// Namespace-aware parsing lets getElementsByTagNameNS match by namespace; the nodes come
		// in document order.
		NodeList nodes = factory.newDocumentBuilder().parse(file).getElementsByTagNameNS(W, "t");
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < nodes.getLength(); i++)
			texts.add(nodes.item(i).getTextContent());
		return texts;
	}

	@Test
	void writesATermWithItsDefinitionStatusAbbreviationAndSynonyms() throws Exception {
		final URI uri = saveTerm();
		// the client reads terms through the factory its plug-ins register for them
		Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("term", TermResource.Factory.INSTANCE); //$NON-NLS-1$
		// getURI ignores its entry and returns the saved file, which is why writeResourceContents
		// can be given null.
		TermDocWriter writer = new TermDocWriter() {
			protected URI getURI(Entry entry) {
				return uri;
			}
		};
		WordDocument document = new WordDocument();
		try {
			writer.writeResourceContents(null, document, new NullProgressMonitor());
		} finally {
			// Removal runs even if the write throws, leaving the global registry as it was for
			// other tests.
			Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().remove("term"); //$NON-NLS-1$
		}
		File file = dir.resolve("term.doc").toFile();
		document.save(file);

		// The name comes first, then each label with its value; values begin with a space, and
		// synonyms are joined by ", " in list order.
		assertEquals(List.of("Stakeholder",
				Messages.GlossaryDocWriter_Definition, " Someone with an interest in the outcome.",
				Messages.GlossaryDocWriter_Status, " PUBLISHED",
				Messages.GlossaryDocWriter_Abbreviation, " SH",
				Messages.GlossaryDocWriter_Synonyms, " Interested party, Party"), texts(file));
	}

	@Test
	void writesANoTermsLineForAnEmptyGlossary() throws Exception {
		WordDocument document = new WordDocument();
		// An empty term list with a new resource set.
		new GlossaryDocWriter().writeTerms(new ArrayList<>(), document, new ResourceSetImpl());
		File file = dir.resolve("glossary.doc").toFile();
		document.save(file);

		// Only the Terms heading and the no-terms line are written.
		assertEquals(List.of(Messages.GlossaryDocWriter_Terms, Messages.GlossaryDocWriter_No_Terms), texts(file));
	}
}
