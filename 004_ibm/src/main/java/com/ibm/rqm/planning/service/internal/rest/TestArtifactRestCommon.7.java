package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.service.ISettingsService;
import com.ibm.rqm.common.service.rest.BasePagedSearchRestService;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.save.ProcessContextParameterWrapper;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.configmanagement.query.QueryEachNonPLEProject;
import com.ibm.rqm.configmanagement.query.QueryEachNonPLEProjectPlusCurrent;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.deployment.model.ESignatureRecord;
import com.ibm.rqm.planning.common.IFilterValue;
import com.ibm.rqm.planning.common.IQueryFilter;
import com.ibm.rqm.planning.common.IQueryFilterHandle;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.model.query.BaseVersionableItemQueryModel;
import com.ibm.rqm.planning.common.web.rest.dto.CopiedArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CopiesDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.rqm.planning.service.internal.utils.ApprovalESignatureRecordsInfo;
import com.ibm.rqm.planning.service.utils.SavedQueryFiltersToParamsMapper;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkCollection;
import com.ibm.team.links.common.ILinkQueryPage;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public abstract class TestArtifactRestCommon extends BasePagedSearchRestService {

	protected Log log;

	protected void addCopiedArtifactsToDTO(IItem currentItem, final CopiesDTO dto) //Add links from this TestArtifact to any copied artifacts.
			throws TeamRepositoryException {

		addCopiedArtifactsToDTO(
			currentItem,
			new SetCopyInfoOnDTO() {

				@Override
				public void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs) {
					dto.getCopiedToArtifacts().addAll(linkDTOs);
				}

				@Override
				public void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO) {
					dto.setCopiedFromArtifact(linkDTO);
				}

				@Override
				public void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO)
				{

				}

			});
	}

	public List<CopiedArtifactLinkDTO> getCopiedArtifactLinks (IItem currentItem, boolean copiedTo) throws TeamRepositoryException{
		// Returns null, not an empty list, when copiedFrom is false and the item has no
		// copied-from handle, or when the lookup finds nothing, because createCopiedLinkDTOs maps
		// an empty list to null.
		List<TestArtifact> copies = null;
		if(copiedTo) {
			copies = getVersionableCopiesTo(currentItem);
		}
		else{
			if(getCopiedFrom(currentItem)!=null) {
				copies = getVersionableCopiesFrom(currentItem);
			}
		}
		List<CopiedArtifactLinkDTO> copiedLinks = createCopiedLinkDTOs(copies);
		return copiedLinks;
	}


	public List<CopiedArtifactLinkDTO> getCopiedRootArtifactLinks(IItem currentItem) throws TeamRepositoryException{
		List<TestArtifact> copies = null;
		copies = getVersionableCopiesRoot(currentItem);
		List<CopiedArtifactLinkDTO> copiedLinks = createCopiedLinkDTOs(copies);
		return copiedLinks;
	}
	/**
	 * Returns null for a null or empty input list; callers must check for null before size(). Null
	 * entries are skipped, so a non-empty input of only nulls yields an empty list.
	 */
	List<CopiedArtifactLinkDTO> createCopiedLinkDTOs(List<TestArtifact> copies) throws TeamRepositoryException {
		List<CopiedArtifactLinkDTO> copiedLinks = null;
		if(copies != null){

			if (copies.size() > 0) {
				// The list is created only when there is at least one copy, so addCopyLinkDTO
				// never receives a null list from this loop.
				copiedLinks = new ArrayList<CopiedArtifactLinkDTO>(copies.size());
			}

			for (TestArtifact copy : copies) {
				if (copy != null) {
					addCopyLinkDTO(copiedLinks, copy);
				}
			}
		}
		return copiedLinks;
	}

	/**
	 * The project area passed here is handed to QueryEachNonPLEProjectPlusCurrent, so lookups span
	 * the non-PLE projects plus that project area.
	 */
	private QueryEachNonPLEProject createQueryEachNonPLEProject(IProjectAreaHandle projectAreaHandle) {
		return new QueryEachNonPLEProjectPlusCurrent((IQueryService) getService(IQueryService.class),
				(IRepositoryItemService) getService(IRepositoryItemService.class),
				(IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class),
				(ISettingsService) getService(ISettingsService.class),
				(IQualityManagerConfigurationService)getService(IQualityManagerConfigurationService.class),
				projectAreaHandle);
	}

	List<TestArtifact> getVersionableCopiesFrom(IItem currentItem) throws TeamRepositoryException {

		List<TestArtifact> copies = new ArrayList<TestArtifact>();
		TestArtifact testArtifact = null;
		try {
			IProjectAreaHandle projectArea = makeProcessAreaRepository().
					readProjectAreaProperty(getProcessArea(currentItem));

			QueryEachNonPLEProject query = createQueryEachNonPLEProject(projectArea);
			testArtifact = query.findItem(getCopiedFrom(currentItem));
		}
		catch (ItemNotFoundException exception) {}

		// Archived sources are left out, so an item copied from an archived artifact shows no
		// copied-from link.
		if (testArtifact != null && !testArtifact.isArchived()) {
			copies.add(testArtifact);
		}

		return copies;
	}


	protected IItemHandle getCopiedFrom(IItem currentItem) {
		if (currentItem instanceof IVersionableItem) {
			return ((IVersionableItem)currentItem).getCopiedFrom();
		}

		return null;
	}

	protected IItemHandle getCopiedRoot(IItem currentItem) {
		if (currentItem instanceof IVersionableItem) {
			return ((IVersionableItem)currentItem).getCopiedRoot();
		}
		return null;
	}

	protected IProcessAreaHandle getProcessArea(IItem currentItem) {
		if (currentItem instanceof IVersionableItem) {
			return ((IVersionableItem)currentItem).getProcessArea();
		}

		return null;
	}

	protected IItemQuery getCopiedFromQuery() {
		BaseVersionableItemQueryModel.VersionableItemQueryModel model = BaseVersionableItemQueryModel.VersionableItemQueryModel.ROOT;
		// The two item-handle arguments are bound in order, project area first and then the
		// copied-from item; findItems in getVersionableCopiesTo must supply them in that order.
		IItemQuery query = IItemQuery.FACTORY.newInstance(model); //Create a new query for VersionableItems.
		query.filter(model.processArea().projectArea()._eq(query.newItemHandleArg()) // Filter by project area and...
			._and(model.copiedFrom()._eq(query.newItemHandleArg()) // ...copiedFrom equal to the given item
			._and(model.archived()._isFalse())
			._and(model.snapshot()._isFalse())));
		return query;
	}

	/**
	 * True only when the artifact, its versionable item and its non-archived state all check out;
	 * a null artifact from a failed lookup gives false.
	 */
	protected boolean isValidCopiedRootArtifact(TestArtifact testArtifact){

	//Checking it exists and is not archived
		if(testArtifact != null && testArtifact.versionableItem() != null && !testArtifact.isArchived()){

			return true;
		}
		return false;
	}

	List<TestArtifact> getVersionableCopiesTo(IItem currentItem) throws TeamRepositoryException {

		IProjectAreaHandle projectArea = makeProcessAreaRepository().
			readProjectAreaProperty(getProcessArea(currentItem));

 		QueryEachNonPLEProject query = createQueryEachNonPLEProject(projectArea);

		// Archived items and snapshots are excluded by the filter in getCopiedFromQuery.
		return query.findItems(getCopiedFromQuery(), currentItem);
	}

	List<TestArtifact> getVersionableCopiesRoot(IItem currentItem) throws TeamRepositoryException {

		List<TestArtifact> copies = new ArrayList<TestArtifact>();

		// Without a copied-root handle no lookup is made and the result is an empty list.
		if(currentItem != null && getCopiedRoot(currentItem) != null){
			TestArtifact testArtifact = null;

			try {
				IProjectAreaHandle projectArea = makeProcessAreaRepository().
					readProjectAreaProperty(getProcessArea(currentItem));

				QueryEachNonPLEProject query = createQueryEachNonPLEProject(projectArea);
				testArtifact = query.findItem(getCopiedRoot(currentItem));
			}
			catch (ItemNotFoundException exception){}

			if(isValidCopiedRootArtifact(testArtifact)){

				copies.add(testArtifact);
			}
		}

		return copies;
	}

	/**
	 * copiedLinks must not be null. A DTO is always added, even on permission failure, so the
	 * caller still sees that a copy exists.
	 */
	void addCopyLinkDTO(List<CopiedArtifactLinkDTO> copiedLinks, TestArtifact copy) throws TeamRepositoryException {
		CopiedArtifactLinkDTO linkDTO = RestFactory.eINSTANCE.createCopiedArtifactLinkDTO();

		try
		{
			IItem copyItem = copy.item();
			IProjectAreaHandle projectArea = copy.getProjectArea();

			// These base values from the plain item are overwritten below when the copy carries a
			// versionable item, which also supplies the revision.
			linkDTO.setItemId(copyItem.getItemId().getUuidValue());
			linkDTO.setName(getItemName(copyItem));
			linkDTO.setId(getId(copyItem));

			// The instanceof test is false for null, so the null check is only for readability.
			if(copy.versionableItem() != null && copy.versionableItem() instanceof IVersionableItem){
				IVersionableItem versionableItem = (IVersionableItem)copy.versionableItem();

				linkDTO.setItemId(versionableItem.getItemId().getUuidValue());
				linkDTO.setName(getItemName(versionableItem));
				linkDTO.setId(getId(versionableItem));
				linkDTO.setRevision(versionableItem.getRevision());
			}

			linkDTO.setProjectAreaName(makeProjectAreaRepository().
				readNameProperty(projectArea));

			linkDTO.setProjectAreaItemId(projectArea.getItemId().getUuidValue());

			IConfigurationHandle configuration = copy.getConfiguration();

			if (configuration != null)
			{
				linkDTO.setConfigurationId(configuration.getItemId().getUuidValue());
			}
		}
		catch (PermissionDeniedException exception)
		{
			linkDTO.setNotAllowed(true);
		}

		copiedLinks.add(linkDTO);
	}

	/**
	 * Callback that receives the resolved copy links; subclasses decide where each kind is stored.
	 */
	protected abstract class SetCopyInfoOnDTO {
		public abstract void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs);
		public abstract void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO);
		public abstract void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO);

		/**
		 * Whether the copied-to artifact links are resolved and handed to the handler.
		 * True by default.
		 */
		public boolean resolveCopiedToReferences() {
			return true;
		}
	}

	/**
	 * Order of handling is copied-to, then copied-from, then copied-root. At most one copied-from
	 * and one root link are passed on, taking the first of each list.
	 */
	protected void addCopiedArtifactsToDTO(IItem artifact, final SetCopyInfoOnDTO handler) //Add links from this TestArtifact to any copied artifacts.
			throws TeamRepositoryException {

		if (handler.resolveCopiedToReferences()) {
			List<CopiedArtifactLinkDTO> copiedToDTOs = getCopiedArtifactLinks(artifact, true);

			if (copiedToDTOs != null && copiedToDTOs.size() > 0) {
				handler.addCopiedToArtifacts(copiedToDTOs);
			}
		}

		List<CopiedArtifactLinkDTO> copiedFromDTOs = getCopiedArtifactLinks(artifact, false);

		if (copiedFromDTOs != null && copiedFromDTOs.size() > 0) {
			handler.addCopiedFromArtifact(copiedFromDTOs.get(0));
		}
		
		List<CopiedArtifactLinkDTO> copiedRoot = getCopiedRootArtifactLinks(artifact);
		
		if (copiedRoot != null && copiedRoot.size() > 0) {
			handler.addCopiedRootArtifact(copiedRoot.get(0));
		}
	}

	/**
	 * findBySource picks whether the item is matched as the link source or as the link target. All
	 * remaining pages are gathered into one collection.
	 */
	private ILinkCollection getLinks(IVersionableItem versionable, String linkType, boolean findBySource) throws TeamRepositoryException {
		ILinkService linkService = getLinkService();
		IItemReference reference = IReferenceFactory.INSTANCE
				.createReferenceToItem(versionable.getItemHandle());

		ILinkServiceLibrary linkServiceLibary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);

		ILinkQueryPage resultPage = null;
		if(findBySource) {
			resultPage = linkServiceLibary.findLinksBySource(linkType, reference);
		}
		else {
			resultPage = linkServiceLibary.findLinksByTarget(linkType, reference);
		}

		ILinkCollection links = resultPage.getAllLinksFromHereOn();

		return links;
	}

	/**
	 * Default name is the item's UUID; subclasses that can read a real name override this.
	 */
	protected String getItemName(IItemHandle handle) throws TeamRepositoryException {
		return handle.getItemId().getUuidValue();
	}

	/**
	 * Default id of -1 for subclasses that have no numeric id to supply.
	 */
	protected int getId(IItemHandle handle) throws TeamRepositoryException {
		return -1;
	}

	/**
	 * isSource picks which end of the link is described. Only item references carry the link's
	 * item id; for a reference that is neither item nor URI, the DTO is returned empty.
	 */
	protected TestArtifactLinkDTO linkToLinkDTO(ILink link, boolean isSource) {

		IReference ref = isSource ? link.getSourceRef() : link.getTargetRef();
		
		TestArtifactLinkDTO linkDTO = RestFactory.eINSTANCE
				.createTestArtifactLinkDTO();
	
		
		if(ref.isItemReference()){
			linkDTO.setComment(ref.getComment());
			linkDTO.setUrl(ref.createURI().toString());
			linkDTO.setItemId(link.getItemId().getUuidValue());
		}else if(ref.isURIReference()){
			IURIReference uriRef = (IURIReference) ref;
			linkDTO.setComment(uriRef.getComment());
			linkDTO.setUrl(uriRef.getURI().toString());
		}
		
		return linkDTO;
	}

	public IPagedSearchRestService.PagedSearchParamWrapper toPagedSearchParam(UUID queryFilterItemId) throws TeamRepositoryException {

		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// Builds a handle without a state id, so fetchItem reads the current state of the saved
		// query filter.
		IQueryFilterHandle queryFilterH = (IQueryFilterHandle) IQueryFilter.ITEM_TYPE.createItemHandle(queryFilterItemId, null);
		IQueryFilter queryFilter = (IQueryFilter)rSvc.fetchItem(queryFilterH, null);
		List<IFilterValue<?>> filterValues = queryFilter.getValues();
		IPagedSearchRestService.PagedSearchParamWrapper param = SavedQueryFiltersToParamsMapper.mapToPagedSearchParams(filterValues, log);
		return param;
	}

	/**
	 * Returns defaultValue when the text is not a valid integer, such as "12a" or null; for
	 * example, getIntValue("25", 10) gives 25 and getIntValue("x", 10) gives 10.
	 */
	protected int getIntValue(String textValue, int defaultValue){
		int val = defaultValue;
		try{
		val = Integer.valueOf(textValue).intValue();
		}catch(NumberFormatException ex){
			val = defaultValue;
		}
		return val;
	}

	protected String toTeamAreaUUID(IProcessAreaHandle handle) throws TeamRepositoryException {
		return ProcessUtil.toTeamAreaUUID(
				(IRepositoryItemService) getService(IRepositoryItemService.class), handle);
	}

	protected String[] getTeamAreaData(IProcessAreaHandle handle) throws TeamRepositoryException {
		return ProcessUtil.getTeamAreaData(
				(IRepositoryItemService) getService(IRepositoryItemService.class), handle);
	}

	/**
	 * Returns null, not an empty array, for null or empty input. Each entry maps one-to-one, so a
	 * blank name yields a null element in the array.
	 */
	protected IProcessAreaHandle[] getTeamAreasProcessHandles(String[] teamAreas, String projectArea) throws TeamRepositoryException {
		IProcessAreaHandle[] teamAreasHandles = null;

		if(teamAreas != null && teamAreas.length != 0){
			List<IProcessAreaHandle> teamAreaHandles = new ArrayList<IProcessAreaHandle>();

			for(String teamArea : teamAreas){
				IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(teamArea, projectArea);
				teamAreaHandles.add(teamAreaHandle);
			}

			teamAreasHandles = teamAreaHandles.toArray(new IProcessAreaHandle[teamAreaHandles.size()]);
		}
		return teamAreasHandles;
	}

	/**
	 * A null or empty name gives null. A name that is neither "Unassigned" nor a valid UUID makes
	 * UUID.valueOf fail.
	 */
	protected IProcessAreaHandle getTeamAreaProcessHandleOrUnassigned(String teamArea,
			String projectArea) throws TeamRepositoryException {
		IProcessAreaHandle teamAreaHandle = null;

		if(teamArea != null && !teamArea.equals("")){
			/*
			 * Special case for the Unassigned team area: a handle is built from
			 * the project area id instead of a team area id.
			 */
			if(teamArea.equalsIgnoreCase("Unassigned")) {
				// projectArea must be a UUID string here; the project area handle stands in for
				// the unassigned team area.
				UUID projectAreaUUID = UUID.valueOf(projectArea);
				teamAreaHandle = (IProcessAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaUUID, null);
			}
			else {
				teamAreaHandle = getTeamAreaProcessAreaHandle(UUID.valueOf(teamArea));
			}
		}

		return teamAreaHandle;
	}

	protected IProcessAreaHandle getTeamAreaProcessAreaHandle(UUID teamArea) throws TeamRepositoryException {
		if(teamArea == null){
			return null;
		}
		ProcessContextParameterWrapper params = new ProcessContextParameterWrapper();
		params.teamArea = teamArea.getUuidValue();
		return ProcessUtil.getProcessContextHandle(params);
	}
	/**
	 * Avoids a repository fetch when the handle already holds full state, in which case the handle
	 * itself is the item.
	 */
	protected IItem getFullState(IItemHandle handle) throws TeamRepositoryException {
		IItem item = null;
		if(!handle.hasFullState()){
			item = (IItem) getItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		}
		else{
			item = (IItem) handle;
		}
		return item;
	}

	protected IContributor getOwnerByHandleOrUnnasignedWhenNull(IContributorHandle ownerHandle) throws TeamRepositoryException {

		// A missing owner is resolved to the default null contributor, so callers always get a
		// contributor object back.
		if(ownerHandle==null){

			ownerHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID, null);
		}

		return (IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(ownerHandle, null);
	}

	protected void addLinksFromItemToURI(IItemHandle handle, JSONArray uriJson, String linkType) throws TeamRepositoryException{
			// Each entry reads "uri", falling back to "url", and "summary", falling back to
			// "title". An entry lacking both keys of a pair throws a NullPointerException. An
			// entry with a malformed URI is logged and skipped while the others are still saved.
			if(uriJson != null && uriJson.size() > 0){
				for (Object object : uriJson) {
					JSONObject link = (JSONObject)object;
					String uri = link.get("uri") != null ? link.get("uri").toString() : link.get("url").toString();
					String summary = link.get("summary") != null ? link.get("summary").toString() : link.get("title").toString();
					ILinkService linkService = (ILinkService) getService(ILinkService.class);
					ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
					IURIReference target = null;
					try {
						target = (IURIReference) linkServiceLibrary.referenceFactory().createReferenceFromURI(new URI(uri), summary);
					} catch (URISyntaxException e) {
						log.error("Could not create URI reference for "+uri+" because of malformed syntax");
						continue;
					}
					IItemReference source = IReferenceFactory.INSTANCE
					.createReferenceToItem(handle, "");
					ILink newLink = ILinkFactory.INSTANCE.createLink(linkType, source, target);
					// Links are saved inside the current transaction, so a later failure in the
					// same transaction undoes them.
					linkService.saveAuditableLinkInTxn(newLink);
				}
			}

	}

	/**
	 * Returns false when the option, its value or the named key is missing. Any text other than
	 * "true", ignoring case, also gives false.
	 */
	protected boolean getProjectPreferenceValue(IOptionRestService optSvc, UUID projectAreaUUID, String category, String preferenceStr) throws TeamRepositoryException
	{
		boolean rtn = false;

		IOptionRestService.GetOptionParameters optParams = new IOptionRestService.GetOptionParameters();
		optParams.projectAreaItemId = projectAreaUUID;
		optParams.category = category;;

		IOption opt = optSvc.getProjectOption(optParams);

		if(opt != null) {
			String jsonPrefValue = opt.getValue();
			if(jsonPrefValue!=null && jsonPrefValue.length()>0) {
				JSONObject prefJSONArray = JSONUtil.toJSONObject(jsonPrefValue);
				Object preference = prefJSONArray.get(preferenceStr);
				if (preference != null){
					rtn = Boolean.valueOf(preference.toString());
				}
			}
		}

		return rtn;
	}

	protected ESignatureRecord createESignatureRecord(ApprovalESignatureRecordsInfo eSignRecordinfo) {
		return createESignatureRecord(eSignRecordinfo.getEsignAction(), eSignRecordinfo.getEsignComment(), eSignRecordinfo.getEsignReason(),
				eSignRecordinfo.getSigned());
	}


	/**
	 * Passing -1 makes the record take the current time as the signing time.
	 */
	protected ESignatureRecord createESignatureRecord(String action, String esignComment, String esignInfo) {
		return createESignatureRecord(action, esignComment, esignInfo, -1);
	}

	protected ESignatureRecord createESignatureRecord(String action, String esignComment, String esignInfo, long signed) {
		ESignatureRecord eSignRecord = (ESignatureRecord) ESignatureRecord.HELPER_TYPE.createHelper();
		// Any negative value other than -1 is kept as-is. Only -1 or lower defaults to now, since
		// the test is signed > -1; for example, signed = 0 is kept as the epoch.
		signed = signed > -1 ? signed : System.currentTimeMillis();
		eSignRecord.setSigned(new Timestamp(signed));

		// The signer is always the authenticated contributor, never taken from the input.
		eSignRecord.setSigner(getAuthenticatedContributor());

		eSignRecord.setAction(action);
		eSignRecord.setComment(esignComment);
		eSignRecord.setReason(esignInfo);
		return eSignRecord;
	}

}
