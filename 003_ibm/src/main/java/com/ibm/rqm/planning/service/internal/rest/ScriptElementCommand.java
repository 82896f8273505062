/*
 * Turns a JSON array of step edit commands for a manual execution script into command objects, and
 * applies each one to the repository through modify2. createMultiple2 reads each entry's "cmd"
 * value, picks the matching CommandFactory constant and builds an anonymous subclass around an
 * ElementObj parsed by fromJSON. A create and a remove at the same index are merged into one
 * update. modify2 takes a versioned script handle and a list that collects audit messages. The
 * create and update commands also rewrite the step's properties through modifyProperties2 and
 * check for required custom attributes. After modify2 runs, itemId and newIndex give the affected
 * element and its position, and -1 marks a removal.
 */
package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.internal.registry.ExecutionElementTypeRegistry;
import com.ibm.rqm.planning.common.service.IExecutionElement2Service;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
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

/**
 * Base class for one step-level edit. Its only subclasses are the anonymous classes in
 * CommandFactory, and each one overrides modify2 and exactly one of the isXxxCommand flags. The
 * public fields hold the services and the parsed request, so modify2 can run after parsing without
 * going back to the JSON.
 */
public abstract class ScriptElementCommand
{

    /**
     * Orders elements by the position that the supplied map gives their item id. It keeps the map
     * by reference, so later changes to the map affect later comparisons. For example, with map
     * {A:2, B:1} the list [A, C, B] sorts to [C, B, A], because C is not in the map and counts as
     * 0.
     */
    public static class ElementComparator2 implements Comparator<IExecutionElement2> {

        private final Map<UUID, Integer> indexMap;

        public ElementComparator2(final Map<UUID, Integer> indexes) {

            this.indexMap = indexes;
        }

        @Override
        public int compare(final IExecutionElement2 e1, final IExecutionElement2 e2) {

            // An id missing from the map counts as position 0, so it sorts next to an element
            // mapped to index 0 and never causes a null unboxing failure.
            Integer idx1 = this.indexMap.get(e1.getItemId());
            if (idx1 == null) {
                idx1 = new Integer(0);
            }
            Integer idx2 = this.indexMap.get(e2.getItemId());
            if (idx2 == null) {
                idx2 = new Integer(0);
            }

            return idx1.compareTo(idx2);
        }
    }

    // CommandFactory implementations for each modification type
    private enum CommandFactory {
        /**
         * The constant names equal the CREATE, UPDATE and REMOVE strings, so createMultiple2 can
         * resolve a "cmd" value with valueOf. An unknown name makes valueOf throw
         * IllegalArgumentException rather than TeamRepositoryException. This constant builds the
         * command that adds a new step.
         */
        create {

            @Override
            protected ScriptElementCommand create(final JSONObject params, final List<ICustomAttribute> requiredAttributes ,
                    final IManualExecutionScriptService scriptSvc, final IExecutionElement2Service element2Svc, final IProjectAreaHandle projectHandle,
                    final IContentService contentSvc, final IMappingContentService mapContentSvc, final IRepositoryItemService rSvc,
                    final ICustomAttributeValueRestService customAttrValueSvc, final IOptionRestService optSvc)
                    throws TeamRepositoryException {

                // Passing true makes fromJSON require a type name and fill in a missing summary
                // from the content.
                final ElementObj elementObj = ScriptElementCommand.fromJSON(params, true);
                return new ScriptElementCommand(elementObj, scriptSvc, element2Svc, projectHandle, contentSvc, mapContentSvc, optSvc) {

                    @Override
                    public boolean isCreateCommand() {

                        return true;
                    }

                    @Override
                    public IExecutionElement2 modify2(final IVersionedExecutionScriptHandle vScriptH, final List<String> auditEvents)
                            throws TeamRepositoryException {

                        // Keeps the id that came with the request, because itemId is overwritten
                        // with the new element's id at the end of this method.
                        this.oldItemId = this.elementJsonObj.itemId;
                        // The new element is made under the versioned script, and the properties
                        // and custom attributes below are then set on its working copy.
                        final IExecutionElement2 element = (IExecutionElement2) this.element2Svc.createExecutionElement2(vScriptH, this.elementJsonObj.typeId,
                                this.elementJsonObj.summary, this.elementJsonObj.strContent, this.elementJsonObj.expectedResult,
                                this.elementJsonObj.comment, this.elementJsonObj.compare, this.elementJsonObj.keywordItemId,
                                this.elementJsonObj.attachments.toArray(new UUID[this.elementJsonObj.attachments.size()]), projectHandle)
                                .getWorkingCopy();

                        // On a fresh element, modifyProperties2 only adds properties. Its audit
                        // lines are added ahead of the create audit line that follows.
                        final List<String> propEvents = modifyProperties2(element, this.elementJsonObj.properties, this.elementJsonObj.index);
                        auditEvents.addAll(propEvents);
                        auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_4", new Object[]{ this.elementJsonObj.index }));

                        // fromJSON leaves customAttributes null when the request has no
                        // customAttributes array, and in that case no custom attribute values are
                        // processed.
                        if (this.elementJsonObj.customAttributes != null) {
                            PlanningRestUtil.processCustomAttributesWithEnumeration(element, this.elementJsonObj.customAttributes, rSvc,
                                                                                    customAttrValueSvc);
                        }

                        // The required custom attribute check is skipped for keyword steps. It is
                        // also skipped for information steps when the project option marks them as
                        // description only. Otherwise a missing attribute throws, naming the
                        // attribute and the step index.
                        final boolean isKeywordStep = (element.getKeyword() != null);

                        if (!isKeywordStep) {
                            if (! (element.getElementType().equals(IManualExecutionScript.INFORMATION_ELEMENT_TYPE) && PlanningRestUtil
                                    .isInformationStepDescriptionOnly(this.optSvc, this.projectHandle.getItemId()))) {
                                final ICustomAttribute attribute = PlanningRestUtil.findMissingRequiredCustomAttribute(element, requiredAttributes ,
                                        rSvc);
                                if (attribute != null) {
                                    throw new TeamRepositoryException(Messages.getClientString("Step_Missing_Required_Custom_Attribute",
                                            new Object[]{ attribute.getName(), this.elementJsonObj.index }));
                                }
                            }
                        }

                        // From here on, itemId is the created element's id and newIndex is the
                        // index given in the request.
                        this.itemId = element.getItemId();
                        this.newIndex = this.elementJsonObj.index;
                        return element;
                    }
                };
            }
        },
        /**
         * Builds the command that rewrites an existing step, found by the itemId in the request.
         */
        update {

            @Override
            protected ScriptElementCommand create(final JSONObject params, final List<ICustomAttribute> requiredAttributes ,
                    final IManualExecutionScriptService scriptSvc, final IExecutionElement2Service element2Svc, final IProjectAreaHandle projectHandle,
                    final IContentService contentSvc, final IMappingContentService mapContentSvc, final IRepositoryItemService rSvc,
                    final ICustomAttributeValueRestService customAttrValueSvc, final IOptionRestService optSvc)
                    throws TeamRepositoryException {

                // Because this passes true, fromJSON derives a summary from the content whenever
                // the request has content but no summary. Such an update therefore replaces the
                // stored summary with the derived one.
                final ElementObj elementObj = ScriptElementCommand.fromJSON(params, true);
                return new ScriptElementCommand(elementObj, scriptSvc, element2Svc, projectHandle, contentSvc, mapContentSvc, optSvc) {

                    @Override
                    public boolean isUpdateCommand() {

                        return true;
                    }

                    @Override
                    public IExecutionElement2 modify2(final IVersionedExecutionScriptHandle vScriptH, final List<String> auditEvents)
                            throws TeamRepositoryException {

                        // The element is looked up by the request's itemId, and all of the changes
                        // below are made on its working copy.
                        IExecutionElement2 existing = (IExecutionElement2) this.element2Svc.fetchExecutionElement2ByItemId(this.elementJsonObj.itemId).getWorkingCopy();
                        if (existing == null) {
                            throw new TeamRepositoryException("No existing IManualExecutionScript found for ItemId: "
                                    + this.elementJsonObj.itemId.getUuidValue());
                        }

                        // A type change is audited with the step index, the old type and the new
                        // type before the type is set.
                        if (!existing.getElementType().equals(this.elementJsonObj.typeId)) {
                            auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_1", new Object[]{
                                this.elementJsonObj.index, existing.getElementType(), this.elementJsonObj.typeId }));
                            existing.setElementType(this.elementJsonObj.typeId);
                        }
                        // A null summary leaves the stored summary as it is. A non-null summary is
                        // written only when it differs from the stored one.
                        if (this.elementJsonObj.summary != null) {
                            if (!this.elementJsonObj.summary.equals(existing.getSummary())) {
                                existing.setSummary(this.elementJsonObj.summary);
                            }
                        }
                        if (this.elementJsonObj.strContent != null) {
                            String jsonContent = this.elementJsonObj.strContent;
                            if ((jsonContent != null) && jsonContent.trim().equals("")) {
                                jsonContent = null;
                            }
                            String storedContent = CommonUtils.fromIContent(this.contentSvc, this.mapContentSvc, existing.getContent());
                            if ((storedContent != null) && storedContent.trim().equals("")) {
                                storedContent = null;
                            }

                        }
                        if (this.elementJsonObj.expectedResult != null) {
                            String jsonContent = this.elementJsonObj.expectedResult;
                            if ((jsonContent != null) && jsonContent.trim().equals("")) {
                                jsonContent = null;
                            }
                            String storedContent = CommonUtils.fromIContent(this.contentSvc, this.mapContentSvc, existing.getExpectedResult());
                            if ((storedContent != null) && storedContent.trim().equals("")) {
                                storedContent = null;
                            }
                        }
                        // A comment change is audited only when a comment is already stored and
                        // differs. The new value itself is applied by updateExecutionElement
                        // below. The compare and keyword checks that follow work the same way.
                        if (this.elementJsonObj.comment != null) {
                            if (existing.getComment() != null && !existing.getComment().equals(this.elementJsonObj.comment)) {
                                auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_10",
                                        new Object[]{ this.elementJsonObj.index }));
                            }
                        }
                        if (this.elementJsonObj.compare != null) {
                            if (existing.getCompare() != null && !existing.getCompare().equals(this.elementJsonObj.compare)) {
                                auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_11",
                                        new Object[]{ this.elementJsonObj.index }));
                            }
                        }
                        if (this.elementJsonObj.keywordItemId != null) {
                            if (existing.getKeyword() != null && !existing.getKeyword().getItemId().equals(this.elementJsonObj.keywordItemId)) {
                                auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_12",
                                        new Object[]{ this.elementJsonObj.index }));
                            }
                        }

                        // The keyword argument takes one of three values. It is the UUID string
                        // when the request names a keyword. It is "" when the request names none
                        // but the element has one. It is null when neither has a keyword.
                        String keywordItemId = null;
                        if (this.elementJsonObj.keywordItemId != null) {
                            keywordItemId = this.elementJsonObj.keywordItemId.getUuidValue();
                        }
                        else if (existing.getKeyword() != null) {
                            keywordItemId = "";
                        }

                        // The service applies the content, expected result, comment, compare
                        // value, keyword, attachments and custom attribute JSON. The element it
                        // returns replaces the local reference, so the property changes and checks
                        // below work on that returned copy.
                        existing = this.element2Svc.updateExecutionElement(vScriptH, existing, this.elementJsonObj.strContent,
                                this.elementJsonObj.expectedResult, this.elementJsonObj.comment, this.elementJsonObj.compare, keywordItemId,
                                this.elementJsonObj.attachments.toArray(new UUID[this.elementJsonObj.attachments.size()]),
                                this.elementJsonObj.customAttributes);
                        // Properties are handled after the service update. A request with no
                        // properties array removes every existing property, because
                        // modifyProperties2 deletes any key it was not given.
                        auditEvents.addAll(modifyProperties2(existing, this.elementJsonObj.properties, this.elementJsonObj.index));

                        // This is the same required custom attribute check as in create, run
                        // against the updated element.
                        final boolean isKeywordStep = (existing.getKeyword() != null);

                        if (! isKeywordStep) {
                            if (! (existing.getElementType().equals(IManualExecutionScript.INFORMATION_ELEMENT_TYPE) && PlanningRestUtil
                                    .isInformationStepDescriptionOnly(this.optSvc, this.projectHandle.getItemId()))) {
                                final ICustomAttribute attribute = PlanningRestUtil.findMissingRequiredCustomAttribute(existing, requiredAttributes ,
                                        rSvc);
                                if (attribute != null) {
                                    throw new TeamRepositoryException(Messages.getClientString("Step_Missing_Required_Custom_Attribute",
                                            new Object[]{ attribute.getName(), this.elementJsonObj.index }));
                                }
                            }
                        }

                        this.itemId = existing.getItemId();
                        this.newIndex = this.elementJsonObj.index;
                        return existing;
                    }
                };
            }
        },
        /**
         * Builds the command that removes a step. It marks the element archived rather than
         * deleting it.
         */
        remove {

            @Override
            protected ScriptElementCommand create(final JSONObject params, final List<ICustomAttribute> list, final IManualExecutionScriptService scriptSvc,
                    final IExecutionElement2Service element2Svc, final IProjectAreaHandle projectHandle, final IContentService contentSvc,
                    final IMappingContentService mapContentSvc, final IRepositoryItemService rSvc, final ICustomAttributeValueRestService customAttrValueSvc,
                    final IOptionRestService optSvc) throws TeamRepositoryException {

                // The index is read here separately so the audit message in modify2 can name it.
                // Passing false to fromJSON skips the type-name requirement and the summary
                // defaulting.
                final Integer index = RestUtils.getInteger(params, ELEMENT_INDEX);
                final ElementObj elementObj = ScriptElementCommand.fromJSON(params, false);
                return new ScriptElementCommand(elementObj, scriptSvc, element2Svc, projectHandle, contentSvc, mapContentSvc, optSvc) {

                    @Override
                    public boolean isRemoveCommand() {

                        return true;
                    }

                    @Override
                    public IExecutionElement2 modify2(final IVersionedExecutionScriptHandle vScriptH, final List<String> auditEvents)
                            throws TeamRepositoryException {

                        final IExecutionElement2 existing = (IExecutionElement2) this.element2Svc.fetchExecutionElement2ByItemId(this.elementJsonObj.itemId)
                                .getWorkingCopy();
                        if (existing == null) {
                            throw new TeamRepositoryException("No existing IManualExecutionScript found for ItemId: "
                                    + this.elementJsonObj.itemId.getUuidValue());
                        }
                        // Archiving is done on the working copy. The audit line names the step
                        // index from the request.
                        existing.setArchived(true);
                        auditEvents.add(Messages.getClientString("Planning_ManualExecutionScriptRestService_Audit_5", new Object[]{ index }));
                        // A newIndex of -1 tells the caller that this command removed its element.
                        this.newIndex = -1;
                        return existing;
                    }
                };
            }
        };

        // Factory creation method
        protected abstract ScriptElementCommand create(final JSONObject params, final List<ICustomAttribute> list ,
                final IManualExecutionScriptService scriptSvc, final IExecutionElement2Service element2Svc, final IProjectAreaHandle projectHandle,
                final IContentService contentSvc, final IMappingContentService mapContentSvc, final IRepositoryItemService rSvc ,
                final ICustomAttributeValueRestService customAttrValueSvc, final IOptionRestService optSvc) throws TeamRepositoryException;
    }

    /**
     * These are the accepted values of the "cmd" key. They double as the CommandFactory constant
     * names.
     */
    public final static String CREATE = "create";
    public final static String UPDATE = "update";
    public final static String REMOVE = "remove";
    public final static String CMD = "cmd";
    public final static String ELEMENT_OBJ = "elementObj";
    /**
     * The step position is sent under the key "num". It becomes ElementObj.index and the key used
     * for merging in createMultiple2.
     */
    public final static String ELEMENT_INDEX = "num";
    public final static String ELEMENT_ITEM_ID = "itemId";
    public final static String ELEMENT_TYPE = "typeName";
    public final static String ELEMENT_SUMMARY = "summary";
    public final static String ELEMENT_CONTENT = "content";
    public final static String ELEMENT_EXPECTED_RESULT = "expectedResult";
    public final static String ELEMENT_SCRIPT = "script";
    /**
     * This is the longest summary, in characters, that fromJSON derives from content before it
     * cuts back to a word boundary.
     */
    public final static int ELEMENT_SUMMARY_LENGTH = 50;
    public final static String ELEMENT_PROPERTIES = "properties";
    public final static String CUSTOM_ATTRIBUTES = "customAttributes";
    public final static String PROPERTY_NAME = "propertyName";
    public final static String PROPERTY_VALUE = "propertyValue";
    public final static String PROPERTY_TYPE = "propertyType";
    public final static String ELEMENT_ATTACHMENTS = "attachments";
    public final static String ELEMENT_KEYWORD_ITEMID = "keywordItemId";
    public final static String TYPE_KEYWORD = "keyword";
    public final static String TYPE_COMMENT = "commentView";
    public final static String TYPE_ATTACHMENT = "attachmentView";
    public final static String TYPE_COMPARE = "compareView";
    public final static String KEY_KEYWORD_NAME = "keywordName";
    public final static String KEY_KEYWORD = "keywordId";
    public final static String KEY_KEYWORD_EXTERNALID = "keywordExternalId";
    public final static String KEY_COMMENT = "comment";
    public final static String KEY_ATTACHMENT = "attachment";
    public final static String KEY_COMPARE = "compare";
    public final static String KEY_DATAENTRY = "dataentry";
    public final static String KEY_SCRIPTID = "scriptId";
    public final static String KEY_SCRIPT_STATEID = "scriptStateId";
    public static final String ENCODING_UTF8 = "UTF-8";
    private static final Log log = LogFactory.getLog(ScriptElementCommand.class);
    public IManualExecutionScriptService scriptSvc;
    public IExecutionElement2Service element2Svc;
    public IContentService contentSvc;
    public IMappingContentService mapContentSvc;
    public IOptionRestService optSvc;
    public IProjectAreaHandle projectHandle;
    /**
     * This starts as the request index, set in the constructor. After modify2 it holds the final
     * index, or -1 for a removal.
     */
    public Integer newIndex;
    public UUID itemId;
    /**
     * This is replaced in createMultiple2 when a create and a remove are merged, so the update
     * writes the create's data.
     */
    protected ElementObj elementJsonObj;

    /**
     * Only the create command sets this, to the id that arrived in the request before the element
     * was created.
     */
    public UUID oldItemId;

    /**
     * Parses the JSON command array. A create and a remove command for the same index are merged into one update command.
     */
    public static ScriptElementCommand[] createMultiple2(final IManualExecutionScriptService scriptSvc, final IExecutionElement2Service element2Svc,
            final IProjectAreaHandle projectArea, final String commandsString, final List<ICustomAttribute> requiredAttributes,
            final IContentService contentSvc, final IMappingContentService mapContentSvc, final IRepositoryItemService rSvc,
            final ICustomAttributeValueRestService customAttrValueSvc, final IOptionRestService optSvc) throws TeamRepositoryException
    {
        // A JSON syntax error surfaces as IOException and is rethrown as a
        // TeamRepositoryException.
        try {
            final JSONArray commandArray = JSONArray.parse(new StringReader(commandsString));
            final List<ScriptElementCommand> commands = new ArrayList<ScriptElementCommand>();
            // The TreeMap is keyed by step index, so a second command for the same index can be
            // found. Its values also come out in ascending index order when the result is built.
            final Map<Integer, ScriptElementCommand> convertedCommandMap = new TreeMap<Integer, ScriptElementCommand>();
            // This holds commands whose index collides with a stored one but which do not form a
            // create and remove pair, such as two updates at index 3. They are appended after the
            // indexed commands, in the order they arrive.
            final List<ScriptElementCommand> moreCommands = new ArrayList<ScriptElementCommand>();

            for (final Object element : commandArray) {
                JSONObject commandObject = (JSONObject) element;
                final String command = RestUtils.getString(commandObject, CMD);
                final JSONObject statusObj = (JSONObject) commandObject.get(ELEMENT_OBJ);
                // Every entry is parsed and validated here, before any modify2 runs. One bad entry
                // therefore rejects the whole batch.
                final ScriptElementCommand commandObj = CommandFactory.valueOf(command).create(statusObj, requiredAttributes, scriptSvc, element2Svc,
                        projectArea, contentSvc, mapContentSvc, rSvc, customAttrValueSvc, optSvc);

                // At this point newIndex is still the request index from the constructor, because
                // no modify2 has run yet.
                if (convertedCommandMap.containsKey(commandObj.newIndex)) {
                    final ScriptElementCommand fndCmd = convertedCommandMap.get(commandObj.newIndex);

                    // Consider [{cmd:remove, num:2, itemId:X}, {cmd:create, num:2, ...}]. The
                    // remove is stored at 2, and the create then collides with it. An update is
                    // built, the create's ElementObj gets itemId X, and map[2] becomes that
                    // update. Element X is then rewritten in place instead of being archived and
                    // recreated.
                    if ((fndCmd.isCreateCommand() && commandObj.isRemoveCommand()) || (fndCmd.isRemoveCommand() && commandObj.isCreateCommand())) {
                        // Find the correct element type from either of the commands
                        final String elemType = RestUtils.isParameterSet(fndCmd.elementJsonObj.typeId) ? fndCmd.elementJsonObj.typeId
                                : commandObj.elementJsonObj.typeId;
                        statusObj.put(ELEMENT_TYPE, elemType);

                        // Convert the Update command
                        final ScriptElementCommand convertedUpdateCommand = CommandFactory.valueOf(UPDATE).create(statusObj, requiredAttributes , scriptSvc,
                                element2Svc, projectArea, contentSvc, mapContentSvc, rSvc, customAttrValueSvc, optSvc);

                        if (fndCmd.isCreateCommand() && commandObj.isRemoveCommand()) {
                            fndCmd.elementJsonObj.itemId = commandObj.elementJsonObj.itemId;
                            convertedUpdateCommand.elementJsonObj = fndCmd.elementJsonObj;
                        } else if (fndCmd.isRemoveCommand() && commandObj.isCreateCommand()) {
                            commandObj.elementJsonObj.itemId = fndCmd.elementJsonObj.itemId;
                            convertedUpdateCommand.elementJsonObj = commandObj.elementJsonObj;
                        }
                        // This replaces the stored command. A third command at the same index then
                        // meets an update, not a create or remove, and so goes to moreCommands.
                        convertedCommandMap.put(commandObj.newIndex, convertedUpdateCommand);

                    } else {
                        moreCommands.add(commandObj);
                    }
                } else {
                    convertedCommandMap.put(commandObj.newIndex, commandObj);
                }
            }

            // The result holds the indexed commands in ascending index order, followed by the
            // colliding ones in arrival order.
            commands.addAll(convertedCommandMap.values());
            commands.addAll(moreCommands);
            return commands.toArray(new ScriptElementCommand[commands.size()]);
        } catch (final IOException e) {
            throw new TeamRepositoryException("Illegal JSON script element command", e);
        }
    }

    /**
     * The constructor is package-private and is used only by the factory subclasses. itemId and
     * newIndex start from the parsed request, and modify2 may change them later.
     */
    ScriptElementCommand(final ElementObj elemObj, final IManualExecutionScriptService scriptSvc, final IExecutionElement2Service element2Svc,
            final IProjectAreaHandle projectHandle, final IContentService contentSvc, final IMappingContentService mapContentSvc, final IOptionRestService optSvc) {

        this.elementJsonObj = elemObj;
        this.newIndex = elemObj.index;
        this.scriptSvc = scriptSvc;
        this.element2Svc = element2Svc;
        this.projectHandle = projectHandle;
        this.contentSvc = contentSvc;
        this.mapContentSvc = mapContentSvc;
        this.optSvc = optSvc;
        this.itemId = elemObj.itemId;
    }

    /**
     * Subclasses apply their change under the given script version, add audit message strings to
     * res, and return the element they touched.
     */
    public abstract IExecutionElement2 modify2(IVersionedExecutionScriptHandle vScriptH, List<String> res) throws TeamRepositoryException;

    /**
     * This returns false by default. Each factory subclass overrides exactly one of the three
     * flags, which createMultiple2 uses to recognise mergeable pairs.
     */
    public boolean isCreateCommand() {

        return false;
    }

    public boolean isUpdateCommand() {

        return false;
    }

    public boolean isRemoveCommand() {

        return false;
    }

    /**
     * Holds the parsed request fields. The fields have package access, so createMultiple2 can swap
     * itemId between commands and assign the whole object to another command.
     */
    private static class ElementObj
    {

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
         * The list starts empty, so modify2 can always call toArray even when the request has no
         * attachments.
         */
        List<UUID> attachments = new ArrayList<UUID>();
        JSONArray properties;
        String customAttributes;

        public ElementObj(final Integer anIndex, final String anItemId, final String aTypeId, final String aSummary, final String aContent,
                final String anExpectedResult, final String comment, final String compare, final JSONArray props, final UUID keywordItemId,
                final JSONArray attachments, final String customAttributes) {

            this.index = anIndex;
            // A missing item id leaves itemId null, which is the case for a step that does not
            // exist yet.
            if (anItemId != null) {
                this.itemId = UUID.valueOf(anItemId);
            }
            this.typeId = aTypeId;
            this.summary = aSummary;
            this.strContent = aContent;
            this.expectedResult = anExpectedResult;
            this.comment = comment;
            this.compare = compare;
            this.keywordItemId = keywordItemId;
            this.properties = props;
            this.customAttributes = customAttributes;
            // Each attachment entry must be a JSON object whose itemId is a string. An entry of
            // any other kind fails with a ClassCastException.
            if ((attachments != null) && (attachments.size() > 0)) {
                for (int i = 0; i < attachments.size(); i++) {
                    final UUID attachmentItemId = UUID.valueOf((String) ((JSONObject) attachments.get(i)).get(ELEMENT_ITEM_ID));
                    this.attachments.add(attachmentItemId);
                }
            }
        }
    }

    /**
     * Reads the step fields from one command's elementObj, checks them when checkTypeName is true,
     * and derives a summary from the content when none was given.
     */
    public static ElementObj fromJSON(final JSONObject elementJSON, final boolean checkTypeName) throws TeamRepositoryException {

        final Integer index = RestUtils.getInteger(elementJSON, ELEMENT_INDEX);
        final String itemId = RestUtils.getString(elementJSON, ELEMENT_ITEM_ID);

        String typeName = RestUtils.getString(elementJSON, ELEMENT_TYPE);
        // The type is looked up in the registry by its name, and the ElementObj stores the type's
        // id rather than the name.
        final SimpleExtensionType type = ExecutionElementTypeRegistry.getInstance().getTypeByName(typeName);

        String summary = RestUtils.getString(elementJSON, ELEMENT_SUMMARY);
        final String strContent = RestUtils.getString(elementJSON, ELEMENT_CONTENT);
        final String expectedResult = RestUtils.getString(elementJSON, ELEMENT_EXPECTED_RESULT);
        final String keywordItemId = RestUtils.getString(elementJSON, ELEMENT_KEYWORD_ITEMID);

        final String comment = RestUtils.getString(elementJSON, KEY_COMMENT);
        final String compare = RestUtils.getString(elementJSON, KEY_COMPARE);

        final JSONArray properties = (JSONArray) elementJSON.get(ELEMENT_PROPERTIES);
        final JSONArray attachments = (JSONArray) elementJSON.get(ELEMENT_ATTACHMENTS);
        final JSONArray customAttributesArray = (JSONArray) elementJSON.get(CUSTOM_ATTRIBUTES);
        // The custom attributes are kept as JSON text for the services, and stay null when the
        // array is absent.
        String customAttributes = null;
        if (null != customAttributesArray) {
            customAttributes = customAttributesArray.toString();
        }

        if (!RestUtils.isParameterSet(typeName) && checkTypeName) {
            throw new TeamRepositoryException(Messages.getClientString("Planning_ManualExecutionScriptRestService_3",
                    new Object[]{ ELEMENT_TYPE }));
        }

        // A summary is derived only when checkTypeName is true, no summary was sent, and the type
        // name is not "keyword", compared case-insensitively.
        if ((!RestUtils.isParameterSet(summary) && checkTypeName) && (!TYPE_KEYWORD.equalsIgnoreCase(typeName))) {
            if (RestUtils.isParameterSet(strContent)) {
                // Default the summary from the content stripping any trailing spaces
                final String unescapedStrContent = CommonUtils.unEscapeUnicode(CommonUtils.unescape(strContent));
                final PlainTextHandler textHandler = new PlainTextHandler();
                HTML2TextReader.parse(XMLString.createFromXMLText(unescapedStrContent), textHandler);
                final String plainText = textHandler.getText().trim();
                // When the content reduces to no text at all, for example markup only, the summary
                // becomes "&nbsp;" so it is not left empty.
                if (plainText.length() == 0) {
                    summary = "&nbsp;";
                } else if (plainText.length() <= ELEMENT_SUMMARY_LENGTH) {
                    summary = plainText;
                } else {
                    // Long text is cut to its first 50 characters, then back to the last space
                    // inside them. For example, if that space is at position 44, the summary keeps
                    // 44 characters. With no space, all 50 are kept. A word that ends exactly at
                    // character 50 is still dropped, because its following space lies outside the
                    // cut.
                    summary = plainText.substring(0, ELEMENT_SUMMARY_LENGTH);

                    // Back up until the previous word
                    final int indexOfLastSpace = summary.lastIndexOf(" ");
                    if (indexOfLastSpace > -1) {
                        summary = summary.substring(0, indexOfLastSpace);
                    }
                }
            } else if (itemId == null) {
                // If the summary is not set and the content is not set throw an error
                throw new TeamRepositoryException(Messages.getClientString("Planning_ManualExecutionScriptRestService_4", new Object[]{
                    ELEMENT_CONTENT, ELEMENT_SUMMARY }));
            }
        }

        // A keyword id, when given, is turned into a UUID here. A malformed one fails at this
        // point, before any command runs.
        return new ElementObj(index, itemId, type.getId(), summary, strContent, expectedResult, comment, compare, properties,
                (keywordItemId != null ? UUID.valueOf(keywordItemId) : null), attachments, customAttributes);
    }

    /**
     * Makes the element's property list match the request. It adds new keys, changes values and
     * types, removes keys not listed, and returns one audit line for each add, value change or
     * removal.
     */
    static List<String> modifyProperties2(final IExecutionElement2 element, final JSONArray properties, final Integer elementIndex)
            throws TeamRepositoryException
    {

        final List<String> auditEvents = new ArrayList<String>();

        final Map<String, String> propertiesSeen = new HashMap<String, String>();

        // Each entry needs a non-empty name and value. An error stops the loop part way, and
        // entries before it have already been applied to the element.
        if (properties != null && properties.size() > 0) {
            for (int i = 0; i < properties.size(); i++) {
                final String name = (String) ((JSONObject) properties.get(i)).get(PROPERTY_NAME);
                final String value = (String) ((JSONObject) properties.get(i)).get(PROPERTY_VALUE);
                final String pType = (String) ((JSONObject) properties.get(i)).get(PROPERTY_TYPE);

                if (name == null || name.length() == 0) {
                    throw new TeamRepositoryException(Messages.getClientString("Planning_ManualExecutionScriptRestService_5", new Object[]{
                        PROPERTY_NAME }));
                }
                if (value == null || value.length() == 0) {
                    throw new TeamRepositoryException(Messages.getClientString("Planning_ManualExecutionScriptRestService_6", new Object[]{
                        PROPERTY_VALUE }));
                }

                // Properties are found by key. If a name repeats in the request, the second entry
                // updates the property the first one created, and propertiesSeen keeps the last
                // value.
                IPropertyEntry property = findProperty2(element, name);
                if (property == null) {
                    property = (IPropertyEntry) IPropertyEntry.HELPER_TYPE.createHelper();
                    property.setKey(name);
                    property.setValue(value);

                    property.setPropertyType(pType);
                    element.getProperties().add(property);

                    auditEvents.add(Messages.getServerString("Planning_ManualExecutionScriptRestService_Audit_6", new Object[]{ name, elementIndex,
                        value }));
                } else {
                    // A value change is audited with both the old and the new value, and only when
                    // the value actually differs.
                    if (!property.getValue().equals(value)) {
                        auditEvents.add(Messages.getServerString("Planning_ManualExecutionScriptRestService_Audit_8", new Object[]{ name,
                            elementIndex, property.getValue(), value }));
                        property.setValue(value);
                    }

                    // A type change is not audited. A null type in the request leaves the stored
                    // type as it is.
                    if (pType != null && !pType.equals(property.getPropertyType())) {
                        property.setPropertyType(pType);
                    }
                }
                propertiesSeen.put(name, value);
            }
        }

        // Every property whose key was not in this request is removed through the ListIterator, so
        // the list can change while it is being walked. A null or empty properties array therefore
        // clears them all.
        final ListIterator<IPropertyEntry> it = element.getProperties().listIterator();
        while (it.hasNext()) {
            final IPropertyEntry prop = it.next();
            if (!propertiesSeen.containsKey(prop.getKey())) {
                it.remove();
                auditEvents.add(Messages.getServerString("Planning_ManualExecutionScriptRestService_Audit_7", new Object[]{ prop.getKey(),
                    elementIndex }));
            }
        }

        return auditEvents;
    }

    /**
     * A linear scan that returns the first property whose key equals name, or null when there is
     * none.
     */
    private static IPropertyEntry findProperty2(final IExecutionElement2 element, final String name) {

        for (final Iterator iterator = element.getProperties().iterator(); iterator.hasNext();) {
            final IPropertyEntry p = (IPropertyEntry) iterator.next();
            if (p.getKey().equals(name)) {
                return p;
            }
        }
        return null;
    }

}
