package com.ibm.team.repository.common.model;

import com.ibm.team.repository.common.model.impl.RepositoryPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see RepositoryFactory
 * @generated
 */
public interface RepositoryPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "repository"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "com.ibm.team.repository"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "repository"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	RepositoryPackage eINSTANCE = RepositoryPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IItemHandle <em>ItemHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_HANDLE_FACADE = 0;

	/**
	 * The number of structural features of the '<em>ItemHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IItem <em>ItemFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_FACADE = 1;

	/**
	 * The number of structural features of the '<em>ItemFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ItemHandle <em>ItemHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_HANDLE = 2;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ItemHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.Item <em>Item</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM = 3;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The number of structural features of the '<em>Item</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_FEATURE_COUNT = 14;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IManagedItemHandle <em>ManagedItemHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM_HANDLE_FACADE = 4;

	/**
	 * The number of structural features of the '<em>ManagedItemHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IManagedItem <em>ManagedItemFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM_FACADE = 5;

	/**
	 * The number of structural features of the '<em>ManagedItemFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ManagedItemHandle <em>ManagedItemHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM_HANDLE = 6;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ManagedItemHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ManagedItem <em>ManagedItem</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM = 7;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM__REQUESTED_MODIFIED = 15;

	/**
	 * The number of structural features of the '<em>ManagedItem</em>' class.
	 * @generated
	 * @ordered
	 */
	int MANAGED_ITEM_FEATURE_COUNT = 16;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.ISimpleItemHandle <em>SimpleItemHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM_HANDLE_FACADE = 8;

	/**
	 * The number of structural features of the '<em>SimpleItemHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.ISimpleItem <em>SimpleItemFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM_FACADE = 9;

	/**
	 * The number of structural features of the '<em>SimpleItemFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.SimpleItemHandle <em>SimpleItemHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM_HANDLE = 10;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>SimpleItemHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.SimpleItem <em>SimpleItem</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM = 11;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM__PREDECESSOR = 16;

	/**
	 * The number of structural features of the '<em>SimpleItem</em>' class.
	 * @generated
	 * @ordered
	 */
	int SIMPLE_ITEM_FEATURE_COUNT = 17;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IAuditableHandle <em>AuditableHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_HANDLE_FACADE = 12;

	/**
	 * The number of structural features of the '<em>AuditableHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IAuditable <em>AuditableFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_FACADE = 13;

	/**
	 * The number of structural features of the '<em>AuditableFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.AuditableHandle <em>AuditableHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_HANDLE = 14;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>AuditableHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.Auditable <em>Auditable</em>}' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE = 15;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>MergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__MERGE_PREDECESSOR = 17;

	/**
	 * The feature id for the '<em><b>WorkingCopyPredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__WORKING_COPY_PREDECESSOR = 18;

	/**
	 * The feature id for the '<em><b>WorkingCopyMergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE__WORKING_COPY_MERGE_PREDECESSOR = 19;

	/**
	 * The number of structural features of the '<em>Auditable</em>' class.
	 * @generated
	 * @ordered
	 */
	int AUDITABLE_FEATURE_COUNT = 20;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IUnmanagedItem <em>UnmanagedItemFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM_FACADE = 16;

	/**
	 * The number of structural features of the '<em>UnmanagedItemFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.UnmanagedItemHandle <em>UnmanagedItemHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM_HANDLE = 17;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>UnmanagedItemHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.UnmanagedItem <em>UnmanagedItem</em>}' class.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM = 18;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The number of structural features of the '<em>UnmanagedItem</em>' class.
	 * @generated
	 * @ordered
	 */
	int UNMANAGED_ITEM_FEATURE_COUNT = 14;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IConfigurationAwareItemHandle <em>ConfigurationAwareAuditableHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE_HANDLE_FACADE = 19;

	/**
	 * The number of structural features of the '<em>ConfigurationAwareAuditableHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IConfigurationAwareItem <em>ConfigurationAwareAuditableFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE_FACADE = 20;

	/**
	 * The number of structural features of the '<em>ConfigurationAwareAuditableFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ConfigurationAwareAuditableHandle <em>ConfigurationAwareAuditableHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE_HANDLE = 21;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ConfigurationAwareAuditableHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ConfigurationAwareAuditable <em>ConfigurationAwareAuditable</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE = 22;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>MergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__MERGE_PREDECESSOR = 17;

	/**
	 * The feature id for the '<em><b>WorkingCopyPredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__WORKING_COPY_PREDECESSOR = 18;

	/**
	 * The feature id for the '<em><b>WorkingCopyMergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__WORKING_COPY_MERGE_PREDECESSOR = 19;

	/**
	 * The feature id for the '<em><b>ChangeSetId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__CHANGE_SET_ID = 20;

	/**
	 * The feature id for the '<em><b>Internal</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__INTERNAL = 21;

	/**
	 * The feature id for the '<em><b>Ignored</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE__IGNORED = 22;

	/**
	 * The number of structural features of the '<em>ConfigurationAwareAuditable</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_AUDITABLE_FEATURE_COUNT = 23;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IHelper <em>HelperFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int HELPER_FACADE = 23;

	/**
	 * The number of structural features of the '<em>HelperFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int HELPER_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.Helper <em>Helper</em>}' class.
	 * @generated
	 * @ordered
	 */
	int HELPER = 24;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int HELPER__INTERNAL_ID = 0;

	/**
	 * The number of structural features of the '<em>Helper</em>' class.
	 * @generated
	 * @ordered
	 */
	int HELPER_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.Virtual <em>Virtual</em>}' class.
	 * @generated
	 * @ordered
	 */
	int VIRTUAL = 25;

	/**
	 * The number of structural features of the '<em>Virtual</em>' class.
	 * @generated
	 * @ordered
	 */
	int VIRTUAL_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.StringExtensionEntry <em>StringExtensionEntry</em>}' class.
	 * @generated
	 * @ordered
	 */
	int STRING_EXTENSION_ENTRY = 26;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STRING_EXTENSION_ENTRY__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STRING_EXTENSION_ENTRY__KEY = 1;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STRING_EXTENSION_ENTRY__VALUE = 2;

	/**
	 * The number of structural features of the '<em>StringExtensionEntry</em>' class.
	 * @generated
	 * @ordered
	 */
	int STRING_EXTENSION_ENTRY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.IntExtensionEntry <em>IntExtensionEntry</em>}' class.
	 * @generated
	 * @ordered
	 */
	int INT_EXTENSION_ENTRY = 27;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int INT_EXTENSION_ENTRY__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int INT_EXTENSION_ENTRY__KEY = 1;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int INT_EXTENSION_ENTRY__VALUE = 2;

	/**
	 * The number of structural features of the '<em>IntExtensionEntry</em>' class.
	 * @generated
	 * @ordered
	 */
	int INT_EXTENSION_ENTRY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.BooleanExtensionEntry <em>BooleanExtensionEntry</em>}' class.
	 * @generated
	 * @ordered
	 */
	int BOOLEAN_EXTENSION_ENTRY = 28;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BOOLEAN_EXTENSION_ENTRY__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BOOLEAN_EXTENSION_ENTRY__KEY = 1;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BOOLEAN_EXTENSION_ENTRY__VALUE = 2;

	/**
	 * The number of structural features of the '<em>BooleanExtensionEntry</em>' class.
	 * @generated
	 * @ordered
	 */
	int BOOLEAN_EXTENSION_ENTRY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.TimestampExtensionEntry <em>TimestampExtensionEntry</em>}' class.
	 * @generated
	 * @ordered
	 */
	int TIMESTAMP_EXTENSION_ENTRY = 29;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TIMESTAMP_EXTENSION_ENTRY__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TIMESTAMP_EXTENSION_ENTRY__KEY = 1;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TIMESTAMP_EXTENSION_ENTRY__VALUE = 2;

	/**
	 * The number of structural features of the '<em>TimestampExtensionEntry</em>' class.
	 * @generated
	 * @ordered
	 */
	int TIMESTAMP_EXTENSION_ENTRY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.LongExtensionEntry <em>LongExtensionEntry</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LONG_EXTENSION_ENTRY = 30;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LONG_EXTENSION_ENTRY__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LONG_EXTENSION_ENTRY__KEY = 1;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LONG_EXTENSION_ENTRY__VALUE = 2;

	/**
	 * The number of structural features of the '<em>LongExtensionEntry</em>' class.
	 * @generated
	 * @ordered
	 */
	int LONG_EXTENSION_ENTRY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.LargeStringExtensionEntry <em>LargeStringExtensionEntry</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LARGE_STRING_EXTENSION_ENTRY = 31;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LARGE_STRING_EXTENSION_ENTRY__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LARGE_STRING_EXTENSION_ENTRY__KEY = 1;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LARGE_STRING_EXTENSION_ENTRY__VALUE = 2;

	/**
	 * The number of structural features of the '<em>LargeStringExtensionEntry</em>' class.
	 * @generated
	 * @ordered
	 */
	int LARGE_STRING_EXTENSION_ENTRY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.MediumStringExtensionEntry <em>MediumStringExtensionEntry</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MEDIUM_STRING_EXTENSION_ENTRY = 32;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MEDIUM_STRING_EXTENSION_ENTRY__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MEDIUM_STRING_EXTENSION_ENTRY__KEY = 1;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MEDIUM_STRING_EXTENSION_ENTRY__VALUE = 2;

	/**
	 * The number of structural features of the '<em>MediumStringExtensionEntry</em>' class.
	 * @generated
	 * @ordered
	 */
	int MEDIUM_STRING_EXTENSION_ENTRY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.BigDecimalExtensionEntry <em>BigDecimalExtensionEntry</em>}' class.
	 * @generated
	 * @ordered
	 */
	int BIG_DECIMAL_EXTENSION_ENTRY = 33;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BIG_DECIMAL_EXTENSION_ENTRY__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Key</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BIG_DECIMAL_EXTENSION_ENTRY__KEY = 1;

	/**
	 * The feature id for the '<em><b>Value</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int BIG_DECIMAL_EXTENSION_ENTRY__VALUE = 2;

	/**
	 * The number of structural features of the '<em>BigDecimalExtensionEntry</em>' class.
	 * @generated
	 * @ordered
	 */
	int BIG_DECIMAL_EXTENSION_ENTRY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ContributorHandle <em>ContributorHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_HANDLE = 34;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ContributorHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.Contributor <em>Contributor</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR = 35;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>MergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__MERGE_PREDECESSOR = 17;

	/**
	 * The feature id for the '<em><b>WorkingCopyPredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__WORKING_COPY_PREDECESSOR = 18;

	/**
	 * The feature id for the '<em><b>WorkingCopyMergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__WORKING_COPY_MERGE_PREDECESSOR = 19;

	/**
	 * The feature id for the '<em><b>UserId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__USER_ID = 20;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__NAME = 21;

	/**
	 * The feature id for the '<em><b>EmailAddress</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__EMAIL_ADDRESS = 22;

	/**
	 * The feature id for the '<em><b>Archived</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__ARCHIVED = 23;

	/**
	 * The feature id for the '<em><b>Details</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR__DETAILS = 24;

	/**
	 * The number of structural features of the '<em>Contributor</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_FEATURE_COUNT = 25;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IContributorHandle <em>ContributorHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_HANDLE_FACADE = 36;

	/**
	 * The number of structural features of the '<em>ContributorHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IContributor <em>ContributorFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_FACADE = 37;

	/**
	 * The number of structural features of the '<em>ContributorFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ContributorUserId <em>ContributorUserId</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_USER_ID = 38;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_USER_ID__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>UserId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_USER_ID__USER_ID = 1;

	/**
	 * The number of structural features of the '<em>ContributorUserId</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_USER_ID_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IContributorUserId <em>ContributorUserIdFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_USER_ID_FACADE = 39;

	/**
	 * The number of structural features of the '<em>ContributorUserIdFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_USER_ID_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ContributorIdentity <em>ContributorIdentity</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_IDENTITY = 40;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_IDENTITY__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_IDENTITY__ID = 1;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_IDENTITY__STATE_ID = 2;

	/**
	 * The number of structural features of the '<em>ContributorIdentity</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_IDENTITY_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IContributorIdentity <em>ContributorIdentityFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_IDENTITY_FACADE = 41;

	/**
	 * The number of structural features of the '<em>ContributorIdentityFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_IDENTITY_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ContributorRecordHandle <em>ContributorRecordHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD_HANDLE = 42;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ContributorRecordHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ContributorRecord <em>ContributorRecord</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD = 43;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>MergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__MERGE_PREDECESSOR = 17;

	/**
	 * The feature id for the '<em><b>WorkingCopyPredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__WORKING_COPY_PREDECESSOR = 18;

	/**
	 * The feature id for the '<em><b>WorkingCopyMergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__WORKING_COPY_MERGE_PREDECESSOR = 19;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__NAME = 20;

	/**
	 * The feature id for the '<em><b>EmailAddress</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__EMAIL_ADDRESS = 21;

	/**
	 * The feature id for the '<em><b>Archived</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__ARCHIVED = 22;

	/**
	 * The feature id for the '<em><b>Details</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__DETAILS = 23;

	/**
	 * The feature id for the '<em><b>UserIds</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__USER_IDS = 24;

	/**
	 * The feature id for the '<em><b>Identities</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD__IDENTITIES = 25;

	/**
	 * The number of structural features of the '<em>ContributorRecord</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD_FEATURE_COUNT = 26;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IContributorRecordHandle <em>ContributorRecordHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD_HANDLE_FACADE = 44;

	/**
	 * The number of structural features of the '<em>ContributorRecordHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IContributorRecord <em>ContributorRecordFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD_FACADE = 45;

	/**
	 * The number of structural features of the '<em>ContributorRecordFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_RECORD_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ContributorDetailsHandle <em>ContributorDetailsHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS_HANDLE = 46;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ContributorDetailsHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ContributorDetails <em>ContributorDetails</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS = 47;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>MergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__MERGE_PREDECESSOR = 17;

	/**
	 * The feature id for the '<em><b>WorkingCopyPredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__WORKING_COPY_PREDECESSOR = 18;

	/**
	 * The feature id for the '<em><b>WorkingCopyMergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__WORKING_COPY_MERGE_PREDECESSOR = 19;

	/**
	 * The feature id for the '<em><b>Photo</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS__PHOTO = 20;

	/**
	 * The number of structural features of the '<em>ContributorDetails</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS_FEATURE_COUNT = 21;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IContributorDetailsHandle <em>ContributorDetailsHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS_HANDLE_FACADE = 48;

	/**
	 * The number of structural features of the '<em>ContributorDetailsHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IContributorDetails <em>ContributorDetailsFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS_FACADE = 49;

	/**
	 * The number of structural features of the '<em>ContributorDetailsFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_DETAILS_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.Content <em>Content</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTENT = 50;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>ContentId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT__CONTENT_ID = 1;

	/**
	 * The feature id for the '<em><b>ContentType</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT__CONTENT_TYPE = 2;

	/**
	 * The feature id for the '<em><b>CharacterEncoding</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT__CHARACTER_ENCODING = 3;

	/**
	 * The feature id for the '<em><b>ContentLength</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT__CONTENT_LENGTH = 4;

	/**
	 * The feature id for the '<em><b>RawLength</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT__RAW_LENGTH = 5;

	/**
	 * The feature id for the '<em><b>Checksum</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT__CHECKSUM = 6;

	/**
	 * The feature id for the '<em><b>LineDelimiter</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT__LINE_DELIMITER = 7;

	/**
	 * The feature id for the '<em><b>LineDelimiterCount</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT__LINE_DELIMITER_COUNT = 8;

	/**
	 * The feature id for the '<em><b>DeltaPredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTENT__DELTA_PREDECESSOR = 9;

	/**
	 * The number of structural features of the '<em>Content</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTENT_FEATURE_COUNT = 10;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IContent <em>ContentFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTENT_FACADE = 51;

	/**
	 * The number of structural features of the '<em>ContentFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTENT_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ChangeEventHandle <em>ChangeEventHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT_HANDLE = 52;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ChangeEventHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ChangeEvent <em>ChangeEvent</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT = 53;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>EventCategory</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__EVENT_CATEGORY = 17;

	/**
	 * The feature id for the '<em><b>Item</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__ITEM = 18;

	/**
	 * The feature id for the '<em><b>EventTitle</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__EVENT_TITLE = 19;

	/**
	 * The feature id for the '<em><b>EventDescription</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__EVENT_DESCRIPTION = 20;

	/**
	 * The feature id for the '<em><b>EventAuthor</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__EVENT_AUTHOR = 21;

	/**
	 * The feature id for the '<em><b>EventProcessArea</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__EVENT_PROCESS_AREA = 22;

	/**
	 * The feature id for the '<em><b>EventTime</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__EVENT_TIME = 23;

	/**
	 * The feature id for the '<em><b>Expiration</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__EXPIRATION = 24;

	/**
	 * The feature id for the '<em><b>OwnerNamespace</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__OWNER_NAMESPACE = 25;

	/**
	 * The feature id for the '<em><b>Contributors</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT__CONTRIBUTORS = 26;

	/**
	 * The number of structural features of the '<em>ChangeEvent</em>' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT_FEATURE_COUNT = 27;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IChangeEventHandle <em>ChangeEventHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT_HANDLE_FACADE = 54;

	/**
	 * The number of structural features of the '<em>ChangeEventHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IChangeEvent <em>ChangeEventFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT_FACADE = 55;

	/**
	 * The number of structural features of the '<em>ChangeEventFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_EVENT_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.RepositoryRootHandle <em>RepositoryRootHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT_HANDLE = 56;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>RepositoryRootHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.RepositoryRoot <em>RepositoryRoot</em>}' class.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT = 57;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>MergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__MERGE_PREDECESSOR = 17;

	/**
	 * The feature id for the '<em><b>WorkingCopyPredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__WORKING_COPY_PREDECESSOR = 18;

	/**
	 * The feature id for the '<em><b>WorkingCopyMergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__WORKING_COPY_MERGE_PREDECESSOR = 19;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__NAME = 20;

	/**
	 * The feature id for the '<em><b>ResetRequired</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__RESET_REQUIRED = 21;

	/**
	 * The feature id for the '<em><b>LicenseState</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__LICENSE_STATE = 22;

	/**
	 * The feature id for the '<em><b>Mode</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT__MODE = 23;

	/**
	 * The number of structural features of the '<em>RepositoryRoot</em>' class.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT_FEATURE_COUNT = 24;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IRepositoryRoot <em>RepositoryRootFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT_FACADE = 58;

	/**
	 * The number of structural features of the '<em>RepositoryRootFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int REPOSITORY_ROOT_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ServerVersionRecordHandle <em>ServerVersionRecordHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD_HANDLE = 59;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ServerVersionRecordHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ServerVersionRecord <em>ServerVersionRecord</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD = 60;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>VerticalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__VERTICAL_ID = 17;

	/**
	 * The feature id for the '<em><b>VerticalVersion</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD__VERTICAL_VERSION = 18;

	/**
	 * The number of structural features of the '<em>ServerVersionRecord</em>' class.
	 * @generated
	 * @ordered
	 */
	int SERVER_VERSION_RECORD_FEATURE_COUNT = 19;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.JPIMappingHandle <em>JPIMappingHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING_HANDLE = 61;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>JPIMappingHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.JPIMapping <em>JPIMapping</em>}' class.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING = 62;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>Url</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__URL = 17;

	/**
	 * The feature id for the '<em><b>Jpi</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__JPI = 18;

	/**
	 * The feature id for the '<em><b>MappingEventId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING__MAPPING_EVENT_ID = 19;

	/**
	 * The number of structural features of the '<em>JPIMapping</em>' class.
	 * @generated
	 * @ordered
	 */
	int JPI_MAPPING_FEATURE_COUNT = 20;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.URLChangeEvent <em>URLChangeEvent</em>}' class.
	 * @generated
	 * @ordered
	 */
	int URL_CHANGE_EVENT = 63;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_CHANGE_EVENT__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>OldURL</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_CHANGE_EVENT__OLD_URL = 1;

	/**
	 * The feature id for the '<em><b>NewURL</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_CHANGE_EVENT__NEW_URL = 2;

	/**
	 * The feature id for the '<em><b>Derived</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_CHANGE_EVENT__DERIVED = 3;

	/**
	 * The number of structural features of the '<em>URLChangeEvent</em>' class.
	 * @generated
	 * @ordered
	 */
	int URL_CHANGE_EVENT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.MappingEventHandle <em>MappingEventHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT_HANDLE = 64;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>MappingEventHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.MappingEvent <em>MappingEvent</em>}' class.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT = 65;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>URLChanges</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__U_RL_CHANGES = 17;

	/**
	 * The feature id for the '<em><b>AppRenameStatus</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT__APP_RENAME_STATUS = 18;

	/**
	 * The number of structural features of the '<em>MappingEvent</em>' class.
	 * @generated
	 * @ordered
	 */
	int MAPPING_EVENT_FEATURE_COUNT = 19;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ContributorGroupHandle <em>ContributorGroupHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP_HANDLE = 66;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ContributorGroupHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ContributorGroup <em>ContributorGroup</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP = 67;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>MergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__MERGE_PREDECESSOR = 17;

	/**
	 * The feature id for the '<em><b>WorkingCopyPredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__WORKING_COPY_PREDECESSOR = 18;

	/**
	 * The feature id for the '<em><b>WorkingCopyMergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__WORKING_COPY_MERGE_PREDECESSOR = 19;

	/**
	 * The feature id for the '<em><b>InternalName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__INTERNAL_NAME = 20;

	/**
	 * The feature id for the '<em><b>Summary</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__SUMMARY = 21;

	/**
	 * The feature id for the '<em><b>Description</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__DESCRIPTION = 22;

	/**
	 * The feature id for the '<em><b>Contributors</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP__CONTRIBUTORS = 23;

	/**
	 * The number of structural features of the '<em>ContributorGroup</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP_FEATURE_COUNT = 24;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IContributorGroup <em>ContributorGroupFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP_FACADE = 68;

	/**
	 * The number of structural features of the '<em>ContributorGroupFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONTRIBUTOR_GROUP_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.LicenseTypeHandle <em>LicenseTypeHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE_HANDLE = 69;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>LicenseTypeHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.LicenseType <em>LicenseType</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE = 70;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE__PREDECESSOR = 16;

	/**
	 * The number of structural features of the '<em>LicenseType</em>' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE_FEATURE_COUNT = 17;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.LicenseAssignmentHandle <em>LicenseAssignmentHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT_HANDLE = 71;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>LicenseAssignmentHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.LicenseAssignment <em>LicenseAssignment</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT = 72;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT__PREDECESSOR = 16;

	/**
	 * The number of structural features of the '<em>LicenseAssignment</em>' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_ASSIGNMENT_FEATURE_COUNT = 17;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.LicenseKeyHandle <em>LicenseKeyHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY_HANDLE = 73;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>LicenseKeyHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.LicenseKey <em>LicenseKey</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY = 74;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY__PREDECESSOR = 16;

	/**
	 * The number of structural features of the '<em>LicenseKey</em>' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_KEY_FEATURE_COUNT = 17;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.OAuthConsumerRegistrationHandle <em>OAuthConsumerRegistrationHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION_HANDLE = 75;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>OAuthConsumerRegistrationHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.OAuthConsumerRegistration <em>OAuthConsumerRegistration</em>}' class.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION = 76;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION__NAME = 17;

	/**
	 * The number of structural features of the '<em>OAuthConsumerRegistration</em>' class.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_CONSUMER_REGISTRATION_FEATURE_COUNT = 18;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IConfigurationAwareItemHandle <em>ConfigurationAwareSimpleItemHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM_HANDLE_FACADE = 77;

	/**
	 * The number of structural features of the '<em>ConfigurationAwareSimpleItemHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ConfigurationAwareSimpleItemHandle <em>ConfigurationAwareSimpleItemHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM_HANDLE = 78;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ConfigurationAwareSimpleItemHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ConfigurationAwareSimpleItem <em>ConfigurationAwareSimpleItem</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM = 79;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM__PREDECESSOR = 16;

	/**
	 * The number of structural features of the '<em>ConfigurationAwareSimpleItem</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_AWARE_SIMPLE_ITEM_FEATURE_COUNT = 17;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.DataField <em>DataField</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DATA_FIELD = 80;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DATA_FIELD__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DATA_FIELD__NAME = 1;

	/**
	 * The feature id for the '<em><b>FieldType</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DATA_FIELD__FIELD_TYPE = 2;

	/**
	 * The number of structural features of the '<em>DataField</em>' class.
	 * @generated
	 * @ordered
	 */
	int DATA_FIELD_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ExternalUserStatus <em>ExternalUserStatus</em>}' class.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USER_STATUS = 81;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USER_STATUS__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Valid</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USER_STATUS__VALID = 1;

	/**
	 * The feature id for the '<em><b>Message</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USER_STATUS__MESSAGE = 2;

	/**
	 * The number of structural features of the '<em>ExternalUserStatus</em>' class.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USER_STATUS_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ExternalUser <em>ExternalUser</em>}' class.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USER = 82;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USER__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>UserIds</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USER__USER_IDS = 1;

	/**
	 * The feature id for the '<em><b>FullNames</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USER__FULL_NAMES = 2;

	/**
	 * The feature id for the '<em><b>EmailAddresses</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USER__EMAIL_ADDRESSES = 3;

	/**
	 * The feature id for the '<em><b>Status</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USER__STATUS = 4;

	/**
	 * The number of structural features of the '<em>ExternalUser</em>' class.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USER_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ServerDescription <em>ServerDescription</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SERVER_DESCRIPTION = 83;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SERVER_DESCRIPTION__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>PackageDescriptions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SERVER_DESCRIPTION__PACKAGE_DESCRIPTIONS = 1;

	/**
	 * The number of structural features of the '<em>ServerDescription</em>' class.
	 * @generated
	 * @ordered
	 */
	int SERVER_DESCRIPTION_FEATURE_COUNT = 2;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.PackageDescription <em>PackageDescription</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PACKAGE_DESCRIPTION = 84;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PACKAGE_DESCRIPTION__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>NsURI</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PACKAGE_DESCRIPTION__NS_URI = 1;

	/**
	 * The feature id for the '<em><b>JavaURI</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PACKAGE_DESCRIPTION__JAVA_URI = 2;

	/**
	 * The feature id for the '<em><b>Version</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PACKAGE_DESCRIPTION__VERSION = 3;

	/**
	 * The number of structural features of the '<em>PackageDescription</em>' class.
	 * @generated
	 * @ordered
	 */
	int PACKAGE_DESCRIPTION_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.DBTableSizeDTO <em>DBTableSizeDTO</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DB_TABLE_SIZE_DTO = 85;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DB_TABLE_SIZE_DTO__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Component</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DB_TABLE_SIZE_DTO__COMPONENT = 1;

	/**
	 * The feature id for the '<em><b>TypeName</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DB_TABLE_SIZE_DTO__TYPE_NAME = 2;

	/**
	 * The feature id for the '<em><b>ItemCount</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DB_TABLE_SIZE_DTO__ITEM_COUNT = 3;

	/**
	 * The feature id for the '<em><b>StateCount</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DB_TABLE_SIZE_DTO__STATE_COUNT = 4;

	/**
	 * The feature id for the '<em><b>ContentSize</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DB_TABLE_SIZE_DTO__CONTENT_SIZE = 5;

	/**
	 * The number of structural features of the '<em>DBTableSizeDTO</em>' class.
	 * @generated
	 * @ordered
	 */
	int DB_TABLE_SIZE_DTO_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ExternalUsersDTO <em>ExternalUsersDTO</em>}' class.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USERS_DTO = 86;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USERS_DTO__INTERNAL_ID = 0;

	/**
	 * The number of structural features of the '<em>ExternalUsersDTO</em>' class.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_USERS_DTO_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.FetchUserDTO <em>FetchUserDTO</em>}' class.
	 * @generated
	 * @ordered
	 */
	int FETCH_USER_DTO = 87;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int FETCH_USER_DTO__INTERNAL_ID = 0;

	/**
	 * The number of structural features of the '<em>FetchUserDTO</em>' class.
	 * @generated
	 * @ordered
	 */
	int FETCH_USER_DTO_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.UsedLicenseInfoDTO <em>UsedLicenseInfoDTO</em>}' class.
	 * @generated
	 * @ordered
	 */
	int USED_LICENSE_INFO_DTO = 88;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int USED_LICENSE_INFO_DTO__INTERNAL_ID = 0;

	/**
	 * The number of structural features of the '<em>UsedLicenseInfoDTO</em>' class.
	 * @generated
	 * @ordered
	 */
	int USED_LICENSE_INFO_DTO_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ExternalRegistryConfigurationDTO <em>ExternalRegistryConfigurationDTO</em>}' class.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_REGISTRY_CONFIGURATION_DTO = 89;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_REGISTRY_CONFIGURATION_DTO__INTERNAL_ID = 0;

	/**
	 * The number of structural features of the '<em>ExternalRegistryConfigurationDTO</em>' class.
	 * @generated
	 * @ordered
	 */
	int EXTERNAL_REGISTRY_CONFIGURATION_DTO_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.LicenseTypeDTO <em>LicenseTypeDTO</em>}' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE_DTO = 90;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE_DTO__INTERNAL_ID = 0;

	/**
	 * The number of structural features of the '<em>LicenseTypeDTO</em>' class.
	 * @generated
	 * @ordered
	 */
	int LICENSE_TYPE_DTO_FEATURE_COUNT = 1;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.OAuthServiceProviderInfo <em>OAuthServiceProviderInfo</em>}' class.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_SERVICE_PROVIDER_INFO = 91;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_SERVICE_PROVIDER_INFO__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Realm</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_SERVICE_PROVIDER_INFO__REALM = 1;

	/**
	 * The feature id for the '<em><b>ConsumerKey</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_SERVICE_PROVIDER_INFO__CONSUMER_KEY = 2;

	/**
	 * The number of structural features of the '<em>OAuthServiceProviderInfo</em>' class.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_SERVICE_PROVIDER_INFO_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.Scored <em>Scored</em>}' class.
	 * @generated
	 * @ordered
	 */
	int SCORED = 92;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SCORED__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Item</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int SCORED__ITEM = 1;

	/**
	 * The feature id for the '<em><b>Score</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int SCORED__SCORE = 2;

	/**
	 * The number of structural features of the '<em>Scored</em>' class.
	 * @generated
	 * @ordered
	 */
	int SCORED_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.FetchResult <em>FetchResult</em>}' class.
	 * @generated
	 * @ordered
	 */
	int FETCH_RESULT = 93;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int FETCH_RESULT__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>RetrievedItems</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FETCH_RESULT__RETRIEVED_ITEMS = 1;

	/**
	 * The feature id for the '<em><b>NotFoundItems</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FETCH_RESULT__NOT_FOUND_ITEMS = 2;

	/**
	 * The feature id for the '<em><b>PermissionDeniedItems</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int FETCH_RESULT__PERMISSION_DENIED_ITEMS = 3;

	/**
	 * The number of structural features of the '<em>FetchResult</em>' class.
	 * @generated
	 * @ordered
	 */
	int FETCH_RESULT_FEATURE_COUNT = 4;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.IFetchResult <em>FetchResultFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int FETCH_RESULT_FACADE = 94;

	/**
	 * The number of structural features of the '<em>FetchResultFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int FETCH_RESULT_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.QueryPage <em>QueryPage</em>}' class.
	 * @generated
	 * @ordered
	 */
	int QUERY_PAGE = 95;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int QUERY_PAGE__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Token</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int QUERY_PAGE__TOKEN = 1;

	/**
	 * The feature id for the '<em><b>StartPosition</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int QUERY_PAGE__START_POSITION = 2;

	/**
	 * The feature id for the '<em><b>Size</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int QUERY_PAGE__SIZE = 3;

	/**
	 * The feature id for the '<em><b>ResultSize</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int QUERY_PAGE__RESULT_SIZE = 4;

	/**
	 * The number of structural features of the '<em>QueryPage</em>' class.
	 * @generated
	 * @ordered
	 */
	int QUERY_PAGE_FEATURE_COUNT = 5;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.IQueryPage <em>QueryPageFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int QUERY_PAGE_FACADE = 96;

	/**
	 * The number of structural features of the '<em>QueryPageFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int QUERY_PAGE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.ItemQueryPage <em>ItemQueryPage</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_QUERY_PAGE = 97;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_QUERY_PAGE__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Token</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_QUERY_PAGE__TOKEN = 1;

	/**
	 * The feature id for the '<em><b>StartPosition</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_QUERY_PAGE__START_POSITION = 2;

	/**
	 * The feature id for the '<em><b>Size</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_QUERY_PAGE__SIZE = 3;

	/**
	 * The feature id for the '<em><b>ResultSize</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_QUERY_PAGE__RESULT_SIZE = 4;

	/**
	 * The feature id for the '<em><b>ItemHandles</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_QUERY_PAGE__ITEM_HANDLES = 5;

	/**
	 * The number of structural features of the '<em>ItemQueryPage</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_QUERY_PAGE_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.IItemQueryPage <em>ItemQueryPageFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_QUERY_PAGE_FACADE = 98;

	/**
	 * The number of structural features of the '<em>ItemQueryPageFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_QUERY_PAGE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.DataQueryPage <em>DataQueryPage</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DATA_QUERY_PAGE = 99;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DATA_QUERY_PAGE__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Token</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DATA_QUERY_PAGE__TOKEN = 1;

	/**
	 * The feature id for the '<em><b>StartPosition</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DATA_QUERY_PAGE__START_POSITION = 2;

	/**
	 * The feature id for the '<em><b>Size</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DATA_QUERY_PAGE__SIZE = 3;

	/**
	 * The feature id for the '<em><b>ResultSize</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DATA_QUERY_PAGE__RESULT_SIZE = 4;

	/**
	 * The feature id for the '<em><b>Rows</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DATA_QUERY_PAGE__ROWS = 5;

	/**
	 * The number of structural features of the '<em>DataQueryPage</em>' class.
	 * @generated
	 * @ordered
	 */
	int DATA_QUERY_PAGE_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.IDataQueryPage <em>DataQueryPageFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DATA_QUERY_PAGE_FACADE = 100;

	/**
	 * The number of structural features of the '<em>DataQueryPageFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int DATA_QUERY_PAGE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.TextQueryPage <em>TextQueryPage</em>}' class.
	 * @generated
	 * @ordered
	 */
	int TEXT_QUERY_PAGE = 101;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TEXT_QUERY_PAGE__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Token</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TEXT_QUERY_PAGE__TOKEN = 1;

	/**
	 * The feature id for the '<em><b>StartPosition</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TEXT_QUERY_PAGE__START_POSITION = 2;

	/**
	 * The feature id for the '<em><b>Size</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TEXT_QUERY_PAGE__SIZE = 3;

	/**
	 * The feature id for the '<em><b>ResultSize</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int TEXT_QUERY_PAGE__RESULT_SIZE = 4;

	/**
	 * The feature id for the '<em><b>ScoredResults</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int TEXT_QUERY_PAGE__SCORED_RESULTS = 5;

	/**
	 * The number of structural features of the '<em>TextQueryPage</em>' class.
	 * @generated
	 * @ordered
	 */
	int TEXT_QUERY_PAGE_FEATURE_COUNT = 6;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.query.ITextQueryPage <em>TextQueryPageFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int TEXT_QUERY_PAGE_FACADE = 102;

	/**
	 * The number of structural features of the '<em>TextQueryPageFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int TEXT_QUERY_PAGE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.AppRenameStatus <em>AppRenameStatus</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int APP_RENAME_STATUS = 103;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.PLEEnablementState <em>PLEEnablementState</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLEMENT_STATE = 104;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.model.OAuthSecretType <em>OAuthSecretType</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int O_AUTH_SECRET_TYPE = 105;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.LineDelimiter <em>LineDelimiter</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int LINE_DELIMITER = 106;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.common.UUID <em>UUID</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int UUID = 107;

	/**
	 * The meta object id for the '{@link java.sql.Timestamp <em>Timestamp</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int TIMESTAMP = 108;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IItemHandle <em>ItemHandleFacade</em>}'.
	 * @generated
	 */
	EClass getItemHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IItem <em>ItemFacade</em>}'.
	 * @generated
	 */
	EClass getItemFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ItemHandle <em>ItemHandle</em>}'.
	 * @generated
	 */
	EClass getItemHandle();

	/**
	 * Returns the meta object for the EAttribute '<em>itemId</em>'.
	 * @generated
	 */
	EAttribute getItemHandle_ItemId();

	/**
	 * Returns the meta object for the EAttribute '<em>stateId</em>'.
	 * @generated
	 */
	EAttribute getItemHandle_StateId();

	/**
	 * Returns the meta object for the EAttribute '<em>immutable</em>'.
	 * @generated
	 */
	EAttribute getItemHandle_Immutable();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.Item <em>Item</em>}'.
	 * @generated
	 */
	EClass getItem();

	/**
	 * Returns the meta object for the EAttribute '<em>contextId</em>'.
	 * @generated
	 */
	EAttribute getItem_ContextId();

	/**
	 * Returns the meta object for the EAttribute '<em>modified</em>'.
	 * @generated
	 */
	EAttribute getItem_Modified();

	/**
	 * Returns the meta object for the EReference '<em>modifiedBy</em>'.
	 * @generated
	 */
	EReference getItem_ModifiedBy();

	/**
	 * Returns the meta object for the EReference '<em>stringExtensions</em>'.
	 * @generated
	 */
	EReference getItem_StringExtensions();

	/**
	 * Returns the meta object for the EReference '<em>intExtensions</em>'.
	 * @generated
	 */
	EReference getItem_IntExtensions();

	/**
	 * Returns the meta object for the EReference '<em>booleanExtensions</em>'.
	 * @generated
	 */
	EReference getItem_BooleanExtensions();

	/**
	 * Returns the meta object for the EReference '<em>timestampExtensions</em>'.
	 * @generated
	 */
	EReference getItem_TimestampExtensions();

	/**
	 * Returns the meta object for the EReference '<em>longExtensions</em>'.
	 * @generated
	 */
	EReference getItem_LongExtensions();

	/**
	 * Returns the meta object for the EReference '<em>largeStringExtensions</em>'.
	 * @generated
	 */
	EReference getItem_LargeStringExtensions();

	/**
	 * Returns the meta object for the EReference '<em>mediumStringExtensions</em>'.
	 * @generated
	 */
	EReference getItem_MediumStringExtensions();

	/**
	 * Returns the meta object for the EReference '<em>bigDecimalExtensions</em>'.
	 * @generated
	 */
	EReference getItem_BigDecimalExtensions();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IManagedItemHandle <em>ManagedItemHandleFacade</em>}'.
	 * @generated
	 */
	EClass getManagedItemHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IManagedItem <em>ManagedItemFacade</em>}'.
	 * @generated
	 */
	EClass getManagedItemFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ManagedItemHandle <em>ManagedItemHandle</em>}'.
	 * @generated
	 */
	EClass getManagedItemHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ManagedItem <em>ManagedItem</em>}'.
	 * @generated
	 */
	EClass getManagedItem();

	/**
	 * Returns the meta object for the EAttribute '<em>requestedStateId</em>'.
	 * @generated
	 */
	EAttribute getManagedItem_RequestedStateId();

	/**
	 * Returns the meta object for the EAttribute '<em>requestedModified</em>'.
	 * @generated
	 */
	EAttribute getManagedItem_RequestedModified();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.ISimpleItemHandle <em>SimpleItemHandleFacade</em>}'.
	 * @generated
	 */
	EClass getSimpleItemHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.ISimpleItem <em>SimpleItemFacade</em>}'.
	 * @generated
	 */
	EClass getSimpleItemFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.SimpleItemHandle <em>SimpleItemHandle</em>}'.
	 * @generated
	 */
	EClass getSimpleItemHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.SimpleItem <em>SimpleItem</em>}'.
	 * @generated
	 */
	EClass getSimpleItem();

	/**
	 * Returns the meta object for the EAttribute '<em>predecessor</em>'.
	 * @generated
	 */
	EAttribute getSimpleItem_Predecessor();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IAuditableHandle <em>AuditableHandleFacade</em>}'.
	 * @generated
	 */
	EClass getAuditableHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IAuditable <em>AuditableFacade</em>}'.
	 * @generated
	 */
	EClass getAuditableFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.AuditableHandle <em>AuditableHandle</em>}'.
	 * @generated
	 */
	EClass getAuditableHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.Auditable <em>Auditable</em>}'.
	 * @generated
	 */
	EClass getAuditable();

	/**
	 * Returns the meta object for the EAttribute '<em>predecessor</em>'.
	 * @generated
	 */
	EAttribute getAuditable_Predecessor();

	/**
	 * Returns the meta object for the EAttribute '<em>mergePredecessor</em>'.
	 * @generated
	 */
	EAttribute getAuditable_MergePredecessor();

	/**
	 * Returns the meta object for the EAttribute '<em>workingCopyPredecessor</em>'.
	 * @generated
	 */
	EAttribute getAuditable_WorkingCopyPredecessor();

	/**
	 * Returns the meta object for the EAttribute '<em>workingCopyMergePredecessor</em>'.
	 * @generated
	 */
	EAttribute getAuditable_WorkingCopyMergePredecessor();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IUnmanagedItem <em>UnmanagedItemFacade</em>}'.
	 * @generated
	 */
	EClass getUnmanagedItemFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.UnmanagedItemHandle <em>UnmanagedItemHandle</em>}'.
	 * @generated
	 */
	EClass getUnmanagedItemHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.UnmanagedItem <em>UnmanagedItem</em>}'.
	 * @generated
	 */
	EClass getUnmanagedItem();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IConfigurationAwareItemHandle <em>ConfigurationAwareAuditableHandleFacade</em>}'.
	 * @generated
	 */
	EClass getConfigurationAwareAuditableHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IConfigurationAwareItem <em>ConfigurationAwareAuditableFacade</em>}'.
	 * @generated
	 */
	EClass getConfigurationAwareAuditableFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ConfigurationAwareAuditableHandle <em>ConfigurationAwareAuditableHandle</em>}'.
	 * @generated
	 */
	EClass getConfigurationAwareAuditableHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ConfigurationAwareAuditable <em>ConfigurationAwareAuditable</em>}'.
	 * @generated
	 */
	EClass getConfigurationAwareAuditable();

	/**
	 * Returns the meta object for the EAttribute '<em>changeSetId</em>'.
	 * @generated
	 */
	EAttribute getConfigurationAwareAuditable_ChangeSetId();

	/**
	 * Returns the meta object for the EAttribute '<em>internal</em>'.
	 * @generated
	 */
	EAttribute getConfigurationAwareAuditable_Internal();

	/**
	 * Returns the meta object for the EAttribute '<em>ignored</em>'.
	 * @generated
	 */
	EAttribute getConfigurationAwareAuditable_Ignored();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IHelper <em>HelperFacade</em>}'.
	 * @generated
	 */
	EClass getHelperFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.Helper <em>Helper</em>}'.
	 * @generated
	 */
	EClass getHelper();

	/**
	 * Returns the meta object for the EAttribute '<em>internalId</em>'.
	 * @generated
	 */
	EAttribute getHelper_InternalId();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.Virtual <em>Virtual</em>}'.
	 * @generated
	 */
	EClass getVirtual();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.StringExtensionEntry <em>StringExtensionEntry</em>}'.
	 * @generated
	 */
	EClass getStringExtensionEntry();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getStringExtensionEntry_Key();

	/**
	 * Returns the meta object for the EAttribute '<em>value</em>'.
	 * @generated
	 */
	EAttribute getStringExtensionEntry_Value();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.IntExtensionEntry <em>IntExtensionEntry</em>}'.
	 * @generated
	 */
	EClass getIntExtensionEntry();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getIntExtensionEntry_Key();

	/**
	 * Returns the meta object for the EAttribute '<em>value</em>'.
	 * @generated
	 */
	EAttribute getIntExtensionEntry_Value();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.BooleanExtensionEntry <em>BooleanExtensionEntry</em>}'.
	 * @generated
	 */
	EClass getBooleanExtensionEntry();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getBooleanExtensionEntry_Key();

	/**
	 * Returns the meta object for the EAttribute '<em>value</em>'.
	 * @generated
	 */
	EAttribute getBooleanExtensionEntry_Value();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.TimestampExtensionEntry <em>TimestampExtensionEntry</em>}'.
	 * @generated
	 */
	EClass getTimestampExtensionEntry();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getTimestampExtensionEntry_Key();

	/**
	 * Returns the meta object for the EAttribute '<em>value</em>'.
	 * @generated
	 */
	EAttribute getTimestampExtensionEntry_Value();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.LongExtensionEntry <em>LongExtensionEntry</em>}'.
	 * @generated
	 */
	EClass getLongExtensionEntry();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getLongExtensionEntry_Key();

	/**
	 * Returns the meta object for the EAttribute '<em>value</em>'.
	 * @generated
	 */
	EAttribute getLongExtensionEntry_Value();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.LargeStringExtensionEntry <em>LargeStringExtensionEntry</em>}'.
	 * @generated
	 */
	EClass getLargeStringExtensionEntry();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getLargeStringExtensionEntry_Key();

	/**
	 * Returns the meta object for the EAttribute '<em>value</em>'.
	 * @generated
	 */
	EAttribute getLargeStringExtensionEntry_Value();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.MediumStringExtensionEntry <em>MediumStringExtensionEntry</em>}'.
	 * @generated
	 */
	EClass getMediumStringExtensionEntry();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getMediumStringExtensionEntry_Key();

	/**
	 * Returns the meta object for the EAttribute '<em>value</em>'.
	 * @generated
	 */
	EAttribute getMediumStringExtensionEntry_Value();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.BigDecimalExtensionEntry <em>BigDecimalExtensionEntry</em>}'.
	 * @generated
	 */
	EClass getBigDecimalExtensionEntry();

	/**
	 * Returns the meta object for the EAttribute '<em>key</em>'.
	 * @generated
	 */
	EAttribute getBigDecimalExtensionEntry_Key();

	/**
	 * Returns the meta object for the EAttribute '<em>value</em>'.
	 * @generated
	 */
	EAttribute getBigDecimalExtensionEntry_Value();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ContributorHandle <em>ContributorHandle</em>}'.
	 * @generated
	 */
	EClass getContributorHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.Contributor <em>Contributor</em>}'.
	 * @generated
	 */
	EClass getContributor();

	/**
	 * Returns the meta object for the EAttribute '<em>userId</em>'.
	 * @generated
	 */
	EAttribute getContributor_UserId();

	/**
	 * Returns the meta object for the EAttribute '<em>name</em>'.
	 * @generated
	 */
	EAttribute getContributor_Name();

	/**
	 * Returns the meta object for the EAttribute '<em>emailAddress</em>'.
	 * @generated
	 */
	EAttribute getContributor_EmailAddress();

	/**
	 * Returns the meta object for the EAttribute '<em>archived</em>'.
	 * @generated
	 */
	EAttribute getContributor_Archived();

	/**
	 * Returns the meta object for the EReference '<em>details</em>'.
	 * @generated
	 */
	EReference getContributor_Details();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IContributorHandle <em>ContributorHandleFacade</em>}'.
	 * @generated
	 */
	EClass getContributorHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IContributor <em>ContributorFacade</em>}'.
	 * @generated
	 */
	EClass getContributorFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ContributorUserId <em>ContributorUserId</em>}'.
	 * @generated
	 */
	EClass getContributorUserId();

	/**
	 * Returns the meta object for the EAttribute '<em>userId</em>'.
	 * @generated
	 */
	EAttribute getContributorUserId_UserId();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IContributorUserId <em>ContributorUserIdFacade</em>}'.
	 * @generated
	 */
	EClass getContributorUserIdFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ContributorIdentity <em>ContributorIdentity</em>}'.
	 * @generated
	 */
	EClass getContributorIdentity();

	/**
	 * Returns the meta object for the EAttribute '<em>id</em>'.
	 * @generated
	 */
	EAttribute getContributorIdentity_Id();

	/**
	 * Returns the meta object for the EAttribute '<em>stateId</em>'.
	 * @generated
	 */
	EAttribute getContributorIdentity_StateId();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IContributorIdentity <em>ContributorIdentityFacade</em>}'.
	 * @generated
	 */
	EClass getContributorIdentityFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ContributorRecordHandle <em>ContributorRecordHandle</em>}'.
	 * @generated
	 */
	EClass getContributorRecordHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ContributorRecord <em>ContributorRecord</em>}'.
	 * @generated
	 */
	EClass getContributorRecord();

	/**
	 * Returns the meta object for the EAttribute '<em>name</em>'.
	 * @generated
	 */
	EAttribute getContributorRecord_Name();

	/**
	 * Returns the meta object for the EAttribute '<em>emailAddress</em>'.
	 * @generated
	 */
	EAttribute getContributorRecord_EmailAddress();

	/**
	 * Returns the meta object for the EAttribute '<em>archived</em>'.
	 * @generated
	 */
	EAttribute getContributorRecord_Archived();

	/**
	 * Returns the meta object for the EReference '<em>details</em>'.
	 * @generated
	 */
	EReference getContributorRecord_Details();

	/**
	 * Returns the meta object for the EReference '<em>userIds</em>'.
	 * @generated
	 */
	EReference getContributorRecord_UserIds();

	/**
	 * Returns the meta object for the EReference '<em>identities</em>'.
	 * @generated
	 */
	EReference getContributorRecord_Identities();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IContributorRecordHandle <em>ContributorRecordHandleFacade</em>}'.
	 * @generated
	 */
	EClass getContributorRecordHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IContributorRecord <em>ContributorRecordFacade</em>}'.
	 * @generated
	 */
	EClass getContributorRecordFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ContributorDetailsHandle <em>ContributorDetailsHandle</em>}'.
	 * @generated
	 */
	EClass getContributorDetailsHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ContributorDetails <em>ContributorDetails</em>}'.
	 * @generated
	 */
	EClass getContributorDetails();

	/**
	 * Returns the meta object for the EReference '<em>photo</em>'.
	 * @generated
	 */
	EReference getContributorDetails_Photo();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IContributorDetailsHandle <em>ContributorDetailsHandleFacade</em>}'.
	 * @generated
	 */
	EClass getContributorDetailsHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IContributorDetails <em>ContributorDetailsFacade</em>}'.
	 * @generated
	 */
	EClass getContributorDetailsFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.Content <em>Content</em>}'.
	 * @generated
	 */
	EClass getContent();

	/**
	 * Returns the meta object for the EAttribute '<em>contentId</em>'.
	 * @generated
	 */
	EAttribute getContent_ContentId();

	/**
	 * Returns the meta object for the EAttribute '<em>contentType</em>'.
	 * @generated
	 */
	EAttribute getContent_ContentType();

	/**
	 * Returns the meta object for the EAttribute '<em>characterEncoding</em>'.
	 * @generated
	 */
	EAttribute getContent_CharacterEncoding();

	/**
	 * Returns the meta object for the EAttribute '<em>contentLength</em>'.
	 * @generated
	 */
	EAttribute getContent_ContentLength();

	/**
	 * Returns the meta object for the EAttribute '<em>rawLength</em>'.
	 * @generated
	 */
	EAttribute getContent_RawLength();

	/**
	 * Returns the meta object for the EAttribute '<em>checksum</em>'.
	 * @generated
	 */
	EAttribute getContent_Checksum();

	/**
	 * Returns the meta object for the EAttribute '<em>lineDelimiter</em>'.
	 * @generated
	 */
	EAttribute getContent_LineDelimiter();

	/**
	 * Returns the meta object for the EAttribute '<em>lineDelimiterCount</em>'.
	 * @generated
	 */
	EAttribute getContent_LineDelimiterCount();

	/**
	 * Returns the meta object for the EAttribute '<em>deltaPredecessor</em>'.
	 * @generated
	 */
	EAttribute getContent_DeltaPredecessor();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IContent <em>ContentFacade</em>}'.
	 * @generated
	 */
	EClass getContentFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ChangeEventHandle <em>ChangeEventHandle</em>}'.
	 * @generated
	 */
	EClass getChangeEventHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ChangeEvent <em>ChangeEvent</em>}'.
	 * @generated
	 */
	EClass getChangeEvent();

	/**
	 * Returns the meta object for the EAttribute '<em>eventCategory</em>'.
	 * @generated
	 */
	EAttribute getChangeEvent_EventCategory();

	/**
	 * Returns the meta object for the EReference '<em>item</em>'.
	 * @generated
	 */
	EReference getChangeEvent_Item();

	/**
	 * Returns the meta object for the EAttribute '<em>eventTitle</em>'.
	 * @generated
	 */
	EAttribute getChangeEvent_EventTitle();

	/**
	 * Returns the meta object for the EAttribute '<em>eventDescription</em>'.
	 * @generated
	 */
	EAttribute getChangeEvent_EventDescription();

	/**
	 * Returns the meta object for the EReference '<em>eventAuthor</em>'.
	 * @generated
	 */
	EReference getChangeEvent_EventAuthor();

	/**
	 * Returns the meta object for the EReference '<em>eventProcessArea</em>'.
	 * @generated
	 */
	EReference getChangeEvent_EventProcessArea();

	/**
	 * Returns the meta object for the EAttribute '<em>eventTime</em>'.
	 * @generated
	 */
	EAttribute getChangeEvent_EventTime();

	/**
	 * Returns the meta object for the EAttribute '<em>expiration</em>'.
	 * @generated
	 */
	EAttribute getChangeEvent_Expiration();

	/**
	 * Returns the meta object for the EAttribute '<em>ownerNamespace</em>'.
	 * @generated
	 */
	EAttribute getChangeEvent_OwnerNamespace();

	/**
	 * Returns the meta object for the EReference '<em>contributors</em>'.
	 * @generated
	 */
	EReference getChangeEvent_Contributors();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IChangeEventHandle <em>ChangeEventHandleFacade</em>}'.
	 * @generated
	 */
	EClass getChangeEventHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IChangeEvent <em>ChangeEventFacade</em>}'.
	 * @generated
	 */
	EClass getChangeEventFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.RepositoryRootHandle <em>RepositoryRootHandle</em>}'.
	 * @generated
	 */
	EClass getRepositoryRootHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.RepositoryRoot <em>RepositoryRoot</em>}'.
	 * @generated
	 */
	EClass getRepositoryRoot();

	/**
	 * Returns the meta object for the EAttribute '<em>name</em>'.
	 * @generated
	 */
	EAttribute getRepositoryRoot_Name();

	/**
	 * Returns the meta object for the EAttribute '<em>resetRequired</em>'.
	 * @generated
	 */
	EAttribute getRepositoryRoot_ResetRequired();

	/**
	 * Returns the meta object for the EAttribute '<em>licenseState</em>'.
	 * @generated
	 */
	EAttribute getRepositoryRoot_LicenseState();

	/**
	 * Returns the meta object for the EAttribute '<em>mode</em>'.
	 * @generated
	 */
	EAttribute getRepositoryRoot_Mode();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IRepositoryRoot <em>RepositoryRootFacade</em>}'.
	 * @generated
	 */
	EClass getRepositoryRootFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ServerVersionRecordHandle <em>ServerVersionRecordHandle</em>}'.
	 * @generated
	 */
	EClass getServerVersionRecordHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ServerVersionRecord <em>ServerVersionRecord</em>}'.
	 * @generated
	 */
	EClass getServerVersionRecord();

	/**
	 * Returns the meta object for the EAttribute '<em>verticalId</em>'.
	 * @generated
	 */
	EAttribute getServerVersionRecord_VerticalId();

	/**
	 * Returns the meta object for the EAttribute '<em>verticalVersion</em>'.
	 * @generated
	 */
	EAttribute getServerVersionRecord_VerticalVersion();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.JPIMappingHandle <em>JPIMappingHandle</em>}'.
	 * @generated
	 */
	EClass getJPIMappingHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.JPIMapping <em>JPIMapping</em>}'.
	 * @generated
	 */
	EClass getJPIMapping();

	/**
	 * Returns the meta object for the EAttribute '<em>url</em>'.
	 * @generated
	 */
	EAttribute getJPIMapping_Url();

	/**
	 * Returns the meta object for the EAttribute '<em>jpi</em>'.
	 * @generated
	 */
	EAttribute getJPIMapping_Jpi();

	/**
	 * Returns the meta object for the EAttribute '<em>mappingEventId</em>'.
	 * @generated
	 */
	EAttribute getJPIMapping_MappingEventId();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.URLChangeEvent <em>URLChangeEvent</em>}'.
	 * @generated
	 */
	EClass getURLChangeEvent();

	/**
	 * Returns the meta object for the EAttribute '<em>oldURL</em>'.
	 * @generated
	 */
	EAttribute getURLChangeEvent_OldURL();

	/**
	 * Returns the meta object for the EAttribute '<em>newURL</em>'.
	 * @generated
	 */
	EAttribute getURLChangeEvent_NewURL();

	/**
	 * Returns the meta object for the EAttribute '<em>derived</em>'.
	 * @generated
	 */
	EAttribute getURLChangeEvent_Derived();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.MappingEventHandle <em>MappingEventHandle</em>}'.
	 * @generated
	 */
	EClass getMappingEventHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.MappingEvent <em>MappingEvent</em>}'.
	 * @generated
	 */
	EClass getMappingEvent();

	/**
	 * Returns the meta object for the EReference '<em>uRLChanges</em>'.
	 * @generated
	 */
	EReference getMappingEvent_URLChanges();

	/**
	 * Returns the meta object for the EAttribute '<em>appRenameStatus</em>'.
	 * @generated
	 */
	EAttribute getMappingEvent_AppRenameStatus();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ContributorGroupHandle <em>ContributorGroupHandle</em>}'.
	 * @generated
	 */
	EClass getContributorGroupHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ContributorGroup <em>ContributorGroup</em>}'.
	 * @generated
	 */
	EClass getContributorGroup();

	/**
	 * Returns the meta object for the EAttribute '<em>internalName</em>'.
	 * @generated
	 */
	EAttribute getContributorGroup_InternalName();

	/**
	 * Returns the meta object for the EAttribute '<em>summary</em>'.
	 * @generated
	 */
	EAttribute getContributorGroup_Summary();

	/**
	 * Returns the meta object for the EAttribute '<em>description</em>'.
	 * @generated
	 */
	EAttribute getContributorGroup_Description();

	/**
	 * Returns the meta object for the EReference '<em>contributors</em>'.
	 * @generated
	 */
	EReference getContributorGroup_Contributors();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IContributorGroup <em>ContributorGroupFacade</em>}'.
	 * @generated
	 */
	EClass getContributorGroupFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.LicenseTypeHandle <em>LicenseTypeHandle</em>}'.
	 * @generated
	 */
	EClass getLicenseTypeHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.LicenseType <em>LicenseType</em>}'.
	 * @generated
	 */
	EClass getLicenseType();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.LicenseAssignmentHandle <em>LicenseAssignmentHandle</em>}'.
	 * @generated
	 */
	EClass getLicenseAssignmentHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.LicenseAssignment <em>LicenseAssignment</em>}'.
	 * @generated
	 */
	EClass getLicenseAssignment();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.LicenseKeyHandle <em>LicenseKeyHandle</em>}'.
	 * @generated
	 */
	EClass getLicenseKeyHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.LicenseKey <em>LicenseKey</em>}'.
	 * @generated
	 */
	EClass getLicenseKey();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.OAuthConsumerRegistrationHandle <em>OAuthConsumerRegistrationHandle</em>}'.
	 * @generated
	 */
	EClass getOAuthConsumerRegistrationHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.OAuthConsumerRegistration <em>OAuthConsumerRegistration</em>}'.
	 * @generated
	 */
	EClass getOAuthConsumerRegistration();

	/**
	 * Returns the meta object for the EAttribute '<em>name</em>'.
	 * @generated
	 */
	EAttribute getOAuthConsumerRegistration_Name();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IConfigurationAwareItemHandle <em>ConfigurationAwareSimpleItemHandleFacade</em>}'.
	 * @generated
	 */
	EClass getConfigurationAwareSimpleItemHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ConfigurationAwareSimpleItemHandle <em>ConfigurationAwareSimpleItemHandle</em>}'.
	 * @generated
	 */
	EClass getConfigurationAwareSimpleItemHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ConfigurationAwareSimpleItem <em>ConfigurationAwareSimpleItem</em>}'.
	 * @generated
	 */
	EClass getConfigurationAwareSimpleItem();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.DataField <em>DataField</em>}'.
	 * @generated
	 */
	EClass getDataField();

	/**
	 * Returns the meta object for the EAttribute '<em>name</em>'.
	 * @generated
	 */
	EAttribute getDataField_Name();

	/**
	 * Returns the meta object for the EAttribute '<em>fieldType</em>'.
	 * @generated
	 */
	EAttribute getDataField_FieldType();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ExternalUserStatus <em>ExternalUserStatus</em>}'.
	 * @generated
	 */
	EClass getExternalUserStatus();

	/**
	 * Returns the meta object for the EAttribute '<em>valid</em>'.
	 * @generated
	 */
	EAttribute getExternalUserStatus_Valid();

	/**
	 * Returns the meta object for the EAttribute '<em>message</em>'.
	 * @generated
	 */
	EAttribute getExternalUserStatus_Message();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ExternalUser <em>ExternalUser</em>}'.
	 * @generated
	 */
	EClass getExternalUser();

	/**
	 * Returns the meta object for the EAttribute '<em>userIds</em>'.
	 * @generated
	 */
	EAttribute getExternalUser_UserIds();

	/**
	 * Returns the meta object for the EAttribute '<em>fullNames</em>'.
	 * @generated
	 */
	EAttribute getExternalUser_FullNames();

	/**
	 * Returns the meta object for the EAttribute '<em>emailAddresses</em>'.
	 * @generated
	 */
	EAttribute getExternalUser_EmailAddresses();

	/**
	 * Returns the meta object for the EReference '<em>status</em>'.
	 * @generated
	 */
	EReference getExternalUser_Status();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ServerDescription <em>ServerDescription</em>}'.
	 * @generated
	 */
	EClass getServerDescription();

	/**
	 * Returns the meta object for the EReference '<em>packageDescriptions</em>'.
	 * @generated
	 */
	EReference getServerDescription_PackageDescriptions();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.PackageDescription <em>PackageDescription</em>}'.
	 * @generated
	 */
	EClass getPackageDescription();

	/**
	 * Returns the meta object for the EAttribute '<em>nsURI</em>'.
	 * @generated
	 */
	EAttribute getPackageDescription_NsURI();

	/**
	 * Returns the meta object for the EAttribute '<em>javaURI</em>'.
	 * @generated
	 */
	EAttribute getPackageDescription_JavaURI();

	/**
	 * Returns the meta object for the EAttribute '<em>version</em>'.
	 * @generated
	 */
	EAttribute getPackageDescription_Version();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.DBTableSizeDTO <em>DBTableSizeDTO</em>}'.
	 * @generated
	 */
	EClass getDBTableSizeDTO();

	/**
	 * Returns the meta object for the EAttribute '<em>component</em>'.
	 * @generated
	 */
	EAttribute getDBTableSizeDTO_Component();

	/**
	 * Returns the meta object for the EAttribute '<em>typeName</em>'.
	 * @generated
	 */
	EAttribute getDBTableSizeDTO_TypeName();

	/**
	 * Returns the meta object for the EAttribute '<em>itemCount</em>'.
	 * @generated
	 */
	EAttribute getDBTableSizeDTO_ItemCount();

	/**
	 * Returns the meta object for the EAttribute '<em>stateCount</em>'.
	 * @generated
	 */
	EAttribute getDBTableSizeDTO_StateCount();

	/**
	 * Returns the meta object for the EAttribute '<em>contentSize</em>'.
	 * @generated
	 */
	EAttribute getDBTableSizeDTO_ContentSize();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ExternalUsersDTO <em>ExternalUsersDTO</em>}'.
	 * @generated
	 */
	EClass getExternalUsersDTO();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.FetchUserDTO <em>FetchUserDTO</em>}'.
	 * @generated
	 */
	EClass getFetchUserDTO();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.UsedLicenseInfoDTO <em>UsedLicenseInfoDTO</em>}'.
	 * @generated
	 */
	EClass getUsedLicenseInfoDTO();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ExternalRegistryConfigurationDTO <em>ExternalRegistryConfigurationDTO</em>}'.
	 * @generated
	 */
	EClass getExternalRegistryConfigurationDTO();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.LicenseTypeDTO <em>LicenseTypeDTO</em>}'.
	 * @generated
	 */
	EClass getLicenseTypeDTO();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.OAuthServiceProviderInfo <em>OAuthServiceProviderInfo</em>}'.
	 * @generated
	 */
	EClass getOAuthServiceProviderInfo();

	/**
	 * Returns the meta object for the EAttribute '<em>realm</em>'.
	 * @generated
	 */
	EAttribute getOAuthServiceProviderInfo_Realm();

	/**
	 * Returns the meta object for the EAttribute '<em>consumerKey</em>'.
	 * @generated
	 */
	EAttribute getOAuthServiceProviderInfo_ConsumerKey();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.Scored <em>Scored</em>}'.
	 * @generated
	 */
	EClass getScored();

	/**
	 * Returns the meta object for the EReference '<em>item</em>'.
	 * @generated
	 */
	EReference getScored_Item();

	/**
	 * Returns the meta object for the EAttribute '<em>score</em>'.
	 * @generated
	 */
	EAttribute getScored_Score();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.FetchResult <em>FetchResult</em>}'.
	 * @generated
	 */
	EClass getFetchResult();

	/**
	 * Returns the meta object for the EReference '<em>retrievedItems</em>'.
	 * @generated
	 */
	EReference getFetchResult_RetrievedItems();

	/**
	 * Returns the meta object for the EReference '<em>notFoundItems</em>'.
	 * @generated
	 */
	EReference getFetchResult_NotFoundItems();

	/**
	 * Returns the meta object for the EReference '<em>permissionDeniedItems</em>'.
	 * @generated
	 */
	EReference getFetchResult_PermissionDeniedItems();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.IFetchResult <em>FetchResultFacade</em>}'.
	 * @generated
	 */
	EClass getFetchResultFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.QueryPage <em>QueryPage</em>}'.
	 * @generated
	 */
	EClass getQueryPage();

	/**
	 * Returns the meta object for the EAttribute '<em>token</em>'.
	 * @generated
	 */
	EAttribute getQueryPage_Token();

	/**
	 * Returns the meta object for the EAttribute '<em>startPosition</em>'.
	 * @generated
	 */
	EAttribute getQueryPage_StartPosition();

	/**
	 * Returns the meta object for the EAttribute '<em>size</em>'.
	 * @generated
	 */
	EAttribute getQueryPage_Size();

	/**
	 * Returns the meta object for the EAttribute '<em>resultSize</em>'.
	 * @generated
	 */
	EAttribute getQueryPage_ResultSize();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.IQueryPage <em>QueryPageFacade</em>}'.
	 * @generated
	 */
	EClass getQueryPageFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.ItemQueryPage <em>ItemQueryPage</em>}'.
	 * @generated
	 */
	EClass getItemQueryPage();

	/**
	 * Returns the meta object for the EReference '<em>itemHandles</em>'.
	 * @generated
	 */
	EReference getItemQueryPage_ItemHandles();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.IItemQueryPage <em>ItemQueryPageFacade</em>}'.
	 * @generated
	 */
	EClass getItemQueryPageFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.DataQueryPage <em>DataQueryPage</em>}'.
	 * @generated
	 */
	EClass getDataQueryPage();

	/**
	 * Returns the meta object for the EAttribute '<em>rows</em>'.
	 * @generated
	 */
	EAttribute getDataQueryPage_Rows();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.IDataQueryPage <em>DataQueryPageFacade</em>}'.
	 * @generated
	 */
	EClass getDataQueryPageFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.model.TextQueryPage <em>TextQueryPage</em>}'.
	 * @generated
	 */
	EClass getTextQueryPage();

	/**
	 * Returns the meta object for the EReference '<em>scoredResults</em>'.
	 * @generated
	 */
	EReference getTextQueryPage_ScoredResults();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.common.query.ITextQueryPage <em>TextQueryPageFacade</em>}'.
	 * @generated
	 */
	EClass getTextQueryPageFacade();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.common.model.AppRenameStatus <em>AppRenameStatus</em>}'.
	 * @generated
	 */
	EEnum getAppRenameStatus();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.common.model.PLEEnablementState <em>PLEEnablementState</em>}'.
	 * @generated
	 */
	EEnum getPLEEnablementState();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.common.model.OAuthSecretType <em>OAuthSecretType</em>}'.
	 * @generated
	 */
	EEnum getOAuthSecretType();

	/**
	 * Returns the meta object for EDataType '{@link com.ibm.team.repository.common.LineDelimiter <em>LineDelimiter</em>}'.
	 * @generated
	 */
	EDataType getLineDelimiter();

	/**
	 * Returns the meta object for EDataType '{@link com.ibm.team.repository.common.UUID <em>UUID</em>}'.
	 * @generated
	 */
	EDataType getUUID();

	/**
	 * Returns the meta object for EDataType '{@link java.sql.Timestamp <em>Timestamp</em>}'.
	 * @generated
	 */
	EDataType getTimestamp();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	RepositoryFactory getRepositoryFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IItemHandle <em>ItemHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_HANDLE_FACADE = eINSTANCE.getItemHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IItem <em>ItemFacade</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_FACADE = eINSTANCE.getItemFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ItemHandle <em>ItemHandle</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_HANDLE = eINSTANCE.getItemHandle();

		/**
		 * The meta object literal for the '<em><b>ItemId</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM_HANDLE__ITEM_ID = eINSTANCE.getItemHandle_ItemId();

		/**
		 * The meta object literal for the '<em><b>StateId</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM_HANDLE__STATE_ID = eINSTANCE.getItemHandle_StateId();

		/**
		 * The meta object literal for the '<em><b>Immutable</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM_HANDLE__IMMUTABLE = eINSTANCE.getItemHandle_Immutable();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.Item <em>Item</em>}' EClass.
		 * @generated
		 */
		EClass ITEM = eINSTANCE.getItem();

		/**
		 * The meta object literal for the '<em><b>ContextId</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM__CONTEXT_ID = eINSTANCE.getItem_ContextId();

		/**
		 * The meta object literal for the '<em><b>Modified</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM__MODIFIED = eINSTANCE.getItem_Modified();

		/**
		 * The meta object literal for the '<em><b>ModifiedBy</b></em>' feature.
		 * @generated
		 */
		EReference ITEM__MODIFIED_BY = eINSTANCE.getItem_ModifiedBy();

		/**
		 * The meta object literal for the '<em><b>StringExtensions</b></em>' feature.
		 * @generated
		 */
		EReference ITEM__STRING_EXTENSIONS = eINSTANCE.getItem_StringExtensions();

		/**
		 * The meta object literal for the '<em><b>IntExtensions</b></em>' feature.
		 * @generated
		 */
		EReference ITEM__INT_EXTENSIONS = eINSTANCE.getItem_IntExtensions();

		/**
		 * The meta object literal for the '<em><b>BooleanExtensions</b></em>' feature.
		 * @generated
		 */
		EReference ITEM__BOOLEAN_EXTENSIONS = eINSTANCE.getItem_BooleanExtensions();

		/**
		 * The meta object literal for the '<em><b>TimestampExtensions</b></em>' feature.
		 * @generated
		 */
		EReference ITEM__TIMESTAMP_EXTENSIONS = eINSTANCE.getItem_TimestampExtensions();

		/**
		 * The meta object literal for the '<em><b>LongExtensions</b></em>' feature.
		 * @generated
		 */
		EReference ITEM__LONG_EXTENSIONS = eINSTANCE.getItem_LongExtensions();

		/**
		 * The meta object literal for the '<em><b>LargeStringExtensions</b></em>' feature.
		 * @generated
		 */
		EReference ITEM__LARGE_STRING_EXTENSIONS = eINSTANCE.getItem_LargeStringExtensions();

		/**
		 * The meta object literal for the '<em><b>MediumStringExtensions</b></em>' feature.
		 * @generated
		 */
		EReference ITEM__MEDIUM_STRING_EXTENSIONS = eINSTANCE.getItem_MediumStringExtensions();

		/**
		 * The meta object literal for the '<em><b>BigDecimalExtensions</b></em>' feature.
		 * @generated
		 */
		EReference ITEM__BIG_DECIMAL_EXTENSIONS = eINSTANCE.getItem_BigDecimalExtensions();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IManagedItemHandle <em>ManagedItemHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass MANAGED_ITEM_HANDLE_FACADE = eINSTANCE.getManagedItemHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IManagedItem <em>ManagedItemFacade</em>}' EClass.
		 * @generated
		 */
		EClass MANAGED_ITEM_FACADE = eINSTANCE.getManagedItemFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ManagedItemHandle <em>ManagedItemHandle</em>}' EClass.
		 * @generated
		 */
		EClass MANAGED_ITEM_HANDLE = eINSTANCE.getManagedItemHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ManagedItem <em>ManagedItem</em>}' EClass.
		 * @generated
		 */
		EClass MANAGED_ITEM = eINSTANCE.getManagedItem();

		/**
		 * The meta object literal for the '<em><b>RequestedStateId</b></em>' feature.
		 * @generated
		 */
		EAttribute MANAGED_ITEM__REQUESTED_STATE_ID = eINSTANCE.getManagedItem_RequestedStateId();

		/**
		 * The meta object literal for the '<em><b>RequestedModified</b></em>' feature.
		 * @generated
		 */
		EAttribute MANAGED_ITEM__REQUESTED_MODIFIED = eINSTANCE.getManagedItem_RequestedModified();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.ISimpleItemHandle <em>SimpleItemHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass SIMPLE_ITEM_HANDLE_FACADE = eINSTANCE.getSimpleItemHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.ISimpleItem <em>SimpleItemFacade</em>}' EClass.
		 * @generated
		 */
		EClass SIMPLE_ITEM_FACADE = eINSTANCE.getSimpleItemFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.SimpleItemHandle <em>SimpleItemHandle</em>}' EClass.
		 * @generated
		 */
		EClass SIMPLE_ITEM_HANDLE = eINSTANCE.getSimpleItemHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.SimpleItem <em>SimpleItem</em>}' EClass.
		 * @generated
		 */
		EClass SIMPLE_ITEM = eINSTANCE.getSimpleItem();

		/**
		 * The meta object literal for the '<em><b>Predecessor</b></em>' feature.
		 * @generated
		 */
		EAttribute SIMPLE_ITEM__PREDECESSOR = eINSTANCE.getSimpleItem_Predecessor();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IAuditableHandle <em>AuditableHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass AUDITABLE_HANDLE_FACADE = eINSTANCE.getAuditableHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IAuditable <em>AuditableFacade</em>}' EClass.
		 * @generated
		 */
		EClass AUDITABLE_FACADE = eINSTANCE.getAuditableFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.AuditableHandle <em>AuditableHandle</em>}' EClass.
		 * @generated
		 */
		EClass AUDITABLE_HANDLE = eINSTANCE.getAuditableHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.Auditable <em>Auditable</em>}' EClass.
		 * @generated
		 */
		EClass AUDITABLE = eINSTANCE.getAuditable();

		/**
		 * The meta object literal for the '<em><b>Predecessor</b></em>' feature.
		 * @generated
		 */
		EAttribute AUDITABLE__PREDECESSOR = eINSTANCE.getAuditable_Predecessor();

		/**
		 * The meta object literal for the '<em><b>MergePredecessor</b></em>' feature.
		 * @generated
		 */
		EAttribute AUDITABLE__MERGE_PREDECESSOR = eINSTANCE.getAuditable_MergePredecessor();

		/**
		 * The meta object literal for the '<em><b>WorkingCopyPredecessor</b></em>' feature.
		 * @generated
		 */
		EAttribute AUDITABLE__WORKING_COPY_PREDECESSOR = eINSTANCE.getAuditable_WorkingCopyPredecessor();

		/**
		 * The meta object literal for the '<em><b>WorkingCopyMergePredecessor</b></em>' feature.
		 * @generated
		 */
		EAttribute AUDITABLE__WORKING_COPY_MERGE_PREDECESSOR = eINSTANCE.getAuditable_WorkingCopyMergePredecessor();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IUnmanagedItem <em>UnmanagedItemFacade</em>}' EClass.
		 * @generated
		 */
		EClass UNMANAGED_ITEM_FACADE = eINSTANCE.getUnmanagedItemFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.UnmanagedItemHandle <em>UnmanagedItemHandle</em>}' EClass.
		 * @generated
		 */
		EClass UNMANAGED_ITEM_HANDLE = eINSTANCE.getUnmanagedItemHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.UnmanagedItem <em>UnmanagedItem</em>}' EClass.
		 * @generated
		 */
		EClass UNMANAGED_ITEM = eINSTANCE.getUnmanagedItem();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IConfigurationAwareItemHandle <em>ConfigurationAwareAuditableHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONFIGURATION_AWARE_AUDITABLE_HANDLE_FACADE = eINSTANCE.getConfigurationAwareAuditableHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IConfigurationAwareItem <em>ConfigurationAwareAuditableFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONFIGURATION_AWARE_AUDITABLE_FACADE = eINSTANCE.getConfigurationAwareAuditableFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ConfigurationAwareAuditableHandle <em>ConfigurationAwareAuditableHandle</em>}' EClass.
		 * @generated
		 */
		EClass CONFIGURATION_AWARE_AUDITABLE_HANDLE = eINSTANCE.getConfigurationAwareAuditableHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ConfigurationAwareAuditable <em>ConfigurationAwareAuditable</em>}' EClass.
		 * @generated
		 */
		EClass CONFIGURATION_AWARE_AUDITABLE = eINSTANCE.getConfigurationAwareAuditable();

		/**
		 * The meta object literal for the '<em><b>ChangeSetId</b></em>' feature.
		 * @generated
		 */
		EAttribute CONFIGURATION_AWARE_AUDITABLE__CHANGE_SET_ID = eINSTANCE.getConfigurationAwareAuditable_ChangeSetId();

		/**
		 * The meta object literal for the '<em><b>Internal</b></em>' feature.
		 * @generated
		 */
		EAttribute CONFIGURATION_AWARE_AUDITABLE__INTERNAL = eINSTANCE.getConfigurationAwareAuditable_Internal();

		/**
		 * The meta object literal for the '<em><b>Ignored</b></em>' feature.
		 * @generated
		 */
		EAttribute CONFIGURATION_AWARE_AUDITABLE__IGNORED = eINSTANCE.getConfigurationAwareAuditable_Ignored();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IHelper <em>HelperFacade</em>}' EClass.
		 * @generated
		 */
		EClass HELPER_FACADE = eINSTANCE.getHelperFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.Helper <em>Helper</em>}' EClass.
		 * @generated
		 */
		EClass HELPER = eINSTANCE.getHelper();

		/**
		 * The meta object literal for the '<em><b>InternalId</b></em>' feature.
		 * @generated
		 */
		EAttribute HELPER__INTERNAL_ID = eINSTANCE.getHelper_InternalId();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.Virtual <em>Virtual</em>}' EClass.
		 * @generated
		 */
		EClass VIRTUAL = eINSTANCE.getVirtual();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.StringExtensionEntry <em>StringExtensionEntry</em>}' EClass.
		 * @generated
		 */
		EClass STRING_EXTENSION_ENTRY = eINSTANCE.getStringExtensionEntry();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute STRING_EXTENSION_ENTRY__KEY = eINSTANCE.getStringExtensionEntry_Key();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' feature.
		 * @generated
		 */
		EAttribute STRING_EXTENSION_ENTRY__VALUE = eINSTANCE.getStringExtensionEntry_Value();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.IntExtensionEntry <em>IntExtensionEntry</em>}' EClass.
		 * @generated
		 */
		EClass INT_EXTENSION_ENTRY = eINSTANCE.getIntExtensionEntry();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute INT_EXTENSION_ENTRY__KEY = eINSTANCE.getIntExtensionEntry_Key();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' feature.
		 * @generated
		 */
		EAttribute INT_EXTENSION_ENTRY__VALUE = eINSTANCE.getIntExtensionEntry_Value();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.BooleanExtensionEntry <em>BooleanExtensionEntry</em>}' EClass.
		 * @generated
		 */
		EClass BOOLEAN_EXTENSION_ENTRY = eINSTANCE.getBooleanExtensionEntry();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute BOOLEAN_EXTENSION_ENTRY__KEY = eINSTANCE.getBooleanExtensionEntry_Key();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' feature.
		 * @generated
		 */
		EAttribute BOOLEAN_EXTENSION_ENTRY__VALUE = eINSTANCE.getBooleanExtensionEntry_Value();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.TimestampExtensionEntry <em>TimestampExtensionEntry</em>}' EClass.
		 * @generated
		 */
		EClass TIMESTAMP_EXTENSION_ENTRY = eINSTANCE.getTimestampExtensionEntry();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute TIMESTAMP_EXTENSION_ENTRY__KEY = eINSTANCE.getTimestampExtensionEntry_Key();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' feature.
		 * @generated
		 */
		EAttribute TIMESTAMP_EXTENSION_ENTRY__VALUE = eINSTANCE.getTimestampExtensionEntry_Value();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.LongExtensionEntry <em>LongExtensionEntry</em>}' EClass.
		 * @generated
		 */
		EClass LONG_EXTENSION_ENTRY = eINSTANCE.getLongExtensionEntry();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute LONG_EXTENSION_ENTRY__KEY = eINSTANCE.getLongExtensionEntry_Key();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' feature.
		 * @generated
		 */
		EAttribute LONG_EXTENSION_ENTRY__VALUE = eINSTANCE.getLongExtensionEntry_Value();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.LargeStringExtensionEntry <em>LargeStringExtensionEntry</em>}' EClass.
		 * @generated
		 */
		EClass LARGE_STRING_EXTENSION_ENTRY = eINSTANCE.getLargeStringExtensionEntry();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute LARGE_STRING_EXTENSION_ENTRY__KEY = eINSTANCE.getLargeStringExtensionEntry_Key();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' feature.
		 * @generated
		 */
		EAttribute LARGE_STRING_EXTENSION_ENTRY__VALUE = eINSTANCE.getLargeStringExtensionEntry_Value();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.MediumStringExtensionEntry <em>MediumStringExtensionEntry</em>}' EClass.
		 * @generated
		 */
		EClass MEDIUM_STRING_EXTENSION_ENTRY = eINSTANCE.getMediumStringExtensionEntry();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute MEDIUM_STRING_EXTENSION_ENTRY__KEY = eINSTANCE.getMediumStringExtensionEntry_Key();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' feature.
		 * @generated
		 */
		EAttribute MEDIUM_STRING_EXTENSION_ENTRY__VALUE = eINSTANCE.getMediumStringExtensionEntry_Value();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.BigDecimalExtensionEntry <em>BigDecimalExtensionEntry</em>}' EClass.
		 * @generated
		 */
		EClass BIG_DECIMAL_EXTENSION_ENTRY = eINSTANCE.getBigDecimalExtensionEntry();

		/**
		 * The meta object literal for the '<em><b>Key</b></em>' feature.
		 * @generated
		 */
		EAttribute BIG_DECIMAL_EXTENSION_ENTRY__KEY = eINSTANCE.getBigDecimalExtensionEntry_Key();

		/**
		 * The meta object literal for the '<em><b>Value</b></em>' feature.
		 * @generated
		 */
		EAttribute BIG_DECIMAL_EXTENSION_ENTRY__VALUE = eINSTANCE.getBigDecimalExtensionEntry_Value();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ContributorHandle <em>ContributorHandle</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_HANDLE = eINSTANCE.getContributorHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.Contributor <em>Contributor</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR = eINSTANCE.getContributor();

		/**
		 * The meta object literal for the '<em><b>UserId</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR__USER_ID = eINSTANCE.getContributor_UserId();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR__NAME = eINSTANCE.getContributor_Name();

		/**
		 * The meta object literal for the '<em><b>EmailAddress</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR__EMAIL_ADDRESS = eINSTANCE.getContributor_EmailAddress();

		/**
		 * The meta object literal for the '<em><b>Archived</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR__ARCHIVED = eINSTANCE.getContributor_Archived();

		/**
		 * The meta object literal for the '<em><b>Details</b></em>' feature.
		 * @generated
		 */
		EReference CONTRIBUTOR__DETAILS = eINSTANCE.getContributor_Details();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IContributorHandle <em>ContributorHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_HANDLE_FACADE = eINSTANCE.getContributorHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IContributor <em>ContributorFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_FACADE = eINSTANCE.getContributorFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ContributorUserId <em>ContributorUserId</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_USER_ID = eINSTANCE.getContributorUserId();

		/**
		 * The meta object literal for the '<em><b>UserId</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR_USER_ID__USER_ID = eINSTANCE.getContributorUserId_UserId();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IContributorUserId <em>ContributorUserIdFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_USER_ID_FACADE = eINSTANCE.getContributorUserIdFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ContributorIdentity <em>ContributorIdentity</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_IDENTITY = eINSTANCE.getContributorIdentity();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR_IDENTITY__ID = eINSTANCE.getContributorIdentity_Id();

		/**
		 * The meta object literal for the '<em><b>StateId</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR_IDENTITY__STATE_ID = eINSTANCE.getContributorIdentity_StateId();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IContributorIdentity <em>ContributorIdentityFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_IDENTITY_FACADE = eINSTANCE.getContributorIdentityFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ContributorRecordHandle <em>ContributorRecordHandle</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_RECORD_HANDLE = eINSTANCE.getContributorRecordHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ContributorRecord <em>ContributorRecord</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_RECORD = eINSTANCE.getContributorRecord();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR_RECORD__NAME = eINSTANCE.getContributorRecord_Name();

		/**
		 * The meta object literal for the '<em><b>EmailAddress</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR_RECORD__EMAIL_ADDRESS = eINSTANCE.getContributorRecord_EmailAddress();

		/**
		 * The meta object literal for the '<em><b>Archived</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR_RECORD__ARCHIVED = eINSTANCE.getContributorRecord_Archived();

		/**
		 * The meta object literal for the '<em><b>Details</b></em>' feature.
		 * @generated
		 */
		EReference CONTRIBUTOR_RECORD__DETAILS = eINSTANCE.getContributorRecord_Details();

		/**
		 * The meta object literal for the '<em><b>UserIds</b></em>' feature.
		 * @generated
		 */
		EReference CONTRIBUTOR_RECORD__USER_IDS = eINSTANCE.getContributorRecord_UserIds();

		/**
		 * The meta object literal for the '<em><b>Identities</b></em>' feature.
		 * @generated
		 */
		EReference CONTRIBUTOR_RECORD__IDENTITIES = eINSTANCE.getContributorRecord_Identities();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IContributorRecordHandle <em>ContributorRecordHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_RECORD_HANDLE_FACADE = eINSTANCE.getContributorRecordHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IContributorRecord <em>ContributorRecordFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_RECORD_FACADE = eINSTANCE.getContributorRecordFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ContributorDetailsHandle <em>ContributorDetailsHandle</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_DETAILS_HANDLE = eINSTANCE.getContributorDetailsHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ContributorDetails <em>ContributorDetails</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_DETAILS = eINSTANCE.getContributorDetails();

		/**
		 * The meta object literal for the '<em><b>Photo</b></em>' feature.
		 * @generated
		 */
		EReference CONTRIBUTOR_DETAILS__PHOTO = eINSTANCE.getContributorDetails_Photo();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IContributorDetailsHandle <em>ContributorDetailsHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_DETAILS_HANDLE_FACADE = eINSTANCE.getContributorDetailsHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IContributorDetails <em>ContributorDetailsFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_DETAILS_FACADE = eINSTANCE.getContributorDetailsFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.Content <em>Content</em>}' EClass.
		 * @generated
		 */
		EClass CONTENT = eINSTANCE.getContent();

		/**
		 * The meta object literal for the '<em><b>ContentId</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTENT__CONTENT_ID = eINSTANCE.getContent_ContentId();

		/**
		 * The meta object literal for the '<em><b>ContentType</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTENT__CONTENT_TYPE = eINSTANCE.getContent_ContentType();

		/**
		 * The meta object literal for the '<em><b>CharacterEncoding</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTENT__CHARACTER_ENCODING = eINSTANCE.getContent_CharacterEncoding();

		/**
		 * The meta object literal for the '<em><b>ContentLength</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTENT__CONTENT_LENGTH = eINSTANCE.getContent_ContentLength();

		/**
		 * The meta object literal for the '<em><b>RawLength</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTENT__RAW_LENGTH = eINSTANCE.getContent_RawLength();

		/**
		 * The meta object literal for the '<em><b>Checksum</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTENT__CHECKSUM = eINSTANCE.getContent_Checksum();

		/**
		 * The meta object literal for the '<em><b>LineDelimiter</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTENT__LINE_DELIMITER = eINSTANCE.getContent_LineDelimiter();

		/**
		 * The meta object literal for the '<em><b>LineDelimiterCount</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTENT__LINE_DELIMITER_COUNT = eINSTANCE.getContent_LineDelimiterCount();

		/**
		 * The meta object literal for the '<em><b>DeltaPredecessor</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTENT__DELTA_PREDECESSOR = eINSTANCE.getContent_DeltaPredecessor();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IContent <em>ContentFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONTENT_FACADE = eINSTANCE.getContentFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ChangeEventHandle <em>ChangeEventHandle</em>}' EClass.
		 * @generated
		 */
		EClass CHANGE_EVENT_HANDLE = eINSTANCE.getChangeEventHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ChangeEvent <em>ChangeEvent</em>}' EClass.
		 * @generated
		 */
		EClass CHANGE_EVENT = eINSTANCE.getChangeEvent();

		/**
		 * The meta object literal for the '<em><b>EventCategory</b></em>' feature.
		 * @generated
		 */
		EAttribute CHANGE_EVENT__EVENT_CATEGORY = eINSTANCE.getChangeEvent_EventCategory();

		/**
		 * The meta object literal for the '<em><b>Item</b></em>' feature.
		 * @generated
		 */
		EReference CHANGE_EVENT__ITEM = eINSTANCE.getChangeEvent_Item();

		/**
		 * The meta object literal for the '<em><b>EventTitle</b></em>' feature.
		 * @generated
		 */
		EAttribute CHANGE_EVENT__EVENT_TITLE = eINSTANCE.getChangeEvent_EventTitle();

		/**
		 * The meta object literal for the '<em><b>EventDescription</b></em>' feature.
		 * @generated
		 */
		EAttribute CHANGE_EVENT__EVENT_DESCRIPTION = eINSTANCE.getChangeEvent_EventDescription();

		/**
		 * The meta object literal for the '<em><b>EventAuthor</b></em>' feature.
		 * @generated
		 */
		EReference CHANGE_EVENT__EVENT_AUTHOR = eINSTANCE.getChangeEvent_EventAuthor();

		/**
		 * The meta object literal for the '<em><b>EventProcessArea</b></em>' feature.
		 * @generated
		 */
		EReference CHANGE_EVENT__EVENT_PROCESS_AREA = eINSTANCE.getChangeEvent_EventProcessArea();

		/**
		 * The meta object literal for the '<em><b>EventTime</b></em>' feature.
		 * @generated
		 */
		EAttribute CHANGE_EVENT__EVENT_TIME = eINSTANCE.getChangeEvent_EventTime();

		/**
		 * The meta object literal for the '<em><b>Expiration</b></em>' feature.
		 * @generated
		 */
		EAttribute CHANGE_EVENT__EXPIRATION = eINSTANCE.getChangeEvent_Expiration();

		/**
		 * The meta object literal for the '<em><b>OwnerNamespace</b></em>' feature.
		 * @generated
		 */
		EAttribute CHANGE_EVENT__OWNER_NAMESPACE = eINSTANCE.getChangeEvent_OwnerNamespace();

		/**
		 * The meta object literal for the '<em><b>Contributors</b></em>' feature.
		 * @generated
		 */
		EReference CHANGE_EVENT__CONTRIBUTORS = eINSTANCE.getChangeEvent_Contributors();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IChangeEventHandle <em>ChangeEventHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass CHANGE_EVENT_HANDLE_FACADE = eINSTANCE.getChangeEventHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IChangeEvent <em>ChangeEventFacade</em>}' EClass.
		 * @generated
		 */
		EClass CHANGE_EVENT_FACADE = eINSTANCE.getChangeEventFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.RepositoryRootHandle <em>RepositoryRootHandle</em>}' EClass.
		 * @generated
		 */
		EClass REPOSITORY_ROOT_HANDLE = eINSTANCE.getRepositoryRootHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.RepositoryRoot <em>RepositoryRoot</em>}' EClass.
		 * @generated
		 */
		EClass REPOSITORY_ROOT = eINSTANCE.getRepositoryRoot();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' feature.
		 * @generated
		 */
		EAttribute REPOSITORY_ROOT__NAME = eINSTANCE.getRepositoryRoot_Name();

		/**
		 * The meta object literal for the '<em><b>ResetRequired</b></em>' feature.
		 * @generated
		 */
		EAttribute REPOSITORY_ROOT__RESET_REQUIRED = eINSTANCE.getRepositoryRoot_ResetRequired();

		/**
		 * The meta object literal for the '<em><b>LicenseState</b></em>' feature.
		 * @generated
		 */
		EAttribute REPOSITORY_ROOT__LICENSE_STATE = eINSTANCE.getRepositoryRoot_LicenseState();

		/**
		 * The meta object literal for the '<em><b>Mode</b></em>' feature.
		 * @generated
		 */
		EAttribute REPOSITORY_ROOT__MODE = eINSTANCE.getRepositoryRoot_Mode();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IRepositoryRoot <em>RepositoryRootFacade</em>}' EClass.
		 * @generated
		 */
		EClass REPOSITORY_ROOT_FACADE = eINSTANCE.getRepositoryRootFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ServerVersionRecordHandle <em>ServerVersionRecordHandle</em>}' EClass.
		 * @generated
		 */
		EClass SERVER_VERSION_RECORD_HANDLE = eINSTANCE.getServerVersionRecordHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ServerVersionRecord <em>ServerVersionRecord</em>}' EClass.
		 * @generated
		 */
		EClass SERVER_VERSION_RECORD = eINSTANCE.getServerVersionRecord();

		/**
		 * The meta object literal for the '<em><b>VerticalId</b></em>' feature.
		 * @generated
		 */
		EAttribute SERVER_VERSION_RECORD__VERTICAL_ID = eINSTANCE.getServerVersionRecord_VerticalId();

		/**
		 * The meta object literal for the '<em><b>VerticalVersion</b></em>' feature.
		 * @generated
		 */
		EAttribute SERVER_VERSION_RECORD__VERTICAL_VERSION = eINSTANCE.getServerVersionRecord_VerticalVersion();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.JPIMappingHandle <em>JPIMappingHandle</em>}' EClass.
		 * @generated
		 */
		EClass JPI_MAPPING_HANDLE = eINSTANCE.getJPIMappingHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.JPIMapping <em>JPIMapping</em>}' EClass.
		 * @generated
		 */
		EClass JPI_MAPPING = eINSTANCE.getJPIMapping();

		/**
		 * The meta object literal for the '<em><b>Url</b></em>' feature.
		 * @generated
		 */
		EAttribute JPI_MAPPING__URL = eINSTANCE.getJPIMapping_Url();

		/**
		 * The meta object literal for the '<em><b>Jpi</b></em>' feature.
		 * @generated
		 */
		EAttribute JPI_MAPPING__JPI = eINSTANCE.getJPIMapping_Jpi();

		/**
		 * The meta object literal for the '<em><b>MappingEventId</b></em>' feature.
		 * @generated
		 */
		EAttribute JPI_MAPPING__MAPPING_EVENT_ID = eINSTANCE.getJPIMapping_MappingEventId();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.URLChangeEvent <em>URLChangeEvent</em>}' EClass.
		 * @generated
		 */
		EClass URL_CHANGE_EVENT = eINSTANCE.getURLChangeEvent();

		/**
		 * The meta object literal for the '<em><b>OldURL</b></em>' feature.
		 * @generated
		 */
		EAttribute URL_CHANGE_EVENT__OLD_URL = eINSTANCE.getURLChangeEvent_OldURL();

		/**
		 * The meta object literal for the '<em><b>NewURL</b></em>' feature.
		 * @generated
		 */
		EAttribute URL_CHANGE_EVENT__NEW_URL = eINSTANCE.getURLChangeEvent_NewURL();

		/**
		 * The meta object literal for the '<em><b>Derived</b></em>' feature.
		 * @generated
		 */
		EAttribute URL_CHANGE_EVENT__DERIVED = eINSTANCE.getURLChangeEvent_Derived();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.MappingEventHandle <em>MappingEventHandle</em>}' EClass.
		 * @generated
		 */
		EClass MAPPING_EVENT_HANDLE = eINSTANCE.getMappingEventHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.MappingEvent <em>MappingEvent</em>}' EClass.
		 * @generated
		 */
		EClass MAPPING_EVENT = eINSTANCE.getMappingEvent();

		/**
		 * The meta object literal for the '<em><b>URLChanges</b></em>' feature.
		 * @generated
		 */
		EReference MAPPING_EVENT__U_RL_CHANGES = eINSTANCE.getMappingEvent_URLChanges();

		/**
		 * The meta object literal for the '<em><b>AppRenameStatus</b></em>' feature.
		 * @generated
		 */
		EAttribute MAPPING_EVENT__APP_RENAME_STATUS = eINSTANCE.getMappingEvent_AppRenameStatus();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ContributorGroupHandle <em>ContributorGroupHandle</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_GROUP_HANDLE = eINSTANCE.getContributorGroupHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ContributorGroup <em>ContributorGroup</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_GROUP = eINSTANCE.getContributorGroup();

		/**
		 * The meta object literal for the '<em><b>InternalName</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR_GROUP__INTERNAL_NAME = eINSTANCE.getContributorGroup_InternalName();

		/**
		 * The meta object literal for the '<em><b>Summary</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR_GROUP__SUMMARY = eINSTANCE.getContributorGroup_Summary();

		/**
		 * The meta object literal for the '<em><b>Description</b></em>' feature.
		 * @generated
		 */
		EAttribute CONTRIBUTOR_GROUP__DESCRIPTION = eINSTANCE.getContributorGroup_Description();

		/**
		 * The meta object literal for the '<em><b>Contributors</b></em>' feature.
		 * @generated
		 */
		EReference CONTRIBUTOR_GROUP__CONTRIBUTORS = eINSTANCE.getContributorGroup_Contributors();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IContributorGroup <em>ContributorGroupFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONTRIBUTOR_GROUP_FACADE = eINSTANCE.getContributorGroupFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.LicenseTypeHandle <em>LicenseTypeHandle</em>}' EClass.
		 * @generated
		 */
		EClass LICENSE_TYPE_HANDLE = eINSTANCE.getLicenseTypeHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.LicenseType <em>LicenseType</em>}' EClass.
		 * @generated
		 */
		EClass LICENSE_TYPE = eINSTANCE.getLicenseType();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.LicenseAssignmentHandle <em>LicenseAssignmentHandle</em>}' EClass.
		 * @generated
		 */
		EClass LICENSE_ASSIGNMENT_HANDLE = eINSTANCE.getLicenseAssignmentHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.LicenseAssignment <em>LicenseAssignment</em>}' EClass.
		 * @generated
		 */
		EClass LICENSE_ASSIGNMENT = eINSTANCE.getLicenseAssignment();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.LicenseKeyHandle <em>LicenseKeyHandle</em>}' EClass.
		 * @generated
		 */
		EClass LICENSE_KEY_HANDLE = eINSTANCE.getLicenseKeyHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.LicenseKey <em>LicenseKey</em>}' EClass.
		 * @generated
		 */
		EClass LICENSE_KEY = eINSTANCE.getLicenseKey();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.OAuthConsumerRegistrationHandle <em>OAuthConsumerRegistrationHandle</em>}' EClass.
		 * @generated
		 */
		EClass O_AUTH_CONSUMER_REGISTRATION_HANDLE = eINSTANCE.getOAuthConsumerRegistrationHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.OAuthConsumerRegistration <em>OAuthConsumerRegistration</em>}' EClass.
		 * @generated
		 */
		EClass O_AUTH_CONSUMER_REGISTRATION = eINSTANCE.getOAuthConsumerRegistration();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' feature.
		 * @generated
		 */
		EAttribute O_AUTH_CONSUMER_REGISTRATION__NAME = eINSTANCE.getOAuthConsumerRegistration_Name();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IConfigurationAwareItemHandle <em>ConfigurationAwareSimpleItemHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONFIGURATION_AWARE_SIMPLE_ITEM_HANDLE_FACADE = eINSTANCE.getConfigurationAwareSimpleItemHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ConfigurationAwareSimpleItemHandle <em>ConfigurationAwareSimpleItemHandle</em>}' EClass.
		 * @generated
		 */
		EClass CONFIGURATION_AWARE_SIMPLE_ITEM_HANDLE = eINSTANCE.getConfigurationAwareSimpleItemHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ConfigurationAwareSimpleItem <em>ConfigurationAwareSimpleItem</em>}' EClass.
		 * @generated
		 */
		EClass CONFIGURATION_AWARE_SIMPLE_ITEM = eINSTANCE.getConfigurationAwareSimpleItem();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.DataField <em>DataField</em>}' EClass.
		 * @generated
		 */
		EClass DATA_FIELD = eINSTANCE.getDataField();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' feature.
		 * @generated
		 */
		EAttribute DATA_FIELD__NAME = eINSTANCE.getDataField_Name();

		/**
		 * The meta object literal for the '<em><b>FieldType</b></em>' feature.
		 * @generated
		 */
		EAttribute DATA_FIELD__FIELD_TYPE = eINSTANCE.getDataField_FieldType();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ExternalUserStatus <em>ExternalUserStatus</em>}' EClass.
		 * @generated
		 */
		EClass EXTERNAL_USER_STATUS = eINSTANCE.getExternalUserStatus();

		/**
		 * The meta object literal for the '<em><b>Valid</b></em>' feature.
		 * @generated
		 */
		EAttribute EXTERNAL_USER_STATUS__VALID = eINSTANCE.getExternalUserStatus_Valid();

		/**
		 * The meta object literal for the '<em><b>Message</b></em>' feature.
		 * @generated
		 */
		EAttribute EXTERNAL_USER_STATUS__MESSAGE = eINSTANCE.getExternalUserStatus_Message();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ExternalUser <em>ExternalUser</em>}' EClass.
		 * @generated
		 */
		EClass EXTERNAL_USER = eINSTANCE.getExternalUser();

		/**
		 * The meta object literal for the '<em><b>UserIds</b></em>' feature.
		 * @generated
		 */
		EAttribute EXTERNAL_USER__USER_IDS = eINSTANCE.getExternalUser_UserIds();

		/**
		 * The meta object literal for the '<em><b>FullNames</b></em>' feature.
		 * @generated
		 */
		EAttribute EXTERNAL_USER__FULL_NAMES = eINSTANCE.getExternalUser_FullNames();

		/**
		 * The meta object literal for the '<em><b>EmailAddresses</b></em>' feature.
		 * @generated
		 */
		EAttribute EXTERNAL_USER__EMAIL_ADDRESSES = eINSTANCE.getExternalUser_EmailAddresses();

		/**
		 * The meta object literal for the '<em><b>Status</b></em>' feature.
		 * @generated
		 */
		EReference EXTERNAL_USER__STATUS = eINSTANCE.getExternalUser_Status();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ServerDescription <em>ServerDescription</em>}' EClass.
		 * @generated
		 */
		EClass SERVER_DESCRIPTION = eINSTANCE.getServerDescription();

		/**
		 * The meta object literal for the '<em><b>PackageDescriptions</b></em>' feature.
		 * @generated
		 */
		EReference SERVER_DESCRIPTION__PACKAGE_DESCRIPTIONS = eINSTANCE.getServerDescription_PackageDescriptions();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.PackageDescription <em>PackageDescription</em>}' EClass.
		 * @generated
		 */
		EClass PACKAGE_DESCRIPTION = eINSTANCE.getPackageDescription();

		/**
		 * The meta object literal for the '<em><b>NsURI</b></em>' feature.
		 * @generated
		 */
		EAttribute PACKAGE_DESCRIPTION__NS_URI = eINSTANCE.getPackageDescription_NsURI();

		/**
		 * The meta object literal for the '<em><b>JavaURI</b></em>' feature.
		 * @generated
		 */
		EAttribute PACKAGE_DESCRIPTION__JAVA_URI = eINSTANCE.getPackageDescription_JavaURI();

		/**
		 * The meta object literal for the '<em><b>Version</b></em>' feature.
		 * @generated
		 */
		EAttribute PACKAGE_DESCRIPTION__VERSION = eINSTANCE.getPackageDescription_Version();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.DBTableSizeDTO <em>DBTableSizeDTO</em>}' EClass.
		 * @generated
		 */
		EClass DB_TABLE_SIZE_DTO = eINSTANCE.getDBTableSizeDTO();

		/**
		 * The meta object literal for the '<em><b>Component</b></em>' feature.
		 * @generated
		 */
		EAttribute DB_TABLE_SIZE_DTO__COMPONENT = eINSTANCE.getDBTableSizeDTO_Component();

		/**
		 * The meta object literal for the '<em><b>TypeName</b></em>' feature.
		 * @generated
		 */
		EAttribute DB_TABLE_SIZE_DTO__TYPE_NAME = eINSTANCE.getDBTableSizeDTO_TypeName();

		/**
		 * The meta object literal for the '<em><b>ItemCount</b></em>' feature.
		 * @generated
		 */
		EAttribute DB_TABLE_SIZE_DTO__ITEM_COUNT = eINSTANCE.getDBTableSizeDTO_ItemCount();

		/**
		 * The meta object literal for the '<em><b>StateCount</b></em>' feature.
		 * @generated
		 */
		EAttribute DB_TABLE_SIZE_DTO__STATE_COUNT = eINSTANCE.getDBTableSizeDTO_StateCount();

		/**
		 * The meta object literal for the '<em><b>ContentSize</b></em>' feature.
		 * @generated
		 */
		EAttribute DB_TABLE_SIZE_DTO__CONTENT_SIZE = eINSTANCE.getDBTableSizeDTO_ContentSize();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ExternalUsersDTO <em>ExternalUsersDTO</em>}' EClass.
		 * @generated
		 */
		EClass EXTERNAL_USERS_DTO = eINSTANCE.getExternalUsersDTO();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.FetchUserDTO <em>FetchUserDTO</em>}' EClass.
		 * @generated
		 */
		EClass FETCH_USER_DTO = eINSTANCE.getFetchUserDTO();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.UsedLicenseInfoDTO <em>UsedLicenseInfoDTO</em>}' EClass.
		 * @generated
		 */
		EClass USED_LICENSE_INFO_DTO = eINSTANCE.getUsedLicenseInfoDTO();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ExternalRegistryConfigurationDTO <em>ExternalRegistryConfigurationDTO</em>}' EClass.
		 * @generated
		 */
		EClass EXTERNAL_REGISTRY_CONFIGURATION_DTO = eINSTANCE.getExternalRegistryConfigurationDTO();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.LicenseTypeDTO <em>LicenseTypeDTO</em>}' EClass.
		 * @generated
		 */
		EClass LICENSE_TYPE_DTO = eINSTANCE.getLicenseTypeDTO();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.OAuthServiceProviderInfo <em>OAuthServiceProviderInfo</em>}' EClass.
		 * @generated
		 */
		EClass O_AUTH_SERVICE_PROVIDER_INFO = eINSTANCE.getOAuthServiceProviderInfo();

		/**
		 * The meta object literal for the '<em><b>Realm</b></em>' feature.
		 * @generated
		 */
		EAttribute O_AUTH_SERVICE_PROVIDER_INFO__REALM = eINSTANCE.getOAuthServiceProviderInfo_Realm();

		/**
		 * The meta object literal for the '<em><b>ConsumerKey</b></em>' feature.
		 * @generated
		 */
		EAttribute O_AUTH_SERVICE_PROVIDER_INFO__CONSUMER_KEY = eINSTANCE.getOAuthServiceProviderInfo_ConsumerKey();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.Scored <em>Scored</em>}' EClass.
		 * @generated
		 */
		EClass SCORED = eINSTANCE.getScored();

		/**
		 * The meta object literal for the '<em><b>Item</b></em>' feature.
		 * @generated
		 */
		EReference SCORED__ITEM = eINSTANCE.getScored_Item();

		/**
		 * The meta object literal for the '<em><b>Score</b></em>' feature.
		 * @generated
		 */
		EAttribute SCORED__SCORE = eINSTANCE.getScored_Score();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.FetchResult <em>FetchResult</em>}' EClass.
		 * @generated
		 */
		EClass FETCH_RESULT = eINSTANCE.getFetchResult();

		/**
		 * The meta object literal for the '<em><b>RetrievedItems</b></em>' feature.
		 * @generated
		 */
		EReference FETCH_RESULT__RETRIEVED_ITEMS = eINSTANCE.getFetchResult_RetrievedItems();

		/**
		 * The meta object literal for the '<em><b>NotFoundItems</b></em>' feature.
		 * @generated
		 */
		EReference FETCH_RESULT__NOT_FOUND_ITEMS = eINSTANCE.getFetchResult_NotFoundItems();

		/**
		 * The meta object literal for the '<em><b>PermissionDeniedItems</b></em>' feature.
		 * @generated
		 */
		EReference FETCH_RESULT__PERMISSION_DENIED_ITEMS = eINSTANCE.getFetchResult_PermissionDeniedItems();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.IFetchResult <em>FetchResultFacade</em>}' EClass.
		 * @generated
		 */
		EClass FETCH_RESULT_FACADE = eINSTANCE.getFetchResultFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.QueryPage <em>QueryPage</em>}' EClass.
		 * @generated
		 */
		EClass QUERY_PAGE = eINSTANCE.getQueryPage();

		/**
		 * The meta object literal for the '<em><b>Token</b></em>' feature.
		 * @generated
		 */
		EAttribute QUERY_PAGE__TOKEN = eINSTANCE.getQueryPage_Token();

		/**
		 * The meta object literal for the '<em><b>StartPosition</b></em>' feature.
		 * @generated
		 */
		EAttribute QUERY_PAGE__START_POSITION = eINSTANCE.getQueryPage_StartPosition();

		/**
		 * The meta object literal for the '<em><b>Size</b></em>' feature.
		 * @generated
		 */
		EAttribute QUERY_PAGE__SIZE = eINSTANCE.getQueryPage_Size();

		/**
		 * The meta object literal for the '<em><b>ResultSize</b></em>' feature.
		 * @generated
		 */
		EAttribute QUERY_PAGE__RESULT_SIZE = eINSTANCE.getQueryPage_ResultSize();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.IQueryPage <em>QueryPageFacade</em>}' EClass.
		 * @generated
		 */
		EClass QUERY_PAGE_FACADE = eINSTANCE.getQueryPageFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.ItemQueryPage <em>ItemQueryPage</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_QUERY_PAGE = eINSTANCE.getItemQueryPage();

		/**
		 * The meta object literal for the '<em><b>ItemHandles</b></em>' feature.
		 * @generated
		 */
		EReference ITEM_QUERY_PAGE__ITEM_HANDLES = eINSTANCE.getItemQueryPage_ItemHandles();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.IItemQueryPage <em>ItemQueryPageFacade</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_QUERY_PAGE_FACADE = eINSTANCE.getItemQueryPageFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.DataQueryPage <em>DataQueryPage</em>}' EClass.
		 * @generated
		 */
		EClass DATA_QUERY_PAGE = eINSTANCE.getDataQueryPage();

		/**
		 * The meta object literal for the '<em><b>Rows</b></em>' feature.
		 * @generated
		 */
		EAttribute DATA_QUERY_PAGE__ROWS = eINSTANCE.getDataQueryPage_Rows();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.IDataQueryPage <em>DataQueryPageFacade</em>}' EClass.
		 * @generated
		 */
		EClass DATA_QUERY_PAGE_FACADE = eINSTANCE.getDataQueryPageFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.TextQueryPage <em>TextQueryPage</em>}' EClass.
		 * @generated
		 */
		EClass TEXT_QUERY_PAGE = eINSTANCE.getTextQueryPage();

		/**
		 * The meta object literal for the '<em><b>ScoredResults</b></em>' feature.
		 * @generated
		 */
		EReference TEXT_QUERY_PAGE__SCORED_RESULTS = eINSTANCE.getTextQueryPage_ScoredResults();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.query.ITextQueryPage <em>TextQueryPageFacade</em>}' EClass.
		 * @generated
		 */
		EClass TEXT_QUERY_PAGE_FACADE = eINSTANCE.getTextQueryPageFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.AppRenameStatus <em>AppRenameStatus</em>}' EEnum.
		 * @generated
		 */
		EEnum APP_RENAME_STATUS = eINSTANCE.getAppRenameStatus();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.PLEEnablementState <em>PLEEnablementState</em>}' EEnum.
		 * @generated
		 */
		EEnum PLE_ENABLEMENT_STATE = eINSTANCE.getPLEEnablementState();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.model.OAuthSecretType <em>OAuthSecretType</em>}' EEnum.
		 * @generated
		 */
		EEnum O_AUTH_SECRET_TYPE = eINSTANCE.getOAuthSecretType();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.LineDelimiter <em>LineDelimiter</em>}' EDataType.
		 * @generated
		 */
		EDataType LINE_DELIMITER = eINSTANCE.getLineDelimiter();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.common.UUID <em>UUID</em>}' EDataType.
		 * @generated
		 */
		EDataType UUID = eINSTANCE.getUUID();

		/**
		 * The meta object literal for the '{@link java.sql.Timestamp <em>Timestamp</em>}' EDataType.
		 * @generated
		 */
		EDataType TIMESTAMP = eINSTANCE.getTimestamp();
	}

} //RepositoryPackage
