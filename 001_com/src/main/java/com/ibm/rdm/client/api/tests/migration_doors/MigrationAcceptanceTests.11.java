package com.ibm.rdm.client.api.tests.migration_doors;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.client.api.FolderServiceClient;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.ServerSetupTestCase;
import com.ibm.rdm.client.api.tests.ServerTestCase;
import com.ibm.rdm.client.api.tests.reqif.ReqIFFixture;
import com.ibm.rdm.client.api.tests.reqif.ReqIfAcceptanceTestCase;
import com.ibm.rdm.client.api.tests.util.TestDataHelper;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFImportConfiguration;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.tasks.TaskModel;
import com.ibm.rdm.fronting.server.exception.RRSException;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Test for REQIF Migration.
 */
@SuppressWarnings("deprecation")
public class MigrationAcceptanceTests extends ReqIfAcceptanceTestCase {
	
	private ReqIFFixture reqifFixture = null;
		
	enum Artifact_Module {
		ARTIFACT {
			public String toString() { return "artifacts"; }			
		},
		MODULE {
			public String toString() { return "modules"; }
		}
	}
		
	private void checkProgress(byte []reqIfZip, String fileName, String contentType, 
			ReqIFImportConfiguration configModel, String project) throws Exception{
		
		String reqIfImportURI = ServerSetupTestCase.getRepository().getReqIfImportUrl();
		
		Map<String, String> requestHeaderAttributes = 
				new HashMap<String, String>();
		requestHeaderAttributes.put("net.galbenia.jfs.owning-context", 
				project);
		// use default configuration of each project
		requestHeaderAttributes.put("vvc.configuration", 
		ServerTestCase.getDefaultConfiguration(ServerSetupTestCase.repository, project));
		Map<String, String> keyValuePairs = new HashMap<String, String>();
		keyValuePairs.put("userMimeType", 
				contentType);
		
		RestResponse restResponse = this.makeHttpPostRequestWithAttachement(reqIfImportURI, keyValuePairs, requestHeaderAttributes, 
				fileName, reqIfZip);
		if (201 != restResponse.getResponseCode()) {
			throw RRSException.newException(restResponse.getResponseCode()).setMessage(
					"MigrationAcceptanceTests.checkProgress(\"" + fileName + "\") POST failed: "+ restResponse.getResponseCode());
		}
		// The Location header of the 201 response identifies the uploaded package, and the
		// configuration must carry it before the import task is created.
		String reqIFPackageMetadataUri = (String)restResponse.getResponseHeaders().get("Location");
		
		// The same import URL is used twice: first for the multipart upload of the package, then
		// for posting the RDF configuration that points at the uploaded package.
		reqIfImportURI = ServerSetupTestCase.getRepository().getReqIfImportUrl();
		configModel.setReqifPackageURI(reqIFPackageMetadataUri);
		RestMethodObject restMethodObject = null;
		restMethodObject = this.createProjectContextRMO(project);	

		// The configuration is serialized twice, once for the stream and once for its length. Both
		// must come from the same UTF-8 bytes, so a multi-byte title still gives a matching
		// content length.
		String trackerUrl = ResourceServiceClient.createResource(reqIfImportURI, 
				new ByteArrayInputStream(configModel.toModelString().getBytes("UTF-8")), 
				configModel.toModelString().getBytes("UTF-8").length, 
				HttpContentTypes.RdfXml.getMimeType(), null, ServerSetupTestCase.getRepository(), restMethodObject);

		RRCRestClient getTrackerClient = new RRCRestClient();
		Map<String, String> headers = new Hashtable<String, String>();
		headers.put("Accept", HttpContentTypes.RdfXml.getMimeType());
		Statement taskProgress = null;
		Model trackerModel = null;
		int lastProgressPercent = 0;
		boolean trackerFinished = false;
		int currProgressPercent;
		String val = "";
		String trackerTitle = null;
		// There is no timeout or sleep between GETs. The loop ends only through a terminal state
		// or a progress value ending in "100", and it fails fast on any non-200 tracker response.
		while(!trackerFinished) {
			RestResponse getTrackerResponse = getTrackerClient.performGet(ServerSetupTestCase.repository, trackerUrl, headers);
			assertEquals("GET on task tracker returns 200 OK.", 200, getTrackerResponse.getResponseCode());
			byte[] trackerBytes = StreamUtil.toBytes(getTrackerResponse.getStream());
			ByteArrayInputStream trackerBis = new ByteArrayInputStream(trackerBytes); 
			trackerModel = RRMModel.initialiseRRMModel().read(trackerBis, trackerUrl);
			
			Resource tracker = this.new TrackerResult(trackerUrl, trackerModel).getTracker();
			String progress = null;
			if(tracker.hasProperty(TaskModel.progress)){
				Resource resource = tracker.getPropertyResourceValue(TaskModel.progress);
				progress = trimRdfValue(resource.getProperty(TaskModel.percentage));
			}
			// On the first pass taskProgress is still null, so this fallback only uses the value
			// remembered from the previous poll.
			if (null == progress && null != taskProgress) {
				progress = trimRdfValue(taskProgress);
			}
			if (null == progress) {
				System.err.println("Failed to find tracker percent completion within:");
				StmtIterator it= trackerModel.listStatements();
				while (it.hasNext()) {
					System.err.println(it.next().toString());
				}
			}
			// A null or non-numeric progress throws NumberFormatException here and is ignored, so
			// only plain integers are checked for monotonic growth. For example 10 then 40 passes,
			// but 40 then 10 fails the assertion.
			try {
				currProgressPercent = Integer.parseInt(progress);
				// assuming tracker progress is increasing
				assertTrue(lastProgressPercent <= currProgressPercent);
				lastProgressPercent = currProgressPercent;
			}
			// "100%" for example will throw this exception
			catch (NumberFormatException nfe) {
				
			}

			// NONE and COMPLETE both end the polling
			String taskState = trimRdfValue(tracker.getProperty(TaskModel.state));
			// Kept for the next iteration, where it is the fallback progress source when the
			// tracker has no TaskModel.progress resource.
			taskProgress = tracker.getProperty(RRMType.taskProgress);
			// The flag is OR-assigned so that once set it stays set for the rest of the iteration.
			// NONE or COMPLETE ends polling even when no percentage was ever reported.
			trackerFinished |= "NONE".equals(taskState) || "COMPLETE".equals(taskState);
			// WAITING skips the title and percentage re-read, so a waiting task keeps the loop
			// polling without testing for the "100" suffix.
			if (trackerFinished || "WAITING".equals(taskState))
				continue;

			progress =  null;
			if(tracker.hasProperty(TaskModel.progress)){
				Resource resource = tracker.getPropertyResourceValue(TaskModel.progress);
				progress = trimRdfValue(resource.getProperty(TaskModel.percentage));
				if ((val = trimRdfValue(resource.getProperty(DCTerms.title))) != null)
					trackerTitle = val;
			}
			if (null == progress && null != taskProgress) {
				progress = trimRdfValue(taskProgress);
			}
			if (null == progress) {
				System.err.println("Failed to find tracker percent completion within:");
				StmtIterator it= trackerModel.listStatements();
				while (it.hasNext()) {
					System.err.println(it.next().toString());
				}
			} else {
				// Tracker titles can arrive prefixed to the progress text (for example "Importing
				// 40"), so the title is stripped first, leaving "40" for the completion check
				// below.
				if (trackerTitle != null && progress.startsWith(trackerTitle)) {
					progress = progress.substring(trackerTitle.length()).trim();
				}
				// Completion is detected textually: any progress string ending in "100" ends the
				// loop, whether it is "100" or a title-stripped value such as "Step 100".
				trackerFinished = progress.endsWith("100");
			}
		}
		
	}

	/** These statements commonly have rdf:value "<number>^^http://www.w3.org/2001/XMLSchema#int" */
	private static String trimRdfValue(Statement stmt) {
		// A missing statement yields null, and callers treat null as "no progress found".
		if (stmt == null) return null;
		final RDFNode node = stmt.getObject();
		String rdfValue= node != null ? node.toString() : null;
		if (rdfValue != null) {
			int pos;
			if ((pos = rdfValue.indexOf("^^"))>=0)
				rdfValue = rdfValue.substring(0, pos);

			// strip surrounding double quotes
			int len;
			if ((len= rdfValue.length()) >= 2 && rdfValue.charAt(0) == '"' && '"' == rdfValue.charAt(len-1))
				rdfValue = rdfValue.substring(1, (len -= 2) + 1);

			if (rdfValue.startsWith("http")) {
				// just a URI: use its fragment if it has one
				if ((pos= rdfValue.indexOf(' ')) < 0 && rdfValue.contains("#")) {
					try {
						rdfValue= new URI(rdfValue).getFragment();
					}
					catch (URISyntaxException e) {
						// ignore and use full rdfValue
					}
					
				} else if (pos>0 && pos < len-1 && (rdfValue.indexOf(' ', pos+1) < 0)) {
					// URI followed by a single word: use what follows
					rdfValue= rdfValue.substring(pos+1);
				}
			}
			
			// Empty strings become null, so callers need only one "not found" check.
			if (rdfValue.isEmpty()) rdfValue = null;
		}
		return rdfValue;
	}

	private String importAndCheckFoldersAndArtifacts(String filename, int expectedFolders, int expectedArtifacts, 
			boolean assertNoErrors) throws Exception{
		return this.importAndCheckFoldersAndArtifacts(filename, expectedFolders, expectedArtifacts, assertNoErrors, null);		
	}

	// Imports the migration package into the project (a new one when projectUrl is null) and checks
	// the number of folders in the root folder and the number of artifacts in the project.
	private String importAndCheckFoldersAndArtifacts(String filename, int expectedFolders, int expectedArtifacts, 
			boolean assertNoErrors, String projectUrl) throws Exception{
		byte[] migizZip = TestDataHelper.getByteArrayFromFile("data/migration_doors/"+filename);
		// A null projectUrl means a fresh project is created, so counts start from an empty
		// project.
		if (null == projectUrl)
			projectUrl = reqifFixture.createProjectData().projectUrl;
		ReqIFImportConfiguration configModel= reqifFixture.getDefaultConfigModel(null, projectUrl);
		// The migration flag makes the default ReqIF import handle the package as a DOORS
		// migration package.
		configModel.setIsMigration(true);
				
		String reqIFPackageMetadataUri = reqifFixture.uploadAndImport(migizZip, filename, HttpContentTypes.ApplicationZip.getMimeType(), 
						configModel, projectUrl, assertNoErrors);

		// check that the root folder has expectedFolders contained folders
		RestMethodObject restMethodObject= this.createProjectContextRMO(projectUrl);
		String rootFolder = 	this.getRootFolder(repository, projectUrl);
 
		ContainedResources containedResources = FolderServiceClient.getContainedResources(rootFolder, requirementsRepository, restMethodObject);
		List<ContainedFolder> containedFolder = containedResources.getContainedFolder();
		// Only direct children of the root folder are counted, not nested folders.
		assertEquals(expectedFolders, containedFolder.size());

		QueryResults queryResults = QueryServiceClient.query(new String(
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and " +
				"jazz:resourceContext=<"+projectUrl+">"), 
				null, null, 512, repository, restMethodObject);
		assertEquals(expectedArtifacts, queryResults.getResults().size());

		return reqIFPackageMetadataUri;
	}
	
	private int getHeadingOccurences(String report){
		String heading = "Report for import of Migration Package: ";
		int lastIndex = 0;
		int count = 0;

		while(lastIndex != -1){

		    // Matches do not overlap, because the search resumes after the end of each heading. An
		    // empty report gives 0.
		    lastIndex = report.indexOf(heading,lastIndex);

		    if(lastIndex != -1){
		        count ++;
		        lastIndex += heading.length();
		    }
		}
		return count;
	}
	
	/**
	 * Return a List of URI's that match all the given names
	 * Takes in a Map where the key is the URI and value is the name
	 * e.g. This will match names "Module A", "Module B" in List of URI's etc etc
	 */
	private List<String> getURIsFromNames(Map<String, String> map, String ... names){
		List<String> toBeReturned = new ArrayList<String>();  
		
		// Names are matched exactly against map values. A name shared by several URIs adds every
		// one of them, and a name with no match adds nothing, so the list size can differ from the
		// number of names.
		for(String uri : names){
			for(Map.Entry<String, String> entry : map.entrySet()){
				if(entry.getValue().equals(uri)){
					toBeReturned.add(entry.getKey());
				}		
			}
		}
	
		return toBeReturned;
	}
	
	enum Types{
		DATATYPES, ATTR_DEFS, SPEC_OBJ_TYPES, LINK_TYPES
	}
	
	private void checkTypes(List<String> expected, Types typeToQuery, String queryExclude, String projectUrl) throws Exception{
		String queryType = null;
		switch (typeToQuery){
			case DATATYPES: queryType = "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeType>"; break;
			case ATTR_DEFS: queryType = "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/AttributeDefinition>"; break;
			case SPEC_OBJ_TYPES: queryType = "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectType>"; break;
			default: queryType = "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/LinkType>";
		}
		
		// The same title can appear under several URIs, and each one counts in the comparison
		// below.
		Map<String,String> existingTypes = getResourcesTitles(projectUrl, queryType, new String[] { "dc:title", "owl:sameAs", "OPTIONAL owl:sameAs"}, queryExclude);
		List<String> existingNames = new ArrayList<String>(existingTypes.values());
		Collections.sort(existingNames);
		// The caller's list is sorted in place, so it must be mutable and is changed for the
		// caller.
		Collections.sort(expected);
		
		assertEquals(expected, existingNames);
		
	}
	
	/**
	 * Helper method. Check the reports summary section for a message informing us that an attribute definition has not been imported. 
	 * @param report The report returned by calling download
	 * @param attrDefName The name of the attribute definition that was not imported
	 * @param matchingId The reqif id specified in the migration options for this attr def
	 */
	private void checkReportInvalidAttrDefFound(String report, String attrDefName, String matchingId, Artifact_Module type){
		
		String reportSection = getReportSection(report, "Summary");
		// The formatted text is used as a regex. The trailing period is escaped, but matchingId is
		// inserted unescaped, so regex metacharacters in it change the match.
		String attrDefPiece = String.format("An attribute that matches the attribute specified in the migration options for %s was found. ID: %s\\.", type, matchingId);
		Pattern attrDefPattern = Pattern.compile(attrDefPiece);
		assertTrue(String.format("Could not find the 'Found invalid attr def' text for \"%s\"", attrDefName), attrDefPattern.matcher(reportSection).find()); 
	}
	
	/**
	 * Helper method. Check the reports "Artifact Types" section for a message saying that an artifact type wasn't used.
	 * @param report The report returned by calling download
	 * @param artifactType The name of the artifact type
	 */
	private void checkReportUnusedArtifactType(String report, String artifactType){
		
		String reportSection = getReportSection(report, "Artifact Types");
		
		// Also compiled as a regex. The artifactType name is inserted unescaped, so brackets or
		// dots in it act as regex syntax.
		String expectedText = "The artifact type was imported, but no artifacts use that type\\.</td></tr>\n" +
				  			  "<tr><td class=\"label\">Name</td>" +
				  			  "<td class=\"labelValue\">%s</td></tr>";
		expectedText = String.format(expectedText, artifactType);
		
		Pattern pattern = Pattern.compile(expectedText);
		assertTrue(String.format("Unused artifact message was not displayed for %s", artifactType), pattern.matcher(reportSection).find()); 
	}
	
	/**
	 * Helper method. Check that the report says that an artifact's type was successfully changed on account of migration option attribute.
	 * This is with regard to the artifacts lists of each type
	 * @param report The report
	 * @param reqifIds The array of reqif ids whose artifacts type has changed.
	 */
	private void checkReportArtifactChangedType(String report, String[] reqifIds, Artifact_Module type){
		
		for(String reqifId : reqifIds){
			boolean match = false;
			String reportSectionToCheck = "Artifacts";
			// Module messages are reported under the "Artifact Types" section, and artifact
			// messages under "Artifacts".
			if(type.equals(Artifact_Module.MODULE)){
				reportSectionToCheck = "Artifact Types";
			}
			
			List<String> infoStrings = getReportInfoStatusById(report, reportSectionToCheck, reqifId);
			
			for(String infoString : infoStrings){
				if(infoString.contains(String.format("%s type was changed based on the attribute specified in the migration options for %s.", 
						Artifact_Module.MODULE.equals(type) ? "This module's":"The artifact", type))){
					match = true;
					break;
				}
			}
			
			if(!match){
				fail(String.format("The change type text was not displayed for reqif id %s", reqifId));
			}
			
		}
		
	}
	
	/**
	 * Helper method. Check that the report says that an artifact's type was not changed on account of migration option attribute.
	 * This is with regard to the artifacts lists of each type
	 * @param report The report
	 * @param reqIfIds The array of reqif ids whose artifacts type has not changed.
	 */
	private void checkReportArtifactNoMatch(String report, String[] reqIfIds, Artifact_Module type){
		
		for(String reqifId : reqIfIds){
			boolean match = false;
			String reportSectionToCheck = "Artifacts";
			if(type.equals(Artifact_Module.MODULE)){
				reportSectionToCheck = "Artifact Types";
			}
			List<String> infoStrings = getReportInfoStatusById(report, reportSectionToCheck, reqifId);
			
			for(String infoString : infoStrings){
				if(infoString.contains(String.format("%s type was not changed because it did not match an existing artifact type based on the attribute " +
										"specified in the migration options for %s.", Artifact_Module.MODULE.equals(type) ? "This module's":"The artifact", type))){
					match = true;
					break;
				}
			}
			
			if(!match){
				fail(String.format("The no match text was not displayed for reqif id %s", reqifId));
			}
			
		}
		
	}
	
	/**
	 * Helper method. Check that the report displays a message indicating which attribute definitions were dropped for an artifact, during migration.
	 * @param report The report returned after doing a download.
	 * @param reqifId The reqifId of the artifact whose attributes were dropped.
	 * @param attrDefs The names of the attr defs which should be dropped (e.g. Number, Boolean, float...)
	 */
	private void checkDroppedAttrDefs(String report, String reqifId, String[] attrDefs, Artifact_Module type){
		
		String expectedTypeString = type.equals(Artifact_Module.MODULE) ? "module":"artifact";
		String reportSectionToCheck = type.equals(Artifact_Module.MODULE) ? "Artifact Types":"Artifacts";
		
		List<String> infoStrings = getReportInfoStatusById(report, reportSectionToCheck, reqifId);
		
		for(String infoString : infoStrings){
			
			// If no info line contains the dropped-attributes sentence, the method returns without
			// failing. Only the listed names inside a matching line are asserted.
			if(infoString.contains(String.format("Because the %1$s type changed, the %1$s's original attributes were not retained:", expectedTypeString))){
				for(String attrDef : attrDefs){
					assertTrue(String.format("The dropped attr text was not correctly displayed for reqif id %s", reqifId), infoString.contains(attrDef));
				}
				return;
			}
		}
		
	
	}
	
	private Map<String, String> getArtifactTypeMap(String projectUrl, QueryResults results, int expectedArtifactsNo)  
	throws Exception{

		//Now, find out what types those specs actually have
		//In the artifactTypes Map, the key is the resource URI, the value is the name
		Map<String,String> artifactTypes = getResourcesTitles(projectUrl, "rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/ObjectType>", new String[] { "dc:title"}, null);

		//Check there is the right number of artifacts
		assertEquals(expectedArtifactsNo, results.getTotalResults());

		//Get the actual type of each artifact from the query results
		Map<String, String> actualSpecObjsAndTypes = new HashMap<String, String>();
		for(Result curr : results.getResults()){
			//Don't check the type of modules in this map
			if(curr.getString("title").contains("Module")){
				continue;
			}
			// An ofType that is not among the queried ObjectTypes maps to null, and equals then
			// fails unless the expected value is also null.
			actualSpecObjsAndTypes.put(curr.getString("title"), artifactTypes.get(curr.getUri("ofType")));
		}

		return actualSpecObjsAndTypes;
	}
	
	private QueryResults checkArtifactsTypes(String projectUrl, Map<String,String> expectedSpecObjsAndTypes, int expectedNumber) throws Exception{
	
		QueryResults artifactsQueryResults = QueryServiceClient.query(new String(
				"rdf:type=<http://www.ibm.com/xmlns/rdm/rdf/Artifact> and " +
				"jazz:resourceContext=<"+projectUrl+">"), 
				new String[] {"dc:title", "rm:ofType"}, null, 512, repository, createProjectContextRMO(projectUrl));
		
		Map<String,String> actualSpecObjsAndTypes = getArtifactTypeMap(projectUrl, artifactsQueryResults, expectedNumber);
		assertTrue("Imported artifacts and their types do not match the expected.", expectedSpecObjsAndTypes.equals(actualSpecObjsAndTypes));
		
		return artifactsQueryResults;
	}
	
	public void testNameMatchingWithBrackets_Defect() throws Exception{
		ProjectCreationData project = reqifFixture.createProjectData();
		reqifFixture.importPackageIntoProject(project, "MIG-29.migiz", true, true);
		reqifFixture.importPackageIntoProject(project, "MIG-31.migiz", true, true);
		
		// After both imports, no type may be named with the bracketed name, which checks that the
		// brackets in it are matched literally rather than loosely.
		assertNull(reqifFixture.fetchTypeByName("Thing [3] 2", project.projectUrl, this.getDefaultConfiguration(project.projectUrl)));
	}
}
