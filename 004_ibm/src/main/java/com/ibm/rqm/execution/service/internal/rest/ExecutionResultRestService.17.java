package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.rest.MutableBool;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionPropertyDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.model.impl.PropertyEntryImpl;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Execution Result Rest service, handles execution results related queries.
 */
@SuppressWarnings("unchecked")
public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

	/**
	 * Builds the execution result search predicate from the paged search parameters. Unset text
	 * parameters are passed on as null, unset numeric filters as -1, and empty list entries are
	 * stripped first.
	 */
	public IPredicate buildQueryPredicateEx(IQuery searchQuery, ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper pagingParams,
			MutableBool requiresDistinct) throws TeamRepositoryException {

		// Validate that process area has been provided
		if (!RestUtils.isParameterSet(pagingParams.processArea)) {
			// A project area is required because the project area handle and the team area lookup
			// below are both derived from it.
			throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemRestService_3"));
		}

		// Create Process Area handle
		IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);

		// Get Team Area Process Handles
		IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(pagingParams.teamAreas, pagingParams.processArea);

		// Parse Name
		String name = RestUtils.isParameterSet(pagingParams.name) ? pagingParams.name : null;
		// Blank parameters become null so the predicate builder can treat them as absent rather
		// than as a match on an empty value.
		String locked = RestUtils.isParameterSet(pagingParams.locked) ? pagingParams.locked : null;

		// Parse Owners
		UUID[] owners = parseContributorsUUID(pagingParams.ownerUUIDs);

		// Parse Originators
		UUID[] originators = parseContributorsUUID(pagingParams.originatorUUIDs);

		// Names
		String[] testedBy = RestUtils.removeEmptyElements(pagingParams.testedBy);
		String[] categories = RestUtils.removeEmptyElements(pagingParams.categories);
		String[] parentArtifactCategories = RestUtils.removeEmptyElements(pagingParams.parentArtifactCategories);
		String[] stateIds = RestUtils.removeEmptyElements(pagingParams.stateIds);
		String defects = RestUtils.isParameterSet(pagingParams.defects) ? pagingParams.defects : null;
		String reqTCLink = RestUtils.isParameterSet(pagingParams.reqTCLink) ? pagingParams.reqTCLink : null;
		String testItems = RestUtils.isParameterSet(pagingParams.testItems) ? pagingParams.testItems : null;
		String[] documentStateIds = RestUtils.removeEmptyElements(pagingParams.documentStateIds);

		// Name
		String testCaseName = RestUtils.isParameterSet(pagingParams.testCaseName) ? pagingParams.testCaseName : null;

		// Parse Test Cases
		UUID[] vTestCaseUUIDs = RestUtils.parseUUID(pagingParams.vTestCaseUUIDs);

		// Rollup Result and Test Script Name
		String rollupResult = RestUtils.isParameterSet(pagingParams.rollupResult) ? pagingParams.rollupResult : null;
		String testScriptName = RestUtils.isParameterSet(pagingParams.testScriptName) ? pagingParams.testScriptName : null;

		// Parse Test Scripts
		String[] vScriptUUIDs = RestUtils.removeEmptyElements(pagingParams.vScriptUUIDs);

		// Start and End Date
		Long startFrom = pagingParams.startFrom;
		Long startTo = pagingParams.startTo;

		if ((startFrom != null) && (startTo != null)) {

			// The range is checked only when both ends are given. Equal bounds are allowed, so a
			// single instant is a valid range.
			if (startTo.compareTo(startFrom) < 0) {
				throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8"));
			}
		}

		// Completed and Modified Dates
		Boolean isCompleted = pagingParams.isCompleted;
		Long completedFrom = pagingParams.completedFrom;
		Long completedTo = pagingParams.completedTo;

		Long modifiedFrom = pagingParams.modifiedFrom;
		Long modifiedTo = pagingParams.modifiedTo;
		String modifiedBy = pagingParams.modifiedBy;

		// Validate End_Date
		if (Boolean.TRUE.equals(isCompleted) && (completedFrom != null) && (completedTo != null)) {

			// This range is validated only when isCompleted is true. With isCompleted false or
			// null, an inverted completed range is passed through unchecked.
			if (completedTo.compareTo(completedFrom) < 0) {
				throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8"));
			}
		}

		// Parse Channel IDs
		String[] channelIds = RestUtils.removeEmptyElements(pagingParams.channelIds);

		// Build Filters
		String buildRecordNameText = RestUtils.isParameterSet(pagingParams.buildRecordNameText) ? pagingParams.buildRecordNameText : null;
		String buildRecordNameComparator = RestUtils.isParameterSet(pagingParams.buildRecordNameComparator) ? pagingParams.buildRecordNameComparator : null;

		// Configuration Filters
		String configurationNameText = RestUtils.isParameterSet(pagingParams.configurationNameText) ? pagingParams.configurationNameText : null;
		String configurationNameComparator = RestUtils.isParameterSet(pagingParams.configurationNameComparator) ? pagingParams.configurationNameComparator : null;

		String testPlanName = RestUtils.isParameterSet(pagingParams.testPlanName) ? pagingParams.testPlanName : null;
		String[] vTestPlanUUIDs = RestUtils.removeEmptyElements(pagingParams.vTestPlanItemIds);

		// Weight
		String weightComparator = RestUtils.isParameterSet(pagingParams.weightComparator) ? pagingParams.weightComparator : null;
		// A value of -1 means no weight filter. The text is trimmed before parsing, but a
		// non-numeric value throws NumberFormatException rather than TeamRepositoryException.
		int weightValue = RestUtils.isParameterSet(pagingParams.weightValue) ? Integer.parseInt(pagingParams.weightValue.trim()) : -1;

		// Parse State IDs at execution time
		String[] testCaseAtExecutionDocumentStateIds = RestUtils.removeEmptyElements(pagingParams.testCaseAtExecutionDocumentStateIds);
		String[] testPlanAtExecutionDocumentStateIds = RestUtils.removeEmptyElements(pagingParams.testPlanAtExecutionDocumentStateIds);
		String[] testScriptAtExecutionDocumentStateIds = RestUtils.removeEmptyElements(pagingParams.testScriptAtExecutionDocumentStateIds);

		// Host Name filter
		String hostNameText = RestUtils.isParameterSet(pagingParams.hostNameText) ? pagingParams.hostNameText : null;
		String hostNameComparator = RestUtils.isParameterSet(pagingParams.hostNameComparator) ? pagingParams.hostNameComparator : null;

		// Step Count filters
		int scriptStepCountValue = RestUtils.isParameterSet(pagingParams.scriptStepCountValue) ? Integer.parseInt(pagingParams.scriptStepCountValue.trim()) : -1;
		int scriptStepCountPassedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountPassedValue) ? Integer.parseInt(pagingParams.scriptStepCountPassedValue.trim())
				: -1;
		int scriptStepCountFailedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountFailedValue) ? Integer.parseInt(pagingParams.scriptStepCountFailedValue.trim()) : -1;
		int scriptStepCountBlockedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountBlockedValue) ? Integer.parseInt(pagingParams.scriptStepCountBlockedValue.trim()) : -1;
		int scriptStepCountInconclusiveValue = RestUtils.isParameterSet(pagingParams.scriptStepCountInconclusiveValue) ? Integer.parseInt(pagingParams.scriptStepCountInconclusiveValue
				.trim()) : -1;
		int scriptStepCountDeferredValue = RestUtils.isParameterSet(pagingParams.scriptStepCountDeferredValue) ? Integer.parseInt(pagingParams.scriptStepCountDeferredValue.trim()) : -1;
		int scriptStepCountSkippedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountSkippedValue) ? Integer.parseInt(pagingParams.scriptStepCountSkippedValue.trim()) : -1;
		int scriptStepCountPermFailedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountPermFailedValue) ? Integer.parseInt(pagingParams.scriptStepCountPermFailedValue.trim())
				: -1;
		int scriptStepCountAttemptedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountAttemptedValue) ? Integer.parseInt(pagingParams.scriptStepCountAttemptedValue.trim())
				: -1;

		// Get Execution Result Service
		IExecutionResultService resultSvc = (IExecutionResultService) getService(IExecutionResultService.class);

		// Build and return Filter Predicate
		return resultSvc.getExecutionResultFilterPredicate(searchQuery, queryParamList, paHandle, teamAreas, pagingParams.includeArchived, pagingParams.isArchived, pagingParams.isPurged,
				pagingParams.id, name, owners, originators, testedBy, categories, parentArtifactCategories, stateIds, testCaseName, vTestCaseUUIDs, testScriptName,
				pagingParams.isForNoneScript, vScriptUUIDs, testPlanName, vTestPlanUUIDs, pagingParams.includeUnassignedTestPlan, pagingParams.testPhases, buildRecordNameText,
				buildRecordNameComparator, configurationNameText, configurationNameComparator, startFrom, startTo, pagingParams.isCurrent, isCompleted, completedFrom, completedTo,
				modifiedFrom, modifiedTo, modifiedBy, documentStateIds, weightComparator, weightValue, new ParamsCustomAttributes(pagingParams), channelIds,
				pagingParams.terItemId, testCaseAtExecutionDocumentStateIds, testPlanAtExecutionDocumentStateIds, testScriptAtExecutionDocumentStateIds, pagingParams.approval,
				locked, defects, reqTCLink, testItems, hostNameText, hostNameComparator, rollupResult, scriptStepCountValue, pagingParams.scriptStepCountComparator,
				scriptStepCountPassedValue, pagingParams.scriptStepCountPassedComparator, scriptStepCountFailedValue, pagingParams.scriptStepCountFailedComparator,
				scriptStepCountBlockedValue, pagingParams.scriptStepCountBlockedComparator, scriptStepCountInconclusiveValue, pagingParams.scriptStepCountInconclusiveComparator,
				scriptStepCountDeferredValue, pagingParams.scriptStepCountDeferredComparator, scriptStepCountSkippedValue, pagingParams.scriptStepCountSkippedComparator,
				scriptStepCountPermFailedValue, pagingParams.scriptStepCountPermFailedComparator, scriptStepCountAttemptedValue, pagingParams.scriptStepCountAttemptedComparator,
				pagingParams.stepsStatus, pagingParams.currentForBuild, pagingParams.copiedRoot, pagingParams.copiedFrom, requiresDistinct);
	}

	/**
	 * Converts the result handles into summary DTOs. With null params, every resolve flag keeps
	 * its ParamsToExecResultDTO default.
	 */
	public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException {

		ParamsToExecResultDTO dtoParams = new ParamsToExecResultDTO();

		if (null != params) {
			dtoParams.processArea = params.processArea;
			dtoParams.isPLEEnabledInProject = isPLEMultiStreamEnabledInProject(params.processArea);
			dtoParams.gcConfigValue = params.gcConfigValue;

			// If traceability view then resolving defects
			if (params.traceabilityViewType) {
				// Resolve Defects
				dtoParams.resolveDefects = true;
			} else {
				// This only ever sets resolveDefects to true. When params.resolveDefects is false,
				// the DTO default is left in place.
				if (params.resolveDefects) {
					// Resolve Defects
					dtoParams.resolveDefects = params.resolveDefects;
				}
			}

			// Resolving Attributes
			if (params.resolveAttributes) {
				dtoParams.resolveCustomAttributes = params.resolveAttributes;
			}

			dtoParams.resolveTestItems = params.resolveTestItems;
			dtoParams.resolveLinkedFiles = params.resolveLinkedFiles;
			dtoParams.resolveParentCustomAttributes = params.resolveParentAttributes;
			dtoParams.resolveRequirements = params.resolveRequirements;

			// Whether invoked as a print command
			dtoParams.isPrintCmd = params.isPrintCmd;

			// Resolve Categories
			dtoParams.resolveCategories = params.resolveCategories;
			// This assignment always runs after the resolveAttributes branch above, so the final
			// resolveCustomAttributes value comes from params.resolveCustomAttributes alone.
			dtoParams.resolveCustomAttributes = params.resolveCustomAttributes;
		}

		// Resolved Summary DTO
		return Arrays.asList(toSummaryDTO(results.toArray(new IExecutionResult[results.size()]), dtoParams));
	}

	/**
	 * Adds the given attachment ids to the element result's step attachments. An id is skipped if
	 * it is already present either as a step attachment or as an element-level attachment.
	 */
	private void addStepAttachments(IExecutionResult result, IExecutionElementResult eer, String[] attachmentItemIds) throws TeamRepositoryException {
		List<IAttachmentHandle> attachments = eer.getStepAttachments();

		// Ids are compared as UUID strings, so an incoming id only matches when its text equals
		// getUuidValue exactly.
		Set<String> existingIds = new HashSet<String>();

		for (int i = 0; i < attachments.size(); i++) {
			existingIds.add(attachments.get(i).getItemId().getUuidValue());
		}
		for (IAttachmentHandle attachmentH : eer.getAttachments()) {
			existingIds.add(attachmentH.getItemId().getUuidValue());
		}
		// Duplicates within attachmentItemIds itself are not filtered, since existingIds is not
		// updated as handles are added.
		for (int i = 0; i < attachmentItemIds.length; i++) {
			if (!existingIds.contains(attachmentItemIds[i])) {
				IAttachmentHandle attachmentH = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(UUID.valueOf(attachmentItemIds[i]), null);
				attachments.add(attachmentH);
			}
		}
	}

	/**
	 * Removes the given ids from the step attachments first, then from the element result's own
	 * attachments.
	 */
	private void removeStepAttachments(IExecutionResult result, IExecutionElementResult eer, String[] attachmentItemIds) throws TeamRepositoryException {
		int removed = 0;
		// binarySearch needs a sorted array. This sorts the caller's array in place, so its order
		// changes after the call.
		Arrays.sort(attachmentItemIds);
		for (Iterator<IAttachmentHandle> iterator = eer.getStepAttachments().iterator(); iterator.hasNext();) {
			IAttachmentHandle attachmentH = iterator.next();
			// binarySearch returns a non-negative index only on a match, so > -1 means the id was
			// requested.
			if (Arrays.binarySearch(attachmentItemIds, attachmentH.getItemId().getUuidValue()) > -1) {
				iterator.remove();
				removed++;
			}
		}

		// if the step attachments don't hold all those items check the element result's attachments
		if (removed < attachmentItemIds.length) {
			for (Iterator<IAttachmentHandle> iterator = eer.getAttachments().iterator(); iterator.hasNext();) {
				IAttachmentHandle attachmentH = iterator.next();
				if (Arrays.binarySearch(attachmentItemIds, attachmentH.getItemId().getUuidValue()) > -1) {
					iterator.remove();
					removed++;
				}
			}
		}

	}

	/**
	 * Unlike the step and channel variants, this appends every id without checking for one already
	 * attached, so repeated ids produce repeated handles.
	 */
	private void addAttachments(IExecutionResult result, String[] attachmentItemIds) throws TeamRepositoryException {
		for (int i = 0; i < attachmentItemIds.length; i++) {
			IAttachmentHandle attachmentH = (IAttachmentHandle) IAttachment.ITEM_TYPE.createItemHandle(UUID.valueOf(attachmentItemIds[i]), null);
			result.getAttachments().add(attachmentH);
		}
	}

	/**
	 * Removes every attachment whose UUID string appears in attachmentItemIds. Ids that are not
	 * attached are ignored.
	 */
	private void removeAttachments(IExecutionResult result, String[] attachmentItemIds) throws TeamRepositoryException {

		List<IAttachmentHandle> attachments = result.getAttachments();

		Iterator<IAttachmentHandle> iterator = attachments.iterator();

		while (iterator.hasNext()) {
			IAttachmentHandle attachmentH = iterator.next();
			// Sorting happens inside the loop and reorders the caller's array in place. An empty
			// attachment list leaves the array unsorted.
			Arrays.sort(attachmentItemIds);
			if (Arrays.binarySearch(attachmentItemIds, attachmentH.getItemId().getUuidValue()) > -1) {
				iterator.remove();
			}
		}
	}

	/**
	 * Adds channel handles for ids not already on the result. The comparison is an exact string
	 * match against getUuidValue.
	 */
	private void addChannels(IExecutionResult result, String[] channelItemIds) throws TeamRepositoryException {
		List<ChannelHandle> channels = result.getChannels();
		boolean exists = false;
		for (int i = 0; i < channelItemIds.length; i++) {
			exists = false;
			// The handle is built before the existence check, so a malformed id fails here even if
			// it would have been skipped.
			ChannelHandle channelH = (ChannelHandle) ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(UUID.valueOf(channelItemIds[i]), null);
			// Only channels present before the call are scanned, since channels and
			// result.getChannels() are fetched separately. A repeated id in channelItemIds can
			// therefore be added twice.
			for (ChannelHandle ch : channels) {
				if (ch.getItemId().getUuidValue().equals(channelItemIds[i])) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				result.getChannels().add(channelH);
			}
		}
	}

	/**
	 * Removes every channel whose UUID string is listed. Listed ids that are not attached are
	 * ignored.
	 */
	private void removeChannels(IExecutionResult result, String[] channelItemIds) throws TeamRepositoryException {
		List<ChannelHandle> channels = result.getChannels();

		Iterator<ChannelHandle> iterator = channels.iterator();

		while (iterator.hasNext()) {
			ChannelHandle channelH = iterator.next();
			// Required for binarySearch. This sorts the caller's array in place.
			Arrays.sort(channelItemIds);
			if (Arrays.binarySearch(channelItemIds, channelH.getItemId().getUuidValue()) > -1) {
				iterator.remove();
			}
		}
	}

	/**
	 * Copies key, type and value into DTOs in list order. Entries that are not PropertyEntryImpl
	 * are skipped silently, and an empty list yields an empty result.
	 */
	private List<ExecutionPropertyDTO> toPropertyDTO(List<IPropertyEntry> properties) {
		List<ExecutionPropertyDTO> propertyItems = new ArrayList<>();

		for (Iterator<IPropertyEntry> iterator = properties.iterator(); iterator.hasNext();) {
			IPropertyEntry property = iterator.next();
			if (property instanceof PropertyEntryImpl) {
				PropertyEntryImpl entry = (PropertyEntryImpl) property;
				String propertyName = entry.getKey();
				String propertyType = entry.getPropertyType();
				String propertyValue = entry.getValue();

				ExecutionPropertyDTO _dto = RestFactory.eINSTANCE.createExecutionPropertyDTO();
				_dto.setPropertyName(propertyName);
				_dto.setPropertyType(propertyType);
				_dto.setPropertyValue(propertyValue);
				propertyItems.add(_dto);
			}
		}
		return propertyItems;
	}

}
