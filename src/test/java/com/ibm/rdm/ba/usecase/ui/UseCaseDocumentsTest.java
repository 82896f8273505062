/*
 * Creates use case, actor and use case diagram resources through the UI resource utilities on an
 * editing domain, then checks what each holds; the use case is also saved and read back through a
 * separate resource set.
 */
package com.ibm.rdm.ba.usecase.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ibm.rdm.ba.actor.Actor;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.ui.domain.RDMEditingDomainFactory;
import com.ibm.rdm.ba.usecase.Usecase;
import com.ibm.rdm.ba.usecase.resource.UsecaseResource;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseDiagramEditPart;
import com.ibm.rdm.ba.usecase.ui.diagram.edit.parts.UseCaseEditPartFactory;
import com.ibm.rdm.ba.usecase.ui.util.ActorResourceUtil;
import com.ibm.rdm.ba.usecase.ui.util.UseCaseResourceUtil;
import com.ibm.rdm.ba.usecase.ui.util.UsecaseDiagramResourceUtil;
import com.ibm.rdm.ba.usecasecontext.UseCaseContext;
import com.ibm.rdm.richtext.model.util.BodyUtil;

import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UseCaseDocumentsTest {

	@TempDir
	Path dir;

	/**
	 * JUnit makes a new test instance per test, so each test gets its own editing domain.
	 */
	private final TransactionalEditingDomainImpl domain = new RDMEditingDomainFactory().createEditingDomain();

	@Test
	void aNewUseCaseIsSavedAndReadBackWithItsDetails() throws Exception {
		URI uri = URI.createFileURI(dir.resolve("order.usecase").toString());
		// The utility creates the resource in the domain with a Usecase named "Place order" as its
		// first content.
		Resource resource = UseCaseResourceUtil.createResource(domain, uri, "Place order");
		Usecase usecase = (Usecase) resource.getContents().get(0);
		usecase.setDetails(BodyUtil.toBody("The clerk places the order."));
		resource.save(null);

		ResourceSetImpl set = new ResourceSetImpl();
		// Reading goes through a new set outside the editing domain, with every extension mapped
		// to the use case resource factory.
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", UsecaseResource.Factory.INSTANCE);
		Resource in = set.getResource(uri, true);
		Usecase read = (Usecase) in.getContents().get(0);
		assertEquals("Place order", read.getName());
		// The id assigned at creation is saved and read back unchanged.
		assertEquals(usecase.getId(), read.getId());
		assertEquals("The clerk places the order.", BodyUtil.toString(read.getDetails()));
	}

	@Test
	void aNewActorStartsWithEmptyDetails() {
		// A memory: URI; this resource is never saved.
		Resource resource = ActorResourceUtil.createResource(domain, URI.createURI("memory:/clerk.actor"), "Clerk");
		Actor actor = (Actor) resource.getContents().get(0);
		assertEquals("Clerk", actor.getName());
		// Empty details still hold one child.
		assertEquals(1, actor.getDetails().getChildren().size());
	}

	@Test
	void aNewUseCaseDiagramIsShownByTheUseCaseDiagramEditPart() {
		Resource resource = UsecaseDiagramResourceUtil.createResource(domain, URI.createURI("memory:/orders.usecasediagram"), "Orders");
		UseCaseContext context = (UseCaseContext) resource.getContents().get(0);
		// The diagram is held by the use case context that is the resource's first content.
		Diagram diagram = context.getDiagram();
		assertNotNull(diagram);
		assertEquals("UseCase", diagram.getType());
		// With a null context object, the factory picks the use case diagram edit part from the
		// diagram alone.
		assertInstanceOf(UseCaseDiagramEditPart.class, new UseCaseEditPartFactory().createEditPart(null, diagram));
	}
}
