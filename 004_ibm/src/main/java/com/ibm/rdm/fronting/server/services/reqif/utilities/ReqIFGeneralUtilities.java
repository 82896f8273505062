package com.ibm.rdm.fronting.server.services.reqif.utilities;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.types.BaseType;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.reqif.ReqIFService;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.vvc.IVersionHistoryEntry;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * Static helpers for ReqIF import and export, covering name and RDF URI de-duplication, definition
 * lookup and type resolution.
 */
public class ReqIFGeneralUtilities {
	private static final PerfLog.Logger logger = ReqIfPackage.logger;
	
	public static final String RENAME_FRAGMENT = "[DNG-Renamed-"; //$NON-NLS-1$

	/**
	 * Given a non-null long-name, return a unique version by inserting a discriminator. NOTE: this function is robust against
	 * frequent invocation by assuming that the argument name is already "the one" that we usually have returned. If not that is
	 * no problem, a new discriminator is constructed. But if the argument name ends with a discriminator, say "...[DNG-Renamed-N]"
	 * then we don't need to search from 1, we just need to start with N+1 and add "[DNG-Renamed-(N+1)]" to find a non-conflicting
	 * name. If it is taken too, then just increment the discriminator... until we find one that is unused.
	 */
	public static String getUniqueName(String longName, HashSet<String> dataNamesSet) {
		int suffixCount = 0;
		String constructed = ""; //$NON-NLS-1$

		// assume nothing about the incoming string
		String trimmedName = longName.trim();
		// Names without the fragment get " [DNG-Renamed-" appended and start at 1. For example,
		// "Status" becomes "Status [DNG-Renamed-1]" if that name is free.
		if (! trimmedName.contains(RENAME_FRAGMENT)) {
			trimmedName = trimmedName+ " " + RENAME_FRAGMENT; //$NON-NLS-1$
			// we don't know of a previously named value, start a new one
			suffixCount = 1;
		} else {
			// we believe that the discriminator is in the format " [DNG-Renamed-N]" where
			// "N" is just the integer we want and NOTHING ELSE. Find the integer and increment
			// it to see what to try next.
			int index1 = trimmedName.lastIndexOf('-');
			// The suffix is taken between the last '-' and the last ']'. For "A [DNG-Renamed-4]"
			// it is "4", so the search starts at 5. A name with a hyphen after the fragment or no
			// closing bracket fails to parse and restarts at 1.
			int index2 = trimmedName.lastIndexOf(']');
			try {
				String suffixString = trimmedName.substring(index1+1,index2);
				suffixCount = Integer.parseInt(suffixString)+1;
			} catch (Exception e) {
				// we got a search error of some sort -- momentarily give up
				// on optimization and bump the series from 1 until a non-conflict is found
				suffixCount = 1;
			}
			// we know that the name ends with ..." [DNG-Renamed-"
			trimmedName = trimmedName.substring(0,index1+1);
		}
		constructed = trimmedName+suffixCount+"]"; //$NON-NLS-1$
		// The loop ends at the first name not in the set. The set is only read, so the caller must
		// add the result to keep later calls unique.
		while(dataNamesSet.contains(constructed)) {
			suffixCount++;
			constructed = trimmedName+suffixCount+"]"; //$NON-NLS-1$
		}

		return constructed;
	}

	/**
	 * Determine if the candidate is a potential renaming of the base name.
	 * 
	 * @param baseName object name to check if it's similar to the candidate name. 
	 * @param candidate the candidate object name
	 */
	public static boolean isPotentialRename(String baseName, String candidate) {
		boolean potentialRename = false;
		if (!candidate.contains(RENAME_FRAGMENT))
			return potentialRename;
		
		try {
			// A candidate shorter than the base name or the probe throws
			// StringIndexOutOfBoundsException, which the catch turns into false.
			String potentialRenameStart =  candidate.substring(0,baseName.length());
			// The probe is one character longer than the fragment to cover the leading space. For
			// example, "X [DNG-Renamed-2]" against base "X" gives probe " [DNG-Renamed-".
			String potentialRenameProbe =  candidate.substring(baseName.length(),baseName.length()+RENAME_FRAGMENT.length()+1);
			if (baseName.equals(potentialRenameStart) && potentialRenameProbe.equals(" "+RENAME_FRAGMENT)) { //$NON-NLS-1$
				potentialRename = true;
			}
		} catch (Exception e) {
			// the candidate is too short to be a rename of the base name
		}
		return potentialRename;
	}

	/**
	 * Given a non-null rdfURI and list of possible conflicts, return a unique version by manipulating a discriminator. The discriminator
	 * is the integer that follows the last "_" found in the rdfURI string.
	 * @param rdfURI is the original rdfURI
	 * @param rdfuriNameset is the set of all existing rdfURI values we think might conflict. ideally we might be able to
	 *   construct this easily as a precomputed HashSet to tighten up performance..
	 * 
	 * @return A unique rdfURI as an Optional<String>
	 */
	public static Optional<String> getUniqueRDFURI(String rdfURI, List<String> rdfuriNameset) {
		String baseName = null;
		String constructed = null;
		// A null URI or one not already in the list returns absent, meaning no change is needed.
		// contains on a List is linear, so each probe scans the whole list.
		if (rdfURI != null && rdfuriNameset.contains(rdfURI)) {
			int suffixCount = 0;
			baseName = rdfURI;
			// we believe that the discriminator is a "_N" sequence where
			// "N" is just the integer we want and NOTHING ELSE. Find the integer and increment
			// it to see what to try next.
			int index = rdfURI.lastIndexOf('_');

			try {
				String suffixString = rdfURI.substring(index+1);
				suffixCount = Integer.parseInt(suffixString)+1;
				// The base is only cut at '_' when the tail parses as an integer. For "res_3" the
				// base is "res" and the first try is "res_4". For "res_a" the whole URI stays as
				// the base and the first try is "res_a_1". With no '_', index is -1 and the whole
				// URI is parsed.
				baseName = rdfURI.substring(0,index);
			} catch (Exception e) {
				// we got a search error of some sort -- momentarily give up
				// on optimization and bump the series from 1 until a non-conflict is found
				suffixCount = 1;
			}

			constructed = baseName+"_"+suffixCount; //$NON-NLS-1$
			while(rdfuriNameset.contains(constructed)) {
				suffixCount++;
				constructed = baseName+"_"+suffixCount; //$NON-NLS-1$
			}

			return Optional.of(constructed);
		}
		
		return Optional.absent();
	}

	/**
	 * Retrieve the ReqIF definition resource
	 * 
	 * @param params the non-null request params
	 * @param reqifDataDefinition the uri of the definition
	 * @return the definition
	 */
	public static ReqIFDefinition fetchReqIFDefinitionFromStorage(RestParams params, String reqifDataDefinition) {
		ReqIFDefinition definition = null;
		StorageParams storageParams = (StorageParams) params.init(new StorageParams());
		QueryScopeParameters scopeParams =  (QueryScopeParameters) params.init(new QueryScopeParameters());
		scopeParams.setConceptUri(reqifDataDefinition);
		// The concept URI is resolved to a concrete version URI before reading, so the stored
		// state for the current scope is loaded.
		String versionUri = ((IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class)).getVersion(scopeParams);
		try {
			Model definitionModel = null;
			if (RepositoryVersion.is06Aware()) {
				RestParams restParams = (RestParams) params.init(new RestParams());
				restParams.setURI(versionUri);
				definitionModel = ReqIFService.doRetrieveReqifDefinition06(restParams);
			} else {
				definitionModel = (Model) ((IStorageService) Activator.getInstance().getService(IStorageService.class))
					.retrieveResource(storageParams.setURI(versionUri)).getAdapter(Model.class);
			}
			definition = ReqIFDefinition.initializeFromModel(definitionModel);
			definition.setUri(reqifDataDefinition);
			return definition;
		} catch (Exception e) {
			// Every failure, including a null model or one that cannot be parsed, is rethrown
			// wrapped with one localized export message.
			throw RMThrowables.propagate(new Exception(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIFExportServiceInternal_3, e));
		}
	}

	/**
	 * Validates that the conceptUri is the first element in the versionHistory.
	 * 
	 * @param conceptUri The conceptURI to check.
	 * @param versionHistory The version history to check against.
	 * @return true if the oldest entry of the version history has the conceptUri as its version
	 */
	public static boolean validateIsConceptUriForVersionList(String conceptUri,
			List<IVersionHistoryEntry> versionHistory) {
		if (Strings.isNullOrEmpty(conceptUri))
			return false;
		if (versionHistory == null || versionHistory.size() <= 0)
			return false;
		boolean isConceptUri = true;
		// Sort the list by creation time
		Collections.sort(versionHistory, new Comparator<IVersionHistoryEntry>() {
			public int compare(IVersionHistoryEntry c1, IVersionHistoryEntry c2) {
				if (c1.getCreationTime().getTime() < c2.getCreationTime().getTime()) {
					return -1;
				} else if (c1.getCreationTime().getTime() > c2.getCreationTime().getTime()) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		IVersionHistoryEntry entry = versionHistory.get(0);
		// Compares only the oldest entry's version. Later entries are not checked.
		if (!entry.getVersion().equals(conceptUri))
			isConceptUri = false;
		return isConceptUri;
	}

	/**
	 * Checks that an artifact model contains an rrm:ofType predicate of type resource.
	 * @param model The model to check
	 * @param rdfXML The XML contents of the model
	 * @throws Exception if no rrm:ofType resource is found
	 */
	public static void validateArtifactRDFModel(Model model, String rdfXML) throws Exception {
		ResIterator ofTypeIter = model.listResourcesWithProperty(RRMType.ofType);
		boolean hasOfType = false;
		// Only the first resource carrying rrm:ofType is examined. Others in the model are
		// ignored.
		if (ofTypeIter.hasNext()) {
			Resource resource = ofTypeIter.next();
			StmtIterator statements = model.listStatements(resource,
					RRMType.ofType, (RDFNode)null);
			
			while (statements.hasNext()) {
				Statement statement = statements.next();
				String uri = statement.getResource().getURI();
				// A statement whose object is a literal makes getResource throw. Blank-node
				// objects have a null URI and do not count.
				if (!(uri == null || uri.isEmpty()))
					hasOfType = true;
			}			
		}
		if (!hasOfType) {
			String msg = ((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_CreateMissingOfType;
			String contents = NLS.bind(
					((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_RdfXmlContents,
					new String[] { rdfXML }, new Object[] {});
			logger.error(msg);
			logger.error(contents);
			Exception ex = new RuntimeException(msg);
			throw ex;
		}
	}

	/**
	 * Find the URI of the TypeSystem resource with the given sameAs URI
	 * 
	 * @param projectTypeSystem
	 * 				instance of the type system object
	 * @param sameAs
	 * 				the sameAs value to search for
	 * @param isDataType
	 * 				flag indicating if the resource we search for is a DataType
	 * @param isAttributeDef
	 * 				flag indicating if the resource we search for is a AttributeDefinition
	 * @return the URI of the TypeSystem resource with the given sameAs URI
	 * @throws IOException 
	 */
	public static String getTypeResourceURIFromSameAs(IProjectTypeSystem projectTypeSystem, String sameAs, boolean isDataType, boolean isAttributeDef) throws IOException {
		BaseType typeSystemResource;
		String resourceUrl = null;
		try {
			// The lookup order matters: well-known type system resources first, then well-known
			// attribute types, then the caller's flags. attribute definition takes precedence over
			// data type, and data type over the object-type then link-type fallback.
			typeSystemResource = projectTypeSystem.getTypeSystemResourceByWellKnownUri(sameAs);
			if (typeSystemResource != null) {
				resourceUrl = typeSystemResource.getUrl();
			} else if (RRMType.WellKnownAttributeType.findWellKnownAttributeType(sameAs) != null) {
				resourceUrl = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAs, RRMType.AttributeType.getURI());
			} else if (isAttributeDef) {
				resourceUrl = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAs, RRMType.AttributeDefinition.getURI());
			} else if (isDataType) {
				resourceUrl = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAs, RRMType.AttributeType.getURI());
			} else {
				resourceUrl = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAs, RRMType.ObjectType.getURI());
				if (resourceUrl == null) {
					resourceUrl = projectTypeSystem.findGenericTypeDefinitionBySameAs(sameAs, RRMType.LinkType.getURI());					
				}
			}
		} catch (Exception e) {
			// Failures are logged and return null, the same as not found. The declared IOException
			// is never thrown from here.
			logger.error(String.format("Error getting type resource from sameAs [%s]", sameAs), e); //$NON-NLS-1$
		}
		return resourceUrl;
	}

	/**
	 * Compare 2 Strings, empty or null values are equal, non equal otherwise.
	 * @param str1 the string to compare to
	 * @param str2 the other string
	 * @return true if both Strings are empty or null or if they are equal, false otherwise 
	 */
	public static boolean compare(String str1, String str2) {
		if (Strings.isNullOrEmpty(str1) && Strings.isNullOrEmpty(str2))
				return true;

		// When str1 is empty and str2 is non-empty, the result is false because the first check
		// needs both empty.
		if ((!Strings.isNullOrEmpty(str1)) && (str1.equals(str2))) 
			return true;
		
		return false;
	}
}
