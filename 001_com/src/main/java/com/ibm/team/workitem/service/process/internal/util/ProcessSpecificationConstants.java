/*
 * Holds string constants for a work item process specification: short camelCase keys, dotted
 * configuration-data and precondition IDs, and http-style namespace URIs. The class is final with
 * a private constructor, so it cannot be subclassed or instantiated from outside, and only its
 * static fields are used. Every field is a compile-time constant, so the compiler copies its value
 * into each class that reads it, and a changed value takes effect there only after those classes
 * are recompiled.
 */
package com.ibm.team.workitem.service.process.internal.util;

public final class ProcessSpecificationConstants {

	/**
	 * Private and empty so no instance can be created from outside; nothing inside this class
	 * calls it either.
	 */
	private ProcessSpecificationConstants() {
	}

	/**
	 * The keys from here down to RESOLUTION_ID are bare camelCase words with no prefix, and
	 * several come in singular and plural pairs, such as PROPERTY and PROPERTIES, that differ by
	 * one trailing letter.
	 */
	public static final String WORKFLOW_DEFINITION = "workflowDefinition"; 
	public static final String WORKFLOW = "workflow"; 
	public static final String EDITOR = "editor"; 
	public static final String TAB = "tab"; 
	public static final String SECTION = "section"; 
	public static final String PRESENTATION = "presentation"; 
	public static final String PROPERTY = "property"; 
	public static final String PROPERTIES = "properties"; 
	public static final String RESOLUTION = "resolution"; 
	public static final String ACTION = "action"; 
	public static final String STATE = "state"; 
	/**
	 * WORKITEM_TYPE_CATEGORY's value "workItemTypeCategory" begins with this value's text, so the
	 * two keys differ only by their suffix.
	 */
	public static final String WORKITEM_TYPE = "workItemType"; 
	public static final String CHECKS = "checks"; 
	public static final String OPTIONS = "options"; 
	public static final String CHECK = "check"; 
	public static final String TYPE = "type"; 
	public static final String FEATURES = "features"; 
	public static final String FEATURE = "feature"; 
	public static final String STATEGROUP_DEFINITION = "stateGroupDefinition"; 
	public static final String WORKITEM_CATEGORY_BINDING = "workItemCategoryBinding"; 

	/**
	 * Each plural key in this group sits next to its singular form, with the plural listed first.
	 */
	public static final String CUSTOMATTRIBUTES = "customAttributes"; 
	public static final String CUSTOMATTRIBUTE = "customAttribute"; 
	public static final String ATTRIBUTE_DEFINITIONS = "attributeDefinitions"; 
	public static final String ATTRIBUTE_DEFINITION = "attributeDefinition"; 
	public static final String ALIAS = "alias"; 
	public static final String DEPENDS_ON = "dependsOn"; 
	/**
	 * VALUE_SET_PROVIDER through CONDITION name five kinds whose plural keys follow in the same
	 * order, from VALUE_SET_PROVIDERS through CONDITIONS.
	 */
	public static final String VALUE_SET_PROVIDER = "valueSetProvider"; 
	public static final String VALUE_PROVIDER = "valueProvider"; 
	public static final String DEFAULT_VALUE_PROVIDER = "defaultValueProvider"; 
	public static final String VALIDATOR = "validator"; 
	public static final String CONDITION = "condition"; 
	public static final String VALUE_SET_PROVIDERS = "valueSetProviders"; 
	public static final String VALUE_PROVIDERS = "valueProviders"; 
	public static final String DEFAULT_VALUE_PROVIDERS = "defaultValueProviders"; 
	public static final String VALIDATORS = "validators";
	public static final String CONDITIONS = "conditions";

	public static final String ATTRIBUTE = "attribute"; 
	public static final String REQUIRED_ATTRIBUTES = "requiredAttributes"; 
	public static final String READ_ONLY_ATTRIBUTES = "readOnlyAttributes"; 
	public static final String ESTIMATES = "estimates";
	public static final String ESTIMATE = "estimate";

	public static final String WORKFLOW_PROPERTIES = "workflowProperties"; 
	public static final String APPROVAL = "approval";
	public static final String APPROVAL_STATE = "approvalState";
	public static final String APPROVAL_TYPE = "approvalType";

	public static final String STATE_ID = "stateId";
	public static final String ONLY_IF_PRESENT = "onlyIfPresent";
	public static final String REOPEN_ACTION_ID = "reopenActionId";
	public static final String RESOLVE_ACTION_ID = "resolveActionId";
	public static final String START_ACTION_ID = "startActionId";
	public static final String DUPLICATE_RESOLUTION_ID = "duplicateResolutionId";
	public static final String DESCRIPTION = "description";
	public static final String EXTERNAL_URI = "externalURI";
	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String ICON = "icon";
	public static final String GROUP = "group";
	public static final String SHOW_RESOLUTION = "showResolution";
	public static final String LAYOUT = "layout";
	public static final String TAB_ID = "tabId";
	public static final String TITLE = "title";
	public static final String ATTRIBUTE_ID = "attributeId";
	public static final String KIND = "kind";
	public static final String LABEL = "label";
	public static final String SECTION_ID = "sectionId";
	public static final String SLOT = "slot";
	public static final String KEY = "key";
	public static final String VALUE = "value";
	public static final String ALLOW_ACTIONS = "allowActions";
	public static final String DO_NOT_ALLOW_PARENT_LINK = "doNotAllowParentLink";
	public static final String DO_NOT_ALLOW_CHILD_LINK = "doNotAllowChildLink";
	/**
	 * The value is the same text as the standard XML namespace-declaration attribute name.
	 */
	public static final String XMLNS = "xmlns";
	public static final String CATEGORY = "category";
	public static final String OSLC_GROUP = "oslcGroup";
	public static final String WORKITEM_CATEGORY_ID = "workItemCategoryId";
	public static final String WORKFLOW_ID = "workflowId";
	/**
	 * The value is all lowercase, unlike the camelCase keys around it, and Java's String.equals is
	 * case sensitive, so "dimmedIcon" would not match it.
	 */
	public static final String DIMMEDICON = "dimmedicon";
	public static final String READ_ONLY = "readOnly";

	public static final String PROVIDER_ID = "providerId";
	public static final String RULE_ID = "ruleId";
	/**
	 * The constant name leaves out the "If" that its value "skipIfSameOwner" contains, so go by
	 * the value, not the name, when matching text.
	 */
	public static final String SKIP_SAME_OWNER = "skipIfSameOwner";	

	public static final String WORKITEM_TYPE_CATEGORY = "workItemTypeCategory";
	public static final String RESOLUTION_ID = "resolutionId";
	
	//--------------------- ID Constants -----------------------------
	
	//Configuration Data
	public static final String WORKFLOW_BINDING_CONFIG_DATA_ID = "com.ibm.team.workitem.configuration.workflowBinding"; //$NON-NLS-1$
	/**
	 * Configuration data IDs share the dotted "com.ibm.team.workitem.configuration." prefix
	 * followed by one camelCase segment; the trailing $NON-NLS-1$ marker tells Eclipse
	 * string-externalization tooling not to offer the literal for translation, and the bare keys
	 * above carry no such marker.
	 */
	public static final String WORKFLOW_CONFIG_DATA_ID = "com.ibm.team.workitem.configuration.workflow"; //$NON-NLS-1$
	public static final String WORKITEM_TYPES_CONFIG_DATA_ID = "com.ibm.team.workitem.configuration.workItemTypes"; //$NON-NLS-1$
	public static final String PROVIDERS_CONFIG_DATA_ID = "com.ibm.team.workitem.configuration.providers"; //$NON-NLS-1$
	
	//Precondition IDs
	public static final String ESIGNATURE_PRECONDITION_ID = "com.ibm.team.workitem.advisor.eSignature"; //$NON-NLS-1$
	/**
	 * Most precondition IDs use the "com.ibm.team.workitem.advisor." prefix followed by a
	 * camelCase segment.
	 */
	public static final String STATE_BASED_MODIFICATION_PRECONDITION_ID="com.ibm.team.workitem.advisor.stateBasedModification"; //$NON-NLS-1$
	public static final String IMPLIED_PROPERTIES_PRECONDITION_ID="com.ibm.team.workitem.advisor.impliedProperties"; //$NON-NLS-1$
	public static final String IMPLIED_ATTRIBUTES_PRECONDITION_ID="com.ibm.team.workitem.advisor.impliedAttributes"; //$NON-NLS-1$
	public static final String REQUIRED_ATTRIBUTES_BY_CONDITION_ID="com.ibm.team.workitem.advisor.requiredAttributes"; //$NON-NLS-1$
	public static final String READ_ONLY_ATTRIBUTES_BY_CONDITION_ID="com.ibm.team.workitem.advisor.readOnlyAttributes"; //$NON-NLS-1$
	/**
	 * The value ends in "requiredProperties", with nothing naming type or state, and
	 * REQUIRED_ATTRIBUTES_BY_TYPE_AND_STATE_NS ends the same way, so go by the value when
	 * matching.
	 */
	public static final String REQUIRED_ATTRIBUTES_BY_TYPE_AND_STATE_ID="com.ibm.team.workitem.advisor.requiredProperties"; //$NON-NLS-1$
	public static final String READ_ONLY_ATTRIBUTES_BY_TYPE_AND_STATE_ID="com.ibm.team.workitem.advisor.readOnlyAttributesByTypeAndState"; //$NON-NLS-1$
	/**
	 * This ID sits under "com.ibm.team.apt.advisor." rather than the workitem advisor prefix that
	 * the other precondition IDs use.
	 */
	public static final String REQUIREDESTIMATES_PRECONDITION_ID = "com.ibm.team.apt.advisor.requiredEstimates"; //$NON-NLS-1$
	public static final String REQUIREDAPPROVALS_PRECONDITION_ID = "com.ibm.team.workitem.advisor.requiredApprovals"; //$NON-NLS-1$
	
	//Namespace URIs
	public static final String ESIGNATURE_NS = "http://com.ibm.team.workitem/eSignature"; //$NON-NLS-1$
	/**
	 * In most pairs the last path segment of a namespace URI repeats the final segment of the
	 * matching ID constant; for example, "requiredAttributes" ends both
	 * REQUIRED_ATTRIBUTES_BY_CONDITION_ID and REQUIRED_ATTRIBUTES_BY_CONDITION_NS.
	 */
	public static final String WORKFLOW_BINDING_NS = "http://com.ibm.team.workitem/workflowBinding"; //$NON-NLS-1$
	public static final String WORKFLOW_NS = "http://com.ibm.team.workitem/workflow"; //$NON-NLS-1$
	/**
	 * The path segment here is "workitemTypes" with a lowercase i, while
	 * WORKITEM_TYPES_CONFIG_DATA_ID ends in "workItemTypes", so the two spellings are not
	 * interchangeable.
	 */
	public static final String WORKITEM_TYPES_NS = "http://com.ibm.team.workitem/workitemTypes"; //$NON-NLS-1$
	public static final String PROVIDERS_NS = "http://com.ibm.team.workitem/providers"; //$NON-NLS-1$
	public static final String REQUIRED_ATTRIBUTES_BY_CONDITION_NS="http://com.ibm.team.workitem/requiredAttributes"; //$NON-NLS-1$
	public static final String READ_ONLY_ATTRIBUTES_BY_CONDITION_NS="http://com.ibm.team.workitem/readOnlyAttributes"; //$NON-NLS-1$
	public static final String REQUIRED_ATTRIBUTES_BY_TYPE_AND_STATE_NS="http://com.ibm.team.workitem/requiredProperties"; //$NON-NLS-1$
	public static final String READ_ONLY_ATTRIBUTES_BY_TYPE_AND_STATE_NS="http://com.ibm.team.workitem/readOnlyAttributesByTypeAndState"; //$NON-NLS-1$
	/**
	 * Uses the com.ibm.team.apt host, in line with the apt prefix of
	 * REQUIREDESTIMATES_PRECONDITION_ID.
	 */
	public static final String REQUIREDESTIMATES_NS = "http://com.ibm.team.apt/requiredEstimates"; //$NON-NLS-1$
	/**
	 * Unlike most pairs, this URI and IMPLIED_ATTRIBUTES_NS add an "Advisor" suffix that their
	 * precondition IDs lack.
	 */
	public static final String IMPLIED_PROPERTIES_NS="http://com.ibm.team.workitem/impliedPropertiesAdvisor"; //$NON-NLS-1$
	public static final String IMPLIED_ATTRIBUTES_NS="http://com.ibm.team.workitem/impliedAttributesAdvisor"; //$NON-NLS-1$
	public static final String REQUIREDAPPROVALS_NS = "http://com.ibm.team.workitem/requiredApprovals"; //$NON-NLS-1$
}
