/*
 * Integration tests for how the publish feeds page their results. Each test creates agile or
 * tester projects through the PublishFixture, fills them with requirements and sometimes links,
 * and may delete some of them. It then fetches every data page from the text-artifact, resource,
 * resource-ETL or link-type URLs and checks the number of pages and the artifact count on each
 * page. Finally it archives the projects it created. Every fetch goes through retrieveAllPages
 * with the shared async flag, and getPageArtifacts reads the artifacts on each returned page.
 */
package com.ibm.rdm.client.api.tests.publish;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.tests.TestProperties;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Most tests build a project, wait where the feeds need time, and then call the private assert
 * helpers at the bottom of the class. Those helpers all share one pattern: retrieve every page for
 * a URL, check the page count, then check the artifact counts per page.
 */
public class PublishAPIPagingTests extends ReportTestCase {

    /**
     * Number of links, out of the 149 each link-building project creates, that the link-delete
     * tests remove. It also sets the initial capacity of the link list.
     */
    private static int NUM_LINKS_TO_DELETE = 120;
    /**
     * The fixture is bound to this test case and builds every feed URL, creates projects, and
     * retrieves and parses the pages.
     */
    private final PublishFixture __publish = new PublishFixture(this);
    /**
     * Static, so the flag outlives the instance that cleared it and later setUp calls in the same
     * class load skip the repository-wide archive.
     */
    private static boolean repositoryNeedsCleanup = true;
    /**
     * Taken when the instance is built, before any project of the test exists. The gaps test uses
     * it as the modified-since bound so that the ETL feed also reports the deleted requirements.
     */
    private Date start;
    /**
     * Passed to every retrieveAllPages call, so one property switches how all pages in the run are
     * fetched.
     */
    private boolean async;

    /**
     * The start time and the async mode are fixed per instance here rather than in setUp.
     */
    public PublishAPIPagingTests(){
        start = Calendar.getInstance().getTime();
        async = TestProperties.getInstance().isRunningAsync();
    }
    
    @Override
    protected void setUp() throws Exception {
        // Both inherited flags are assigned before super.setUp(), so any use of them there sees
        // these values. No project area is requested because each test creates its own projects
        // through the fixture.
        shouldCreateProjectArea = false;
        moveRequirementsToFolder = TestProperties.getInstance().isMoveRequirementsToFolder();
        super.setUp();

        // Archive every project in the repository once, before the first test
        if (repositoryNeedsCleanup && TestProperties.getInstance().shouldArchiveAllProjectsAndRunCMreportingTests()) {
            // Runs only when the flag is still set and the test properties ask for it. The flag is
            // cleared only after the archive call returns, so a failed archive is attempted again
            // on the next setUp.
            __publish.archiveAllProjectsPresentInRepository();
            repositoryNeedsCleanup = false;
        }
        
        // Set after super.setUp() on every test. The waits of "significantly longer than the
        // overlap period" in the delete tests are measured against this server property.
        setServerProp("RDMPublishDeletesOverlapPeriod", "0");
    }

    /**
     * Returns null; the tests pass project URLs from the fixture instead of a project object.
     */
    public Project getProjectPojo() {
        return null;
    }

    public void testEmptyRepositoryResponses() throws Exception {
        // With no projects to report, the feeds are still expected to return one page, and that
        // page has no artifacts.
        doValidateEmptyResponse(1/*1 empty data page*/);
    }

    public void testEmptyResponsesForOneEmptyProject() throws Exception {
        // A project with no requirements must not add artifacts, and the expected page count stays
        // at one.
        String agileProject = __publish.createNewAgileProject();
        doValidateEmptyResponse(1/*1 empty data page*/);
        archiveProject(getProjectByUrl(agileProject));
    }

    public void testEmptyResponsesForMultipleProjects() throws Exception {
        String agileProject = __publish.createNewAgileProject();
        String testerProject = __publish.createNewTesterProject();
        // Two empty projects give two empty pages, one per project, which shows that the feeds
        // page by project.
        doValidateEmptyResponse(2/*2 empty data pages*/);
        archiveProject(getProjectByUrl(agileProject));
        archiveProject(getProjectByUrl(testerProject));
    }

    public void testProjectWithRequirements() throws Exception {
        String agileProject = __publish.createNewAgileProject();

        String folder = null;
        if(moveRequirementsToFolder)
            folder = createFolder(null, "Agile Requirements", agileProject);
        
        // Fifty requirements fit in one page at the default size and at an explicit size of 100,
        // and at a size of 3 they split into 17 pages.
        int numReqs = 50;
        System.out.println("Creating " + numReqs + " requirements ");
        List<String> locations = createRequirements(numReqs, UUID.generate().getUuidValue(),
                                                    agileProject, folder);
        // Built once from the 50 new locations and reused below as the resourceURI filter.
        String resourceURIsParam = __publish.getResourceURIsParam(locations);
        assertOnePageResponse(__publish.getPublishTextArtifactsUrl(), numReqs);
        assertOnePageResponse(__publish.getPublishResourcesUrl(), numReqs);

        assertOnePageResponse(__publish.getPublishTextArtifactsUrl(100), numReqs);
        assertOnePageResponse(__publish.getPublishResourcesUrl(100), numReqs);

        // At page size 3, 50 artifacts fill 16 pages of 3 (48), and the remaining 2 go on a 17th
        // page. So index 16 holds 2 and every earlier index holds 3.
        List<Document> dataPages = __publish.retrieveAllPages(__publish.getPublishTextArtifactsUrl(3), async);
        assertEquals(17, dataPages.size());
        for (int i = 0; i < dataPages.size(); i++)
            assertEquals(i < 16 ? 3 : 2, __publish.getPageArtifacts(dataPages.get(i)).size());

        dataPages = __publish.retrieveAllPages(__publish.getPublishResourcesUrl(3), async);
        assertEquals(17, dataPages.size());
        for (int i = 0; i < dataPages.size(); i++)
            assertEquals(i < 16 ? 3 : 2, __publish.getPageArtifacts(dataPages.get(i)).size());

        // No artifacts returned for repository and project when the URI is unknown
        assertEmptyResponse(__publish.getPublishTextArtifactsUrl() + "?resourceURI=_ABC");
        // The URL has no other query here, so the filter is joined with '?'.
        assertEmptyResponse(__publish.getPublishResourcesUrl() + "?resourceURI=_ABC");

        // Artifacts returned by project
        String projectUUID = null;
        // Component project URIs carry the project UUID inside them. Any other project URL is cut
        // after its last '/', so a URL ending in "/_p1" yields "_p1".
        if (ComponentProjectUris.isComponentProjectUri(agileProject))
            projectUUID = ComponentProjectUris.projectUuidFromComponentProjectUri(agileProject);
        else
            projectUUID = agileProject.substring(agileProject.lastIndexOf('/') + 1);
        // The projectURI filter on the unsized URL must still return all 50 artifacts in one page.
        assertOnePageResponse(__publish.getPublishTextArtifactsUrl() + "?projectURI=" + projectUUID,
                              numReqs);
        assertOnePageResponse(__publish.getPublishResourcesUrl() + "?projectURI=" + projectUUID,
                              numReqs);

        // Artifacts returned for given artifact's URI
        assertOnePageResponse(__publish.getPublishTextArtifactsUrl() + "?resourceURI=" + resourceURIsParam,
                              numReqs);
        // Filtering by the full list of created URIs must return exactly the same 50 artifacts.
        assertOnePageResponse(__publish.getPublishResourcesUrl() + "?resourceURI=" + resourceURIsParam,
                              numReqs);
        // The sized URL already has a query string, so the filter is appended with '&' rather than
        // '?'.
        dataPages = __publish.retrieveAllPages(__publish.getPublishTextArtifactsUrl(3) +
                                               "&resourceURI=" + resourceURIsParam, async);
        // With the resourceURI filter, the page count may be 17 or 18. Together with the next
        // check, this accepts only those two values.
        assertTrue(16 < dataPages.size());
        assertTrue(19 > dataPages.size());
        for (int i = 0; i < dataPages.size(); i++) {
            // Pages 0 to 15 hold 3 artifacts each and page 16 holds the last 2. If an 18th page
            // (index 17) is returned, it must be empty.
            int expected = 3;
            if (16 == i)
                expected = 2;
            else if (17 == i)
                expected = 0;
            assertEquals(expected, __publish.getPageArtifacts(dataPages.get(i)).size());
        }
        // The same 17-or-18 page rule holds for the resources feed with the same filter.
        dataPages = __publish.retrieveAllPages(__publish.getPublishResourcesUrl(3) +
                                               "&resourceURI=" + resourceURIsParam, async);
        assertTrue(16 < dataPages.size());
        assertTrue(19 > dataPages.size());
        for (int i = 0; i < dataPages.size(); i++) {
            int expected = 3;
            if (16 == i)
                expected = 2;
            else if (17 == i)
                expected = 0;
            assertEquals(expected, __publish.getPageArtifacts(dataPages.get(i)).size());
        }

        archiveProject(getProjectByUrl(agileProject));
    }

    public void testMultipleProjects() throws Exception {
        String agileProject = __publish.createNewAgileProject();
        String folder1 = null;
        if(moveRequirementsToFolder)
                folder1 = createFolder(null, "Agile Requirements", agileProject);
        int numAgiles = 50;
        System.out.println("Creating " + numAgiles + " requirements ");
        createRequirements(numAgiles, UUID.generate().getUuidValue(), agileProject, folder1);

        String testerProject = __publish.createNewTesterProject();
        String folder2 = null;
        if(moveRequirementsToFolder)
                folder2 = createFolder(null, "Tester Requirements", testerProject);
        // Tester gets 110 requirements, one more full default page plus 10. The per-project tail
        // then lands on its own page.
        int defaultPageSize = 100;
        int extraTesters = 10;
        System.out.println("Creating " + (defaultPageSize + extraTesters) + " requirements ");
        createRequirements(defaultPageSize + extraTesters,
                           UUID.generate().getUuidValue(), testerProject, folder2);

        // At the default size, 50 agile artifacts make one page and 110 tester artifacts make
        // pages of 100 and 10, giving three pages whose project order may vary.
        assert3PagesResponse(__publish.getPublishTextArtifactsUrl(), numAgiles, defaultPageSize,
                             extraTesters);
        assert3PagesResponse(__publish.getPublishResourcesUrl(), numAgiles, defaultPageSize,
                             extraTesters);
        assert3PagesResponse(__publish.getPublishTextArtifactsUrl(100), numAgiles, defaultPageSize,
                             extraTesters);
        assert3PagesResponse(__publish.getPublishResourcesUrl(100), numAgiles, defaultPageSize,
                             extraTesters);

        // No artifacts returned for repository and project when the URI is unknown
        assertEmptyResponse(__publish.getPublishTextArtifactsUrl() + "?resourceURI=_ABC");
        assertEmptyResponse(__publish.getPublishResourcesUrl() + "?resourceURI=_ABC");

        String agileProjectUUID = null;
        if (ComponentProjectUris.isComponentProjectUri(agileProject))
            agileProjectUUID = ComponentProjectUris.projectUuidFromComponentProjectUri(agileProject);
        else
            agileProjectUUID = agileProject.substring(agileProject.lastIndexOf('/') + 1);

        String testerProjectUUID = null;
        if (ComponentProjectUris.isComponentProjectUri(testerProject))
            testerProjectUUID = ComponentProjectUris.projectUuidFromComponentProjectUri(testerProject);
        else
            testerProjectUUID = testerProject.substring(testerProject.lastIndexOf('/') + 1);

        List<Document> dataPages;

        // The project-scoped, size-3 URL covers only the 50 agile artifacts: 16 pages of 3 plus
        // one page of 2, so 17 pages.
        dataPages = __publish.retrieveAllPages(__publish.getPublishTextArtifactsUrl(agileProjectUUID, 3), async);
        assertEquals(17, dataPages.size());
        for (int i = 0; i < dataPages.size(); i++)
            assertEquals(i < 16 ? 3 : 2, __publish.getPageArtifacts(dataPages.get(i)).size());

        // 110 tester artifacts at size 3 give 36 full pages (108) plus one page of 2, so 37 pages
        // with index 36 holding 2.
        dataPages = __publish.retrieveAllPages(__publish.getPublishResourcesUrl(testerProjectUUID, 3), async);
        assertEquals(37, dataPages.size());
        for (int i = 0; i < dataPages.size(); i++)
            assertEquals(i < 36 ? 3 : 2, __publish.getPageArtifacts(dataPages.get(i)).size());

        dataPages = __publish.retrieveAllPages(__publish.getPublishResourcesUrl(3), async);
        // Across both projects, pages do not mix projects: 17 + 37 = 54 pages.
        assertEquals(54, dataPages.size());

        // The two projects' pages may come back in either order
        if (2 == __publish.getPageArtifacts(dataPages.get(16)).size())
            assertEquals(3, __publish.getPageArtifacts(dataPages.get(36)).size());
        else {
            // If tester comes first, index 36 closes tester with 2 and index 16 is a full tester
            // page. If agile comes first, index 16 closes agile with 2 and index 36 (the 20th
            // tester page) is full.
            assertEquals(2, __publish.getPageArtifacts(dataPages.get(36)).size());
        }

        // The final page, index 53, closes whichever project came second, and both projects end
        // with 2 artifacts.
        assertEquals(2, __publish.getPageArtifacts(dataPages.get(53)).size());

        archiveProject(getProjectByUrl(agileProject));
        archiveProject(getProjectByUrl(testerProject));
    }

    public void testSmallSizes() throws Exception {
        // Taken before the project exists, so the modified-since ETL URLs below include every
        // requirement this test creates.
        Date modifiedSince = Calendar.getInstance().getTime();
        thinkPlus(1000); // make sure always before the requirements were created
        String agileProject = __publish.createNewAgileProject();
        String folder1 = null;
        if(moveRequirementsToFolder)
                folder1 = createFolder(null, "Small Agile Requirements", agileProject);
        // Three requirements make the page splits easy to read: at size 1 they give 1,1,1 and at
        // size 2 they give 2,1.
        int numAgiles = 3;
        System.out.println("Creating " + numAgiles + " requirements ");
        createRequirements(numAgiles, UUID.generate().getUuidValue(), agileProject, folder1);
        thinkPlus(1000); // make sure always after the requirements were created
        // The size is forced by text replacement, which depends on the ETL URL carrying
        // "size=100". Otherwise replaceFirst returns the URL unchanged and the default size
        // applies.
        String etlUrl = __publish.getPublishResourcesETLUrl(modifiedSince, true).replaceFirst("size=100", "size=1");
        // With a modified-since bound, the expected sequence ends each project with an empty page,
        // for example 1,1,1 then 0. Without a bound, that trailing empty page is not expected.
        assertMultiPagedResponse(etlUrl, new int[]{1,1,1,0});
        etlUrl = __publish.getPublishResourcesETLUrl(modifiedSince, true).replaceFirst("size=100", "size=2");
        assertMultiPagedResponse(etlUrl, new int[]{2,1,0});
        // A null bound gives the same artifact splits without the empty page: 1,1,1 at size 1 and
        // 2,1 at size 2.
        etlUrl = __publish.getPublishResourcesETLUrl(null, true).replaceFirst("size=100", "size=1");
        assertMultiPagedResponse(etlUrl, new int[]{1,1,1});
        etlUrl = __publish.getPublishResourcesETLUrl(null, true).replaceFirst("size=100", "size=2");
        assertMultiPagedResponse(etlUrl, new int[]{2,1});

        String testerProject = __publish.createNewTesterProject();
        String folder2 = null;
        if(moveRequirementsToFolder)
                folder2 = createFolder(null, "Tester Requirements", testerProject);
        System.out.println("Creating " + numAgiles + " requirements ");
        createRequirements(numAgiles, UUID.generate().getUuidValue(), testerProject, folder2);
        thinkPlus(1000); // make sure always after the requirements were created

        etlUrl = __publish.getPublishResourcesETLUrl(modifiedSince, true).replaceFirst("size=100", "size=1");
        // With the second project added, each project repeats its own block of pages. At size 1
        // the bounded feed gives 1,1,1,0 twice, eight pages in all.
        assertMultiPagedResponse(etlUrl, new int[]{1,1,1,0,1,1,1,0});
        etlUrl = __publish.getPublishResourcesETLUrl(modifiedSince, true).replaceFirst("size=100", "size=2");
        // At size 2 each project gives 2,1,0, so two projects give six pages.
        assertMultiPagedResponse(etlUrl, new int[]{2,1,0,2,1,0});
        etlUrl = __publish.getPublishResourcesETLUrl(null, true).replaceFirst("size=100", "size=1");
        // Unbounded, the blocks lose their empty pages: six single-artifact pages at size 1, and
        // 2,1,2,1 at size 2.
        assertMultiPagedResponse(etlUrl, new int[]{1,1,1,1,1,1});
        etlUrl = __publish.getPublishResourcesETLUrl(null, true).replaceFirst("size=100", "size=2");
        assertMultiPagedResponse(etlUrl, new int[]{2,1,2,1});
        
        
        archiveProject(getProjectByUrl(agileProject));
        archiveProject(getProjectByUrl(testerProject));
    }

    public void testProjectsWithDeletes() throws Exception {
        String agileProject = __publish.createNewAgileProject();
        String folder1 = null;
        if(moveRequirementsToFolder)
                folder1 = createFolder(null, "Agile Requirements", agileProject);
        int numAgiles = 50;
        System.out.println("Creating " + numAgiles + " requirements ");
        // These 50 requirements are kept. The list is overwritten next, so only the second batch
        // is deleted.
        List<String> locations = createRequirements(numAgiles, UUID.generate().getUuidValue(),
                                                    agileProject, folder1);

        int toBeDeletedAgiles = 10;
        System.out.println("Creating another " + toBeDeletedAgiles + " requirements ");
        // locations now holds only the 10 extra requirements, which the loop below deletes.
        locations = createRequirements(toBeDeletedAgiles, UUID.generate().getUuidValue(),
                                       agileProject, folder1);
        System.out.println("Deleting some of the requirements...");
        for (String location : locations)
            deleteResource(location, agileProject);
        System.out.println("Waiting for the feeds to be populated...");
        thinkPlus(60000); // significantly longer than the overlap period

        // Only the 50 surviving requirements may be reported, all on one page.
        assertOnePageResponse(__publish.getPublishTextArtifactsUrl(), numAgiles);
        assertOnePageResponse(__publish.getPublishResourcesUrl(), numAgiles);

        assertOnePageResponse(__publish.getPublishTextArtifactsUrl(100), numAgiles);
        assertOnePageResponse(__publish.getPublishResourcesUrl(100), numAgiles);

        archiveProject(getProjectByUrl(agileProject));
    }
    
    public void testProjectsWithDeletesThatGenerateGapsInQueryPaging() throws Exception {
        String agileProject = __publish.createNewAgileProject();
        String folder1 = null;
        if(moveRequirementsToFolder)
                folder1 = createFolder(null, "Agile Requirements", agileProject);
        // Forty requirements are created before and forty after the deleted batch, so the 250
        // deleted ones sit between the kept ones.
        int numAgiles = 40;
        System.out.println("Creating " + numAgiles + " requirements ");
        List<String> locations = createRequirements(numAgiles, UUID.generate().getUuidValue(),
                                                    agileProject, folder1);

        // Two hundred fifty is more than two pages at size 100, so a feed that paged over the
        // deleted span without skipping it would return empty middle pages.
        int toBeDeletedAgiles = 250;
        System.out.println("Creating another " + toBeDeletedAgiles + " requirements ");
        // As in the delete test above, locations is replaced by the batch that will be deleted.
        locations = createRequirements(toBeDeletedAgiles, UUID.generate().getUuidValue(),
                                       agileProject, folder1);
        System.out.println("Creating " + numAgiles + " more requirements ");
        // The result is not stored, so this third batch is never deleted.
        createRequirements(numAgiles, UUID.generate().getUuidValue(),
                                       agileProject, folder1);
        System.out.println("Deleting some of the requirements...");
        for (String location : locations)
            deleteResource(location, agileProject);
        System.out.println("Waiting for the feeds to be populated...");
        thinkPlusFixed(90000); // significantly longer than the overlap period
        // 40 * 2 = 80 live artifacts must arrive with no empty page before the last.
        assertNoGapsResponse(__publish.getPublishTextArtifactsUrl(),
                numAgiles*2);
        assertNoGapsResponse(__publish.getPublishResourcesUrl(),
                numAgiles*2);

        assertNoGapsResponse(__publish.getPublishTextArtifactsUrl(100),
                numAgiles*2);
        assertNoGapsResponse(__publish.getPublishResourcesUrl(100),
                numAgiles*2);
        // A null bound counts only the 80 live requirements.
        assertNoGapsResponse(__publish.getPublishResourcesETLUrl(null),
                numAgiles*2);
        // Since the instance start time, the deleted 250 are also reported: 80 + 250 = 330.
        assertNoGapsResponse(__publish.getPublishResourcesETLUrl(start),
                numAgiles*2 + toBeDeletedAgiles);
        
        archiveProject(getProjectByUrl(agileProject));
    }

    public void testProjectsWithLinkDeletes() throws Exception {
        String agileProject = __publish.createNewAgileProject();
        // The helper creates 150 requirements and 149 chained links and returns the link URLs.
        // Nothing is deleted until the loop below.
        List<String> links1 = createProjectWithRequirementsAndLinksThenDeleteLinks(agileProject);

        // Taken after the links exist, so the ETL feed below reports only what the deletions
        // change.
        Date modifiedSince = Calendar.getInstance().getTime();
        System.out.println("Deleting " + NUM_LINKS_TO_DELETE + " links...");
        // Deletes the first 120 of the 149 links. links1 must therefore hold at least 120 entries,
        // or get throws.
        for (int i = 0; i < NUM_LINKS_TO_DELETE; i++)
            deleteResource(links1.get(i), agileProject);
        System.out.println("Waiting for the feeds to be populated...");
        thinkPlusFixed(60000); // significantly longer than the overlap period

        // The expected four pages are: no modified artifacts, no deleted artifacts, then 100 and
        // 20 affected artifacts.
        assertFirst120ArtifactsAreRetrievedStartingWithPage3(__publish.getPublishResourcesETLUrl(modifiedSince));
        
        archiveProject(getProjectByUrl(agileProject));
    }
    
    public void testWith2ProjectsWithLinkDeletes() throws Exception {
        String agileProject = __publish.createNewAgileProject();
        // Each project receives its own 150 requirements and 149 links.
        List<String> links1 = createProjectWithRequirementsAndLinksThenDeleteLinks(agileProject);
        
        String agileProject2 = __publish.createNewAgileProject();        
        List<String> links2 = createProjectWithRequirementsAndLinksThenDeleteLinks(agileProject2);        
        
        // Taken after both projects are built, so both sets of deletions fall after the bound.
        Date modifiedSince = Calendar.getInstance().getTime();
        
        System.out.println("Deleting " + NUM_LINKS_TO_DELETE + " links...");
        for (int i = 0; i < NUM_LINKS_TO_DELETE; i++)
            deleteResource(links1.get(i), agileProject);
        
        System.out.println("Deleting " + NUM_LINKS_TO_DELETE + " links...");
        for (int i = 0; i < NUM_LINKS_TO_DELETE; i++)
            deleteResource(links2.get(i), agileProject2);
        
        System.out.println("Waiting for the feeds to be populated...");
        thinkPlusFixed(60000); // significantly longer than the overlap period
        System.out.println("Asserting modified resources since " + modifiedSince);
        // Each project contributes its own four-page block, so the expected result is 8 pages with
        // the affected artifacts on indexes 2, 3, 6 and 7.
        assertFirst240ArtifactsAreRetrievedInPages3_4_7_8(__publish.getPublishResourcesETLUrl(modifiedSince));
        
        archiveProject(getProjectByUrl(agileProject));
        archiveProject(getProjectByUrl(agileProject2));
    }

    /**
     * The page layout checked here is that of the single-project helper below, repeated for a
     * second project.
     */
    private void assertFirst240ArtifactsAreRetrievedInPages3_4_7_8(String publishResourcesETLUrl) throws Exception {
        List<Document> dataPages = __publish.retrieveAllPages(publishResourcesETLUrl, async);
        // 2 projects * 4 pages each = 8.
        assertEquals(8, dataPages.size());

        List<ReportResource> artifacts = __publish.getPageArtifacts(dataPages.get(0));
        assertTrue("Expected no modified artifacts but got " + artifacts.size() + " artifacts", artifacts.size()==0);
        artifacts = __publish.getPageArtifacts(dataPages.get(1));
        assertTrue("Expected no deleted artifacts but got " + artifacts.size() + " artifacts", artifacts.size()==0);
        artifacts = __publish.getPageArtifacts(dataPages.get(2));
        // The 120 deletions spread over a page of 100 and a page of 20.
        assertTrue("Expected 100 affected artifacts but got " + artifacts.size() + " artifacts", 100==artifacts.size());
        artifacts = __publish.getPageArtifacts(dataPages.get(3));
        assertTrue("Expected last 20 affected artifacts but got " + artifacts.size() + " artifacts", 20==artifacts.size());
        artifacts = __publish.getPageArtifacts(dataPages.get(4));
        assertTrue("Expected no modified artifacts but got " + artifacts.size() + " artifacts", artifacts.size()==0);
        artifacts = __publish.getPageArtifacts(dataPages.get(5));
        assertTrue("Expected no deleted artifacts but got " + artifacts.size() + " artifacts", artifacts.size()==0);
        artifacts = __publish.getPageArtifacts(dataPages.get(6));
        assertTrue("Expected 100 affected artifacts but got " + artifacts.size() + " artifacts", 100==artifacts.size());
        artifacts = __publish.getPageArtifacts(dataPages.get(7));
        assertTrue("Expected last 20 affected artifacts but got " + artifacts.size() + " artifacts", 20==artifacts.size());
    }

    /**
     * Requirements are created first, then each one is linked to the next one in creation order.
     */
    private List<String> createProjectWithRequirementsAndLinksThenDeleteLinks(String projectURL)
            throws Exception {
        String folder1 = null;
        if(moveRequirementsToFolder)
                folder1 = createFolder(null, "Agile Requirements", projectURL);
        // 150 requirements give 149 links, which exceeds NUM_LINKS_TO_DELETE so that callers can
        // delete the first 120.
        int numAgiles = 150;
        System.out.println("Creating " + numAgiles + " requirements ");
        List<String> locations = createRequirements(numAgiles, UUID.generate().getUuidValue(),
                                                    projectURL, folder1);
        // Both the fixed and the variable wait run before and after link creation, keeping the
        // requirement, link and later delete steps apart.
        thinkPlusFixed(2000);
        thinkPlus(2000);
        // The capacity is only an initial size, and the list grows to hold all 149 links.
        List<String> links = new ArrayList<String>(NUM_LINKS_TO_DELETE);
        // The link type is resolved for this project and reused for every link.
        String linkType = getSameAsTypeUrl("http://www.ibm.com/xmlns/rdm/types/Link", projectURL);
        System.out.println("Creating " + (locations.size() - 1) + " links ");

        String resourceContext = null;
        // Component project URIs are turned into their JTS project area for the link context.
        // Other project URLs are used as they are.
        if (ComponentProjectUris.isComponentProjectUri(projectURL))
            resourceContext = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectURL);
        else
            resourceContext = projectURL;

        // Stops one short of the end because each link targets the next location. For 150
        // locations, i runs from 0 to 148.
        for(int i=0; i<locations.size()-1; i++){
            System.out.println("Creating link " + i);
            String source = locations.get(i);
            String target = locations.get(i+1);
            // The returned link URL is collected so that callers can delete links by index.
            String newLink = ResourcesTest.createLink(linkType, source, target, repository, resourceContext, true,__publish.getTestConfiguration());
            links.add(newLink);
        }

      thinkPlusFixed(2000);
      thinkPlus(2000);

        // Confirms that each call returned a link, so the list has exactly locations.size() - 1
        // entries.
        assertTrue("Expected " + (locations.size() - 1) + " links created but got " + links.size(),
                    links.size() == (locations.size() - 1));

        return links;
    }

    private void assertFirst120ArtifactsAreRetrievedStartingWithPage3(String publishResourcesETLUrl)
            throws Exception {

        List<Document> dataPages = __publish.retrieveAllPages(publishResourcesETLUrl, async);
        // The feed must yield exactly four pages for one project's link deletions.
        assertEquals(4, dataPages.size());
        
        List<ReportResource> artifacts = __publish.getPageArtifacts(dataPages.get(0));
        assertTrue("Expected no modified artifacts but got " +
                   artifacts.size() + " artifacts", artifacts.size()==0);
        artifacts = __publish.getPageArtifacts(dataPages.get(1));
        assertTrue("Expected no deleted artifacts but got " +
                   artifacts.size() + " artifacts", artifacts.size()==0);

        // Of the 120 affected artifacts, 100 fill this page at the default size.
        artifacts = __publish.getPageArtifacts(dataPages.get(2));
        assertTrue("Expected 100 affected artifacts but got " +
                   artifacts.size() + " artifacts", 100==artifacts.size());

        // The remaining 120 - 100 = 20 go on the last page.
        artifacts = __publish.getPageArtifacts(dataPages.get(3));
        assertTrue("Expected last 20 affected artifacts but got " +
                   artifacts.size() + " artifacts", 20==artifacts.size());
    }

    /**
     * Used for checks where one empty page is expected whatever the number of projects.
     */
    private void assertEmptyResponse(String publishTestUrl) throws Exception {
        assertEmptyResponse(publishTestUrl, 1/*1 empty data page*/);
    }

    /**
     * Every page must be empty and the page count must match exactly.
     */
    private void assertEmptyResponse(String publishTestUrl, int noOfPages) throws Exception {
        List<Document> dataPages = __publish.retrieveAllPages(publishTestUrl, async);
        assertEquals(noOfPages, dataPages.size());
        for (int i = 0; i < dataPages.size(); i++)
            assertEquals(0, __publish.getPageArtifacts(dataPages.get(i)).size());
    }

    /**
     * The response must be exactly one page holding the given number of artifacts.
     */
    private void assertOnePageResponse(String publishTestUrl, int noOfArtifacts) throws Exception {
        List<Document> dataPages = __publish.retrieveAllPages(publishTestUrl, async);
        assertEquals(1, dataPages.size());
        assertEquals(noOfArtifacts, __publish.getPageArtifacts(dataPages.get(0)).size());
    }
    
    /**
     * Checks totals rather than page layout. Every page except the last must hold at least one
     * artifact, and the sum across pages must equal the expected count.
     */
    private void assertNoGapsResponse(String publishTestUrl, int noOfArtifacts) throws Exception {
        int totalArtifacts = 0;
        List<Document> dataPages = __publish.retrieveAllPages(publishTestUrl, async);
  
        for (int i = 0; i < dataPages.size(); i++){
            Document dataPage = dataPages.get(i);
            int pageArtifactsNo = __publish.getPageArtifacts(dataPage).size();
            // The last page may be empty, so a single empty page passes when zero artifacts are
            // expected.
            if (i < dataPages.size() - 1)
                assertTrue("Page is not the last, but it's empty", pageArtifactsNo > 0);
            totalArtifacts += pageArtifactsNo;
        }
        
        // For example, pages of 100 and 0 would total 100 and fail when 80 are expected.
        assertEquals("Expected " + noOfArtifacts + " to be returned across all data pages, but got " + totalArtifacts, 
                noOfArtifacts, totalArtifacts);
    }

    /**
     * Expects one project with numAgiles artifacts and another that needs a full default page plus
     * extraTesters. The order of the projects is not fixed.
     */
    private void assert3PagesResponse(String publishTestUrl, int numAgiles, int defaultPageSize,
                                      int extraTesters) throws Exception {

        List<Document> dataPages = __publish.retrieveAllPages(publishTestUrl, async);
        assertEquals(3, dataPages.size());
        // The size of the first page decides the order: 50 means agile came first, otherwise
        // tester did.
        List<ReportResource> artifacts = __publish.getPageArtifacts(dataPages.get(0));

        // The two projects' pages may come back in either order
        if (numAgiles == artifacts.size()) {
            // Agile first gives the sequence 50, 100, 10.
            assertEquals(defaultPageSize, __publish.getPageArtifacts(dataPages.get(1)).size());
            assertEquals(extraTesters, __publish.getPageArtifacts(dataPages.get(2)).size());
        }
        else {
            // Tester first gives the sequence 100, 10, 50.
            assertEquals(defaultPageSize, artifacts.size());
            assertEquals(extraTesters, __publish.getPageArtifacts(dataPages.get(1)).size());
            assertEquals(numAgiles, __publish.getPageArtifacts(dataPages.get(2)).size());
        }
    }
    
    /**
     * Checks the page layout exactly: one expected count per page, with empty pages written as 0.
     */
    private void assertMultiPagedResponse(String publishTestUrl, int[] reqNumbersPerPage) throws Exception {

        List<Document> dataPages = __publish.retrieveAllPages(publishTestUrl, async);
        // The page count is checked first, so the loop below never reads past the end of either
        // list.
        assertEquals(reqNumbersPerPage.length, dataPages.size());
        List<ReportResource> artifacts;
        
        for(int i=0;i<reqNumbersPerPage.length;i++) {
            artifacts = __publish.getPageArtifacts(dataPages.get(i));
            assertEquals(reqNumbersPerPage[i], artifacts.size());
        } 
    }

    /**
     * The given page count applies to the unfiltered and ETL feeds. The unknown-URI checks always
     * expect a single empty page.
     */
    private void doValidateEmptyResponse(int noOfDataPages) throws Exception {
        // No artifacts returned for repository when projects set is empty
        assertEmptyResponse(__publish.getPublishTextArtifactsUrl(), noOfDataPages);
        assertEmptyResponse(__publish.getPublishResourcesUrl(), noOfDataPages);

        // A page size of 2 must not add pages when there are no artifacts.
        assertEmptyResponse(__publish.getPublishTextArtifactsUrl(2), noOfDataPages);
        assertEmptyResponse(__publish.getPublishResourcesUrl(2), noOfDataPages);

        // No artifacts returned for repository and project when the URI is unknown
        assertEmptyResponse(__publish.getPublishTextArtifactsUrl() + "?resourceURI=_ABC");
        assertEmptyResponse(__publish.getPublishResourcesUrl() + "?resourceURI=_ABC");

        // The link-type ETL feed and the unbounded resource ETL feed must also give empty pages,
        // one per project.
        assertEmptyResponse(__publish.getPublishLinkTypesETLUrl(), noOfDataPages);
        assertEmptyResponse(__publish.getPublishResourcesETLUrl(null), noOfDataPages);
    }
}
