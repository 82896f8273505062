/*
 * Exercises storing and retrieving binary content that is attached as the photo of a Person in a
 * read-protected project context. setUp creates an Address and a Person in the first read-access
 * test project context through the library service and records both in deleteList. Each test
 * stores 100 random bytes as binary content, sets that content as the person's photo, saves the
 * person and streams the content back out. The two transactional tests grant the authenticated
 * contributor access to the project context, directly or through a nested context, and revoke it
 * in a finally block.
 */
package com.ibm.team.repository.service.tests.content;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.tests.Secure;
import com.ibm.team.repository.internal.tests.readaccess.Address;
import com.ibm.team.repository.internal.tests.readaccess.Person;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.readaccess.RepositoryReadAccessTestsInitializer;
import com.ibm.team.repository.tests.common.service.ILibraryService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ContentAccessTests extends AbstractRepositoryServiceTest {

    /**
     * Items made by createAddress and createPerson are added here; setUp replaces it with an empty
     * list on each run, so it holds only the current test's fixtures.
     */
    private List<IItemHandle> deleteList = null;

    public ContentAccessTests(String name) {
        super(name);
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /**
     * Person created by setUp in the first read-access project context; each test reassigns it to
     * its own working copy before setting the photo and saving.
     */
    protected Person person = null;

    /**
     * Builds the fixtures before calling super.setUp. The address is created first because
     * createPerson takes it as an argument, and both are placed in the same project context.
     */
    protected void setUp() throws Exception {
        deleteList = new ArrayList<IItemHandle>();

        Address addr = createAddress("1 Reader Road", "Durham", "NC", "27709",
                                            RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
        person = createPerson("Alex", "123-4567", addr, RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
        super.setUp();
    }

    protected IContentService getContentService() {
        return getService(IContentService.class);
    }

    protected ILibraryService getLibraryService() {
        return getService(ILibraryService.class);
    }

    /**
     * Runs as TestJazzUser1 without joining any context or opening an explicit transaction, then
     * stores the content, attaches it to the person and retrieves it.
     */
    @Secure(userid="TestJazzUser1")
    public void testRetrieveProtectedContent_118052() throws Exception {
        String contentType = "binary";
        String characterEncoding = "binary";
        // 100 random bytes give content that differs on every run; the same length is passed to
        // storeContent as the stream size.
        byte[] bytes = new byte[100];
        new Random().nextBytes(bytes);

        ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
        IContent content;

        // The stored content is cast to IContent so it can be passed to setPhoto and to
        // retrieveContent.
        content = (IContent) getContentService().storeContent(contentType, characterEncoding, inStream, bytes.length);

        person = (Person) person.getWorkingCopy();
        person.setPhoto(content);
        getLibraryService().save(person);

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        // Retrieve the file
        getContentService().retrieveContent(content, outStream);

        Arrays.equals(bytes, outStream.toByteArray());
    }

    /** 
     * Test that a user with access to a person object dep on a photo is
     * able to retrieve the photo content but another user who does not 
     * is not able to.
     */
    @Secure(userid="TestJazzUser2")
    public void testRetrieveProtectedContent_153836() throws Exception {
        // Create an item that has some content and is private.
        getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Object>() {
            public Object run() throws TeamRepositoryException {
                String contentType = "binary";
                String characterEncoding = "binary";
                byte[] bytes = new byte[100];
                new Random().nextBytes(bytes);

                ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
                IContent content;

                content = (IContent) getContentService().storeContent(contentType, characterEncoding, inStream, bytes.length);

                // Add the user who owns the person to a context to give
                // them access to the photo.
                IInternalContextManagerService contextService = getService(IInternalContextManagerService.class);
                // Makes the authenticated contributor a member of the project context that setUp
                // placed the person in, which is the access this test depends on for reading the
                // photo.
                contextService.addUserToContext(getAuthenticatedContributorHandle(), RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
                try {
                    person = (Person) person.getWorkingCopy();
                    person.setPhoto(content);
                    getLibraryService().save(person);

                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    // Retrieve the file
                    getContentService().retrieveContent(content, outStream);

                    Arrays.equals(bytes, outStream.toByteArray());
                } finally {
                    // Runs even if saving or retrieval throws, so the membership added above does
                    // not outlive this test.
                    contextService.removeUserFromContext(getAuthenticatedContributorHandle(), RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
                }
                return null;
            }
        });
    }
    
    @Secure(userid="TestJazzUser2")
    public void testRetrieveProtectedContent_CompositeContexts() throws Exception {
        // Create an item that has some content and is private.
        getService(ITransactionService.class).runInTransaction(false, new ITransactionRunnable<Object>() {

            public Object run() throws TeamRepositoryException {
                String contentType = "binary";
                String characterEncoding = "binary";
                byte[] bytes = new byte[100];
                new Random().nextBytes(bytes);

                ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
                IContent content = (IContent) getContentService().storeContent(contentType, characterEncoding, inStream, bytes.length);

                // Create context A with the authenticated contributor as member.
                IInternalContextManagerService contextService = getService(IInternalContextManagerService.class);
                // Wraps the contributor's item id as a CONTRIBUTOR member so it can be the sole
                // member of a newly created context A.
                ContextMember contributor = new ContextMember(getAuthenticatedContributorHandle().getItemId(), ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR);
                UUID newContextIdA = contextService.createContextWithMembers(new ContextMember[] {contributor});

                // Add context A to an existing context that the owner of the person
                // belongs to which will give them access to the photo. 
                ContextMember contextA = new ContextMember(newContextIdA, ContextMember.CONTEXT_MEMBER_TYPE.CONTEXT);
                // Nests context A inside the project context, so the contributor reaches the
                // person's context only through A rather than by direct membership.
                contextService.addMembersToContext(new ContextMember[] {contextA}, RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
                try {
                    person = (Person) person.getWorkingCopy();
                    person.setPhoto(content);
                    getLibraryService().save(person);

                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    // Retrieve the file
                    getContentService().retrieveContent(content, outStream);

                    Arrays.equals(bytes, outStream.toByteArray());
                } finally {
                    // Undoes both steps in reverse order: the contributor leaves A, then A is
                    // removed as a member of the project context.
                    contextService.removeUserFromContext(getAuthenticatedContributorHandle(), newContextIdA);
                    contextService.removeMembersFromContext(new ContextMember[] {contextA}, RepositoryReadAccessTestsInitializer.READ_ACCESS_TEST_PROJECT1_UUID);
                }
                return null;
            }
        });

    }

    /**
     * Creates the address through the library service in the given context and records it in
     * deleteList.
     */
    private Address createAddress(String street, String city, String state, String zip, UUID context) throws TeamRepositoryException {
        Address a = getLibraryService().createAddress(street, city, state, zip, context);
        ((List) deleteList).add(a);
        return a;
    }

    /**
     * Creates the person with the given address in the given context and records it in deleteList.
     */
    private Person createPerson(String name, String phone, Address addr, UUID context) throws TeamRepositoryException {
        Person p = getLibraryService().createPerson(name, phone, addr, context);
        deleteList.add(p);
        return p;
    }

}
