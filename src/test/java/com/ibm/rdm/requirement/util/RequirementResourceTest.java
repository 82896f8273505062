/*
 * Checks the requirement model's persistence and support classes. A requirement with rich text,
 * annotations and a managed part is saved through RequirementResource to a temporary file and read
 * back. The managed state's default, its unset handling and literal parsing are tested. So are the
 * adapter factory's type checks and its fallback adapter. Each newResource call uses a fresh
 * ResourceSetImpl, so the loaded resource shares no objects with the saved one.
 */
package com.ibm.rdm.requirement.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.attribute.StringAttribute;
import com.ibm.rdm.requirement.DocumentRoot;
import com.ibm.rdm.requirement.ManagedRequirement;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.RequirementFactory;
import com.ibm.rdm.requirement.RequirementPackage;
import com.ibm.rdm.requirement.State;
import com.ibm.rdm.richtext.model.util.BodyUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequirementResourceTest {

	/**
	 * JUnit supplies a fresh temporary directory for each test.
	 */
	@TempDir
	Path dir;

	private Resource newResource(String name) {
		ResourceSetImpl set = new ResourceSetImpl();
		// The * key maps every extension to the requirement factory in this set, so any file name
		// gets a RequirementResource.
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", RequirementResource.Factory.INSTANCE);
		return set.createResource(URI.createFileURI(dir.resolve(name).toString()));
	}

	private static Requirement newRequirement() {
		Requirement requirement = RequirementFactory.eINSTANCE.createRequirement();
		requirement.setName("Login");
		requirement.setRichTextBody(BodyUtil.toBody("The user signs in."));
		// The group and the string attribute are separate annotations, and the attribute key is
		// the group key plus a fragment. The reload reads them by index 0 and 1, so their order
		// must survive the save.
		AttributeGroup group = AttributeFactory.eINSTANCE.createAttributeGroup();
		group.setKey("http://example/groups/priority");
		StringAttribute owner = AttributeFactory.eINSTANCE.createStringAttribute();
		owner.setKey("http://example/groups/priority#owner");
		owner.setValue("Ann");
		requirement.getAnnotations().add(group);
		requirement.getAnnotations().add(owner);
		return requirement;
	}

	@Test
	void requirementIsSavedAndReadBackWithItsAttributes() throws Exception {
		Requirement requirement = newRequirement();
		// State IMPORTED is expected in the saved XML under its literal name.
		ManagedRequirement managed = RequirementFactory.eINSTANCE.createManagedRequirement();
		managed.setReqProTag("PR1");
		managed.setState(State.IMPORTED);
		requirement.setManagedRequirement(managed);
		// The requirement is saved under a DocumentRoot, yet the loaded contents' first element is
		// cast straight to Requirement.
		DocumentRoot root = RequirementFactory.eINSTANCE.createDocumentRoot();
		root.setRequirement(requirement);

		Resource out = newResource("login.req");
		assertInstanceOf(RequirementResourceImpl.class, out);
		out.getContents().add(root);
		out.save(null);
		String xml = Files.readString(dir.resolve("login.req"));
		assertTrue(xml.contains("xmlns:requirement=\"" + RequirementPackage.eNS_URI + "\""), xml);
		assertTrue(xml.contains("IMPORTED"), xml);

		Resource in = newResource("login.req");
		// Loading through a second resource set means every value checked below comes from the
		// file.
		in.load(null);
		Requirement read = (Requirement) in.getContents().get(0);
		assertEquals("Login", read.getName());
		assertEquals("The user signs in.", BodyUtil.toString(read.getRichTextBody()));
		assertEquals("http://example/groups/priority", ((AttributeGroup) read.getAnnotations().get(0)).getKey());
		assertEquals("Ann", ((StringAttribute) read.getAnnotations().get(1)).getValue());
		assertEquals(State.IMPORTED, read.getManagedRequirement().getState());
		assertEquals("PR1", read.getManagedRequirement().getReqProTag());
		// The loaded resource reports CONTENT_TYPE as its media type.
		assertEquals(RequirementResourceImpl.CONTENT_TYPE, ((RequirementResource) in).getMediaType());
	}

	@Test
	void managedStateDefaultsToNotManagedAndRejectsUnknownLiterals() {
		ManagedRequirement managed = RequirementFactory.eINSTANCE.createManagedRequirement();
		// NOTMANAGED is the default. It is returned before any set without the feature counting as
		// set, and again after setting null.
		assertEquals(State.NOTMANAGED, managed.getState());
		assertFalse(managed.eIsSet(RequirementPackage.Literals.MANAGED_REQUIREMENT__STATE));
		managed.setState(null);
		assertEquals(State.NOTMANAGED, managed.getState());

		// STATE_OBJECT accepts the exact literal PUBLISHED, while STATE rejects lower-case
		// published with IllegalArgumentException, so literal matching is case-sensitive.
		assertEquals(State.PUBLISHED, RequirementFactory.eINSTANCE.createFromString(RequirementPackage.Literals.STATE_OBJECT, "PUBLISHED"));
		assertThrows(IllegalArgumentException.class,
				() -> RequirementFactory.eINSTANCE.createFromString(RequirementPackage.Literals.STATE, "published"));
	}

	@Test
	void adapterFactorySwitchesOverTheRequirementHierarchy() {
		Requirement requirement = RequirementFactory.eINSTANCE.createRequirement();
		// Only createArtifactRootAdapter is overridden, to return a real adapter; every other
		// create method keeps its inherited behaviour.
		RequirementAdapterFactory factory = new RequirementAdapterFactory() {
			@Override
			public org.eclipse.emf.common.notify.Adapter createArtifactRootAdapter() {
				return new org.eclipse.emf.common.notify.impl.AdapterImpl();
			}
		};
		assertTrue(factory.isFactoryForType(requirement));
		assertTrue(factory.isFactoryForType(RequirementPackage.eINSTANCE));
		// An attribute group is outside the requirement package, so the factory does not claim it.
		assertFalse(factory.isFactoryForType(AttributeFactory.eINSTANCE.createAttributeGroup()));
		// no requirement adapter: the switch falls back to the artifact root one
		assertInstanceOf(org.eclipse.emf.common.notify.impl.AdapterImpl.class, factory.createAdapter(requirement));
		// A managed requirement gets no adapter from this factory, so createAdapter returns null.
		assertEquals(null, factory.createAdapter(RequirementFactory.eINSTANCE.createManagedRequirement()));
	}
}
