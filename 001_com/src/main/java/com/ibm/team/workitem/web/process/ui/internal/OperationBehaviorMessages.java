/*
 * Holds the English text for the operation behavior configuration editors as public static final
 * strings in a class marked as a localization bundle, so editors read each text by its field name.
 * StateBasedModificationEditor, for example, reads labelAllowWorkFlowAction,
 * labelDoNotAllowParentLink and labelDoNotAllowChildLink as its checkbox labels. The constants are
 * grouped as labels, dialog titles, tooltips, empty-state texts, link text and formatting
 * patterns. Patterns use the positional placeholders ${0} and ${1}, which the caller fills; the
 * words around a placeholder may change, but the placeholders must stay. Renaming a field breaks
 * every editor that reads it by that name.
 */
package com.ibm.team.workitem.web.process.ui.internal;

import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.annotations.LocalizationBundle;

/*
* Messages used in Operation Behavior configuration editors.
*/

@LocalizationBundle
public class OperationBehaviorMessages extends DojoObject {

	//General
	public static final String blankString = "";
	
	//RequiredAttribtuesEditor	
	public static final String labelCondition = "Condition";
	/**
	 * Differs from labelCondition only by the trailing colon; the two are separate constants, so
	 * rewording one leaves the other as it was.
	 */
	public static final String labelCondition1  = "Condition:";
	public static final String labelAttributes = "Attributes";
	public static final String labelPreventEditing = "Prevent changes for the following states:";
	public static final String labelOk  = "OK";
	public static final String labelCancel  = "Cancel";
	public static final String labelType  = "Type";
	public static final String labelState  = "State";
	public static final String labelResolution = "Resolution";
	public static final String labelActions = "Actions";
	/**
	 * Label of the first option checkbox built in StateBasedModificationEditor.postCreate; its
	 * checked state is saved as options.allowActions.
	 */
	public static final String labelAllowWorkFlowAction = "Allow workflow actions";
	/**
	 * Label of the parent-link checkbox in StateBasedModificationEditor; its state is saved as
	 * options.doNotAllowParentLink.
	 */
	public static final String labelDoNotAllowParentLink = "Do not allow to add or remove as parent when work item is in non edit mode.";
	/**
	 * Label of the child-link checkbox; its state is saved as options.doNotAllowChildLink.
	 */
	public static final String labelDoNotAllowChildLink =  "Do not allow to add or remove as child when work item is in non edit mode.";
	
	
// Dialog Titles 
	
	//When editing required attributes 
	public static final String titleEditRequiredAttributes = "Edit Required Attributes";
	//When adding new required attributes
	public static final String titleAddRequiredAttributes ="Add Required Attributes";
	//When editing Readonly attributes 
	public static final String titleEditReadOnlyAttributes = "Edit Read-Only Attributes";
	//When adding new attributes to readonly
	public static final String titleAddReadOnlyAttributes = "Add Read-Only Attributes";
	// To edit attributes node in the treebased on the attributes type 
	public static final String titleEditAttributesForTypeAndStateDialog="Edit '${0}'";
	
	//Labels
	public static final String labelSelectRequiredAttributes = "Select the required attributes:";
	/**
	 * Read-only counterpart of labelSelectRequiredAttributes; keep the wording of the two
	 * parallel.
	 */
	public static final String labelSelectReadOnlyAttributes = "Select the read-only attributes:";
	public static final String labelNoRequiredAttributes = "There are no required attributes currently configured.";
	public static final String labelNoReadOnlyAttributes  = "There are no read-only attributes currently configured.";
	/**
	 * Carries the same instruction as textNoConditions in longer form; edit both together so the
	 * two empty-state messages agree.
	 */
	public static final String labelNoConditions = "There are no conditions currently available for configuration. Please use the Rational Team Concert client for Eclipse IDE to add new conditions.";
	/**
	 * Pairs with tooltipConditionDeleted, which words the same case as a tooltip.
	 */
	public static final String labelConditionDeleted = "The selected condition is no longer available.";
	
	//Column labels
	public static final String labelTypeOrState = "Type or State";
	/**
	 * Column heading text, like labelApprovalType below.
	 */
	public static final String  labelApprovalState = "Approval State";  
	public static final String  labelApprovalType = "Approval Type";  

	// Common to all Operation Behaviors
	public static final String  labelNone = "None";  
	
	//Tooltips
	public static final String tooltipMoveUpCondition = "Move up the selected condition(s)";
	/**
	 * Counterpart of tooltipMoveUpCondition; the "(s)" suffix covers both single and multiple
	 * selections.
	 */
	public static final String tooltipMoveDownCondition = "Move down the selected condition(s)";
	public static final String tooltipAddCondition = "Select a condition and configure attributes";

	
	// Common to work item data editors 
	public static final String tooltipSelectAll = "Select All";
	/**
	 * The Select All and Deselect All tooltips form a pair; keep their casing consistent.
	 */
	public static final String tooltipDeSelectAll = "Deselect All";
	public static final String tooltipDelete = "Delete";
	public static final String tooltipEdit = "Edit";
		
	//Approvals table
	public static final String tooltipAddApprovalEntry = "Add required approvals for Type and State";
	
	/**
	 * Tooltip form of the no-conditions case that labelNoConditions and textNoConditions also
	 * describe.
	 */
	public static final String tooltipNoConditions = "No conditions are available to configure";
	public static final String tooltipConditionDeleted = "The configured condition is deleted";
	
	//Text area 
	public static final String  textNoConditions = "No conditions are available to configure. To add conditions, use the Rational Team Concert client for Eclipse IDE." ;
	/**
	 * These empty-state texts wrap the word Add in bold tags, so they contain markup. The bold
	 * word should match the linkAdd text without its ellipsis.
	 */
	public static final String  textNoRequiredAttributes = "No required attributes are configured. To configure required attributes, click <b>Add</b>." ;
	public static final String  textNoReadOnlyAttributes = "No read-only attributes are configured. To configure read-only attributes, click <b>Add</b>." ;
	public static final String  textNoRequiredApprovals = "No required approvals are configured. To configure required approvals, click <b>Add</b>." ;
	// for Estimates
	public static final String  textNoRequiredEstimates = "No required estimates are configured. To configure required estimates, click <b>Add</b>." ;
	/**
	 * Tied to the unassign tab whose header is labelImpliedAttributesUnassignTabHeader.
	 */
	public static final String  textNoUnassignAttributes = "No attributes are configured to be unassigned when the Team Area value is changed. To configure attributes, click <b>Add</b>." ;
	public static final String  textNoAssignAttributes = "No attributes are configured to be assigned to the Current User or Current Iteration values. To configure attributes, click <b>Add</b>." ;
	/**
	 * The two e-signature empty texts match labelEditApprovalTabSummary and
	 * labelEditActionsTabSummary; keep the nouns the same.
	 */
	public static final String  textNoApprovalTypes = "No approval types are configured to require an e-signature. To configure approval types, click <b>Add</b>." ;
	public static final String  textNoWorkflowActions = "No workflow actions are configured to require an e-signature. To configure workflow actions, click <b>Add</b>." ;

	
	//Links
	public static final String  linkAdd = "Add..." ;
	
	// Concat Strings
	public static final String  concatString = "${0}, ${1}";
	/**
	 * Appends " (unknown)" after the single argument ${0}.
	 */
	public static final String  concatUnknownCondition = "${0} (unknown)";
	/**
	 * Begins with a space so the result can be appended straight after another label with no extra
	 * separator.
	 */
	public static final String  concatInheritedAttributes = " [${0}]";  // i.e. " [Severity, Time Spent]"
	/**
	 * Same bracket style as concatInheritedAttributes, but with the fixed word "inherited" in
	 * place of an argument.
	 */
	public static final String  concatInheritedString =  "${0} [inherited]";  // i.e. "Severity, Time Spent [inherited]"
	/**
	 * The trailing example shows that the arguments may already contain HTML entities, so both
	 * arguments are inserted as given.
	 */
	public static final String  concatEditDialogTitleString = "${0}: ${1}"; // i.e.  "Blocked: &laquo;Unassigned&raquo;&nbsp;/&nbsp;Group 1" 
	/**
	 * ${0} is the category word and ${1} is the quoted item name, as the trailing examples show.
	 */
	public static final String  concatTypeNameString = "${0} '${1}'"; // i.e Approvals 'Deployment Approval', Actions 'Submit Request'
	
	//Implied Updated Properties operation Behavior
	public static final String labelImpliedPropertiesGroupHeader = "On save set the owner to:";
	/**
	 * The three implied-properties labels are options under labelImpliedPropertiesGroupHeader,
	 * which ends in a colon.
	 */
	public static final String labelImpliedPropertiesUnassigned  = "'Unassigned' on Team Area Change";
	public static final String labelImpliedPropertiesStartWorking = "Current User on start working";
	public static final String labelImpliedPropertiesResolve= "Current User on resolve";

	// Tab Headers
	public static final String labelImpliedAttributesUnassignTabHeader = "Unassign on Team Area change";
	/**
	 * The tab headers pair with the summaries labelUnassignTabSummary and labelResolveTabSummary.
	 */
	public static final String labelImpliedAttributesResolveTabHeader= "Assign on Resolve";
	public static final String labelImpliedAttributesStartWorkingTabHeader= "Assign on Start Working";
	
	// Tooltips
	public static final String tooltipAddTypeEntry = "Select a type and configure attributes";
	/**
	 * Counterpart of tooltipAddTypeEntry for the case where there is no type left to add.
	 */
	public static final String tooltipNoMoreTypeEntry = "All the types are already configured";
	

	// Implied Attribute Dialog
	public static final String labelUnassignTabSummary = "Selected attributes are unassigned when the Team Area value is changed";
	public static final String labelResolveTabSummary= "Selected attributes are assigned the Current User or Current Iteration values" ;
	/**
	 * Possessive "Work Item's" is part of the visible text; changing it changes the checkbox label
	 * as shown.
	 */
	public static final String labelUnAssignedTeamAreaCheckBox = "Skip when Work Item's Owner does not need to change";
	
	/**
	 * Unassign and assign selection prompts are parallel; both end with a colon.
	 */
	public static final String labelUnassignAttributes = "Select the attributes to be unassigned:";
	public static final String labelAssignAttributes = "Select the attributes to be assigned:";
	
	/**
	 * Several add-dialog titles are the bare word "Add" (titleAddRequiredEstimates,
	 * titleAddRequiredApprovalsDialog, titleAddESigForApprovalDialog,
	 * titleAddESigForWorkflowActionsDialog). Each is a separate constant, so one can be reworded
	 * alone.
	 */
	public static final String titleAddImpliedAttributesDialog = "Add";
	/**
	 * Same "Edit '${0}'" pattern as titleEditAttributesForTypeAndStateDialog and the other
	 * edit-dialog titles; each takes the edited item's name as ${0}.
	 */
	public static final String titleEditImpliedAttributesDialog = "Edit '${0}'";

	// Required Estimates related strings
	public static final String labelSelectEstimates = "Select the required estimates:";
	public static final String titleAddRequiredEstimates = "Add";
	public static final String titleEditRequiredEstimatesDialog="Edit '${0}'";


	// Operation based Data Editor
	
	public static final String labelEnforceExistingApprovals = "Enforce only for existing approvals";
	/**
	 * Heading text for the approvals data editor; titleAddRequiredApprovalsDialog belongs to the
	 * same group.
	 */
	public static final String labelRequiredApprovals = "Required Approvals";
	public static final String titleAddRequiredApprovalsDialog = "Add";


	//ESig
	public static final String labelEditApprovalDialogSummary = "Select the approvals requiring an e-signature:";
	/**
	 * The two e-signature dialog prompts are parallel; each ends with a colon.
	 */
	public static final String labelEditActionsDialogSummary = "Select the workflow actions requiring an e-signature:";

	public static final String labelEditApprovalTabSummary  = "Selected approval types require an e-signature";
	public static final String labelEditActionsTabSummary = "Selected workflow actions require an e-signature";
	
	/**
	 * Tab or section names in the e-signature dialog, one for approvals and one for workflow
	 * actions.
	 */
	public static final String labelEditDialogApprovals = "Approvals";
	public static final String labelEditDialogActions = "Workflow Actions";
		
	public static final String titleAddESigForApprovalDialog = "Add" ;
	public static final String titleAddESigForWorkflowActionsDialog  = "Add";
	/**
	 * The e-signature edit titles take ${0}, as the other edit titles do.
	 */
	public static final String titleEditESigForApprovalDialog = "Edit '${0}'";
	public static final String titleEditESigForWorkflowActionDialog = "Edit '${0}'";
	// Warnings
	public static final String warnTitle = "Warning";
	/**
	 * Plain sentence with no placeholders and no markup, unlike the text* constants above.
	 */
	public static final String scriptWarningMessage = "Process attachment scripts are not enabled. Process attachment scripts enablement can be configured in the server advanced properties." ;			


}
