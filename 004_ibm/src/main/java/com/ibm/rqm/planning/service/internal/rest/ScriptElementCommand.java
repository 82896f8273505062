/*
 * Turns a JSON array of step commands (create, update, remove) for a manual execution script into
 * command objects, then lets each one apply its change to an execution element of a versioned
 * script through modify2, collecting audit messages as it goes. createMultiple2 builds each
 * command through CommandFactory, merges a create and a remove that share an index into one
 * update, and returns the commands ordered by index, with other index clashes appended last.
 * fromJSON turns each element's JSON into an ElementObj and derives a summary from the content
 * when none is given. modifyProperties2 makes the element's property list match the request.
 * modify2 sets itemId and newIndex, so callers read those fields after calling it.
 */
package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.internal.registry.ExecutionElementTypeRegistry;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeRestService;
import com.ibm.rqm.planning.common.service.rest.ICustomAttributeValueRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.team.foundation.common.internal.text.HTML2TextReader;
import com.ibm.team.foundation.common.text.PlainTextHandler;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ScriptElementCommand {

    /**
     * Each of these three command names must equal a CommandFactory constant name, because
     * createMultiple2 passes the cmd string straight to CommandFactory.valueOf.
     */
    public static final String CREATE = "create";

    /**
     * Also used by createMultiple2 to build the update command that replaces a create/remove pair
     * at the same index.
     */
    public static final String UPDATE = "update";

    public static final String REMOVE = "remove";

    /**
     * JSON key, in each entry of the command array, that holds the command name.
     */
    public static final String CMD = "cmd";

    /**
     * JSON key, in each command entry, of the nested element object that fromJSON parses.
     */
    public static final String ELEMENT_OBJ = "elementObj";

    /**
     * JSON key of the step position; it becomes ElementObj.index and the command's initial
     * newIndex, which createMultiple2 uses as the ordering key.
     */
    public static final String ELEMENT_INDEX = "num";

    /**
     * Read both for the element's own id and for the id inside each attachment object in the
     * attachments array.
     */
    public static final String ELEMENT_ITEM_ID = "itemId";

    public static final String ELEMENT_TYPE = "typeName";

    /**
     * When this key is absent and the type is not keyword, fromJSON builds the summary from the
     * content, up to ELEMENT_SUMMARY_LENGTH characters.
     */
    public static final String ELEMENT_SUMMARY = "summary";

    public static final String ELEMENT_CONTENT = "content";

    public static final String ELEMENT_EXPECTED_RESULT = "expectedResult";

    public static final String ELEMENT_SCRIPT = "script";

    // Length of summary field when it is not provided
    public static final int ELEMENT_SUMMARY_LENGTH = 50;

    /**
     * JSON array of objects with PROPERTY_NAME, PROPERTY_VALUE and PROPERTY_TYPE keys, consumed by
     * modifyProperties2.
     */
    public static final String ELEMENT_PROPERTIES = "properties";

    /**
     * JSON array that fromJSON keeps as its string form and passes on to the custom attribute
     * processing.
     */
    public static final String CUSTOM_ATTRIBUTES = "customAttributes";

    public static final String STEPRESULTITEMID = "stepResultItemId";

    public static final String PROPERTY_NAME = "propertyName";

    public static final String PROPERTY_VALUE = "propertyValue";

    public static final String PROPERTY_TYPE = "propertyType";

    public static final String ELEMENT_ATTACHMENTS = "attachments";

    public static final String ELEMENT_KEYWORD_ITEMID = "keywordItemId";

    /**
     * Type name compared case-insensitively in fromJSON; steps of this type need neither a summary
     * nor content.
     */
    public static final String TYPE_KEYWORD = "keyword";

    public static final String TYPE_COMMENT = "commentView";

    public static final String TYPE_ATTACHMENT = "attachmentView";

    public static final String TYPE_COMPARE = "compareView";

    public static final String KEY_KEYWORD_NAME = "keywordName";

    public static final String KEY_KEYWORD = "keywordId";

    public static final String KEY_KEYWORD_EXTERNALID = "keywordExternalId";

    public static final String KEY_COMMENT = "comment";

    public static final String KEY_ATTACHMENT = "attachment";

    public static final String KEY_COMPARE = "compare";

    public static final String KEY_DATAENTRY = "dataentry";

    public static final String KEY_SCRIPTID = "scriptId";

    public static final String KEY_SCRIPT_STATEID = "scriptStateId";

    /**
     * When true in an update request, an archived element is unarchived and a TRS created event is
     * raised.
     */
    public static final String KEY_MERGED = "merged"; //$NON-NLS-1$

    public IManualExecutionScriptService scriptSvc;

    public IExecutionElement2Service element2Svc;

    public IContentService contentSvc;

    public IMappingContentService mapContentSvc;

    public IOptionRestService optSvc;

    public ITrsEventService trsSvc;

    public IProjectAreaHandle projectHandle;

    /**
     * Starts as the request's index; createMultiple2 sorts on this value before modify2 runs, and
     * modify2 later resets it (remove sets -1).
     */
    public Integer newIndex;

    /**
     * Starts as the request's item id; the create and update commands replace it with the id of
     * the element they worked on.
     */
    public UUID itemId;

    /**
     * Set only by the create command, to the item id the request carried before a new element with
     * a new id was created.
     */
    public UUID oldItemId;

    /**
     * Set by create and update only when the request carried a step result id; otherwise it stays
     * null.
     */
    public UUID stepResultItemId;

    /**
     * Parsed request data; createMultiple2 may swap it on a converted update command so that the
     * update carries the other command's data.
     */
    protected ElementObj elementJsonObj;

    /**
     * Enumeration of command factories that create commands with their related modify functions
     */
    private enum CommandFactory {

        /**
         * Builds a command whose modify2 creates a new execution element from the request, with a
         * type name required.
         */
        create {
            protected ScriptElementCommand create(JSONObject obj, List<ICustomAttribute> requiredAttrs, IManualExecutionScriptService scriptSvc, IExecutionElement2Service element2Svc, IProjectAreaHandle projectHandle, IContentService contentSvc,
                IMappingContentService mapContentSvc, IRepositoryItemService rSvc, ICustomAttributeValueRestService customAttrValueSvc, IOptionRestService optSvc,
                ICustomAttributeRestService custRestServ, ITrsEventService trsSvc) throws TeamRepositoryException {
                // Passing true makes fromJSON reject a missing typeName and derive a summary from
                // the content when none is given.
                ElementObj elementObj = ScriptElementCommand.fromJSON(obj, true);
                return new ScriptElementCommand(elementObj, scriptSvc, element2Svc, projectHandle, contentSvc, mapContentSvc, optSvc, trsSvc) {

                    public boolean isCreateCommand() {
                        return true;
                    }

                    // Creates the element through the service, then works on its working copy:
                    // properties, audit entries, custom attributes and the required-attribute
                    // check, in that order, before recording the new id and index.
                    public IExecutionElement2 modify2(IVersionedExecutionScriptHandle vScriptH, List<String> auditEvents) throws TeamRepositoryException {
                        // Saved here because itemId is overwritten with the new element's id at
                        // the end of this method.
                        oldItemId = elementJsonObj.itemId;
                        // The attachments list is never null, since ElementObj starts it as an
                        // empty list, so toArray always gets a valid array.
                        IExecutionElement2 element = (IExecutionElement2) element2Svc.createExecutionElement2(vScriptH, elementJsonObj.typeId, elementJsonObj.summary, elementJsonObj.strContent, elementJsonObj.expectedResult,
                            elementJsonObj.comment, elementJsonObj.compare, elementJsonObj.keywordItemId, elementJsonObj.attachments.toArray(new UUID[elementJsonObj.attachments.size()]), projectHandle)
                                .getWorkingCopy();
                        if (elementJsonObj.stepResultItemId != null) {
                            stepResultItemId = elementJsonObj.stepResultItemId;
                        }
                        // Property audit events are added before the step-created event, so the
                        // audit list reads properties first.
                        List<String> propEvents = modifyProperties2(element, elementJsonObj.properties, elementJsonObj.index);

                        auditEvents.addAll(propEvents);
                        auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_4", new Object[] { elementJsonObj.index })); //$NON-NLS-1$

                        // customAttributes is null when the request had no customAttributes array;
                        // then the stored attribute values are not touched here.
                        if (elementJsonObj.customAttributes != null) {
                            PlanningRestUtil.processExtendedCustomAttributes(element, elementJsonObj.customAttributes, rSvc, customAttrValueSvc, contentSvc, mapContentSvc, custRestServ, projectHandle,
                                requiredAttrs);
                        }

                        // Required custom attributes are not checked for keyword steps, nor for
                        // information steps when the project option for description-only
                        // information steps is on; in every other case a missing required
                        // attribute stops the create with an exception naming it and the step
                        // index.
                        if (element.getKeyword() == null) {
                            if (!element.getElementType().equals(IManualExecutionScript.INFORMATION_ELEMENT_TYPE) || !PlanningRestUtil.isInformationStepDescriptionOnly(optSvc, projectHandle.getItemId())) {
                                ICustomAttribute attribute = PlanningRestUtil.findMissingRequiredCustomAttribute(element, requiredAttrs, rSvc);
                                if (attribute != null) {
                                    throw new TeamRepositoryException(
                                        Messages.getClientString("Step_Missing_Required_Custom_Attribute", new Object[] { attribute.getName(), elementJsonObj.index })); //$NON-NLS-1$
                                }
                            }
                        }
                        this.itemId = element.getItemId();
                        this.newIndex = elementJsonObj.index;
                        return element;
                    }
                };
            }
        },

        /**
         * Builds a command whose modify2 changes an existing element, found by the request's item
         * id.
         */
        update {
            protected ScriptElementCommand create(JSONObject obj, List<ICustomAttribute> requiredAttrs, IManualExecutionScriptService scriptSvc, IExecutionElement2Service element2Svc, IProjectAreaHandle projectHandle,
                IContentService contentSvc, IMappingContentService mapContentSvc, IRepositoryItemService rSvc, ICustomAttributeValueRestService customAttrValueSvc, IOptionRestService optSvc,
                ICustomAttributeRestService custRestServ, ITrsEventService trsSvc) throws TeamRepositoryException {

                ElementObj elementObj = ScriptElementCommand.fromJSON(obj, true);
                return new ScriptElementCommand(elementObj, scriptSvc, element2Svc, projectHandle, contentSvc, mapContentSvc, optSvc, trsSvc) {

                    public boolean isUpdateCommand() {
                        return true;
                    }

                    // Applies type and summary directly to the working copy, logs audit entries
                    // for changed fields, then hands content, expected result, comment, compare,
                    // keyword, attachments and custom attributes to updateExecutionElement before
                    // syncing properties and the merged state.
                    public IExecutionElement2 modify2(IVersionedExecutionScriptHandle vScriptH, List<String> auditEvents) throws TeamRepositoryException {
                        // get working copy of the element
                        IExecutionElement2 existing = (IExecutionElement2) element2Svc.fetchExecutionElement2ByItemId(elementJsonObj.itemId).getWorkingCopy();
                        // A null item id in the request would already fail in the fetch above,
                        // before this check is reached.
                        if (existing == null)
                            throw new TeamRepositoryException("No existing IManualExecutionScript found for ItemId: " + elementJsonObj.itemId.getUuidValue()); //$NON-NLS-1$

                        // Apply new values if non-null, otherwise leave current values
                        if (existing.getElementType().equals(elementJsonObj.typeId) == false) {
                            // The old and new type ids are passed through the message lookup so
                            // the audit entry shows readable type names.
                            String translatedType = Messages.getClientString(existing.getElementType());
                            String translatedID = Messages.getClientString(elementJsonObj.typeId);
                            auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_1", new Object[] { elementJsonObj.index, translatedType, translatedID })); //$NON-NLS-1$
                            existing.setElementType(elementJsonObj.typeId);
                        }
                        if (elementJsonObj.stepResultItemId != null) {
                            stepResultItemId = elementJsonObj.stepResultItemId;
                        }
                        // Summary is replaced when the request has one that differs from the
                        // stored value. A null summary in the request leaves the stored one as it is.
                        if (elementJsonObj.summary != null && !elementJsonObj.summary.equals(existing.getSummary())) {
                            existing.setSummary(elementJsonObj.summary);
                        }
                        // The comment change is audited only when both the stored and the new
                        // comment are non-null and differ; a comment added to a step that had none
                        // is still saved by updateExecutionElement, but without an audit entry.
                        if (elementJsonObj.comment != null && existing.getComment() != null && !existing.getComment().equals(elementJsonObj.comment)) {
                            auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_10", new Object[] { elementJsonObj.index })); //$NON-NLS-1$
                        }
                        if (elementJsonObj.compare != null && existing.getCompare() != null && !existing.getCompare().equals(elementJsonObj.compare)) {
                            auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_11", new Object[] { elementJsonObj.index })); //$NON-NLS-1$
                        }
                        if (elementJsonObj.keywordItemId != null && existing.getKeyword() != null && !existing.getKeyword().getItemId().equals(elementJsonObj.keywordItemId)) {
                            auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_12", new Object[] { elementJsonObj.index })); //$NON-NLS-1$
                        }

                        // Three cases for the keyword passed to the service: the request's keyword
                        // id when it has one, an empty string when the request has none but the
                        // element has a keyword, and null when neither has one.
                        String keywordItemId = null;
                        if (elementJsonObj.keywordItemId != null) {
                            keywordItemId = elementJsonObj.keywordItemId.getUuidValue();
                        } else {
                            if (existing.getKeyword() != null) {
                                keywordItemId = ""; //$NON-NLS-1$
                            }
                        }
                        // The returned element replaces the local reference, so the property,
                        // archive and validation steps below act on the service's result.
                        existing = element2Svc.updateExecutionElement(vScriptH, existing, elementJsonObj.strContent, elementJsonObj.expectedResult, elementJsonObj.comment, elementJsonObj.compare, keywordItemId,
                            elementJsonObj.attachments.toArray(new UUID[elementJsonObj.attachments.size()]), elementJsonObj.customAttributes);

                        List<String> propEvents = modifyProperties2(existing, elementJsonObj.properties, elementJsonObj.index);
                        auditEvents.addAll(propEvents);

                        // set the merged state
                        if (elementJsonObj.merged && (existing.isArchived())) {
                            // A merged request on an archived element brings it back and raises an
                            // item-created TRS event; a merged request on an element that is not
                            // archived changes nothing here.
                            existing.setArchived(false);
                            auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_13", new Object[] { elementJsonObj.index })); //$NON-NLS-1$
                            trsSvc.createItemCreatedEvent(existing, existing.getProjectArea());
                        }

                        // Same required custom attribute rule as in create, applied after all
                        // changes, so the check sees the updated keyword and type.
                        if (existing.getKeyword() == null) {
                            if (!existing.getElementType().equals(IManualExecutionScript.INFORMATION_ELEMENT_TYPE) || !PlanningRestUtil.isInformationStepDescriptionOnly(optSvc, projectHandle.getItemId())) {
                                ICustomAttribute attribute = PlanningRestUtil.findMissingRequiredCustomAttribute(existing, requiredAttrs, rSvc);
                                if (attribute != null) {
                                    throw new TeamRepositoryException(
                                        Messages.getClientString("Step_Missing_Required_Custom_Attribute", new Object[] { attribute.getName(), elementJsonObj.index })); //$NON-NLS-1$
                                }
                            }
                        }
                        this.itemId = existing.getItemId();
                        this.newIndex = elementJsonObj.index;
                        return existing;
                    }
                };
            }
        },

        /**
         * Builds a command whose modify2 archives an existing element instead of deleting it.
         */
        remove {
            protected ScriptElementCommand create(JSONObject obj, List<ICustomAttribute> requiredAttrs, IManualExecutionScriptService scriptSvc, IExecutionElement2Service element2Svc, IProjectAreaHandle projectHandle,
                IContentService contentSvc, IMappingContentService mapContentSvc, IRepositoryItemService rSvc, ICustomAttributeValueRestService customAttrValueSvc, IOptionRestService optSvc,
                ICustomAttributeRestService custRestServ, ITrsEventService trsSvc) throws TeamRepositoryException {

                // The index is read separately for the audit message; fromJSON reads the same key
                // into elementObj.index.
                final Integer index = RestUtils.getInteger(obj, ScriptElementCommand.ELEMENT_INDEX);
                // Passing false lets a remove request omit typeName and summary, since neither is
                // used to archive.
                ElementObj elementObj = ScriptElementCommand.fromJSON(obj, false);
                return new ScriptElementCommand(elementObj, scriptSvc, element2Svc, projectHandle, contentSvc, mapContentSvc, optSvc, trsSvc) {

                    public boolean isRemoveCommand() {
                        return true;
                    }

                    // Only archives the element and logs the removal; content, properties and
                    // custom attributes are left as stored.
                    public IExecutionElement2 modify2(IVersionedExecutionScriptHandle vScriptH, List<String> auditEvents) throws TeamRepositoryException {
                        // get working copy of the element
                        IExecutionElement2 existing = (IExecutionElement2) element2Svc.fetchExecutionElement2ByItemId(elementJsonObj.itemId).getWorkingCopy();
                        if (existing == null)
                            throw new TeamRepositoryException("No existing IManualExecutionScript found for ItemId: " + elementJsonObj.itemId.getUuidValue()); //$NON-NLS-1$
                        // archive it
                        existing.setArchived(true);
                        auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_5", new Object[] { index })); //$NON-NLS-1$
                        // Set after createMultiple2 has already ordered the commands, so remove
                        // commands are still sorted by their request index; -1 only tells callers
                        // of modify2 that the step has no position.
                        this.newIndex = -1;
                        return existing;
                    }
                };
            }
        };

        /**
         * Each constant builds an anonymous ScriptElementCommand subclass that overrides modify2
         * and exactly one of the isXxxCommand checks.
         */
        protected abstract ScriptElementCommand create(JSONObject obj, List<ICustomAttribute> requiredAttrs, IManualExecutionScriptService scriptSvc, IExecutionElement2Service element2Svc, IProjectAreaHandle projectHandle,
            IContentService contentSvc, IMappingContentService mapContentSvc, IRepositoryItemService rSvc, ICustomAttributeValueRestService customAttrValueSvc, IOptionRestService optSvc,
            ICustomAttributeRestService custRestServ, ITrsEventService trsSvc) throws TeamRepositoryException;
    }

    /**
     * Orders execution elements by the index stored for their item id in the given map; elements
     * whose id is missing are treated as index 0.
     */
    public static class ElementComparator2 implements Comparator<IExecutionElement2> {

        private final Map<UUID, Integer> indexMap;

        /**
         * Keeps the given map reference, so later changes to that map change the ordering.
         */
        public ElementComparator2(Map<UUID, Integer> indexes) {
            indexMap = indexes;
        }

        /**
         * Example: with indexes {a=2, b=0} and c missing, c compares equal to b and both sort
         * before a.
         */
        public int compare(IExecutionElement2 e1, IExecutionElement2 e2) {
            Integer idx1 = indexMap.get(e1.getItemId());
            if (idx1 == null) {
                idx1 = new Integer(0);
            }
            Integer idx2 = indexMap.get(e2.getItemId());
            if (idx2 == null) {
                idx2 = new Integer(0);
            }
            return idx1.compareTo(idx2);
        }

    }

    private static final Log log = LogFactory.getLog(ScriptElementCommand.class);

    public static final String ENCODING_UTF8 = "UTF-8";

    /**
     * Parses a JSON serialized collection of ScriptElementCommand objects and returns them in ascending index position
     * 
     * @throws TeamRepositoryException
     */
    public static ScriptElementCommand[] createMultiple2(IManualExecutionScriptService scriptSvc, IExecutionElement2Service element2Svc, IProjectAreaHandle projectArea, String commandsString,
        List<ICustomAttribute> requiredAttributes, IContentService contentSvc, IMappingContentService mapContentSvc, IRepositoryItemService rSvc, ICustomAttributeValueRestService customAttrValueSvc,
        IOptionRestService optSvc, ICustomAttributeRestService custRestServ, ITrsEventService trsSvc) throws TeamRepositoryException {
        try {
            // A malformed JSON string raises IOException, which is rethrown below as a
            // TeamRepositoryException.
            JSONArray commandArray = JSONArray.parse(new StringReader(commandsString));
            List<ScriptElementCommand> commands = new ArrayList<ScriptElementCommand>();

            // Note the creation order is not necessarily in the same order as the indexes applied later
            Map<Integer, ScriptElementCommand> convertedCommandMap = new TreeMap<Integer, ScriptElementCommand>();
            List<ScriptElementCommand> moreCommands = new ArrayList<ScriptElementCommand>();

            for (Object jsonObj : commandArray) {
                // Each array entry must be a JSON object, and its elementObj value must be one
                // too, or the casts fail.
                JSONObject commandObject = (JSONObject) jsonObj;
                String command = RestUtils.getString(commandObject, ScriptElementCommand.CMD);
                JSONObject statusObj = (JSONObject) commandObject.get(ScriptElementCommand.ELEMENT_OBJ);
                // An unknown or absent cmd value makes Enum.valueOf throw a runtime exception,
                // which the IOException handler here does not catch.
                ScriptElementCommand commandObj = CommandFactory.valueOf(command).create(statusObj, requiredAttributes, scriptSvc, element2Svc, projectArea, contentSvc, mapContentSvc, rSvc, customAttrValueSvc,
                    optSvc, custRestServ, trsSvc);

                // A second command for an index already in the map is either merged with the first
                // or deferred, so that each key maps to one command.
                if (convertedCommandMap.containsKey(commandObj.newIndex)) {
                    ScriptElementCommand fndCmd = convertedCommandMap.get(commandObj.newIndex);
                    // Only a create and a remove at the same index, in either order, are merged.
                    // Example: create num 3 with new text plus remove num 3 of item X becomes one
                    // update of item X at index 3 with the create's data.
                    if (((fndCmd.isCreateCommand() && commandObj.isRemoveCommand()) || ((fndCmd.isRemoveCommand() && commandObj.isCreateCommand())))) {
                        // The Step type is the common type for the create and remove steps. Use it for the conversion to update command
                        // The type name for the create step is always available. It could be undefined for the remove step!
                        String elemType = RestUtils.isParameterSet(fndCmd.elementJsonObj.typeId) ? fndCmd.elementJsonObj.typeId : commandObj.elementJsonObj.typeId;

                        // Use the command string, all the other properties are in place already...
                        statusObj.put(ScriptElementCommand.ELEMENT_TYPE, elemType);
                        // The current entry's JSON, now holding a type, is parsed as an update
                        // only to get an update command object; its element data is replaced just
                        // below, and its newIndex equals the map key.
                        ScriptElementCommand convertedUpdateCommand = CommandFactory.valueOf(ScriptElementCommand.UPDATE).create(statusObj, requiredAttributes, scriptSvc, element2Svc, projectArea, contentSvc,
                            mapContentSvc, rSvc, customAttrValueSvc, optSvc, custRestServ, trsSvc);

                        if (fndCmd.isCreateCommand() && commandObj.isRemoveCommand()) {
                            // Create first, remove second: the create's data is aimed at the
                            // removed element's item id.
                            fndCmd.elementJsonObj.itemId = commandObj.elementJsonObj.itemId;
                            convertedUpdateCommand.elementJsonObj = fndCmd.elementJsonObj;
                        } else {
                            if (fndCmd.isRemoveCommand() && commandObj.isCreateCommand()) {
                                // Remove first, create second: the create's data is aimed at the
                                // item id of the earlier remove.
                                commandObj.elementJsonObj.itemId = fndCmd.elementJsonObj.itemId;
                                convertedUpdateCommand.elementJsonObj = commandObj.elementJsonObj;
                            }
                        }
                        // replace old create or remove with this update
                        convertedCommandMap.put(commandObj.newIndex, convertedUpdateCommand);
                    } else {
                        // for index conflict empty step add the command to a "moreCommands" list that will be executed as last.
                        moreCommands.add(commandObj);
                    }
                } else {
                    // first command for this newIndex
                    convertedCommandMap.put(commandObj.newIndex, commandObj);
                }
            }
            // Get the list of commands sorted ascending by newIndex
            commands.addAll(convertedCommandMap.values());
            // The TreeMap values come in ascending newIndex order, so deferred commands always
            // follow them.
            commands.addAll(moreCommands);

            return commands.toArray(new ScriptElementCommand[commands.size()]);
        } catch (IOException e) {
            throw new TeamRepositoryException("Illegal JSON script element command", e); //$NON-NLS-1$
        }
    }

    /**
     * Copies index and itemId from the parsed data into newIndex and itemId, so they hold the
     * request values until modify2 changes them.
     */
    ScriptElementCommand(ElementObj elemObj, IManualExecutionScriptService scriptSvc, IExecutionElement2Service element2Svc, IProjectAreaHandle projectHandle, IContentService contentSvc, IMappingContentService mapContentSvc,
        IOptionRestService optSvc, ITrsEventService trsSvc) {
        this.elementJsonObj = elemObj;
        this.newIndex = elemObj.index;
        this.scriptSvc = scriptSvc;
        this.element2Svc = element2Svc;
        this.projectHandle = projectHandle;
        this.contentSvc = contentSvc;
        this.mapContentSvc = mapContentSvc;
        this.optSvc = optSvc;
        this.trsSvc = trsSvc;
        this.itemId = elemObj.itemId;
    }

    /**
     * Apply this command to an execution element of the given versioned script
     * 
     * @param vScriptH
     * @param auditEvents
     * @throws TeamRepositoryException
     */
    public abstract IExecutionElement2 modify2(IVersionedExecutionScriptHandle vScriptH, List<String> auditEvents) throws TeamRepositoryException;

    /**
     * Default false; only the create factory's subclass returns true, which createMultiple2 uses
     * to spot a create/remove pair.
     */
    public boolean isCreateCommand() {
        return false;
    }

    /**
     * Default false; only the update factory's subclass returns true.
     */
    public boolean isUpdateCommand() {
        return false;
    }

    /**
     * Default false; only the remove factory's subclass returns true.
     */
    public boolean isRemoveCommand() {
        return false;
    }

    /**
     * Reads every element field from the request, resolves the type name to a type id through the
     * registry, validates typeName and summary when checkTypeName is set, and may derive the
     * summary from the content.
     */
    public static ElementObj fromJSON(JSONObject elementJSON, boolean checkTypeName) throws TeamRepositoryException {
        final Integer index = RestUtils.getInteger(elementJSON, ScriptElementCommand.ELEMENT_INDEX);
        final String itemId = RestUtils.getString(elementJSON, ScriptElementCommand.ELEMENT_ITEM_ID);
        final String typeName = RestUtils.getString(elementJSON, ScriptElementCommand.ELEMENT_TYPE);

        // When the registry finds no type for the name, the ElementObj gets a null typeId.
        SimpleExtensionType type = ExecutionElementTypeRegistry.getInstance().getTypeByName(typeName);

        String summary = RestUtils.getString(elementJSON, ScriptElementCommand.ELEMENT_SUMMARY);
        final String strContent = RestUtils.getString(elementJSON, ScriptElementCommand.ELEMENT_CONTENT);
        final String expectedResult = RestUtils.getString(elementJSON, ScriptElementCommand.ELEMENT_EXPECTED_RESULT);

        final String keywordItemId = RestUtils.getString(elementJSON, ScriptElementCommand.ELEMENT_KEYWORD_ITEMID);

        final String comment = RestUtils.getString(elementJSON, ScriptElementCommand.KEY_COMMENT);
        final String compare = RestUtils.getString(elementJSON, ScriptElementCommand.KEY_COMPARE);
        boolean merged = RestUtils.getBoolean(elementJSON, ScriptElementCommand.KEY_MERGED);

        final String stepResultItemId = RestUtils.getString(elementJSON, ScriptElementCommand.STEPRESULTITEMID);

        final JSONArray properties = (JSONArray) elementJSON.get(ScriptElementCommand.ELEMENT_PROPERTIES);

        final JSONArray attachments = (JSONArray) elementJSON.get(ScriptElementCommand.ELEMENT_ATTACHMENTS);
        // The custom attributes stay a JSON string; null means the request had no customAttributes
        // array.
        String customAttributes = null;
        JSONArray customAttributesArray = (JSONArray) elementJSON.get(ScriptElementCommand.CUSTOM_ATTRIBUTES);
        if (customAttributesArray != null) {
            customAttributes = customAttributesArray.toString();
        }
        // checkTypeName (true for create and update) makes typeName mandatory and turns on the
        // summary rules below.
        if (!RestUtils.isParameterSet(typeName) && checkTypeName) {
            throw new TeamRepositoryException(Messages.getClientString("Planning_ManualExecutionScriptRestService_3", new Object[] { ScriptElementCommand.ELEMENT_TYPE })); //$NON-NLS-1$
        }
        // The summary is derived only when it is missing, checking is on and the step is not a
        // keyword step.
        if (!RestUtils.isParameterSet(summary) && checkTypeName && !ScriptElementCommand.TYPE_KEYWORD.equalsIgnoreCase(typeName)) {
            if (RestUtils.isParameterSet(strContent)) {
                // The content is unescaped and then parsed as HTML into plain text, so markup and
                // entities do not end up in the summary.
                final String unescapedStrContent = CommonUtils.unEscapeUnicode(CommonUtils.unescape(strContent));
                PlainTextHandler textHandler = new PlainTextHandler();
                HTML2TextReader.parse(XMLString.createFromXMLText(unescapedStrContent), textHandler);
                String plainText = textHandler.getText().trim();
                // Content that holds only markup or whitespace gets a non-breaking-space entity as
                // its summary, so the summary is never empty.
                if (plainText.length() == 0) {
                    summary = "&nbsp;"; //$NON-NLS-1$
                } else {
                    // Example: plain text of 80 characters is cut to its first 50; if the last
                    // space in those 50 is at position 44, the summary is the first 44 characters,
                    // and with no space all 50 are kept.
                    if (plainText.length() <= ScriptElementCommand.ELEMENT_SUMMARY_LENGTH) {
                        // Use the whole plain text as it fits into the summary length
                        summary = plainText;
                    } else {
                        // Use plain text to create a 50 characters summary
                        summary = plainText.substring(0, ScriptElementCommand.ELEMENT_SUMMARY_LENGTH);
                        int indexOfLastSpace = summary.lastIndexOf(" ");//$NON-NLS-1$
                        if (indexOfLastSpace > -1) {
                            summary = summary.substring(0, indexOfLastSpace);
                        }
                    }
                }
            } else {
                // With neither summary nor content, the request is accepted only when it names an
                // existing item, whose stored summary the update leaves as it is.
                if (itemId == null) {
                    throw new TeamRepositoryException(Messages.getClientString("Planning_ManualExecutionScriptRestService_4", new Object[] { ScriptElementCommand.ELEMENT_CONTENT, ScriptElementCommand.ELEMENT_SUMMARY })); //$NON-NLS-1$
                }
            }
        }

        // The keyword and step result id strings are turned into UUIDs only when present; absent
        // ones stay null.
        ElementObj element = new ElementObj(index, itemId,
            type != null ? type.getId() : null, summary, strContent, expectedResult, comment, compare, properties, keywordItemId != null ? UUID.valueOf(keywordItemId) : null, attachments, customAttributes,
            stepResultItemId != null ? UUID.valueOf(stepResultItemId) : null, merged);

        return element;
    }

    /**
     * Holds one parsed element request; the fields have no private modifier, so createMultiple2
     * can retarget itemId when it merges a create and a remove.
     */
    private static class ElementObj {

        Integer index;

        UUID itemId;

        String typeId;

        String summary;

        String strContent;

        String expectedResult;

        UUID keywordItemId;

        String comment;

        String compare;

        /**
         * Starts empty, so callers can always call toArray even when the request had no
         * attachments.
         */
        List<UUID> attachments = new ArrayList<UUID>();

        JSONArray properties;

        String customAttributes;

        UUID stepResultItemId;

        boolean merged;

        public ElementObj(Integer anIndex, String anItemId,

            String aTypeId, String aSummary, String aContent, String anExpectedResult, String comment, String compare, JSONArray props, UUID keywordItemId, JSONArray attachments, String customAttributes,
            UUID stepResultItemId, boolean merged) {
            index = anIndex;
            // A missing item id stays null, which marks a request that does not name an existing
            // element.
            if (anItemId != null)
                itemId = UUID.valueOf(anItemId);
            typeId = aTypeId;
            summary = aSummary;
            strContent = aContent;
            expectedResult = anExpectedResult;
            this.comment = comment;
            this.compare = compare;
            this.merged = merged;
            this.keywordItemId = keywordItemId;
            properties = props;
            this.customAttributes = customAttributes;
            this.stepResultItemId = stepResultItemId;
            // Each attachment entry must be a JSON object whose itemId is a UUID string; each one
            // is added in array order.
            if (attachments != null && attachments.size() > 0) {
                for (int i = 0; i < attachments.size(); i++) {
                    final String attachmentItemStr = (String) ((JSONObject) attachments.get(i)).get(ScriptElementCommand.ELEMENT_ITEM_ID);
                    UUID attachmentItemId = UUID.valueOf(attachmentItemStr);
                    this.attachments.add(attachmentItemId);
                }
            }
        }
    }

    /**
     * Modify the execution element's properties with the values from the JSON property array and return the audit events
     * 
     * @param element
     * @param properties
     * @param elementIndex
     * @throws TeamRepositoryException
     */
    static List<String> modifyProperties2(IExecutionElement2 element, JSONArray properties, Integer elementIndex) throws TeamRepositoryException {
        // Adds or updates each property named in the request, collecting an audit message per
        // change, then removes every stored property the request did not name; a null or empty
        // array therefore removes all properties.
        List<String> auditEvents = new ArrayList<String>();
        // keep track of the target property's seen during modification
        Map<String, String> propertiesSeen = new HashMap<String, String>();
        // Each entry needs a non-empty name and value, or the whole call fails with an exception
        // partway, after the earlier entries were applied.
        if (properties != null && properties.size() > 0) {
            for (int i = 0; i < properties.size(); i++) {
                String name = (String) ((JSONObject) properties.get(i)).get(ScriptElementCommand.PROPERTY_NAME);
                String value = (String) ((JSONObject) properties.get(i)).get(ScriptElementCommand.PROPERTY_VALUE);
                String pType = (String) ((JSONObject) properties.get(i)).get(ScriptElementCommand.PROPERTY_TYPE);

                if (name == null || name.length() == 0) {
                    throw new TeamRepositoryException(
                        Messages.getClientString("Planning_ManualExecutionScriptRestService_5", new Object[] { ScriptElementCommand.PROPERTY_NAME })); //$NON-NLS-1$
                }
                if (value == null || value.length() == 0) {
                    throw new TeamRepositoryException(
                        Messages.getClientString("Planning_ManualExecutionScriptRestService_6", new Object[] { ScriptElementCommand.PROPERTY_VALUE })); //$NON-NLS-1$
                }

                // Lookup is by exact key; if the same name appears twice, the second entry updates
                // the property the first one added or changed.
                IPropertyEntry property = findProperty2(element, name);
                if (property == null) {
                    // we need to add it
                    property = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
                    property.setKey(name);
                    property.setValue(value);
                    property.setPropertyType(pType);
                    element.getProperties().add(property);
                    auditEvents.add(Messages.getServerString("Planning_ManualExecutionScriptRestService_Audit_6", new Object[] { name, elementIndex, value })); //$NON-NLS-1$
                } else {
                    // we need to update it
                    if (property.getValue().equals(value) == false) {
                        // The value change is audited with both the old and the new value before
                        // the stored value is replaced.
                        auditEvents.add(Messages.getServerString("Planning_ManualExecutionScriptRestService_Audit_8", // $NON-NLS-1$
                            new Object[] { name, elementIndex, property.getValue(), value }));
                        property.setValue(value);
                    }
                    // A null type in the request keeps the stored type; any other type that
                    // differs replaces it without an audit entry.
                    if (pType != null && !pType.equals(property.getPropertyType())) {
                        property.setPropertyType(pType);
                    }
                }
                // Records the name so the removal pass below keeps this property.
                propertiesSeen.put(name, value);
            }
        }

        // now that adds/updates are done we need to check for run variables that must be removed
        ListIterator<IPropertyEntry> it = element.getProperties().listIterator();
        while (it.hasNext()) {
            IPropertyEntry prop = it.next();
            // Example: stored keys {a, b, c} and request names {a, c} remove b and log one removal
            // event for it.
            if (propertiesSeen.containsKey(prop.getKey()) == false) {
                it.remove();
                auditEvents.add(Messages.getServerString("Planning_ManualExecutionScriptRestService_Audit_7", // $NON-NLS-1$
                    new Object[] { prop.getKey(), elementIndex }));
            }
        }
        // Returns only the audit messages; the element's property list has already been changed in
        // place.
        return auditEvents;
    }

    /**
     * Scans the element's properties in order and returns the first one whose key equals the name,
     * or null when none does.
     */
    private static IPropertyEntry findProperty2(IExecutionElement2 element, String name) {
        Iterator<?> iterator = element.getProperties().iterator();
        while (iterator.hasNext()) {
            IPropertyEntry p = (IPropertyEntry) iterator.next();
            if (p.getKey().equals(name)) {
                return p;
            }
        }
        return null;
    }

}
