package com.ibm.team.links.internal.links;

import com.ibm.team.links.common.ILink;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Auditable;

/**
 * A representation of the model object '<em><b>AuditableLink</b></em>'.
 * @generated
 */
public interface AuditableLink extends Auditable, AuditableLinkHandle, ILink {
	/**
	 * The item type of this class.
	 * @generated NOT
	 */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(LinksPackage.eINSTANCE.getAuditableLink().getName(), LinksPackage.eNS_URI);

	/**
	 * Returns the value of the '<em><b>Name</b></em>' attribute.
	 * @generated
	 */
	String getName();

	/**
	 * Sets the value of the '{@link #getName() <em>Name</em>}' attribute.
	 * @generated
	 */
	void setName(String value);

	/**
	 * @generated
	 */
	void unsetName();

	/**
	 * @generated
	 */
	boolean isSetName();

	/**
	 * Returns the value of the '<em><b>SourceRef</b></em>' reference.
	 * @generated
	 */
	Reference getSourceRef();

	/**
	 * Sets the value of the '{@link #getSourceRef() <em>SourceRef</em>}' reference.
	 * @generated
	 */
	void setSourceRef(Reference value);

	/**
	 * @generated
	 */
	void unsetSourceRef();

	/**
	 * @generated
	 */
	boolean isSetSourceRef();

	/**
	 * Returns the value of the '<em><b>TargetRef</b></em>' reference.
	 * @generated
	 */
	Reference getTargetRef();

	/**
	 * Sets the value of the '{@link #getTargetRef() <em>TargetRef</em>}' reference.
	 * @generated
	 */
	void setTargetRef(Reference value);

	/**
	 * @generated
	 */
	void unsetTargetRef();

	/**
	 * @generated
	 */
	boolean isSetTargetRef();

	/**
	 * Returns the value of the '<em><b>Archived</b></em>' attribute.
	 * @generated
	 */
	boolean isArchived();

	/**
	 * Sets the value of the '{@link #isArchived() <em>Archived</em>}' attribute.
	 * @generated
	 */
	void setArchived(boolean value);

	/**
	 * @generated
	 */
	void unsetArchived();

	/**
	 * @generated
	 */
	boolean isSetArchived();

	/**
	 * The link type id of the link (its name).
	 * @generated NOT
	 */
	String getLinkTypeId();

	/**
	 * The registered link type of the link, or null.
	 * @generated NOT
	 */
	com.ibm.team.links.common.registry.ILinkType getLinkType();
} // AuditableLink
