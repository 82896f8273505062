/*
 * Checks that a use case context model survives a save and load through a document resource file,
 * that its document notation is tied to its diagram, and that EMF validation rejects it without
 * associations. The newResource helper gives each file its own resource set, so the reading side
 * cannot reuse objects held by the writing side. The newContext helper builds one actor ref and
 * one use case ref, joins them with one association, and adds a diagram that points back to the
 * context.
 */
package com.ibm.rdm.ba.usecasecontext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;

import java.nio.file.Path;

import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UseCaseContextTest {

	@TempDir
	Path dir;

	/**
	 * A new ResourceSetImpl per call keeps the load in the save test independent of the objects it
	 * saved; the "*" key maps every file extension to the document resource factory, which is why
	 * the save test can cast the resource to DocumentResource.
	 */
	private Resource newResource(String name) {
		ResourceSetImpl set = new ResourceSetImpl();
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", DocumentResource.Factory.INSTANCE);
		return set.createResource(URI.createFileURI(dir.resolve(name).toString()));
	}

	/**
	 * Actor and use case refs point at their targets through rich-text links carrying only an
	 * href.
	 */
	private static Link link(String href) {
		Link link = RichtextFactory.eINSTANCE.createLink();
		link.setHref(URI.createURI(href));
		return link;
	}

	private static UseCaseContext newContext() {
		UsecasecontextFactory factory = UsecasecontextFactory.eINSTANCE;
		UseCaseContext context = factory.createUseCaseContext();
		ActorRef actor = factory.createActorRef();
		actor.setActor(link("http://example/rm/actors/clerk"));
		UsecaseRef usecase = factory.createUsecaseRef();
		usecase.setUsecase(link("http://example/rm/usecases/order"));
		Association association = factory.createAssociation();
		// The association ends are the same ref objects the context holds, which the save test
		// later checks by identity after reloading.
		association.getEnd().add(actor);
		association.getEnd().add(usecase);
		context.getActorref().add(actor);
		context.getUsecaseref().add(usecase);
		context.getAssociation().add(association);
		Diagram diagram = NotationFactory.eINSTANCE.createDiagram();
		// Diagram and context point at each other, and the notation test reads this diagram back
		// as the document's notation.
		diagram.setElement(context);
		context.setDiagram(diagram);
		return context;
	}

	@Test
	void useCaseDiagramIsSavedAndReadBack() throws Exception {
		UseCaseContext context = newContext();
		assertInstanceOf(Document.class, context);
		Resource out = newResource("orders.usecase_diagram");
		// The name is only asserted after the context is contained in the resource, where it is
		// expected to equal the file name.
		out.getContents().add(context);
		assertEquals("application/x-com.ibm.rdm.ba.usecase.diagram+xml",
				((DocumentResource) out).getDefaultSaveOptions().get("com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE"));
		assertEquals("orders.usecase_diagram", context.getName());
		// Saving with null options relies on the resource's default save options, which carry the
		// media type checked above.
		out.save(null);

		Resource in = newResource("orders.usecase_diagram");
		in.load(null);
		UseCaseContext read = (UseCaseContext) in.getContents().get(0);
		assertEquals("orders.usecase_diagram", read.getName());
		ActorRef actor = read.getActorref().get(0);
		assertEquals("http://example/rm/actors/clerk", actor.getActor().getHref().toString());
		assertEquals("http://example/rm/usecases/order", read.getUsecaseref().get(0).getUsecase().getHref().toString());
		Association association = read.getAssociation().get(0);
		// assertSame shows the reloaded association ends resolve to the refs in the reloaded
		// context, not to separate copies.
		assertSame(actor, association.getEnd().get(0));
		assertSame(read.getUsecaseref().get(0), association.getEnd().get(1));
		assertInstanceOf(Diagram.class, read.getDiagram());
	}

	@Test
	void theNotationOfTheDocumentIsTheDiagramOfTheContext() {
		UseCaseContext context = UsecasecontextFactory.eINSTANCE.createUseCaseContext();
		Document document = (Document) context;
		assertNull(document.getNotation());

		Diagram diagram = NotationFactory.eINSTANCE.createDiagram();
		document.setNotation(diagram);
		assertSame(diagram, context.getDiagram());
		assertSame(diagram, document.getNotation());
		// Setting a notation that is not a diagram is expected to leave the existing diagram in
		// place.
		document.setNotation(RichtextFactory.eINSTANCE.createLink());
		assertSame(diagram, context.getDiagram());
		assertSame(context, document.getSemantic());
	}

	@Test
	void aUseCaseDiagramNeedsItsActorsUseCasesAssociationsAndDiagram() {
		UseCaseContext context = newContext();
		assertEquals(Diagnostic.OK, Diagnostician.INSTANCE.validate(context).getSeverity());
		// With no association left, validation is expected to fail with ERROR, and the first child
		// message must name the association feature.
		context.getAssociation().clear();
		Diagnostic diagnostic = Diagnostician.INSTANCE.validate(context);
		assertEquals(Diagnostic.ERROR, diagnostic.getSeverity());
		assertTrue(diagnostic.getChildren().get(0).getMessage().contains("association"), diagnostic.getChildren().get(0).getMessage());
	}
}
