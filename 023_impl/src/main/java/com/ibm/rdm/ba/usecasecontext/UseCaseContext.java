package com.ibm.rdm.ba.usecasecontext;

import com.ibm.rdm.base.ArtifactRoot;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.gmf.runtime.notation.Diagram;

/**
 * A representation of the model object '<em><b>UseCaseContext</b></em>': a use case diagram, with its actors, use cases, associations, system boundaries and notation diagram.
 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getUseCaseContext()
 * @model extendedMetaData="name='UseCaseContext' kind='elementOnly'"
 * @generated
 */
public interface UseCaseContext extends ArtifactRoot, EModelElement {
	/**
	 * Returns the value of the '<em><b>Actorref</b></em>' containment reference list.
	 * @return the value of the '<em>Actorref</em>' containment reference list.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getUseCaseContext_Actorref()
	 * @model containment="true" required="true"
	 * @generated
	 */
	EList<ActorRef> getActorref();

	/**
	 * Returns the value of the '<em><b>Usecaseref</b></em>' containment reference list.
	 * @return the value of the '<em>Usecaseref</em>' containment reference list.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getUseCaseContext_Usecaseref()
	 * @model containment="true" required="true"
	 * @generated
	 */
	EList<UsecaseRef> getUsecaseref();

	/**
	 * Returns the value of the '<em><b>Association</b></em>' containment reference list.
	 * @return the value of the '<em>Association</em>' containment reference list.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getUseCaseContext_Association()
	 * @model containment="true" required="true"
	 * @generated
	 */
	EList<Association> getAssociation();

	/**
	 * Returns the value of the '<em><b>Diagram</b></em>' containment reference.
	 * @return the value of the '<em>Diagram</em>' containment reference.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getUseCaseContext_Diagram()
	 * @model containment="true" required="true"
	 * @generated
	 */
	Diagram getDiagram();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.usecasecontext.UseCaseContext#getDiagram <em>Diagram</em>}' containment reference.
	 * @param value the new value of the '<em>Diagram</em>' containment reference.
	 * @see #getDiagram()
	 * @generated
	 */
	void setDiagram(Diagram value);

	/**
	 * Returns the value of the '<em><b>Systemboundary</b></em>' containment reference list.
	 * @return the value of the '<em>Systemboundary</em>' containment reference list.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getUseCaseContext_Systemboundary()
	 * @model containment="true"
	 * @generated
	 */
	EList<SystemBoundary> getSystemboundary();

} // UseCaseContext
