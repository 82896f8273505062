package com.ibm.rdm.ba.usecasecontext;

import com.ibm.rdm.base.ElementWithID;
import com.ibm.rdm.richtext.model.Link;

/**
 * A representation of the model object '<em><b>ActorRef</b></em>': a use case diagram's reference to an actor.
 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getActorRef()
 * @model extendedMetaData="name='ActorRef' kind='elementOnly'"
 * @generated
 */
public interface ActorRef extends ElementWithID {
	/**
	 * Returns the value of the '<em><b>Actor</b></em>' containment reference.
	 * @return the value of the '<em>Actor</em>' containment reference.
	 * @see com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage#getActorRef_Actor()
	 * @model containment="true" required="true" extendedMetaData="kind='element' name='actor' namespace='##targetNamespace'"
	 * @generated
	 */
	Link getActor();

	/**
	 * Sets the value of the '{@link com.ibm.rdm.ba.usecasecontext.ActorRef#getActor <em>Actor</em>}' containment reference.
	 * @param value the new value of the '<em>Actor</em>' containment reference.
	 * @see #getActor()
	 * @generated
	 */
	void setActor(Link value);

} // ActorRef
