package com.ibm.rqm.oslc.service.proxy;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PropertyNotFoundException;
import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.RepositoryUtils;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.common.internal.rest.dto.CalmRequirementInfoDTO;
import com.ibm.rqm.oslc.common.internal.rest.dto.OslcResourceDTO;
import com.ibm.rqm.oslc.common.internal.rest.dto.RequirementCollectionDTO;
import com.ibm.rqm.oslc.common.internal.rest.dto.RequirementReconcileResultDTO;
import com.ibm.rqm.oslc.common.internal.rest.dto.RestFactory;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.requirement.common.ICalmRequirement;
import com.ibm.rqm.requirement.common.ICalmRequirementCollection;
import com.ibm.rqm.requirement.common.ICalmRequirementCollectionHandle;
import com.ibm.rqm.requirement.common.ICalmRequirementHandle;
import com.ibm.rqm.requirement.common.service.ICalmRequirementCollectionService;
import com.ibm.rqm.requirement.common.service.IRequirementService;
import com.ibm.rqm.requirement.common.service.rest.ICalmRequirementRestService;
import com.ibm.rqm.requirement.common.web.rest.dto.CalmReqtINChildTPsDTO;
import com.ibm.rqm.requirement.common.web.rest.dto.TestPlanItemDTO;
import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.HttpHeaders;
import com.ibm.team.calm.foundation.common.IHttpClient;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.logging.Log;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RequirementReconciliationRestService extends RequirementServiceProviderProxyRestService implements IRequirementReconciliationRestService, IOslcConstants {
	
	private static final Class<RequirementReconciliationRestService> CLAZZ = RequirementReconciliationRestService.class;
	private static ITracer logger;
	
	// Section ID for Requirement-Collection link section in test plan 
	private static final String SECTION_ID_PLAN_REQUIREMENT_COLLECTION = "com.ibm.rqm.defects.web.RmColLinks";
	//content element between test plan and requirement collection 
	public static final String ELEMENT_COLLECTION = "uri";
	public static final String ELEMENT_MODIFIED_TIME = "lastSync";
	
	// Elements in filter query
	private static final String RM_FILTER_TAG_LOCATION = "location";
	private static final String RDF_RESOURCE = "rdf:resource";
	
	//page of the query
	protected static final String PAGE_SIZE_PROPERTY = "pageSize";
	private static int QUERY_PAGE_SISE = 100;
	
	private static Log log;
	
	/**
	 * QUERY_PAGE_SISE and log are static but set per activation, so every instance shares the
	 * latest configured values.
	 */
	@Override
	public void activate() {
		super.activate();
		this.log = getLog();
		this.QUERY_PAGE_SISE = getIntegerConfigProperty(PAGE_SIZE_PROPERTY);
	}
	
	@Override
	protected void deactivate() {
		if(this.log!=null) {
			this.log = null;
		}
		super.deactivate();
	}
	
	protected void configurationChanged() {
		this.QUERY_PAGE_SISE = getIntegerConfigProperty(PAGE_SIZE_PROPERTY);
	}

	@Override
	public RequirementReconcileResultDTO[] getReconcilationResultByCollections(
			ParametersReconcileCalmRequirementCollections params)
					throws TeamRepositoryException {
		
		if (logger != null)	{
			logger.trace(CLAZZ, "getReconcilationResultByCollections", Util.paramsToString(params.reqCollectionURIs,params.vtpItemId,params.processArea));
		}
		
		IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IVersionedTestPlanHandle vtpHdl = (IVersionedTestPlanHandle)getItemHandle(IVersionedTestPlan.ITEM_TYPE, params.vtpItemId);
		
		//fetch the test plan
		IVersionedTestPlan vtestPlan = (IVersionedTestPlan)repoService.fetchItem(vtpHdl, IRepositoryItemService.COMPLETE);
			
		// dto for new, deleted, removed, updated, and other collections
		List<RequirementReconcileResultDTO> dtos = new ArrayList<RequirementReconcileResultDTO>(){};
			
		//fetch requirement from remote collections
		ReqInfoStatusInCollection infos = getReqsInCollectionFromRMProvider(params.reqCollectionURIs, params.gcConfigValue, this.getProjectAreaHandle(params.processArea));
		List<ReqInfo> lastestReqs = infos.reqInfoList;
		List<ReqColInfo> unReachedColList = infos.unReachableColList;
		
		//update Calm requirement Collection  with requirements
		HashMap<String,List> reqAndColMap = infos.colUriAndReqsMap;
		
		//get all reachable collections
		String[] availableCols = getActiveCollections(params.reqCollectionURIs, unReachedColList);
		
		//requirement list that exists in test plan
		List<IItem> existingReqs = new ArrayList<IItem>();
		IRequirementService reqService = (IRequirementService)getService(IRequirementService.class);

 		List extReqHdls = reqService.getCalmRequirementsInTestPlan(vtestPlan);
		existingReqs = this.fetchItems(extReqHdls, repoService);
		
		for(String colUri : params.reqCollectionURIs){
			
			try {
			// Runs before the result DTOs are built, so collection items exist and hold the plan's
			// linked requirements when removed and deleted ones are looked up.
			this.updatCollectionModelFroLinkedRequirements(colUri,existingReqs, reqAndColMap.get(colUri),vtestPlan);
			}catch(TeamRepositoryException e){
			// A failure for one collection is logged and the loop goes on, so the other
			// collections are still synced before the reconcile results are built.
			log.warn("Fail to update calmRequirement Collection due to " +e.getMessage());
		}
		}
			
		
		//get new requirements
		dtos.add(this.getNewRequirements(availableCols, params.processArea, vtestPlan, lastestReqs, existingReqs, params.gcConfigValue));
		//get Updated requirements
		dtos.add(this.getUpdatedRequirements(availableCols, params.processArea, vtestPlan,infos,existingReqs, params.gcConfigValue)); 
		
		// Element 0 is removed and element 1 is deleted; getUnplannedRequirements relies on this
		// order.
		RequirementReconcileResultDTO[] dtoRMDel = this.getRemovedAndDeletedRequirements(availableCols, params.processArea, vtestPlan, lastestReqs, params.gcConfigValue);
		dtos.add(dtoRMDel[0]);//get removed requirements
		dtos.add(dtoRMDel[1]);//get deleted requirements
		
		//get unplanned requirements
		dtos.add(this.getUnplannedRequirements(availableCols, params.processArea, vtestPlan, lastestReqs, existingReqs,dtoRMDel[0],dtoRMDel[1], params.gcConfigValue));
		// The "others" entry is added only when some collection could not be reached, so the array
		// has 5 or 6 entries.
		if (unReachedColList != null && unReachedColList.size()>0){
			dtos.add(this.getOtherRequirements(unReachedColList, params.processArea, vtestPlan, params.gcConfigValue));
		}
		
		if (logger != null)	{
			logger.trace(CLAZZ, "getReconcilationResultByCollections", Util.paramsToString(params.reqCollectionURIs,params.vtpItemId,params.processArea));
		}
		
		return dtos.toArray(new RequirementReconcileResultDTO[dtos.size()]);
		
	}

	@Override
	public CalmRequirementInfoDTO[] getRequirementsInCollections(
			ParametersGetRequirementsInCollection params) throws TeamRepositoryException {
		
		if (logger != null)	{
			logger.trace(CLAZZ, "getRequirementsInCollections", Util.paramsToString(params.reqCollectionURIs,params.processArea));
		}
		List<CalmRequirementInfoDTO> dtos = new ArrayList<CalmRequirementInfoDTO>();
		if(params.reqCollectionURIs != null && params.reqCollectionURIs.length>0){
			for(String reqColUri : params.reqCollectionURIs){
				//get requirements titles from requirement collection.
				List<CalmRequirementInfoDTO> infoDTOs = this.getTitlesOfRequirementsInCollection(reqColUri, params.gcConfigValue, this.getProjectAreaHandle(params.processArea));
				dtos.addAll(infoDTOs);
			}
		}
		if (logger != null)	{
			logger.trace(CLAZZ, "getRequirementsInCollections", Util.paramsToString(params.reqCollectionURIs,params.processArea));
		}
		return dtos.toArray(new CalmRequirementInfoDTO[dtos.size()]);
	}

	/**get all updated requirement is Calm module
	 * @param reqColUris
	 * @param processAreaItemId
	 * @param vtestPlan
	 * @param infos
	 * @param existingReqs
	 * @param gcConfigValue 
	 * @return
	 */
	RequirementReconcileResultDTO getUpdatedRequirements(String[] reqColUris, String processAreaItemId,
			IVersionedTestPlan vtestPlan, ReqInfoStatusInCollection infos,List<IItem> existingReqs, String gcConfigValue) {
		if (logger != null)	{
			logger.trace(CLAZZ, "getUpdatedRequirements", Util.paramsToString(reqColUris,processAreaItemId,vtestPlan,existingReqs));
		}
		//hashmap for each reachable requirement collection
		HashMap<String, List> updateList = new HashMap<String, List>();
		
		ICalmRequirementRestService calmservice = (ICalmRequirementRestService)getService(ICalmRequirementRestService.class);
		HashMap<String, String> map = this.getLastModifiedTimeForCollections(vtestPlan);
		
		HashMap<String,List> reqAndColMap = infos.colUriAndReqsMap;
		
		for(String reqColUri : reqColUris) {
			String lastModifiedTime = map.get(reqColUri);
			// latestReqs is null for a collection whose content was not read; such a collection
			// is skipped.
			List<String> latestReqs = reqAndColMap.get(reqColUri);
			if (latestReqs == null) {
				continue;
			}
			List<String> storedList = new ArrayList<String>();

			//get rid of the requirement which have been removed or deleted in RM module.
			for(IItem existingReq : existingReqs) {
				String uri = ((ICalmRequirement)existingReq).getCalmLink();
				for(String reqUri : latestReqs) {
					if (reqUri.equals(uri)){
						storedList.add(reqUri);
						break;
					}
				}
			}
			//if there is no calm requirement stored in current collection, just continue.
			if(storedList.size() == 0){
				continue;
			}
			
			List<Resource> resources = new ArrayList<Resource>();
			
			// With no stored lastSync for this collection, the earliest modified time of the
			// linked requirements stands in; if that lookup fails, lastModifiedTime stays null and
			// the literal "null" ends up in the filter or query URL.
			if (lastModifiedTime==null || lastModifiedTime.equals("")){
				/*
				 * If there is no last modified time, use the last modified time of the oldest synced requirements in current collection
				 * */
				ICalmRequirementRestService.ParametersBatchGetCalmReqtInfoByURI params = new ICalmRequirementRestService.ParametersBatchGetCalmReqtInfoByURI();
				params.reqURIs = storedList.toArray(new String[storedList.size()]);
				params.processArea = processAreaItemId;
				try{
					Date earliest = calmservice.postEarliestModifiedTimeForCollection(params);
					lastModifiedTime = this.formatTimeRFC3339(earliest);
				}catch(TeamRepositoryException e){
				}
			}
			
			// looking for filter base uri for RRC
			try {
				String providerUri = getRequirementServiceProvider(reqColUri, gcConfigValue, getProjectAreaHandle(processAreaItemId));
				IHttpClient httpClient = ((IGlobalConfigAwareHttpService)getService(IGlobalConfigAwareHttpService.class)).getGCAwareHttpClient(true, gcConfigValue, getProjectAreaHandle(processAreaItemId));
				QueryAndFilterServices services = findQueryAndFilterServices(providerUri, null, "http://open-services.net/ns/rm#Requirement", httpClient);
				if (services.filterBaseUri != null) {
					// Find out the Requirements from Requirement Collection that were modified after certain time
					String filterUrl = services.filterBaseUri + "?collection=" + reqColUri + "&after=" + lastModifiedTime;
					if (log != null) {
						log.debug("Filter url" + filterUrl);
					}
					resources = runFilter("http://open-services.net/ns/rm#Requirement", filterUrl, httpClient, gcConfigValue, getProjectAreaHandle(processAreaItemId));
				}
				else {
					// Use query if filter is not available
					IServiceProviderProxyRestService.Query queryParams = new IServiceProviderProxyRestService.Query();
					queryParams.where = URLEncoder.encode("dcterms:modified>\"" + lastModifiedTime + "\"", "UTF-8");
					
					String queryUrl = buildOslcQueryUrl(services.queryBaseUri, queryParams);
					if (log != null) {
						log.debug("Query url" + queryUrl);
					}
					resources = runQuery("http://open-services.net/ns/rm#Requirement", queryUrl, httpClient);
					
				}
		    } catch (UnsupportedEncodingException e) {
		    	if (log != null) {
					log.warn("Can't encode for the URI" + e.getMessage());
				}
			}catch (TeamRepositoryException e) {
				//if requirement collection can't be reached just add error message for the collection, if the whole collection can'be accessed, just continue;
				if (log != null) {
					log.warn("Fail to query for the update requirement for Collection: " + reqColUri + e.getMessage());
				}
			}
			
			// convert resource to RequirementInRRCDTO
			OslcResourceDTOBuildManager dtoBuilder = getDtoBuilder();
			for (Resource resource : resources) {
				try{
					OslcResourceDTO dto = dtoBuilder.buildDTO(resource, "http://open-services.net/ns/rm#Requirement");
					// make sure the resolved uri is in the requirement link collections
					if (storedList.contains(dto.getUri()) && this.isUpdatedRequirement(dto.getUri(), processAreaItemId, gcConfigValue, this.getProjectAreaHandle(processAreaItemId))) {
						if(updateList.containsKey(dto.getUri())){
							updateList.get(dto.getUri()).add(reqColUri);
						}else{
							List<String> colList = new ArrayList<String>(){};
							colList.add(reqColUri);
							updateList.put(dto.getUri(), (List) colList);
						}
					}
				}catch (TeamRepositoryException e) {
					//if requirement collection can't be reached just add error message for the collection, if the whole collection can'be accessed, just continue;
					if (log != null) {
						log.warn("Fail to get the updated requirement for Collection: " + reqColUri + e.getMessage());
					}
				}
			}
			
		}//end for
		
		RequirementReconcileResultDTO dto = this.toRequirementReconcileResultDTO(updateList,processAreaItemId,(IVersionedTestPlanHandle)vtestPlan.getItemHandle(),"modified",true,gcConfigValue);
		if (logger != null)	{
			logger.trace(CLAZZ, "getUpdatedRequirements", Util.paramsToString(reqColUris,processAreaItemId,vtestPlan,existingReqs));
		}
		return dto;
	}

	/**remove unreachable requirement collections
	 * @param reqColURIs
	 * @param unReachedColList
	 * @return
	 */
	String[] getActiveCollections(String[] reqColURIs,List<ReqColInfo> unReachedColList) {
		if (logger != null)	{
			logger.trace(CLAZZ, "getActiveCollections", Util.paramsToString(reqColURIs,unReachedColList));
		}
		
		List<String> activeColList = new ArrayList<String>();
		if (unReachedColList != null && unReachedColList.size() != 0){
			List<String> unReachedUriList = new ArrayList<String>();
			
			for(Iterator<ReqColInfo> iter = unReachedColList.iterator(); iter.hasNext();) {
				ReqColInfo colInfo = iter.next();
				unReachedUriList.add(colInfo.reqColUri);
				if (log != null) {
					log.info("Remote Requirement Collection can't be reached: " + colInfo);
				}
			}
			
			for(String uri : reqColURIs){
				if(!unReachedUriList.contains(uri)){
					activeColList.add(uri);
				}
			}
		}else{
			// With nothing unreachable, the caller's array itself is returned, not a copy.
			return reqColURIs;
		}
		
		if (logger != null)	{
			logger.trace(CLAZZ, "getActiveCollections", Util.paramsToString(reqColURIs,unReachedColList));
		}
		
		return activeColList.toArray(new String[activeColList.size()]);
	}

	/** 
	 * The Requirement collections that couldn't be reached.
	 * @param unReachedColList
	 * @param processAreaItemId
	 * @param vtestPlan
	 * @param gcConfigValue
	 * @return
	 */
	RequirementReconcileResultDTO getOtherRequirements(
			List<ReqColInfo> unReachedColList, String processAreaItemId,
			IVersionedTestPlan vtestPlan, String gcConfigValue) {
		if (logger != null)	{
			logger.trace(CLAZZ, "getOtherRequirements", Util.paramsToString(unReachedColList,processAreaItemId,vtestPlan));
		}
		
		HashMap<String, List> otherList = new HashMap<String, List>();
		List<ReqColInfo> colList = unReachedColList;
		//use "" as key due to requirements can't be accessed from remote collections
		otherList.put("", colList);
		RequirementReconcileResultDTO dto = this.toRequirementReconcileResultDTO(otherList,processAreaItemId,(IVersionedTestPlanHandle)vtestPlan.getItemHandle(),"others",false,gcConfigValue);
		
		if (logger != null)	{
			logger.trace(CLAZZ, "getOtherRequirements", Util.paramsToString(unReachedColList,processAreaItemId,vtestPlan));
		}
		
		return dto;
	}

	/**get new requirement and its collection information
	 * @param reqColUris
	 * @param processAreaItemId
	 * @param vtestPlan
	 * @param lastestReqs
	 * @param existingReqs 
	 * @param gcConfigValue 
	 * @return
	 */
	RequirementReconcileResultDTO getNewRequirements(
			String[] reqColUris, String processAreaItemId,
			IVersionedTestPlan vtestPlan, List<ReqInfo> lastestReqs, List<IItem> existingReqs, String gcConfigValue) {
		if (logger != null)	{
			logger.trace(CLAZZ, "getNewRequirements", Util.paramsToString(reqColUris,processAreaItemId,vtestPlan,lastestReqs,existingReqs));
		}
		
		// all new requirements will be stored in newList
		HashMap<String, List> newList = new HashMap<String, List>();
		
		for(ReqInfo reqInfo : lastestReqs) {
			boolean isNew = true;
					
			List<String> colList = reqInfo.collection;
			for(IItem existingReq : existingReqs) {
				//get requirement URL
				String uri = ((ICalmRequirement)existingReq).getCalmLink();
				//If this is the same Requirement as the one got from collection,jump out of the loop 
				// and check next requirement. 
				if (reqInfo.reqUri.equals(uri)) {
					isNew = false;
					break;
				}
				
			}
			// Set the calmRequirement as new only after it fails to match all requirements in test plan, and initialize the collection list. 
			if (isNew) {
				if (log != null) {
					for (String colUri : colList) {
						log.debug("Requirement: " + reqInfo.reqUri + " have not covered requirement in " + colUri);
					}
					
				}
				
				newList.put(reqInfo.reqUri, colList);
			}
		}
		
		RequirementReconcileResultDTO dto = this.toRequirementReconcileResultDTO(newList,processAreaItemId,(IVersionedTestPlanHandle)vtestPlan.getItemHandle(),"new",true,gcConfigValue);
		if (logger != null)	{
			logger.trace(CLAZZ, "getNewRequirements", Util.paramsToString(reqColUris,processAreaItemId,vtestPlan,lastestReqs,existingReqs));
		}
		return dto;
	}

	/**get unplanned requirements
	 * @param reqColUris
	 * @param processAreaItemId
	 * @param vtestPlan
	 * @param lastestReqs
	 * @param existingReqs
	 * @param gcConfigValue 
	 * @return
	 */
	RequirementReconcileResultDTO getUnplannedRequirements(
			String[] reqColUris, String processAreaItemId,
			IVersionedTestPlan vtestPlan, List<ReqInfo> lastestReqs, List<IItem> existingReqs, RequirementReconcileResultDTO rmDTO, RequirementReconcileResultDTO dltDTO, String gcConfigValue) {
		if (logger != null)	{
			logger.trace(CLAZZ, "getUnplannedRequirements", Util.paramsToString(reqColUris,processAreaItemId,vtestPlan,lastestReqs,existingReqs));
		}
		
		HashMap<String, List> unplannedList = new HashMap<String, List>();
		
		for(IItem existingReq : existingReqs) {
			boolean isUnpln = true;
			List<String> colList = new ArrayList<String>(){};
			//get requirement URL
			String uri = ((ICalmRequirement)existingReq).getCalmLink();
			for(ReqInfo reqInfo : lastestReqs) {
				if (reqInfo.reqUri.equals(uri)) {
					//if it can be found in the lastReqs, just mark as false and continue to check next requirement
					isUnpln = false;
					break;
				}					
			}
			
			// An unplanned requirement is tied to every reachable collection, because it is known
			// to be in none of them.
			if (isUnpln) {
					for(String uriTmp : reqColUris){
						colList.add(uriTmp);
					}
					unplannedList.put(uri, colList);
			}
		}
		
		// Requirements already reported as removed or deleted are taken out, so each requirement
		// appears in only one of these categories.
		if (rmDTO != null){
			for(Object infoDTO: rmDTO.getReqInfo()){
				String reqUri = ((CalmRequirementInfoDTO)infoDTO).getUri();
				if (unplannedList.containsKey(reqUri) ){
					unplannedList.remove(reqUri);
				}
			}
		}
		
		if (dltDTO != null){
			for(Object infoDTO: dltDTO.getReqInfo()){
				String reqUri = ((CalmRequirementInfoDTO)infoDTO).getUri();
				if (unplannedList.containsKey(reqUri) ){
					unplannedList.remove(reqUri);
				}
			}
		}
		
		if (logger != null)	{
			logger.trace(CLAZZ, "getUnplannedRequirements", Util.paramsToString(reqColUris,processAreaItemId,vtestPlan,lastestReqs,existingReqs));
		}
		return this.toRequirementReconcileResultDTO(unplannedList,processAreaItemId,(IVersionedTestPlanHandle)vtestPlan.getItemHandle(),"unplanned",false,gcConfigValue);
	}

	
	/**get deleted and removed requirements
	 * @param reqColUris
	 * @param processAreaItemId
	 * @param vtestPlan
	 * @param lastestReqs
	 * @param gcConfigValue 
	 * @return
	 */
	RequirementReconcileResultDTO[] getRemovedAndDeletedRequirements(
			String[] reqColUris, String processAreaItemId,
			IVersionedTestPlan vtestPlan, List<ReqInfo> lastestReqs, String gcConfigValue) {
		if (logger != null)	{
			logger.trace(CLAZZ, "getRemovedAndDeletedRequirements", Util.paramsToString(reqColUris,processAreaItemId,vtestPlan,lastestReqs));
		}
		IRepositoryItemService repoService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		//deleted requirements are calmRequirement instances which can't be found from RM
		HashMap<String, List> removedList = new HashMap<String, List>();
		HashMap<String, List> deletedList = new HashMap<String, List>();
		RequirementReconcileResultDTO[] dtos = new RequirementReconcileResultDTO[2];
		
		//requirement link
		IProjectAreaHandle projAreaH = this.getProjectAreaHandle(processAreaItemId);
		List<String> reqUrlList = new ArrayList<String>();
		//stored all latest requirements in RM into the List
		for(Iterator<ReqInfo> iter = lastestReqs.iterator(); iter.hasNext();) {
			ReqInfo info = iter.next();
			reqUrlList.add(info.reqUri);
		}
		
		//for each requirement collection which can be reached, look for removed requirements.
		for (int i=0;i<reqColUris.length;i++) {
			String uri = reqColUris[i];
			ICalmRequirementCollectionHandle calmReqCol = null;
			try{
				ICalmRequirementCollectionService colService = (ICalmRequirementCollectionService) getService(ICalmRequirementCollectionService.class);
				calmReqCol = colService.findCalmRequirementCollectionForTestPlan((IVersionedTestPlanHandle) vtestPlan.getItemHandle(), uri);
			}catch (TeamRepositoryException e1) {
				if (log != null) {
					log.warn("The calmRequirementCollection model is not found from: " + uri+ "in TestPlan: " +
							vtestPlan.getName() + vtestPlan.getItemId());
				}
			}
			if(calmReqCol == null){
				if (log != null) {
					log.info("The calmRequirementCollection model is not created for: " + uri+ "in TestPlan: " +
							vtestPlan.getName() + vtestPlan.getItemId());
				}
			}else{
			try{
				ICalmRequirementCollection collection = (ICalmRequirementCollection) repoService.fetchItem(calmReqCol, IRepositoryItemService.COMPLETE);

				// fetch requirements linked with Requirement Collection with Calm model.
				List calmReqs = ((ICalmRequirementCollectionService)getService(ICalmRequirementCollectionService.class)).getRequirementsLinkedWithTestCaseInCollection(collection, (IVersionedTestPlan)vtestPlan);
				
				Iterator calmIter = calmReqs.iterator();
				
				while(calmIter.hasNext()) {
					//for current requirement in calmRequirementCollection model, check if it can be found in the requirement collection from
					//remote provider
					ICalmRequirementHandle calmReqHandle = (ICalmRequirementHandle) calmIter.next();
					
					//calmRequirementHandle stored the requirement link, fetch the calmRequirement with the link
					ICalmRequirement calmReq =(ICalmRequirement) repoService.fetchItem(calmReqHandle, IRepositoryItemService.COMPLETE);
					String reqUri = calmReq.getCalmLink();
					
					// reqUrlList holds requirements from all reachable collections, so a
					// requirement moved to another reachable collection is not reported as removed
					// from this one.
					if(!reqUrlList.contains(reqUri)) {
						// A requirement missing from every reachable collection is sorted by a
						// live GET: still resolvable means removed from the collection, gone means
						// deleted in RM.
						if(!this.isReqGone(reqUri,gcConfigValue,projAreaH)) {
							if (log != null) {
								log.debug("requirement: " + reqUri + " has been removed from Requirement Collection: " + uri);
							}
							if(removedList.containsKey(reqUri)) {
								// Each removed or deleted entry holds collection items rather than
								// URI strings; toRequirementReconcileResultDTO reads the URI and
								// item id straight from them.
								removedList.get(reqUri).add((Object)collection);
							}else{
								List<ICalmRequirementCollection> colList = new ArrayList<ICalmRequirementCollection>(){};
								colList.add(collection);
								removedList.put(reqUri, colList);
						
							}
						}else {
							if (log != null) {
								log.debug("requirement: " + reqUri + " has been deleted from Requirement Collection: " + uri);
							}
							if(deletedList.containsKey(reqUri)) {
								deletedList.get(reqUri).add((Object)collection);
							}else {
								List<ICalmRequirementCollection> colList = new ArrayList<ICalmRequirementCollection>(){};
								colList.add(collection);
								deletedList.put(reqUri, colList);
							
							}
						}
					}
				}
			}catch(TeamRepositoryException e1){
				if (log != null) {
					log.warn("Can't be able to analysis removed and deleted requiremets due to  " + e1.getMessage());
				}
			}
			}
		}
		dtos[0] = this.toRequirementReconcileResultDTO(removedList,processAreaItemId,(IVersionedTestPlanHandle)vtestPlan.getItemHandle(),"removed",false,gcConfigValue);
		dtos[1] = this.toRequirementReconcileResultDTO(deletedList,processAreaItemId,(IVersionedTestPlanHandle)vtestPlan.getItemHandle(),"deleted",false,gcConfigValue);
		if (logger != null)	{
			logger.trace(CLAZZ, "getRemovedAndDeletedRequirements", Util.paramsToString(reqColUris,processAreaItemId,vtestPlan,lastestReqs));
		}
		
		return dtos;
	}

	boolean isReqGone (String reqUri, String gcConfigValue, IProjectAreaHandle paH) {
		String methodName="isReqGone";
		
		if (logger != null)	{
			logger.trace(CLAZZ, methodName, Util.paramsToString(reqUri));
		}
		
		IHttpClient httpClient = ((IGlobalConfigAwareHttpService)this.getService(IGlobalConfigAwareHttpService.class)).getGCAwareHttpClient(true, gcConfigValue, paH);
		try{
		IHttpClient.IResponse response = httpClient.performGet(reqUri, getOLSCV2Header());
		
		// 404 and 410 both count as gone, so the requirement is reported as deleted; any other
		// status, or any other failure, returns false and the requirement is reported as removed
		// from the collection.
		if (response.getStatusCode()==410 || response.getStatusCode()==404){ 
			// HTTP 410 HTTP GONE
			// HTTP 404 NOT FOUND
			return true;
		}else{
			if(logger != null) {
				logger.error(CLAZZ, methodName, response.getException(), "FAILED_GET_REQUIREMENT_ERROR", new Object[] {reqUri, response.getStatusCode()});
			}
		}
		} catch (IHttpClient.HttpAccessException e) {
			// The HTTP client may report 404 or 410 by throwing instead of returning a response,
			// so the same statuses are checked on the exception.
			if(e.getResponse() != null && (e.getResponse().getStatusCode() == 404 || e.getResponse().getStatusCode() == 410))
				return true;
		} catch(Exception e){
			if(logger != null) {
				logger.error(CLAZZ, methodName, e, "FAILED_GET_REQUIREMENT_ERROR", new Object[] {reqUri, null});
			}		
		}
		if (logger != null)	{
			logger.trace(CLAZZ, methodName, Util.paramsToString(reqUri));
		}
		return false;
	}

	/**Build RequirementReconcileResultDTO from a HashMap
	 * @param reqInList
	 * @param processAreaItemId
	 * @param vtpHdl
	 * @param gcConfigValue 
	 * @return
	 */
	RequirementReconcileResultDTO toRequirementReconcileResultDTO(HashMap<String,List> reqInList, String processAreaItemId, IVersionedTestPlanHandle vtpHdl, String status,boolean isOnlyTcInTp, String gcConfigValue){
		
		if (logger != null)	{
			logger.trace(CLAZZ, "toRequirementReconcileResultDTO", Util.paramsToString(reqInList,processAreaItemId,vtpHdl,status,isOnlyTcInTp));
		}
		
		ICalmRequirementCollectionService colService = (ICalmRequirementCollectionService)getService(ICalmRequirementCollectionService.class);
		ITestCaseRestService tcRestService = (ITestCaseRestService)getService(ITestCaseRestService.class);
		
		ICalmRequirementRestService reqRestServ = (ICalmRequirementRestService)getService(ICalmRequirementRestService.class);
		ITestPlanRestService tpRestServ = (ITestPlanRestService)getService(ITestPlanRestService.class);
		IRepositoryItemService repoService=(IRepositoryItemService) getService(IRepositoryItemService.class);
		
		RequirementReconcileResultDTO itemDTO = RestFactory.eINSTANCE.createRequirementReconcileResultDTO();
		itemDTO.setStatus(status);
		
		Set<String> keys = reqInList.keySet();
		if(keys.size() > 0) {
			List<ICalmRequirementCollection> reqColList = null;
			HashMap<String, ArrayList<TestPlanDTO>> childTestPlansByUri = new HashMap<String, ArrayList<TestPlanDTO>>();
			TestCaseSummaryDTO[] testcaseInPlanDTO = null;
			
			// The new and modified statuses list child test plans and every test case linked to
			// the requirement; the others list only this plan's test cases that validate it.
			if(isOnlyTcInTp){
				//get all childTestPlan information that linked with all requirements
				ICalmRequirementRestService.ParametersBatchGetCalmReqtInfoByURI params = new ICalmRequirementRestService.ParametersBatchGetCalmReqtInfoByURI();
				params.processArea = processAreaItemId;
				String[] uriArray = new String[keys.size()];
				params.reqURIs = keys.toArray(new String[keys.size()]);
				params.testPlanItemId = vtpHdl.getItemId().getUuidValue();
				
				try {
					CalmReqtINChildTPsDTO[] dtos = reqRestServ.postCalmReqtRelatedChildTPsByURIs(params);
					if (null != dtos) {
						//handle dto one by one
						for (CalmReqtINChildTPsDTO dto : dtos) {
							//build Handle array
							ArrayList<IVersionedTestPlanHandle> vtpHandles = new ArrayList<IVersionedTestPlanHandle>();
							for (Object planDTO : dto.getTestplanDTO()) {
								UUID vtpID = UUID.valueOf(((TestPlanItemDTO)planDTO).getItemID());
						        IVersionedTestPlanHandle vtpHandle = (IVersionedTestPlanHandle)IVersionedTestPlan.ITEM_TYPE.createItemHandle(vtpID, null);
						        vtpHandles.add(vtpHandle);
							}
							// fetch child test plans for each dto
							IItem[] vchildTestPlans = repoService.fetchItems(vtpHandles.toArray(new IVersionedTestPlanHandle[vtpHandles.size()]),null);
							//build test plan dtos
							ArrayList<TestPlanDTO> childPlanDTOs = new ArrayList<TestPlanDTO>();
							if (null != vchildTestPlans && vchildTestPlans.length > 0) {
								for (IItem vchildTestPlan : vchildTestPlans) {
									childPlanDTOs.add(tpRestServ.toMinimalDTO((IVersionedTestPlan)vchildTestPlan));
								}
							}
							//set to map for usage in later
							childTestPlansByUri.put(dto.getUri(), childPlanDTOs);
						}
					}
				}catch (TeamRepositoryException e) {
					if (log != null) {
						log.warn("Exception when getting child test plans which are linked with requirements from the childern plan of test plan" + vtpHdl.getItemId());
					}
				}
			}else{
				//get related test cases within plan.
				ITestCaseRestService.ParamsGetTestPlanTestCases params = new ITestCaseRestService.ParamsGetTestPlanTestCases();
				params.versionedTestPlanItemId = vtpHdl.getItemId().getUuidValue();
				params.minimal = true;
				try{
				testcaseInPlanDTO = tcRestService.getTestPlanTestCasesDTO(params);
				}catch(TeamRepositoryException e){
					if (log != null){
						log.warn("Fail to fetch test case from plan:" + e.getMessage());
					}
				}
			}
			
				//get collectionDTO from test plan
				try{
					ICalmRequirementCollectionHandle[] colItems = colService.findCalmRequirementCollectionsForTestPlan(vtpHdl);
					// If the fetch fails, reqColList stays null and findCollectionInList returns
					// null, so the collection DTOs carry no item id.
					reqColList = this.batchRetrieveReqCollectionItems(colItems);
				}catch (TeamRepositoryException e) {
					if (log != null) {
						log.warn("Exception when finding CalmRequirementCollections by test plan" + vtpHdl.getItemId());
					}
				}

				for(String key : keys) {
					CalmRequirementInfoDTO infoDTO = RestFactory.eINSTANCE.createCalmRequirementInfoDTO();
					infoDTO.setUri(key);
					// if the requirement is new requirement its title(label) may  not be fetched.
					if(status.equals("new")){
						infoDTO.setLabel(key);
						}
					// List of collection DTO
					List collectionList = reqInList.get(key);
					//add each Collection into infoDTO
					for(Object col : collectionList) {
						RequirementCollectionDTO colDTO = RestFactory.eINSTANCE.createRequirementCollectionDTO();
						
						// The lists hold three element types: URI strings for new, updated and
						// unplanned, collection items for removed and deleted, and ReqColInfo for
						// unreachable collections.
						if(col instanceof String) {
							colDTO.setUri((String)col);
							ICalmRequirementCollection reqColl = findCollectionInList(reqColList, (String)col);
							if(reqColl != null){
								colDTO.setItemId(reqColl.getItemId().getUuidValue());
							}
						}else if(col instanceof ICalmRequirementCollection) {
							colDTO.setUri(((ICalmRequirementCollection)col).getCalmLink());
							colDTO.setItemId(((ICalmRequirementCollection)col).getItemId().getUuidValue());
						}else if (col instanceof ReqColInfo) {
							colDTO.setUri(((ReqColInfo)col).reqColUri);
							colDTO.setErrorMessage(((ReqColInfo)col).errMessage);
							colDTO.setLabel(((ReqColInfo)col).label);
							ICalmRequirementCollection reqColl = findCollectionInList(reqColList, ((ReqColInfo)col).reqColUri);
							if(reqColl != null){
								colDTO.setItemId(reqColl.getItemId().getUuidValue());
							}
						}
						// Every branch attaches its colDTO to the requirement.
						infoDTO.getRequirementCollection().add(colDTO);
					}
						// This block runs once per requirement, after the collection loop.
						if(isOnlyTcInTp){
							//set child test plans into infoDTO
							ArrayList<TestPlanDTO> childTestPlans = childTestPlansByUri.get(key);
							if (null != childTestPlans && childTestPlans.size() > 0) {
								for (TestPlanDTO planDTO : childTestPlans) {
									infoDTO.getChildTestPlan().add(planDTO);
								}
							}			
							ITestCaseRestService.ParamsGetRequirementTestCases getTCParams = new ITestCaseRestService.ParamsGetRequirementTestCases();
							getTCParams.processArea = UUID.valueOf(processAreaItemId);
							getTCParams.requirementUri = key;
							try { 
								TestCaseSummaryDTO[] testcaseDTO = tcRestService.getRequirementTestCasesDTO(getTCParams);
								if (null != testcaseDTO) {
									infoDTO.getLinkedTestCase().addAll(Arrays.asList(testcaseDTO));
								}
							}catch (TeamRepositoryException e) {
								if (log != null) {
									log.warn("Exception when getting the test cases which are linked with requirement: " + key);
								}
							}
						}else{
							//put test cases which linked with requirements into infoDTO
							if (null != testcaseInPlanDTO && testcaseInPlanDTO.length > 0) {
								try {
									//fetch test cases within plan which are linked with requirement with current uri ,and set info into infoDTO
									List<ILink> links = this.getTestCaseReqLinks(key);
									List<IVersionedTestCaseHandle> caseHandles = new ArrayList<IVersionedTestCaseHandle>(); 
									//resolve
									for(ILink link : links){
										IVersionedTestCaseHandle vtcHandle =	(IVersionedTestCaseHandle)link.getSourceRef().resolve();
										caseHandles.add(vtcHandle);
									}
									for(TestCaseSummaryDTO dto :testcaseInPlanDTO){
										// Only test cases in this plan whose versioned item id
										// matches the source of a validatesRequirement link are
										// added.
										if(this.isTestCaseInList(caseHandles, UUID.valueOf(dto.getVersionableItemId()))){
											infoDTO.getLinkedTestCase().add(dto);
										}
									}
								}catch (TeamRepositoryException e) {
									if (log != null) {
										log.warn("Fail to resolve the linked test case from requirment:" + key + e.getMessage());
									}
								}
							}
						}
					itemDTO.getReqInfo().add(infoDTO);
				}
			}
		if (logger != null)	{
			logger.trace(CLAZZ, "toRequirementReconcileResultDTO", Util.paramsToString(reqInList,processAreaItemId,vtpHdl,status,isOnlyTcInTp));
		}
		
		return itemDTO;
	}

	List<ILink> getTestCaseReqLinks(String reqUri) throws TeamRepositoryException {
		if (logger != null)	{
			logger.trace(CLAZZ, "getTestCaseReqLinks", Util.paramsToString(reqUri));
		}
		
		ILinkService linkSvc = (ILinkService) this.getService(ILinkService.class);
		URI reqLink = URI.create(reqUri);
		List<ILink> links = Util.findLinksTo("com.ibm.rqm.planning.linktype.testcase.validatesRequirement", reqLink, (ILinkServiceLibrary) linkSvc
				.getServiceLibrary(ILinkServiceLibrary.class));
		if (logger != null)	{
			logger.trace(CLAZZ, "getTestCaseReqLinks", Util.paramsToString(reqUri));
		}
		return links;
	}
	
	boolean isTestCaseRelatedRequirement(List<ILink> links,UUID vtcId)throws TeamRepositoryException{
		
		if (logger != null)	{
			logger.trace(CLAZZ, "isTestCaseRelatedRequirement", Util.paramsToString(links,vtcId));
		}
		for(ILink link : links){
			IVersionedTestCaseHandle vtcHandle =	(IVersionedTestCaseHandle)link.getSourceRef().resolve();
			if(vtcHandle.getItemId().getUuidValue().equals(vtcId.getUuidValue())){
				return true;
			}
		}
		
		
		if (logger != null)	{
			logger.trace(CLAZZ, "isTestCaseRelatedRequirement", Util.paramsToString(links,vtcId));
		}
		return false;
	}

	boolean isTestCaseInList(List<IVersionedTestCaseHandle> caseHandlers,UUID vtcId)throws TeamRepositoryException{
		
		if (logger != null)	{
			logger.trace(CLAZZ, "isTestCaseInList", Util.paramsToString(caseHandlers,vtcId));
		}
		
		for(IVersionedTestCaseHandle vtcHandle: caseHandlers){
			if(vtcHandle.getItemId().getUuidValue().equals(vtcId.getUuidValue())){
				return true;
			}
		}
		
		if (logger != null)	{
			logger.trace(CLAZZ, "isTestCaseInList", Util.paramsToString(caseHandlers,vtcId));
		}
		return false;
	}
	
	//Build the Calm Requirment Collection from its handler
	private List<ICalmRequirementCollection> batchRetrieveReqCollectionItems(
			ICalmRequirementCollectionHandle[] list) throws TeamRepositoryException {
		IRepositoryItemService itemSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		ArrayList<ICalmRequirementCollection> colList = new ArrayList<ICalmRequirementCollection>();
		try {
			IItem[] items = itemSvc.fetchItems(list, IRepositoryItemService.COMPLETE);
			for (IItem item : items) {
				// The working copies are stored, so callers see editable copies rather than the
				// shared fetched items.
				ICalmRequirementCollection col = (ICalmRequirementCollection) item.getWorkingCopy();
				colList.add(col);
			}
			return colList;
		} catch (TeamRepositoryException e) {
			if(log != null) {
				log.warn("Fail to fetch requirement collection"+ e.getMessage());
			}
		}
		
		return colList;
	}

	//find certain calmRequirementCollection in the list
	private ICalmRequirementCollection findCollectionInList(List<ICalmRequirementCollection> list, String uri) {
		if (list!= null && list.size()>0){
			for(Iterator iterator = list.iterator(); iterator.hasNext();) {
				ICalmRequirementCollection reqCol = (ICalmRequirementCollection) iterator.next();
				// check whether uri of each collection is the same.
				if (reqCol.getCalmLink().equals(uri)) {
					return reqCol;
				}
			}
		}
		return null;
	}
	
	void updatCollectionModelFroLinkedRequirements(String colUri,List<IItem> existingReqs, List<String> latestReqs,
			IVersionedTestPlanHandle vtp) throws TeamRepositoryException{
		
		if (logger != null)	{
			logger.trace(CLAZZ, "isTestCaseRelatedRequirement", Util.paramsToString(colUri,existingReqs,latestReqs,vtp));
		}
		// A null list means the collection was not read successfully; returning early keeps the
		// stored collection model untouched instead of treating it as empty.
		if(latestReqs == null){
			if (logger != null) {
				logger.warning(CLAZZ, "isTestCaseRelatedRequirement", Util.paramsToString(latestReqs, colUri, vtp), new Object[]{});
			}
			return;
		}
		
		IRepositoryItemService repoService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		ICalmRequirementCollectionService colService = (ICalmRequirementCollectionService)this.getService(ICalmRequirementCollectionService.class);
		// Need to create the calmReqCol in the if the calmReqCol is not created in the test plan. 
		//When a plan is created in pre-linked requirement scenario, it is possible that calmReqCol can't be found from test plan
		ICalmRequirementCollection collection = (ICalmRequirementCollection)colService.createOrUpdateCalmRequirementCollection(vtp, colUri, null); 
		
		List<IItemHandle> reqHdlsInCol = collection.getCalmRequirements();
		List<String> reqForUpdated = new ArrayList<String>();
		
		//Fetch the requirements from the requirement collection
		List<IItem> reqsInCol = this.fetchItems(reqHdlsInCol, repoService);
		HashSet<String> reqSetForExisting = new HashSet<String>();
		for(IItem item:existingReqs){
			reqSetForExisting.add(((ICalmRequirement)item).getCalmLink());
		}
		HashSet<String> reqSetInCol = new HashSet<String>();
		for(IItem item:reqsInCol){
			// fetchItems may return null for handles that could not be fetched, so those are
			// skipped.
			if(item != null){
				reqSetInCol.add(((ICalmRequirement)item).getCalmLink());
			}
		}
		for(String req : latestReqs){
			// Only requirements that are both linked in the plan and listed remotely in this
			// collection, but not yet recorded in the model, are added; nothing is removed from
			// the model here.
			if(reqSetForExisting.contains(req)) {
				if(!reqSetInCol.contains(req)){
					reqForUpdated.add(req);
					if(log != null){
						log.debug("Requirement:"+ req + "will be updated to the collection: " + colUri);
					}
				}
			}
		}
		colService.createOrUpdateCalmRequirementCollection(vtp, colUri, reqForUpdated.toArray(new String[reqForUpdated.size()]));
		
		
		if (logger != null)	{
			logger.trace(CLAZZ, "isTestCaseRelatedRequirement", Util.paramsToString(colUri,existingReqs,latestReqs,vtp));
		}
	}
	
	
	// fetch the items in chunks of batchSize handles
	public List<IItem> fetchItems(List<IItemHandle> itemHandles, IRepositoryItemService rSvc) throws TeamRepositoryException {
		List<IItem> list = new ArrayList<IItem>(){};
		
		if (itemHandles == null) {
			return list;
		}
		final int batchSize = 2048;
		int totalCount = itemHandles.size();
		// Handles are fetched in chunks of 2048; for example, 5000 handles make three calls of
		// 2048, 2048 and 904.
		for (int cursor = 0; cursor < totalCount; cursor = cursor + batchSize){
			int toIndex = Math.min(cursor + batchSize, totalCount);
			IItemHandle[] handleChunk = itemHandles.subList(cursor, toIndex).toArray(new IItemHandle[toIndex - cursor]);
			IItem[] items = rSvc.fetchItems(handleChunk, IRepositoryItemService.COMPLETE);
			list.addAll(Arrays.asList(items));
		}
		return list;
	}
		
	static class ReqInfo {
		public String reqUri;
		public String label;
		public String modifiedTime;
		public String errMessage;
		// Requirement Collection that current requirement can be mapping to.
		public List<String> collection;
	}
	
	static class ReqColInfo{
		public String reqColUri;
		public String label;
		public String errMessage;
	}
	
	static class ReqInfoStatusInCollection {
		//ReqColInfo stores uri and error message
		List<ReqColInfo> unReachableColList;
		HashMap<String,List> colUriAndReqsMap;
		List<ReqInfo> reqInfoList;
	}
	
	/**get requirement lists and current status in collection
	 * @param reqColUris
	 * @param gcConfigValue 
	 * @param paHandle 
	 * @return
	 */
	@SuppressWarnings({ "rawtypes" })
	ReqInfoStatusInCollection getReqsInCollectionFromRMProvider(String[] reqColUris, String gcConfigValue, IProjectAreaHandle paHandle) {
		if (logger != null)	{
			logger.trace(CLAZZ, "getReqsInCollectionFromRMProvider", Util.paramsToString((Object) reqColUris));
		}
		IHttpClient httpClient = ((IGlobalConfigAwareHttpService)this.getService(IGlobalConfigAwareHttpService.class)).getGCAwareHttpClient(true, gcConfigValue, paHandle);
		List<String> reqUris = new ArrayList<String>();
		List<ReqInfo> latestReqs = new ArrayList<ReqInfo>();
		//collections that can't be reached, with their error messages
		List<ReqColInfo> unReachableColList = new ArrayList<ReqColInfo>();
		
		//A hashmap is created to stored <<reqCollection,List of  requirement in this collection>
		HashMap<String,List> colUriAndReqsMap = new HashMap<String,List>();
		//the map is used to get the position of requirements in the List<latestReqs> 
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		
		for(String resourceUrl: reqColUris) {
			try {
				IHttpClient.IResponse response = httpClient.performGet(resourceUrl, getOLSCV2Header());
				// Only 200, 404 and 410 are told apart here: any other status marks the collection
				// unreachable, while 404 and 410 fall through silently, so a missing collection is
				// neither unreachable nor listed in colUriAndReqsMap.
				if ((response.getStatusCode() != 200) && response.getStatusCode() != 410 && response.getStatusCode() != 404){ 
					ReqColInfo colInfo = new ReqColInfo();
					colInfo.reqColUri = resourceUrl;
					colInfo.errMessage = response.getException().getMessage();
					unReachableColList.add(colInfo);
					
					if(logger != null) {
						logger.error(CLAZZ, "getReqsInCollectionFromRMProvider", response.getException(), "FAILED_GET_REQUIREMENT_ERROR", new Object[] {resourceUrl, response.getStatusCode() });
					}				
				} else if(response.getStatusCode() == 200) {
					
					HttpHeaders responseHeaders = response.getResponseHeaders();
					String oslc_rm_version = responseHeaders.getValue("OSLC-Core-Version");
					//get namespace in response
					String namespaceURL = "http://open-services.net/ns/rm#";
					// An OSLC-Core-Version of "1.0" switches the "uses" predicate to the older
					// calm namespace; any other value, or no header, keeps the OSLC RM namespace.
					if ("1.0".equals(oslc_rm_version)) {
						namespaceURL = "http://galbenia.net/xmlns/prod/jazz/calm/1.0/";
					}
					
					String resourceUri = buildOslcResourceUrl(resourceUrl, (new String[] { "dcterms:modified" }));
					Model model = (Model)createDefaultModel();
					model.read(response.getResponseReader(), resourceUri);
					Resource resource = getResourceFromModel(model, resourceUrl);
					// Use namespace in response
					Property linkProperty = model.createProperty(namespaceURL + "uses");
					StmtIterator stmtIter = model.listStatements(resource, linkProperty, (RDFNode) null);
					//requirements stored in current collection, the list is used in the hashmap
					List<String> reqListInCurCol = new ArrayList<String>();
					//for each requirement
					while (stmtIter.hasNext()) {
						Statement stmt = (Statement) stmtIter.next();
						String url = stmt.getObject().toString();
						reqListInCurCol.add(url);
					   	
						//save the requiremnet url into current collection's list.   
						if (!reqUris.contains(url)) {
							reqUris.add(url);
							
							
						//if the requirement is not in reqUris, add it to the reqUris
							ReqInfo reqInfo = new ReqInfo();
							reqInfo.collection = new ArrayList<String>();
							reqInfo.collection.add(resourceUrl);
							reqInfo.reqUri = url;
							latestReqs.add(reqInfo);
							// Records the index of the ReqInfo just appended, so a requirement
							// seen again in a later collection adds that collection to the same
							// ReqInfo instead of creating a duplicate entry.
							map.put(url, latestReqs.size() - 1);
							
								
						} else {
								// if the requirement is already in latestReqs, find its 
								//index to get the ReqInfo 
								//and add the collection uri to the collection list.
								// index of current requirement in latestReqs 
								int index = map.get(url);
								// add current collection uri into the collection list.
								latestReqs.get(index).collection.add(resourceUrl);
							}
					}
					// each collection stored in reqUris is a key for reqAndColMap ,the values stored in List
					colUriAndReqsMap.put(resourceUrl, reqListInCurCol);
				}
			}catch(IHttpClient.HttpAccessException e){
				// An access exception records the collection as unreachable, with or without a
				// response.
				ReqColInfo colInfo = new ReqColInfo();
				colInfo.reqColUri = resourceUrl;
				if (e.getResponse() == null)
					colInfo.errMessage = e.getMessage();
				else if (e.getResponse().getException() != null)
					colInfo.errMessage = e.getResponse().getException().getMessage();
				else
					colInfo.errMessage = String.valueOf(e.getResponse().getStatusCode());
				unReachableColList.add(colInfo);
				
				if(e.getResponse() != null && logger != null) {
					logger.error(CLAZZ, "getReqsInCollectionFromRMProvider", e.getResponse().getException(), "FAILED_GET_REQUIREMENT_ERROR", new Object[] {resourceUrl, e.getResponse().getStatusCode()});
				}
			}catch (Exception e){
				ReqColInfo colInfo = new ReqColInfo();
				colInfo.reqColUri = resourceUrl;
				colInfo.errMessage = e.getMessage();
				unReachableColList.add(colInfo);
				if(logger != null) {
					logger.error(CLAZZ, "getReqsInCollectionFromRMProvider", e, "FAILED_GET_REQUIREMENT_ERROR", new Object[] {resourceUrl, null});
				}		
			}
		}
		ReqInfoStatusInCollection infos = new ReqInfoStatusInCollection();
		infos.reqInfoList = latestReqs;
		infos.unReachableColList = unReachableColList;
		infos.colUriAndReqsMap = colUriAndReqsMap;
		
		if (logger != null)	{
			logger.trace(CLAZZ, "getReqsInCollectionFromRMProvider", Util.paramsToString((Object) reqColUris));
		}
		return infos;
	}
	
	ReqInfo toReqInfo(Model model, Resource resource, String resourceUri) {
		ReqInfo reqInfo = new ReqInfo();
		reqInfo.reqUri = resourceUri;
		Property titleProperty = model.createProperty("http://purl.org/dc/terms/", "title");
		Statement titleStatement = resource.getProperty(titleProperty);
		if (titleStatement != null) {
			reqInfo.label = titleStatement.getString();
		}
		
		Property modifiedProperty = model.createProperty("http://purl.org/dc/terms/", "modified");
		Statement modifiedStatement = resource.getProperty(modifiedProperty);
		if (modifiedStatement != null) {
			reqInfo.modifiedTime = modifiedStatement.getString();
		}
		
		return reqInfo;
	}

	//get the RRC's label only
	String getRequirementLabel(String reqUri, String gcConfigValue, String projectAreaUUID) {
		IServiceProviderProxyRestService.ResourceSpec resourceSpec = new IServiceProviderProxyRestService.ResourceSpec();
		resourceSpec.properties = new String[] {"dcterms:title","dcterms:identifier"};
		resourceSpec.uri = reqUri;
		resourceSpec.gcConfigValue = gcConfigValue;
		resourceSpec.projectAreaUUID = projectAreaUUID;
		String linkLabel = "";
		try {
			OslcResourceDTO dto = getResource(resourceSpec);
			if (dto != null) {
				linkLabel = dto.getTitle();
			}
			// An unreachable resource returns null, while a reachable one without a title returns
			// its (possibly null) title.
			return linkLabel;
		} catch (TeamRepositoryException e) {
		}
		return null;
	}
	/**
	 * get the last modified time of the Requirement in Requirement Collection
	 * @param reqUri
	 * @param gcConfigValue 
	 * @param paHandle 
	 * @return
	 * @throws TeamRepositoryException 
	 */
	Date getRequirementModifiedTime(String reqUri, String gcConfigValue, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		String[] params = new String[] {"dcterms:modified"};
		OslcResourceDTO dto = this.getResource(reqUri, params, gcConfigValue, paHandle);
		// This throws a NullPointerException if getResource returns null; only
		// TeamRepositoryException is caught by the caller.
		return dto.getModified();
	}
	
	/**get the last modified time in Calm store
	 * @param reqUri
	 * @param processArea
	 * @return
	 */
	Timestamp getLatestModifiedTimeFromCalmRquriement(String reqUri,String processArea) {
		ICalmRequirementRestService calmservice = (ICalmRequirementRestService)getService(ICalmRequirementRestService.class);
		ICalmRequirementRestService.ParametersgetCalmRequirementModifiedTime params = new ICalmRequirementRestService.ParametersgetCalmRequirementModifiedTime();
		
		params.internalReqURI = reqUri;
		params.processArea = processArea;
		try{
			return calmservice.getCalmRequirementModifiedTime(params);
		}catch(TeamRepositoryException e){
		
		}	return null;
		
	}
	
	/**
	 * compare the modified time with that from RM module and return result 
	 * true: the version in RRC is newer than the version in local copy.
	 * false: the version in RRC is the same or older than the version in local copy.
	 * @param reqUri
	 * @param gcConfigValue 
	 * @param paHandle 
	 * 
	 * @return
	 * @throws TeamRepositoryException 
	 */
	boolean isUpdatedRequirement(String reqUri, String processArea, String gcConfigValue, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		Date ModifiedFromRemote = this.getRequirementModifiedTime(reqUri, gcConfigValue, paHandle);
		Timestamp localModified = this.getLatestModifiedTimeFromCalmRquriement(reqUri,processArea);
		// With no local time, any remote time counts as newer; with no remote time, the
		// requirement is never treated as updated.
		if(ModifiedFromRemote != null && localModified != null){
			return ModifiedFromRemote.after(localModified);
		}else if(ModifiedFromRemote != null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * get the service provider URI of a requirement in OSLC-RM provider
	 * @param reqUri
	 * @param gcConfigValue 
	 * @param paHandle 
	 * @return
	 * @throws TeamRepositoryException 
	 */
	String getRequirementServiceProvider(String reqUri, String gcConfigValue, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		String[] params = new String[] {"serviceProvider"};
		OslcResourceDTO dto = this.getResource(reqUri, params, gcConfigValue, paHandle);
		return dto.getServiceProvider();
	}
	
	class QueryAndFilterServices {
		
		String queryBaseUri = null;
		String filterBaseUri = null;
	}
	
	/**
	 * find the query base of the RRC
	 * @param serviceProviderUri
	 * @param httpClient
	 * @return
	 * @throws TeamRepositoryException
	 */
	QueryAndFilterServices findQueryAndFilterServices(String serviceProviderUri, String serviceUsageUri, String resourceTypeUri, IHttpClient httpClient) throws TeamRepositoryException {
		// Get the service provider catalog document
		IHttpClient.IResponse response = httpClient.performGet(serviceProviderUri, getOLSCV2Header());
		checkResponse(response, 200, serviceProviderUri);
		
		Model serviceProviderModel = ModelFactory.createDefaultModel();
		serviceProviderModel.read(response.getResponseReader(), serviceProviderUri);
		
		// Find the service that has specified usage	
		List<Resource> serviceResources = findServicesWithUsage(serviceUsageUri, serviceProviderModel);
		
		QueryAndFilterServices services = new QueryAndFilterServices();
		
		String queryBaseUrl = null;
		String filterBaseUrl = null;
		
		// Query and filter bases are looked up separately, each taking the first service that has
		// one, so the two may come from different services.
		for (Resource serviceResource : serviceResources) {
			queryBaseUrl = findQueryBaseForResourceType(serviceResource, resourceTypeUri);
			if (queryBaseUrl != null) {
				break;
			}
		}
		
		for (Resource serviceResource : serviceResources) {
			filterBaseUrl = findFilterBaseForRRC(serviceResource, resourceTypeUri);
			if (filterBaseUrl != null) {
				break;
			}
		}
		
		services.queryBaseUri = queryBaseUrl;
		services.filterBaseUri = filterBaseUrl;
		
		return services;
	}
	
	/**
	 * find the filter base of the RRC
	 * @param serviceResource
	 * @param resourceTypeUri : return null if it is not null and the target resource type is not equal to it.
	 * @return
	 */
	String findFilterBaseForRRC(Resource serviceResource, String resourceTypeUri){
		Model model = serviceResource.getModel();
		Property resourceTypeProperty = model.createProperty("http://open-services.net/ns/core#", "resourceType");
		Property filterProperty = model.createProperty("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "filter");
		Property filterBaseProperty = model.createProperty("http://galbenia.net/xmlns/prod/jazz/calm/1.0/", "filerBase");
		//get the property of filerBase URI 
		StmtIterator stmtIter = model.listStatements(serviceResource, filterProperty, (RDFNode) null);
		
		String filterBaseUri = null;
		while (stmtIter.hasNext()) {
			
			Statement filterStatement = stmtIter.nextStatement();
			RDFNode filterObject = filterStatement.getObject();
			if (!filterObject.isResource()) {
				continue;
			}
			Resource filter = filterObject.asResource();
			Resource resourceType = filter.getPropertyResourceValue(resourceTypeProperty);
			// This assumes every filter declares a resource type; without one, getURI is called on
			// null.
			String queryTypeUri = resourceType.getURI();
			// A null resourceTypeUri accepts a filter of any resource type; the first matching
			// filter that has a base wins.
			if (resourceTypeUri == null || resourceTypeUri.equals(queryTypeUri)) {
				Resource filterBase = filter.getPropertyResourceValue(filterBaseProperty);
				if (filterBase != null) {
					filterBaseUri = filterBase.getURI();
					 break;
				}
			}
		}
		if (log != null) {
			log.debug("Filter service for the resource Type: " + resourceTypeUri + " is: " + filterBaseUri);
		}
		return filterBaseUri;
	}
	
	/**get the last sync times of all collections
	 * @param versionedTestplan
	 * @return
	 */
	HashMap<String,String> getLastModifiedTimeForCollections(IVersionedTestPlan versionedTestplan){
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		HashMap<String,String> map = new HashMap<String,String>();
		try {
			//fetch the plan and its content
			ITestPlan testplan;
			// A snapshot plan is read at its recorded state rather than the current one, so the
			// lastSync values match that version of the plan.
			if (versionedTestplan.isSnapshot()) {
				// resolve timestamp of TestPlan state from VersionedTestPlan
				ITestPlanHandle testplanHandle = (ITestPlanHandle) ITestPlan.ITEM_TYPE.createItemHandle(
						versionedTestplan.getTestPlan().getItemId(), versionedTestplan.getVersionStateId());
				// fetch the requested state of the item, no auditable!
				testplan = (ITestPlan) itemService.fetchState(testplanHandle, null);
			} else {
				testplan = (ITestPlan)RepositoryUtils.fetchItem(itemService, versionedTestplan.getTestPlan(), IRepositoryItemService.COMPLETE);
			}
			
			//get links between requirement collection from each test plan
			List<ISection> sections = testplan.getSections();
			for (ISection section : sections) {
				String elementName = section.getId();
				if (elementName.equals(SECTION_ID_PLAN_REQUIREMENT_COLLECTION) ) {
					IContent content = section.getContent();
					if (content != null)  {
						//get collection from test plan
						String stringContent = CommonUtils.fromIContent((IContentService) getService(IContentService.class),
								(IMappingContentService) getService(IMappingContentService.class), content);
						// Parse the content to json to get the collection
						JSONArray jsArray = JSONUtil.toJSONArray(stringContent);
						// Only the first section with the collection-link id is read; its JSON
						// array maps each collection URI to its lastSync time.
						map = fromJSONStringToCollectionAndTimeMap(jsArray);
						return map;
					}
				}	
			}
			return map;
		}catch (TeamRepositoryException e) {
			if(log != null){
				log.warn("Can't get the last sync Time of Requirment Collection from test plan : " + 
								versionedTestplan.getName() + versionedTestplan.getItemId());
			}
		}
		return map;
	}
	
	/**
	 * Generate a hash map with collection URI as the key and last sync time as the value
	 * @param jsArray
	 * @return
	 * @throws TeamRepositoryException
	 */
	private HashMap<String, String> fromJSONStringToCollectionAndTimeMap(JSONArray jsArray) throws TeamRepositoryException {
		HashMap<String, String> map = new HashMap<String, String>();
		ListIterator<?> jsIt = jsArray.listIterator();
		while (jsIt.hasNext()) {
			JSONObject asJSON = (JSONObject) jsIt.next();
			// Each entry must have both "uri" and "lastSync"; a missing key here throws
			// NullPointerException, which the TeamRepositoryException handler of the caller does
			// not catch.
			String collection = asJSON.get(ELEMENT_COLLECTION).toString();
			String lastModTime = asJSON.get(ELEMENT_MODIFIED_TIME).toString();
			map.put(collection, lastModTime);
		}
		return map;
	}

	/**format the time to RFC3339 form
	 * @param time
	 * @return
	 */
    String formatTimeRFC3339(Date time) {
		SimpleDateFormat rfc3339DateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		// "GMT_ID" is not a zone ID, and TimeZone.getTimeZone returns GMT for unknown IDs, which
		// matches the literal 'Z' in the pattern.
		rfc3339DateFormat.setTimeZone(TimeZone.getTimeZone("GMT_ID"));
		// A null time falls back to the current time, so a missing earliest time yields "now" in
		// the same format.
		if(time!= null){
			return rfc3339DateFormat.format(time);
		}
		return rfc3339DateFormat.format(new Date());
				
	}

    /**
     * @param resourceTypeUri
     * @param queryUrl
     * @param httpClient
     * @param gcConfigValue
     * @param paHandle
     * @return
     * @throws TeamRepositoryException 
     */
	List<Resource> runFilter(String resourceTypeUri, String queryUrl, IHttpClient httpClient, String gcConfigValue, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		// Always request for raw XML response
		HttpHeaders headers = new HttpHeaders();
		headers.addHeader("Accept", ContentType.XML_APP.getValue());
		IHttpClient.IResponse response = httpClient.performGet(queryUrl, headers);
		checkResponse(response, 200, queryUrl);
		
		return processAndConvertFilterResponse(response, resourceTypeUri, queryUrl, gcConfigValue, paHandle);
	}
	
	/**
	 * @param response
	 * @param resourceTypeUri
	 * @param queryUrl
	 * @param gcConfigValue
	 * @param paHandle
	 * @return
	 * @throws TeamRepositoryException 
	 */
	List<Resource> processAndConvertFilterResponse(IHttpClient.IResponse response, String resourceTypeUri, String queryUrl, String gcConfigValue, IProjectAreaHandle paHandle) throws TeamRepositoryException {
		
		Collection<String> result = new HashSet<String>();
		
		final IHttpClient httpClient = ((IGlobalConfigAwareHttpService)this.getService(IGlobalConfigAwareHttpService.class)).getGCAwareHttpClient(true, gcConfigValue, paHandle);
		
		final List<Resource> resources = new ArrayList<Resource>();

		try {
			DefaultHandler handler = new DefaultHandler() {
				//to handle each location tag
				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					if (RM_FILTER_TAG_LOCATION.equals(localName)) {
						String reqtUri = attributes.getValue(RDF_RESOURCE);
						// result removes duplicate location tags, so each requirement is fetched
						// only once per filter response.
						if (!result.contains(reqtUri)) {
							result.add(reqtUri);
							try{
								// Each location triggers its own GET during parsing; a failed
								// fetch is logged and skipped, so the returned list can be shorter
								// than the set of locations.
								IHttpClient.IResponse getReqtResponse = httpClient.performGet(reqtUri, getOLSCV2Header());
								if (getReqtResponse.getStatusCode() == 200) {
									Model model = createDefaultModel();
									model.read(getReqtResponse.getResponseReader(), reqtUri);
									Resource resource = getResourceFromModel(model, reqtUri);
									resources.add(resource);
								} else {
									if(logger != null) {
										logger.error(CLAZZ, "processAndConvertFilterResponse", getReqtResponse.getException(), "FAILED_GET_REQUIREMENT_ERROR", new Object[] { reqtUri, getReqtResponse.getStatusCode() });
									}
								}
								
							}catch (TeamRepositoryException e) {
								if(logger != null) {
									logger.error(CLAZZ, "processAndConvertFilterResponse", "GENERIC_ERROR", new Object[] { e.getMessage() });
								}
							}
						}
					}
				}
			};
			
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs from the remote response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxParser = factory.newSAXParser();
			
			saxParser.getXMLReader().setContentHandler(handler);
			saxParser.getXMLReader().setErrorHandler(handler);
			XMLReader xmlReader =saxParser.getXMLReader();
			
			//Run parse
			InputSource inputSource = new InputSource(response.getResponseReader());
			xmlReader.parse(inputSource);
		} catch (Exception e) {
			// Any parse or setup failure, including an unsupported parser feature, is rethrown as
			// a TeamRepositoryException.
			throw new TeamRepositoryException(e);
		} finally {
			// The reader is closed on every path, including parse failures.
			try {
				response.getResponseReader().close();
			} catch (IOException e) {
				// Ignore exception in closing
			}
		}
		return resources;
	}
	
	/**get the titles of each requirement in request
	 *  
	 * @param requirementCollectionUri
	 * @param gcConfigValue
	 * @param paHandle
	 * @return
	 * @throws TeamRepositoryException
	 */
	List<CalmRequirementInfoDTO> getTitlesOfRequirementsInCollection(String requirementCollectionUri, 
			 String gcConfigValue, 
			 IProjectAreaHandle paHandle) throws TeamRepositoryException{
		
		IHttpClient httpClient = ((IGlobalConfigAwareHttpService)this.getService(IGlobalConfigAwareHttpService.class)).getGCAwareHttpClient(true, gcConfigValue, paHandle);
		Model defaultModel = createDefaultModel();
		Property titlePredicate = defaultModel.createProperty("http://purl.org/dc/terms/", "title");
		Property linkPredicate = defaultModel.createProperty("http://open-services.net/ns/rm#uses");
		Property identifierPredicate = defaultModel.createProperty("http://purl.org/dc/terms/", "identifier");
		Property serviceProviderPredicate = defaultModel.createProperty("http://open-services.net/ns/core#", "serviceProvider");
		String[] prefixs = {"oslc_rm=<http://open-services.net/ns/rm#>", "dcterms=<http://purl.org/dc/terms/>"};
		
		// <key - Requirement URI, value - Requirement Title>
		HashMap<String, String> reqUriToTitleMap = new HashMap<String, String>();
		
		List<CalmRequirementInfoDTO> dtos = new ArrayList<CalmRequirementInfoDTO>();
		
		try {
			//put the identifier of all requirements from RRC
			List<String> reqIdListInCurCol = new ArrayList<String>();
			String serviceProviderUri = null;
			
			if(log != null){
				log.debug("Get the children requirements of collection: " + requirementCollectionUri);
			}
			IHttpClient.IResponse response = httpClient.performGet(requirementCollectionUri, getOLSCV2Header());
			Model model = (Model)createDefaultModel();
			model.read(response.getResponseReader(), requirementCollectionUri);
			Resource resource = model.createResource(requirementCollectionUri);
			Statement titleStatement = resource.getProperty(titlePredicate);
			// This throws if the collection has no dcterms:title; the exception is wrapped as a
			// TeamRepositoryException below.
			String collectionTitle = titleStatement.getString();
			Resource serviceProviderResource = resource.getPropertyResourceValue(serviceProviderPredicate);
			if(serviceProviderResource != null) {
				serviceProviderUri = serviceProviderResource.getURI();
			}
			if(log != null) {
				log.debug("The service provider URI for current collection is: " + serviceProviderUri);
			}
			
			//Get all children requirements of Requirement Collection
			StmtIterator stmtIter = model.listStatements(resource, linkPredicate, (RDFNode) null);
			while (stmtIter.hasNext()) {
				Statement stmt = (Statement) stmtIter.next();
				String uri = stmt.getObject().toString();
				// initialize the reqUriToTitleMap, all titles should be empty in the initial map.
				reqUriToTitleMap.put(uri, null);
			}
			if(log != null) {
				log.debug("The number of the requirements in current collection is: " + 
						reqUriToTitleMap.size());
			}

			stmtIter.close();
			//If the remote RM provider supports nested query, get them all.
			String nestedPropertyGetUrl = buildEncodedOslcResourceUrl(requirementCollectionUri, 
					new String[] {"dcterms:title","oslc_rm:uses{dcterms:identifier,dcterms:title}"}, prefixs);
			response = httpClient.performGet(nestedPropertyGetUrl, getOLSCV2Header());

			// The second response is read into the same model, so statements from the first GET
			// stay in it and are merged with these.
			model.read(response.getResponseReader(), nestedPropertyGetUrl);
			resource = model.createResource(requirementCollectionUri);
			List<Resource> requirementResources = this.getResources(model, "http://open-services.net/ns/rm#Requirement");
			
			for (Resource requirementResource : requirementResources) {
				String title = requirementResource.getProperty(titlePredicate).getString();
				String uri = requirementResource.getURI();
				// requirements whose titles should be updated to requirement.
				reqUriToTitleMap.put(uri, title);
			}
			
			
			
			// A null title means the nested selective GET did not return that requirement, so
			// titles fall back to a query by identifier.
			if (reqUriToTitleMap.containsValue(null)) {
				//If they does not, use the identifier to query whose title can't be accessed.
				if(log != null) {
					log.debug("The OSLC-RM provider does not support selective GET for nested properties.");
				}
				//If couldn't find some requirements' titles from the RRC get the property for now, 
				//get the requirements' identifiers first then query in the RM provider.
				StmtIterator stmtIter2 = model.listStatements(resource, linkPredicate, (RDFNode) null);
				while (stmtIter2.hasNext()) {
					Statement stmt = (Statement) stmtIter2.next();
					try {
						String id = stmt.getProperty(identifierPredicate).getString();
						reqIdListInCurCol.add(id);
					} catch (PropertyNotFoundException e) {
						//continue the loop
						if(log != null) {
							log.debug("Property dcterms:identifier is not found in this oslc_rm:uses resource, ignore it.");
							}
					}		
				}
				stmtIter2.close();

				// The query can only fill titles when every linked requirement exposes an
				// identifier; otherwise the whole collection fails rather than returning partial
				// titles.
				if (reqUriToTitleMap.size() != reqIdListInCurCol.size()) {
					if(log != null){
						log.info("The OSLC-RM provider does not support query for nested properties.");
					}
					//throw exception: not all requirements' identifiers are accessible in raw get
					throw new TeamRepositoryException (getMessage("com.ibm.rqm.oslc.service", 
							"FAILED_GET_REQUIREMENT_NESTED_PROPERTY_ERROR", new Object[] {}));
				}
				
				String queryBaseUri = findQueryBase(serviceProviderUri, null, "http://open-services.net/ns/rm#Requirement", httpClient);
				if (queryBaseUri == null) {
					if(log != null){
						log.info("The OSLC-RM provider does not support query for OSLC query.");
					}
					//throw exception: not all requirements' identifiers are accessible in query
					throw new TeamRepositoryException (getMessage("com.ibm.rqm.oslc.service", 
							"FAILED_QUERY_REQUIREMENT_ERROR", new Object[] {}));
				}
				
				// query in pages of QUERY_PAGE_SISE identifiers
				int toIndex = -1;
				String queryUrl;
				// get titles from RM Common Service in a loop
				for (int index=0; index<reqIdListInCurCol.size(); index = toIndex){
					toIndex = index + QUERY_PAGE_SISE;
					if ( toIndex > reqIdListInCurCol.size()) {
						toIndex = reqIdListInCurCol.size();
					}
					
					List<String> subReqIdListInCurCol = reqIdListInCurCol.subList(index, toIndex);
					
					if(log != null){
						log.debug("Query for requirements " + index + " - " + toIndex + " in current collection");
					}
					
					IServiceProviderProxyRestService.Query queryParams = new IServiceProviderProxyRestService.Query();
					// List.toString gives "[a, b]"; removing the spaces gives the "[a,b]" form
					// used in the OSLC in clause. Any space inside an identifier is removed as
					// well.
					queryParams.where = "dcterms:identifier in "+ subReqIdListInCurCol.toString().replace(" ", "");
					queryParams.select = new String[] {"dcterms:title"};
					queryParams.prefix = prefixs;

					queryUrl = buildEncodedOslcQueryUrl(queryBaseUri, queryParams);
					// execute the query to get the titles of requirements
					List<Resource> resources = runQuery("http://open-services.net/ns/rm#Requirement", queryUrl, httpClient);
					
					for (Resource requirement : resources) {
						
						String uri = requirement.getURI();
						String title = requirement.getProperty(titlePredicate).getString();
						// Only requirements already in this collection are updated, so extra query
						// hits cannot add entries.
						if (reqUriToTitleMap.containsKey(uri)) {
							reqUriToTitleMap.put(uri, title);
						}
					}
				}
			}
			
			
			RequirementCollectionDTO colDTO = RestFactory.eINSTANCE.createRequirementCollectionDTO();
			colDTO.setLabel(collectionTitle);
			colDTO.setUri(requirementCollectionUri);
			for (Map.Entry<String, String> entry : reqUriToTitleMap.entrySet()) {
				CalmRequirementInfoDTO infoDTO = RestFactory.eINSTANCE.createCalmRequirementInfoDTO();
				infoDTO.setLabel(entry.getValue());
				infoDTO.setUri(entry.getKey());
				//set the RequirementCollectionDTO
				infoDTO.getRequirementCollection().add(colDTO);
				dtos.add(infoDTO);
			}

		} catch (TeamRepositoryException e) {
			if(log != null){
				log.debug(e.getMessage());
			}
			throw e;
		} catch (Exception e2) {
			if(log != null){
				log.error(e2.getMessage());
			}
			throw new TeamRepositoryException(e2);
		}
		return dtos;
	}
}
