package com.ibm.team.repository.service.diagnostic.diagnostictests;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.diagnostic.IDiagnosticTestResult;

import java.sql.Timestamp;

/**
 * A representation of the model object '<em><b>Diagnostic Test Result Item</b></em>'.
 * <!-- begin-user-doc --> <!-- end-user-doc -->
 *
 * <p>
 * The following features are supported:
 * <ul>
 *   <li>{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getTestId <em>Test Id</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getStatus <em>Status</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getShortStatusDescription <em>Short Status Description</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getLongStatusDescription <em>Long Status Description</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getServiceFileOutput <em>Service File Output</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getExecutionTime <em>Execution Time</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getExecutionDuration <em>Execution Duration</em>}</li>
 * </ul>
 * </p>
 *
 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage#getDiagnosticTestResultItem()
 * @model annotation="InternalWebEditor useHandleRawTypes='true' useHandleRawTypes='true' "
 * @generated
 */
public interface DiagnosticTestResultItem extends SimpleItem, DiagnosticTestResultItemHandle, IDiagnosticTestResult {
	/**
	 * Returns the value of the '<em><b>Test Id</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Test Id</em>' attribute.
	 * @see #isSetTestId()
	 * @see #unsetTestId()
	 * @see #setTestId(String)
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage#getDiagnosticTestResultItem_TestId()
	 * @model unsettable="true" transient="true" volatile="true" derived="true" id="true"
	 * @generated
	 */
	String getTestId();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getTestId <em>Test Id</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Test Id</em>' attribute.
	 * @see #isSetTestId()
	 * @see #unsetTestId()
	 * @see #getTestId()
	 * @generated
	 */
	void setTestId(String value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getTestId <em>Test Id</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isSetTestId()
	 * @see #getTestId()
	 * @see #setTestId(String)
	 * @generated
	 */
	void unsetTestId();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getTestId <em>Test Id</em>}' attribute is set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return whether the value of the '<em>Test Id</em>' attribute is set.
	 * @see #unsetTestId()
	 * @see #getTestId()
	 * @see #setTestId(String)
	 * @generated
	 */
	boolean isSetTestId();

	/**
	 * Returns the value of the '<em><b>Node Id</b></em>' attribute: the server node (its human
	 * readable node id) the result was produced on.
	 * @generated NOT
	 */
	String getNodeId();

	/** @generated NOT */
	void setNodeId(String value);

	/** @generated NOT */
	void unsetNodeId();

	/** @generated NOT */
	boolean isSetNodeId();

	/**
	 * Returns the value of the '<em><b>Status</b></em>' attribute.
	 * The default value is <code>""</code>.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Status</em>' attribute.
	 * @see #isSetStatus()
	 * @see #unsetStatus()
	 * @see #setStatus(String)
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage#getDiagnosticTestResultItem_Status()
	 * @model default="" unsettable="true" transient="true" volatile="true" derived="true"
	 * @generated
	 */
	String getStatus();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getStatus <em>Status</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Status</em>' attribute.
	 * @see #isSetStatus()
	 * @see #unsetStatus()
	 * @see #getStatus()
	 * @generated
	 */
	void setStatus(String value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getStatus <em>Status</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isSetStatus()
	 * @see #getStatus()
	 * @see #setStatus(String)
	 * @generated
	 */
	void unsetStatus();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getStatus <em>Status</em>}' attribute is set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return whether the value of the '<em>Status</em>' attribute is set.
	 * @see #unsetStatus()
	 * @see #getStatus()
	 * @see #setStatus(String)
	 * @generated
	 */
	boolean isSetStatus();

	/**
	 * Returns the value of the '<em><b>Short Status Description</b></em>' attribute.
	 * The default value is <code>""</code>.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Short Status Description</em>' attribute.
	 * @see #isSetShortStatusDescription()
	 * @see #unsetShortStatusDescription()
	 * @see #setShortStatusDescription(String)
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage#getDiagnosticTestResultItem_ShortStatusDescription()
	 * @model default="" unsettable="true" transient="true" volatile="true" derived="true"
	 * @generated
	 */
	String getShortStatusDescription();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getShortStatusDescription <em>Short Status Description</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Short Status Description</em>' attribute.
	 * @see #isSetShortStatusDescription()
	 * @see #unsetShortStatusDescription()
	 * @see #getShortStatusDescription()
	 * @generated
	 */
	void setShortStatusDescription(String value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getShortStatusDescription <em>Short Status Description</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isSetShortStatusDescription()
	 * @see #getShortStatusDescription()
	 * @see #setShortStatusDescription(String)
	 * @generated
	 */
	void unsetShortStatusDescription();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getShortStatusDescription <em>Short Status Description</em>}' attribute is set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return whether the value of the '<em>Short Status Description</em>' attribute is set.
	 * @see #unsetShortStatusDescription()
	 * @see #getShortStatusDescription()
	 * @see #setShortStatusDescription(String)
	 * @generated
	 */
	boolean isSetShortStatusDescription();

	/**
	 * Returns the value of the '<em><b>Long Status Description</b></em>' attribute.
	 * The default value is <code>""</code>.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Long Status Description</em>' attribute.
	 * @see #isSetLongStatusDescription()
	 * @see #unsetLongStatusDescription()
	 * @see #setLongStatusDescription(String)
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage#getDiagnosticTestResultItem_LongStatusDescription()
	 * @model default="" unsettable="true" transient="true" volatile="true" derived="true"
	 * @generated
	 */
	String getLongStatusDescription();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getLongStatusDescription <em>Long Status Description</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Long Status Description</em>' attribute.
	 * @see #isSetLongStatusDescription()
	 * @see #unsetLongStatusDescription()
	 * @see #getLongStatusDescription()
	 * @generated
	 */
	void setLongStatusDescription(String value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getLongStatusDescription <em>Long Status Description</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isSetLongStatusDescription()
	 * @see #getLongStatusDescription()
	 * @see #setLongStatusDescription(String)
	 * @generated
	 */
	void unsetLongStatusDescription();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getLongStatusDescription <em>Long Status Description</em>}' attribute is set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return whether the value of the '<em>Long Status Description</em>' attribute is set.
	 * @see #unsetLongStatusDescription()
	 * @see #getLongStatusDescription()
	 * @see #setLongStatusDescription(String)
	 * @generated
	 */
	boolean isSetLongStatusDescription();

	/**
	 * Returns the value of the '<em><b>Service File Output</b></em>' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Service File Output</em>' containment reference.
	 * @see #isSetServiceFileOutput()
	 * @see #unsetServiceFileOutput()
	 * @see #setServiceFileOutput(IContent)
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage#getDiagnosticTestResultItem_ServiceFileOutput()
	 * @model unsettable="true"
	 * @generated
	 */
	IContent getServiceFileOutput();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getServiceFileOutput <em>Service File Output</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Service File Output</em>' containment reference.
	 * @see #isSetServiceFileOutput()
	 * @see #unsetServiceFileOutput()
	 * @see #getServiceFileOutput()
	 * @generated
	 */
	void setServiceFileOutput(IContent value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getServiceFileOutput <em>Service File Output</em>}' containment reference.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isSetServiceFileOutput()
	 * @see #getServiceFileOutput()
	 * @see #setServiceFileOutput(IContent)
	 * @generated
	 */
	void unsetServiceFileOutput();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getServiceFileOutput <em>Service File Output</em>}' containment reference is set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return whether the value of the '<em>Service File Output</em>' containment reference is set.
	 * @see #unsetServiceFileOutput()
	 * @see #getServiceFileOutput()
	 * @see #setServiceFileOutput(IContent)
	 * @generated
	 */
	boolean isSetServiceFileOutput();

	/**
	 * Returns the value of the '<em><b>Execution Time</b></em>' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Execution Time</em>' attribute.
	 * @see #isSetExecutionTime()
	 * @see #unsetExecutionTime()
	 * @see #setExecutionTime(Timestamp)
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage#getDiagnosticTestResultItem_ExecutionTime()
	 * @model unsettable="true" transient="true" volatile="true" derived="true"
	 * @generated
	 */
	Timestamp getExecutionTime();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getExecutionTime <em>Execution Time</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Execution Time</em>' attribute.
	 * @see #isSetExecutionTime()
	 * @see #unsetExecutionTime()
	 * @see #getExecutionTime()
	 * @generated
	 */
	void setExecutionTime(Timestamp value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getExecutionTime <em>Execution Time</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isSetExecutionTime()
	 * @see #getExecutionTime()
	 * @see #setExecutionTime(Timestamp)
	 * @generated
	 */
	void unsetExecutionTime();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getExecutionTime <em>Execution Time</em>}' attribute is set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return whether the value of the '<em>Execution Time</em>' attribute is set.
	 * @see #unsetExecutionTime()
	 * @see #getExecutionTime()
	 * @see #setExecutionTime(Timestamp)
	 * @generated
	 */
	boolean isSetExecutionTime();

	/**
	 * Returns the value of the '<em><b>Execution Duration</b></em>' attribute.
	 * The default value is <code>"-1"</code>.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return the value of the '<em>Execution Duration</em>' attribute.
	 * @see #isSetExecutionDuration()
	 * @see #unsetExecutionDuration()
	 * @see #setExecutionDuration(int)
	 * @see com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnostictestsPackage#getDiagnosticTestResultItem_ExecutionDuration()
	 * @model default="-1" unsettable="true" transient="true" volatile="true" derived="true"
	 * @generated
	 */
	int getExecutionDuration();

	/**
	 * Sets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getExecutionDuration <em>Execution Duration</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @param value the new value of the '<em>Execution Duration</em>' attribute.
	 * @see #isSetExecutionDuration()
	 * @see #unsetExecutionDuration()
	 * @see #getExecutionDuration()
	 * @generated
	 */
	void setExecutionDuration(int value);

	/**
	 * Unsets the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getExecutionDuration <em>Execution Duration</em>}' attribute.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @see #isSetExecutionDuration()
	 * @see #getExecutionDuration()
	 * @see #setExecutionDuration(int)
	 * @generated
	 */
	void unsetExecutionDuration();

	/**
	 * Returns whether the value of the '{@link com.ibm.team.repository.service.diagnostic.diagnostictests.DiagnosticTestResultItem#getExecutionDuration <em>Execution Duration</em>}' attribute is set.
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @return whether the value of the '<em>Execution Duration</em>' attribute is set.
	 * @see #unsetExecutionDuration()
	 * @see #getExecutionDuration()
	 * @see #setExecutionDuration(int)
	 * @generated
	 */
	boolean isSetExecutionDuration();

} // DiagnosticTestResultItem
