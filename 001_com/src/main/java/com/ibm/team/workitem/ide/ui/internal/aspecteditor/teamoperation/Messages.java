/*
 * Supplies localized UI text for the team operation aspect editors as public static String fields.
 * When the class is first initialized, its static block passes BUNDLE_NAME and this class to
 * NLS.initializeMessages. That call reads the matching properties bundle and assigns each entry to
 * the field of the same name. Callers just read a field such as
 * Messages.RequiredApprovalsEditor_EDIT, and the first such read triggers the loading, so no setup
 * call is needed. The class holds only these shared static values and is never instantiated.
 */
package com.ibm.team.workitem.ide.ui.internal.aspecteditor.teamoperation;

import org.eclipse.osgi.util.NLS;

/**
 * Helper class to get NLSed messages.
 *
 */
public class Messages extends NLS {
    /**
     * Base name of the properties bundle, given as a dotted name in this package. The messages
     * properties file and its locale variants must be reachable under it, so moving or renaming
     * the package without updating this string breaks every lookup.
     */
    private static final String BUNDLE_NAME = "com.ibm.team.workitem.ide.ui.internal.aspecteditor.teamoperation.messages"; //$NON-NLS-1$

	/**
	 * Each field's name is the key looked up in the bundle, so renaming a field means renaming its
	 * key in every locale file. The fields must stay public, static and non-final so that NLS can
	 * assign them.
	 */
	public static String AbstractAttributesAdvisorEditor_ADD_BUTTON_LABEL;

	public static String AbstractAttributesAdvisorEditor_ATTRIBUTES_COLUMN;

	public static String AbstractAttributesAdvisorEditor_CHECK_IF_SCRIPTS_AVAILABLE;

	public static String AbstractAttributesAdvisorEditor_COULD_NOT_DETERMINE_IF_SCRIPTS_ENABLED;

	public static String AbstractAttributesAdvisorEditor_EDIT_BUTTON_LABEL;

	public static String AbstractAttributesAdvisorEditor_ERROR_MESSAGE;

	public static String AbstractAttributesAdvisorEditor_MOVE_DOWN;

	public static String AbstractAttributesAdvisorEditor_MOVE_UP;

	public static String AbstractAttributesAdvisorEditor_REMOVE_BUTTON_LABEL;

	public static String AbstractAttributesAdvisorEditor_RESOLVE_ATTRIBUTES_JOB;

	public static String AbstractAttributesAdvisorEditor_RULE_COLUMN;

	public static String AbstractAttributesAdvisorEditor_RULE_LABEL;

	public static String AbstractAttributesAdvisorEditor_SCRIPTS_NOT_ENABLED;

	public static String AbstractAttributesAdvisorEditor_UNKNOWN_RULE;

	/**
	 * Grouping keys by the editor they serve is only a naming convention; the prefix plays no part
	 * in how a value is loaded.
	 */
	public static String AbstractAttributesByTypeAndStateEditor_ATTRIBUTES;

	public static String AbstractAttributesByTypeAndStateEditor_ATTRIBUTES_LABEL;

	public static String AbstractAttributesByTypeAndStateEditor_CATEGORY_OR_TYPE_LABEL;

	public static String AbstractAttributesByTypeAndStateEditor_EDIT;

	public static String AbstractAttributesByTypeAndStateEditor_EDIT_PROPERTY;

	public static String AbstractAttributesByTypeAndStateEditor_ERROR_RETRIEVING_ATTRIBUTES;

	public static String AbstractAttributesByTypeAndStateEditor_LIST_INHERITED;

	public static String AbstractAttributesByTypeAndStateEditor_NEITHER_AREA_NOR_DEFINITION;

	public static String AbstractAttributesByTypeAndStateEditor_NONE;

	public static String AbstractAttributesByTypeAndStateEditor_PROPERTY;

	public static String AbstractAttributesByTypeAndStateEditor_STATERESOLUTION_NAME;

	public static String AbstractAttributesByTypeAndStateEditor_TYPESTATE_NAME;

	public static String AbstractAttributesByTypeAndStateEditor_UNSPECIFIED;

	/**
	 * If a loaded value contains placeholders such as {0}, it is meant to be filled in with
	 * NLS.bind; reading the field directly would show the placeholder text as is.
	 */
	public static String ESignaturesAspectEditor_ACTION_NAME;

	public static String ESignaturesAspectEditor_APPROVAL;
	
	public static String ESignaturesAspectEditor_APPROVAL_NAME;

	public static String ESignaturesAspectEditor_EDIT;

	public static String ESignaturesAspectEditor_EDIT_TYPE;

	public static String ESignaturesAspectEditor_ERROR_RETRIEVING_ATTRIBUTES;

	public static String ESignaturesAspectEditor_LIST_OF_PROPERTIES;

	public static String ESignaturesAspectEditor_NEITHER_AREA_NOR_DEFINITION;

	public static String ESignaturesAspectEditor_NONE;

	public static String ESignaturesAspectEditor_PROPERTIES;

	public static String ESignaturesAspectEditor_SELECT_PROPERTIES_MESSAGE;

	public static String ESignaturesAspectEditor_TYPE;

	public static String ESignaturesAspectEditor_UNSPECIFIED_CATEGORY;

	public static String ESignaturesAspectEditor_WORKFLOW_ACTION;

	public static String ImpliedPropertiesEditor_CURRENT_ON_RESOLVE;

	public static String ImpliedPropertiesEditor_CURRENT_ON_START;

	public static String ImpliedPropertiesEditor_ON_SAVE_SET_OWNER;

	public static String ImpliedPropertiesEditor_UNASSIGNED_ON_TA_CHANGE;

	public static String ReadOnlyAttributesEditor_DIALOG_TITLE;

	public static String ReadOnlyAttributesEditor_SELECT_ATTRIBUTES_LABEL;

	public static String RequiredApprovalsEditor_APPROVAL_SEPARATOR;

	public static String RequiredApprovalsEditor_CONFIGURED_STATES;

	public static String RequiredApprovalsEditor_EDIT;

	public static String RequiredApprovalsEditor_EDIT_APPROVALS_MESSAGE;

	public static String RequiredApprovalsEditor_EDIT_APPROVALS_TITLE;

	public static String RequiredApprovalsEditor_ENFORCE_ONLY_EXISTING;

	public static String RequiredApprovalsEditor_LIST_OF_APPROVALS;

	public static String RequiredApprovalsEditor_LIST_OF_STATES;

	public static String RequiredApprovalsEditor_REQUIRED_APPROVALS;

	public static String RequiredApprovalsEditor_SEMICOLON_SEPARATOR;

	/**
	 * This field sits among the RequiredApprovalsEditor keys but is still matched to its bundle
	 * entry purely by name, because field order has no effect on loading.
	 */
	public static String RequiredPropertiesEditor_PROPERTY_INHERITED;

	public static String RequiredApprovalsEditor_TYPESTATE_NAME;

	public static String RequiredApprovalsEditor_WORKITEM_TYPE;

	public static String RequiredAttributesEditor_ADD_DIALOG_TITLE;

	public static String RequiredAttributesEditor_EDIT_DIALOG_TITLE;

	public static String RequiredAttributesEditor_SELECT_ATTRIBUTES_LABEL;

	public static String RequiredByTypeAndStateEditor_DESCRIPTION;

	public static String ReadOnlyByTypeAndStateEditor_DESCRIPTION;

	public static String ImpliedAttributesEditor_SKIP_WHEN_SAME_OWNER;

	public static String ImpliedAttributesEditor_UNASSIGN_ON_TA_CHANGE;

	public static String ImpliedAttributesEditor_ASSIGN_ON_RESOLVE;

	public static String ImpliedAttributesEditor_ASSIGN_ON_START_WORK;

	public static String ImpliedAttributesEditor_EDIT_UNASSIGN_DIALOG;

	public static String ImpliedAttributesEditor_EDIT_ASSIGN_DIALOG;

	public static String ImpliedAttributesEditor_ASSIGN_DESCRIPTION;

	public static String ImpliedAttributesEditor_TYPES_LABEL;

	public static String ImpliedAttributesEditor_UNASSIGN_DESCRIPTION;

	/**
	 * To add a message, declare a field here and add an entry with exactly the same name to the
	 * properties bundle.
	 */
	public static String StateBasedModificationEditor_ALLOW_ACTIONS;

	public static String StateBasedModificationEditor_DO_NOT_ALLOW_PARENT_LINK;

	public static String StateBasedModificationEditor_DO_NOT_ALLOW_CHILD_LINK;

	public static String StateBasedModificationEditor_DESELECT_ALL;

	public static String StateBasedModificationEditor_PREVENT_CHANGES;

	public static String StateBasedModificationEditor_SELECT_ALL;

	static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private so the class is used only through its static fields.
     */
    private Messages() {
    }

}
