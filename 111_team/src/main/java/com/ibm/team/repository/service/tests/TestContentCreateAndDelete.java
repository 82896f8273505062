/*
 * Exercises the content service against a running repository, using three services fetched in
 * setUp. Two tests build a problem working copy owned by a freshly saved team. Each attaches a log
 * attachment whose bytes were first stored through the content service, and saves the problem
 * through the log service. One test then deletes the problem and expects both its state rows and
 * its stored content to be gone. The other keeps an empty attachment and expects one state row and
 * a successful retrieval. A third test checks that the server's temporary directory exists and can
 * be read and written.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.internal.tests.LogAttachment;
import com.ibm.team.repository.internal.tests.Team;
import com.ibm.team.repository.internal.tests.TestsFactory;
import com.ibm.team.repository.internal.tests.query.BaseLogProblemQueryModel;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.tests.common.IProblem;
import com.ibm.team.repository.tests.common.ITeam;
import com.ibm.team.repository.tests.common.service.ILogService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import junit.framework.Assert;

/**
 * Test that attachments can be created and then successfully deleted.
 */
public class TestContentCreateAndDelete extends AbstractRemoteServiceTestCase {

    /**
     * Set in setUp before each test; all three come from the remote harness's getService.
     */
    private IQueryService queryService;
    private IContentService contentService;
    private ILogService logService;

    /**
     * Constructor
     * @param name  Test name
     */
    public TestContentCreateAndDelete(String name) {
        super(name);
    }

    /**
     * The base setUp must run first, because getService depends on the harness it prepares.
     */
    protected void setUp() throws Exception {
        super.setUp();
        queryService = (IQueryService)getService(IQueryService.class);
        contentService = (IContentService)getService(IContentService.class);
        logService = (ILogService)getService(ILogService.class);
    }
    
    public void testGetTemporaryDirectoryPath() {
    	Assert.assertNotNull(contentService);
    	// The path must name an existing directory that this process can both read and write; each
    	// property is asserted on its own so a failure shows which one is missing.
    	String path = contentService.getTemporaryDirectoryPath();
    	Assert.assertNotNull(path);
    	File f = new File(path);
    	boolean isDirectory = f.isDirectory();
    	Assert.assertTrue(isDirectory);
    	boolean exists = f.exists();
    	Assert.assertTrue(exists);
    	boolean writable = f.canWrite();
    	Assert.assertTrue(writable);
    	boolean readable = f.canRead();
    	Assert.assertTrue(readable);    	
    }

    /**
     * Test that attachments can be created and then successfully deleted.
     * @throws Exception
     */
    public void testContentCreateAndDelete() throws Exception {
        IProblem new_problem = (IProblem) IProblem.ITEM_TYPE.createItem();

        // The summary, team, context and attachment are set on this working copy, and the working
        // copy is what gets saved.
        IProblem problem = (IProblem) new_problem.getWorkingCopy();

        // The team is saved before the problem references it, so the problem points at a persisted
        // item.
        problem.setTeamResponsible(createTeamNoContribs());
        problem.setSummary("summary");
        problem.setContextId(IContext.PUBLIC);
        
        // Add attachment
        LogAttachment attachment = TestsFactory.eINSTANCE.createLogAttachment();
        // A fresh UUID prefix gives every run a distinct attachment name.
        String name = UUID.generate() + "'s attachment";
        String body = randomLengthContentString();
        IContent content;
        try {
            // Content is stored on the server before the attachment is created, so the attachment
            // only carries the returned IContent reference.
            content = newAttachmentContent(body);
        } catch (TeamRepositoryException e) {
            throw new RuntimeException(e);
        }
        // The description embeds the stored raw length; content of 12 bytes gives "A log of 12
        // bytes.".
        String description = "A log of " + content.getRawLength() + " bytes.";
        attachment.setName(name);
        attachment.setDescription(description);
        attachment.setContent(content);
        problem.getAttachments().add(attachment);
        
        // Save new problem
        IItem saved = logService.save(problem);       
        
        // Delete problem
        logService.delete(saved);
        
        // Get problem from problem state
        IDataQuery query = createlogProblemStateIdForItemIdQuery();
        // The single argument fills the UUID placeholder built by the query's filter, and at most
        // 5 rows are fetched per page.
        IDataQueryPage page = queryService.queryData(query, new Object[]{ saved.getItemId() }, 5);
        
        // A null page counts as a failure, just as any returned row does: after the delete, no
        // state may remain for the item.
        if (page == null || page.getResultSize() != 0)
            fail("Not All Items Were Deleted");
        
        // The estimated converted length only sets the buffer's starting capacity; it is cast to
        // int, as the constructor requires.
        ByteArrayOutputStream tmp = new ByteArrayOutputStream((int)content.getEstimatedConvertedLength());
        
        try {
            // Retrieval must throw now that the owning problem is deleted; if it returns normally,
            // the test fails here.
            contentService.retrieveContent(content, tmp);
            fail("Content " + content.getContentId().toString() + " should have been deleted");
        } catch (TeamRepositoryException e) { 
            // expected: the content was deleted along with the problem
        }
    }
    
    /**
     * Test that empty attachments can be created and then read.
     * @throws Exception
     */
    public void testEmptyContentCreateAndRead() throws Exception {
        IProblem new_problem = (IProblem) IProblem.ITEM_TYPE.createItem();

        IProblem problem = (IProblem) new_problem.getWorkingCopy();

        problem.setTeamResponsible(createTeamNoContribs());
        problem.setSummary("summary");
        problem.setContextId(IContext.PUBLIC);
        
        // Add attachment
        LogAttachment attachment = TestsFactory.eINSTANCE.createLogAttachment();
        String name = UUID.generate() + "'s attachment";
        String body = "";
        IContent content;
        try {
            content = newAttachmentContent(body);
        } catch (TeamRepositoryException e) {
            throw new RuntimeException(e);
        }
        String description = "A log of " + content.getRawLength() + " bytes.";
        attachment.setName(name);
        attachment.setDescription(description);
        attachment.setContent(content);
        problem.getAttachments().add(attachment);
        
        // Save new problem
        IItem saved = logService.save(problem); 
        
        // Get problem from problem state
        IDataQuery query = createlogProblemStateIdForItemIdQuery();
        IDataQueryPage page = queryService.queryData(query, new Object[]{ saved.getItemId() }, 5);
        
        // Exactly one state row must exist for the saved item, because it was never deleted.
        if (page == null || page.getResultSize() != 1)
            fail("Can't find empty content");
        
        // A raw length of 0 gives a zero-capacity buffer, which is still valid; only a negative
        // capacity would throw.
        ByteArrayOutputStream tmp = new ByteArrayOutputStream((int)content.getRawLength());
        
        try {
            // Retrieval of zero-length content must succeed; any TeamRepositoryException is turned
            // into a failure naming the content id.
            contentService.retrieveContent(content, tmp);
        } catch (TeamRepositoryException e) {
            fail("Content " + content.getContentId().toString() + " could not be found!");
        }

    }
       
    /**
     * Builds a query that selects the stateId column of log problems, restricted to one item id
     * supplied at execution time.
     */
    private IDataQuery createlogProblemStateIdForItemIdQuery() {

        BaseLogProblemQueryModel.LogProblemQueryModel logProblemQueryModel =
        		BaseLogProblemQueryModel.LogProblemQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(logProblemQueryModel);

        // What we want.
        query.select(logProblemQueryModel.stateId());

        // Filters
        query.filter(logProblemQueryModel.itemId()._eq(query.newUUIDArg()));

        return query;
    }
    
    private IContent newAttachmentContent(String body) throws TeamRepositoryException {
        // The stream holds the string's bytes in the platform charset, while the declared length
        // is the character count; the two match for the empty and zero-byte strings used here.
        return contentService.storeContent("text/plain", "us-ascii", new ByteArrayInputStream(body.getBytes()), body.length());
    }
    
    private String randomLengthContentString(){
		// Length lies between 0 and 999,999, so an empty body is possible on any run.
		int contentLength = (new Random()).nextInt(1000000);
		// Decodes an array of zero-valued bytes, so only the length of the result varies between
		// runs.
		return new String(new byte[contentLength]);
    }
    
    private ITeam createTeamNoContribs() {
        ITeam team = (Team) ITeam.ITEM_TYPE.createItem();
        team.setName("Team America");
        team.setContextId(IContext.PUBLIC);
        try {
			// save returns the persisted team, which replaces the local one so the caller gets the
			// saved copy; a failure is rethrown unchecked.
			team = (ITeam) logService.save(team);
		} catch (TeamRepositoryException e) {
			throw new RuntimeException(e);
		}
        return team;
    }

}
