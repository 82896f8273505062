package com.ibm.rdm.ba.actor;

import com.ibm.rdm.base.ArtifactRoot;
import com.ibm.rdm.richtext.model.Body;

/**
 * A representation of the model object '<em><b>Actor</b></em>': an actor (a role that takes part in use cases), a document of its own with a
 * name, a description and its details (rich text).
 * @see com.ibm.rdm.ba.actor.ActorPackage#getActor()
 * @model extendedMetaData="name='Actor' kind='elementOnly'"
 * @generated
 */
public interface Actor extends ArtifactRoot {
	/**
	 * Returns the value of the '<em><b>Details</b></em>' containment reference.
	 * @return the value of the '<em>Details</em>' containment reference.
	 * @see #setDetails(Body)
	 * @see com.ibm.rdm.ba.actor.ActorPackage#getActor_Details()
	 * @model containment="true"
	 *        extendedMetaData="kind='element' name='details' namespace='##targetNamespace'"
	 * @generated
	 */
	Body getDetails();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.actor.Actor#getDetails <em>Details</em>}' containment reference.
	 * @param value the new value of the '<em>Details</em>' containment reference.
	 * @see #getDetails()
	 * @generated
	 */
	void setDetails(Body value);

} // Actor
