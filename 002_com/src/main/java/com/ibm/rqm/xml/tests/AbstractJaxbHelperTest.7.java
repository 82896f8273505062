package com.ibm.rqm.xml.tests;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.bind.Attachment;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import junit.framework.Assert;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;

public abstract class AbstractJaxbHelperTest<T> {

    /**
     * A namespace-qualified XML element name, used as a key in the sets of properties a resource
     * type is compared on.
     */
    protected static class FullTagName implements Comparable<FullTagName> {
        private String namespace;
        private String tag;

        public FullTagName(String ns, String tag) {
            this.namespace = ns;
            this.tag = tag;
        }

        public String getNamespace() {
            return namespace;
        }

        public String getTag() {
            return this.tag;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FullTagName) {
                FullTagName compObj = (FullTagName) obj;
                if (compObj.namespace.equals(this.namespace)) {
                    if (compObj.tag.equals(this.tag)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }

        }

        @Override
        public int hashCode() {
            // Hashing the "namespace:tag" string keeps hashCode consistent with equals, so two
            // names with the same namespace and tag land in the same hash bucket.
            return this.toString().hashCode();
        }

        @Override
        public String toString() {
            // String.valueOf turns a null namespace into "null", so the string is built even when
            // no namespace was given, e.g. "null:title".
            return new StringBuilder(String.valueOf(namespace)).append(':').append(tag).toString();
        }

        @Override
        public int compareTo(FullTagName fullTagName) {
            // Ordering follows the "namespace:tag" string, so names sort by namespace first and
            // then by tag.
            return this.toString().compareTo(fullTagName.toString());
        }

    }

    /**
     * One suffix is computed per class load and shared by every id from generateId, so all
     * artifacts created in a test run have the same prefix.
     */
    public static String ARTIFACT_ID = new StringBuilder("myArtifact/abc/def")
            .append(getUniqueString()).toString();

    protected static javax.xml.bind.Unmarshaller unmarshaller;
    protected static ConfigAwareJRSHttpsClient httpclient;
    protected static String baseUrlProj1;

    /**
     * Walks every page of the feed and collects the entries whose identifier ends with one of the
     * ids. Each entry is added at most once because of the break. The walk stops as soon as the
     * list holds as many entries as there are ids. In strict mode, any comparison that does not
     * match fails the test at once.
     */
    protected void findEntries(List<Entry> entries, String[] ids, GetMethod feed,
            boolean isAbbreviated, boolean isStrict) throws Exception {
        for (Entry entry : getEntries(feed)) {
            for (String id : ids) {
                String identifierProperty = getIdentifierProperty(entry, isAbbreviated);

                if (identifierProperty.endsWith(id)) {
                    entries.add(entry);
                    break;
                } else {
                    if (isStrict)
                        Assert.fail(new StringBuilder("Unexpected entry '")
                                .append(identifierProperty).append("' found.").toString());
                }
            }
            // Entries already in the list before the call count toward this total, so a list that
            // is not empty makes the search stop earlier.
            if (entries.size() == ids.length)
                return;
        }
    }

    protected String getIdentifierProperty(Entry entry) throws Exception {
        return this.getIdentifierProperty(entry, true);

    }

    protected String getTitleProperty(Entry entry) {
        return entry.getTitle();
    }


    /**
     * An abbreviated identifier is the path of the Atom entry id. Otherwise the entry content is
     * unmarshalled and its "identifier" property is read.
     */
    protected String getIdentifierProperty(Entry entry, boolean isAbbreviated) throws Exception {
        if (isAbbreviated)
            return entry.getId().getPath();
        else
            return getStringProperty(unmarshaller.unmarshal(XMLParsers.getSAXSource(entry
                    .getContent())), "identifier");

    }

    /**
     * Follows the "next" links until a page has none, reusing the same request object. Each page's
     * entries are appended in order. An entry id that was already seen on an earlier page fails
     * the test.
     */
    protected static List<Entry> getEntries(GetMethod request) throws Exception {
        List<Entry> entries = new ArrayList<Entry>();

        while (true) {
            httpclient.executeMethod(request);
            checkStatusCode(request);

            String response = request.getResponseBodyAsString();

            try {
                org.apache.abdera.model.Document<Feed> feed = Abdera.getNewParser().parse(
                        new StringReader(response));

                for (Entry entry : feed.getRoot().getEntries()) {
                    for (Entry existingEntry : entries)
                        Assert.assertFalse(new StringBuilder("Duplicate entry ID '")
                                .append(entry.getId().toString())
                                .append("' in feed '")
                                .append(request.getURI().toString())
                                .append("'.").toString(),
                                existingEntry.getId().toString().equals(entry.getId().toString()));
                    entries.add(entry);
                }

                Link nextLink = feed.getRoot().getLink("next");
                if (nextLink != null) {
                    // The true flag marks the href as already escaped, so it is not encoded a
                    // second time.
                    request.setURI(new org.apache.commons.httpclient.URI(nextLink
                            .getAttributeValue("href"), true));
                } else
                    break;

            } catch (Exception e) {
                // Parse and assertion errors are wrapped with the request URI and the raw body of
                // the page that failed, which makes a bad page easy to find.
                throw new Exception(new StringBuilder("Error resolving entries from feed: Request: ")
                        .append(request.getURI().toString()).append(" Response: ").append(response)
                        .toString(), e);
            }
        }
        return entries;
    }

    /**
     * Returns the raw body of every page, in order, by following "next" links the same way
     * getEntries does. It does not check for duplicate entries.
     */
    protected static List<String> getFeedPages(GetMethod request) throws Exception {
        List<String> pages = new ArrayList<String>();

        while (true) {
            httpclient.executeMethod(request);
            checkStatusCode(request);

            String responseContent = request.getResponseBodyAsString();
            pages.add(responseContent);

            org.apache.abdera.model.Document<Feed> feed = Abdera.getNewParser().parse(
                    new StringReader(responseContent));
            Link nextLink = feed.getRoot().getLink("next");
            if (nextLink != null) {
                request.setURI(new org.apache.commons.httpclient.URI(nextLink
                        .getAttributeValue("href"), true));
            } else
                break;
        }

        return pages;
    }

    /**
     * Writes a header row and five data rows as quoted CSV. The header gives each column a name
     * and type after a colon. The file is removed when the JVM exits.
     */
    protected File createTemporaryDatapool() throws Exception {
        File temporaryDatapoolFile = File.createTempFile("datapool", ".csv");
        temporaryDatapoolFile.deleteOnExit();
        PrintWriter temporaryDatapoolFileWriter = null;
        try {
            temporaryDatapoolFileWriter = new PrintWriter(temporaryDatapoolFile);
            temporaryDatapoolFileWriter.println("\"Composer:STRING\",\"Item:STRING\"");
            temporaryDatapoolFileWriter.println("\"Haydn\",\"Violin Concertos 1\"");
            temporaryDatapoolFileWriter.println("\"Bach\",\"Violin Concertos 2\"");
            temporaryDatapoolFileWriter.println("\"Mozart\",\"Violin Concertos 3\"");
            temporaryDatapoolFileWriter.println("\"Beethoven\",\"Violin Concertos 4\"");
            temporaryDatapoolFileWriter.println("\"Schubert\",\"Violin Concertos 5\"");
        } finally {
            if (temporaryDatapoolFileWriter != null)
                temporaryDatapoolFileWriter.close();
        }
        return temporaryDatapoolFile;
    }

    protected URL postNewDatapool() throws Exception {
        return postNewAttachment(createTemporaryDatapool());
    }

    /**
     * Uploads the file as a multipart POST and expects 201. It then fetches the new attachment
     * from the URL in the Content-Location header and returns the identifier held in its XML.
     */
    protected URL postNewAttachment(File file) throws Exception {

        String attachmentUrlString = new StringBuilder(String.valueOf(baseUrlProj1)).append("attachment")
                .toString();
        Part[] parts = {
                new FilePart(file.getName(), file, "ISO-8859-1", "UTF-8")
        };
        PostMethod postMethod = getPostMethod(attachmentUrlString);
        postMethod.setRequestEntity(new MultipartRequestEntity(parts, postMethod.getParams()));

        httpclient.executeMethod(postMethod);
        checkStatusCode(postMethod, HttpStatus.SC_CREATED); // 201

        // The Content-Location value is appended after a '/', so it is taken as an id relative to
        // the attachment URL.
        GetMethod getMethod = getGetMethod(attachmentUrlString, postMethod.getResponseHeader("Content-Location").getValue());
        getMethod.addRequestHeader("Accept", "application/xml");

        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, HttpStatus.SC_OK); // 200

        Attachment attachment = (Attachment) unmarshaller.unmarshal(getMethod
                .getResponseBodyAsStream());
        URL attachmentUrl = new URL(attachment.getIdentifier());
        return attachmentUrl;
    }

    /**
     * The two-argument builders below all assert that neither part is null or blank. They then
     * join the URL and the id with a single '/'.
     */
    protected HeadMethod getHeadMethod(String resourceUrl, String id) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        Assert.assertNotNull(id);
        Assert.assertTrue(id.trim().length() > 0);
        return getHeadMethod(new StringBuilder(resourceUrl).append('/').append(id).toString());
    }

    protected HeadMethod getHeadMethod(String resourceUrl) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        return new HeadMethod(resourceUrl);
    }

    protected PutMethod getPutMethod(String resourceUrl, String id) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        Assert.assertNotNull(id);
        Assert.assertTrue(id.trim().length() > 0);
        return getPutMethod(new StringBuilder(resourceUrl).append('/').append(id).toString());
    }

    protected PutMethod getPutMethod(String resourceUrl) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        return new PutMethod(resourceUrl);
    }

    protected String putResource(String resourceUrl, Object resource) throws Exception {
        return putResource(resourceUrl, generateId(), resource);
    }

    /**
     * Accepts 200, 201 or 303. After a 303 the resource lives at the location in the
     * Content-Location header. Otherwise it lives at the URL that was sent in the PUT.
     */
    protected String putResource(String resourceUrl, String id, Object resource) throws Exception {
        PutMethod putMethod = getPutMethod(resourceUrl, id);
        putMethod.setRequestEntity(createRequestEntity(resource));

        int responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, new int[] {
                HttpStatus.SC_OK, // 200
                HttpStatus.SC_CREATED, // 201
                HttpStatus.SC_SEE_OTHER, // 303
        });

        String resourceLocation = putMethod.getURI().toString();
        if (responseCode == 303)
            resourceLocation = putMethod.getResponseHeader("Content-Location").getValue();
        return resourceLocation;
    }

    protected PostMethod getPostMethod(String resourceUrl, String id) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        Assert.assertNotNull(id);
        Assert.assertTrue(id.trim().length() > 0);
        return getPostMethod(new StringBuilder(resourceUrl).append('/').append(id).toString());
    }

    protected PostMethod getPostMethod(String resourceUrl) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        return new PostMethod(resourceUrl);
    }

    protected GetMethod getGetMethod(String resourceUrl, String id) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        Assert.assertNotNull(id);
        Assert.assertTrue(id.trim().length() > 0);

        return getGetMethod(new StringBuilder(resourceUrl).append('/').append(id).toString());
    }

    /**
     * The parameters are appended after '?' as they are, with no encoding, so the caller must
     * supply an already-formed query string.
     */
    protected GetMethod getGetMethod(String resourceUrl, String id, String parameters) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        Assert.assertNotNull(id);
        Assert.assertTrue(id.trim().length() > 0);

        return getGetMethod(new StringBuilder(resourceUrl).append('/').append(id).append("?").append(parameters).toString());
    }

    protected GetMethod getResourceGetMethod(String resourceUrl) {
        return getGetMethod(resourceUrl);
    }

    protected GetMethod getGetMethod(String resourceUrl) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        return new GetMethod(resourceUrl);
    }

    protected Object getResource(String resourceUrl) throws Exception {
        GetMethod getMethod = getGetMethod(resourceUrl);
        getMethod.setRequestHeader("Accept", "application/xml");

        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);

        return unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
    }

    protected Object getFeed(String feedUrl) throws Exception {
        return getFeed(feedUrl, null);
    }

    /**
     * A null or blank query string leaves the request URL as it is. Every page of the feed is
     * read.
     */
    protected List<Entry> getFeed(String feedUrl, String queryString) throws Exception {
        GetMethod getMethod = getGetMethod(feedUrl);
        getMethod.setRequestHeader("Accept", "application/xml");
        if (queryString != null && !queryString.trim().isEmpty())
            getMethod.setQueryString(queryString);
        return getEntries(getMethod);
    }

    protected DeleteMethod getDeleteMethod(String resourceUrl, String id) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        Assert.assertNotNull(id);
        Assert.assertTrue(id.trim().length() > 0);
        return getDeleteMethod(new StringBuilder(resourceUrl).append('/').append(id).toString());
    }

    protected DeleteMethod getDeleteMethod(String resourceUrl) {
        Assert.assertNotNull(resourceUrl);
        Assert.assertTrue(resourceUrl.trim().length() > 0);
        return new DeleteMethod(resourceUrl);
    }

    /**
     * Produces ids of the form ARTIFACT_ID + "/" + a unique string.
     */
    protected String generateId() {
        return new StringBuilder(String.valueOf(ARTIFACT_ID)).append("/").append(getUniqueString()).toString();
    }

    /**
     * Sends a request to a URN-style internal id built from the next unavailable internal id. A
     * POST is expected to return 201 or 303 only when the subclass supports internal ids for POST
     * requests. Every other combination, including any PUT, must return 400.
     */
    protected void createResourceWithInternalId(String methodType, RequestEntity reqEntity) throws Exception {

        // Construct an urn for an internal ID
        String internalId = new StringBuilder("urn:com.ibm.rqm:").append(getResourceName()).append(
                ":").append(getNextUnavailableInternalId()).toString();

        EntityEnclosingMethod method = null;
        if ("POST".equals(methodType)) {
            method = getPostMethod(new StringBuilder(String.valueOf(getResourceUrl(baseUrlProj1))).append("/")
                    .append(internalId).toString());
        } else if ("PUT".equals(methodType)) {
            method = getPutMethod(new StringBuilder(String.valueOf(getResourceUrl(baseUrlProj1))).append("/")
                    .append(internalId).toString());
        } else {
            // Any other method type is rejected before a request is sent.
            throw new IllegalArgumentException("PUT or POST is required for the methodType");
        }
        method.setRequestEntity(reqEntity);

        httpclient.executeMethod(method);

        if (supportsInternalIdsForPostRequests() && "POST".equals(methodType)) {
            checkStatusCode(method, new int[] {
                    HttpStatus.SC_CREATED,
                    HttpStatus.SC_SEE_OTHER });
        } else {
            // if internal IDs are not supported a bad request is expected
            checkStatusCode(method, HttpStatus.SC_BAD_REQUEST);
        }

    }

    /**
     * Capability flags that subclasses override to match the resource type under test. Several of
     * them default to another flag, so overriding the base flag changes the dependent flags as
     * well.
     */
    boolean supportsPost() {
        return true;
    }

    boolean supportsPut() {
        return true;
    }

    boolean supportsDelete() {
        return true;
    }

    boolean supportsSoftDelete() {
        return supportsDelete();
    }

    boolean supportsResourceIncludeArchived() {
        return false;
    }

    boolean supportsUpdate() {
        return supportsPut();
    }

    boolean supportsUiEditor() {
        return true;
    }

    boolean supportsBulkUpload() {
        return supportsPost();
    }

    boolean supportsSlugHeader() {
        return supportsPost();
    }

    boolean supportsGeneratedSlugId() {
        return supportsPost();
    }

    boolean supportsPutPostWorkAround() {
        return false;
    }

    boolean supportsConcurrency() {
        return supportsUpdate();
    }

    boolean supportsSnapshot() {
        return false;
    }

    boolean supportsLockAndUnlock() {
        return false;
    }

    /**
     * Priority counts as supported only when PUT is supported and priority is among the comparison
     * properties, in either of the two namespaces listed.
     */
    boolean supportsPriority() {
        Set<FullTagName> comparisonProperties = getComparisonProperties();
        if (supportsPut()
                && (comparisonProperties.contains(new FullTagName(
                        "http://galbenia.net/xmlns/alm/qm/v0.1/", "priority"))
                        || comparisonProperties
                                .contains(new FullTagName(
                                        "http://galbenia.net/xmlns/alm/qm/v0.1/executionworkitem/v0.1",
                                        "priority")))) {
            return true;
        } else
            return false;
    }

    /**
     * Approvals need PUT support and the approvals property in the qm namespace.
     */
    boolean supportsApprovals() {
        if ((supportsPut() && (getComparisonProperties().contains(new FullTagName(
                "http://galbenia.net/xmlns/alm/qm/v0.1/", "approvals"))))) {
            return true;
        } else
            return false;
    }


    /**
     * Title is supported when it is compared in either the Dublin Core namespace or the qm
     * namespace. Description below follows the same rule.
     */
    boolean supportsTitle() {
        Set<FullTagName> comparisonProperties = getComparisonProperties();
        if (comparisonProperties.contains(new FullTagName("http://purl.org/dc/elements/1.1/",
                "title"))
                || comparisonProperties.contains(new FullTagName(
                        "http://galbenia.net/xmlns/alm/qm/v0.1/", "title")))
            return true;
        else
            return false;
    }

    boolean supportsDescription() {
        Set<FullTagName> comparisonProperties = getComparisonProperties();
        if (comparisonProperties.contains(new FullTagName(
                "http://purl.org/dc/elements/1.1/", "description"))
                || comparisonProperties.contains(new FullTagName(
                        "http://galbenia.net/xmlns/alm/qm/v0.1/", "description")))
            return true;
        else
            return false;
    }

    boolean supportsXmlAnyElement() {
        return false;
    }


    boolean supportsNumericalId() {
        return true;
    }

    boolean supportsCategories() {
        return false;
    }

    boolean supportsExternalId() {
        return true;
    }

    /**
     * A resource id counts as unique exactly when external ids are not supported.
     */
    boolean hasUniqueResourceId() {
        return !supportsExternalId();
    }

    boolean supportsHtml() {
        return true;
    }

    boolean supportsResourceHistory() {
        return false;
    }

    boolean supportsArchivedHistory() {
        return false;
    }

    boolean supportsOslc() {
        return false;
    }

    boolean supportsInternalIdsForPostRequests() {
        return false;
    }

    boolean supportsMissingIdsForPutRequests() {
        return false;
    }

    boolean supportsFields() {
        return false;
    }

    boolean supportsUpdatedFieldsFilter() {
        return supportsFields();
    }

    boolean supportsCustomSections() {
        return false;
    }

    boolean supportsRichText() {
        return false;
    }

    boolean supportsNestedPropertiesSelection() {
        return false;
    }

    /**
     * HttpClient method for the LOCK verb. Only the method name differs from the base class.
     * UnlockMethod below does the same for UNLOCK.
     */
    protected class LockMethod extends HttpMethodBase {
        public LockMethod() {
            super();
        }

        public LockMethod(String uri) throws IllegalArgumentException, IllegalStateException {
            super(uri);
        }

        @Override
        public String getName() {
            return "LOCK";
        }

    }

    protected class UnlockMethod extends HttpMethodBase {
        public UnlockMethod() {
            super();
        }

        public UnlockMethod(String uri) throws IllegalArgumentException, IllegalStateException {
            super(uri);
        }

        @Override
        public String getName() {
            return "UNLOCK";
        }

    }

    /**
     * The SNAPSHOT verb is built on EntityEnclosingMethod so that the request can carry a body.
     */
    protected class SnapshotMethod extends EntityEnclosingMethod {
        public SnapshotMethod(String uri) throws IllegalArgumentException, IllegalStateException {
            super(uri);
        }

        @Override
        public String getName() {
            return "SNAPSHOT";
        }
    }

}
