package com.ibm.rdm.richtext.model.impl;

import com.ibm.rdm.richtext.model.InlineMixedContainer;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.TextRun;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * A feature map view over the children that turns text runs into plain string text entries and
 * back.
 */
public class MixedForwardingFeatureMap extends ForwardingBasicFeatureMap {

	public MixedForwardingFeatureMap(InternalEObject owner, int featureID,
			List list) {
		super(owner, featureID, list);
	}

	/**
	 * Overridden to convert strings into text runs.
	 */
	@Override
	public boolean add(EStructuralFeature feature, Object object) {
		// if a string is set on the '_text' feature, it is converted to a
		// text run and added to the children.
		if (feature == XMLTypePackage.Literals.XML_TYPE_DOCUMENT_ROOT__TEXT) {
			// The object must be a String when added under the text feature; any other type fails
			// the cast.
			object = new TextRunImpl((String)object);
		}
		return super.add(feature, object);
	}

	/**
	 * Overridden to represent a text run as an entry for '_text' so when getting
	 * the _text feature, entries will be strings.
	 */
	@Override
	public FeatureMap.Entry get(int index) {
		EObject object = forwardList.get(index);
		// Compares the exact class, so subclasses of TextRun are returned as object entries rather
		// than text.
		if (object.eClass() == RichtextPackage.Literals.TEXT_RUN)
			return createEntry(XMLTypePackage.Literals.XML_TYPE_DOCUMENT_ROOT__TEXT, ((TextRun)object).getText());
		
		// Return hollow string if it was an empty mixed container.
		if (object instanceof InlineMixedContainer && ((InlineMixedContainer)object).isEmpty()) 
			return createEntry(XMLTypePackage.Literals.XML_TYPE_DOCUMENT_ROOT__TEXT, ""); //$NON-NLS-1$
		// Any other child becomes an entry computed from the object when read.
		return new LazyFeatureMapEntry(object);
	}

}
