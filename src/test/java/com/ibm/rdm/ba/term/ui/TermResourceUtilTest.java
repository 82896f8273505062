package com.ibm.rdm.ba.term.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.ui.GlossaryResourceUtil;
import com.ibm.rdm.ba.glossary.util.GlossaryResource;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermFactory;
import com.ibm.rdm.ba.term.util.TermResource;
import com.ibm.rdm.ba.ui.domain.RDMEditingDomainFactory;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.junit.jupiter.api.Test;

/**
 * New glossaries and terms as the glossary editor and the new-artifact wizards make them: a resource in
 * the editing domain holding the named root.
 */
class TermResourceUtilTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own editing domain and
	 * resource set.
	 */
	final TransactionalEditingDomainImpl domain = new RDMEditingDomainFactory().createEditingDomain();

	@Test
	void createsAnEmptyTermAsADocumentOfTheTermMediaType() {
		URI uri = URI.createURI("http://example/rm/resources/TERM1"); //$NON-NLS-1$
		Resource resource = TermResourceUtil.createResource(domain, uri, "Stakeholder"); //$NON-NLS-1$

		DocumentResource document = assertInstanceOf(DocumentResource.class, resource);
		// createResource registers the new resource in the domain's resource set under the given
		// URI.
		assertSame(resource, domain.getResourceSet().getResource(uri, false));
		Term term = (Term) resource.getContents().get(0);
		assertEquals("Stakeholder", term.getName());
		// names are given, not made up by the resource
		assertNull(document.getAutonameHelper());
		// The resource is saved with the term media type from the registry as its default.
		assertEquals(MimeTypeRegistry.TERM.getMimeType(),
				document.getDefaultSaveOptions().get("com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE")); //$NON-NLS-1$
	}

	@Test
	void createsATermResourceForAGivenTermAndAGlossaryForAName() {
		Term term = TermFactory.eINSTANCE.createTerm();
		term.setName("Party"); //$NON-NLS-1$
		// This overload takes an existing term as the root itself, with its name unchanged.
		Resource termResource = TermResourceUtil.createResource(domain, URI.createURI("http://example/rm/resources/TERM2"), term); //$NON-NLS-1$
		assertInstanceOf(TermResource.class, termResource);
		assertSame(term, termResource.getContents().get(0));
		assertEquals("Party", term.getName());

		// A glossary resource is made the same way, from a name.
		Resource glossaryResource = GlossaryResourceUtil.createResource(domain, URI.createURI("http://example/rm/resources/GL1"), "Project Terms"); //$NON-NLS-1$ //$NON-NLS-2$
		assertInstanceOf(GlossaryResource.class, glossaryResource);
		assertEquals("Project Terms", ((Glossary) glossaryResource.getContents().get(0)).getName());
	}
}
