/*
 * Saves a glossary term to a file through the term resource factory, checks the XML text, reads it
 * back in a new resource set, and checks the default, null and unset behavior of the term status
 * and how status literals convert.
 */
package com.ibm.rdm.ba.term.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.ba.term.DocumentRoot;
import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermFactory;
import com.ibm.rdm.ba.term.TermPackage;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.util.BodyUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TermResourceTest {

	@TempDir
	Path dir;

	private Resource newResource(String name) {
		ResourceSetImpl set = new ResourceSetImpl();
		// Each call builds a new resource set whose "*" entry hands every extension to the term
		// resource factory.
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", TermResource.Factory.INSTANCE);
		return set.createResource(URI.createFileURI(dir.resolve(name).toString()));
	}

	@Test
	void glossaryTermIsSavedAndReadBack() throws Exception {
		Term term = TermFactory.eINSTANCE.createTerm();
		term.setName("Stakeholder");
		term.setDefinition(BodyUtil.toBody("Someone with an interest in the outcome."));
		term.setAbbreviation("SH");
		term.setStatus(Status.PUBLISHED);
		Link synonym = RichtextFactory.eINSTANCE.createLink();
		synonym.setHref(URI.createURI("http://example/rm/resources/TERM2"));
		synonym.setTitle("Interested party");
		term.getSynonyms().add(synonym);
		DocumentRoot root = TermFactory.eINSTANCE.createDocumentRoot();
		root.setTerm(term);

		Resource out = newResource("stakeholder.term");
		// The factory creates a TermResourceImpl.
		assertInstanceOf(TermResourceImpl.class, out);
		out.getContents().add(root);
		out.save(null);
		// The saved file is read as text to check the namespace declaration and how the status is
		// written.
		String xml = Files.readString(dir.resolve("stakeholder.term"));
		assertTrue(xml.contains("xmlns:term=\"" + TermPackage.eNS_URI + "\""), xml);
		// The status is written by its uppercase literal.
		assertTrue(xml.contains("status=\"PUBLISHED\""), xml);

		Resource in = newResource("stakeholder.term");
		in.load(null);
		// The first content object read back is the Term itself, not the DocumentRoot that was
		// saved.
		Term read = (Term) in.getContents().get(0);
		assertEquals("Stakeholder", read.getName());
		assertEquals("Someone with an interest in the outcome.", BodyUtil.toString(read.getDefinition()));
		assertEquals("SH", read.getAbbreviation());
		assertEquals(Status.PUBLISHED, read.getStatus());
		assertEquals("Interested party", read.getSynonyms().get(0).getTitle());
		// The synonym's href comes back as the same URI text.
		assertEquals("http://example/rm/resources/TERM2", read.getSynonyms().get(0).getHref().toString());
	}

	@Test
	void statusIsDraftUntilSetAndOnlyKnownLiteralsAreRead() {
		Term term = TermFactory.eINSTANCE.createTerm();
		// A new term reports DRAFT while its status is unset.
		assertEquals(Status.DRAFT, term.getStatus());
		assertFalse(term.isSetStatus());
		term.setStatus(Status.DEPRECATED);
		// Setting null stores DRAFT, yet the status now counts as set.
		term.setStatus(null);
		assertEquals(Status.DRAFT, term.getStatus());
		assertTrue(term.isSetStatus());
		term.unsetStatus();
		// unsetStatus clears the flag.
		assertFalse(term.eIsSet(TermPackage.Literals.TERM__STATUS));

		// The object form of the type converts from "PUBLISHED".
		assertEquals(Status.PUBLISHED, TermFactory.eINSTANCE.createFromString(TermPackage.Literals.STATUS_OBJECT, "PUBLISHED"));
		// Literals match by exact case, so "published" is rejected with an exception.
		assertThrows(IllegalArgumentException.class,
				() -> TermFactory.eINSTANCE.createFromString(TermPackage.Literals.STATUS, "published"));
	}
}
