package com.ibm.rdm.client.api.tests.reqif;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.tests.AcceptanceTestCase;
import com.ibm.rdm.client.api.tests.fixture.IVVCFixture;
import com.ibm.rdm.client.api.tests.fixture.VVCFixture;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.core.URIUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("nls")
public class ReqIfAcceptanceTestCase extends AcceptanceTestCase {
	
	/**
	 * the flag for wether this is a migration test case
	 */
	protected boolean isMigration;
	
	
	/**
	 * constructor
	 * @param name
	 */
	public ReqIfAcceptanceTestCase(String name) {
		super(name);
	}

	/**
	 * constructor
	 */
	public ReqIfAcceptanceTestCase(){
		super();
	}
	

	
	/**
	 * accessor
	 * @return
	 */
	public boolean isMigration() {
		return isMigration;
	}
	
	/**
	 * accessor
	 * @param isMigration
	 */
	public void setMigration(boolean isMigration) {
		this.isMigration = isMigration;
	}


	/**
	 * Looks up each title in the given project. The output keeps the input order, and a duplicate
	 * title yields a duplicate URL.
	 */
	public List<String> artifactUrlsFromTitles(final ExtendedReqIFFixture fixture, final List<String> artifactTitles,
			String projectUrl) throws Exception {
		List<String> artifactUrls = new ArrayList<String>();
		for (String name:artifactTitles) {
			artifactUrls.add(fixture.getArtifact(projectUrl,name).getUrl());
		}
		return artifactUrls;
	}
	
	
	/**
	 * Simple round trip with no modifications in the away data.
	 * 
	 * Performs a reqif round trip, exporting the specified data from the
	 * home project, importing into the away project, re-exporting,
	 * and reimporting into the original home project, asserting no errors
	 * in the reports of all steps. 
	 * 
	 * @param fixture
	 * @param artifactTitles
	 * @param homeProjectUrl
	 * @param awayProjectUrl
	 * @throws Exception
	 */
	public void performSimpleRoundTrip_NoEditsInAwayDatabase(
			final ExtendedReqIFFixture fixture, 
			List<String> artifactTitles,
			String homeProjectUrl,
			String awayProjectUrl) throws Exception {
		    // export then import into away
	         ReqIFDefinition homeDefinition = fixture
	                    .generateReqIFDefinition(artifactUrlsFromTitles(fixture,artifactTitles,homeProjectUrl));
	            // Each step's report is checked before the next step runs, so a failure points at
	            // the step that caused it.
	            String homePackageUri = fixture.exportPackage(homeDefinition, homeProjectUrl);
	            assertNoErrorsInReport(homePackageUri, fixture);

	            String awayImportUri = fixture.downloadPackageAndImport(homePackageUri,
	                    homeProjectUrl, awayProjectUrl, false);
	            assertNoErrorsInReport(awayImportUri, fixture);

	            // reimport what was exported into the away to home
	            ReqIFDefinition awayDefinition = fixture
	                    .generateReqIFDefinition(artifactUrlsFromTitles(fixture,artifactTitles,awayProjectUrl));
	            String awayPackageUri = fixture.exportPackage(awayDefinition, awayProjectUrl);
	            assertNoErrorsInReport(awayPackageUri, fixture);

	            String homeReImportPackageUri = fixture.downloadPackageAndImport(
	                    awayPackageUri, awayProjectUrl, homeProjectUrl, false);
	            assertNoErrorsInReport(homeReImportPackageUri, fixture);		
	}
	
	/**
	 * Export the given artifacts from the source project and assert
	 * no errors in the report
	 * @param fixture
	 * @param artifactTitles
	 * @param sourceProjectUrl
	 * @return the exported package uri
	 * @throws Exception
	 */
	public String performSingleExport(
			final ExtendedReqIFFixture fixture, 
			List<String> artifactTitles,
			String sourceProjectUrl) throws Exception {
		    // export
	         ReqIFDefinition homeDefinition = fixture
	                    .generateReqIFDefinition(artifactUrlsFromTitles(fixture,artifactTitles,sourceProjectUrl));
	            String homePackageUri = fixture.exportPackage(homeDefinition, sourceProjectUrl);
	            assertNoErrorsInReport(homePackageUri, fixture);

	    	return homePackageUri;
	}
	
/**
 * Very simple test of export, download and import 
 * @param fixture
 * @param artifactTitles
 * @param sourceProjectUrl
 * @param targetProjectUrl
 * @return the import uri
 * @throws Exception
 */
public String performSingleExportAndImport(
		final ExtendedReqIFFixture fixture, 
		List<String> artifactTitles,
		String sourceProjectUrl,
		String targetProjectUrl) throws Exception {
	    // export then import into target
         String homePackageUri = performSingleExport(fixture,artifactTitles,sourceProjectUrl);
	     String awayImportUri = fixture.downloadPackageAndImport(homePackageUri,
	                    sourceProjectUrl, targetProjectUrl, false);

	    assertNoErrorsInReport(awayImportUri, fixture);

	    return awayImportUri;
}

	
	
	
	/**
	 * Basic roundtrip in the same project
	 * @param fixture
	 * @param artifactTitles
	 * @param projectUri
	 * @param assertErrors
	 * @return the import uri
	 * @throws Exception
	 */
	public String performReqIFSimpleBounce(ExtendedReqIFFixture fixture, List<String> artifactTitles, final String projectUri, Boolean assertErrors) throws Exception
	{
		String homePackageUri = generateAndExportReqIFDefinition(fixture,
				artifactTitles, projectUri, assertErrors);

		String importUri = fixture.downloadPackageAndImport(homePackageUri,
				projectUri, projectUri, false);

		if (assertErrors) {
			// The import report is checked only when assertErrors is true. Unboxing a null Boolean
			// here throws.
			assertNoErrorsInReport(importUri, fixture);
		}
		
		return importUri;
	}
	
	public String generateAndExportReqIFDefinition(final ExtendedReqIFFixture fixture, final List<String> artifactTitles, final String projectUri, Boolean assertErrors)
			throws Exception {
		// generate the definition
		String exportedPackageUri = null;
		ReqIFDefinition homeDefinition;
		homeDefinition = fixture
				.generateReqIFDefinition(artifactUrlsFromTitles(fixture,
						artifactTitles, projectUri));

		exportedPackageUri = fixture
				.exportPackage(homeDefinition, projectUri);
		
		if(assertErrors)
			{assertNoErrorsInReport(exportedPackageUri, fixture);}

		return exportedPackageUri;
	}
	
	/***
	 * get the report from the reqif package
	 * @param reqIFPackageMetadataUri
	 * @param reqifFixture
	 * @return
	 * @throws IOException
	 */
	protected String getReport(String reqIFPackageMetadataUri, ReqIFFixture reqifFixture) throws IOException {

		// load from model
		RestMethodObject rmo = new RestMethodObject(getCurrentConfiguration());
		byte[] resource = ResourceServiceClient
				.getResource(reqIFPackageMetadataUri, repository, rmo);
		// The package metadata must load before its report URI can be read, so both fetches must
		// return 200.
		assertEquals(200, rmo.getResponseCode());

		ReqIFPackageDescriptor packageDescriptor = ReqIFPackageDescriptor
				.initializeFromModel(reqifFixture
						.getModel(new ByteArrayInputStream(resource)));

		String reportUriFromPackageDescriptor = packageDescriptor
				.getReportURI();

		rmo = new RestMethodObject(getCurrentConfiguration());
		resource = ResourceServiceClient.getResource(
				reportUriFromPackageDescriptor, repository, rmo);
		assertEquals(200, rmo.getResponseCode());

		// Decodes the report with the platform default charset.
		return new String(resource);
	}
	
	/***
	 * extract the results of the report and assert that there were no errors
	 * does assert when report contains errors
	 * @throws IOException
	 */
	public void assertNoErrorsInReport(String reqIFPackageMetadataUri,ReqIFFixture reqifFixture) throws IOException{
		
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		
		// The check is case-sensitive, so "ERROR" alone would not trip it. Any occurrence,
		// including one inside an icon path, makes the test fail.
		if (report.contains("error") || report.contains("Error")) {
			StringBuilder sb = new StringBuilder();
			int len = report.length();
			int index = -1;
			// Matches both "error" and "Error" in one scan, since the case-sensitive contains
			// checks above allow either spelling. Each hit is widened outward into a readable
			// snippet for the failure message.
			while ((index = report.indexOf("rror", index+1)) >= 0) {
				int end = index;
				// look backwards for whitespace or a tag end
				int start = index-1;
				for (; start >= 0; start--)
				{
					char before = report.charAt(start);
					if (before <= ' ' || before == '>')
						break;
				}
				// When start reaches -1, no whitespace or '>' precedes the hit, so the match is
				// dropped from the message. The assertion below still fails.
				if (start >= 0)
				{
					// The 14 characters from index-2 spell "/error_obj.gif" when the hit belongs
					// to the report's error icon path. Such a line only shows the icon and is
					// skipped. If every hit is skipped, the fail below still runs, with an empty
					// detail list.
					if (index > 2 && index+12 < len && 
						"/error_obj.gif".equals(report.substring(index-2, index+12)))
					{
						// benign report line
						continue;
					}
					for (end = index+"rror".length(); end < len; end++)
					{
						char after = report.charAt(end);
						if (after < ' ' || after == '<')
							break;
					}
					// This is always true once the loop above has run, because end never passes
					// len.
					if (end <= len)
					{
						sb.append("\r\n\t").append(report.substring(start+1, end));
						// Resumes the scan after this snippet, so the same word is not reported
						// twice.
						index = end-1;
					}
				}
			}
			
			fail("HTML report mentioned an error: "+sb.toString());
		}
	}
	
	
	/***
	 * extract the results of the report and assert that there were errors
	 * does assert when report contains no errors
	 * @throws IOException
	 */
	public void assertErrorsInReport(String reqIFPackageMetadataUri,ReqIFFixture reqifFixture) throws IOException{
		
		String report = getReport(reqIFPackageMetadataUri, reqifFixture);
		
		boolean errorsInReport = (report.contains("error") || report.contains("Error"));
		
		assertTrue("HTML report did not contain an error", errorsInReport);
	}
	
	@Override
	public String getName() {
		String testName = super.getName();
		if(isMigration){
			// Migration runs get their own name, so their results stay apart from the normal run
			// of the same test.
			testName = testName + "_migration";
		}
		return testName;
	}
	
	
	/**
	 * Run the specified query and return the URIs mapped to versions
	 * of the result
	 * @param project
	 * @param query
	 * @param propertiesToInclude
	 * @param propertyToExclude
	 * @return
	 * @throws Exception
	 */
	protected Map<String,String> getResources(String project, String query, String[] propertiesToInclude, String propertyToExclude) throws Exception {
		// Each URI is mapped to its version at query time, so checkReport can later confirm that
		// the import left it unchanged.
		VVCFixture fixture = new VVCFixture(this);
		// Fetches at most 512 results, so larger result sets are cut off without any notice.
		QueryResults queryResults = QueryServiceClient.query(query, propertiesToInclude, null, 512, 
				 repository, createProjectContextRMO(project));
		 
		Map<String,String> resources = Maps.newHashMap();
		for (Result result : queryResults.getResults()) {
			// Results that bind the excluded property are skipped. A null name turns the filter
			// off.
			if (propertyToExclude == null || result.getBindingByName(propertyToExclude) == null) {
				String uri = result.getBindingByName("resource").getUri();
				String version = ((IVVCFixture)fixture).getVersion(repository, 
					getCurrentConfiguration(), uri);
				resources.put(uri, version);
			}
		}
		return resources;
	}
	
	
	/**
	 * Run the specified query and return the titles of the current results
	 * @param project
	 * @param query
	 * @param propertiesToInclude
	 * @param propertyToExclude
	 * @return
	 * @throws Exception
	 */
	protected Map<String,String> getResourcesTitles(String project, String query, String[] propertiesToInclude, String propertyToExclude) throws Exception {
		QueryResults queryResults = QueryServiceClient.query(query, propertiesToInclude, null, 512, 
				 repository, createProjectContextRMO(project));
		 
		Map<String,String> resources = Maps.newHashMap();
		for (Result result : queryResults.getResults()) {
			if (propertyToExclude == null || result.getBindingByName(propertyToExclude) == null) {
				String uri = result.getBindingByName("resource").getUri();
				String title = result.getBindingByName("title").getLiteral().getContent();
				resources.put(uri, title);
			}
		}
		return resources;
		
	}
	
	
	/**
	 * Run the specified query and return the URIs mapped to the value of the uriToReturn property in the 
	 * query results. Note that processing this function MUST return a URI in the query results
	 * @param project
	 * @param query
	 * @param propertiesToInclude
	 * @param propertyToExclude
	 * @param uriToReturn
	 * @return
	 * @throws Exception
	 */
	protected Map<String,String> getResourcesURI(String project, String query, String[] propertiesToInclude, String propertyToExclude, String uriToReturn) throws Exception {
		QueryResults queryResults = QueryServiceClient.query(query, propertiesToInclude, null, 512, 
				 repository, createProjectContextRMO(project));
		 
		Map<String,String> resources = Maps.newHashMap();
		for (Result result : queryResults.getResults()) {
			if (propertyToExclude == null || result.getBindingByName(propertyToExclude) == null) {
				String uri = result.getBindingByName("resource").getUri();
				String title = result.getBindingByName(uriToReturn).getUri();
				resources.put(uri, title);
			}
		}
		return resources;
	}
	
	
	
	/**
	 * Check that the given resources are unchanged in version and that,
	 * where the report has a status for them, it is one of the given
	 * allowed values.
	 * @param report the report
	 * @param resources the resource URIs mapped to their expected versions
	 * @param heading the report section name to check against
	 * @param allowedValues the list of allowed values
	 * @throws Exception
	 */
	protected void checkReport(String report, Map<String,String> resources, String heading, String... allowedValues) throws Exception {
		VVCFixture fixture = new VVCFixture(this);
		for (String uri : resources.keySet()) {
			String expectedVersion = resources.get(uri);
			String actualVersion = ((IVVCFixture)fixture).getVersion(repository, 
				getCurrentConfiguration(), uri);
			// The version must match exactly, so any new version created by the import fails here
			// before the status is checked.
			assertEquals(expectedVersion, actualVersion);
			
			String reportInfo = getReportStatus(report, heading, uri);
			
			boolean allowed = false;
			for(String allowedValue: allowedValues){
				if (allowedValue.equals(reportInfo))
					allowed = true;
				
			}
			// A resource with no status line in the section passes as long as its version is
			// unchanged.
			if (reportInfo != null)
				assertTrue(String.format("[%s] not found in allowed values", reportInfo), allowed);
		}
	}
	
	
	
	/**
	 * Check if this artifact is contained in the report section and then return its Status Value
	 * @param report
	 * @param section
	 * @param uri
	 * @return
	 */
	protected String getReportStatus(String report, String section, String uri){
		// getReportSection returns null when the heading is absent, so this call throws
		// NullPointerException then instead of returning null.
		String reportSection = getReportSection(report, section);
		if (reportSection.contains(uri)){
			boolean currentResource = false;
			List<String> lines = Arrays.asList(reportSection.split("\n"));
			// The lines are walked from the end backwards. The uri line flags its resource, and
			// the first image-bearing line met after that, which sits above the uri in the report,
			// carries the status. If the section holds no line with the uri, the flag never sets
			// and null is returned.
			for (String line : Lists.reverse(lines)) {
				if (line.contains(uri))
					currentResource = true;
				
				if (currentResource && line.contains(getImagesUrl())) { 
					// Counts the labelValue cells on the line, since a split with limit -1 keeps
					// trailing pieces. With one cell its text is taken as is. With several, the
					// last cell is taken and trimmed.
					int counter = line.split("class=\"labelValue\">", -1).length-1;
					if (counter == 1){
						int start = line.indexOf("class=\"labelValue\">");
						int end = line.indexOf("</td></tr>", start);
						return line.substring(start + "class=\"labelValue\">".length(), end);
					}else{
						int start = line.lastIndexOf("class=\"labelValue\">");
						int end = line.indexOf("</td></tr>", start);
						return line.substring(start + "class=\"labelValue\">".length(), end).trim();
					}
				}
			}
			return null;
		}
		return null;
	}

protected CharSequence getImagesUrl() {
	String imagesUrl = repository.getImagesUrl();
	URIUtil.ParsedURI parsedUri = URIUtil.parse(imagesUrl);
	imagesUrl = parsedUri.toPath().toString();
	return imagesUrl;
}
	
	
	/**
	 * Check if this artifact is contained in the report section and then collect its Status Values
	 * @param report
	 * @param section
	 * @param id
	 * @return
	 */
	protected List<String> getReportInfoStatusById(String report, String section, String id){
		List<String> results = new ArrayList<String>();
		String reportSection = getReportSection(report, section);
		if (reportSection.contains(id)){
			boolean currentResource = false;
			List<String> lines = Arrays.asList(reportSection.split("\n"));
			for (String line : Lists.reverse(lines)) {
				if (line.contains(id))
					currentResource = true;
				
				// Only lines that show the info or verify icon count as status lines. The && binds
				// tighter than ||, so both branches require currentResource. After each hit the
				// flag is cleared, so one id can collect several statuses from separate blocks.
				if (currentResource && line.contains(getImagesUrl() + "/info_obj.gif") || (currentResource && line.contains(getImagesUrl() + "/verify_obj.gif"))) { 
					//if line contains more than one labelValue (ie/ more detailed report)
					int counter = line.split("class=\"labelValue\">", -1).length-1;
					if (counter == 1){
						int start = line.indexOf("class=\"labelValue\">");
						int end = line.indexOf("</td></tr>", start);
						results.add(line.substring(start + "class=\"labelValue\">".length(), end).trim());
					}
					//here we assume that the last labelValue is the diff status
					else{
						int start = line.lastIndexOf("class=\"labelValue\">");
						int end = line.indexOf("</td></tr>", start);
						results.add(line.substring(start + "class=\"labelValue\">".length(), end).trim());
					}
					currentResource = false;
				}
				//if we are not showing differences then we will not see an <info> label but if we have moved into a differet resource section
				//without finding our uri (id) this means that there is no report line for this resource
				if(currentResource && line.equals("<tr><td class=\"label\">&nbsp;</td><td class=\"labelValue\"> </td></tr>")){
					currentResource = false;
				}
			}
			return results;
		}
		return results;
	}
	
	
	
	
	/**
	 * returns the Report section of the report specified
	 * The Summary returns the block of text after that (and only after that) title
	 * If the section is a group of artifacts it returns the update + create actions
	 * Calling this on the Create section for example will not return update actions
	 * @return 
	 */
	protected String getReportSection(String report, String sectionHeading){
		// Section markers in the report are the lowercased heading followed by "start". For
		// example, "Summary" becomes "summarystart".
		String startSection = (sectionHeading + "start").toLowerCase();
		
		StringBuffer reportSection = new StringBuffer();
		
		if (report.indexOf(startSection) != -1) {
			int start = report.indexOf(startSection);
			// Ends at the next "groupSectionTitle". If none follows the marker, end is -1 and
			// substring throws. The recursive call then appends every further block with the same
			// marker.
			int end = report.indexOf("groupSectionTitle", start);
			reportSection.append(report.substring(start, end));
			// The recursive call returns null once no more markers remain.
			// StringBuffer.append(null) adds the text "null", so the result ends with "null".
			reportSection.append(getReportSection(report.substring(end),sectionHeading));
		}else{
			return null;
		}
		return reportSection.toString();
	}
	
	
	
	protected String getALLModulesAndArtifactsFromReport(String report){
		int end = -1;
		StringBuffer reportSection = new StringBuffer();
		
		if (report.indexOf("modulestart") != -1) {
			int start = report.indexOf("modulestart");
			// Prefers to stop at the attribute section, then at the folders section, then at any
			// section title. This keeps all module and artifact groups together.
			end = report.indexOf("groupSectionTitle attribute", start);
			if (end == -1)
				end = report.indexOf("groupSectionTitle foldersstart", start);
			if (end == -1)
				end = report.indexOf("groupSectionTitle", start);
			
			reportSection.append(report.substring(start, end));
			reportSection.append(getALLModulesAndArtifactsFromReport(report.substring(end)));
		}else{
			return null;
		}
		return reportSection.toString();
	}
	
	
	protected String getModule(String report, String moduleName){
		int end = -1;
		StringBuffer reportSection = new StringBuffer();
		
		// The first occurrence of the name is used, so a module name that appears earlier in the
		// report, or inside another name, picks the wrong start.
		int start = report.indexOf(moduleName);
		if (start != -1) {
			
			end = report.indexOf("class=\"modulestart", start);
			// That module is treated as the last one, so it runs to the end of the report.
			if (moduleName.equalsIgnoreCase("Artifacts Not In Module"))
				end = report.length();
			if (end == -1)
				end = report.indexOf("groupSectionTitle", start);
			
			reportSection.append(report.substring(start, end));
			
		}else{
			return null;
		}
		return reportSection.toString();
	}
	
	
	
	
	/**
	 * Asserts that the summary section of the given report contains the expected text 
	 * @param report
	 * @param expectedText the text expected in the summary 
	 */
	protected void checkReportSummary(String report, String expectedText){
		String reportSummary = getReportSection(report,"Summary");
		
		// This throws NullPointerException when the report has no summary section.
		assertTrue(String.format("[%s] not found in Summary", expectedText), reportSummary.contains(expectedText));
	}

	

}
