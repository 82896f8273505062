package com.ibm.rdm.richtext.model;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * A container whose content is kept in an EMF feature map of interleaved text and elements;
 * getChildren exposes only the elements.
 */
public interface MixedContainer extends FlowContainer {
	/**
	 * Returns the value of the '<em><b>Mixed</b></em>' attribute list.
	 * The list contents are of type {@link org.eclipse.emf.ecore.util.FeatureMap.Entry}.
	 * <em>This provides direct access to any mixed content, and is unlikely to be of much use
	 * in typical usage - its use id not recommended unless you know what you are doing.</em>
     * @return the value of the '<em>Mixed</em>' attribute list.
	 * 
	 */
	FeatureMap getMixed();

	/**
	 * Narrows the children list to an EMF EList.
	 */
	EList<FlowType> getChildren();
}
