package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.internal.projectmove.impl.ProjectmovePackageImpl;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * The <b>Package</b> for the model.
 * @see ProjectmoveFactory
 * @generated
 */
public interface ProjectmovePackage extends EPackage {
	/**
	 * The package name.
	 * @generated
	 */
	String eNAME = "projectmove"; //$NON-NLS-1$

	/**
	 * The package namespace URI.
	 * @generated
	 */
	String eNS_URI = "com.ibm.team.projectmove"; //$NON-NLS-1$

	/**
	 * The package namespace name.
	 * @generated
	 */
	String eNS_PREFIX = "projectmove"; //$NON-NLS-1$

	/**
	 * The singleton instance of the package.
	 * @generated
	 */
	ProjectmovePackage eINSTANCE = ProjectmovePackageImpl.init();

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.URLMapping <em>URLMapping</em>}' class.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING = 0;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>TargetURL</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__TARGET_URL = 17;

	/**
	 * The feature id for the '<em><b>SourceURL</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__SOURCE_URL = 18;

	/**
	 * The feature id for the '<em><b>ProjectMoveStatus</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING__PROJECT_MOVE_STATUS = 19;

	/**
	 * The number of structural features of the '<em>URLMapping</em>' class.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING_FEATURE_COUNT = 20;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.URLMappingHandle <em>URLMappingHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING_HANDLE = 1;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>URLMappingHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.common.IURLMappingHandle <em>URLMappingHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING_HANDLE_FACADE = 2;

	/**
	 * The number of structural features of the '<em>URLMappingHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.common.IURLMapping <em>URLMappingFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING_FACADE = 3;

	/**
	 * The number of structural features of the '<em>URLMappingFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int URL_MAPPING_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatus <em>ProjectMoveStatus</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS = 4;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>SourceRepositoryURL</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__SOURCE_REPOSITORY_URL = 17;

	/**
	 * The feature id for the '<em><b>TargetRepositoryURL</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__TARGET_REPOSITORY_URL = 18;

	/**
	 * The feature id for the '<em><b>EndPoint</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__END_POINT = 19;

	/**
	 * The feature id for the '<em><b>ProjectsMoved</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__PROJECTS_MOVED = 20;

	/**
	 * The feature id for the '<em><b>Type</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__TYPE = 21;

	/**
	 * The feature id for the '<em><b>Phase</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__PHASE = 22;

	/**
	 * The feature id for the '<em><b>State</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__STATE = 23;

	/**
	 * The feature id for the '<em><b>StackTraces</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS__STACK_TRACES = 24;

	/**
	 * The number of structural features of the '<em>ProjectMoveStatus</em>' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_FEATURE_COUNT = 25;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatusHandle <em>ProjectMoveStatusHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_HANDLE = 5;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ProjectMoveStatusHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.common.IProjectMoveStatusHandle <em>ProjectMoveStatusHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_HANDLE_FACADE = 6;

	/**
	 * The number of structural features of the '<em>ProjectMoveStatusHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.common.IProjectMoveStatus <em>ProjectMoveStatusFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_FACADE = 7;

	/**
	 * The number of structural features of the '<em>ProjectMoveStatusFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATUS_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectInfo <em>ProjectInfo</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_INFO = 8;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_INFO__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Url</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_INFO__URL = 1;

	/**
	 * The feature id for the '<em><b>Item</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_INFO__ITEM = 2;

	/**
	 * The number of structural features of the '<em>ProjectInfo</em>' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_INFO_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveComponentDescriptor <em>ProjectMoveComponentDescriptor</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR = 9;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>ComponentId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__COMPONENT_ID = 17;

	/**
	 * The feature id for the '<em><b>ProjectMoveStatus</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR__PROJECT_MOVE_STATUS = 18;

	/**
	 * The number of structural features of the '<em>ProjectMoveComponentDescriptor</em>' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR_FEATURE_COUNT = 19;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveComponentDescriptorHandle <em>ProjectMoveComponentDescriptorHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR_HANDLE = 10;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ProjectMoveComponentDescriptorHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_COMPONENT_DESCRIPTOR_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveDataDescriptor <em>ProjectMoveDataDescriptor</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR = 11;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>ComponentId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__COMPONENT_ID = 17;

	/**
	 * The feature id for the '<em><b>Marker</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__MARKER = 18;

	/**
	 * The feature id for the '<em><b>ProjectMoveStatus</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR__PROJECT_MOVE_STATUS = 19;

	/**
	 * The number of structural features of the '<em>ProjectMoveDataDescriptor</em>' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR_FEATURE_COUNT = 20;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveDataDescriptorHandle <em>ProjectMoveDataDescriptorHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR_HANDLE = 12;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ProjectMoveDataDescriptorHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_DATA_DESCRIPTOR_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ItemStatesCopied <em>ItemStatesCopied</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED = 13;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>Id</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__ID = 17;

	/**
	 * The feature id for the '<em><b>CopiedItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__COPIED_ITEM_ID = 18;

	/**
	 * The feature id for the '<em><b>CopiedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__COPIED_STATE_ID = 19;

	/**
	 * The feature id for the '<em><b>ProjectMoveStatus</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED__PROJECT_MOVE_STATUS = 20;

	/**
	 * The number of structural features of the '<em>ItemStatesCopied</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED_FEATURE_COUNT = 21;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ItemStatesCopiedHandle <em>ItemStatesCopiedHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED_HANDLE = 14;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ItemStatesCopiedHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_COPIED_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCount <em>ItemStatesProcessedCount</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT = 15;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>ProcessedItemCount</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__PROCESSED_ITEM_COUNT = 17;

	/**
	 * The feature id for the '<em><b>ProjectMoveStatus</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT__PROJECT_MOVE_STATUS = 18;

	/**
	 * The number of structural features of the '<em>ItemStatesProcessedCount</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT_FEATURE_COUNT = 19;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCountHandle <em>ItemStatesProcessedCountHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT_HANDLE = 16;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ItemStatesProcessedCountHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_STATES_PROCESSED_COUNT_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReport <em>ComponentAnalysisReport</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT = 17;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>Name</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__NAME = 17;

	/**
	 * The feature id for the '<em><b>MoveStatus</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT__MOVE_STATUS = 18;

	/**
	 * The number of structural features of the '<em>ComponentAnalysisReport</em>' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT_FEATURE_COUNT = 19;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReportHandle <em>ComponentAnalysisReportHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT_HANDLE = 18;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ComponentAnalysisReportHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.analysisreport.IComponentAnalysisReportHandle <em>ComponentAnalysisReportHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT_HANDLE_FACADE = 19;

	/**
	 * The number of structural features of the '<em>ComponentAnalysisReportHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.analysisreport.IComponentAnalysisReport <em>ComponentAnalysisReportFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT_FACADE = 20;

	/**
	 * The number of structural features of the '<em>ComponentAnalysisReportFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int COMPONENT_ANALYSIS_REPORT_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem <em>ReportItem</em>}' class.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM = 21;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__IMMUTABLE = 2;

	/**
	 * The feature id for the '<em><b>ContextId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__CONTEXT_ID = 3;

	/**
	 * The feature id for the '<em><b>Modified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__MODIFIED = 4;

	/**
	 * The feature id for the '<em><b>ModifiedBy</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__MODIFIED_BY = 5;

	/**
	 * The feature id for the '<em><b>StringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__STRING_EXTENSIONS = 6;

	/**
	 * The feature id for the '<em><b>IntExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__INT_EXTENSIONS = 7;

	/**
	 * The feature id for the '<em><b>BooleanExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__BOOLEAN_EXTENSIONS = 8;

	/**
	 * The feature id for the '<em><b>TimestampExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__TIMESTAMP_EXTENSIONS = 9;

	/**
	 * The feature id for the '<em><b>LongExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__LONG_EXTENSIONS = 10;

	/**
	 * The feature id for the '<em><b>LargeStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__LARGE_STRING_EXTENSIONS = 11;

	/**
	 * The feature id for the '<em><b>MediumStringExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__MEDIUM_STRING_EXTENSIONS = 12;

	/**
	 * The feature id for the '<em><b>BigDecimalExtensions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__BIG_DECIMAL_EXTENSIONS = 13;

	/**
	 * The feature id for the '<em><b>RequestedStateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__REQUESTED_STATE_ID = 14;

	/**
	 * The feature id for the '<em><b>RequestedModified</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__REQUESTED_MODIFIED = 15;

	/**
	 * The feature id for the '<em><b>Predecessor</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__PREDECESSOR = 16;

	/**
	 * The feature id for the '<em><b>Description</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__DESCRIPTION = 17;

	/**
	 * The feature id for the '<em><b>Type</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__TYPE = 18;

	/**
	 * The feature id for the '<em><b>PossibleResolutions</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__POSSIBLE_RESOLUTIONS = 19;

	/**
	 * The feature id for the '<em><b>ComponentAnalysisReport</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__COMPONENT_ANALYSIS_REPORT = 20;

	/**
	 * The feature id for the '<em><b>Order</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__ORDER = 21;

	/**
	 * The feature id for the '<em><b>SelectedResolution</b></em>' reference.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM__SELECTED_RESOLUTION = 22;

	/**
	 * The number of structural features of the '<em>ReportItem</em>' class.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM_FEATURE_COUNT = 23;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItemHandle <em>ReportItemHandle</em>}' class.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM_HANDLE = 22;

	/**
	 * The feature id for the '<em><b>ItemId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM_HANDLE__ITEM_ID = 0;

	/**
	 * The feature id for the '<em><b>StateId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM_HANDLE__STATE_ID = 1;

	/**
	 * The feature id for the '<em><b>Immutable</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM_HANDLE__IMMUTABLE = 2;

	/**
	 * The number of structural features of the '<em>ReportItemHandle</em>' class.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM_HANDLE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.analysisreport.IReportItemHandle <em>ReportItemHandleFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM_HANDLE_FACADE = 23;

	/**
	 * The number of structural features of the '<em>ReportItemHandleFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM_HANDLE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.analysisreport.IReportItem <em>ReportItemFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM_FACADE = 24;

	/**
	 * The number of structural features of the '<em>ReportItemFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int REPORT_ITEM_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ItemResolution <em>ItemResolution</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_RESOLUTION = 25;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_RESOLUTION__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Description</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_RESOLUTION__DESCRIPTION = 1;

	/**
	 * The feature id for the '<em><b>NewValue</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int ITEM_RESOLUTION__NEW_VALUE = 2;

	/**
	 * The number of structural features of the '<em>ItemResolution</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_RESOLUTION_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.analysisreport.IItemResolution <em>ItemResolutionFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_RESOLUTION_FACADE = 26;

	/**
	 * The number of structural features of the '<em>ItemResolutionFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int ITEM_RESOLUTION_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.StackTrace <em>StackTrace</em>}' class.
	 * @generated
	 * @ordered
	 */
	int STACK_TRACE = 27;

	/**
	 * The feature id for the '<em><b>InternalId</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STACK_TRACE__INTERNAL_ID = 0;

	/**
	 * The feature id for the '<em><b>Flattened</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STACK_TRACE__FLATTENED = 1;

	/**
	 * The feature id for the '<em><b>Component</b></em>' attribute.
	 * @generated
	 * @ordered
	 */
	int STACK_TRACE__COMPONENT = 2;

	/**
	 * The number of structural features of the '<em>StackTrace</em>' class.
	 * @generated
	 * @ordered
	 */
	int STACK_TRACE_FEATURE_COUNT = 3;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.common.IStackTrace <em>StackTraceFacade</em>}' class.
	 * @generated
	 * @ordered
	 */
	int STACK_TRACE_FACADE = 28;

	/**
	 * The number of structural features of the '<em>StackTraceFacade</em>' class.
	 * @generated
	 * @ordered
	 */
	int STACK_TRACE_FACADE_FEATURE_COUNT = 0;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveType <em>ProjectMoveType</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_TYPE = 29;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase <em>ProjectMovePhase</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_PHASE = 30;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveState <em>ProjectMoveState</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_STATE = 31;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveEndPoint <em>ProjectMoveEndPoint</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int PROJECT_MOVE_END_POINT = 32;

	/**
	 * The meta object id for the '{@link com.ibm.team.projectmove.internal.projectmove.ReportType <em>ReportType</em>}' enum.
	 * @generated
	 * @ordered
	 */
	int REPORT_TYPE = 33;

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.URLMapping <em>URLMapping</em>}'.
	 * @generated
	 */
	EClass getURLMapping();

	/**
	 * Returns the meta object for the EAttribute '<em>targetURL</em>'.
	 * @generated
	 */
	EAttribute getURLMapping_TargetURL();

	/**
	 * Returns the meta object for the EAttribute '<em>sourceURL</em>'.
	 * @generated
	 */
	EAttribute getURLMapping_SourceURL();

	/**
	 * Returns the meta object for the EReference '<em>projectMoveStatus</em>'.
	 * @generated
	 */
	EReference getURLMapping_ProjectMoveStatus();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.URLMappingHandle <em>URLMappingHandle</em>}'.
	 * @generated
	 */
	EClass getURLMappingHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.common.IURLMappingHandle <em>URLMappingHandleFacade</em>}'.
	 * @generated
	 */
	EClass getURLMappingHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.common.IURLMapping <em>URLMappingFacade</em>}'.
	 * @generated
	 */
	EClass getURLMappingFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatus <em>ProjectMoveStatus</em>}'.
	 * @generated
	 */
	EClass getProjectMoveStatus();

	/**
	 * Returns the meta object for the EAttribute '<em>sourceRepositoryURL</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatus_SourceRepositoryURL();

	/**
	 * Returns the meta object for the EAttribute '<em>targetRepositoryURL</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatus_TargetRepositoryURL();

	/**
	 * Returns the meta object for the EAttribute '<em>endPoint</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatus_EndPoint();

	/**
	 * Returns the meta object for the EReference '<em>projectsMoved</em>'.
	 * @generated
	 */
	EReference getProjectMoveStatus_ProjectsMoved();

	/**
	 * Returns the meta object for the EAttribute '<em>type</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatus_Type();

	/**
	 * Returns the meta object for the EAttribute '<em>phase</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatus_Phase();

	/**
	 * Returns the meta object for the EAttribute '<em>state</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveStatus_State();

	/**
	 * Returns the meta object for the EReference '<em>stackTraces</em>'.
	 * @generated
	 */
	EReference getProjectMoveStatus_StackTraces();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatusHandle <em>ProjectMoveStatusHandle</em>}'.
	 * @generated
	 */
	EClass getProjectMoveStatusHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.common.IProjectMoveStatusHandle <em>ProjectMoveStatusHandleFacade</em>}'.
	 * @generated
	 */
	EClass getProjectMoveStatusHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.common.IProjectMoveStatus <em>ProjectMoveStatusFacade</em>}'.
	 * @generated
	 */
	EClass getProjectMoveStatusFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ProjectInfo <em>ProjectInfo</em>}'.
	 * @generated
	 */
	EClass getProjectInfo();

	/**
	 * Returns the meta object for the EAttribute '<em>url</em>'.
	 * @generated
	 */
	EAttribute getProjectInfo_Url();

	/**
	 * Returns the meta object for the EReference '<em>item</em>'.
	 * @generated
	 */
	EReference getProjectInfo_Item();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveComponentDescriptor <em>ProjectMoveComponentDescriptor</em>}'.
	 * @generated
	 */
	EClass getProjectMoveComponentDescriptor();

	/**
	 * Returns the meta object for the EAttribute '<em>componentId</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveComponentDescriptor_ComponentId();

	/**
	 * Returns the meta object for the EReference '<em>projectMoveStatus</em>'.
	 * @generated
	 */
	EReference getProjectMoveComponentDescriptor_ProjectMoveStatus();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveComponentDescriptorHandle <em>ProjectMoveComponentDescriptorHandle</em>}'.
	 * @generated
	 */
	EClass getProjectMoveComponentDescriptorHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveDataDescriptor <em>ProjectMoveDataDescriptor</em>}'.
	 * @generated
	 */
	EClass getProjectMoveDataDescriptor();

	/**
	 * Returns the meta object for the EAttribute '<em>componentId</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveDataDescriptor_ComponentId();

	/**
	 * Returns the meta object for the EAttribute '<em>marker</em>'.
	 * @generated
	 */
	EAttribute getProjectMoveDataDescriptor_Marker();

	/**
	 * Returns the meta object for the EReference '<em>projectMoveStatus</em>'.
	 * @generated
	 */
	EReference getProjectMoveDataDescriptor_ProjectMoveStatus();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveDataDescriptorHandle <em>ProjectMoveDataDescriptorHandle</em>}'.
	 * @generated
	 */
	EClass getProjectMoveDataDescriptorHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ItemStatesCopied <em>ItemStatesCopied</em>}'.
	 * @generated
	 */
	EClass getItemStatesCopied();

	/**
	 * Returns the meta object for the EAttribute '<em>id</em>'.
	 * @generated
	 */
	EAttribute getItemStatesCopied_Id();

	/**
	 * Returns the meta object for the EAttribute '<em>copiedItemId</em>'.
	 * @generated
	 */
	EAttribute getItemStatesCopied_CopiedItemId();

	/**
	 * Returns the meta object for the EAttribute '<em>copiedStateId</em>'.
	 * @generated
	 */
	EAttribute getItemStatesCopied_CopiedStateId();

	/**
	 * Returns the meta object for the EReference '<em>projectMoveStatus</em>'.
	 * @generated
	 */
	EReference getItemStatesCopied_ProjectMoveStatus();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ItemStatesCopiedHandle <em>ItemStatesCopiedHandle</em>}'.
	 * @generated
	 */
	EClass getItemStatesCopiedHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCount <em>ItemStatesProcessedCount</em>}'.
	 * @generated
	 */
	EClass getItemStatesProcessedCount();

	/**
	 * Returns the meta object for the EAttribute '<em>processedItemCount</em>'.
	 * @generated
	 */
	EAttribute getItemStatesProcessedCount_ProcessedItemCount();

	/**
	 * Returns the meta object for the EReference '<em>projectMoveStatus</em>'.
	 * @generated
	 */
	EReference getItemStatesProcessedCount_ProjectMoveStatus();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCountHandle <em>ItemStatesProcessedCountHandle</em>}'.
	 * @generated
	 */
	EClass getItemStatesProcessedCountHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReport <em>ComponentAnalysisReport</em>}'.
	 * @generated
	 */
	EClass getComponentAnalysisReport();

	/**
	 * Returns the meta object for the EAttribute '<em>name</em>'.
	 * @generated
	 */
	EAttribute getComponentAnalysisReport_Name();

	/**
	 * Returns the meta object for the EReference '<em>moveStatus</em>'.
	 * @generated
	 */
	EReference getComponentAnalysisReport_MoveStatus();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReportHandle <em>ComponentAnalysisReportHandle</em>}'.
	 * @generated
	 */
	EClass getComponentAnalysisReportHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.analysisreport.IComponentAnalysisReportHandle <em>ComponentAnalysisReportHandleFacade</em>}'.
	 * @generated
	 */
	EClass getComponentAnalysisReportHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.analysisreport.IComponentAnalysisReport <em>ComponentAnalysisReportFacade</em>}'.
	 * @generated
	 */
	EClass getComponentAnalysisReportFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem <em>ReportItem</em>}'.
	 * @generated
	 */
	EClass getReportItem();

	/**
	 * Returns the meta object for the EAttribute '<em>description</em>'.
	 * @generated
	 */
	EAttribute getReportItem_Description();

	/**
	 * Returns the meta object for the EAttribute '<em>type</em>'.
	 * @generated
	 */
	EAttribute getReportItem_Type();

	/**
	 * Returns the meta object for the EReference '<em>possibleResolutions</em>'.
	 * @generated
	 */
	EReference getReportItem_PossibleResolutions();

	/**
	 * Returns the meta object for the EReference '<em>componentAnalysisReport</em>'.
	 * @generated
	 */
	EReference getReportItem_ComponentAnalysisReport();

	/**
	 * Returns the meta object for the EAttribute '<em>order</em>'.
	 * @generated
	 */
	EAttribute getReportItem_Order();

	/**
	 * Returns the meta object for the EReference '<em>selectedResolution</em>'.
	 * @generated
	 */
	EReference getReportItem_SelectedResolution();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ReportItemHandle <em>ReportItemHandle</em>}'.
	 * @generated
	 */
	EClass getReportItemHandle();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.analysisreport.IReportItemHandle <em>ReportItemHandleFacade</em>}'.
	 * @generated
	 */
	EClass getReportItemHandleFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.analysisreport.IReportItem <em>ReportItemFacade</em>}'.
	 * @generated
	 */
	EClass getReportItemFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.ItemResolution <em>ItemResolution</em>}'.
	 * @generated
	 */
	EClass getItemResolution();

	/**
	 * Returns the meta object for the EAttribute '<em>description</em>'.
	 * @generated
	 */
	EAttribute getItemResolution_Description();

	/**
	 * Returns the meta object for the EAttribute '<em>newValue</em>'.
	 * @generated
	 */
	EAttribute getItemResolution_NewValue();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.analysisreport.IItemResolution <em>ItemResolutionFacade</em>}'.
	 * @generated
	 */
	EClass getItemResolutionFacade();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.internal.projectmove.StackTrace <em>StackTrace</em>}'.
	 * @generated
	 */
	EClass getStackTrace();

	/**
	 * Returns the meta object for the EAttribute '<em>flattened</em>'.
	 * @generated
	 */
	EAttribute getStackTrace_Flattened();

	/**
	 * Returns the meta object for the EAttribute '<em>component</em>'.
	 * @generated
	 */
	EAttribute getStackTrace_Component();

	/**
	 * Returns the meta object for EClass '{@link com.ibm.team.projectmove.common.IStackTrace <em>StackTraceFacade</em>}'.
	 * @generated
	 */
	EClass getStackTraceFacade();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveType <em>ProjectMoveType</em>}'.
	 * @generated
	 */
	EEnum getProjectMoveType();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase <em>ProjectMovePhase</em>}'.
	 * @generated
	 */
	EEnum getProjectMovePhase();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveState <em>ProjectMoveState</em>}'.
	 * @generated
	 */
	EEnum getProjectMoveState();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveEndPoint <em>ProjectMoveEndPoint</em>}'.
	 * @generated
	 */
	EEnum getProjectMoveEndPoint();

	/**
	 * Returns the meta object for EEnum '{@link com.ibm.team.projectmove.internal.projectmove.ReportType <em>ReportType</em>}'.
	 * @generated
	 */
	EEnum getReportType();

	/**
	 * Returns the factory that creates the instances of the model.
	 * @generated
	 */
	ProjectmoveFactory getProjectmoveFactory();

	/**
	 * Defines literals for the meta objects that represent each class, feature and enum.
	 * @generated
	 */
	interface Literals {
		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.URLMapping <em>URLMapping</em>}' EClass.
		 * @generated
		 */
		EClass URL_MAPPING = eINSTANCE.getURLMapping();

		/**
		 * The meta object literal for the '<em><b>TargetURL</b></em>' feature.
		 * @generated
		 */
		EAttribute URL_MAPPING__TARGET_URL = eINSTANCE.getURLMapping_TargetURL();

		/**
		 * The meta object literal for the '<em><b>SourceURL</b></em>' feature.
		 * @generated
		 */
		EAttribute URL_MAPPING__SOURCE_URL = eINSTANCE.getURLMapping_SourceURL();

		/**
		 * The meta object literal for the '<em><b>ProjectMoveStatus</b></em>' feature.
		 * @generated
		 */
		EReference URL_MAPPING__PROJECT_MOVE_STATUS = eINSTANCE.getURLMapping_ProjectMoveStatus();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.URLMappingHandle <em>URLMappingHandle</em>}' EClass.
		 * @generated
		 */
		EClass URL_MAPPING_HANDLE = eINSTANCE.getURLMappingHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.common.IURLMappingHandle <em>URLMappingHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass URL_MAPPING_HANDLE_FACADE = eINSTANCE.getURLMappingHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.common.IURLMapping <em>URLMappingFacade</em>}' EClass.
		 * @generated
		 */
		EClass URL_MAPPING_FACADE = eINSTANCE.getURLMappingFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatus <em>ProjectMoveStatus</em>}' EClass.
		 * @generated
		 */
		EClass PROJECT_MOVE_STATUS = eINSTANCE.getProjectMoveStatus();

		/**
		 * The meta object literal for the '<em><b>SourceRepositoryURL</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS__SOURCE_REPOSITORY_URL = eINSTANCE.getProjectMoveStatus_SourceRepositoryURL();

		/**
		 * The meta object literal for the '<em><b>TargetRepositoryURL</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS__TARGET_REPOSITORY_URL = eINSTANCE.getProjectMoveStatus_TargetRepositoryURL();

		/**
		 * The meta object literal for the '<em><b>EndPoint</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS__END_POINT = eINSTANCE.getProjectMoveStatus_EndPoint();

		/**
		 * The meta object literal for the '<em><b>ProjectsMoved</b></em>' feature.
		 * @generated
		 */
		EReference PROJECT_MOVE_STATUS__PROJECTS_MOVED = eINSTANCE.getProjectMoveStatus_ProjectsMoved();

		/**
		 * The meta object literal for the '<em><b>Type</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS__TYPE = eINSTANCE.getProjectMoveStatus_Type();

		/**
		 * The meta object literal for the '<em><b>Phase</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS__PHASE = eINSTANCE.getProjectMoveStatus_Phase();

		/**
		 * The meta object literal for the '<em><b>State</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_STATUS__STATE = eINSTANCE.getProjectMoveStatus_State();

		/**
		 * The meta object literal for the '<em><b>StackTraces</b></em>' feature.
		 * @generated
		 */
		EReference PROJECT_MOVE_STATUS__STACK_TRACES = eINSTANCE.getProjectMoveStatus_StackTraces();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatusHandle <em>ProjectMoveStatusHandle</em>}' EClass.
		 * @generated
		 */
		EClass PROJECT_MOVE_STATUS_HANDLE = eINSTANCE.getProjectMoveStatusHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.common.IProjectMoveStatusHandle <em>ProjectMoveStatusHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass PROJECT_MOVE_STATUS_HANDLE_FACADE = eINSTANCE.getProjectMoveStatusHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.common.IProjectMoveStatus <em>ProjectMoveStatusFacade</em>}' EClass.
		 * @generated
		 */
		EClass PROJECT_MOVE_STATUS_FACADE = eINSTANCE.getProjectMoveStatusFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectInfo <em>ProjectInfo</em>}' EClass.
		 * @generated
		 */
		EClass PROJECT_INFO = eINSTANCE.getProjectInfo();

		/**
		 * The meta object literal for the '<em><b>Url</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_INFO__URL = eINSTANCE.getProjectInfo_Url();

		/**
		 * The meta object literal for the '<em><b>Item</b></em>' feature.
		 * @generated
		 */
		EReference PROJECT_INFO__ITEM = eINSTANCE.getProjectInfo_Item();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveComponentDescriptor <em>ProjectMoveComponentDescriptor</em>}' EClass.
		 * @generated
		 */
		EClass PROJECT_MOVE_COMPONENT_DESCRIPTOR = eINSTANCE.getProjectMoveComponentDescriptor();

		/**
		 * The meta object literal for the '<em><b>ComponentId</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_COMPONENT_DESCRIPTOR__COMPONENT_ID = eINSTANCE.getProjectMoveComponentDescriptor_ComponentId();

		/**
		 * The meta object literal for the '<em><b>ProjectMoveStatus</b></em>' feature.
		 * @generated
		 */
		EReference PROJECT_MOVE_COMPONENT_DESCRIPTOR__PROJECT_MOVE_STATUS = eINSTANCE.getProjectMoveComponentDescriptor_ProjectMoveStatus();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveComponentDescriptorHandle <em>ProjectMoveComponentDescriptorHandle</em>}' EClass.
		 * @generated
		 */
		EClass PROJECT_MOVE_COMPONENT_DESCRIPTOR_HANDLE = eINSTANCE.getProjectMoveComponentDescriptorHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveDataDescriptor <em>ProjectMoveDataDescriptor</em>}' EClass.
		 * @generated
		 */
		EClass PROJECT_MOVE_DATA_DESCRIPTOR = eINSTANCE.getProjectMoveDataDescriptor();

		/**
		 * The meta object literal for the '<em><b>ComponentId</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_DATA_DESCRIPTOR__COMPONENT_ID = eINSTANCE.getProjectMoveDataDescriptor_ComponentId();

		/**
		 * The meta object literal for the '<em><b>Marker</b></em>' feature.
		 * @generated
		 */
		EAttribute PROJECT_MOVE_DATA_DESCRIPTOR__MARKER = eINSTANCE.getProjectMoveDataDescriptor_Marker();

		/**
		 * The meta object literal for the '<em><b>ProjectMoveStatus</b></em>' feature.
		 * @generated
		 */
		EReference PROJECT_MOVE_DATA_DESCRIPTOR__PROJECT_MOVE_STATUS = eINSTANCE.getProjectMoveDataDescriptor_ProjectMoveStatus();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveDataDescriptorHandle <em>ProjectMoveDataDescriptorHandle</em>}' EClass.
		 * @generated
		 */
		EClass PROJECT_MOVE_DATA_DESCRIPTOR_HANDLE = eINSTANCE.getProjectMoveDataDescriptorHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ItemStatesCopied <em>ItemStatesCopied</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_STATES_COPIED = eINSTANCE.getItemStatesCopied();

		/**
		 * The meta object literal for the '<em><b>Id</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM_STATES_COPIED__ID = eINSTANCE.getItemStatesCopied_Id();

		/**
		 * The meta object literal for the '<em><b>CopiedItemId</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM_STATES_COPIED__COPIED_ITEM_ID = eINSTANCE.getItemStatesCopied_CopiedItemId();

		/**
		 * The meta object literal for the '<em><b>CopiedStateId</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM_STATES_COPIED__COPIED_STATE_ID = eINSTANCE.getItemStatesCopied_CopiedStateId();

		/**
		 * The meta object literal for the '<em><b>ProjectMoveStatus</b></em>' feature.
		 * @generated
		 */
		EReference ITEM_STATES_COPIED__PROJECT_MOVE_STATUS = eINSTANCE.getItemStatesCopied_ProjectMoveStatus();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ItemStatesCopiedHandle <em>ItemStatesCopiedHandle</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_STATES_COPIED_HANDLE = eINSTANCE.getItemStatesCopiedHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCount <em>ItemStatesProcessedCount</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_STATES_PROCESSED_COUNT = eINSTANCE.getItemStatesProcessedCount();

		/**
		 * The meta object literal for the '<em><b>ProcessedItemCount</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM_STATES_PROCESSED_COUNT__PROCESSED_ITEM_COUNT = eINSTANCE.getItemStatesProcessedCount_ProcessedItemCount();

		/**
		 * The meta object literal for the '<em><b>ProjectMoveStatus</b></em>' feature.
		 * @generated
		 */
		EReference ITEM_STATES_PROCESSED_COUNT__PROJECT_MOVE_STATUS = eINSTANCE.getItemStatesProcessedCount_ProjectMoveStatus();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCountHandle <em>ItemStatesProcessedCountHandle</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_STATES_PROCESSED_COUNT_HANDLE = eINSTANCE.getItemStatesProcessedCountHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReport <em>ComponentAnalysisReport</em>}' EClass.
		 * @generated
		 */
		EClass COMPONENT_ANALYSIS_REPORT = eINSTANCE.getComponentAnalysisReport();

		/**
		 * The meta object literal for the '<em><b>Name</b></em>' feature.
		 * @generated
		 */
		EAttribute COMPONENT_ANALYSIS_REPORT__NAME = eINSTANCE.getComponentAnalysisReport_Name();

		/**
		 * The meta object literal for the '<em><b>MoveStatus</b></em>' feature.
		 * @generated
		 */
		EReference COMPONENT_ANALYSIS_REPORT__MOVE_STATUS = eINSTANCE.getComponentAnalysisReport_MoveStatus();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReportHandle <em>ComponentAnalysisReportHandle</em>}' EClass.
		 * @generated
		 */
		EClass COMPONENT_ANALYSIS_REPORT_HANDLE = eINSTANCE.getComponentAnalysisReportHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.analysisreport.IComponentAnalysisReportHandle <em>ComponentAnalysisReportHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass COMPONENT_ANALYSIS_REPORT_HANDLE_FACADE = eINSTANCE.getComponentAnalysisReportHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.analysisreport.IComponentAnalysisReport <em>ComponentAnalysisReportFacade</em>}' EClass.
		 * @generated
		 */
		EClass COMPONENT_ANALYSIS_REPORT_FACADE = eINSTANCE.getComponentAnalysisReportFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem <em>ReportItem</em>}' EClass.
		 * @generated
		 */
		EClass REPORT_ITEM = eINSTANCE.getReportItem();

		/**
		 * The meta object literal for the '<em><b>Description</b></em>' feature.
		 * @generated
		 */
		EAttribute REPORT_ITEM__DESCRIPTION = eINSTANCE.getReportItem_Description();

		/**
		 * The meta object literal for the '<em><b>Type</b></em>' feature.
		 * @generated
		 */
		EAttribute REPORT_ITEM__TYPE = eINSTANCE.getReportItem_Type();

		/**
		 * The meta object literal for the '<em><b>PossibleResolutions</b></em>' feature.
		 * @generated
		 */
		EReference REPORT_ITEM__POSSIBLE_RESOLUTIONS = eINSTANCE.getReportItem_PossibleResolutions();

		/**
		 * The meta object literal for the '<em><b>ComponentAnalysisReport</b></em>' feature.
		 * @generated
		 */
		EReference REPORT_ITEM__COMPONENT_ANALYSIS_REPORT = eINSTANCE.getReportItem_ComponentAnalysisReport();

		/**
		 * The meta object literal for the '<em><b>Order</b></em>' feature.
		 * @generated
		 */
		EAttribute REPORT_ITEM__ORDER = eINSTANCE.getReportItem_Order();

		/**
		 * The meta object literal for the '<em><b>SelectedResolution</b></em>' feature.
		 * @generated
		 */
		EReference REPORT_ITEM__SELECTED_RESOLUTION = eINSTANCE.getReportItem_SelectedResolution();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItemHandle <em>ReportItemHandle</em>}' EClass.
		 * @generated
		 */
		EClass REPORT_ITEM_HANDLE = eINSTANCE.getReportItemHandle();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.analysisreport.IReportItemHandle <em>ReportItemHandleFacade</em>}' EClass.
		 * @generated
		 */
		EClass REPORT_ITEM_HANDLE_FACADE = eINSTANCE.getReportItemHandleFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.analysisreport.IReportItem <em>ReportItemFacade</em>}' EClass.
		 * @generated
		 */
		EClass REPORT_ITEM_FACADE = eINSTANCE.getReportItemFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ItemResolution <em>ItemResolution</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_RESOLUTION = eINSTANCE.getItemResolution();

		/**
		 * The meta object literal for the '<em><b>Description</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM_RESOLUTION__DESCRIPTION = eINSTANCE.getItemResolution_Description();

		/**
		 * The meta object literal for the '<em><b>NewValue</b></em>' feature.
		 * @generated
		 */
		EAttribute ITEM_RESOLUTION__NEW_VALUE = eINSTANCE.getItemResolution_NewValue();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.analysisreport.IItemResolution <em>ItemResolutionFacade</em>}' EClass.
		 * @generated
		 */
		EClass ITEM_RESOLUTION_FACADE = eINSTANCE.getItemResolutionFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.StackTrace <em>StackTrace</em>}' EClass.
		 * @generated
		 */
		EClass STACK_TRACE = eINSTANCE.getStackTrace();

		/**
		 * The meta object literal for the '<em><b>Flattened</b></em>' feature.
		 * @generated
		 */
		EAttribute STACK_TRACE__FLATTENED = eINSTANCE.getStackTrace_Flattened();

		/**
		 * The meta object literal for the '<em><b>Component</b></em>' feature.
		 * @generated
		 */
		EAttribute STACK_TRACE__COMPONENT = eINSTANCE.getStackTrace_Component();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.common.IStackTrace <em>StackTraceFacade</em>}' EClass.
		 * @generated
		 */
		EClass STACK_TRACE_FACADE = eINSTANCE.getStackTraceFacade();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveType <em>ProjectMoveType</em>}' EEnum.
		 * @generated
		 */
		EEnum PROJECT_MOVE_TYPE = eINSTANCE.getProjectMoveType();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase <em>ProjectMovePhase</em>}' EEnum.
		 * @generated
		 */
		EEnum PROJECT_MOVE_PHASE = eINSTANCE.getProjectMovePhase();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveState <em>ProjectMoveState</em>}' EEnum.
		 * @generated
		 */
		EEnum PROJECT_MOVE_STATE = eINSTANCE.getProjectMoveState();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ProjectMoveEndPoint <em>ProjectMoveEndPoint</em>}' EEnum.
		 * @generated
		 */
		EEnum PROJECT_MOVE_END_POINT = eINSTANCE.getProjectMoveEndPoint();

		/**
		 * The meta object literal for the '{@link com.ibm.team.projectmove.internal.projectmove.ReportType <em>ReportType</em>}' EEnum.
		 * @generated
		 */
		EEnum REPORT_TYPE = eINSTANCE.getReportType();
	}

} //ProjectmovePackage
