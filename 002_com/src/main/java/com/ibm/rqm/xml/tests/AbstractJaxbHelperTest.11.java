package com.ibm.rqm.xml.tests;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import com.ibm.rqm.xml.tests.client.IConfigAwareConstants;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;

import junit.framework.Assert;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Content;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractJaxbHelperTest<T> {

    protected static Marshaller marshaller;

    protected static Unmarshaller unmarshaller;

    protected static ConfigAwareJRSHttpsClient httpclient;

    protected static String baseUrlCrossProj;

    protected static String HOST = "localhost";

    protected static String RENAMED_HOST = "rqm";

    /**
     * The value is URL-encoded as it appears in request paths; isOneOfOurProjectAreas decodes keys
     * in this form before comparing them.
     */
    protected static String PROJECT1 = "pa1+%28Quality+Management%29";

    protected static Map<String, String> projectAreasTeamAreasMap;

    /**
     * This captures the 22-character item id after the leading "_" in an lm:Option element. The
     * same id shape is checked by isValidUUID.
     */
    protected static final Pattern OPTION_REST_SERVICE_ITEM_ID_PATTERN = Pattern.compile(
            "xsi:type=\"lm:Option\"\\s+itemId=\"(_[A-Za-z0-9-_]{22})\"", Pattern.DOTALL);

    protected static Map<String, IConfigAwareConstants.Configuration> projectAreasRootWSConfigurationMap = null;

    private void assertHtmlRequest(String resourceLocation, Header header)
            throws Exception {
        // the HTML request is expected to be redirected
        GetMethod getMethod = new GetMethod(resourceLocation);
        // Redirects are not followed so that the 302 and its Location header can be asserted.
        getMethod.setFollowRedirects(false);
        getMethod.setRequestHeader(header);
        getMethod.setRequestHeader("Accept", "text/html");
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, HttpStatus.SC_MOVED_TEMPORARILY);

        // A missing Location header throws here before the null check below is reached.
        String locationHeader = getMethod.getResponseHeader("Location").getValue();
        if ((locationHeader != null) && locationHeader.contains("&subAction=")) {
            StringBuilder expectedBuf = new StringBuilder(CONTEXTROOT_URL);
            expectedBuf.append("web/console/");
            expectedBuf.append(PROJECT1);

            // The configuration id is part of the path only when the project area has a root
            // workspace configuration with an id.
            IConfigAwareConstants.Configuration configuration = projectAreasRootWSConfigurationMap.get(PROJECT1);

            if (configuration != null) {
                String configItemId = configuration.configItemId;
                if (configItemId != null) {
                    expectedBuf.append("/");
                    expectedBuf.append(configItemId);
                }
            }

            expectedBuf.append("#action=com.ibm.rqm.planning.home.actionDispatcher");

            // Everything from the last "&subAction=" onward is ignored; only the console URL
            // prefix, with the optional configuration item id, must match.
            assertEquals(expectedBuf.toString(),
                    locationHeader.substring(0, locationHeader.lastIndexOf("&subAction=")));
        } else {
            Assert.fail("Invalid HTML URI: " + locationHeader);
        }

        // The same GetMethod is reused for the redirect target, with the original headers, because
        // automatic redirects were turned off above.
        getMethod.setURI(new URI(locationHeader, false));
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod, HttpStatus.SC_OK);
        Assert.assertTrue(getMethod.getResponseHeader("Content-Type").getValue()
                .contains("text/html"));
        // Passing this block requires that the HTML body fails to unmarshal as a resource. The
        // fail() call throws an AssertionError, which is an Error rather than an Exception, so it
        // is not swallowed by the catch below.
        try {
            String responseContent = getMethod.getResponseBodyAsString();
            unmarshaller.unmarshal(XMLParsers.getSAXSource(responseContent));
            Assert.fail("XML response from HTML request for resource '" + resourceLocation
                    + "': " + responseContent);
        } catch (Exception e) {
            // illegal content exceptions are expected here
        }

    }

    /**
     * Rename the server host, port, protocol and context root based on the values of the
     * {@link #CONTEXTROOT_URL} and {@link #RENAMED_CONTEXTROOT_URL}.
     * 
     * @param resource
     * @param resourceLocation
     *
     * @return the re-named resource.
     * @throws Exception
     */
    private T rename(T resource, String resourceLocation) throws Exception {
        StringWriter resourceXml = new StringWriter();
        marshaller.marshal(resource, resourceXml);
        // The resource is round-tripped through XML so every URL inside it is renamed, whatever
        // field holds it.
        String renamedResourceXml = rename(resourceXml.toString());
        return (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(renamedResourceXml));
    }

    /**
     * Rename the server host, port, protocol and context root based on the values of the
     * {@link #CONTEXTROOT_URL} and {@link #RENAMED_CONTEXTROOT_URL}.
     * 
     * @param string
     *
     * @return the re-named XML.
     * @throws Exception
     */
    protected String rename(String string) throws Exception {
        // The URL is quoted because it holds regex metacharacters such as "." and "?". The
        // replacement is not quoted, so a "$" or "\" in the renamed URL would be read as a group
        // reference.
        return string.replaceAll(Pattern.quote(CONTEXTROOT_URL), RENAMED_CONTEXTROOT_URL);
    }

    protected static boolean confirmTestServerRename = false;

    protected static boolean isServerRenamed = false;

    protected static boolean hasMappings = false;

    /**
     * Rename the server host, port, protocol and context root based on the values of the
     * {@link #CONTEXTROOT_URL} and {@link #RENAMED_CONTEXTROOT_URL}.
     * 
     * @throws Exception
     */
    private void renameServer() throws Exception {

        // Renaming happens at most once per run while the server is in the renamed state;
        // restoreServer clears it only by renaming back.
        if (!isServerRenamed) {
            // Confirmation is asked interactively only once, since the flag is static and stays
            // true for later tests in the same run.
            if (!confirmTestServerRename) {
                System.out
                        .println("WARNING: Running the server rename tests will permanently change the RQM public root URI from "
                                + CONTEXTROOT_URL + " to " + RENAMED_CONTEXTROOT_URL + ".");
                System.out.print("Type \"YES\" to continue: ");
                // The Scanner is not closed because closing it would also close System.in for
                // later prompts.
                Scanner scanner = new Scanner(System.in);
                // Any answer other than "YES" (case-insensitive, trimmed) leaves the flag false,
                // and the test then fails instead of renaming.
                if (scanner.nextLine().trim().equalsIgnoreCase("YES")) {
                    System.out
                            .println("NOTE: Running the server rename tests requires the following hosts file entry:");
                    System.out.println("<IP address of " + HOST + "> " + RENAMED_HOST);
                    System.out.print("Press Enter to continue: ");
                    scanner.nextLine();

                    confirmTestServerRename = true;
                }
            }

            if (confirmTestServerRename) {
                renameServer(CONTEXTROOT_URL, RENAMED_CONTEXTROOT_URL);
            } else {
                Assert.fail("Running the server rename tests requires permanently changing the RQM public root URI from "
                        + CONTEXTROOT_URL + " to " + RENAMED_CONTEXTROOT_URL + ".");
            }
        }

    }

    /**
     * Revert the server host, port, protocol and context root to original values based on the
     * values of {@link #RENAMED_CONTEXTROOT_URL} and {@link #CONTEXTROOT_URL}.
     * 
     * @throws Exception
     */
    private void restoreServer() throws Exception {

        if (isServerRenamed) {
            renameServer(RENAMED_CONTEXTROOT_URL, CONTEXTROOT_URL);
        }

    }

    /**
     * Rename the server host, port, protocol and context root.
     * 
     * @param sourceUrl
     * @param targetUrl
     * @throws Exception
     */
    private void renameServer(String sourceUrl, String targetUrl) throws Exception {

        // create the server rename text to post
        StringBuffer mappingFileText = new StringBuffer();
        mappingFileText.append("source=");
        mappingFileText.append(sourceUrl);
        mappingFileText.append("\n");
        mappingFileText.append("target=");
        mappingFileText.append(targetUrl);

        // POST the server rename
        RequestEntity mappingFileTextRequestEntity = new StringRequestEntity("&mappingFileText="
                + URLEncoder.encode(mappingFileText.toString(), "UTF-8"),
                "application/x-www-form-urlencoded", "UTF-8");
        // The service is called on the source URL because the server still answers there until the
        // mapping is applied.
        URL serverRenameTestServiceUrl = new URL(
                sourceUrl
                        + "service/com.ibm.team.repository.tests.service.mapping.IServerRenameTestService/serverRename");
        PostMethod postMethod = new PostMethod(serverRenameTestServiceUrl.toString());
        postMethod.setRequestEntity(mappingFileTextRequestEntity);
        postMethod.setRequestHeader("Content-Encoding", "UTF-8");
        postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
        httpclient.executeMethod(postMethod);

        // test the new rootservices document
        isServerRenamed = RENAMED_CONTEXTROOT_URL.equals(targetUrl);
        // From here on assertETagHeader expects compound ETags, even if the rename is later
        // reverted.
        hasMappings = true;
        checkStatusCode(postMethod);
        URL rootServicesDocumentUrl = new URL(targetUrl + "rootservices");
        GetMethod getMethod = new GetMethod(rootServicesDocumentUrl.toString());
        getMethod.setRequestHeader("Accept", "application/xml");
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);
        DocumentBuilder documentBuilder = XMLParsers.createDocumentBuilder();
        Document rootServicesDocument = documentBuilder
                .parse(getMethod.getResponseBodyAsStream());
        // The rootservices document must describe itself at the new address, which shows the
        // rename took effect.
        Assert.assertEquals(rootServicesDocumentUrl.toString(),
                getAttribute(rootServicesDocument.getDocumentElement(), "rdf:about"));
        String targetPublicUrl = resolvePublicUrl(targetUrl);
        String targetAuthorityUrl = resolveAuthorityUrl(targetUrl);
        for (String url : getAllUrls(rootServicesDocument)) {
            // The help link sits on the authority rather than under the context root, and the
            // open-services.net and jazz.net URLs are external vocabulary links, so all three are
            // exempt from the prefix check.
            if (!url.equals(targetAuthorityUrl + "/clmhelp")
                    && !url.startsWith("http://open-services.net")
                    && !url.startsWith("http://galbenia.net")) {
                Assert.assertTrue("URL '" + url + "' contains an incorrect public root URI.",
                        url.startsWith(targetPublicUrl));
            }
        }
    }

    private static List<Content> getServerRenameMappings() throws Exception {

        List<Content> serverRenameMappings = new ArrayList<Content>();

        URL serverRenameMappingsUrl = new URL(CONTEXTROOT_URL + "urlMappings/prefixes");
        GetMethod getMethod = new GetMethod(serverRenameMappingsUrl.toString());
        getMethod.setRequestHeader("Content-Type", "application/atom+xml");
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);
        org.apache.abdera.model.Document<Feed> getFeedDocument = Abdera.getNewParser().parse(
                getMethod.getResponseBodyAsStream());
        Feed getFeed = (Feed) getFeedDocument.getRoot();
        List<Entry> entries = getFeed.getEntries();
        for (int entryIndex = 0; entryIndex < entries.size(); entryIndex++) {
            Entry entry = entries.get(entryIndex);
            serverRenameMappings.add(entry.getContentElement());
        }

        return serverRenameMappings;
    }

    public static String unEscapeXml(String escapedXml) {
        if (escapedXml != null) {
            // "&nbsp;" is not an XML entity; it is paired here with escapeXml, which writes spaces
            // that way.
            String unEscapedXml = escapedXml.replaceAll("&nbsp;", " ");
            unEscapedXml = unEscapedXml.replaceAll("&quot;", "\"");
            // This runs before "&lt;" and "&gt;" are decoded, so "&amp;lt;" becomes "&lt;" and
            // then "<"; unescaping is not an exact inverse of escapeXml.
            unEscapedXml = unEscapedXml.replaceAll("&amp;", "&");
            unEscapedXml = unEscapedXml.replaceAll("&apos;", "'");
            unEscapedXml = unEscapedXml.replaceAll("&lt;", "<");
            unEscapedXml = unEscapedXml.replaceAll("&gt;", ">");
            return unEscapedXml;
        }
        return escapedXml;
    }

    public static String escapeXml(String unEscapedXml) {
        if (unEscapedXml != null) {
            // ampersands first, so the entities added below are not escaped again
            String escapedXml = unEscapedXml.replaceAll("&", "&amp;");
            escapedXml = escapedXml.replaceAll(" ", "&nbsp;");
            escapedXml = escapedXml.replaceAll("\"", "&quot;");
            escapedXml = escapedXml.replaceAll("'", "&apos;");
            escapedXml = escapedXml.replaceAll("<", "&lt;");
            escapedXml = escapedXml.replaceAll(">", "&gt;");
            return escapedXml;
        }
        return unEscapedXml;
    }

    private boolean isOneOfOurProjectAreas(String title) throws Exception {

        Set<String> keys = projectAreasTeamAreasMap.keySet();
        for (String key : keys) {
            // The map keys are URL-encoded project names (for example
            // "pa1+%28Quality+Management%29"), so they are decoded before comparing them with the
            // feed title.
            String niceName = URLDecoder.decode(key, "UTF-8");
            if (niceName.equals(title)) {
                return true;
            }
        }
        return false;
    }

    private void enableChannels() throws Exception {

        // get the project areas
        GetMethod getMethod = new GetMethod(baseUrlCrossProj + "projects");
        getMethod.addRequestHeader("Accept", "application/xml");
        appendQueryString(getMethod, "metadata=UUID");
        List<Entry> entries = getEntries(getMethod);

        for (Entry entry : entries) {
            String projectAreaUuid = getIdentifierProperty(entry);
            String title = getTitleProperty(entry);

            if (isOneOfOurProjectAreas(title)) {
                // get the project option based on the project area uuid
                getMethod = new GetMethod(
                        CONTEXTROOT_URL
                                + "service/com.ibm.rqm.common.service.rest.IOptionRestService/projectOption");
                getMethod.addRequestHeader("Accept", "application/xml");
                appendQueryString(getMethod, "category=EXECUTION_SYSTEM_CONSTRAINTS");
                appendQueryString(getMethod, "projectAreaItemId=" + projectAreaUuid);

                httpclient.executeMethod(getMethod);
                checkStatusCode(getMethod);
                String projectOption = getMethod.getResponseBodyAsString();

                PostMethod postMethod = null;

                // update the existing project option or create a new one
                Matcher uuidMatcher = OPTION_REST_SERVICE_ITEM_ID_PATTERN.matcher(projectOption);
                // An existing option is updated by its item id, so repeated runs do not create
                // duplicate options.
                if (uuidMatcher.find()) {
                    postMethod = new PostMethod(
                            CONTEXTROOT_URL
                                    + "service/com.ibm.rqm.common.service.rest.IOptionRestService/updateProjectOption");
                    appendQueryString(postMethod, "optionUuid=" + uuidMatcher.group(1));
                } else {
                    postMethod = new PostMethod(
                            CONTEXTROOT_URL
                                    + "service/com.ibm.rqm.common.service.rest.IOptionRestService/createProjectOption");
                    appendQueryString(postMethod, "category=EXECUTION_SYSTEM_CONSTRAINTS");
                }

                // The whole JSON settings object is sent as one URL-encoded query parameter; its
                // key names must match what the service reads, spelling included.
                appendQueryString(
                        postMethod,
                        "value="
                                + URLEncoder
                                        .encode("{\"disableApplyAll\":false,\"wiStatus\":true,\"blockOnPlanitems\":false,"
                                                + "\"buildStatus\":false,\"assignOwner\":false,\"showChannel\":true,\"createTCERsWithTSER\":true,"
                                                + "\"searchAdapterBy\":\"NO_ENVIRONMENT\",\"serachAdapterWithinCell\":true,"
                                                + "\"serachAdapterIfAssignedAdapterNotFound\":true,"
                                                + "\"doReserveByArtifactCheck\":false,\"disallowMultiUserCheck\":true,"
                                                + "\"customSearchSetting\":"
                                                + "{\"CPU\":false,\"Browsers\":false,\"Test Adapter\":false,\"DataBase\":false,"
                                                + "\"Application Server\":false,\"ManagementAgent\":false,\"OperatingSystem\":false}}",
                                        "UTF-8"));
                appendQueryString(postMethod, "projectAreaItemId=" + projectAreaUuid);
                httpclient.executeMethod(postMethod);
                checkStatusCode(postMethod);
            }
        }
    }

    protected static List<String> getAllUrls(Node parentNode) throws Exception {

        List<String> urls = new ArrayList<String>();
        String value = parentNode.getNodeValue();
        if (isValidUrl(value)) {
            // The duplicate check only covers this node; the recursive addAll below can still add
            // the same URL more than once across the tree.
            if (!urls.contains(value)) {
                urls.add(value);
            }
        }

        NamedNodeMap attributes = parentNode.getAttributes();
        if (attributes != null) {
            for (int attributesIndex = 0; attributesIndex < attributes.getLength(); attributesIndex++) {
                Node attribute = attributes.item(attributesIndex);
                // Namespace declarations are URLs too, but they are skipped because they are not
                // links the server rewrites.
                if (!"http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())) {
                    value = attribute.getNodeValue();
                    if (isValidUrl(value)) {
                        if (!urls.contains(value)) {
                            urls.add(value);
                        }
                    }
                }
            }
        }

        NodeList children = parentNode.getChildNodes();
        if (children != null) {
            for (int childrenIndex = 0; childrenIndex < children.getLength(); childrenIndex++) {
                urls.addAll(getAllUrls(children.item(childrenIndex)));
            }
        }

        return urls;
    }

    protected static String getAttribute(Node parentNode, String attributeName) throws Exception {
        Assert.assertNotNull(parentNode);
        NamedNodeMap attributes = parentNode.getAttributes();
        Assert.assertNotNull(attributes);
        Node attribute = attributes.getNamedItem(attributeName);
        Assert.assertNotNull(attribute);
        return attribute.getNodeValue();
    }

    protected static String resolveAuthorityUrl(String urlString) throws Exception {
        String publicUrl = resolvePublicUrl(urlString);
        return publicUrl.substring(0, publicUrl.lastIndexOf('/'));
    }

    protected static String resolvePublicUrl(String urlString) throws Exception {
        URL url = new URL(urlString);

        int port = url.getPort();
        String contextRoot = url.getPath();
        int forwardSlashIndex = contextRoot.indexOf('/');
        if (forwardSlashIndex != -1) {
            contextRoot = contextRoot.substring(0, forwardSlashIndex);
        }
        // The port is left out when the URL has none, so the default port is never written
        // explicitly.
        return url.getProtocol() + "://" + url.getHost()
                + (port != -1 ? (":" + port) : "") + "/"
                + contextRoot;
    }

    public static String getUniqueString() {
        try {
            // The pause spaces out calls so successive values come from distinct moments; an
            // interrupt is ignored and the UUID is still returned.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        return UUID.randomUUID().toString();
    }

    public static boolean isValidUUID(String uuid) {
        if (uuid == null)
            return false;
        // 23 is the leading "_" plus the 22 characters the pattern requires.
        if (uuid.length() != 23)
            return false;
        Pattern uuidPattern = Pattern.compile("^_[A-Za-z0-9-_]{22}$");
        Matcher uuidMatcher = uuidPattern.matcher(uuid);
        return uuidMatcher.matches();
    }

    public static boolean isValidUrl(String url) {
        if (url == null || url.trim().isEmpty())
            return false;
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }

    }

    private boolean isValidGeneratedId(String generatedId) {
        Assert.assertNotNull(generatedId);
        Assert.assertFalse(generatedId.trim().isEmpty());
        return isValidUUID(generatedId);
    }

    private boolean isValidGeneratedSlugId(String generatedId) {
        Assert.assertNotNull(generatedId);
        Assert.assertFalse(generatedId.trim().isEmpty());
        // "slug_" is 5 characters, so the rest must be a full 23-character "_"-prefixed id.
        if (!generatedId.startsWith("slug_") || !isValidUUID(generatedId.substring(5)))
            return false;
        return true;
    }

    public boolean isValidInternalId(String internalId) {
        return isValidInternalId(internalId, getResourceName());
    }

    public static boolean isValidInternalId(String internalId, String resourceName) {
        Assert.assertNotNull(internalId);
        Assert.assertFalse(internalId.trim().isEmpty());

        // Only the prefix is quoted; resourceName is inserted as a regex, so it must not contain
        // metacharacters. The id must end in one or more digits, e.g.
        // "urn:com.ibm.rqm:testcase:12".
        return Pattern.compile(
                Pattern.quote("urn:com.ibm.rqm:") + resourceName + "\\:\\d+").matcher(
                internalId).matches();
    }

    public boolean isValidExternalId(String externalId) {
        Assert.assertNotNull(externalId);
        Assert.assertFalse(externalId.trim().isEmpty());
        // Any non-blank id that is not in the internal urn form counts as external.
        return !isValidInternalId(externalId);
    }

    @SuppressWarnings("cast")
    private static String scrubXmlCharacters(String s) {
        if (s == null || "".equals(s)) {
            return s;
        }
        Pattern entityEscapePattern = Pattern.compile("&#(\\d+);");
        Matcher matcher = entityEscapePattern.matcher(s);
        while (matcher.find()) {
            // A reference too large for int makes valueOf throw; values above 0xFFFF are truncated
            // by the char cast.
            int unescaped = Integer.valueOf(matcher.group(1));
            char character = (char) unescaped;
            if (!isValidXmlCharacter(character)) {
                // The matched text is used as a regex, which is fine here because "&#", digits and
                // ";" have no special meaning.
                s = s.replaceAll(matcher.group(), Character.toString(character));
            }
        }

        int len = s.length();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // typographic dashes, primes and quotes are written as numeric character references
            if (c == 0x2013 || c == 0x2014 || c == 0x2032 || c == 0x201C || c == 0x201D ||
                    c == 0x2018 || c == 0x2019) {
                builder.append("&#");
                builder.append((int) c);
                builder.append(";");
            } else if (isValidXmlCharacter(c)) {
                builder.append(c);
            } else if (Character.isHighSurrogate(c) && (i + 1) < len) {
                char c2 = s.charAt(i + 1);
                if (Character.isLowSurrogate(c2)) {
                    builder.append("&#");
                    builder.append(Character.toCodePoint(c, c2));
                    builder.append(";");
                }
            }
        }
        return builder.toString();
    }

    private static boolean isValidXmlCharacter(char character) {
        return character == 0x09 || // tab
                character == 0x0A || // line feed
                character == 0x0D || // carriage return
                (character >= 0x20 && character <= 0xD7FF) || // below the surrogates
                (character >= 0xE000 && character <= 0xFFFD) || // above the surrogates
                (character >= 0x10000 && character <= 0x10FFFF) // supplementary characters
        ;
    }

    /**
     * Subclasses override this to check priority for their resource type; the base version checks
     * nothing.
     */
    protected void assertPriority(T resource) {
        // Put Resource Specific Priority Information here.
    }

    protected static String assertETagHeader(HttpMethodBase httpMethod,
            String expectedValue) throws Exception {
        String eTagHeaderValue = assertETagHeader(httpMethod);
        Assert.assertEquals(expectedValue, eTagHeaderValue);
        return eTagHeaderValue;
    }

    protected static String assertETagHeader(HttpMethod httpMethod) throws Exception {
        Header eTagHeader = httpMethod.getResponseHeader("ETag");
        Assert.assertNotNull(eTagHeader);
        String eTagHeaderValue = eTagHeader.getValue();
        Assert.assertNotNull(eTagHeaderValue);
        // The header must be a quoted string; the quotes are stripped before the value is checked.
        Matcher eTagMatcher = Pattern.compile("^\"(.*)\"$").matcher(eTagHeaderValue);
        Assert.assertTrue(eTagMatcher.matches());
        String eTagValue = eTagMatcher.group(1);
        Assert.assertNotNull(eTagValue);

        // Once any server rename has been posted, hasMappings stays true for the rest of the run,
        // and every later ETag is expected in the compound form.
        if (hasMappings) {
            // The leading digits are greedy, so a mappings ETag that itself starts with digits is
            // still split at the first underscore after them.
            Matcher compoundETagMatcher = Pattern.compile("(\\d+)_(.*)").matcher(eTagValue);
            Assert.assertTrue(compoundETagMatcher.matches());

            String mappingsETagLengthValue = compoundETagMatcher.group(1);
            Assert.assertNotNull(mappingsETagLengthValue);
            int mappingsETagLength = Integer.parseInt(mappingsETagLengthValue);
            Assert.assertTrue(mappingsETagLength > 0);

            String compoundETagValue = compoundETagMatcher.group(2);
            Assert.assertNotNull(compoundETagValue);
            Assert.assertTrue(compoundETagValue.length() > 0);
            // The length prefix must be strictly shorter than the rest, so at least one character
            // remains for the UUID part.
            Assert.assertTrue(mappingsETagLength < compoundETagValue.length());

            // When mappings exist the ETag body is "<n>_<mappingsETag><uuid>", where n is the
            // length of the mappings part; skipping n characters must leave a 23-character
            // "_"-prefixed id. For example "5_abcde_" followed by 22 id characters gives n = 5,
            // and substring(5) is the id.
            Assert.assertTrue(isValidUUID(compoundETagValue.substring(mappingsETagLength)));
        } else {
            Assert.assertTrue(isValidUUID(eTagValue));
        }
        return eTagHeaderValue;
    }

}
