package com.ibm.team.links.internal.links;

import com.ibm.team.links.internal.links.impl.LinksPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see LinksFactory
 * @generated
 */
public interface LinksPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "links"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "com.ibm.team.links"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "links"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	LinksPackage eINSTANCE = LinksPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.team.links.common.ILinkHandle <em>AuditableLinkHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK_HANDLE_FACADE = 0;

	/**
	 * The number of structural features of the '<em>AuditableLinkHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.links.common.ILink <em>AuditableLinkFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK_FACADE = 1;

	/**
	 * The number of structural features of the '<em>AuditableLinkFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.links.common.IItemReference <em>ItemReferenceFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_REFERENCE_FACADE = 2;

	/**
	 * The number of structural features of the '<em>ItemReferenceFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_REFERENCE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.links.common.IURIReference <em>URIReferenceFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int URI_REFERENCE_FACADE = 3;

	/**
	 * The number of structural features of the '<em>URIReferenceFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int URI_REFERENCE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.links.internal.links.AuditableLinkHandle <em>AuditableLinkHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK_HANDLE = 4;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>AuditableLinkHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.links.internal.links.AuditableLink <em>AuditableLink</em>}' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK = 5;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>MergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__MERGE_PREDECESSOR = 17;

	/**
	 * The feature id for the '<em><b>WorkingCopyPredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__WORKING_COPY_PREDECESSOR = 18;

	/**
	 * The feature id for the '<em><b>WorkingCopyMergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__WORKING_COPY_MERGE_PREDECESSOR = 19;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__NAME = 20;

	/**
	 * The feature id for the '<em><b>SourceRef</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__SOURCE_REF = 21;

	/**
	 * The feature id for the '<em><b>TargetRef</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__TARGET_REF = 22;

	/**
	 * The feature id for the '<em><b>Archived</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK__ARCHIVED = 23;

	/**
	 * The number of structural features of the '<em>AuditableLink</em>' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_LINK_FEATURE_COUNT = 24;

	/**
	 * The meta object id for the '{@link com.ibm.team.links.internal.links.Reference <em>Reference</em>}' class.
	 * @generated
	 * @ordered
	 */
	int REFERENCE = 6;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REFERENCE__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>ReferencedItem</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REFERENCE__REFERENCED_ITEM = 1;

	/**
	 * The feature id for the '<em><b>Uri</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REFERENCE__URI = 2;

	/**
	 * The feature id for the '<em><b>Comment</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REFERENCE__COMMENT = 3;

	/**
	 * The feature id for the '<em><b>ExtraInfo</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REFERENCE__EXTRA_INFO = 4;

	/**
	 * The feature id for the '<em><b>ContentType</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REFERENCE__CONTENT_TYPE = 5;

	/**
	 * The number of structural features of the '<em>Reference</em>' class.
	 * @generated
	 * @ordered
	 */
	int REFERENCE_FEATURE_COUNT = 6;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.links.common.ILinkHandle <em>AuditableLinkHandleFacade</em>}'.
	 * @generated
	 */
	EClass getAuditableLinkHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.links.common.ILink <em>AuditableLinkFacade</em>}'.
	 * @generated
	 */
	EClass getAuditableLinkFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.links.common.IItemReference <em>ItemReferenceFacade</em>}'.
	 * @generated
	 */
	EClass getItemReferenceFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.links.common.IURIReference <em>URIReferenceFacade</em>}'.
	 * @generated
	 */
	EClass getURIReferenceFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.links.internal.links.AuditableLinkHandle <em>AuditableLinkHandle</em>}'.
	 * @generated
	 */
	EClass getAuditableLinkHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.links.internal.links.AuditableLink <em>AuditableLink</em>}'.
	 * @generated
	 */
	EClass getAuditableLink();

	/**
	 * Returns the meta object for the EAttribute '<em>name</em>'.
	 * @generated
	 */
	EAttribute getAuditableLink_Name();

	/**
	 * Returns the meta object for the EReference '<em>sourceRef</em>'.
	 * @generated
	 */
	EReference getAuditableLink_SourceRef();

	/**
	 * Returns the meta object for the EReference '<em>targetRef</em>'.
	 * @generated
	 */
	EReference getAuditableLink_TargetRef();

	/**
	 * Returns the meta object for the EAttribute '<em>archived</em>'.
	 * @generated
	 */
	EAttribute getAuditableLink_Archived();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.links.internal.links.Reference <em>Reference</em>}'.
	 * @generated
	 */
	EClass getReference();

	/**
	 * Returns the meta object for the EReference '<em>referencedItem</em>'.
	 * @generated
	 */
	EReference getReference_ReferencedItem();

	/**
	 * Returns the meta object for the EAttribute '<em>uri</em>'.
	 * @generated
	 */
	EAttribute getReference_Uri();

	/**
	 * Returns the meta object for the EAttribute '<em>comment</em>'.
	 * @generated
	 */
	EAttribute getReference_Comment();

	/**
	 * Returns the meta object for the EAttribute '<em>extraInfo</em>'.
	 * @generated
	 */
	EAttribute getReference_ExtraInfo();

	/**
	 * Returns the meta object for the EAttribute '<em>contentType</em>'.
	 * @generated
	 */
	EAttribute getReference_ContentType();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	LinksFactory getLinksFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.team.links.common.ILinkHandle <em>AuditableLinkHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass AUDITABLE_LINK_HANDLE_FACADE = eINSTANCE.getAuditableLinkHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.links.common.ILink <em>AuditableLinkFacade</em>}' EClass.
		 * @generated
		 */
		EClass AUDITABLE_LINK_FACADE = eINSTANCE.getAuditableLinkFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.links.common.IItemReference <em>ItemReferenceFacade</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_REFERENCE_FACADE = eINSTANCE.getItemReferenceFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.links.common.IURIReference <em>URIReferenceFacade</em>}' EClass.
		 * @generated
		 */
		EClass URI_REFERENCE_FACADE = eINSTANCE.getURIReferenceFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.links.internal.links.AuditableLinkHandle <em>AuditableLinkHandle</em>}' EClass.
		 * @generated
		 */
		EClass AUDITABLE_LINK_HANDLE = eINSTANCE.getAuditableLinkHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.links.internal.links.AuditableLink <em>AuditableLink</em>}' EClass.
		 * @generated
		 */
		EClass AUDITABLE_LINK = eINSTANCE.getAuditableLink();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' feature.
		 * @generated
		 */
		EAttribute AUDITABLE_LINK__NAME = eINSTANCE.getAuditableLink_Name();

		/**
		 * The meta object literal for the '<em><b>SourceRef</b></em>' feature.
		 * @generated
		 */
		EReference AUDITABLE_LINK__SOURCE_REF = eINSTANCE.getAuditableLink_SourceRef();

		/**
		 * The meta object literal for the '<em><b>TargetRef</b></em>' feature.
		 * @generated
		 */
		EReference AUDITABLE_LINK__TARGET_REF = eINSTANCE.getAuditableLink_TargetRef();

		/**
		 * The meta object literal for the '<em><b>Archived</b></em>' feature.
		 * @generated
		 */
		EAttribute AUDITABLE_LINK__ARCHIVED = eINSTANCE.getAuditableLink_Archived();

		/**
		 * The meta object literal for the '{@link com.ibm.team.links.internal.links.Reference <em>Reference</em>}' EClass.
		 * @generated
		 */
		EClass REFERENCE = eINSTANCE.getReference();

		/**
		 * The meta object literal for the '<em><b>ReferencedItem</b></em>' feature.
		 * @generated
		 */
		EReference REFERENCE__REFERENCED_ITEM = eINSTANCE.getReference_ReferencedItem();

		/**
		 * The meta object literal for the '<em><b>Uri</b></em>' feature.
		 * @generated
		 */
		EAttribute REFERENCE__URI = eINSTANCE.getReference_Uri();

		/**
		 * The meta object literal for the '<em><b>Comment</b></em>' feature.
		 * @generated
		 */
		EAttribute REFERENCE__COMMENT = eINSTANCE.getReference_Comment();

		/**
		 * The meta object literal for the '<em><b>ExtraInfo</b></em>' feature.
		 * @generated
		 */
		EAttribute REFERENCE__EXTRA_INFO = eINSTANCE.getReference_ExtraInfo();

		/**
		 * The meta object literal for the '<em><b>ContentType</b></em>' feature.
		 * @generated
		 */
		EAttribute REFERENCE__CONTENT_TYPE = eINSTANCE.getReference_ContentType();
	}

} //LinksPackage
