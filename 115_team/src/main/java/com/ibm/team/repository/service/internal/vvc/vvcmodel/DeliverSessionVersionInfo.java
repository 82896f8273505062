package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.common.model.SimpleItem;

/**
 * <!-- begin-user-doc -->
 * A representation of the model object '<em><b>Deliver Session Version Info</b></em>'.
 * <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#getDeliverSession <em>Deliver Session</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#getConcept <em>Concept</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#getVersion <em>Version</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#isAccepted <em>Accepted</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#isRejected <em>Rejected</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#isMerged <em>Merged</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public interface DeliverSessionVersionInfo extends SimpleItem, DeliverSessionVersionInfoHandle {
	/**
	 * Returns the value of the '<em><b>Deliver Session</b></em>' reference.
	 * @return the value of the '<em>Deliver Session</em>' reference.
	 * @see #isSetDeliverSession()
	 * @see #unsetDeliverSession()
	 * @see #setDeliverSession(DeliverSessionHandle)
	 * @generated
	 */
	DeliverSessionHandle getDeliverSession();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#getDeliverSession <em>Deliver Session</em>}' reference.
	 * @param value the new value of the '<em>Deliver Session</em>' reference.
	 * @see #isSetDeliverSession()
	 * @see #unsetDeliverSession()
	 * @see #getDeliverSession()
	 * @generated
	 */
	void setDeliverSession(DeliverSessionHandle value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#getDeliverSession <em>Deliver Session</em>}' reference.
	 * @see #isSetDeliverSession()
	 * @see #getDeliverSession()
	 * @see #setDeliverSession(DeliverSessionHandle)
	 * @generated
	 */
	void unsetDeliverSession();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#getDeliverSession <em>Deliver Session</em>}' reference is set.
	 * @return whether the value of the '<em>Deliver Session</em>' reference is set.
	 * @see #unsetDeliverSession()
	 * @see #getDeliverSession()
	 * @see #setDeliverSession(DeliverSessionHandle)
	 * @generated
	 */
	boolean isSetDeliverSession();

	/**
	 * Returns the value of the '<em><b>Concept</b></em>' attribute.
	 * @return the value of the '<em>Concept</em>' attribute.
	 * @see #isSetConcept()
	 * @see #unsetConcept()
	 * @see #setConcept(String)
	 * @generated
	 */
	String getConcept();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#getConcept <em>Concept</em>}' attribute.
	 * @param value the new value of the '<em>Concept</em>' attribute.
	 * @see #isSetConcept()
	 * @see #unsetConcept()
	 * @see #getConcept()
	 * @generated
	 */
	void setConcept(String value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#getConcept <em>Concept</em>}' attribute.
	 * @see #isSetConcept()
	 * @see #getConcept()
	 * @see #setConcept(String)
	 * @generated
	 */
	void unsetConcept();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#getConcept <em>Concept</em>}' attribute is set.
	 * @return whether the value of the '<em>Concept</em>' attribute is set.
	 * @see #unsetConcept()
	 * @see #getConcept()
	 * @see #setConcept(String)
	 * @generated
	 */
	boolean isSetConcept();

	/**
	 * Returns the value of the '<em><b>Version</b></em>' attribute.
	 * @return the value of the '<em>Version</em>' attribute.
	 * @see #isSetVersion()
	 * @see #unsetVersion()
	 * @see #setVersion(String)
	 * @generated
	 */
	String getVersion();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#getVersion <em>Version</em>}' attribute.
	 * @param value the new value of the '<em>Version</em>' attribute.
	 * @see #isSetVersion()
	 * @see #unsetVersion()
	 * @see #getVersion()
	 * @generated
	 */
	void setVersion(String value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#getVersion <em>Version</em>}' attribute.
	 * @see #isSetVersion()
	 * @see #getVersion()
	 * @see #setVersion(String)
	 * @generated
	 */
	void unsetVersion();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#getVersion <em>Version</em>}' attribute is set.
	 * @return whether the value of the '<em>Version</em>' attribute is set.
	 * @see #unsetVersion()
	 * @see #getVersion()
	 * @see #setVersion(String)
	 * @generated
	 */
	boolean isSetVersion();

	/**
	 * Returns the value of the '<em><b>Accepted</b></em>' attribute.
	 * @return the value of the '<em>Accepted</em>' attribute.
	 * @see #isSetAccepted()
	 * @see #unsetAccepted()
	 * @see #setAccepted(boolean)
	 * @generated
	 */
	boolean isAccepted();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#isAccepted <em>Accepted</em>}' attribute.
	 * @param value the new value of the '<em>Accepted</em>' attribute.
	 * @see #isSetAccepted()
	 * @see #unsetAccepted()
	 * @see #isAccepted()
	 * @generated
	 */
	void setAccepted(boolean value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#isAccepted <em>Accepted</em>}' attribute.
	 * @see #isSetAccepted()
	 * @see #isAccepted()
	 * @see #setAccepted(boolean)
	 * @generated
	 */
	void unsetAccepted();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#isAccepted <em>Accepted</em>}' attribute is set.
	 * @return whether the value of the '<em>Accepted</em>' attribute is set.
	 * @see #unsetAccepted()
	 * @see #isAccepted()
	 * @see #setAccepted(boolean)
	 * @generated
	 */
	boolean isSetAccepted();

	/**
	 * Returns the value of the '<em><b>Rejected</b></em>' attribute.
	 * @return the value of the '<em>Rejected</em>' attribute.
	 * @see #isSetRejected()
	 * @see #unsetRejected()
	 * @see #setRejected(boolean)
	 * @generated
	 */
	boolean isRejected();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#isRejected <em>Rejected</em>}' attribute.
	 * @param value the new value of the '<em>Rejected</em>' attribute.
	 * @see #isSetRejected()
	 * @see #unsetRejected()
	 * @see #isRejected()
	 * @generated
	 */
	void setRejected(boolean value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#isRejected <em>Rejected</em>}' attribute.
	 * @see #isSetRejected()
	 * @see #isRejected()
	 * @see #setRejected(boolean)
	 * @generated
	 */
	void unsetRejected();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#isRejected <em>Rejected</em>}' attribute is set.
	 * @return whether the value of the '<em>Rejected</em>' attribute is set.
	 * @see #unsetRejected()
	 * @see #isRejected()
	 * @see #setRejected(boolean)
	 * @generated
	 */
	boolean isSetRejected();

	/**
	 * Returns the value of the '<em><b>Merged</b></em>' attribute.
	 * @return the value of the '<em>Merged</em>' attribute.
	 * @see #isSetMerged()
	 * @see #unsetMerged()
	 * @see #setMerged(boolean)
	 * @generated
	 */
	boolean isMerged();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#isMerged <em>Merged</em>}' attribute.
	 * @param value the new value of the '<em>Merged</em>' attribute.
	 * @see #isSetMerged()
	 * @see #unsetMerged()
	 * @see #isMerged()
	 * @generated
	 */
	void setMerged(boolean value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#isMerged <em>Merged</em>}' attribute.
	 * @see #isSetMerged()
	 * @see #isMerged()
	 * @see #setMerged(boolean)
	 * @generated
	 */
	void unsetMerged();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo#isMerged <em>Merged</em>}' attribute is set.
	 * @return whether the value of the '<em>Merged</em>' attribute is set.
	 * @see #unsetMerged()
	 * @see #isMerged()
	 * @see #setMerged(boolean)
	 * @generated
	 */
	boolean isSetMerged();

} // DeliverSessionVersionInfo
