package com.ibm.team.repository.projectmove.tests;

import com.ibm.team.projectmove.internal.handler.IProjectMoveSourceHandler;
import com.ibm.team.projectmove.internal.handler.IProjectMoveTargetHandler;
import com.ibm.team.projectmove.internal.impl.ProjectMoveHandlerRegistry;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Tests for the {@link ProjectMoveHandlerRegistry} class.
 * 
 */

@Secure
public class ProjectMoveHandlerRegistryTests extends AbstractRemoteServiceTestCase {

	/**
	 * Creates a test without a name.
	 */
	public ProjectMoveHandlerRegistryTests() {
		super();
	}

	/**
	 * Creates a test with the given name.
	 * 
	 * @param name
	 */
	public ProjectMoveHandlerRegistryTests(String name) {
		super(name);
	}

	/**
	 * Tests the source handler lookup.
	 */
	public void testSourceHandler() {
		// Test that we can find a handler for a valid component id.
		String componentId = getTestComponentId();
		// The component id doubles as the handler's namespace URI, as the loop below compares
		// them.
		IProjectMoveSourceHandler handler = ProjectMoveHandlerRegistry.INSTANCE.getSourceHandler(componentId);
		assertNotNull(handler);

		// Test that a null handler is returned for an invalid component id
		componentId = getComponentIdForWhichHandlerIsNotDefined();
		// A component with no registered handler gives null, not an exception.
		handler = ProjectMoveHandlerRegistry.INSTANCE.getSourceHandler(componentId);
		assertNull(handler);

		// Test that a valid handler can be found for the test component id
		// within the full set.
		boolean found = false;
		componentId = getTestComponentId();
		// Checks that the bulk listing agrees with the single lookup above.
		Collection<IProjectMoveSourceHandler> allHandlers = ProjectMoveHandlerRegistry.INSTANCE.getAllSourceHandlers();
		for (IProjectMoveSourceHandler h : allHandlers) {
			String componentIdToTest = h.getNamespaceURI();
			if (componentIdToTest.equals(componentId)) {
				found = true;
				break;
			}
		}
		if (!found) {
			fail("Cannot find source handler for " + componentId);
		}
	}

	/**
	 * Tests the target handler lookup.
	 */
	public void testTargetHandler() {
		// Test that we can find a handler for a valid component id.
		String componentId = getTestComponentId();
		IProjectMoveTargetHandler handler = ProjectMoveHandlerRegistry.INSTANCE.getTargetHandler(componentId);
		assertNotNull(handler);

		// Test that a null handler is returned for an invalid component id
		componentId = getComponentIdForWhichHandlerIsNotDefined();
		handler = ProjectMoveHandlerRegistry.INSTANCE.getTargetHandler(componentId);
		assertNull(handler);

		// Test that a valid handler can be found for the test component id
		// within the full set.
		boolean found = false;
		componentId = getTestComponentId();
		Collection<IProjectMoveTargetHandler> allHandlers = ProjectMoveHandlerRegistry.INSTANCE.getAllTargetHandlers();
		for (IProjectMoveTargetHandler h : allHandlers) {
			// Target handlers are matched by component id, whereas source handlers are matched by
			// namespace URI.
			String componentIdToTest = h.getComponentId();
			if (componentIdToTest.equals(componentId)) {
				found = true;
				break;
			}
		}
		if (!found) {
			fail("Cannot find target handler for " + componentId);
		}
	}

	private String getTestComponentId() {
		// Must match a component that registers both source and target handlers in the test
		// plugin, or the not-null assertions fail.
		return "com.ibm.team.repository.service.tests";
	}

	private String getComponentIdForWhichHandlerIsNotDefined() {
		// Must never be registered, so that lookups return null.
		return "com.ibm.team.repository.service.tests.undefined";
	}

	public void testLinkTypeHandler() {
		List<String> linkTypesToTest = getLinkTypesToTest();
		for (String linkType : linkTypesToTest) {
			// Link handlers are looked up by link type and return source handlers.
			IProjectMoveSourceHandler handler = ProjectMoveHandlerRegistry.INSTANCE.getLinkHandlerByType(linkType);
			assertNotNull(handler);
		}
		linkTypesToTest = getLinkTypesWithNoHandlers();
		for (String linkType : linkTypesToTest) {
			IProjectMoveSourceHandler handler = ProjectMoveHandlerRegistry.INSTANCE.getLinkHandlerByType(linkType);
			assertNull(handler);
		}
	}

	private List<String> getLinkTypesToTest() {
		List<String> linkTypesToTest = new ArrayList<String>(2);
		// All three link types are expected to have registered handlers.
		linkTypesToTest.add("com.ibm.team.repository.tests.linkType1");
		linkTypesToTest.add("com.ibm.team.repository.tests.linkType2");
		linkTypesToTest.add("com.ibm.team.repository.tests.linkType3");
		return linkTypesToTest;
	}

	private List<String> getLinkTypesWithNoHandlers() {
		List<String> linkTypesToTest = new ArrayList<String>(2);
		// These types must stay unregistered for the null assertions to hold.
		linkTypesToTest.add("com.ibm.team.projectmove.test.linkTypeNotExists1");
		linkTypesToTest.add("com.ibm.team.projectmove.test.linkTypeNotExists2");
		return linkTypesToTest;
	}
}
