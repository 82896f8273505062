package com.ibm.rdm.ba.usecasecontext;

import com.ibm.rdm.base.ElementWithID;

import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.FeatureMap;
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * A representation of the model object '<em><b>DocumentRoot</b></em>'.
 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getDocumentRoot()
 * @model extendedMetaData="name='' kind='mixed'"
 * @generated
 */
public interface DocumentRoot extends EObject {
	/** @generated */
	FeatureMap getMixed();

	/** @generated */
	EMap<String, String> getXMLNSPrefixMap();

	/** @generated */
	EMap<String, String> getXSISchemaLocation();

	/**
	 * Returns the value of the '<em><b>Actorref</b></em>' containment reference.
	 * @return the value of the '<em>Actorref</em>' containment reference.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getDocumentRoot_Actorref()
	 * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
	 * @generated
	 */
	ActorRef getActorref();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.usecasecontext.DocumentRoot#getActorref <em>Actorref</em>}' containment reference.
	 * @param value the new value of the '<em>Actorref</em>' containment reference.
	 * @see #getActorref()
	 * @generated
	 */
	void setActorref(ActorRef value);

	/**
	 * Returns the value of the '<em><b>End</b></em>' containment reference.
	 * @return the value of the '<em>End</em>' containment reference.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getDocumentRoot_End()
	 * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
	 * @generated
	 */
	ElementWithID getEnd();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.usecasecontext.DocumentRoot#getEnd <em>End</em>}' containment reference.
	 * @param value the new value of the '<em>End</em>' containment reference.
	 * @see #getEnd()
	 * @generated
	 */
	void setEnd(ElementWithID value);

	/**
	 * Returns the value of the '<em><b>Association</b></em>' containment reference.
	 * @return the value of the '<em>Association</em>' containment reference.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getDocumentRoot_Association()
	 * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
	 * @generated
	 */
	Association getAssociation();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.usecasecontext.DocumentRoot#getAssociation <em>Association</em>}' containment reference.
	 * @param value the new value of the '<em>Association</em>' containment reference.
	 * @see #getAssociation()
	 * @generated
	 */
	void setAssociation(Association value);

	/**
	 * Returns the value of the '<em><b>Diagram</b></em>' containment reference.
	 * @return the value of the '<em>Diagram</em>' containment reference.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getDocumentRoot_Diagram()
	 * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
	 * @generated
	 */
	Diagram getDiagram();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.usecasecontext.DocumentRoot#getDiagram <em>Diagram</em>}' containment reference.
	 * @param value the new value of the '<em>Diagram</em>' containment reference.
	 * @see #getDiagram()
	 * @generated
	 */
	void setDiagram(Diagram value);

	/**
	 * Returns the value of the '<em><b>Systemboundary</b></em>' containment reference.
	 * @return the value of the '<em>Systemboundary</em>' containment reference.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getDocumentRoot_Systemboundary()
	 * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
	 * @generated
	 */
	SystemBoundary getSystemboundary();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.usecasecontext.DocumentRoot#getSystemboundary <em>Systemboundary</em>}' containment reference.
	 * @param value the new value of the '<em>Systemboundary</em>' containment reference.
	 * @see #getSystemboundary()
	 * @generated
	 */
	void setSystemboundary(SystemBoundary value);

	/**
	 * Returns the value of the '<em><b>Usecasecontext</b></em>' containment reference.
	 * @return the value of the '<em>Usecasecontext</em>' containment reference.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getDocumentRoot_Usecasecontext()
	 * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
	 * @generated
	 */
	UseCaseContext getUsecasecontext();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.usecasecontext.DocumentRoot#getUsecasecontext <em>Usecasecontext</em>}' containment reference.
	 * @param value the new value of the '<em>Usecasecontext</em>' containment reference.
	 * @see #getUsecasecontext()
	 * @generated
	 */
	void setUsecasecontext(UseCaseContext value);

	/**
	 * Returns the value of the '<em><b>Usecaseref</b></em>' containment reference.
	 * @return the value of the '<em>Usecaseref</em>' containment reference.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getDocumentRoot_Usecaseref()
	 * @model containment="true" upper="-2" transient="true" volatile="true" derived="true"
	 * @generated
	 */
	UsecaseRef getUsecaseref();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.usecasecontext.DocumentRoot#getUsecaseref <em>Usecaseref</em>}' containment reference.
	 * @param value the new value of the '<em>Usecaseref</em>' containment reference.
	 * @see #getUsecaseref()
	 * @generated
	 */
	void setUsecaseref(UsecaseRef value);

} // DocumentRoot
