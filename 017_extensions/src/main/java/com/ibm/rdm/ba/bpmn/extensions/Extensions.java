package com.ibm.rdm.ba.bpmn.extensions;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * 
 * The BPMN extensions data: a list of diagrams, a name and an ID.
 *
 */
public interface Extensions
	extends EObject {

	/**
	 * A model interface that owns its diagrams through a containment list, so a diagram belongs to
	 * at most one Extensions at a time. It also carries a name and an ID as plain attributes.
	 */
	String copyright = "Licensed Materials - Property of Example Vendor\r\nCopyright Example Vendor 2008.  All Rights Reserved.\r\n\r\nUS Government Users Restricted Rights - Use, duplication or disclosure\r\nrestricted by GSA ADP Schedule Contract with Example Vendor.\r\n";
	
	/**
	 * Returns the value of the 'Diagram' containment reference list. The list
	 * contents are of type {@link org.eclipse.gmf.runtime.notation.Diagram}.
	 * 
	 * @return the value of the 'Diagram' containment reference list.
	 * @see com.ibm.rdm.ba.bpmn.extensions.ExtensionsPackage#getExtensions_Diagram()
	 */
	EList<Diagram> getDiagram();

	/**
	 * Returns the value of the 'Name' attribute.
	 * 
	 * @return the value of the 'Name' attribute.
	 * @see #setName(String)
	 * @see com.ibm.rdm.ba.bpmn.extensions.ExtensionsPackage#getExtensions_Name()
	 */
	String getName();

	/**
	 * Sets the value of the '
	 * {@link com.ibm.rdm.ba.bpmn.extensions.Extensions#getName <em>Name</em>}'
	 * attribute.
	 * 
	 * @param value
	 *            the new value of the 'Name' attribute.
	 * @see #getName()
	 */
	void setName(String value);

	/**
	 * Returns the value of the 'ID' attribute.
	 * 
	 * @return the value of the 'ID' attribute.
	 * @see #setID(String)
	 * @see com.ibm.rdm.ba.bpmn.extensions.ExtensionsPackage#getExtensions_ID()
	 */
	String getID();

	/**
	 * Sets the value of the '
	 * {@link com.ibm.rdm.ba.bpmn.extensions.Extensions#getID <em>ID</em>}'
	 * attribute.
	 * 
	 * @param value
	 *            the new value of the 'ID' attribute.
	 * @see #getID()
	 */
	void setID(String value);

} // Extensions
