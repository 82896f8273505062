/*
 * Checks that an Element proxy from ElementProxyUtil forwards Element calls to features of the
 * object it wraps, with a handler choosing the features. The static block builds a one-class Ecore
 * package at class load. The class has a string label and a rich-text Body containment.
 * LabelHandler maps the Element name onto the label in both directions: one method for
 * notifications coming from the wrapped object, one for get and set calls on the proxy. Each test
 * creates a fresh object, wraps it, drives name or description through the Element interface and
 * reads the result back on the wrapped object.
 */
package com.ibm.rdm.emf.base.proxy;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.util.BodyUtil;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.junit.jupiter.api.Test;

class ElementProxyTest {

	/**
	 * A model object of another model, with a "label" the Element name maps onto.
	 */
	private static final EClass THING;
	/**
	 * String attribute that LabelHandler maps the Element name onto, in both directions.
	 */
	private static final EAttribute LABEL;
	/**
	 * Containment reference typed as a rich-text Body; only the description test maps
	 * ELEMENT__DESCRIPTION onto it.
	 */
	private static final EReference NOTES;

	static {
		EcoreFactory factory = EcoreFactory.eINSTANCE;
		EPackage pkg = factory.createEPackage();
		pkg.setName("things");
		pkg.setNsURI("http://example.com/things");
		pkg.setNsPrefix("things");
		THING = factory.createEClass();
		THING.setName("Thing");
		LABEL = factory.createEAttribute();
		LABEL.setName("label");
		LABEL.setEType(EcorePackage.Literals.ESTRING);
		THING.getEStructuralFeatures().add(LABEL);
		NOTES = factory.createEReference();
		NOTES.setName("notes");
		NOTES.setEType(RichtextPackage.Literals.BODY);
		NOTES.setContainment(true);
		THING.getEStructuralFeatures().add(NOTES);
		// EcoreUtil.create builds instances through the class's package factory, so THING must
		// belong to a package before any test creates an object.
		pkg.getEClassifiers().add(THING);
	}

	/**
	 * getElementFeature turns a notification about the wrapped object into the Element feature it
	 * shows up as. getMappedFeature turns an Element feature asked for on the proxy into the
	 * wrapped object's feature. Any other feature gives null in both.
	 */
	private static class LabelHandler extends AbstractElementAPIHandler {
		public EStructuralFeature getElementFeature(InternalEObject element, Notification notification) {
			// A change to LABEL surfaces as a name change; notifications about any other feature
			// return null.
			return notification.getFeature() == LABEL ? BasePackage.Literals.ELEMENT__NAME : null;
		}

		protected EStructuralFeature getMappedFeature(EStructuralFeature feature, EObject delegate) {
			// Only the name is mapped here; the description test extends this through an anonymous
			// subclass.
			return feature == BasePackage.Literals.ELEMENT__NAME ? LABEL : null;
		}
	}

	@Test
	void elementCallsReachTheMappedFeatureOfTheWrappedObject() {
		EObject thing = EcoreUtil.create(THING);
		// Before wrapping, a lookup without a handler finds no proxy and returns null.
		assertNull(ElementProxyUtil.INSTANCE.getElementProxy(thing));

		// Passing a handler creates the proxy; the cast holds because the proxy implements
		// Element.
		Element element = (Element) ElementProxyUtil.INSTANCE.getElementProxy(thing, new LabelHandler(), true);
		// the proxy is found again on the wrapped object and equals it
		assertSame(element, ElementProxyUtil.INSTANCE.getElementProxy(thing));
		assertTrue(element.equals(thing));

		// setName resolves ELEMENT__NAME through getMappedFeature to LABEL, so the value is stored
		// on the wrapped object and getName reads the same value back.
		element.setName("Order entry");
		assertEquals("Order entry", thing.eGet(LABEL));
		assertEquals("Order entry", element.getName());
		// eIsSet on the proxy follows the set state of the mapped LABEL.
		assertTrue(((EObject) element).eIsSet(BasePackage.Literals.ELEMENT__NAME));

		((EObject) element).eUnset(BasePackage.Literals.ELEMENT__NAME);
		// eUnset on the proxy unsets LABEL on the wrapped object, after which getName returns
		// null.
		assertFalse(thing.eIsSet(LABEL));
		assertNull(element.getName());
	}

	@Test
	void namesAreCutToAThousandCharacters() {
		EObject thing = EcoreUtil.create(THING);
		Element element = (Element) ElementProxyUtil.INSTANCE.getElementProxy(thing, new LabelHandler(), true);
		StringBuilder name = new StringBuilder();
		// 1500 characters, 500 more than the thousand the name is cut to.
		for (int i = 0; i < 1500; i++) {
			name.append('n');
		}
		element.setName(name.toString());
		// Only the stored label is checked: 1500 characters go in, 1000 are kept.
		assertEquals(1000, ((String) thing.eGet(LABEL)).length());
	}

	@Test
	void aNullDescriptionClearsTheMappedNotes() {
		EObject thing = EcoreUtil.create(THING);
		// Adds description to NOTES and falls back through super for the name, so both mappings
		// hold.
		Element element = (Element) ElementProxyUtil.INSTANCE.getElementProxy(thing, new LabelHandler() {
			protected EStructuralFeature getMappedFeature(EStructuralFeature feature, EObject delegate) {
				return feature == BasePackage.Literals.ELEMENT__DESCRIPTION ? NOTES : super.getMappedFeature(feature, delegate);
			}
		}, true);
		// BodyUtil.toBody wraps the plain text in a Body held by NOTES; BodyUtil.toString on that
		// Body gives the same text back.
		element.setDescription(BodyUtil.toBody("Takes the order."));
		assertEquals("Takes the order.", BodyUtil.toString((Body) thing.eGet(NOTES)));

		element.setDescription(null);
		// A null description clears NOTES to null, and getDescriptionAsText then gives an empty
		// string rather than null.
		assertNull(thing.eGet(NOTES));
		assertEquals("", element.getDescriptionAsText());
	}
}
