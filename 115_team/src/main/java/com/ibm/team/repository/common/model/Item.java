package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import java.sql.Timestamp;
import java.util.List;

/**
 * A representation of the model object '<em><b>Item</b></em>'.
 * @generated
 */
public interface Item extends ItemHandle, IItem {
	/**
	 * Returns the value of the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 */
	UUID getContextId();

	/**
	 * Sets the value of the '{@link #getContextId() <em>ContextId</em>}' attribute.
	 * @generated
	 */
	void setContextId(UUID value);

	/**
	 * @generated
	 */
	void unsetContextId();

	/**
	 * @generated
	 */
	boolean isSetContextId();

	/**
	 * Returns the value of the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 */
	Timestamp getModified();

	/**
	 * Sets the value of the '{@link #getModified() <em>Modified</em>}' attribute.
	 * @generated
	 */
	void setModified(Timestamp value);

	/**
	 * @generated
	 */
	void unsetModified();

	/**
	 * @generated
	 */
	boolean isSetModified();

	/**
	 * Returns the value of the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 */
	IContributorHandle getModifiedBy();

	/**
	 * Sets the value of the '{@link #getModifiedBy() <em>ModifiedBy</em>}' reference.
	 * @generated
	 */
	void setModifiedBy(IContributorHandle value);

	/**
	 * @generated
	 */
	void unsetModifiedBy();

	/**
	 * @generated
	 */
	boolean isSetModifiedBy();

	/**
	 * Returns the value of the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 */
	List getStringExtensions();

	/**
	 * @generated
	 */
	void unsetStringExtensions();

	/**
	 * @generated
	 */
	boolean isSetStringExtensions();

	/**
	 * Returns the value of the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 */
	List getIntExtensions();

	/**
	 * @generated
	 */
	void unsetIntExtensions();

	/**
	 * @generated
	 */
	boolean isSetIntExtensions();

	/**
	 * Returns the value of the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 */
	List getBooleanExtensions();

	/**
	 * @generated
	 */
	void unsetBooleanExtensions();

	/**
	 * @generated
	 */
	boolean isSetBooleanExtensions();

	/**
	 * Returns the value of the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 */
	List getTimestampExtensions();

	/**
	 * @generated
	 */
	void unsetTimestampExtensions();

	/**
	 * @generated
	 */
	boolean isSetTimestampExtensions();

	/**
	 * Returns the value of the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 */
	List getLongExtensions();

	/**
	 * @generated
	 */
	void unsetLongExtensions();

	/**
	 * @generated
	 */
	boolean isSetLongExtensions();

	/**
	 * Returns the value of the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 */
	List getLargeStringExtensions();

	/**
	 * @generated
	 */
	void unsetLargeStringExtensions();

	/**
	 * @generated
	 */
	boolean isSetLargeStringExtensions();

	/**
	 * Returns the value of the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 */
	List getMediumStringExtensions();

	/**
	 * @generated
	 */
	void unsetMediumStringExtensions();

	/**
	 * @generated
	 */
	boolean isSetMediumStringExtensions();

	/**
	 * Returns the value of the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 */
	List getBigDecimalExtensions();

	/**
	 * @generated
	 */
	void unsetBigDecimalExtensions();

	/**
	 * @generated
	 */
	boolean isSetBigDecimalExtensions();

	/**
	 * @generated NOT
	 */
	void setWorkingCopy(boolean workingCopy);

	/**
	 * @generated NOT
	 */
	void setRedactedCopy(boolean redactedCopy);

	/**
	 * @generated NOT
	 */
	void setComplete(boolean complete);

	/**
	 * @generated NOT
	 */
	void initNew();

	/**
	 * @generated NOT
	 */
	void fixDerivedProperties();

	/**
	 * @generated NOT
	 */
	Object getPropertyValue(String propertyName);
} // Item
