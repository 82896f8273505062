/*
 * Builds BPMN definitions and tasks with the extended factory, whose objects also act as base
 * Elements and Documents, and checks how those views map onto BPMN and Dublin Core data: ids made
 * on attach, save options, name and description kept as title and description, the notation
 * diagram, id validation, length limits and translation of change notifications. Round trips write
 * a file in the temporary directory and read it back through a new resource set.
 */
package com.ibm.rdm.ba.bpmn.extensions.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.DocumentRoot;
import com.ibm.bpmn20.Task;
import com.ibm.rdm.ba.bpmn.extensions.ExtensionsPackage;
import com.ibm.rdm.ba.resource.Document;
import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.util.SimpleLiteralUtil;
import com.ibm.rdm.dublincore.elements.SimpleLiteral;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.util.BodyUtil;

import java.nio.file.Path;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.Diagnostician;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.NotationFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessExtensionsTest {

	/**
	 * Each test creates its objects through this factory, so they carry the Element and Document
	 * views the casts below rely on.
	 */
	private final ExtendedBpmn20FactoryImpl factory = new ExtendedBpmn20FactoryImpl();

	@TempDir
	Path dir;

	private Resource newResource(String name) {
		// Touching eINSTANCE initializes the extensions package and registers it, so its namespace
		// is known when the saved file is read.
		ExtensionsPackage.eINSTANCE.eClass();
		ResourceSetImpl set = new ResourceSetImpl();
		// Every extension maps to the document resource factory, so "order.process" gets a
		// DocumentResource.
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", DocumentResource.Factory.INSTANCE);
		// A file URI, because save(null) and load(null) write and read at the resource's own URI.
		return set.createResource(URI.createFileURI(dir.resolve(name).toString()));
	}

	@Test
	void processDefinitionsAreSavedAndReadBackWithTitleSynopsisAndDiagram() throws Exception {
		DocumentRoot root = factory.createDocumentRoot();
		Definitions definitions = factory.createDefinitions();
		root.setDefinitions(definitions);
		Element element = (Element) definitions;
		element.setName("Order process");
		// The description is rich text; BodyUtil.toBody wraps the plain string.
		element.setDescription(BodyUtil.toBody("Handles orders"));
		Diagram diagram = NotationFactory.eINSTANCE.createDiagram();
		diagram.setElement(definitions);
		((Document) definitions).setNotation(diagram);

		Resource out = newResource("order.process");
		out.getContents().add(root);
		// Adding the root to the resource gives the definitions an id made of "Definitions_" and a
		// generated suffix.
		assertTrue(definitions.getId().startsWith("Definitions_"), definitions.getId());
		// The resource's default save options carry the process media type.
		assertEquals("application/x-com.ibm.rdm.ba.process+xml", ((DocumentResource) out).getDefaultSaveOptions().get("com.ibm.rdm.base.resource.OPTION_MEDIA_TYPE"));
		out.save(null);

		Resource in = newResource("order.process");
		// A second resource set at the same path reads what was just saved.
		in.load(null);
		Definitions read = (Definitions) in.getContents().get(0);
		// The generated id is written and read back unchanged.
		assertEquals(definitions.getId(), read.getId());
		// The name was stored as a Dublin Core title literal, the first in the title list.
		List<?> titles = (List<?>) read.eGet(com.ibm.rdm.dublincore.terms.DCTermsPackage.Literals.DOCUMENT_ROOT__TITLE);
		assertEquals("Order process", SimpleLiteralUtil.getStringFromLiteral((SimpleLiteral) titles.get(0)));
		List<?> synopses = (List<?>) read.eGet(com.ibm.rdm.dublincore.terms.DCTermsPackage.Literals.DOCUMENT_ROOT__DESCRIPTION);
		assertEquals("Handles orders", SimpleLiteralUtil.getStringFromLiteral((SimpleLiteral) synopses.get(0)));
		List<?> diagrams = (List<?>) read.eGet(ExtensionsPackage.Literals.EXTENSIONS__DIAGRAM);
		// The diagram's element reference resolves to the definitions that were read.
		assertSame(read, ((Diagram) diagrams.get(0)).getElement());
	}

	@Test
	void processElementsAreValidatedWithTheirIds() {
		Task task = factory.createTask();
		((Element) task).setName("Check order");
		task.setId("Task_1");
		// The id "Task_1" validates with OK severity.
		assertEquals(Diagnostic.OK, Diagnostician.INSTANCE.validate(task).getSeverity());

		// "1 task" is not a valid id, so validation ends with ERROR severity.
		task.setId("1 task");
		assertEquals(Diagnostic.ERROR, Diagnostician.INSTANCE.validate(task).getSeverity());
	}

	@Test
	void namesAndDescriptionsAreCutToTheirLimits() {
		Definitions definitions = factory.createDefinitions();
		((Element) definitions).setName("n".repeat(1200));
		// A 1200-character name is cut to 1000 characters.
		assertEquals(1000, ((Element) definitions).getName().length());
		((Element) definitions).setDescription(BodyUtil.toBody("d".repeat(900)));
		Body synopsis = ((Element) definitions).getDescription();
		// A 900-character description is cut to 800 characters of text.
		assertEquals(800, BodyUtil.toString(synopsis).length());
	}

	@Test
	void definitionsKeepTheirNameAsTitleAndTheirNotationForTheDocumentRoot() {
		Definitions definitions = factory.createDefinitions();
		Element element = (Element) definitions;
		element.setName("Order process");
		// The Element name feature stays unset, yet getName still returns the name.
		assertFalse(element.eIsSet(BasePackage.Literals.ELEMENT__NAME));
		assertEquals("Order process", element.getName());

		// the notation of a document root is that of its definitions
		DocumentRoot root = factory.createDocumentRoot();
		// A root without definitions has no notation.
		assertNull(((Document) root).getNotation());
		root.setDefinitions(definitions);
		Diagram diagram = NotationFactory.eINSTANCE.createDiagram();
		((Document) root).setNotation(diagram);
		// Setting the notation on the root stores it on its definitions.
		assertSame(diagram, ((Document) definitions).getNotation());
		// The root's semantic object is its definitions.
		assertSame(definitions, ((Document) root).getSemantic());
	}

	@Test
	void changeNotificationsAreTranslatedToElementFeatures() {
		Task task = factory.createTask();
		InternalEObject proxy = (InternalEObject) task;
		// A change of the BPMN base element id is reported as the element-with-id id.
		assertEquals(BasePackage.Literals.ELEMENT_WITH_ID__ID, ElementAPIHandler.INSTANCE.getElementFeature(proxy,
				new ENotificationImpl(proxy, Notification.SET, com.ibm.bpmn20.Bpmn20Package.Literals.BASE_ELEMENT__ID, null, "x")));
		// A change of the Dublin Core title is reported as the titled element's title.
		assertEquals(BasePackage.Literals.TITLED_ELEMENT__TITLE, ElementAPIHandler.INSTANCE.getElementFeature(proxy,
				new ENotificationImpl(proxy, Notification.SET, com.ibm.rdm.dublincore.terms.DCTermsPackage.Literals.DOCUMENT_ROOT__TITLE, null, "x")));
		// A notification already on the Element name feature has no mapping and gives null.
		assertNull(ElementAPIHandler.INSTANCE.getElementFeature(proxy,
				new ENotificationImpl(proxy, Notification.SET, BasePackage.Literals.ELEMENT__NAME, null, "x")));
	}
}
