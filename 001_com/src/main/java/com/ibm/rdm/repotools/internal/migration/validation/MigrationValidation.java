/*
 * Checks a sample of resources from each pre-migration baseline against their counterparts in the
 * migrated configuration. The constructor loads the sampling fraction, log, migrated-baseline map
 * and baseline set from the shared ValidationData, and adds every baseline name to the
 * not-validated list. validateBaselineInfo reads a baseline's content URIs, groups them by storage
 * area and passes each group to validateResources. That method pairs old revisions with new
 * versions, samples a fraction of the pairs, bulk-retrieves both sides and hands them to compare,
 * which logs metadata mismatches and records errors in TrackValidation and ValidationData. The old
 * and new baseline URIs are fields set per baseline, so baselines must be handled one at a time.
 */
package com.ibm.rdm.repotools.internal.migration.validation;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.URIUtil.ParsedURI;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.repotools.commands.upgrade.migration.BaselineReader;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.team.jfs.sdk.baseline.IBaseline;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repotools.command.ILog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MigrationValidation extends AbstractMigrationValidation {
	protected ILog log;
	/**
	 * Holds path segment 2 of each versioned service's storage-area URL; filterNonVersionableURIs
	 * keeps only content URIs whose segment 2 is in this set.
	 */
	private final Set<String> storageURIs = Sets.newHashSet();
	protected TrackValidation trackValidation = TrackValidation.getInstance();
	protected ValidationData vparams;
	/**
	 * Replaced in the constructor by the set ValidationData returns, so the concurrent set built
	 * here only matters until then.
	 */
	private Set<IBaseline> baselines = Sets.newConcurrentHashSet();
	/**
	 * Set by validateBaselineInfo for the baseline in progress and read by validateResources and
	 * compare, so those only give correct results when called after it.
	 */
	private String oldBaselineUri = null;
	private String newBaselineUri = null;
	protected HashMap<String, String> migratedBaselines = new HashMap<String, String>();
	/**
	 * Fraction of version/revision pairs sampled per storage area; this default is overwritten in
	 * the constructor by the value ValidationData finds.
	 */
	protected double validateData = 0.1;
	
	public MigrationValidation(ValidationData vparams){
		super(vparams);
		this.vparams = vparams;
		vparams.findValidateDataValue();
		this.validateData = vparams.getValidateDataValue();
		this.log = vparams.getLog();
		this.migratedBaselines = vparams.getMigratedBaselineMap();
		this.baselines = vparams.getPreMigratedBaselines();
		// The pre-migrated baselines are looked up only when ValidationData does not already hold
		// them, so a shared ValidationData avoids a second search.
		if (baselines.isEmpty()){
			vparams.findPreMigratedBaselines();
			this.baselines = vparams.getPreMigratedBaselines();
		}
		// Every baseline starts out not validated; validateBaselineInfo removes a name only after
		// it has compared that baseline's resources.
		for (IBaseline baseline: baselines){
			vparams.addNotValidatedConfig(baseline.getName());
		}
		for (IVVCService.VersionedService service : IVVCService.VersionedService.values()) {
			RRCConstants.Service s1 = RRCConstants.Service.forServiceName(service.name());
			// The service name is used to bridge from the versioned-service enum to
			// RRCConstants.Service, and segment 2 of the storage-area path identifies the area.
			storageURIs.add(URIUtil.parse(s1.getServiceURI().getJFSStorageAreaResourceUrl()).toPath().segment(2));
		}
	}
	
	/**
	 * Validates the baselines that have not been validated yet.
	 */
	public void finalizeValidation(){
		// Each failure is logged and the loop goes on, so one bad baseline does not stop the rest
		// from being validated.
		Set<String> notValidatedList = vparams.getNotValidatedList();
		if (!notValidatedList.isEmpty()){
			log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_baselinesNotValidated, notValidatedList.size()));
			for (String baseline:notValidatedList){
				try{
					validateBaseline(baseline);	
				}catch (Exception e){
					log.logError(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_errorValidatingBaseline, baseline),e);
				}
			}	
		}else{
			log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_allBaselinesValidated));
		}
	}
	
	/**
	 * 
	 * @param baselineName
	 * @return whether the baseline was migrated and has not been validated yet
	 */
	public boolean canValidate(String baselineName){
		boolean foundBaseline = false;
		// A baseline absent from the migrated map is only logged and yields false; one that is
		// present but already validated also yields false.
		if (migratedBaselines.containsKey(baselineName)){
			if (vparams.isValidated(baselineName)){
				log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_baselineIsValidated, baselineName)); 
			}else{
				// Re-adding the name makes sure finalizeValidation will pick the baseline up if it
				// is not validated before then.
				vparams.addNotValidatedConfig(baselineName);
				foundBaseline = true;
			}
		}else{
			log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_findBaselineFailed, baselineName));
		}
		return foundBaseline;
	}

	/**
	 * Validates the first loaded baseline whose name matches; an unknown name does nothing.
	 */
	public void validateBaseline(String baselineName){
		for (IBaseline baseline:baselines){
			if (baselineName.equals(baseline.getName())){
				validateBaselineInfo(baseline);
				break;
			}
		}
	}
	/**
	 * Compares the content of a pre-migration baseline with its migrated counterpart.
	 * @param baseline to run these validations on
	 */
	public void validateBaselineInfo(IBaseline baseline){
		List<ParsedURI> uris = getBaselineContentUris(baseline);
		Map<String, List<String>> baselineInfo = getParsedContent(uris);
		String baselineSlug = baseline.getName();		
		// The old URI is rebuilt from the front-side URL, while the new URI comes from the
		// migrated map keyed by the old baseline's name.
		oldBaselineUri = RRCConstants.Service.getRDMFrontSideURL() + "/" + baseline.getUri();
		if (migratedBaselines.containsKey(baselineSlug)){
			newBaselineUri = migratedBaselines.get(baselineSlug);
		}
		
		// A baseline with no migrated counterpart returns here and so stays in the not-validated
		// list.
		if (!migratedBaselines.containsKey(baselineSlug) || newBaselineUri == null){
			return;
		}
		log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_baselineInfo, baselineSlug, uris.size()));
		// TrackValidation collects per-area totals, samples and errors for this baseline until
		// finalizedBaselineValidation closes it.
		trackValidation.setBaseline(baseline);
		trackValidation.setConfiguration(newBaselineUri);
		
		Set<String> keys = baselineInfo.keySet();
		for (String key:keys){
			List<String> resourceUris = baselineInfo.get(key);
			if (resourceUris != null && !resourceUris.isEmpty()){
				validateResources(resourceUris, key);
			}
		}
		trackValidation.finalizedBaselineValidation();
		vparams.addValidationErrors(trackValidation.getValidationErrors());
		
		// Removing the name last means a baseline whose validation throws part way remains listed
		// as not validated.
		vparams.removeValidatedConfig(baseline.getName());
	}
	
	/**
	 * Consumes the uris list: batches are removed from it as they are processed, so the caller's
	 * list is empty afterwards.
	 */
	public void validateResources(List<String> uris, String storageArea){
		Map<String, String> versionToRevision = new HashMap<String, String>();
		Map<String, String> conceptToRevision = new HashMap<String, String>();
		Map<String, String> conceptToVersion = new HashMap<String, String>();
		
		trackValidation.setTotal(uris.size(), storageArea);
		while(!uris.isEmpty()){
			// Work is batched at 1000 URIs; for example 2500 URIs give batches of 1000, 1000 and
			// 500.
			int index = uris.size() > 1000 ? 1000 : uris.size();
			List<String> sublist = uris.subList(0,index);
		
			Map<String, String> batchConceptToRevision = getConceptUris(sublist);
			conceptToRevision.putAll(batchConceptToRevision);
			// Versions are looked up only for the concepts this batch resolved, in the migrated
			// configuration.
			conceptToVersion.putAll(getVersions(Lists.newArrayList(batchConceptToRevision.keySet())));
			uris.removeAll(sublist);
		}
		// Only concepts with both an old revision and a new version are paired; the pair map is
		// keyed by version.
		for (String concept:conceptToVersion.keySet()){
			String revision = null;
			String version = null;
			if (conceptToRevision.containsKey(concept)){
				revision = conceptToRevision.get(concept);
			}
			if (conceptToVersion.containsKey(concept)){
				version = conceptToVersion.get(concept);
			}
			if (version != null && revision != null){
				versionToRevision.put(version, revision);
			}
		}
		// get sublist size
		int index = (int)Math.round(versionToRevision.size() * validateData);
		// Sample size is the pair count times validateData, rounded half up: 25 pairs at 0.1 give
		// round(2.5) = 3, while 4 pairs give 0 and the method returns below with nothing compared.
		// validateData must lie between 0 and 1 for the subList bound to hold.
		trackValidation.setChecked(index, storageArea);

		// get the versions of the sublist
		List<String> versionlist = Lists.newArrayList(versionToRevision.keySet());
		// The sample is the first entries in HashMap key order, not a random pick.
		versionlist = versionlist.subList(0,  index);
		if (versionlist.isEmpty()){
			return;
		}

		// Builds revisions in the same order as the sampled versions, so index i of each list
		// belongs to the same concept.
		List<String> revisionlist = Lists.newArrayList();
		// get the list of revision uris.
		for (String version:versionlist){
			String revision = versionToRevision.get(version);
			revisionlist.add(revision);
		}

		// uris now aliases revisionlist, so removing retrieved revisions from it is what ends the
		// loop below.
		uris = revisionlist;
		
		//get the upgrade validation info;
		while (!uris.isEmpty()){
			int index1 = versionlist.size() > 1000 ? 1000 : versionlist.size();
			int index2 = revisionlist.size() > 1000 ? 1000 : revisionlist.size();
			List<String> versionSublist = versionlist.subList(0, index1);
			List<String> revisionSublist = revisionlist.subList(0, index2);
		
			// Versions are read in the migrated configuration and revisions in the old baseline,
			// giving two maps keyed by server path that compare can match.
			Map<String, UpgradeValidationInfo> infoList1 = doRetrieve(versionSublist, newBaselineUri);
			Map<String, UpgradeValidationInfo> infoList2 = doRetrieve(revisionSublist, oldBaselineUri);
			compare(infoList1, infoList2);
			uris.removeAll(revisionSublist);
		}

	}
	
	/**
	 * Validates all pre-migration baselines, or logs that there are none.
	 */
	public void handleValidation(){
		// Unlike finalizeValidation, this validates every loaded baseline, whether or not it was
		// already validated.
		if (baselines == null || baselines.isEmpty()){
			log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_baselineListIsEmpty));
			return;
		}
		for (IBaseline baseline:baselines){
			validateBaselineInfo(baseline);
		}
	}
	
	public void addMigratedBaseline(String currentBaseline, String oldBaseline){
		// Note the argument order: the map is keyed by the old baseline name and holds the current
		// baseline URI as value.
		migratedBaselines.put(oldBaseline, currentBaseline);
	}
	
	protected List<ParsedURI> getBaselineContentUris(IBaseline baseline){
		// The baseline's content is parsed into resource URLs by BaselineReader.
		BaselineReader reader = new BaselineReader(baseline.getContent());
		Iterable<ParsedURI> parsed = reader.parseBaselineURLS();
		// The filter is a lazy view; copying it into a list below runs the predicate exactly once
		// per URI.
		parsed = filterNonVersionableURIs(parsed);
		return Lists.newArrayList(parsed);
	}
	
	
	/**
	 * given a list of parsed uris, put them into a multi list broken down by service.
	 * @param uris to parse
	 * @return a multi list of parsed uris separated by service
	 */
	protected Map<String, List<String>> getParsedContent(List<ParsedURI> uris){
		// The first storage name found as a substring decides the group, so the order of the
		// branches matters when one name contains another. A URI matching no branch is dropped.
		// The replace only changes URIs holding "storage/" plus the storage name, turning them
		// into fronting URIs; otherwise the URI is added unchanged. Groups are keyed by storage
		// name.
		Map<String, List<String>> multiList = new HashMap<String, List<String>>();
		for (ParsedURI parsedUri:uris){
			String uri = parsedUri.toString();
			if (uri.contains(Helper.resourceStorage))
			{
				uri = uri.replace(Helper.storage + Helper.resourceStorage, Helper.resourceFronting);
				if (multiList.containsKey(Helper.resourceStorage)){
					List<String> resources = multiList.get(Helper.resourceStorage);
					resources.add(uri);
				}else{
					multiList.put(Helper.resourceStorage, Lists.newArrayList(uri));
				}
			}else if (uri.contains(Helper.wrappedResourceStorage)){
				uri = uri.replace(Helper.storage + Helper.wrappedResourceStorage, Helper.wrappedResourceFronting);
				if (multiList.containsKey(Helper.wrappedResourceStorage)){
					List<String> resources = multiList.get(Helper.wrappedResourceStorage);
					resources.add(uri);
				}else{
					multiList.put(Helper.wrappedResourceStorage, Lists.newArrayList(uri));
				}
			}else if (uri.contains(Helper.glossaryStorage)){
				uri = uri.replace(Helper.storage + Helper.glossaryStorage, Helper.glossaryFronting);
				if (multiList.containsKey(Helper.glossaryStorage)){
					List<String> resources = multiList.get(Helper.glossaryStorage);
					resources.add(uri);
				}else{
					multiList.put(Helper.glossaryStorage, Lists.newArrayList(uri));
				}
			}else if (uri.contains(Helper.linkStorage)){
				uri = uri.replace(Helper.storage + Helper.linkStorage, Helper.linkFronting);
				if (multiList.containsKey(Helper.linkStorage)){
					List<String> resources = multiList.get(Helper.linkStorage);
					resources.add(uri);
				}else{
					multiList.put(Helper.linkStorage, Lists.newArrayList(uri));
				}
			}else if (uri.contains(Helper.commentStorage)){
				uri = uri.replace(Helper.storage + Helper.commentStorage, Helper.commentFronting);
				if (multiList.containsKey(Helper.commentStorage)){
					List<String> resources = multiList.get(Helper.commentStorage);
					resources.add(uri);
				}else{
					multiList.put(Helper.commentStorage, Lists.newArrayList(uri));
				}
			}else if (uri.contains(Helper.typeStorage)){
				uri = uri.replace(Helper.storage + Helper.typeStorage, Helper.typeFronting);
				if (multiList.containsKey(Helper.typeStorage)){
					List<String> resources = multiList.get(Helper.typeStorage);
					resources.add(uri);
				}else{
					multiList.put(Helper.typeStorage, Lists.newArrayList(uri));
				}
			}else if (uri.contains(Helper.tagStorage)){
				uri = uri.replace(Helper.storage + Helper.tagStorage, Helper.tagFronting);
				if (multiList.containsKey(Helper.tagStorage)){
					List<String> resources = multiList.get(Helper.tagStorage);
					resources.add(uri);
				}else{
					multiList.put(Helper.tagStorage, Lists.newArrayList(uri));
				}
			}else if (uri.contains(Helper.viewStorage)){
				uri = uri.replace(Helper.storage + Helper.viewStorage, Helper.viewFronting);
				if (multiList.containsKey(Helper.viewStorage)){
					List<String> resources = multiList.get(Helper.viewStorage);
					resources.add(uri);
				}else{
					multiList.put(Helper.viewStorage, Lists.newArrayList(uri));
				}
			}else if (uri.contains(Helper.folderStorage)){
				uri = uri.replace(Helper.storage + Helper.folderStorage, Helper.folderFronting);
				if (multiList.containsKey(Helper.folderStorage)){
					List<String> resources = multiList.get(Helper.folderStorage);
					resources.add(uri);
				}else{
					multiList.put(Helper.folderStorage, Lists.newArrayList(uri));
				}
			}else if (uri.contains(Helper.bookmarkStorage)){
				uri = uri.replace(Helper.storage + Helper.bookmarkStorage, Helper.bookmarkFronting);
				if (multiList.containsKey(Helper.bookmarkStorage)){
					List<String> resources = multiList.get(Helper.bookmarkStorage);
					resources.add(uri);
				}else{
					multiList.put(Helper.bookmarkStorage, Lists.newArrayList(uri));
				}
			}
		}
		return multiList;
	}
	
	/**
	 * Compares two URIs after cutting each at its first "**" and dropping any query; for example
	 * "a/b**x?q=1" and "a/b" count as equal.
	 */
	protected boolean areConceptsEqual(String uri1, String uri2){
		if (uri1.contains("**")){
			uri1 = uri1.substring(0, uri1.indexOf("**"));
		}
		if (uri2.contains("**")){
			uri2 = uri2.substring(0, uri2.indexOf("**"));
		}
		//assume that if the absolute uris are the same, they are the same
		ParsedURI parsed1 = URIUtil.parse(uri1).stripQuery();
		ParsedURI parsed2 = URIUtil.parse(uri2).stripQuery();
		boolean result = parsed1.stripQuery().equals(parsed2.stripQuery());
		if (result){
			return true;
		}
		return false;
	}

	private Iterable<ParsedURI> filterNonVersionableURIs(Iterable<ParsedURI> uris) {
		uris = Iterables.filter(uris, new Predicate<ParsedURI>() {
			public boolean apply(ParsedURI input) {
				// Keeps a URI only if its storage area is a versioned one and its last segment
				// does not contain "**_".
				boolean result =
					storageURIs.contains(input.toPath().segment(2)) && !input.toLastSegment().contains("**_");
				return result;
			}
		});
		return uris;
	}
	
	/***
	 * Looks up the versions of the given concepts in the migrated baseline.
	 * @param concepts whose versions are retrieved
	 * @return a map of concepts to their versions
	 */
	private Map<String, String> getVersions(List<String> concepts){
		// Resolves the concepts against the migrated baseline through the configuration cache.
		IConfigurationCacheService configCache = Activator.getInstance().getService(IConfigurationCacheService.class);		
		Map<String, String> conceptToVersion = new HashMap<String, String>();
		Map <String, IVersionInfo> configMap = configCache.getVersionsForConcepts(newBaselineUri, concepts);		
		Set<String> keys = configMap.keySet();
		for (String key:keys){
			IVersionInfo versionInfo = configMap.get(key);
			if (versionInfo != null){
				String version = versionInfo.getVersion();
				// filter out duplicated versions
				// filter out any versions that are one of the requested uris
				if (version != null && !conceptToVersion.containsValue(version) && !concepts.contains(version)){
					// A version is kept only once, for the first concept seen in map order, and
					// never when it equals one of the requested concepts; for example if concepts
					// A and B both map to V, only one of them keeps V.
					conceptToVersion.put(key, versionInfo.getVersion());
				}
			}
		}
		return conceptToVersion;
	}

	// do multi-retrieve to get all the metadata that we need to compare
	private Map<String, UpgradeValidationInfo> doRetrieve(List<String> uris, String configUri){
		// One storage retrieve is built per URI, each scoped to configUri, and all are sent in a
		// single bulk call.
		List<IServiceRequest> retrieves = Lists.newArrayList();
		Map<String, UpgradeValidationInfo> infoList = new HashMap<String, UpgradeValidationInfo>();
		for (String uri: uris){
			IServiceRequest retrieve = IStorageService.RETRIEVE.create(new StorageParams().setConfigurationUri(configUri)
					.setURI(uri));
			retrieves.add(retrieve);
		}
		List<IServiceExchange> bulk = Lists.newArrayList();
		try{
			// Responses are read one exchange at a time so that a missing or gone resource can be
			// skipped without losing the others.
			bulk = CoreServices.bulk(new CoreParams(), retrieves);
			int retrieveFail = 0;
			IServiceResponse response = null;
			for (IServiceExchange x : bulk) {
			    try {
			        response = x.getResponse();
			    } catch (NotFoundException |GoneException e) {			    	
			    	retrieveFail ++;
			    	// The requested URI is recovered from the request parameters because a failed
			    	// exchange has no response to read it from.
			    	String failedUri = (String) x.getRequest().getParameters().internalGetParameter("uri");
			    	log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_retrieveFailed, failedUri));			    	
			        continue;
			    }
			    if (response != null){
			    	// Results are keyed by server path URI, not the requested URI, so version and
			    	// revision entries for the same resource share a key; the requested URI is
			    	// kept inside the info.
			    	infoList.put( response.getServerPathURI(), 
			    			new UpgradeValidationInfo(x.getRequest().getParameters().internalGetParameter("uri").toString(),
			    					response.getCreatedUser(), response.getCreatedTime(), response.getLastModifiedUser(), response.getLastModifiedTime()));
				}
			}
			if (retrieveFail > 0){
				log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_multiRetrieveFail, retrieveFail));
			}
		}catch (Exception e){
			// Any other failure is logged as if every request failed, and the entries collected so
			// far are still returned.
			log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_multiRetrieveFail, retrieves.size()));
		}
    	return infoList;
	}

	protected void compare(Map<String, UpgradeValidationInfo> infoList1, Map<String, UpgradeValidationInfo> infoList2) {
		// Size mismatches are only logged; comparison then proceeds over the keys present in both
		// maps.
		if (infoList1.size() != infoList2.size()){			
			log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_unequalListSize, infoList2.size(), infoList1.size()));
		}
		
		for (String concept:infoList1.keySet()) {
			if (!infoList2.containsKey(concept)){
				continue;
			}
			UpgradeValidationInfo version = infoList1.get(concept);
			UpgradeValidationInfo revision = infoList2.get(concept);
			// The migrated version's creation must match the old revision's last modification, and
			// both last modifications must match; for example a revision last modified by user X
			// at time T needs a version created and modified by X at T.
			boolean foundError = false;
			// compare created user, time, modified user, and time
			if (!version.createdUser.equals(revision.modifiedUser)){
				foundError = true;
				log.logWarning(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_revisionsVersionsMismatchCreatedUser,
					oldBaselineUri, newBaselineUri, revision.uri, revision.createdUser, revision.modifiedUser, version.uri, version.createdUser, version.modifiedUser));
			}
			if (!version.createdTime.equals(revision.modifiedTime)){
				foundError = true;
				log.logWarning(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_revisionsVersionsMismatchCreatedTime,
					oldBaselineUri, newBaselineUri, revision.uri, revision.createdTime, revision.modifiedTime, version.uri, version.createdTime, version.modifiedTime));
			}
			if (!version.modifiedUser.equals(revision.modifiedUser)){
				foundError = true;
				log.logWarning(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_revisionsVersionsMismatchModifiedUser, 
					oldBaselineUri, newBaselineUri, revision.uri, revision.createdUser, revision.modifiedUser, version.uri, version.createdUser, version.modifiedUser));
			}
			if (!version.modifiedTime.equals(revision.modifiedTime)){
				foundError = true;
				log.logWarning(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_revisionsVersionsMismatchModifiedTime, 
					oldBaselineUri, newBaselineUri, revision.uri, revision.createdTime, revision.modifiedTime, version.uri, version.createdTime, version.modifiedTime));
			}
			if (foundError){
				// set as error!
				vparams.setThrowValidationError(true);
				// The concept's storage area is found through the service registry so the error is
				// counted against the right area in TrackValidation.
				IRRSResourceMapping mapping = Activator.getInstance().getService(IServiceInfoRegistry.class).getResourceMapping(concept);
				String storageArea = mapping.getAssociatedServiceInfo().getStorageName();
				if (storageArea == null){
					log.logInfo(String.format(RRSNLS.getNLS(Messages.class).migrationValidation_cantFindStorageArea, revision.uri));
				}else{
					trackValidation.foundError(storageArea);
				}
			}
		}
	}
	
	/**
	 * Holds the requested URI and the creation and modification metadata of one retrieved
	 * resource, as strings compared with equals.
	 */
	public static class UpgradeValidationInfo{
		public String uri;
		public String createdUser;
		public String createdTime;
		public String modifiedUser;
		public String modifiedTime;
		
		public UpgradeValidationInfo(String uri, String createdUser, String createdTime, String modifiedUser, String modifiedTime){
			this.uri = uri;
			this.createdUser = createdUser;
			this.createdTime = createdTime;
			this.modifiedUser = modifiedUser;
			this.modifiedTime = modifiedTime;
		}
	}
	
	/**
	 * Storage and fronting names of each service, used by getParsedContent to group URIs and
	 * rewrite storage URIs into fronting ones.
	 */
	public static class Helper{
		public static final String resourceStorage = RRCConstants.Service.Resources.getStorageName();
		public static final String resourceFronting = RRCConstants.Service.Resources.getFrontingName();
		public static final String wrappedResourceStorage = RRCConstants.Service.WrappedResources.getStorageName();
		public static final String wrappedResourceFronting = RRCConstants.Service.WrappedResources.getFrontingName();
		public static final String glossaryStorage = RRCConstants.Service.Glossary.getStorageName();
		public static final String glossaryFronting = RRCConstants.Service.Glossary.getFrontingName();
		public static final String linkStorage = RRCConstants.Service.Links.getStorageName();
		public static final String linkFronting = RRCConstants.Service.Links.getFrontingName();
		public static final String commentStorage = RRCConstants.Service.Comments.getStorageName();
		public static final String commentFronting = RRCConstants.Service.Comments.getFrontingName();
		public static final String typeStorage = RRCConstants.Service.Types.getStorageName();
		public static final String typeFronting = RRCConstants.Service.Types.getFrontingName();
		public static final String tagStorage = RRCConstants.Service.Tags.getStorageName();
		public static final String tagFronting = RRCConstants.Service.Tags.getFrontingName();
		public static final String viewStorage = RRCConstants.Service.Views.getStorageName();
		public static final String viewFronting = RRCConstants.Service.Views.getFrontingName();
		public static final String reviewStorage = RRCConstants.Service.Reviews.getStorageName();
		public static final String reviewFronting = RRCConstants.Service.Reviews.getFrontingName();
		public static final String folderStorage = RRCConstants.Service.Folders.getStorageName();
		public static final String folderFronting = RRCConstants.Service.Folders.getFrontingName();
		public static final String bookmarkStorage = RRCConstants.Service.Bookmarks.getStorageName();
		public static final String bookmarkFronting = RRCConstants.Service.Bookmarks.getFrontingName();
		public static final String asterisks = "**";
		public static final String fwslash = "/";
		/**
		 * Prefix combined with a storage name to find the part of a URI that getParsedContent
		 * replaces with the fronting name.
		 */
		public static final String storage = "storage/";
	}
}
