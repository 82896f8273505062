/*
 * Describes an EMF package named dto through one interface: integer ids for its classes and enums
 * and for the features of each class, getters that return the matching metadata objects, a factory
 * getter, and a nested Literals interface that holds those metadata objects as fields. Callers
 * reach the model through eINSTANCE, which DtoPackageImpl.init() builds once, when this interface
 * is initialized. The getters and Literals then hand out EClass, EAttribute, EReference and EEnum
 * objects from that one instance. The int ids must stay in step with the model that init builds.
 * Literals reads eINSTANCE, so its first use forces package initialization.
 */
package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.service.internal.dto.impl.DtoPackageImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;

/**
 * Because this extends EPackage, eINSTANCE is itself the runtime EMF package object. Fields in an
 * interface are implicitly public static final, so every constant here is shared and cannot
 * change. The int and String constants are compile-time constants, which callers copy into their
 * own class files, so changing a value only takes effect once those callers are recompiled.
 * Reading one of these constants also does not initialize the interface, so it does not run
 * DtoPackageImpl.init().
 */
public interface DtoPackage extends EPackage {
	/**
	 * Short name of the package. The //$NON-NLS-1$ marker tells Eclipse string externalization
	 * tooling to leave the literal untranslated, which matters because it is an identifier, not
	 * text for users.
	 */
	final String eNAME = "dto"; //$NON-NLS-1$

	/**
	 * Namespace URI that identifies this package to EMF, both as the key in the package registry
	 * and as the namespace written into serialized instances. Data written under one URI no longer
	 * matches the package if this value changes.
	 */
	final String eNS_URI = "http:///repository_DTO/dto.ecore"; //$NON-NLS-1$

	/**
	 * XML namespace prefix that goes with eNS_URI when instances are serialized. It only sets the
	 * prefix spelling and does not decide which package the data belongs to.
	 */
	final String eNS_PREFIX = "repository_DTO.dto"; //$NON-NLS-1$

	/**
	 * Set by DtoPackageImpl.init() when this interface is initialized. That happens on the first
	 * read of eINSTANCE, or of any Literals field, since those fields read it. It does not happen
	 * on reads of the int constants, which are inlined. Every getter call in Literals goes through
	 * this one reference.
	 */
	final DtoPackage eINSTANCE = DtoPackageImpl.init();

	/**
	 * Each top-level int such as this one is a classifier id: a class or enum's position number in
	 * the package. Every value from 0 through 51 occurs exactly once in this interface. Constants
	 * named CLASS__FEATURE number the features within that one class, starting again at 0 for each
	 * class. So the same number means different features in different classes: 0 is ROLE_DT_OS
	 * here but ITEM_ID in ROLE_DTO.
	 */
	final int ROLE_INFO_DTO = 0;

	/**
	 * Both features of ROLE_INFO_DTO are references, because their getters return EReference.
	 * ROLE_DTO's two features, by contrast, are attributes.
	 */
	final int ROLE_INFO_DTO__ROLE_DT_OS = 0;

	final int ROLE_INFO_DTO__ROLE_ASSIGNMENT_DT_OS = 1;

	/**
	 * A FEATURE_COUNT is one past the highest feature id: ids 0 and 1 give 2. A new feature for
	 * this class would take id 2 and raise the count to 3, and the model built by DtoPackageImpl
	 * has to agree on both.
	 */
	final int ROLE_INFO_DTO_FEATURE_COUNT = 2;

	/**
	 * Classifier 1. Its ITEM_ID and NAME are attributes, since getRoleDTO_ItemId and
	 * getRoleDTO_Name return EAttribute.
	 */
	final int ROLE_DTO = 1;

	final int ROLE_DTO__ITEM_ID = 0;

	final int ROLE_DTO__NAME = 1;

	final int ROLE_DTO_FEATURE_COUNT = 2;

	/**
	 * Three attributes, ids 0 to 2, so the count is 3. ROLE_ITEM_IDS is also typed EAttribute by
	 * its getter, so it holds data values rather than references to other model objects.
	 */
	final int ROLE_ASSIGNMENT_DTO = 2;

	final int ROLE_ASSIGNMENT_DTO__CONTRIBUTOR_ITEM_ID = 0;

	final int ROLE_ASSIGNMENT_DTO__CONTRIBUTOR_NAME = 1;

	final int ROLE_ASSIGNMENT_DTO__ROLE_ITEM_IDS = 2;

	final int ROLE_ASSIGNMENT_DTO_FEATURE_COUNT = 3;

	/**
	 * NAME is an attribute and COUNTERS is a reference. Feature ids restart at 0 for each class,
	 * so COUNTER_GROUP_DTO__NAME and COUNTER_DTO__NAME are both 0 without naming the same feature.
	 */
	final int COUNTER_GROUP_DTO = 3;

	final int COUNTER_GROUP_DTO__NAME = 0;

	final int COUNTER_GROUP_DTO__COUNTERS = 1;

	final int COUNTER_GROUP_DTO_FEATURE_COUNT = 2;

	/**
	 * FACETS, at id 1, is this class's only reference, and the count is 2.
	 */
	final int COUNTER_DTO = 4;

	final int COUNTER_DTO__NAME = 0;

	final int COUNTER_DTO__FACETS = 1;

	final int COUNTER_DTO_FEATURE_COUNT = 2;

	/**
	 * Eight attributes numbered 0 to 7, so the count is 8. AVERAGE is last, at 7, after
	 * COUNTER_TYPE at 6. The numbers follow feature order in the model, not any grouping of the
	 * statistics, so code must use each named constant rather than assume MIN, MAX, TOTAL and
	 * AVERAGE are adjacent.
	 */
	final int COUNTER_FACET_DTO = 5;

	final int COUNTER_FACET_DTO__NAME = 0;

	final int COUNTER_FACET_DTO__COUNT = 1;

	final int COUNTER_FACET_DTO__MIN = 2;

	final int COUNTER_FACET_DTO__MAX = 3;

	final int COUNTER_FACET_DTO__STDV = 4;

	final int COUNTER_FACET_DTO__TOTAL = 5;

	final int COUNTER_FACET_DTO__COUNTER_TYPE = 6;

	final int COUNTER_FACET_DTO__AVERAGE = 7;

	final int COUNTER_FACET_DTO_FEATURE_COUNT = 8;

	/**
	 * One feature, the reference GROUPS at 0, so the count is 1. The class has no attributes of
	 * its own.
	 */
	final int COUNTERS_INFO_DTO = 6;

	final int COUNTERS_INFO_DTO__GROUPS = 0;

	final int COUNTERS_INFO_DTO_FEATURE_COUNT = 1;

	/**
	 * SERVICES (0) and EXTENSION_SERVICES (4) are references, while ID, NAME and MODEL_URI between
	 * them are attributes. References are not grouped at either end of a class's numbering.
	 */
	final int COMPONENT_DTO = 7;

	final int COMPONENT_DTO__SERVICES = 0;

	final int COMPONENT_DTO__ID = 1;

	final int COMPONENT_DTO__NAME = 2;

	final int COMPONENT_DTO__MODEL_URI = 3;

	final int COMPONENT_DTO__EXTENSION_SERVICES = 4;

	final int COMPONENT_DTO_FEATURE_COUNT = 5;

	/**
	 * Four attributes, ids 0 to 3. The constant VISIBILILTY and the getter
	 * getServiceDTO_Visibililty use that exact spelling, so code that looks either of them up by
	 * name must use it as written.
	 */
	final int SERVICE_DTO = 8;

	final int SERVICE_DTO__INTERFACE_NAME = 0;

	final int SERVICE_DTO__VISIBILILTY = 1;

	final int SERVICE_DTO__IMPLEMENTATION_CLASS_NAME = 2;

	final int SERVICE_DTO__ALIAS_NAME = 3;

	final int SERVICE_DTO_FEATURE_COUNT = 4;

	/**
	 * Five attributes. ID comes last, at 4, after STACKTRACE at 3, so the count is 5.
	 */
	final int STATUS_DTO = 9;

	final int STATUS_DTO__MESSAGE = 0;

	final int STATUS_DTO__CODE = 1;

	final int STATUS_DTO__INTERFACE_NAME = 2;

	final int STATUS_DTO__STACKTRACE = 3;

	final int STATUS_DTO__ID = 4;

	final int STATUS_DTO_FEATURE_COUNT = 5;

	/**
	 * Five attributes, ids 0 to 4. FIXED_DELAY and RUN_AS_USER_ID come after the three features
	 * that POST_OUTERMOST_TRANSACTION_TASK_DTO shares.
	 */
	final int SCHEDULED_TASK_DTO = 10;

	final int SCHEDULED_TASK_DTO__TASK_ID = 0;

	final int SCHEDULED_TASK_DTO__STATE = 1;

	final int SCHEDULED_TASK_DTO__STACK_TRACE = 2;

	final int SCHEDULED_TASK_DTO__FIXED_DELAY = 3;

	final int SCHEDULED_TASK_DTO__RUN_AS_USER_ID = 4;

	final int SCHEDULED_TASK_DTO_FEATURE_COUNT = 5;

	/**
	 * Its three ids match the first three of SCHEDULED_TASK_DTO in both name and number: TASK_ID
	 * 0, STATE 1, STACK_TRACE 2. It has no FIXED_DELAY or RUN_AS_USER_ID, so its count is 3 rather
	 * than 5.
	 */
	final int POST_OUTERMOST_TRANSACTION_TASK_DTO = 11;

	final int POST_OUTERMOST_TRANSACTION_TASK_DTO__TASK_ID = 0;

	final int POST_OUTERMOST_TRANSACTION_TASK_DTO__STATE = 1;

	final int POST_OUTERMOST_TRANSACTION_TASK_DTO__STACK_TRACE = 2;

	final int POST_OUTERMOST_TRANSACTION_TASK_DTO_FEATURE_COUNT = 3;

	/**
	 * Both features are references, as their EReference getters show, and there are no attributes.
	 * The count is 2.
	 */
	final int TASK_ADMINISTRATION_DTO = 12;

	final int TASK_ADMINISTRATION_DTO__SCHEDULED_TASK_DT_OS = 0;

	final int TASK_ADMINISTRATION_DTO__POST_OUTERMOST_TRANSACTION_TASK_DT_OS = 1;

	final int TASK_ADMINISTRATION_DTO_FEATURE_COUNT = 2;

	/**
	 * Twelve attributes, 0 to 11. SERVICE (0) and SERVICE_ID (6) are separate features, as are
	 * USER_ID (4) and USER_NAME (8), and THREAD_ID (5) and THREAD_NAME (7). The getter for id 10
	 * is spelled getActiveServiceDTO_ScenarioID, with a capital ID, while the constant is
	 * SCENARIO_ID.
	 */
	final int ACTIVE_SERVICE_DTO = 13;

	final int ACTIVE_SERVICE_DTO__SERVICE = 0;

	final int ACTIVE_SERVICE_DTO__METHOD = 1;

	final int ACTIVE_SERVICE_DTO__START_TIME = 2;

	final int ACTIVE_SERVICE_DTO__STACKTRACE = 3;

	final int ACTIVE_SERVICE_DTO__USER_ID = 4;

	final int ACTIVE_SERVICE_DTO__THREAD_ID = 5;

	final int ACTIVE_SERVICE_DTO__SERVICE_ID = 6;

	final int ACTIVE_SERVICE_DTO__THREAD_NAME = 7;

	final int ACTIVE_SERVICE_DTO__USER_NAME = 8;

	final int ACTIVE_SERVICE_DTO__ITEM_ID = 9;

	final int ACTIVE_SERVICE_DTO__SCENARIO_ID = 10;

	final int ACTIVE_SERVICE_DTO__SCENARIO_NAME = 11;

	final int ACTIVE_SERVICE_DTO_FEATURE_COUNT = 12;

	/**
	 * SERVICES is a reference at 0 and CURRENT_TIME an attribute at 1. COMPONENT_DTO__SERVICES is
	 * also 0, but it belongs to a different class.
	 */
	final int ACTIVE_SERVICE_INFO_DTO = 14;

	final int ACTIVE_SERVICE_INFO_DTO__SERVICES = 0;

	final int ACTIVE_SERVICE_INFO_DTO__CURRENT_TIME = 1;

	final int ACTIVE_SERVICE_INFO_DTO_FEATURE_COUNT = 2;

	/**
	 * All fifteen features are attributes: every getServerInfoDTO_ getter below returns
	 * EAttribute.
	 */
	final int SERVER_INFO_DTO = 15;

	final int SERVER_INFO_DTO__VERSION = 0;

	final int SERVER_INFO_DTO__UPTIME = 1;

	final int SERVER_INFO_DTO__MAX_MEMORY = 2;

	final int SERVER_INFO_DTO__TOTAL_MEMORY = 3;

	final int SERVER_INFO_DTO__FREE_MEMORY = 4;

	final int SERVER_INFO_DTO__DATABASE_AVAILABLE = 5;

	final int SERVER_INFO_DTO__VM_INFO = 6;

	final int SERVER_INFO_DTO__USING_REPOSITORY_ROLES = 7;

	final int SERVER_INFO_DTO__BUILD_ID = 8;

	final int SERVER_INFO_DTO__JAVA_VERSION = 9;

	final int SERVER_INFO_DTO__VM_VENDOR = 10;

	final int SERVER_INFO_DTO__VM_NAME = 11;

	final int SERVER_INFO_DTO__VM_ERROR_MESSAGE = 12;

	final int SERVER_INFO_DTO__PUBLIC_URI = 13;

	final int SERVER_INFO_DTO__SERVER_STATE = 14;

	/**
	 * This class has the largest block of ids, 0 through 14, so the count is 15.
	 */
	final int SERVER_INFO_DTO_FEATURE_COUNT = 15;

	/**
	 * SERVICE is an attribute here. In COMPONENT_SERVICE_CONFIG_DTO and
	 * COMPONENT_EXTENSION_SERVICE_CONFIG_DTO, SERVICE is a reference. In this class PROPERTIES, at
	 * 1, is the only reference.
	 */
	final int SERVICE_CONFIGURATION_DTO = 16;

	final int SERVICE_CONFIGURATION_DTO__SERVICE = 0;

	final int SERVICE_CONFIGURATION_DTO__PROPERTIES = 1;

	final int SERVICE_CONFIGURATION_DTO__IMPLEMENTATION_CLASS_NAME = 2;

	final int SERVICE_CONFIGURATION_DTO_FEATURE_COUNT = 3;

	/**
	 * Eight attributes, 0 to 7. ACCESS_POLICY, UPDATE_POLICY and PROPERTY_TYPE have the same names
	 * as classifiers 45, 46 and 47, but their feature ids are 5, 6 and 7. The two numberings are
	 * unrelated and must not be mixed.
	 */
	final int CONFIGURATION_PROPERTY_DTO = 17;

	final int CONFIGURATION_PROPERTY_DTO__DISPLAY_NAME = 0;

	final int CONFIGURATION_PROPERTY_DTO__NAME = 1;

	final int CONFIGURATION_PROPERTY_DTO__DEFAULT_VALUE = 2;

	final int CONFIGURATION_PROPERTY_DTO__OVERRIDE_VALUE = 3;

	final int CONFIGURATION_PROPERTY_DTO__DESCRIPTION = 4;

	final int CONFIGURATION_PROPERTY_DTO__ACCESS_POLICY = 5;

	final int CONFIGURATION_PROPERTY_DTO__UPDATE_POLICY = 6;

	final int CONFIGURATION_PROPERTY_DTO__PROPERTY_TYPE = 7;

	final int CONFIGURATION_PROPERTY_DTO_FEATURE_COUNT = 8;

	/**
	 * One attribute at 0, so the count is 1.
	 */
	final int EXTENSION_SERVICE_DTO = 18;

	final int EXTENSION_SERVICE_DTO__IMPLEMENTATION_CLASS_NAME = 0;

	final int EXTENSION_SERVICE_DTO_FEATURE_COUNT = 1;

	/**
	 * Five attributes. MESSAGE, CODE and ID also occur in STATUS_DTO, at 0, 1 and 4 there but 0, 2
	 * and 4 here. A feature id therefore cannot be carried from one of these classes to the other.
	 */
	final int PROPERTY_STATUS_DTO = 19;

	final int PROPERTY_STATUS_DTO__MESSAGE = 0;

	final int PROPERTY_STATUS_DTO__NAME = 1;

	final int PROPERTY_STATUS_DTO__CODE = 2;

	final int PROPERTY_STATUS_DTO__IMPLEMENTATION_CLASS_NAME = 3;

	final int PROPERTY_STATUS_DTO__ID = 4;

	final int PROPERTY_STATUS_DTO_FEATURE_COUNT = 5;

	/**
	 * CONTRIBUTORS, at 0, is the only reference. TOTAL_RESULTS, START_INDEX and TOKEN are
	 * attributes, and the count is 4.
	 */
	final int CONTRIBUTOR_QUERY_DTO = 20;

	final int CONTRIBUTOR_QUERY_DTO__CONTRIBUTORS = 0;

	final int CONTRIBUTOR_QUERY_DTO__TOTAL_RESULTS = 1;

	final int CONTRIBUTOR_QUERY_DTO__START_INDEX = 2;

	final int CONTRIBUTOR_QUERY_DTO__TOKEN = 3;

	final int CONTRIBUTOR_QUERY_DTO_FEATURE_COUNT = 4;

	/**
	 * Declared between classifiers 20 and 21 yet numbered 23. Ids are positions in the package,
	 * not declaration order, so the order of this list says nothing about the numbers. Three
	 * features, 0 to 2.
	 */
	final int REPO_ITEM = 23;

	final int REPO_ITEM__INTERNAL_ID = 0;

	final int REPO_ITEM__ITEM_ID = 1;

	final int REPO_ITEM__STATE_ID = 2;

	final int REPO_ITEM_FEATURE_COUNT = 3;

	/**
	 * Ids 0 to 2 repeat REPO_ITEM's INTERNAL_ID, ITEM_ID and STATE_ID in the same order, and the
	 * rest start at 3. A REPO_ITEM feature id therefore names the same-named feature in this class
	 * too. The count is 10, for ids 0 to 9.
	 */
	final int CONTRIBUTOR_DTO = 21;

	final int CONTRIBUTOR_DTO__INTERNAL_ID = 0;

	final int CONTRIBUTOR_DTO__ITEM_ID = 1;

	final int CONTRIBUTOR_DTO__STATE_ID = 2;

	final int CONTRIBUTOR_DTO__ARCHIVED = 3;

	final int CONTRIBUTOR_DTO__EMAIL_ADDRESS = 4;

	final int CONTRIBUTOR_DTO__NAME = 5;

	final int CONTRIBUTOR_DTO__PHOTO_EXISTS = 6;

	final int CONTRIBUTOR_DTO__URI = 7;

	final int CONTRIBUTOR_DTO__USER_ID = 8;

	final int CONTRIBUTOR_DTO__ROLES = 9;

	final int CONTRIBUTOR_DTO_FEATURE_COUNT = 10;

	/**
	 * INTERNAL_ID at 0, then four query attributes at 1 to 4. Many classes from here on also begin
	 * with INTERNAL_ID at 0.
	 */
	final int LDAP_PROPERTY_VALUES_DTO = 22;

	final int LDAP_PROPERTY_VALUES_DTO__INTERNAL_ID = 0;

	final int LDAP_PROPERTY_VALUES_DTO__FIND_USERS_BY_USER_ID_QUERY = 1;

	final int LDAP_PROPERTY_VALUES_DTO__FIND_USERS_BY_NAME_QUERY = 2;

	final int LDAP_PROPERTY_VALUES_DTO__FIND_USERS_BY_ANY_NAME_QUERY = 3;

	final int LDAP_PROPERTY_VALUES_DTO__FIND_GROUPS_FOR_USER_QUERY = 4;

	final int LDAP_PROPERTY_VALUES_DTO_FEATURE_COUNT = 5;

	/**
	 * Four attributes. READ_ONLY_ATTRIBUTES is itself typed EAttribute by its getter, and it sits
	 * between QUERYABLE (1) and WRITABLE (3).
	 */
	final int USER_REGISTRY_INFO_DTO = 24;

	final int USER_REGISTRY_INFO_DTO__INTERNAL_ID = 0;

	final int USER_REGISTRY_INFO_DTO__QUERYABLE = 1;

	final int USER_REGISTRY_INFO_DTO__READ_ONLY_ATTRIBUTES = 2;

	final int USER_REGISTRY_INFO_DTO__WRITABLE = 3;

	final int USER_REGISTRY_INFO_DTO_FEATURE_COUNT = 4;

	/**
	 * COUNT is an attribute at 1 and ELEMENTS a reference at 2, after INTERNAL_ID.
	 */
	final int RESULT_SET_DTO = 25;

	final int RESULT_SET_DTO__INTERNAL_ID = 0;

	final int RESULT_SET_DTO__COUNT = 1;

	final int RESULT_SET_DTO__ELEMENTS = 2;

	final int RESULT_SET_DTO_FEATURE_COUNT = 3;

	/**
	 * EXTENSION_SERVICES, SERVICES and COMPONENT_INFO are all references. Here EXTENSION_SERVICES
	 * (1) comes before SERVICES (2), the reverse of COMPONENT_DTO, where SERVICES is 0 and
	 * EXTENSION_SERVICES is 4.
	 */
	final int COMPONENT_CONFIG_DTO = 26;

	final int COMPONENT_CONFIG_DTO__INTERNAL_ID = 0;

	final int COMPONENT_CONFIG_DTO__EXTENSION_SERVICES = 1;

	final int COMPONENT_CONFIG_DTO__SERVICES = 2;

	final int COMPONENT_CONFIG_DTO__COMPONENT_INFO = 3;

	final int COMPONENT_CONFIG_DTO_FEATURE_COUNT = 4;

	/**
	 * SERVICE (1) and CONFIG (2) are both references. COMPONENT_SERVICE_CONFIG_DTO has the same
	 * names at the same ids, but it is a different classifier, 28 rather than 27.
	 */
	final int COMPONENT_EXTENSION_SERVICE_CONFIG_DTO = 27;

	final int COMPONENT_EXTENSION_SERVICE_CONFIG_DTO__INTERNAL_ID = 0;

	final int COMPONENT_EXTENSION_SERVICE_CONFIG_DTO__SERVICE = 1;

	final int COMPONENT_EXTENSION_SERVICE_CONFIG_DTO__CONFIG = 2;

	final int COMPONENT_EXTENSION_SERVICE_CONFIG_DTO_FEATURE_COUNT = 3;

	/**
	 * Same layout as COMPONENT_EXTENSION_SERVICE_CONFIG_DTO: INTERNAL_ID, then the references
	 * SERVICE and CONFIG, for a count of 3.
	 */
	final int COMPONENT_SERVICE_CONFIG_DTO = 28;

	final int COMPONENT_SERVICE_CONFIG_DTO__INTERNAL_ID = 0;

	final int COMPONENT_SERVICE_CONFIG_DTO__SERVICE = 1;

	final int COMPONENT_SERVICE_CONFIG_DTO__CONFIG = 2;

	final int COMPONENT_SERVICE_CONFIG_DTO_FEATURE_COUNT = 3;

	/**
	 * POLICY, at 3, is the only reference. FILE_NAME, KEY_TYPE and AGREEMENT are attributes.
	 */
	final int LICENSE_UPLOAD_RESULT_DTO = 29;

	final int LICENSE_UPLOAD_RESULT_DTO__INTERNAL_ID = 0;

	final int LICENSE_UPLOAD_RESULT_DTO__FILE_NAME = 1;

	final int LICENSE_UPLOAD_RESULT_DTO__KEY_TYPE = 2;

	final int LICENSE_UPLOAD_RESULT_DTO__POLICY = 3;

	final int LICENSE_UPLOAD_RESULT_DTO__AGREEMENT = 4;

	final int LICENSE_UPLOAD_RESULT_DTO_FEATURE_COUNT = 5;

	/**
	 * All eight features are attributes, ids 0 to 7, so the count is 8.
	 */
	final int OAUTH_CONSUMER_REGISTRATION_DTO = 30;

	final int OAUTH_CONSUMER_REGISTRATION_DTO__INTERNAL_ID = 0;

	final int OAUTH_CONSUMER_REGISTRATION_DTO__KEY = 1;

	final int OAUTH_CONSUMER_REGISTRATION_DTO__TRUSTED = 2;

	final int OAUTH_CONSUMER_REGISTRATION_DTO__NAME = 3;

	final int OAUTH_CONSUMER_REGISTRATION_DTO__USER_ID = 4;

	final int OAUTH_CONSUMER_REGISTRATION_DTO__SECRET_TYPE = 5;

	final int OAUTH_CONSUMER_REGISTRATION_DTO__SECRET = 6;

	final int OAUTH_CONSUMER_REGISTRATION_DTO__REASONS_TO_DENY_DELETION = 7;

	final int OAUTH_CONSUMER_REGISTRATION_DTO_FEATURE_COUNT = 8;

	/**
	 * PATCHES, at 5, is the only reference. The other features are attributes.
	 */
	final int PRODUCT_INFO_DTO = 31;

	final int PRODUCT_INFO_DTO__INTERNAL_ID = 0;

	final int PRODUCT_INFO_DTO__ID = 1;

	final int PRODUCT_INFO_DTO__BUILD_ID = 2;

	final int PRODUCT_INFO_DTO__NAME = 3;

	final int PRODUCT_INFO_DTO__VERSION = 4;

	final int PRODUCT_INFO_DTO__PATCHES = 5;

	final int PRODUCT_INFO_DTO_FEATURE_COUNT = 6;

	/**
	 * Eight features, all attributes. INTERNAL (4) and INTERNAL_ID (0) are separate features.
	 */
	final int FRIEND_DTO = 32;

	final int FRIEND_DTO__INTERNAL_ID = 0;

	final int FRIEND_DTO__TITLE = 1;

	final int FRIEND_DTO__ROOT_SERVICES_URL = 2;

	final int FRIEND_DTO__OAUTH_CONSUMER_KEY = 3;

	final int FRIEND_DTO__INTERNAL = 4;

	final int FRIEND_DTO__ID = 5;

	final int FRIEND_DTO__OAUTH_CONSUMER_SECRET = 6;

	final int FRIEND_DTO__SCR_URL = 7;

	final int FRIEND_DTO_FEATURE_COUNT = 8;

	/**
	 * LICENSES, at 1, is a reference and the only feature after INTERNAL_ID.
	 */
	final int MULTI_LICENSE_UPLOAD_RESULT_DTO = 33;

	final int MULTI_LICENSE_UPLOAD_RESULT_DTO__INTERNAL_ID = 0;

	final int MULTI_LICENSE_UPLOAD_RESULT_DTO__LICENSES = 1;

	final int MULTI_LICENSE_UPLOAD_RESULT_DTO_FEATURE_COUNT = 2;

	/**
	 * Ten attributes, 0 to 9, so the count is 10.
	 */
	final int DIAGNOSTIC_TEST_RESULT_DTO = 34;

	final int DIAGNOSTIC_TEST_RESULT_DTO__INTERNAL_ID = 0;

	final int DIAGNOSTIC_TEST_RESULT_DTO__ID = 1;

	final int DIAGNOSTIC_TEST_RESULT_DTO__TITLE = 2;

	final int DIAGNOSTIC_TEST_RESULT_DTO__DESCRIPTION = 3;

	final int DIAGNOSTIC_TEST_RESULT_DTO__ERROR = 4;

	final int DIAGNOSTIC_TEST_RESULT_DTO__WARNING = 5;

	final int DIAGNOSTIC_TEST_RESULT_DTO__EXECUTION_TIME = 6;

	final int DIAGNOSTIC_TEST_RESULT_DTO__EXECUTION_DURATION = 7;

	final int DIAGNOSTIC_TEST_RESULT_DTO__STATUS = 8;

	final int DIAGNOSTIC_TEST_RESULT_DTO__CURRENT_PROGRESS = 9;

	final int DIAGNOSTIC_TEST_RESULT_DTO_FEATURE_COUNT = 10;

	/**
	 * No INTERNAL_ID; the numbering starts with OLD_CONTRIBUTOR_STATE. CONTRIBUTOR is typed
	 * EAttribute by its getter, unlike CONTRIBUTOR_QUERY_DTO__CONTRIBUTORS, which is a reference.
	 */
	final int EXTERNAL_USER_REGISTRY_UPDATE_RESPONSE_DTO = 35;

	final int EXTERNAL_USER_REGISTRY_UPDATE_RESPONSE_DTO__OLD_CONTRIBUTOR_STATE = 0;

	final int EXTERNAL_USER_REGISTRY_UPDATE_RESPONSE_DTO__NEW_CONTRIBUTOR_STATE = 1;

	final int EXTERNAL_USER_REGISTRY_UPDATE_RESPONSE_DTO__CONTRIBUTOR = 2;

	final int EXTERNAL_USER_REGISTRY_UPDATE_RESPONSE_DTO_FEATURE_COUNT = 3;

	/**
	 * Both features are references: SERVICE_STATUSES at 0, then COMPONENT at 1.
	 */
	final int COMPONENT_STATUS_DTO = 36;

	final int COMPONENT_STATUS_DTO__SERVICE_STATUSES = 0;

	final int COMPONENT_STATUS_DTO__COMPONENT = 1;

	final int COMPONENT_STATUS_DTO_FEATURE_COUNT = 2;

	/**
	 * Both features are references, with STATUS at 0 ahead of SERVICE at 1.
	 */
	final int SERVICE_STATUS_DTO = 37;

	final int SERVICE_STATUS_DTO__STATUS = 0;

	final int SERVICE_STATUS_DTO__SERVICE = 1;

	final int SERVICE_STATUS_DTO_FEATURE_COUNT = 2;

	/**
	 * Two attributes, ID and IMPLEMENTATION_CLASS, so the count is 2.
	 */
	final int DB_PROVIDER_INFO_DTO = 38;

	final int DB_PROVIDER_INFO_DTO__ID = 0;

	final int DB_PROVIDER_INFO_DTO__IMPLEMENTATION_CLASS = 1;

	final int DB_PROVIDER_INFO_DTO_FEATURE_COUNT = 2;

	/**
	 * VERSION and BUILD_ID are 0 and 1 here but 0 and 8 in SERVER_INFO_DTO. Four attributes in
	 * all.
	 */
	final int SERVER_STATUS_DTO = 39;

	final int SERVER_STATUS_DTO__VERSION = 0;

	final int SERVER_STATUS_DTO__BUILD_ID = 1;

	final int SERVER_STATUS_DTO__SERVICES_INIT_SUCCESS = 2;

	final int SERVER_STATUS_DTO__REPO_INIT_SUCCESS = 3;

	final int SERVER_STATUS_DTO_FEATURE_COUNT = 4;

	/**
	 * Ids 0 to 5 repeat PRODUCT_INFO_DTO's names in the same order. PARENT_VERSION follows at 6,
	 * giving a count of 7.
	 */
	final int PATCH_INFO_DTO = 40;

	final int PATCH_INFO_DTO__INTERNAL_ID = 0;

	final int PATCH_INFO_DTO__ID = 1;

	final int PATCH_INFO_DTO__BUILD_ID = 2;

	final int PATCH_INFO_DTO__NAME = 3;

	final int PATCH_INFO_DTO__VERSION = 4;

	final int PATCH_INFO_DTO__PATCHES = 5;

	final int PATCH_INFO_DTO__PARENT_VERSION = 6;

	final int PATCH_INFO_DTO_FEATURE_COUNT = 7;

	/**
	 * The ids 41 to 47 and 50 name enums rather than classes (48, 49 and 51 are classes added later). They have no feature ids or
	 * FEATURE_COUNT, because an EEnum holds literals, not structural features.
	 */
	final int COUNTER_TYPE = 41;

	final int SERVICE_VISIBILITY = 42;

	final int STATUS_CODE = 43;

	final int TASK_STATES = 44;

	final int ACCESS_POLICY = 45;

	final int UPDATE_POLICY = 46;

	final int PROPERTY_TYPE = 47;

	/**
	 * Five attributes, 0 to 4, including STATE and PERCENT_COMPLETE.
	 */
	final int SERVER_RENAME_STATUS_DTO = 48;

	final int SERVER_RENAME_STATUS_DTO__NAME = 0;

	final int SERVER_RENAME_STATUS_DTO__STATE = 1;

	final int SERVER_RENAME_STATUS_DTO__PERCENT_COMPLETE = 2;

	final int SERVER_RENAME_STATUS_DTO__RESULT = 3;

	final int SERVER_RENAME_STATUS_DTO__RESULT_MESSAGE = 4;

	final int SERVER_RENAME_STATUS_DTO_FEATURE_COUNT = 5;

	/**
	 * Three attributes. NAME, USER_ID and ARCHIVED also exist in CONTRIBUTOR_DTO, but at 5, 8 and
	 * 3, so the ids differ between the two classes.
	 */
	final int EXTERNAL_USER_DTO = 49;

	final int EXTERNAL_USER_DTO__NAME = 0;

	final int EXTERNAL_USER_DTO__USER_ID = 1;

	final int EXTERNAL_USER_DTO__ARCHIVED = 2;

	final int EXTERNAL_USER_DTO_FEATURE_COUNT = 3;

	/**
	 * An enum, so, like 41 to 47, it has no feature ids or count.
	 */
	final int SERVER_RENAME_STATE = 50;

	/**
	 * 51 is the highest classifier id, so the ids run 0 to 51 with no gaps. A new classifier would
	 * take 52.
	 */
	final int CLUSTER_MEMBER_DTO = 51;

	final int CLUSTER_MEMBER_DTO__NODE_ID = 0;

	final int CLUSTER_MEMBER_DTO__NODE_URL = 1;

	final int CLUSTER_MEMBER_DTO__LAST_HEARTBEAT = 2;

	final int CLUSTER_MEMBER_DTO__NODE_STATUS = 3;

	final int CLUSTER_MEMBER_DTO_FEATURE_COUNT = 4;

	/**
	 * Each getter returns the metadata object for one classifier or feature of the package model.
	 * Its return type (EClass, EAttribute, EReference or EEnum) is the only place in this
	 * interface that tells attributes from references. Code that needs the object rather than the
	 * number, for example for reflective eGet or eSet on an EObject, uses these getters or the
	 * matching Literals fields.
	 */
	EClass getRoleInfoDTO();

	EReference getRoleInfoDTO_RoleDTOs();

	EReference getRoleInfoDTO_RoleAssignmentDTOs();

	EClass getRoleDTO();

	EAttribute getRoleDTO_ItemId();

	EAttribute getRoleDTO_Name();

	EClass getRoleAssignmentDTO();

	EAttribute getRoleAssignmentDTO_ContributorItemId();

	EAttribute getRoleAssignmentDTO_ContributorName();

	EAttribute getRoleAssignmentDTO_RoleItemIds();

	EClass getCounterGroupDTO();

	EAttribute getCounterGroupDTO_Name();

	EReference getCounterGroupDTO_Counters();

	EClass getCounterDTO();

	EAttribute getCounterDTO_Name();

	EReference getCounterDTO_Facets();

	EClass getCounterFacetDTO();

	EAttribute getCounterFacetDTO_Name();

	EAttribute getCounterFacetDTO_Count();

	EAttribute getCounterFacetDTO_Min();

	EAttribute getCounterFacetDTO_Max();

	EAttribute getCounterFacetDTO_Stdv();

	EAttribute getCounterFacetDTO_Total();

	EAttribute getCounterFacetDTO_CounterType();

	EAttribute getCounterFacetDTO_Average();

	EClass getCountersInfoDTO();

	EReference getCountersInfoDTO_Groups();

	EClass getComponentDTO();

	EReference getComponentDTO_Services();

	EAttribute getComponentDTO_Id();

	EAttribute getComponentDTO_Name();

	EAttribute getComponentDTO_ModelURI();

	EReference getComponentDTO_ExtensionServices();

	EClass getServiceDTO();

	EAttribute getServiceDTO_InterfaceName();

	EAttribute getServiceDTO_Visibililty();

	EAttribute getServiceDTO_ImplementationClassName();

	EAttribute getServiceDTO_AliasName();

	EClass getStatusDTO();

	EAttribute getStatusDTO_Message();

	EAttribute getStatusDTO_Code();

	EAttribute getStatusDTO_InterfaceName();

	EAttribute getStatusDTO_Stacktrace();

	EAttribute getStatusDTO_Id();

	EClass getScheduledTaskDTO();

	EAttribute getScheduledTaskDTO_TaskId();

	EAttribute getScheduledTaskDTO_State();

	EAttribute getScheduledTaskDTO_StackTrace();

	EAttribute getScheduledTaskDTO_FixedDelay();

	EAttribute getScheduledTaskDTO_RunAsUserId();

	EClass getPostOutermostTransactionTaskDTO();

	EAttribute getPostOutermostTransactionTaskDTO_TaskId();

	EAttribute getPostOutermostTransactionTaskDTO_State();

	EAttribute getPostOutermostTransactionTaskDTO_StackTrace();

	EClass getTaskAdministrationDTO();

	EReference getTaskAdministrationDTO_ScheduledTaskDTOs();

	EReference getTaskAdministrationDTO_PostOutermostTransactionTaskDTOs();

	EClass getActiveServiceDTO();

	EAttribute getActiveServiceDTO_Service();

	EAttribute getActiveServiceDTO_Method();

	EAttribute getActiveServiceDTO_StartTime();

	EAttribute getActiveServiceDTO_Stacktrace();

	EAttribute getActiveServiceDTO_UserId();

	EAttribute getActiveServiceDTO_ThreadId();

	EAttribute getActiveServiceDTO_ServiceId();

	EAttribute getActiveServiceDTO_ThreadName();

	EAttribute getActiveServiceDTO_UserName();

	EAttribute getActiveServiceDTO_ItemId();

	EAttribute getActiveServiceDTO_ScenarioID();

	EAttribute getActiveServiceDTO_ScenarioName();

	EClass getActiveServiceInfoDTO();

	EReference getActiveServiceInfoDTO_Services();

	EAttribute getActiveServiceInfoDTO_CurrentTime();

	EClass getServerInfoDTO();

	EAttribute getServerInfoDTO_Version();

	EAttribute getServerInfoDTO_Uptime();

	EAttribute getServerInfoDTO_MaxMemory();

	EAttribute getServerInfoDTO_TotalMemory();

	EAttribute getServerInfoDTO_FreeMemory();

	EAttribute getServerInfoDTO_DatabaseAvailable();

	EAttribute getServerInfoDTO_VmInfo();

	EAttribute getServerInfoDTO_UsingRepositoryRoles();

	EAttribute getServerInfoDTO_BuildId();

	EAttribute getServerInfoDTO_JavaVersion();

	EAttribute getServerInfoDTO_VmVendor();

	EAttribute getServerInfoDTO_VmName();

	EAttribute getServerInfoDTO_VmErrorMessage();

	EAttribute getServerInfoDTO_PublicURI();

	EAttribute getServerInfoDTO_ServerState();

	EClass getServiceConfigurationDTO();

	EAttribute getServiceConfigurationDTO_Service();

	EReference getServiceConfigurationDTO_Properties();

	EAttribute getServiceConfigurationDTO_ImplementationClassName();

	EClass getConfigurationPropertyDTO();

	EAttribute getConfigurationPropertyDTO_DisplayName();

	EAttribute getConfigurationPropertyDTO_Name();

	EAttribute getConfigurationPropertyDTO_DefaultValue();

	EAttribute getConfigurationPropertyDTO_OverrideValue();

	EAttribute getConfigurationPropertyDTO_Description();

	EAttribute getConfigurationPropertyDTO_AccessPolicy();

	EAttribute getConfigurationPropertyDTO_UpdatePolicy();

	EAttribute getConfigurationPropertyDTO_PropertyType();

	EClass getExtensionServiceDTO();

	EAttribute getExtensionServiceDTO_ImplementationClassName();

	EClass getPropertyStatusDTO();

	EAttribute getPropertyStatusDTO_Message();

	EAttribute getPropertyStatusDTO_Name();

	EAttribute getPropertyStatusDTO_Code();

	EAttribute getPropertyStatusDTO_ImplementationClassName();

	EAttribute getPropertyStatusDTO_Id();

	EClass getContributorQueryDTO();

	EReference getContributorQueryDTO_Contributors();

	EAttribute getContributorQueryDTO_TotalResults();

	EAttribute getContributorQueryDTO_StartIndex();

	EAttribute getContributorQueryDTO_Token();

	/**
	 * The ContributorDTO getters run Archived, EmailAddress, Name, PhotoExists, UserId, Roles,
	 * Uri, while the ids put URI at 7, before USER_ID at 8 and ROLES at 9. The order of the
	 * getters is not the order of the ids.
	 */
	EClass getContributorDTO();

	EAttribute getContributorDTO_Archived();

	EAttribute getContributorDTO_EmailAddress();

	EAttribute getContributorDTO_Name();

	EAttribute getContributorDTO_PhotoExists();

	EAttribute getContributorDTO_UserId();

	EAttribute getContributorDTO_Roles();

	EAttribute getContributorDTO_Uri();

	EClass getLDAPPropertyValuesDTO();

	EAttribute getLDAPPropertyValuesDTO_FindUsersByUserIdQuery();

	EAttribute getLDAPPropertyValuesDTO_FindUsersByNameQuery();

	EAttribute getLDAPPropertyValuesDTO_FindUsersByAnyNameQuery();

	EAttribute getLDAPPropertyValuesDTO_FindGroupsForUserQuery();

	EClass getRepoItem();

	EAttribute getRepoItem_ItemId();

	EAttribute getRepoItem_StateId();

	EClass getUserRegistryInfoDTO();

	EAttribute getUserRegistryInfoDTO_Queryable();

	EAttribute getUserRegistryInfoDTO_ReadOnlyAttributes();

	EAttribute getUserRegistryInfoDTO_Writable();

	EClass getResultSetDTO();

	EAttribute getResultSetDTO_Count();

	EReference getResultSetDTO_Elements();

	EClass getComponentConfigDTO();

	EReference getComponentConfigDTO_ExtensionServices();

	EReference getComponentConfigDTO_Services();

	EReference getComponentConfigDTO_ComponentInfo();

	EClass getComponentExtensionServiceConfigDTO();

	EReference getComponentExtensionServiceConfigDTO_Service();

	EReference getComponentExtensionServiceConfigDTO_Config();

	EClass getComponentServiceConfigDTO();

	EReference getComponentServiceConfigDTO_Service();

	EReference getComponentServiceConfigDTO_Config();

	EClass getLicenseUploadResultDTO();

	EAttribute getLicenseUploadResultDTO_FileName();

	EAttribute getLicenseUploadResultDTO_KeyType();

	EReference getLicenseUploadResultDTO_Policy();

	EAttribute getLicenseUploadResultDTO_Agreement();

	EClass getOAuthConsumerRegistrationDTO();

	EAttribute getOAuthConsumerRegistrationDTO_Key();

	EAttribute getOAuthConsumerRegistrationDTO_Trusted();

	EAttribute getOAuthConsumerRegistrationDTO_Name();

	EAttribute getOAuthConsumerRegistrationDTO_UserId();

	EAttribute getOAuthConsumerRegistrationDTO_SecretType();

	EAttribute getOAuthConsumerRegistrationDTO_Secret();

	EAttribute getOAuthConsumerRegistrationDTO_ReasonsToDenyDeletion();

	EClass getProductInfoDTO();

	EAttribute getProductInfoDTO_Id();

	EAttribute getProductInfoDTO_BuildId();

	EAttribute getProductInfoDTO_Name();

	EAttribute getProductInfoDTO_Version();

	EReference getProductInfoDTO_Patches();

	EClass getFriendDTO();

	EAttribute getFriendDTO_Title();

	EAttribute getFriendDTO_RootServicesURL();

	EAttribute getFriendDTO_OAuthConsumerKey();

	EAttribute getFriendDTO_Internal();

	EAttribute getFriendDTO_Id();

	EAttribute getFriendDTO_OAuthConsumerSecret();

	EAttribute getFriendDTO_ScrURL();

	EClass getMultiLicenseUploadResultDTO();

	EReference getMultiLicenseUploadResultDTO_Licenses();

	EClass getDiagnosticTestResultDTO();

	EAttribute getDiagnosticTestResultDTO_Id();

	EAttribute getDiagnosticTestResultDTO_Title();

	EAttribute getDiagnosticTestResultDTO_Description();

	EAttribute getDiagnosticTestResultDTO_Error();

	EAttribute getDiagnosticTestResultDTO_Warning();

	EAttribute getDiagnosticTestResultDTO_ExecutionTime();

	EAttribute getDiagnosticTestResultDTO_ExecutionDuration();

	EAttribute getDiagnosticTestResultDTO_Status();

	EAttribute getDiagnosticTestResultDTO_CurrentProgress();

	EClass getExternalUserRegistryUpdateResponseDTO();

	EAttribute getExternalUserRegistryUpdateResponseDTO_OldContributorState();

	EAttribute getExternalUserRegistryUpdateResponseDTO_NewContributorState();

	EAttribute getExternalUserRegistryUpdateResponseDTO_Contributor();

	EClass getComponentStatusDTO();

	EReference getComponentStatusDTO_ServiceStatuses();

	EReference getComponentStatusDTO_Component();

	EClass getServiceStatusDTO();

	EReference getServiceStatusDTO_Status();

	EReference getServiceStatusDTO_Service();

	EClass getDbProviderInfoDTO();

	EAttribute getDbProviderInfoDTO_Id();

	EAttribute getDbProviderInfoDTO_ImplementationClass();

	EClass getServerStatusDTO();

	EAttribute getServerStatusDTO_Version();

	EAttribute getServerStatusDTO_BuildId();

	EAttribute getServerStatusDTO_ServicesInitSuccess();

	EAttribute getServerStatusDTO_RepoInitSuccess();

	EClass getPatchInfoDTO();

	EAttribute getPatchInfoDTO_ParentVersion();

	/**
	 * These getters return EEnum objects. An enum's literal values are read from the returned
	 * EEnum, not from this interface.
	 */
	EEnum getCounterType();

	EEnum getServiceVisibility();

	EEnum getStatusCode();

	EEnum getTaskStates();

	EEnum getAccessPolicy();

	EEnum getUpdatePolicy();

	EEnum getPropertyType();

	EClass getServerRenameStatusDTO();

	EAttribute getServerRenameStatusDTO_Name();

	EAttribute getServerRenameStatusDTO_State();

	EAttribute getServerRenameStatusDTO_PercentComplete();

	EAttribute getServerRenameStatusDTO_Result();

	EAttribute getServerRenameStatusDTO_ResultMessage();

	EClass getExternalUserDTO();

	EAttribute getExternalUserDTO_Name();

	EAttribute getExternalUserDTO_UserId();

	EAttribute getExternalUserDTO_Archived();

	EEnum getServerRenameState();

	EClass getClusterMemberDTO();

	EAttribute getClusterMemberDTO_NodeId();

	EAttribute getClusterMemberDTO_NodeURL();

	EAttribute getClusterMemberDTO_LastHeartbeat();

	EAttribute getClusterMemberDTO_NodeStatus();

	/**
	 * Returns the DtoFactory tied to this package. Obtaining it through eINSTANCE keeps the
	 * factory and the metadata on the same package object.
	 */
	DtoFactory getDtoFactory();

	/**
	 * The fields of a nested interface are implicitly static final. They are assigned in
	 * declaration order when Literals is first initialized, each by one call on eINSTANCE, and
	 * that read forces DtoPackage initialization, and so DtoPackageImpl.init(), to happen first.
	 * The field names repeat the outer int constants but hold metadata objects. Inside Literals, a
	 * simple name such as ROLE_INFO_DTO means the EClass and hides the int of the same name.
	 */
	public interface Literals {

		/**
		 * Captured once, when Literals is initialized. Later reads are a field access rather than
		 * a getter call on eINSTANCE.
		 */
		EClass ROLE_INFO_DTO = DtoPackage.eINSTANCE.getRoleInfoDTO();

		EReference ROLE_INFO_DTO__ROLE_DT_OS = DtoPackage.eINSTANCE.getRoleInfoDTO_RoleDTOs();

		EReference ROLE_INFO_DTO__ROLE_ASSIGNMENT_DT_OS = DtoPackage.eINSTANCE.getRoleInfoDTO_RoleAssignmentDTOs();

		EClass ROLE_DTO = DtoPackage.eINSTANCE.getRoleDTO();

		EAttribute ROLE_DTO__ITEM_ID = DtoPackage.eINSTANCE.getRoleDTO_ItemId();

		EAttribute ROLE_DTO__NAME = DtoPackage.eINSTANCE.getRoleDTO_Name();

		EClass ROLE_ASSIGNMENT_DTO = DtoPackage.eINSTANCE.getRoleAssignmentDTO();

		EAttribute ROLE_ASSIGNMENT_DTO__CONTRIBUTOR_ITEM_ID = DtoPackage.eINSTANCE.getRoleAssignmentDTO_ContributorItemId();

		EAttribute ROLE_ASSIGNMENT_DTO__CONTRIBUTOR_NAME = DtoPackage.eINSTANCE.getRoleAssignmentDTO_ContributorName();

		EAttribute ROLE_ASSIGNMENT_DTO__ROLE_ITEM_IDS = DtoPackage.eINSTANCE.getRoleAssignmentDTO_RoleItemIds();

		EClass COUNTER_GROUP_DTO = DtoPackage.eINSTANCE.getCounterGroupDTO();

		EAttribute COUNTER_GROUP_DTO__NAME = DtoPackage.eINSTANCE.getCounterGroupDTO_Name();

		EReference COUNTER_GROUP_DTO__COUNTERS = DtoPackage.eINSTANCE.getCounterGroupDTO_Counters();

		EClass COUNTER_DTO = DtoPackage.eINSTANCE.getCounterDTO();

		EAttribute COUNTER_DTO__NAME = DtoPackage.eINSTANCE.getCounterDTO_Name();

		EReference COUNTER_DTO__FACETS = DtoPackage.eINSTANCE.getCounterDTO_Facets();

		EClass COUNTER_FACET_DTO = DtoPackage.eINSTANCE.getCounterFacetDTO();

		EAttribute COUNTER_FACET_DTO__NAME = DtoPackage.eINSTANCE.getCounterFacetDTO_Name();

		EAttribute COUNTER_FACET_DTO__COUNT = DtoPackage.eINSTANCE.getCounterFacetDTO_Count();

		EAttribute COUNTER_FACET_DTO__MIN = DtoPackage.eINSTANCE.getCounterFacetDTO_Min();

		EAttribute COUNTER_FACET_DTO__MAX = DtoPackage.eINSTANCE.getCounterFacetDTO_Max();

		EAttribute COUNTER_FACET_DTO__STDV = DtoPackage.eINSTANCE.getCounterFacetDTO_Stdv();

		EAttribute COUNTER_FACET_DTO__TOTAL = DtoPackage.eINSTANCE.getCounterFacetDTO_Total();

		EAttribute COUNTER_FACET_DTO__COUNTER_TYPE = DtoPackage.eINSTANCE.getCounterFacetDTO_CounterType();

		EAttribute COUNTER_FACET_DTO__AVERAGE = DtoPackage.eINSTANCE.getCounterFacetDTO_Average();

		EClass COUNTERS_INFO_DTO = DtoPackage.eINSTANCE.getCountersInfoDTO();

		EReference COUNTERS_INFO_DTO__GROUPS = DtoPackage.eINSTANCE.getCountersInfoDTO_Groups();

		EClass COMPONENT_DTO = DtoPackage.eINSTANCE.getComponentDTO();

		EReference COMPONENT_DTO__SERVICES = DtoPackage.eINSTANCE.getComponentDTO_Services();

		EAttribute COMPONENT_DTO__ID = DtoPackage.eINSTANCE.getComponentDTO_Id();

		EAttribute COMPONENT_DTO__NAME = DtoPackage.eINSTANCE.getComponentDTO_Name();

		EAttribute COMPONENT_DTO__MODEL_URI = DtoPackage.eINSTANCE.getComponentDTO_ModelURI();

		EReference COMPONENT_DTO__EXTENSION_SERVICES = DtoPackage.eINSTANCE.getComponentDTO_ExtensionServices();

		EClass SERVICE_DTO = DtoPackage.eINSTANCE.getServiceDTO();

		EAttribute SERVICE_DTO__INTERFACE_NAME = DtoPackage.eINSTANCE.getServiceDTO_InterfaceName();

		/**
		 * Reads getServiceDTO_Visibililty, so the field and the getter keep the same unusual
		 * spelling.
		 */
		EAttribute SERVICE_DTO__VISIBILILTY = DtoPackage.eINSTANCE.getServiceDTO_Visibililty();

		EAttribute SERVICE_DTO__IMPLEMENTATION_CLASS_NAME = DtoPackage.eINSTANCE.getServiceDTO_ImplementationClassName();

		EAttribute SERVICE_DTO__ALIAS_NAME = DtoPackage.eINSTANCE.getServiceDTO_AliasName();

		EClass STATUS_DTO = DtoPackage.eINSTANCE.getStatusDTO();

		EAttribute STATUS_DTO__MESSAGE = DtoPackage.eINSTANCE.getStatusDTO_Message();

		EAttribute STATUS_DTO__CODE = DtoPackage.eINSTANCE.getStatusDTO_Code();

		EAttribute STATUS_DTO__INTERFACE_NAME = DtoPackage.eINSTANCE.getStatusDTO_InterfaceName();

		EAttribute STATUS_DTO__STACKTRACE = DtoPackage.eINSTANCE.getStatusDTO_Stacktrace();

		EAttribute STATUS_DTO__ID = DtoPackage.eINSTANCE.getStatusDTO_Id();

		EClass SCHEDULED_TASK_DTO = DtoPackage.eINSTANCE.getScheduledTaskDTO();

		EAttribute SCHEDULED_TASK_DTO__TASK_ID = DtoPackage.eINSTANCE.getScheduledTaskDTO_TaskId();

		EAttribute SCHEDULED_TASK_DTO__STATE = DtoPackage.eINSTANCE.getScheduledTaskDTO_State();

		EAttribute SCHEDULED_TASK_DTO__STACK_TRACE = DtoPackage.eINSTANCE.getScheduledTaskDTO_StackTrace();

		EAttribute SCHEDULED_TASK_DTO__FIXED_DELAY = DtoPackage.eINSTANCE.getScheduledTaskDTO_FixedDelay();

		EAttribute SCHEDULED_TASK_DTO__RUN_AS_USER_ID = DtoPackage.eINSTANCE.getScheduledTaskDTO_RunAsUserId();

		EClass POST_OUTERMOST_TRANSACTION_TASK_DTO = DtoPackage.eINSTANCE.getPostOutermostTransactionTaskDTO();

		EAttribute POST_OUTERMOST_TRANSACTION_TASK_DTO__TASK_ID = DtoPackage.eINSTANCE.getPostOutermostTransactionTaskDTO_TaskId();

		EAttribute POST_OUTERMOST_TRANSACTION_TASK_DTO__STATE = DtoPackage.eINSTANCE.getPostOutermostTransactionTaskDTO_State();

		EAttribute POST_OUTERMOST_TRANSACTION_TASK_DTO__STACK_TRACE = DtoPackage.eINSTANCE.getPostOutermostTransactionTaskDTO_StackTrace();

		EClass TASK_ADMINISTRATION_DTO = DtoPackage.eINSTANCE.getTaskAdministrationDTO();

		EReference TASK_ADMINISTRATION_DTO__SCHEDULED_TASK_DT_OS = DtoPackage.eINSTANCE.getTaskAdministrationDTO_ScheduledTaskDTOs();

		EReference TASK_ADMINISTRATION_DTO__POST_OUTERMOST_TRANSACTION_TASK_DT_OS = DtoPackage.eINSTANCE.getTaskAdministrationDTO_PostOutermostTransactionTaskDTOs();

		EClass ACTIVE_SERVICE_DTO = DtoPackage.eINSTANCE.getActiveServiceDTO();

		EAttribute ACTIVE_SERVICE_DTO__SERVICE = DtoPackage.eINSTANCE.getActiveServiceDTO_Service();

		EAttribute ACTIVE_SERVICE_DTO__METHOD = DtoPackage.eINSTANCE.getActiveServiceDTO_Method();

		EAttribute ACTIVE_SERVICE_DTO__START_TIME = DtoPackage.eINSTANCE.getActiveServiceDTO_StartTime();

		EAttribute ACTIVE_SERVICE_DTO__STACKTRACE = DtoPackage.eINSTANCE.getActiveServiceDTO_Stacktrace();

		EAttribute ACTIVE_SERVICE_DTO__USER_ID = DtoPackage.eINSTANCE.getActiveServiceDTO_UserId();

		EAttribute ACTIVE_SERVICE_DTO__THREAD_ID = DtoPackage.eINSTANCE.getActiveServiceDTO_ThreadId();

		EAttribute ACTIVE_SERVICE_DTO__SERVICE_ID = DtoPackage.eINSTANCE.getActiveServiceDTO_ServiceId();

		EAttribute ACTIVE_SERVICE_DTO__THREAD_NAME = DtoPackage.eINSTANCE.getActiveServiceDTO_ThreadName();

		EAttribute ACTIVE_SERVICE_DTO__USER_NAME = DtoPackage.eINSTANCE.getActiveServiceDTO_UserName();

		EAttribute ACTIVE_SERVICE_DTO__ITEM_ID = DtoPackage.eINSTANCE.getActiveServiceDTO_ItemId();

		/**
		 * The field is SCENARIO_ID, but it is filled from getActiveServiceDTO_ScenarioID.
		 */
		EAttribute ACTIVE_SERVICE_DTO__SCENARIO_ID = DtoPackage.eINSTANCE.getActiveServiceDTO_ScenarioID();

		EAttribute ACTIVE_SERVICE_DTO__SCENARIO_NAME = DtoPackage.eINSTANCE.getActiveServiceDTO_ScenarioName();

		EClass ACTIVE_SERVICE_INFO_DTO = DtoPackage.eINSTANCE.getActiveServiceInfoDTO();

		EReference ACTIVE_SERVICE_INFO_DTO__SERVICES = DtoPackage.eINSTANCE.getActiveServiceInfoDTO_Services();

		EAttribute ACTIVE_SERVICE_INFO_DTO__CURRENT_TIME = DtoPackage.eINSTANCE.getActiveServiceInfoDTO_CurrentTime();

		EClass SERVER_INFO_DTO = DtoPackage.eINSTANCE.getServerInfoDTO();

		EAttribute SERVER_INFO_DTO__VERSION = DtoPackage.eINSTANCE.getServerInfoDTO_Version();

		EAttribute SERVER_INFO_DTO__UPTIME = DtoPackage.eINSTANCE.getServerInfoDTO_Uptime();

		EAttribute SERVER_INFO_DTO__MAX_MEMORY = DtoPackage.eINSTANCE.getServerInfoDTO_MaxMemory();

		EAttribute SERVER_INFO_DTO__TOTAL_MEMORY = DtoPackage.eINSTANCE.getServerInfoDTO_TotalMemory();

		EAttribute SERVER_INFO_DTO__FREE_MEMORY = DtoPackage.eINSTANCE.getServerInfoDTO_FreeMemory();

		EAttribute SERVER_INFO_DTO__DATABASE_AVAILABLE = DtoPackage.eINSTANCE.getServerInfoDTO_DatabaseAvailable();

		EAttribute SERVER_INFO_DTO__VM_INFO = DtoPackage.eINSTANCE.getServerInfoDTO_VmInfo();

		EAttribute SERVER_INFO_DTO__USING_REPOSITORY_ROLES = DtoPackage.eINSTANCE.getServerInfoDTO_UsingRepositoryRoles();

		EAttribute SERVER_INFO_DTO__BUILD_ID = DtoPackage.eINSTANCE.getServerInfoDTO_BuildId();

		EAttribute SERVER_INFO_DTO__JAVA_VERSION = DtoPackage.eINSTANCE.getServerInfoDTO_JavaVersion();

		EAttribute SERVER_INFO_DTO__VM_VENDOR = DtoPackage.eINSTANCE.getServerInfoDTO_VmVendor();

		EAttribute SERVER_INFO_DTO__VM_NAME = DtoPackage.eINSTANCE.getServerInfoDTO_VmName();

		EAttribute SERVER_INFO_DTO__VM_ERROR_MESSAGE = DtoPackage.eINSTANCE.getServerInfoDTO_VmErrorMessage();

		EAttribute SERVER_INFO_DTO__PUBLIC_URI = DtoPackage.eINSTANCE.getServerInfoDTO_PublicURI();

		EAttribute SERVER_INFO_DTO__SERVER_STATE = DtoPackage.eINSTANCE.getServerInfoDTO_ServerState();

		EClass SERVICE_CONFIGURATION_DTO = DtoPackage.eINSTANCE.getServiceConfigurationDTO();

		EAttribute SERVICE_CONFIGURATION_DTO__SERVICE = DtoPackage.eINSTANCE.getServiceConfigurationDTO_Service();

		EReference SERVICE_CONFIGURATION_DTO__PROPERTIES = DtoPackage.eINSTANCE.getServiceConfigurationDTO_Properties();

		EAttribute SERVICE_CONFIGURATION_DTO__IMPLEMENTATION_CLASS_NAME = DtoPackage.eINSTANCE.getServiceConfigurationDTO_ImplementationClassName();

		EClass CONFIGURATION_PROPERTY_DTO = DtoPackage.eINSTANCE.getConfigurationPropertyDTO();

		EAttribute CONFIGURATION_PROPERTY_DTO__DISPLAY_NAME = DtoPackage.eINSTANCE.getConfigurationPropertyDTO_DisplayName();

		EAttribute CONFIGURATION_PROPERTY_DTO__NAME = DtoPackage.eINSTANCE.getConfigurationPropertyDTO_Name();

		EAttribute CONFIGURATION_PROPERTY_DTO__DEFAULT_VALUE = DtoPackage.eINSTANCE.getConfigurationPropertyDTO_DefaultValue();

		EAttribute CONFIGURATION_PROPERTY_DTO__OVERRIDE_VALUE = DtoPackage.eINSTANCE.getConfigurationPropertyDTO_OverrideValue();

		EAttribute CONFIGURATION_PROPERTY_DTO__DESCRIPTION = DtoPackage.eINSTANCE.getConfigurationPropertyDTO_Description();

		EAttribute CONFIGURATION_PROPERTY_DTO__ACCESS_POLICY = DtoPackage.eINSTANCE.getConfigurationPropertyDTO_AccessPolicy();

		EAttribute CONFIGURATION_PROPERTY_DTO__UPDATE_POLICY = DtoPackage.eINSTANCE.getConfigurationPropertyDTO_UpdatePolicy();

		EAttribute CONFIGURATION_PROPERTY_DTO__PROPERTY_TYPE = DtoPackage.eINSTANCE.getConfigurationPropertyDTO_PropertyType();

		EClass EXTENSION_SERVICE_DTO = DtoPackage.eINSTANCE.getExtensionServiceDTO();

		EAttribute EXTENSION_SERVICE_DTO__IMPLEMENTATION_CLASS_NAME = DtoPackage.eINSTANCE.getExtensionServiceDTO_ImplementationClassName();

		EClass PROPERTY_STATUS_DTO = DtoPackage.eINSTANCE.getPropertyStatusDTO();

		EAttribute PROPERTY_STATUS_DTO__MESSAGE = DtoPackage.eINSTANCE.getPropertyStatusDTO_Message();

		EAttribute PROPERTY_STATUS_DTO__NAME = DtoPackage.eINSTANCE.getPropertyStatusDTO_Name();

		EAttribute PROPERTY_STATUS_DTO__CODE = DtoPackage.eINSTANCE.getPropertyStatusDTO_Code();

		EAttribute PROPERTY_STATUS_DTO__IMPLEMENTATION_CLASS_NAME = DtoPackage.eINSTANCE.getPropertyStatusDTO_ImplementationClassName();

		EAttribute PROPERTY_STATUS_DTO__ID = DtoPackage.eINSTANCE.getPropertyStatusDTO_Id();

		EClass CONTRIBUTOR_QUERY_DTO = DtoPackage.eINSTANCE.getContributorQueryDTO();

		EReference CONTRIBUTOR_QUERY_DTO__CONTRIBUTORS = DtoPackage.eINSTANCE.getContributorQueryDTO_Contributors();

		EAttribute CONTRIBUTOR_QUERY_DTO__TOTAL_RESULTS = DtoPackage.eINSTANCE.getContributorQueryDTO_TotalResults();

		EAttribute CONTRIBUTOR_QUERY_DTO__START_INDEX = DtoPackage.eINSTANCE.getContributorQueryDTO_StartIndex();

		EAttribute CONTRIBUTOR_QUERY_DTO__TOKEN = DtoPackage.eINSTANCE.getContributorQueryDTO_Token();

		EClass CONTRIBUTOR_DTO = DtoPackage.eINSTANCE.getContributorDTO();

		EAttribute CONTRIBUTOR_DTO__ARCHIVED = DtoPackage.eINSTANCE.getContributorDTO_Archived();

		EAttribute CONTRIBUTOR_DTO__EMAIL_ADDRESS = DtoPackage.eINSTANCE.getContributorDTO_EmailAddress();

		EAttribute CONTRIBUTOR_DTO__NAME = DtoPackage.eINSTANCE.getContributorDTO_Name();

		EAttribute CONTRIBUTOR_DTO__PHOTO_EXISTS = DtoPackage.eINSTANCE.getContributorDTO_PhotoExists();

		EAttribute CONTRIBUTOR_DTO__USER_ID = DtoPackage.eINSTANCE.getContributorDTO_UserId();

		EAttribute CONTRIBUTOR_DTO__ROLES = DtoPackage.eINSTANCE.getContributorDTO_Roles();

		EAttribute CONTRIBUTOR_DTO__URI = DtoPackage.eINSTANCE.getContributorDTO_Uri();

		EClass LDAP_PROPERTY_VALUES_DTO = DtoPackage.eINSTANCE.getLDAPPropertyValuesDTO();

		EAttribute LDAP_PROPERTY_VALUES_DTO__FIND_USERS_BY_USER_ID_QUERY = DtoPackage.eINSTANCE.getLDAPPropertyValuesDTO_FindUsersByUserIdQuery();

		EAttribute LDAP_PROPERTY_VALUES_DTO__FIND_USERS_BY_NAME_QUERY = DtoPackage.eINSTANCE.getLDAPPropertyValuesDTO_FindUsersByNameQuery();

		EAttribute LDAP_PROPERTY_VALUES_DTO__FIND_USERS_BY_ANY_NAME_QUERY = DtoPackage.eINSTANCE.getLDAPPropertyValuesDTO_FindUsersByAnyNameQuery();

		EAttribute LDAP_PROPERTY_VALUES_DTO__FIND_GROUPS_FOR_USER_QUERY = DtoPackage.eINSTANCE.getLDAPPropertyValuesDTO_FindGroupsForUserQuery();

		/**
		 * Declared after the LDAP fields, like the REPO_ITEM int constant, even though REPO_ITEM's
		 * classifier id is 23. These fields are named, not numbered, so declaration order only
		 * sets the order of initialization.
		 */
		EClass REPO_ITEM = DtoPackage.eINSTANCE.getRepoItem();

		EAttribute REPO_ITEM__ITEM_ID = DtoPackage.eINSTANCE.getRepoItem_ItemId();

		EAttribute REPO_ITEM__STATE_ID = DtoPackage.eINSTANCE.getRepoItem_StateId();

		EClass USER_REGISTRY_INFO_DTO = DtoPackage.eINSTANCE.getUserRegistryInfoDTO();

		EAttribute USER_REGISTRY_INFO_DTO__QUERYABLE = DtoPackage.eINSTANCE.getUserRegistryInfoDTO_Queryable();

		EAttribute USER_REGISTRY_INFO_DTO__READ_ONLY_ATTRIBUTES = DtoPackage.eINSTANCE.getUserRegistryInfoDTO_ReadOnlyAttributes();

		EAttribute USER_REGISTRY_INFO_DTO__WRITABLE = DtoPackage.eINSTANCE.getUserRegistryInfoDTO_Writable();

		EClass RESULT_SET_DTO = DtoPackage.eINSTANCE.getResultSetDTO();

		EAttribute RESULT_SET_DTO__COUNT = DtoPackage.eINSTANCE.getResultSetDTO_Count();

		EReference RESULT_SET_DTO__ELEMENTS = DtoPackage.eINSTANCE.getResultSetDTO_Elements();

		EClass COMPONENT_CONFIG_DTO = DtoPackage.eINSTANCE.getComponentConfigDTO();

		EReference COMPONENT_CONFIG_DTO__EXTENSION_SERVICES = DtoPackage.eINSTANCE.getComponentConfigDTO_ExtensionServices();

		EReference COMPONENT_CONFIG_DTO__SERVICES = DtoPackage.eINSTANCE.getComponentConfigDTO_Services();

		EReference COMPONENT_CONFIG_DTO__COMPONENT_INFO = DtoPackage.eINSTANCE.getComponentConfigDTO_ComponentInfo();

		EClass COMPONENT_EXTENSION_SERVICE_CONFIG_DTO = DtoPackage.eINSTANCE.getComponentExtensionServiceConfigDTO();

		EReference COMPONENT_EXTENSION_SERVICE_CONFIG_DTO__SERVICE = DtoPackage.eINSTANCE.getComponentExtensionServiceConfigDTO_Service();

		EReference COMPONENT_EXTENSION_SERVICE_CONFIG_DTO__CONFIG = DtoPackage.eINSTANCE.getComponentExtensionServiceConfigDTO_Config();

		EClass COMPONENT_SERVICE_CONFIG_DTO = DtoPackage.eINSTANCE.getComponentServiceConfigDTO();

		EReference COMPONENT_SERVICE_CONFIG_DTO__SERVICE = DtoPackage.eINSTANCE.getComponentServiceConfigDTO_Service();

		EReference COMPONENT_SERVICE_CONFIG_DTO__CONFIG = DtoPackage.eINSTANCE.getComponentServiceConfigDTO_Config();

		EClass LICENSE_UPLOAD_RESULT_DTO = DtoPackage.eINSTANCE.getLicenseUploadResultDTO();

		EAttribute LICENSE_UPLOAD_RESULT_DTO__FILE_NAME = DtoPackage.eINSTANCE.getLicenseUploadResultDTO_FileName();

		EAttribute LICENSE_UPLOAD_RESULT_DTO__KEY_TYPE = DtoPackage.eINSTANCE.getLicenseUploadResultDTO_KeyType();

		EReference LICENSE_UPLOAD_RESULT_DTO__POLICY = DtoPackage.eINSTANCE.getLicenseUploadResultDTO_Policy();

		EAttribute LICENSE_UPLOAD_RESULT_DTO__AGREEMENT = DtoPackage.eINSTANCE.getLicenseUploadResultDTO_Agreement();

		EClass OAUTH_CONSUMER_REGISTRATION_DTO = DtoPackage.eINSTANCE.getOAuthConsumerRegistrationDTO();

		EAttribute OAUTH_CONSUMER_REGISTRATION_DTO__KEY = DtoPackage.eINSTANCE.getOAuthConsumerRegistrationDTO_Key();

		EAttribute OAUTH_CONSUMER_REGISTRATION_DTO__TRUSTED = DtoPackage.eINSTANCE.getOAuthConsumerRegistrationDTO_Trusted();

		EAttribute OAUTH_CONSUMER_REGISTRATION_DTO__NAME = DtoPackage.eINSTANCE.getOAuthConsumerRegistrationDTO_Name();

		EAttribute OAUTH_CONSUMER_REGISTRATION_DTO__USER_ID = DtoPackage.eINSTANCE.getOAuthConsumerRegistrationDTO_UserId();

		EAttribute OAUTH_CONSUMER_REGISTRATION_DTO__SECRET_TYPE = DtoPackage.eINSTANCE.getOAuthConsumerRegistrationDTO_SecretType();

		EAttribute OAUTH_CONSUMER_REGISTRATION_DTO__SECRET = DtoPackage.eINSTANCE.getOAuthConsumerRegistrationDTO_Secret();

		EAttribute OAUTH_CONSUMER_REGISTRATION_DTO__REASONS_TO_DENY_DELETION = DtoPackage.eINSTANCE.getOAuthConsumerRegistrationDTO_ReasonsToDenyDeletion();

		EClass PRODUCT_INFO_DTO = DtoPackage.eINSTANCE.getProductInfoDTO();

		EAttribute PRODUCT_INFO_DTO__ID = DtoPackage.eINSTANCE.getProductInfoDTO_Id();

		EAttribute PRODUCT_INFO_DTO__BUILD_ID = DtoPackage.eINSTANCE.getProductInfoDTO_BuildId();

		EAttribute PRODUCT_INFO_DTO__NAME = DtoPackage.eINSTANCE.getProductInfoDTO_Name();

		EAttribute PRODUCT_INFO_DTO__VERSION = DtoPackage.eINSTANCE.getProductInfoDTO_Version();

		EReference PRODUCT_INFO_DTO__PATCHES = DtoPackage.eINSTANCE.getProductInfoDTO_Patches();

		EClass FRIEND_DTO = DtoPackage.eINSTANCE.getFriendDTO();

		EAttribute FRIEND_DTO__TITLE = DtoPackage.eINSTANCE.getFriendDTO_Title();

		EAttribute FRIEND_DTO__ROOT_SERVICES_URL = DtoPackage.eINSTANCE.getFriendDTO_RootServicesURL();

		EAttribute FRIEND_DTO__OAUTH_CONSUMER_KEY = DtoPackage.eINSTANCE.getFriendDTO_OAuthConsumerKey();

		EAttribute FRIEND_DTO__INTERNAL = DtoPackage.eINSTANCE.getFriendDTO_Internal();

		EAttribute FRIEND_DTO__ID = DtoPackage.eINSTANCE.getFriendDTO_Id();

		EAttribute FRIEND_DTO__OAUTH_CONSUMER_SECRET = DtoPackage.eINSTANCE.getFriendDTO_OAuthConsumerSecret();

		EAttribute FRIEND_DTO__SCR_URL = DtoPackage.eINSTANCE.getFriendDTO_ScrURL();

		EClass MULTI_LICENSE_UPLOAD_RESULT_DTO = DtoPackage.eINSTANCE.getMultiLicenseUploadResultDTO();

		EReference MULTI_LICENSE_UPLOAD_RESULT_DTO__LICENSES = DtoPackage.eINSTANCE.getMultiLicenseUploadResultDTO_Licenses();

		EClass DIAGNOSTIC_TEST_RESULT_DTO = DtoPackage.eINSTANCE.getDiagnosticTestResultDTO();

		EAttribute DIAGNOSTIC_TEST_RESULT_DTO__ID = DtoPackage.eINSTANCE.getDiagnosticTestResultDTO_Id();

		EAttribute DIAGNOSTIC_TEST_RESULT_DTO__TITLE = DtoPackage.eINSTANCE.getDiagnosticTestResultDTO_Title();

		EAttribute DIAGNOSTIC_TEST_RESULT_DTO__DESCRIPTION = DtoPackage.eINSTANCE.getDiagnosticTestResultDTO_Description();

		EAttribute DIAGNOSTIC_TEST_RESULT_DTO__ERROR = DtoPackage.eINSTANCE.getDiagnosticTestResultDTO_Error();

		EAttribute DIAGNOSTIC_TEST_RESULT_DTO__WARNING = DtoPackage.eINSTANCE.getDiagnosticTestResultDTO_Warning();

		EAttribute DIAGNOSTIC_TEST_RESULT_DTO__EXECUTION_TIME = DtoPackage.eINSTANCE.getDiagnosticTestResultDTO_ExecutionTime();

		EAttribute DIAGNOSTIC_TEST_RESULT_DTO__EXECUTION_DURATION = DtoPackage.eINSTANCE.getDiagnosticTestResultDTO_ExecutionDuration();

		EAttribute DIAGNOSTIC_TEST_RESULT_DTO__STATUS = DtoPackage.eINSTANCE.getDiagnosticTestResultDTO_Status();

		EAttribute DIAGNOSTIC_TEST_RESULT_DTO__CURRENT_PROGRESS = DtoPackage.eINSTANCE.getDiagnosticTestResultDTO_CurrentProgress();

		EClass EXTERNAL_USER_REGISTRY_UPDATE_RESPONSE_DTO = DtoPackage.eINSTANCE.getExternalUserRegistryUpdateResponseDTO();

		EAttribute EXTERNAL_USER_REGISTRY_UPDATE_RESPONSE_DTO__OLD_CONTRIBUTOR_STATE = DtoPackage.eINSTANCE.getExternalUserRegistryUpdateResponseDTO_OldContributorState();

		EAttribute EXTERNAL_USER_REGISTRY_UPDATE_RESPONSE_DTO__NEW_CONTRIBUTOR_STATE = DtoPackage.eINSTANCE.getExternalUserRegistryUpdateResponseDTO_NewContributorState();

		EAttribute EXTERNAL_USER_REGISTRY_UPDATE_RESPONSE_DTO__CONTRIBUTOR = DtoPackage.eINSTANCE.getExternalUserRegistryUpdateResponseDTO_Contributor();

		EClass COMPONENT_STATUS_DTO = DtoPackage.eINSTANCE.getComponentStatusDTO();

		EReference COMPONENT_STATUS_DTO__SERVICE_STATUSES = DtoPackage.eINSTANCE.getComponentStatusDTO_ServiceStatuses();

		EReference COMPONENT_STATUS_DTO__COMPONENT = DtoPackage.eINSTANCE.getComponentStatusDTO_Component();

		EClass SERVICE_STATUS_DTO = DtoPackage.eINSTANCE.getServiceStatusDTO();

		EReference SERVICE_STATUS_DTO__STATUS = DtoPackage.eINSTANCE.getServiceStatusDTO_Status();

		EReference SERVICE_STATUS_DTO__SERVICE = DtoPackage.eINSTANCE.getServiceStatusDTO_Service();

		EClass DB_PROVIDER_INFO_DTO = DtoPackage.eINSTANCE.getDbProviderInfoDTO();

		EAttribute DB_PROVIDER_INFO_DTO__ID = DtoPackage.eINSTANCE.getDbProviderInfoDTO_Id();

		EAttribute DB_PROVIDER_INFO_DTO__IMPLEMENTATION_CLASS = DtoPackage.eINSTANCE.getDbProviderInfoDTO_ImplementationClass();

		EClass SERVER_STATUS_DTO = DtoPackage.eINSTANCE.getServerStatusDTO();

		EAttribute SERVER_STATUS_DTO__VERSION = DtoPackage.eINSTANCE.getServerStatusDTO_Version();

		EAttribute SERVER_STATUS_DTO__BUILD_ID = DtoPackage.eINSTANCE.getServerStatusDTO_BuildId();

		EAttribute SERVER_STATUS_DTO__SERVICES_INIT_SUCCESS = DtoPackage.eINSTANCE.getServerStatusDTO_ServicesInitSuccess();

		EAttribute SERVER_STATUS_DTO__REPO_INIT_SUCCESS = DtoPackage.eINSTANCE.getServerStatusDTO_RepoInitSuccess();

		EClass PATCH_INFO_DTO = DtoPackage.eINSTANCE.getPatchInfoDTO();

		EAttribute PATCH_INFO_DTO__PARENT_VERSION = DtoPackage.eINSTANCE.getPatchInfoDTO_ParentVersion();

		/**
		 * The seven enum fields sit together, as do the ids 41 to 47 they correspond to.
		 */
		EEnum COUNTER_TYPE = DtoPackage.eINSTANCE.getCounterType();

		EEnum SERVICE_VISIBILITY = DtoPackage.eINSTANCE.getServiceVisibility();

		EEnum STATUS_CODE = DtoPackage.eINSTANCE.getStatusCode();

		EEnum TASK_STATES = DtoPackage.eINSTANCE.getTaskStates();

		EEnum ACCESS_POLICY = DtoPackage.eINSTANCE.getAccessPolicy();

		EEnum UPDATE_POLICY = DtoPackage.eINSTANCE.getUpdatePolicy();

		EEnum PROPERTY_TYPE = DtoPackage.eINSTANCE.getPropertyType();

		EClass SERVER_RENAME_STATUS_DTO = DtoPackage.eINSTANCE.getServerRenameStatusDTO();

		EAttribute SERVER_RENAME_STATUS_DTO__NAME = DtoPackage.eINSTANCE.getServerRenameStatusDTO_Name();

		EAttribute SERVER_RENAME_STATUS_DTO__STATE = DtoPackage.eINSTANCE.getServerRenameStatusDTO_State();

		EAttribute SERVER_RENAME_STATUS_DTO__PERCENT_COMPLETE = DtoPackage.eINSTANCE.getServerRenameStatusDTO_PercentComplete();

		EAttribute SERVER_RENAME_STATUS_DTO__RESULT = DtoPackage.eINSTANCE.getServerRenameStatusDTO_Result();

		EAttribute SERVER_RENAME_STATUS_DTO__RESULT_MESSAGE = DtoPackage.eINSTANCE.getServerRenameStatusDTO_ResultMessage();

		EClass EXTERNAL_USER_DTO = DtoPackage.eINSTANCE.getExternalUserDTO();

		EAttribute EXTERNAL_USER_DTO__NAME = DtoPackage.eINSTANCE.getExternalUserDTO_Name();

		EAttribute EXTERNAL_USER_DTO__USER_ID = DtoPackage.eINSTANCE.getExternalUserDTO_UserId();

		EAttribute EXTERNAL_USER_DTO__ARCHIVED = DtoPackage.eINSTANCE.getExternalUserDTO_Archived();

		/**
		 * Placed between EXTERNAL_USER_DTO and CLUSTER_MEMBER_DTO, which matches the id sequence
		 * 49, 50, 51.
		 */
		EEnum SERVER_RENAME_STATE = DtoPackage.eINSTANCE.getServerRenameState();

		EClass CLUSTER_MEMBER_DTO = DtoPackage.eINSTANCE.getClusterMemberDTO();

		EAttribute CLUSTER_MEMBER_DTO__NODE_ID = DtoPackage.eINSTANCE.getClusterMemberDTO_NodeId();

		EAttribute CLUSTER_MEMBER_DTO__NODE_URL = DtoPackage.eINSTANCE.getClusterMemberDTO_NodeURL();

		EAttribute CLUSTER_MEMBER_DTO__LAST_HEARTBEAT = DtoPackage.eINSTANCE.getClusterMemberDTO_LastHeartbeat();

		/**
		 * The last field to be assigned. If any getter above throws during initialization,
		 * Literals fails with ExceptionInInitializerError, and every later use of it throws
		 * NoClassDefFoundError.
		 */
		EAttribute CLUSTER_MEMBER_DTO__NODE_STATUS = DtoPackage.eINSTANCE.getClusterMemberDTO_NodeStatus();

	}

}
