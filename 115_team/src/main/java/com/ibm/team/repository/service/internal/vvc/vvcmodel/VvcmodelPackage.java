package com.ibm.team.repository.service.internal.vvc.vvcmodel;

import com.ibm.team.repository.service.internal.vvc.vvcmodel.impl.VvcmodelPackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see VvcmodelFactory
 * @generated
 */
public interface VvcmodelPackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "vvcmodel"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "com.ibm.team.vvc"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "vvcmodel"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	VvcmodelPackage eINSTANCE = VvcmodelPackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration <em>Configuration</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION = 0;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__ID = 17;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__NAME = 18;

	/**
	 * The feature id for the '<em><b>Description</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__DESCRIPTION = 19;

	/**
	 * The feature id for the '<em><b>Parent</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__PARENT = 20;

	/**
	 * The feature id for the '<em><b>CreationTime</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__CREATION_TIME = 21;

	/**
	 * The feature id for the '<em><b>Type</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__TYPE = 22;

	/**
	 * The feature id for the '<em><b>Archived</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__ARCHIVED = 23;

	/**
	 * The feature id for the '<em><b>Dependents</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__DEPENDENTS = 24;

	/**
	 * The feature id for the '<em><b>Context</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__CONTEXT = 25;

	/**
	 * The feature id for the '<em><b>Component</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__COMPONENT = 26;

	/**
	 * The feature id for the '<em><b>Creator</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__CREATOR = 27;

	/**
	 * The feature id for the '<em><b>ChangeSet</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__CHANGE_SET = 28;

	/**
	 * The feature id for the '<em><b>Subconfigurations</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION__SUBCONFIGURATIONS = 29;

	/**
	 * The number of structural features of the '<em>Configuration</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_FEATURE_COUNT = 30;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle <em>ConfigurationHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_HANDLE = 1;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ConfigurationHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.vvc.model.IConfigurationHandle <em>ConfigurationHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_HANDLE_FACADE = 2;

	/**
	 * The number of structural features of the '<em>ConfigurationHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.vvc.model.IConfiguration <em>ConfigurationFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_FACADE = 3;

	/**
	 * The number of structural features of the '<em>ConfigurationFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.Version <em>Version</em>}' class.
	 * @generated
	 * @ordered
	 */
	int VERSION = 4;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>Configuration</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__CONFIGURATION = 17;

	/**
	 * The feature id for the '<em><b>Concept</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__CONCEPT = 18;

	/**
	 * The feature id for the '<em><b>Version</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__VERSION = 19;

	/**
	 * The feature id for the '<em><b>Storage</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__STORAGE = 20;

	/**
	 * The feature id for the '<em><b>Current</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__CURRENT = 21;

	/**
	 * The feature id for the '<em><b>Deleted</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__DELETED = 22;

	/**
	 * The feature id for the '<em><b>Unreferenced</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__UNREFERENCED = 23;

	/**
	 * The feature id for the '<em><b>CreationTime</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__CREATION_TIME = 24;

	/**
	 * The feature id for the '<em><b>Internal</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__INTERNAL = 25;

	/**
	 * The feature id for the '<em><b>ChangeSet</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__CHANGE_SET = 26;

	/**
	 * The feature id for the '<em><b>Creator</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__CREATOR = 27;

	/**
	 * The feature id for the '<em><b>PreviousVersion</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__PREVIOUS_VERSION = 28;

	/**
	 * The feature id for the '<em><b>Ignored</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__IGNORED = 29;

	/**
	 * The feature id for the '<em><b>PreviousMergeVersion</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int VERSION__PREVIOUS_MERGE_VERSION = 30;

	/**
	 * The feature id for the '<em><b>CurrentUuid</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION__CURRENT_UUID = 31;

	/**
	 * The number of structural features of the '<em>Version</em>' class.
	 * @generated
	 * @ordered
	 */
	int VERSION_FEATURE_COUNT = 32;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle <em>VersionHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int VERSION_HANDLE = 5;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int VERSION_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>VersionHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int VERSION_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.Component <em>Component</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT = 6;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>MergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__MERGE_PREDECESSOR = 17;

	/**
	 * The feature id for the '<em><b>WorkingCopyPredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__WORKING_COPY_PREDECESSOR = 18;

	/**
	 * The feature id for the '<em><b>WorkingCopyMergePredecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__WORKING_COPY_MERGE_PREDECESSOR = 19;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__ID = 20;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__NAME = 21;

	/**
	 * The feature id for the '<em><b>Description</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__DESCRIPTION = 22;

	/**
	 * The feature id for the '<em><b>ProjectAreaId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__PROJECT_AREA_ID = 23;

	/**
	 * The feature id for the '<em><b>Archived</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__ARCHIVED = 24;

	/**
	 * The feature id for the '<em><b>FirstRootStream</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT__FIRST_ROOT_STREAM = 25;

	/**
	 * The number of structural features of the '<em>Component</em>' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_FEATURE_COUNT = 26;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle <em>ComponentHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_HANDLE = 7;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ComponentHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.vvc.model.IComponentHandle <em>ComponentHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_HANDLE_FACADE = 8;

	/**
	 * The number of structural features of the '<em>ComponentHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.vvc.model.IComponent <em>ComponentFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_FACADE = 9;

	/**
	 * The number of structural features of the '<em>ComponentFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet <em>ChangeSet</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET = 10;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__ID = 17;

	/**
	 * The feature id for the '<em><b>State</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__STATE = 18;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__NAME = 19;

	/**
	 * The feature id for the '<em><b>ParentStream</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__PARENT_STREAM = 20;

	/**
	 * The feature id for the '<em><b>Dependents</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__DEPENDENTS = 21;

	/**
	 * The feature id for the '<em><b>MergedFrom</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__MERGED_FROM = 22;

	/**
	 * The feature id for the '<em><b>UserCreated</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__USER_CREATED = 23;

	/**
	 * The feature id for the '<em><b>CreationTime</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__CREATION_TIME = 24;

	/**
	 * The feature id for the '<em><b>Creator</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__CREATOR = 25;

	/**
	 * The feature id for the '<em><b>DependenciesComputed</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__DEPENDENCIES_COMPUTED = 26;

	/**
	 * The feature id for the '<em><b>Configuration</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET__CONFIGURATION = 27;

	/**
	 * The number of structural features of the '<em>ChangeSet</em>' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET_FEATURE_COUNT = 28;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle <em>ChangeSetHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET_HANDLE = 11;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ChangeSetHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.vvc.model.IChangeSetHandle <em>ChangeSetHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET_HANDLE_FACADE = 12;

	/**
	 * The number of structural features of the '<em>ChangeSetHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.vvc.model.IChangeSet <em>ChangeSetFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET_FACADE = 13;

	/**
	 * The number of structural features of the '<em>ChangeSetFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange <em>DeliveredChange</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE = 14;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>CreationTime</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__CREATION_TIME = 17;

	/**
	 * The feature id for the '<em><b>TargetStream</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__TARGET_STREAM = 18;

	/**
	 * The feature id for the '<em><b>ChangeSet</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE__CHANGE_SET = 19;

	/**
	 * The number of structural features of the '<em>DeliveredChange</em>' class.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE_FEATURE_COUNT = 20;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChangeHandle <em>DeliveredChangeHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE_HANDLE = 15;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>DeliveredChangeHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int DELIVERED_CHANGE_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo <em>DeliverSessionVersionInfo</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO = 16;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>DeliverSession</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__DELIVER_SESSION = 17;

	/**
	 * The feature id for the '<em><b>Concept</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__CONCEPT = 18;

	/**
	 * The feature id for the '<em><b>Version</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__VERSION = 19;

	/**
	 * The feature id for the '<em><b>Accepted</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__ACCEPTED = 20;

	/**
	 * The feature id for the '<em><b>Rejected</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__REJECTED = 21;

	/**
	 * The feature id for the '<em><b>Merged</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO__MERGED = 22;

	/**
	 * The number of structural features of the '<em>DeliverSessionVersionInfo</em>' class.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO_FEATURE_COUNT = 23;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfoHandle <em>DeliverSessionVersionInfoHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO_HANDLE = 17;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>DeliverSessionVersionInfoHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_VERSION_INFO_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession <em>DeliverSession</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION = 18;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>State</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__STATE = 17;

	/**
	 * The feature id for the '<em><b>Source</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__SOURCE = 18;

	/**
	 * The feature id for the '<em><b>SelectedChangeSets</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__SELECTED_CHANGE_SETS = 19;

	/**
	 * The feature id for the '<em><b>Target</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__TARGET = 20;

	/**
	 * The feature id for the '<em><b>CreationTime</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__CREATION_TIME = 21;

	/**
	 * The feature id for the '<em><b>Creator</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__CREATOR = 22;

	/**
	 * The feature id for the '<em><b>Type</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__TYPE = 23;

	/**
	 * The feature id for the '<em><b>ChangeId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__CHANGE_ID = 24;

	/**
	 * The feature id for the '<em><b>Title</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__TITLE = 25;

	/**
	 * The feature id for the '<em><b>TargetChangeSet</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION__TARGET_CHANGE_SET = 26;

	/**
	 * The number of structural features of the '<em>DeliverSession</em>' class.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_FEATURE_COUNT = 27;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle <em>DeliverSessionHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_HANDLE = 19;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>DeliverSessionHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaId <em>PLEEnabledProjectAreaId</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID = 20;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>ProjectAreaId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__PROJECT_AREA_ID = 17;

	/**
	 * The feature id for the '<em><b>EnablementState</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID__ENABLEMENT_STATE = 18;

	/**
	 * The number of structural features of the '<em>PLEEnabledProjectAreaId</em>' class.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID_FEATURE_COUNT = 19;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaIdHandle <em>PLEEnabledProjectAreaIdHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID_HANDLE = 21;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>PLEEnabledProjectAreaIdHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int PLE_ENABLED_PROJECT_AREA_ID_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchive <em>ImplicitArchive</em>}' class.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE = 22;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>ArchivedItem</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__ARCHIVED_ITEM = 17;

	/**
	 * The feature id for the '<em><b>ImplicitlyArchivedItems</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE__IMPLICITLY_ARCHIVED_ITEMS = 18;

	/**
	 * The number of structural features of the '<em>ImplicitArchive</em>' class.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE_FEATURE_COUNT = 19;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchiveHandle <em>ImplicitArchiveHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE_HANDLE = 23;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ImplicitArchiveHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int IMPLICIT_ARCHIVE_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType <em>ConfigurationType</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int CONFIGURATION_TYPE = 24;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState <em>ChangeSetState</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int CHANGE_SET_STATE = 25;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType <em>DeliverOperationType</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int DELIVER_OPERATION_TYPE = 26;

	/**
	 * The meta object id for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState <em>DeliverSessionState</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int DELIVER_SESSION_STATE = 27;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration <em>Configuration</em>}'.
	 * @generated
	 */
	EClass getConfiguration();

	/**
	 * Returns the meta object for the EAttribute '<em>id</em>'.
	 * @generated
	 */
	EAttribute getConfiguration_Id();

	/**
	 * Returns the meta object for the EAttribute '<em>name</em>'.
	 * @generated
	 */
	EAttribute getConfiguration_Name();

	/**
	 * Returns the meta object for the EAttribute '<em>description</em>'.
	 * @generated
	 */
	EAttribute getConfiguration_Description();

	/**
	 * Returns the meta object for the EReference '<em>parent</em>'.
	 * @generated
	 */
	EReference getConfiguration_Parent();

	/**
	 * Returns the meta object for the EAttribute '<em>creationTime</em>'.
	 * @generated
	 */
	EAttribute getConfiguration_CreationTime();

	/**
	 * Returns the meta object for the EAttribute '<em>type</em>'.
	 * @generated
	 */
	EAttribute getConfiguration_Type();

	/**
	 * Returns the meta object for the EAttribute '<em>archived</em>'.
	 * @generated
	 */
	EAttribute getConfiguration_Archived();

	/**
	 * Returns the meta object for the EReference '<em>dependents</em>'.
	 * @generated
	 */
	EReference getConfiguration_Dependents();

	/**
	 * Returns the meta object for the EAttribute '<em>context</em>'.
	 * @generated
	 */
	EAttribute getConfiguration_Context();

	/**
	 * Returns the meta object for the EReference '<em>component</em>'.
	 * @generated
	 */
	EReference getConfiguration_Component();

	/**
	 * Returns the meta object for the EReference '<em>creator</em>'.
	 * @generated
	 */
	EReference getConfiguration_Creator();

	/**
	 * Returns the meta object for the EReference '<em>changeSet</em>'.
	 * @generated
	 */
	EReference getConfiguration_ChangeSet();

	/**
	 * Returns the meta object for the EReference '<em>subconfigurations</em>'.
	 * @generated
	 */
	EReference getConfiguration_Subconfigurations();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle <em>ConfigurationHandle</em>}'.
	 * @generated
	 */
	EClass getConfigurationHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.vvc.model.IConfigurationHandle <em>ConfigurationHandleFacade</em>}'.
	 * @generated
	 */
	EClass getConfigurationHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.vvc.model.IConfiguration <em>ConfigurationFacade</em>}'.
	 * @generated
	 */
	EClass getConfigurationFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.Version <em>Version</em>}'.
	 * @generated
	 */
	EClass getVersion();

	/**
	 * Returns the meta object for the EReference '<em>configuration</em>'.
	 * @generated
	 */
	EReference getVersion_Configuration();

	/**
	 * Returns the meta object for the EAttribute '<em>concept</em>'.
	 * @generated
	 */
	EAttribute getVersion_Concept();

	/**
	 * Returns the meta object for the EAttribute '<em>version</em>'.
	 * @generated
	 */
	EAttribute getVersion_Version();

	/**
	 * Returns the meta object for the EAttribute '<em>storage</em>'.
	 * @generated
	 */
	EAttribute getVersion_Storage();

	/**
	 * Returns the meta object for the EAttribute '<em>current</em>'.
	 * @generated
	 */
	EAttribute getVersion_Current();

	/**
	 * Returns the meta object for the EAttribute '<em>deleted</em>'.
	 * @generated
	 */
	EAttribute getVersion_Deleted();

	/**
	 * Returns the meta object for the EAttribute '<em>unreferenced</em>'.
	 * @generated
	 */
	EAttribute getVersion_Unreferenced();

	/**
	 * Returns the meta object for the EAttribute '<em>creationTime</em>'.
	 * @generated
	 */
	EAttribute getVersion_CreationTime();

	/**
	 * Returns the meta object for the EAttribute '<em>internal</em>'.
	 * @generated
	 */
	EAttribute getVersion_Internal();

	/**
	 * Returns the meta object for the EReference '<em>changeSet</em>'.
	 * @generated
	 */
	EReference getVersion_ChangeSet();

	/**
	 * Returns the meta object for the EReference '<em>creator</em>'.
	 * @generated
	 */
	EReference getVersion_Creator();

	/**
	 * Returns the meta object for the EReference '<em>previousVersion</em>'.
	 * @generated
	 */
	EReference getVersion_PreviousVersion();

	/**
	 * Returns the meta object for the EAttribute '<em>ignored</em>'.
	 * @generated
	 */
	EAttribute getVersion_Ignored();

	/**
	 * Returns the meta object for the EReference '<em>previousMergeVersion</em>'.
	 * @generated
	 */
	EReference getVersion_PreviousMergeVersion();

	/**
	 * Returns the meta object for the EAttribute '<em>currentUuid</em>'.
	 * @generated
	 */
	EAttribute getVersion_CurrentUuid();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle <em>VersionHandle</em>}'.
	 * @generated
	 */
	EClass getVersionHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.Component <em>Component</em>}'.
	 * @generated
	 */
	EClass getComponent();

	/**
	 * Returns the meta object for the EAttribute '<em>id</em>'.
	 * @generated
	 */
	EAttribute getComponent_Id();

	/**
	 * Returns the meta object for the EAttribute '<em>name</em>'.
	 * @generated
	 */
	EAttribute getComponent_Name();

	/**
	 * Returns the meta object for the EAttribute '<em>description</em>'.
	 * @generated
	 */
	EAttribute getComponent_Description();

	/**
	 * Returns the meta object for the EAttribute '<em>projectAreaId</em>'.
	 * @generated
	 */
	EAttribute getComponent_ProjectAreaId();

	/**
	 * Returns the meta object for the EAttribute '<em>archived</em>'.
	 * @generated
	 */
	EAttribute getComponent_Archived();

	/**
	 * Returns the meta object for the EReference '<em>firstRootStream</em>'.
	 * @generated
	 */
	EReference getComponent_FirstRootStream();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle <em>ComponentHandle</em>}'.
	 * @generated
	 */
	EClass getComponentHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.vvc.model.IComponentHandle <em>ComponentHandleFacade</em>}'.
	 * @generated
	 */
	EClass getComponentHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.vvc.model.IComponent <em>ComponentFacade</em>}'.
	 * @generated
	 */
	EClass getComponentFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet <em>ChangeSet</em>}'.
	 * @generated
	 */
	EClass getChangeSet();

	/**
	 * Returns the meta object for the EAttribute '<em>id</em>'.
	 * @generated
	 */
	EAttribute getChangeSet_Id();

	/**
	 * Returns the meta object for the EAttribute '<em>state</em>'.
	 * @generated
	 */
	EAttribute getChangeSet_State();

	/**
	 * Returns the meta object for the EAttribute '<em>name</em>'.
	 * @generated
	 */
	EAttribute getChangeSet_Name();

	/**
	 * Returns the meta object for the EReference '<em>parentStream</em>'.
	 * @generated
	 */
	EReference getChangeSet_ParentStream();

	/**
	 * Returns the meta object for the EReference '<em>dependents</em>'.
	 * @generated
	 */
	EReference getChangeSet_Dependents();

	/**
	 * Returns the meta object for the EReference '<em>mergedFrom</em>'.
	 * @generated
	 */
	EReference getChangeSet_MergedFrom();

	/**
	 * Returns the meta object for the EAttribute '<em>userCreated</em>'.
	 * @generated
	 */
	EAttribute getChangeSet_UserCreated();

	/**
	 * Returns the meta object for the EAttribute '<em>creationTime</em>'.
	 * @generated
	 */
	EAttribute getChangeSet_CreationTime();

	/**
	 * Returns the meta object for the EReference '<em>creator</em>'.
	 * @generated
	 */
	EReference getChangeSet_Creator();

	/**
	 * Returns the meta object for the EAttribute '<em>dependenciesComputed</em>'.
	 * @generated
	 */
	EAttribute getChangeSet_DependenciesComputed();

	/**
	 * Returns the meta object for the EReference '<em>configuration</em>'.
	 * @generated
	 */
	EReference getChangeSet_Configuration();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle <em>ChangeSetHandle</em>}'.
	 * @generated
	 */
	EClass getChangeSetHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.vvc.model.IChangeSetHandle <em>ChangeSetHandleFacade</em>}'.
	 * @generated
	 */
	EClass getChangeSetHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.vvc.model.IChangeSet <em>ChangeSetFacade</em>}'.
	 * @generated
	 */
	EClass getChangeSetFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange <em>DeliveredChange</em>}'.
	 * @generated
	 */
	EClass getDeliveredChange();

	/**
	 * Returns the meta object for the EAttribute '<em>creationTime</em>'.
	 * @generated
	 */
	EAttribute getDeliveredChange_CreationTime();

	/**
	 * Returns the meta object for the EReference '<em>targetStream</em>'.
	 * @generated
	 */
	EReference getDeliveredChange_TargetStream();

	/**
	 * Returns the meta object for the EReference '<em>changeSet</em>'.
	 * @generated
	 */
	EReference getDeliveredChange_ChangeSet();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChangeHandle <em>DeliveredChangeHandle</em>}'.
	 * @generated
	 */
	EClass getDeliveredChangeHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo <em>DeliverSessionVersionInfo</em>}'.
	 * @generated
	 */
	EClass getDeliverSessionVersionInfo();

	/**
	 * Returns the meta object for the EReference '<em>deliverSession</em>'.
	 * @generated
	 */
	EReference getDeliverSessionVersionInfo_DeliverSession();

	/**
	 * Returns the meta object for the EAttribute '<em>concept</em>'.
	 * @generated
	 */
	EAttribute getDeliverSessionVersionInfo_Concept();

	/**
	 * Returns the meta object for the EAttribute '<em>version</em>'.
	 * @generated
	 */
	EAttribute getDeliverSessionVersionInfo_Version();

	/**
	 * Returns the meta object for the EAttribute '<em>accepted</em>'.
	 * @generated
	 */
	EAttribute getDeliverSessionVersionInfo_Accepted();

	/**
	 * Returns the meta object for the EAttribute '<em>rejected</em>'.
	 * @generated
	 */
	EAttribute getDeliverSessionVersionInfo_Rejected();

	/**
	 * Returns the meta object for the EAttribute '<em>merged</em>'.
	 * @generated
	 */
	EAttribute getDeliverSessionVersionInfo_Merged();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfoHandle <em>DeliverSessionVersionInfoHandle</em>}'.
	 * @generated
	 */
	EClass getDeliverSessionVersionInfoHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession <em>DeliverSession</em>}'.
	 * @generated
	 */
	EClass getDeliverSession();

	/**
	 * Returns the meta object for the EAttribute '<em>state</em>'.
	 * @generated
	 */
	EAttribute getDeliverSession_State();

	/**
	 * Returns the meta object for the EReference '<em>source</em>'.
	 * @generated
	 */
	EReference getDeliverSession_Source();

	/**
	 * Returns the meta object for the EReference '<em>selectedChangeSets</em>'.
	 * @generated
	 */
	EReference getDeliverSession_SelectedChangeSets();

	/**
	 * Returns the meta object for the EReference '<em>target</em>'.
	 * @generated
	 */
	EReference getDeliverSession_Target();

	/**
	 * Returns the meta object for the EAttribute '<em>creationTime</em>'.
	 * @generated
	 */
	EAttribute getDeliverSession_CreationTime();

	/**
	 * Returns the meta object for the EReference '<em>creator</em>'.
	 * @generated
	 */
	EReference getDeliverSession_Creator();

	/**
	 * Returns the meta object for the EAttribute '<em>type</em>'.
	 * @generated
	 */
	EAttribute getDeliverSession_Type();

	/**
	 * Returns the meta object for the EAttribute '<em>changeId</em>'.
	 * @generated
	 */
	EAttribute getDeliverSession_ChangeId();

	/**
	 * Returns the meta object for the EAttribute '<em>title</em>'.
	 * @generated
	 */
	EAttribute getDeliverSession_Title();

	/**
	 * Returns the meta object for the EReference '<em>targetChangeSet</em>'.
	 * @generated
	 */
	EReference getDeliverSession_TargetChangeSet();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle <em>DeliverSessionHandle</em>}'.
	 * @generated
	 */
	EClass getDeliverSessionHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaId <em>PLEEnabledProjectAreaId</em>}'.
	 * @generated
	 */
	EClass getPLEEnabledProjectAreaId();

	/**
	 * Returns the meta object for the EAttribute '<em>projectAreaId</em>'.
	 * @generated
	 */
	EAttribute getPLEEnabledProjectAreaId_ProjectAreaId();

	/**
	 * Returns the meta object for the EAttribute '<em>enablementState</em>'.
	 * @generated
	 */
	EAttribute getPLEEnabledProjectAreaId_EnablementState();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaIdHandle <em>PLEEnabledProjectAreaIdHandle</em>}'.
	 * @generated
	 */
	EClass getPLEEnabledProjectAreaIdHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchive <em>ImplicitArchive</em>}'.
	 * @generated
	 */
	EClass getImplicitArchive();

	/**
	 * Returns the meta object for the EReference '<em>archivedItem</em>'.
	 * @generated
	 */
	EReference getImplicitArchive_ArchivedItem();

	/**
	 * Returns the meta object for the EReference '<em>implicitlyArchivedItems</em>'.
	 * @generated
	 */
	EReference getImplicitArchive_ImplicitlyArchivedItems();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchiveHandle <em>ImplicitArchiveHandle</em>}'.
	 * @generated
	 */
	EClass getImplicitArchiveHandle();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType <em>ConfigurationType</em>}'.
	 * @generated
	 */
	EEnum getConfigurationType();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState <em>ChangeSetState</em>}'.
	 * @generated
	 */
	EEnum getChangeSetState();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType <em>DeliverOperationType</em>}'.
	 * @generated
	 */
	EEnum getDeliverOperationType();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState <em>DeliverSessionState</em>}'.
	 * @generated
	 */
	EEnum getDeliverSessionState();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	VvcmodelFactory getVvcmodelFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.Configuration <em>Configuration</em>}' EClass.
		 * @generated
		 */
		EClass CONFIGURATION = eINSTANCE.getConfiguration();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>' feature.
		 * @generated
		 */
		EAttribute CONFIGURATION__ID = eINSTANCE.getConfiguration_Id();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' feature.
		 * @generated
		 */
		EAttribute CONFIGURATION__NAME = eINSTANCE.getConfiguration_Name();

		/**
		 * The meta object literal for the '<em><b>Description</b></em>' feature.
		 * @generated
		 */
		EAttribute CONFIGURATION__DESCRIPTION = eINSTANCE.getConfiguration_Description();

		/**
		 * The meta object literal for the '<em><b>Parent</b></em>' feature.
		 * @generated
		 */
		EReference CONFIGURATION__PARENT = eINSTANCE.getConfiguration_Parent();

		/**
		 * The meta object literal for the '<em><b>CreationTime</b></em>' feature.
		 * @generated
		 */
		EAttribute CONFIGURATION__CREATION_TIME = eINSTANCE.getConfiguration_CreationTime();

		/**
		 * The meta object literal for the '<em><b>Type</b></em>' feature.
		 * @generated
		 */
		EAttribute CONFIGURATION__TYPE = eINSTANCE.getConfiguration_Type();

		/**
		 * The meta object literal for the '<em><b>Archived</b></em>' feature.
		 * @generated
		 */
		EAttribute CONFIGURATION__ARCHIVED = eINSTANCE.getConfiguration_Archived();

		/**
		 * The meta object literal for the '<em><b>Dependents</b></em>' feature.
		 * @generated
		 */
		EReference CONFIGURATION__DEPENDENTS = eINSTANCE.getConfiguration_Dependents();

		/**
		 * The meta object literal for the '<em><b>Context</b></em>' feature.
		 * @generated
		 */
		EAttribute CONFIGURATION__CONTEXT = eINSTANCE.getConfiguration_Context();

		/**
		 * The meta object literal for the '<em><b>Component</b></em>' feature.
		 * @generated
		 */
		EReference CONFIGURATION__COMPONENT = eINSTANCE.getConfiguration_Component();

		/**
		 * The meta object literal for the '<em><b>Creator</b></em>' feature.
		 * @generated
		 */
		EReference CONFIGURATION__CREATOR = eINSTANCE.getConfiguration_Creator();

		/**
		 * The meta object literal for the '<em><b>ChangeSet</b></em>' feature.
		 * @generated
		 */
		EReference CONFIGURATION__CHANGE_SET = eINSTANCE.getConfiguration_ChangeSet();

		/**
		 * The meta object literal for the '<em><b>Subconfigurations</b></em>' feature.
		 * @generated
		 */
		EReference CONFIGURATION__SUBCONFIGURATIONS = eINSTANCE.getConfiguration_Subconfigurations();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationHandle <em>ConfigurationHandle</em>}' EClass.
		 * @generated
		 */
		EClass CONFIGURATION_HANDLE = eINSTANCE.getConfigurationHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.vvc.model.IConfigurationHandle <em>ConfigurationHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONFIGURATION_HANDLE_FACADE = eINSTANCE.getConfigurationHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.vvc.model.IConfiguration <em>ConfigurationFacade</em>}' EClass.
		 * @generated
		 */
		EClass CONFIGURATION_FACADE = eINSTANCE.getConfigurationFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.Version <em>Version</em>}' EClass.
		 * @generated
		 */
		EClass VERSION = eINSTANCE.getVersion();

		/**
		 * The meta object literal for the '<em><b>Configuration</b></em>' feature.
		 * @generated
		 */
		EReference VERSION__CONFIGURATION = eINSTANCE.getVersion_Configuration();

		/**
		 * The meta object literal for the '<em><b>Concept</b></em>' feature.
		 * @generated
		 */
		EAttribute VERSION__CONCEPT = eINSTANCE.getVersion_Concept();

		/**
		 * The meta object literal for the '<em><b>Version</b></em>' feature.
		 * @generated
		 */
		EAttribute VERSION__VERSION = eINSTANCE.getVersion_Version();

		/**
		 * The meta object literal for the '<em><b>Storage</b></em>' feature.
		 * @generated
		 */
		EAttribute VERSION__STORAGE = eINSTANCE.getVersion_Storage();

		/**
		 * The meta object literal for the '<em><b>Current</b></em>' feature.
		 * @generated
		 */
		EAttribute VERSION__CURRENT = eINSTANCE.getVersion_Current();

		/**
		 * The meta object literal for the '<em><b>Deleted</b></em>' feature.
		 * @generated
		 */
		EAttribute VERSION__DELETED = eINSTANCE.getVersion_Deleted();

		/**
		 * The meta object literal for the '<em><b>Unreferenced</b></em>' feature.
		 * @generated
		 */
		EAttribute VERSION__UNREFERENCED = eINSTANCE.getVersion_Unreferenced();

		/**
		 * The meta object literal for the '<em><b>CreationTime</b></em>' feature.
		 * @generated
		 */
		EAttribute VERSION__CREATION_TIME = eINSTANCE.getVersion_CreationTime();

		/**
		 * The meta object literal for the '<em><b>Internal</b></em>' feature.
		 * @generated
		 */
		EAttribute VERSION__INTERNAL = eINSTANCE.getVersion_Internal();

		/**
		 * The meta object literal for the '<em><b>ChangeSet</b></em>' feature.
		 * @generated
		 */
		EReference VERSION__CHANGE_SET = eINSTANCE.getVersion_ChangeSet();

		/**
		 * The meta object literal for the '<em><b>Creator</b></em>' feature.
		 * @generated
		 */
		EReference VERSION__CREATOR = eINSTANCE.getVersion_Creator();

		/**
		 * The meta object literal for the '<em><b>PreviousVersion</b></em>' feature.
		 * @generated
		 */
		EReference VERSION__PREVIOUS_VERSION = eINSTANCE.getVersion_PreviousVersion();

		/**
		 * The meta object literal for the '<em><b>Ignored</b></em>' feature.
		 * @generated
		 */
		EAttribute VERSION__IGNORED = eINSTANCE.getVersion_Ignored();

		/**
		 * The meta object literal for the '<em><b>PreviousMergeVersion</b></em>' feature.
		 * @generated
		 */
		EReference VERSION__PREVIOUS_MERGE_VERSION = eINSTANCE.getVersion_PreviousMergeVersion();

		/**
		 * The meta object literal for the '<em><b>CurrentUuid</b></em>' feature.
		 * @generated
		 */
		EAttribute VERSION__CURRENT_UUID = eINSTANCE.getVersion_CurrentUuid();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.VersionHandle <em>VersionHandle</em>}' EClass.
		 * @generated
		 */
		EClass VERSION_HANDLE = eINSTANCE.getVersionHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.Component <em>Component</em>}' EClass.
		 * @generated
		 */
		EClass COMPONENT = eINSTANCE.getComponent();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>' feature.
		 * @generated
		 */
		EAttribute COMPONENT__ID = eINSTANCE.getComponent_Id();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' feature.
		 * @generated
		 */
		EAttribute COMPONENT__NAME = eINSTANCE.getComponent_Name();

		/**
		 * The meta object literal for the '<em><b>Description</b></em>' feature.
		 * @generated
		 */
		EAttribute COMPONENT__DESCRIPTION = eINSTANCE.getComponent_Description();

		/**
		 * The meta object literal for the '<em><b>ProjectAreaId</b></em>' feature.
		 * @generated
		 */
		EAttribute COMPONENT__PROJECT_AREA_ID = eINSTANCE.getComponent_ProjectAreaId();

		/**
		 * The meta object literal for the '<em><b>Archived</b></em>' feature.
		 * @generated
		 */
		EAttribute COMPONENT__ARCHIVED = eINSTANCE.getComponent_Archived();

		/**
		 * The meta object literal for the '<em><b>FirstRootStream</b></em>' feature.
		 * @generated
		 */
		EReference COMPONENT__FIRST_ROOT_STREAM = eINSTANCE.getComponent_FirstRootStream();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ComponentHandle <em>ComponentHandle</em>}' EClass.
		 * @generated
		 */
		EClass COMPONENT_HANDLE = eINSTANCE.getComponentHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.vvc.model.IComponentHandle <em>ComponentHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass COMPONENT_HANDLE_FACADE = eINSTANCE.getComponentHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.vvc.model.IComponent <em>ComponentFacade</em>}' EClass.
		 * @generated
		 */
		EClass COMPONENT_FACADE = eINSTANCE.getComponentFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet <em>ChangeSet</em>}' EClass.
		 * @generated
		 */
		EClass CHANGE_SET = eINSTANCE.getChangeSet();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>' feature.
		 * @generated
		 */
		EAttribute CHANGE_SET__ID = eINSTANCE.getChangeSet_Id();

		/**
		 * The meta object literal for the '<em><b>State</b></em>' feature.
		 * @generated
		 */
		EAttribute CHANGE_SET__STATE = eINSTANCE.getChangeSet_State();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' feature.
		 * @generated
		 */
		EAttribute CHANGE_SET__NAME = eINSTANCE.getChangeSet_Name();

		/**
		 * The meta object literal for the '<em><b>ParentStream</b></em>' feature.
		 * @generated
		 */
		EReference CHANGE_SET__PARENT_STREAM = eINSTANCE.getChangeSet_ParentStream();

		/**
		 * The meta object literal for the '<em><b>Dependents</b></em>' feature.
		 * @generated
		 */
		EReference CHANGE_SET__DEPENDENTS = eINSTANCE.getChangeSet_Dependents();

		/**
		 * The meta object literal for the '<em><b>MergedFrom</b></em>' feature.
		 * @generated
		 */
		EReference CHANGE_SET__MERGED_FROM = eINSTANCE.getChangeSet_MergedFrom();

		/**
		 * The meta object literal for the '<em><b>UserCreated</b></em>' feature.
		 * @generated
		 */
		EAttribute CHANGE_SET__USER_CREATED = eINSTANCE.getChangeSet_UserCreated();

		/**
		 * The meta object literal for the '<em><b>CreationTime</b></em>' feature.
		 * @generated
		 */
		EAttribute CHANGE_SET__CREATION_TIME = eINSTANCE.getChangeSet_CreationTime();

		/**
		 * The meta object literal for the '<em><b>Creator</b></em>' feature.
		 * @generated
		 */
		EReference CHANGE_SET__CREATOR = eINSTANCE.getChangeSet_Creator();

		/**
		 * The meta object literal for the '<em><b>DependenciesComputed</b></em>' feature.
		 * @generated
		 */
		EAttribute CHANGE_SET__DEPENDENCIES_COMPUTED = eINSTANCE.getChangeSet_DependenciesComputed();

		/**
		 * The meta object literal for the '<em><b>Configuration</b></em>' feature.
		 * @generated
		 */
		EReference CHANGE_SET__CONFIGURATION = eINSTANCE.getChangeSet_Configuration();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetHandle <em>ChangeSetHandle</em>}' EClass.
		 * @generated
		 */
		EClass CHANGE_SET_HANDLE = eINSTANCE.getChangeSetHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.vvc.model.IChangeSetHandle <em>ChangeSetHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass CHANGE_SET_HANDLE_FACADE = eINSTANCE.getChangeSetHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.vvc.model.IChangeSet <em>ChangeSetFacade</em>}' EClass.
		 * @generated
		 */
		EClass CHANGE_SET_FACADE = eINSTANCE.getChangeSetFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChange <em>DeliveredChange</em>}' EClass.
		 * @generated
		 */
		EClass DELIVERED_CHANGE = eINSTANCE.getDeliveredChange();

		/**
		 * The meta object literal for the '<em><b>CreationTime</b></em>' feature.
		 * @generated
		 */
		EAttribute DELIVERED_CHANGE__CREATION_TIME = eINSTANCE.getDeliveredChange_CreationTime();

		/**
		 * The meta object literal for the '<em><b>TargetStream</b></em>' feature.
		 * @generated
		 */
		EReference DELIVERED_CHANGE__TARGET_STREAM = eINSTANCE.getDeliveredChange_TargetStream();

		/**
		 * The meta object literal for the '<em><b>ChangeSet</b></em>' feature.
		 * @generated
		 */
		EReference DELIVERED_CHANGE__CHANGE_SET = eINSTANCE.getDeliveredChange_ChangeSet();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliveredChangeHandle <em>DeliveredChangeHandle</em>}' EClass.
		 * @generated
		 */
		EClass DELIVERED_CHANGE_HANDLE = eINSTANCE.getDeliveredChangeHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfo <em>DeliverSessionVersionInfo</em>}' EClass.
		 * @generated
		 */
		EClass DELIVER_SESSION_VERSION_INFO = eINSTANCE.getDeliverSessionVersionInfo();

		/**
		 * The meta object literal for the '<em><b>DeliverSession</b></em>' feature.
		 * @generated
		 */
		EReference DELIVER_SESSION_VERSION_INFO__DELIVER_SESSION = eINSTANCE.getDeliverSessionVersionInfo_DeliverSession();

		/**
		 * The meta object literal for the '<em><b>Concept</b></em>' feature.
		 * @generated
		 */
		EAttribute DELIVER_SESSION_VERSION_INFO__CONCEPT = eINSTANCE.getDeliverSessionVersionInfo_Concept();

		/**
		 * The meta object literal for the '<em><b>Version</b></em>' feature.
		 * @generated
		 */
		EAttribute DELIVER_SESSION_VERSION_INFO__VERSION = eINSTANCE.getDeliverSessionVersionInfo_Version();

		/**
		 * The meta object literal for the '<em><b>Accepted</b></em>' feature.
		 * @generated
		 */
		EAttribute DELIVER_SESSION_VERSION_INFO__ACCEPTED = eINSTANCE.getDeliverSessionVersionInfo_Accepted();

		/**
		 * The meta object literal for the '<em><b>Rejected</b></em>' feature.
		 * @generated
		 */
		EAttribute DELIVER_SESSION_VERSION_INFO__REJECTED = eINSTANCE.getDeliverSessionVersionInfo_Rejected();

		/**
		 * The meta object literal for the '<em><b>Merged</b></em>' feature.
		 * @generated
		 */
		EAttribute DELIVER_SESSION_VERSION_INFO__MERGED = eINSTANCE.getDeliverSessionVersionInfo_Merged();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionVersionInfoHandle <em>DeliverSessionVersionInfoHandle</em>}' EClass.
		 * @generated
		 */
		EClass DELIVER_SESSION_VERSION_INFO_HANDLE = eINSTANCE.getDeliverSessionVersionInfoHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSession <em>DeliverSession</em>}' EClass.
		 * @generated
		 */
		EClass DELIVER_SESSION = eINSTANCE.getDeliverSession();

		/**
		 * The meta object literal for the '<em><b>State</b></em>' feature.
		 * @generated
		 */
		EAttribute DELIVER_SESSION__STATE = eINSTANCE.getDeliverSession_State();

		/**
		 * The meta object literal for the '<em><b>Source</b></em>' feature.
		 * @generated
		 */
		EReference DELIVER_SESSION__SOURCE = eINSTANCE.getDeliverSession_Source();

		/**
		 * The meta object literal for the '<em><b>SelectedChangeSets</b></em>' feature.
		 * @generated
		 */
		EReference DELIVER_SESSION__SELECTED_CHANGE_SETS = eINSTANCE.getDeliverSession_SelectedChangeSets();

		/**
		 * The meta object literal for the '<em><b>Target</b></em>' feature.
		 * @generated
		 */
		EReference DELIVER_SESSION__TARGET = eINSTANCE.getDeliverSession_Target();

		/**
		 * The meta object literal for the '<em><b>CreationTime</b></em>' feature.
		 * @generated
		 */
		EAttribute DELIVER_SESSION__CREATION_TIME = eINSTANCE.getDeliverSession_CreationTime();

		/**
		 * The meta object literal for the '<em><b>Creator</b></em>' feature.
		 * @generated
		 */
		EReference DELIVER_SESSION__CREATOR = eINSTANCE.getDeliverSession_Creator();

		/**
		 * The meta object literal for the '<em><b>Type</b></em>' feature.
		 * @generated
		 */
		EAttribute DELIVER_SESSION__TYPE = eINSTANCE.getDeliverSession_Type();

		/**
		 * The meta object literal for the '<em><b>ChangeId</b></em>' feature.
		 * @generated
		 */
		EAttribute DELIVER_SESSION__CHANGE_ID = eINSTANCE.getDeliverSession_ChangeId();

		/**
		 * The meta object literal for the '<em><b>Title</b></em>' feature.
		 * @generated
		 */
		EAttribute DELIVER_SESSION__TITLE = eINSTANCE.getDeliverSession_Title();

		/**
		 * The meta object literal for the '<em><b>TargetChangeSet</b></em>' feature.
		 * @generated
		 */
		EReference DELIVER_SESSION__TARGET_CHANGE_SET = eINSTANCE.getDeliverSession_TargetChangeSet();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionHandle <em>DeliverSessionHandle</em>}' EClass.
		 * @generated
		 */
		EClass DELIVER_SESSION_HANDLE = eINSTANCE.getDeliverSessionHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaId <em>PLEEnabledProjectAreaId</em>}' EClass.
		 * @generated
		 */
		EClass PLE_ENABLED_PROJECT_AREA_ID = eINSTANCE.getPLEEnabledProjectAreaId();

		/**
		 * The meta object literal for the '<em><b>ProjectAreaId</b></em>' feature.
		 * @generated
		 */
		EAttribute PLE_ENABLED_PROJECT_AREA_ID__PROJECT_AREA_ID = eINSTANCE.getPLEEnabledProjectAreaId_ProjectAreaId();

		/**
		 * The meta object literal for the '<em><b>EnablementState</b></em>' feature.
		 * @generated
		 */
		EAttribute PLE_ENABLED_PROJECT_AREA_ID__ENABLEMENT_STATE = eINSTANCE.getPLEEnabledProjectAreaId_EnablementState();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.PLEEnabledProjectAreaIdHandle <em>PLEEnabledProjectAreaIdHandle</em>}' EClass.
		 * @generated
		 */
		EClass PLE_ENABLED_PROJECT_AREA_ID_HANDLE = eINSTANCE.getPLEEnabledProjectAreaIdHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchive <em>ImplicitArchive</em>}' EClass.
		 * @generated
		 */
		EClass IMPLICIT_ARCHIVE = eINSTANCE.getImplicitArchive();

		/**
		 * The meta object literal for the '<em><b>ArchivedItem</b></em>' feature.
		 * @generated
		 */
		EReference IMPLICIT_ARCHIVE__ARCHIVED_ITEM = eINSTANCE.getImplicitArchive_ArchivedItem();

		/**
		 * The meta object literal for the '<em><b>ImplicitlyArchivedItems</b></em>' feature.
		 * @generated
		 */
		EReference IMPLICIT_ARCHIVE__IMPLICITLY_ARCHIVED_ITEMS = eINSTANCE.getImplicitArchive_ImplicitlyArchivedItems();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ImplicitArchiveHandle <em>ImplicitArchiveHandle</em>}' EClass.
		 * @generated
		 */
		EClass IMPLICIT_ARCHIVE_HANDLE = eINSTANCE.getImplicitArchiveHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ConfigurationType <em>ConfigurationType</em>}' EEnum.
		 * @generated
		 */
		EEnum CONFIGURATION_TYPE = eINSTANCE.getConfigurationType();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSetState <em>ChangeSetState</em>}' EEnum.
		 * @generated
		 */
		EEnum CHANGE_SET_STATE = eINSTANCE.getChangeSetState();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverOperationType <em>DeliverOperationType</em>}' EEnum.
		 * @generated
		 */
		EEnum DELIVER_OPERATION_TYPE = eINSTANCE.getDeliverOperationType();

		/**
		 * The meta object literal for the '{@link com.ibm.team.repository.service.internal.vvc.vvcmodel.DeliverSessionState <em>DeliverSessionState</em>}' EEnum.
		 * @generated
		 */
		EEnum DELIVER_SESSION_STATE = eINSTANCE.getDeliverSessionState();
	}

} //VvcmodelPackage
