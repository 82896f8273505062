package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import java.sql.Timestamp;
import java.util.List;

/**
 * A representation of the model object '<em><b>ChangeEvent</b></em>'.
 * @generated
 */
public interface ChangeEvent extends SimpleItem, ChangeEventHandle, IChangeEvent {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(RepositoryPackage.eINSTANCE.getChangeEvent().getName(), RepositoryPackage.eNS_URI);

	/**
	 * Returns the value of the '<em><b>EventCategory</b></em>' attribute.
	 * @generated
	 */
	String getEventCategory();

	/**
	 * Sets the value of the '{@link #getEventCategory() <em>EventCategory</em>}' attribute.
	 * @generated
	 */
	void setEventCategory(String value);

	/**
	 * @generated
	 */
	void unsetEventCategory();

	/**
	 * @generated
	 */
	boolean isSetEventCategory();

	/**
	 * Returns the value of the '<em><b>Item</b></em>' reference.
	 * @generated
	 */
	IItemHandle getItem();

	/**
	 * Sets the value of the '{@link #getItem() <em>Item</em>}' reference.
	 * @generated
	 */
	void setItem(IItemHandle value);

	/**
	 * @generated
	 */
	void unsetItem();

	/**
	 * @generated
	 */
	boolean isSetItem();

	/**
	 * Returns the value of the '<em><b>EventTitle</b></em>' attribute.
	 * @generated
	 */
	String getEventTitle();

	/**
	 * Sets the value of the '{@link #getEventTitle() <em>EventTitle</em>}' attribute.
	 * @generated
	 */
	void setEventTitle(String value);

	/**
	 * @generated
	 */
	void unsetEventTitle();

	/**
	 * @generated
	 */
	boolean isSetEventTitle();

	/**
	 * Returns the value of the '<em><b>EventDescription</b></em>' attribute.
	 * @generated
	 */
	String getEventDescription();

	/**
	 * Sets the value of the '{@link #getEventDescription() <em>EventDescription</em>}' attribute.
	 * @generated
	 */
	void setEventDescription(String value);

	/**
	 * @generated
	 */
	void unsetEventDescription();

	/**
	 * @generated
	 */
	boolean isSetEventDescription();

	/**
	 * Returns the value of the '<em><b>EventAuthor</b></em>' reference.
	 * @generated
	 */
	IContributorHandle getEventAuthor();

	/**
	 * Sets the value of the '{@link #getEventAuthor() <em>EventAuthor</em>}' reference.
	 * @generated
	 */
	void setEventAuthor(IContributorHandle value);

	/**
	 * @generated
	 */
	void unsetEventAuthor();

	/**
	 * @generated
	 */
	boolean isSetEventAuthor();

	/**
	 * Returns the value of the '<em><b>EventProcessArea</b></em>' reference.
	 * @generated
	 */
	IItemHandle getEventProcessArea();

	/**
	 * Sets the value of the '{@link #getEventProcessArea() <em>EventProcessArea</em>}' reference.
	 * @generated
	 */
	void setEventProcessArea(IItemHandle value);

	/**
	 * @generated
	 */
	void unsetEventProcessArea();

	/**
	 * @generated
	 */
	boolean isSetEventProcessArea();

	/**
	 * Returns the value of the '<em><b>EventTime</b></em>' attribute.
	 * @generated
	 */
	Timestamp getEventTime();

	/**
	 * Sets the value of the '{@link #getEventTime() <em>EventTime</em>}' attribute.
	 * @generated
	 */
	void setEventTime(Timestamp value);

	/**
	 * @generated
	 */
	void unsetEventTime();

	/**
	 * @generated
	 */
	boolean isSetEventTime();

	/**
	 * Returns the value of the '<em><b>Expiration</b></em>' attribute.
	 * @generated
	 */
	Timestamp getExpiration();

	/**
	 * Sets the value of the '{@link #getExpiration() <em>Expiration</em>}' attribute.
	 * @generated
	 */
	void setExpiration(Timestamp value);

	/**
	 * @generated
	 */
	void unsetExpiration();

	/**
	 * @generated
	 */
	boolean isSetExpiration();

	/**
	 * Returns the value of the '<em><b>OwnerNamespace</b></em>' attribute.
	 * @generated
	 */
	String getOwnerNamespace();

	/**
	 * Sets the value of the '{@link #getOwnerNamespace() <em>OwnerNamespace</em>}' attribute.
	 * @generated
	 */
	void setOwnerNamespace(String value);

	/**
	 * @generated
	 */
	void unsetOwnerNamespace();

	/**
	 * @generated
	 */
	boolean isSetOwnerNamespace();

	/**
	 * Returns the value of the '<em><b>Contributors</b></em>' reference.
	 * @generated
	 */
	List getContributors();

	/**
	 * @generated
	 */
	void unsetContributors();

	/**
	 * @generated
	 */
	boolean isSetContributors();

	/** @generated NOT */
	String getTitle();
	/** @generated NOT */
	String getDescription();
	/** @generated NOT */
	IContributorHandle getAuthor();
} // ChangeEvent
