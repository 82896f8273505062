/*
 * Checks how term and glossary resources are created in an RDM editing domain, and how the
 * glossary editor's content part searches its terms by name. The first two tests call the create
 * methods of TermResourceUtil and GlossaryResourceUtil. They then inspect the resource type, its
 * registration in the domain's resource set, its root object and its save options. The search test
 * needs an X display and a running OSGi platform. It starts the platform only when none is
 * running, shuts down only what it started, and stubs the editor and term parts so no workbench is
 * involved.
 */
package com.ibm.rdm.ba.term.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.ui.GlossaryResourceUtil;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.figures.GlossaryTermsHeaderBarFigure;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermsContentEditPart;
import com.ibm.rdm.ba.glossary.util.GlossaryResource;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermFactory;
import com.ibm.rdm.ba.term.util.TermResource;
import com.ibm.rdm.ba.ui.domain.RDMEditingDomainFactory;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

/**
 * New glossaries and terms as the glossary editor and the new-artifact wizards make them: a resource in
 * the editing domain holding the named root.
 */
class TermResourceUtilTest {

	/**
	 * JUnit makes a new test instance for each test method, so each test gets its own editing
	 * domain and resource set.
	 */
	final TransactionalEditingDomainImpl domain = new RDMEditingDomainFactory().createEditingDomain();

	@Test
	void createsAnEmptyTermAsADocumentOfTheTermMediaType() {
		URI uri = URI.createURI("http://example/rm/resources/TERM1"); //$NON-NLS-1$
		// The overload taking a name makes the Term root itself and registers the resource at the
		// URI in the domain's resource set.
		Resource resource = TermResourceUtil.createResource(domain, uri, "Stakeholder"); //$NON-NLS-1$

		DocumentResource document = assertInstanceOf(DocumentResource.class, resource);
		// Passing false asks the resource set for an existing resource without loading one, so the
		// same instance comes back only if createResource added it.
		assertSame(resource, domain.getResourceSet().getResource(uri, false));
		Term term = (Term) resource.getContents().get(0);
		assertEquals("Stakeholder", term.getName());
		// names are given, not made up by the resource
		assertNull(document.getAutonameHelper());
		// The term media type is expected among the resource's default save options under this
		// key.
		assertEquals(MimeTypeRegistry.TERM.getMimeType(),
				document.getDefaultSaveOptions().get("com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE")); //$NON-NLS-1$
	}

	@Test
	void createsATermResourceForAGivenTermAndAGlossaryForAName() {
		Term term = TermFactory.eINSTANCE.createTerm();
		term.setName("Party"); //$NON-NLS-1$
		// The overload taking a Term puts that very instance in as the root and keeps its name.
		Resource termResource = TermResourceUtil.createResource(domain, URI.createURI("http://example/rm/resources/TERM2"), term); //$NON-NLS-1$
		assertInstanceOf(TermResource.class, termResource);
		assertSame(term, termResource.getContents().get(0));
		assertEquals("Party", term.getName());

		Resource glossaryResource = GlossaryResourceUtil.createResource(domain, URI.createURI("http://example/rm/resources/GL1"), "Project Terms"); //$NON-NLS-1$ //$NON-NLS-2$
		assertInstanceOf(GlossaryResource.class, glossaryResource);
		assertEquals("Project Terms", ((Glossary) glossaryResource.getContents().get(0)).getName());
	}

	/**
	 * The glossary editor's terms are parts whose models are the terms' resource URIs; searching
	 * by name finds the matching term.
	 */
	@Test
	void glossarySearchFindsATermByItsName() throws Exception {
		// Without a DISPLAY variable the test is skipped instead of failing, since
		// Display.getDefault below needs an X server.
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		Display.getDefault();
		// the editor asks the running platform for its adapters
		boolean start = !EclipseStarter.isRunning();
		if (start) {
			// Each start gets a new temporary configuration area, passed with the other properties
			// before startup is called.
			EclipseStarter.setInitialProperties(Map.of("osgi.configuration.area", Files.createTempDirectory("osgi").toString(), "osgi.noShutdown", "true")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			InternalPlatform.getDefault().start(EclipseStarter.startup(new String[0], null));
		}
		try {
			Glossary glossary = (Glossary) GlossaryResourceUtil.createResource(domain, URI.createURI("http://example/rm/resources/GL2"), "Project Terms").getContents().get(0); //$NON-NLS-1$ //$NON-NLS-2$
			ActionRegistry registry = new ActionRegistry();
			// The anonymous editor overrides three methods so it works without being opened in a
			// workbench. getAdapter returns the local registry for ActionRegistry and null
			// otherwise, there is no header figure, and the model is the glossary just created.
			EMFGlossaryEditor editor = new EMFGlossaryEditor() {
				public Object getAdapter(Class type) {
					return type == ActionRegistry.class ? registry : null;
				}
				public GlossaryTermsHeaderBarFigure getHeaderFigure() {
					return null;
				}
				public Glossary getGlossaryModel() {
					return glossary;
				}
			};
			GlossaryTermEditPart party = termPart(editor, "TERM3", "Party"); //$NON-NLS-1$ //$NON-NLS-2$
			GlossaryTermEditPart stakeholder = termPart(editor, "TERM4", "Stakeholder"); //$NON-NLS-1$ //$NON-NLS-2$
			// The content part's children are fixed to the two term parts, and find runs one
			// search for the text and returns its next result.
			var content = new GlossaryTermsContentEditPart(editor) {
				public List getChildren() {
					return List.of(party, stakeholder);
				}
				GlossaryTermEditPart find(String text) {
					updateSearchResults(text);
					return getNextSearchResult();
				}
			};

			// Only Stakeholder contains "Stake", so the search must pass over Party, the first
			// child.
			assertSame(stakeholder, content.find("Stake")); //$NON-NLS-1$
		} finally {
			if (start) {
				EclipseStarter.shutdown();
			}
		}
	}

	/**
	 * Makes a term part whose model is the resource URI built from id. It overrides getTerm to
	 * return a term created here with the given name.
	 */
	static GlossaryTermEditPart termPart(EMFGlossaryEditor editor, String id, String name) {
		Term term = TermFactory.eINSTANCE.createTerm();
		term.setName(name);
		return new GlossaryTermEditPart(URI.createURI("http://example/rm/resources/" + id), editor) { //$NON-NLS-1$
			public Term getTerm() {
				return term;
			}
		};
	}
}
