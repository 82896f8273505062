/*
 * Checks what a document resource does to objects added to it: ids from its id generator, numbered
 * titles for links, names for untitled artifacts, and which id generator a resource may use.
 * Resources come straight from the factory with mem: URIs and are never saved.
 */
package com.ibm.rdm.ba.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Task;
import com.ibm.rdm.base.BaseFactory;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.RequirementFactory;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;

import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;

class DocumentResourceTest {

	private static DocumentResource newResource(String name) {
		return (DocumentResource) DocumentResource.Factory.INSTANCE.createResource(URI.createURI("mem:/" + name));
	}

	@Test
	void attachedObjectsGetAnIdMadeOfTheirClassNameUnlessTheyHaveOne() {
		DocumentResource resource = newResource("p.process");
		Task task = Bpmn20Factory.eINSTANCE.createTask();
		Task named = Bpmn20Factory.eINSTANCE.createTask();
		named.setId("Task_1");
		resource.getContents().add(task);
		resource.getContents().add(named);

		// The generated id is the class name, an underscore and 23 more characters.
		assertTrue(task.getId().matches("Task_.{23}"), task.getId());
		// An id already set is kept.
		assertEquals("Task_1", named.getId());

		DocumentResource noIds = newResource("q.process");
		// With the generator disabled, added objects keep a null id.
		noIds.setDisableIIDGenerator(true);
		Task plain = Bpmn20Factory.eINSTANCE.createTask();
		noIds.getContents().add(plain);
		assertNull(plain.getId());
	}

	@Test
	void attachedLinksAreNamedAfterTheirClassWithTheFirstFreeNumber() {
		Element element = BaseFactory.eINSTANCE.createElement();
		Link first = RichtextFactory.eINSTANCE.createLink();
		Link titled = RichtextFactory.eINSTANCE.createLink();
		titled.setTitle("Link1");
		Link third = RichtextFactory.eINSTANCE.createLink();
		// The links are added before the element is attached; titles are given only when it
		// reaches the resource.
		element.getLinks().add(titled);
		element.getLinks().add(first);
		element.getLinks().add(third);

		newResource("e.xml").getContents().add(element);
		assertEquals("Link1", titled.getTitle());
		// Titles take the first free number: "Link1" is taken by the titled link, so the untitled
		// ones get "Link2" and "Link3" in list order.
		assertEquals("Link2", first.getTitle());
		assertEquals("Link3", third.getTitle());
	}

	@Test
	void anUntitledArtifactIsNamedAfterItsResource() {
		Requirement requirement = RequirementFactory.eINSTANCE.createRequirement();
		newResource("login.req").getContents().add(requirement);
		// The name is the last segment of the resource URI, extension included.
		assertEquals("login.req", requirement.getName());
	}

	@Test
	void resourcesUsingUuidsKeepTheUuidGenerator() {
		// Subclass whose useUUIDs returns true, which ties the resource to the UUID generator.
		DocumentResourceImpl uuids = new DocumentResourceImpl(URI.createURI("mem:/u.process")) {
			@Override
			protected boolean useUUIDs() {
				return true;
			}
		};
		assertSame(UUIDGenerator.INSTANCE, uuids.getIdGenerator());
		// Setting the same UUID generator again is allowed; any other generator throws.
		uuids.setIdGenerator(UUIDGenerator.INSTANCE);
		assertThrows(UnsupportedOperationException.class, () -> uuids.setIdGenerator(CommonIDGenerator.INSTANCE));

		DocumentResource plain = newResource("p.process");
		// Without UUIDs the default is the common generator, and it can be replaced.
		assertSame(CommonIDGenerator.INSTANCE, plain.getIdGenerator());
		plain.setIdGenerator(UUIDGenerator.INSTANCE);
		assertSame(UUIDGenerator.INSTANCE, plain.getIdGenerator());
	}
}
