package com.ibm.rdm.linking.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.integration.common.resource.RequirementProxy;
import com.ibm.rdm.linking.actions.LinkUtil;
import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.RequirementFactory;
import com.ibm.rdm.requirement.State;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.test.DefaultExtensionRegistry;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Links between two requirement artifacts, made and followed through the linking code as an
 * editor does: the element's links helper changes the links on the editor's command stack, the
 * outgoing-links helper finds them in the document and resolves their targets.
 */
class EditorLinksHelperTest {

	private static final URI SOURCE_URI = URI.createURI("http://host/rm/resources/REQ1"); //$NON-NLS-1$
	private static final URI TARGET_URI = URI.createURI("http://host/rm/resources/REQ2"); //$NON-NLS-1$

	private ResourceSet resourceSet;
	private Requirement source;
	private Requirement target;
	private EditDomain domain;
	private EditorLinksHelper helper;

	@BeforeAll
	static void linkingExtensionPoint() throws Exception {
		// The linking plug-in's adapter factory extension point, with no contributions: the
		// built-in factory for rich-text links answers.
		Object token = new Object();
		// As in the other linking tests, the same token must be used to create the registry and to
		// add to it.
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		String pluginXml = "<plugin><extension-point id=\"ilinkAdapterFactory\" name=\"Link adapter factories\"/></plugin>"; //$NON-NLS-1$
		registry.addContribution(new ByteArrayInputStream(pluginXml.getBytes(StandardCharsets.UTF_8)),
				new RegistryContributor("com.ibm.rdm.linking", "com.ibm.rdm.linking", null, null), false, null, null, token); //$NON-NLS-1$ //$NON-NLS-2$
		DefaultExtensionRegistry.use(registry);
	}

	@BeforeEach
	void twoArtifacts() {
		resourceSet = new ResourceSetImpl();
		// Without a factory for the http protocol, createResource returns null for these URIs. XMI
		// lets the artifacts live in memory.
		resourceSet.getResourceFactoryRegistry().getProtocolToFactoryMap().put("http", new XMIResourceFactoryImpl()); //$NON-NLS-1$
		source = requirement(SOURCE_URI, "Login"); //$NON-NLS-1$
		target = requirement(TARGET_URI, "Password rules"); //$NON-NLS-1$
		domain = new EditDomain();
		// The helper edits the source through this edit part, so its commands land on this
		// domain's command stack and can be undone there.
		helper = new EditorLinksHelper(editPart(source, domain), source);
	}

	private Requirement requirement(URI uri, String name) {
		Requirement requirement = RequirementFactory.eINSTANCE.createRequirement();
		requirement.setName(name);
		Resource resource = resourceSet.createResource(uri);
		// Each requirement is the root of its own resource, so relative hrefs in it resolve
		// against its URI.
		resource.getContents().add(requirement);
		return requirement;
	}

	/**
	 * The edit part of the element in an editor: its viewer gives the editor's edit domain.
	 */
	private static AbstractGraphicalEditPart editPart(final EObject model, final EditDomain domain) {
		// Only getEditDomain is answered. Every other method returns null, which throws on
		// unboxing if that method returns a primitive.
		final EditPartViewer viewer = (EditPartViewer) Proxy.newProxyInstance(EditorLinksHelperTest.class.getClassLoader(),
				new Class<?>[] { EditPartViewer.class },
				(proxy, method, args) -> "getEditDomain".equals(method.getName()) ? domain : null); //$NON-NLS-1$
		AbstractGraphicalEditPart part = new AbstractGraphicalEditPart() {
			// The part needs no figure or edit policies; it only carries the model and the viewer.
			protected IFigure createFigure() {
				return null;
			}

			protected void createEditPolicies() {
			}

			public EditPartViewer getViewer() {
				return viewer;
			}
		};
		part.setModel(model);
		return part;
	}

	private ILink linkTo(URI uri) {
		Map<Object, Object> options = new HashMap<Object, Object>();
		// Options are keyed by Link features, and the href is given as a string.
		options.put(RichtextPackage.Literals.LINK__HREF, uri.toString());
		options.put(RichtextPackage.Literals.LINK__TITLE, "see also"); //$NON-NLS-1$
		return helper.createLink(options);
	}

	@Test
	void linkFromOneArtifactToAnotherIsFoundInTheDocumentAndLeadsToTheTarget() {
		ILink created = linkTo(TARGET_URI);

		// The new link is held by the source requirement itself, not in a separate resource.
		assertEquals(1, source.getLinks().size());
		assertSame(source.getLinks().get(0), created.getLinkObject());
		assertEquals("see also", created.getAlternative()); //$NON-NLS-1$

		OutgoingLinksHelper outgoing = new OutgoingLinksHelper(null, source, null);
		List<ILink> links = outgoing.getOutgoingLinks();
		assertEquals(1, links.size());
		ILink found = links.get(0);
		assertSame(source, outgoing.getEObject(found));
		assertEquals("Login", outgoing.getSourceName(found)); //$NON-NLS-1$
		assertEquals(SOURCE_URI, outgoing.getSourceURI(found));

		URI targetUri = outgoing.getResolvedURI(found);
		assertEquals(TARGET_URI, targetUri);
		// getResource with false does not load. The target is found only because it is already in
		// this resource set.
		assertSame(target, resourceSet.getResource(targetUri, false).getContents().get(0));

		// The link was made on the editor's command stack, so undo takes it away again.
		domain.getCommandStack().undo();
		assertTrue(source.getLinks().isEmpty());
		// The same helper reads the links from the document again, so the undone link is gone.
		assertTrue(outgoing.getOutgoingLinks().isEmpty());
	}

	@Test
	void changesOfLinksTheElementDoesNotHoldAndRelativeTargets() {
		ILink held = linkTo(TARGET_URI);

		// a link of another element is neither deleted nor modified here
		Link foreign = RichtextFactory.eINSTANCE.createLink();
		foreign.setHref(TARGET_URI);
		target.getLinks().add(foreign);
		ILink foreignLink = ILinkAdapterFactory.INSTANCE.adapt(foreign);
		// A link that the helper's element does not hold is not deleted, and false says so.
		assertFalse(helper.deleteLink(foreignLink));
		Map<Object, Object> options = new HashMap<Object, Object>();
		options.put(RichtextPackage.Literals.LINK__HREF, SOURCE_URI.toString());
		// A link the element does not hold comes back as the same object, with its href unchanged.
		assertSame(foreignLink, helper.modifyLink(foreignLink, options));
		assertEquals(TARGET_URI, foreign.getHref());
		// The held link is untouched by the refused changes.
		assertEquals(1, source.getLinks().size());

		// modifying puts a changed copy in place of the held link; undo brings the old one back
		ILink modified = helper.modifyLink(held, options);
		// The modified link has the new href, while the held Link object keeps the old one.
		assertEquals(SOURCE_URI.toString(), modified.getHREF());
		assertEquals(TARGET_URI, ((Link) held.getLinkObject()).getHref());
		domain.getCommandStack().undo();
		// Undo puts back the very same Link object, not an equal copy.
		assertSame(held.getLinkObject(), source.getLinks().get(0));

		// a href stored relative to its document (as a loaded document has it) is followed from
		// that document
		Link loaded = RichtextFactory.eINSTANCE.createLink();
		loaded.eSet(RichtextPackage.Literals.HYPERLINK__PERSISTED_HREF, URI.createURI("REQ3")); //$NON-NLS-1$
		source.getLinks().add(loaded);
		OutgoingLinksHelper outgoing = new OutgoingLinksHelper(null, source, null);
		ILink relative = ILinkAdapterFactory.INSTANCE.adapt(loaded);
		// contains works only if adapting the same Link gives an ILink equal to the one the helper
		// found.
		assertTrue(outgoing.getOutgoingLinks().contains(relative));
		assertEquals(URI.createURI("http://host/rm/resources/REQ3"), outgoing.getResolvedURI(relative)); //$NON-NLS-1$

		assertTrue(helper.deleteLink(held));
		// Deleting the held link leaves only the relative one.
		assertEquals(List.of(loaded), source.getLinks());
	}

	@Test
	void theLinkThatMarksARequirementAsManagedIsKnownAsManagedByTheLinkingCode() {
		// The source has no links yet in this test, so the managed link is at index 0.
		new RequirementProxy(source.eResource()).addManagedLink(State.IMPORTED, "1", "PR1", "http://host/reqpro?key=PR1", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ILink managed = ILinkAdapterFactory.INSTANCE.adapt(source.getLinks().get(0));
		assertTrue(LinkUtil.isReqProLink(managed));
		// An ordinary link made by the helper is not taken as a managed one.
		assertFalse(LinkUtil.isReqProLink(linkTo(TARGET_URI)));
	}
}
