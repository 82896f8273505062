package com.ibm.rqm.xml.tests;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.bind.Category;
import com.ibm.rqm.xml.bind.Executionvariable;
import com.ibm.rqm.xml.bind.Executionvariablevalue;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.xml.bind.Unmarshaller;

import junit.framework.Assert;
import org.apache.abdera.model.Entry;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractJaxbHelperTest<T> {
    /**
     * Identifies an XML element by namespace URI plus local name. Equality, hashing and ordering
     * all agree on the "namespace:tag" form, so lists of these can be deduplicated, sorted and
     * compared by their toString output.
     */
    protected static class FullTagName implements Comparable<FullTagName> {
        private String namespace;

        private String tag;

        public FullTagName(String namespace, String tag) {
            this.namespace = namespace;
            this.tag = tag;
        }

        public String getNamespace() {
            return namespace;
        }

        public String getTag() {
            return tag;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FullTagName) {
                FullTagName fullTagName = (FullTagName) obj;
                if (!fullTagName.namespace.equals(namespace)) {
                    return false;
                }
                if (!fullTagName.tag.equals(tag)) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Hashes the same "namespace:tag" text that compareTo orders by, which keeps hashing
            // consistent with equals for non-null fields.
            return toString().hashCode();
        }

        @Override
        public String toString() {
            // String.valueOf turns a null namespace into the text "null" instead of throwing here.
            return new StringBuilder(String.valueOf(namespace))
                    .append(':')
                    .append(tag)
                    .toString();
        }

        @Override
        public int compareTo(FullTagName fullTagName) {
            // Ordering is by the combined "namespace:tag" text, so elements group by namespace
            // first and then sort by tag within it.
            return toString().compareTo(fullTagName.toString());
        }
    }

    /**
     * Shared static state for all subclasses. The client, unmarshaller and base URLs must be set
     * before any test runs.
     */
    protected static boolean FAIL_IF_NOT_IMPLEMENTED = false;
    protected static Unmarshaller unmarshaller = null;
    protected static ConfigAwareJRSHttpsClient httpclient = null;
    protected static String baseUrlProj1 = null;
    protected static String baseUrlCrossProj = null;

    /**
     * Returns the identifier of an existing category with this title and type if one exists.
     * Otherwise it creates one, so repeated runs do not pile up duplicate categories.
     */
    protected String createCategory(String baseUrl, String categoryTypeUrl, String title) throws Exception {
        String categoryIdentifier = resolveCategoryIdentifier(baseUrl, categoryTypeUrl, title);
        if (categoryIdentifier == null) {
            Category.CategoryType categoryType = new Category.CategoryType();
            categoryType.setHref(categoryTypeUrl);

            Category category = new Category();
            category.setCategoryType(categoryType);
            category.setTitle(title);
            return putResource(new StringBuilder(String.valueOf(baseUrl))
                    .append(CategoryJaxbHelperTest.CATEGORY_RESOURCE_NAME)
                    .toString(), category);
        } else {
            return categoryIdentifier;
        }
    }

    /**
     * A null defaultValueUrl leaves the variable without a default value.
     */
    protected String createExecutionVariable(String baseUrl, String defaultValueUrl, String title) throws Exception {
        Executionvariable executionVariable = new Executionvariable();
        if (defaultValueUrl != null) {
            Executionvariable.DefaultValue defaultValue = new Executionvariable.DefaultValue();
            defaultValue.setHref(defaultValueUrl);
            executionVariable.setDefaultValue(defaultValue);
        }
        executionVariable.setTitle(title);

        return putResource(new StringBuilder(String.valueOf(baseUrl))
                .append(ExecutionVariableJaxbHelperTest.EXECUTION_VARIABLE_RESOURCE_NAME)
                .toString(), executionVariable);
    }

    protected String createExecutionVariableValue(String baseUrl, String executionVariableUrl, String title) throws Exception {
        Executionvariablevalue.Executionvariable executionVariable = new Executionvariablevalue.Executionvariable();
        executionVariable.setHref(executionVariableUrl);

        Executionvariablevalue executionVariableValue = new Executionvariablevalue();
        executionVariableValue.setExecutionvariable(executionVariable);
        executionVariableValue.setTitle(title);

        return putResource(new StringBuilder(String.valueOf(baseUrl))
                .append(ExecutionVariableValueJaxbHelperTest.EXECUTION_VARIABLE_VALUE_RESOURCE_NAME)
                .toString(), executionVariableValue);
    }

    /**
     * These category hooks throw unless a subclass overrides them. The message depends on
     * supportsCategories: a supporting type that did not override gets a "must override" message.
     * The return statements after the throw are never reached.
     */
    protected String getCategoryTypeScope() {
        throwUnsupportedOperationException("getCategoryTypeScope");
        return null;
    }

    protected boolean addCategory(T resource, String term, String value) throws Exception {
        throwUnsupportedOperationException("addCategory");
        return false;
    }

    protected List<Category> resolveCategories(T resource) throws Exception {
        throwUnsupportedOperationException("resolveCategories");
        return null;
    }

    protected void clearAllCategories(T resource) throws Exception {
        throwUnsupportedOperationException("clearAllCategories");
    }

    protected void makeAllCategoriesUnique(T resource) throws Exception {
        throwUnsupportedOperationException("makeAllCategoriesUnique");
    }

    private void throwUnsupportedOperationException(String methodName) throws UnsupportedOperationException {
        String message = null;
        if (supportsCategories()) {
            message = new StringBuilder("Class '")
                    .append(getClass().getSimpleName())
                    .append("' must override method '")
                    .append(methodName)
                    .append("'")
                    .toString();
        } else {
            message = new StringBuilder("Resource type '")
                .append(getResourceName())
                .append("' does NOT support categories")
                .toString();
        }
        throw new UnsupportedOperationException(message);
    }

    @Test
    public void testArchiveCategories() throws Exception {
        // Skips silently unless the resource type supports both categories and PUT. Setting
        // FAIL_IF_NOT_IMPLEMENTED forces the test to run, so the default hooks throw
        // UnsupportedOperationException.
        if (!(supportsCategories() && supportsPut()) && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }
        final T resource1 = getFirstJaxbResource();
        // Categories are made unique so this run's categories do not collide with ones left by
        // earlier runs, which could be shared by other resources.
        makeAllCategoriesUnique(resource1);

        final String id = generateId();
        final PutMethod putTestCase = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putTestCase.setRequestEntity(createRequestEntity(resource1));

        int statusCode = httpclient.executeMethod(putTestCase);
        checkStatusCode(putTestCase, new int[] {
                HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER
        });
        String localUri = putTestCase.getURI().toString();
        // On 303 the server stored the resource at another location, so the resource is read back
        // from Content-Location instead of the PUT URI.
        if (statusCode == HttpStatus.SC_SEE_OTHER) {
            localUri = putTestCase.getResponseHeader("Content-Location").getValue();
        }

        List<Category> categories = resolveCategories(resource1);
        Assert.assertNotNull(categories);
        Assert.assertFalse(categories.isEmpty());

        // Deletes (archives) every category value first. The resource itself must survive this.
        for (Category category : categories) {
            final DeleteMethod deleteCategory = getDeleteMethod(category.getIdentifier());
            httpclient.executeMethod(deleteCategory);
            checkStatusCode(deleteCategory);
        }
        // Pass 0 checks the resource after its category values are deleted. Pass 1 also deletes
        // the category types, then repeats the same checks. The order matters: values are removed
        // before the types they reference.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                for (final Category category : categories) {
                    final DeleteMethod deleteCategory = getDeleteMethod(category.getCategoryType().getHref());
                    httpclient.executeMethod(deleteCategory);
                    checkStatusCode(deleteCategory);
                }
            }

            GetMethod resourcesFeed = getGetMethod(getFeedUrl(baseUrlCrossProj));
            final String resourceIdentifier = resolveResourceId(baseUrlProj1, id);

            List<Entry> feedEntries = new ArrayList<>();
            findEntries(feedEntries, new String[] {
                resourceIdentifier
            }, resourcesFeed, true);
            // Exactly one entry must be found in the cross-project feed, not zero and not
            // duplicates.
            Assert.assertEquals(1, feedEntries.size());

            resourcesFeed = getGetMethod(getFeedUrl(baseUrlProj1));
            Entry testCaseEntry = findEntry(resourceIdentifier, resourcesFeed);
            Assert.assertNotNull(testCaseEntry);

            final GetMethod getTestCase = new GetMethod(localUri);
            httpclient.executeMethod(getTestCase);
            checkStatusCode(getTestCase);

            @SuppressWarnings("unchecked")
            final T resource2 = (T) unmarshaller.unmarshal(getTestCase.getResponseBodyAsStream());

            // Clear categories
            clearAllCategories(resource1);

            // Compare both resources
            assertResourceEquals(resource1, resource2);
        }
    }

    @Test
    public void testFeedRequestFieldsSelection() throws Exception {
        if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }

        String id = generateId();
        final T localResource = getFirstJaxbResource();

        PutMethod putResource = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putResource.setRequestEntity(createRequestEntity(localResource));

        int statusCode = httpclient.executeMethod(putResource);
        checkStatusCode(putResource, new int[] {
                HttpStatus.SC_CREATED,
                HttpStatus.SC_SEE_OTHER
        });

        // With 303, Content-Location is the resource URL, so the id is extracted from it. With
        // 201, the header value is used directly as the id.
        final Header contentLocation = putResource.getResponseHeader("Content-Location");
        if (contentLocation != null) {
            if (statusCode == HttpStatus.SC_SEE_OTHER) {
                id = resolveResourceIdFromResourceUrl(contentLocation.getValue());
            } else {
                id = contentLocation.getValue();
            }
        }

        final String resourceIdentifier = resolveResourceId(baseUrlProj1, id);

        // Check field selection on resource feed
        GetMethod getResource = null;
        if (statusCode == HttpStatus.SC_SEE_OTHER) {
            getResource = getResourceGetMethod(putResource.getResponseHeader("Content-Location").getValue());
        } else {
            getResource = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        // Requests the fullest representation, so every property is present for the later
        // field-selection comparisons.
        appendQueryString(getResource, "abbreviate=false&nosteps=false&richtext=true&calmlinks=true&includeTestPlanPhases=true");
        httpclient.executeMethod(getResource);
        checkStatusCode(getResource, 200);
        final String resourceXml1 = getResource.getResponseBodyAsString();

        @SuppressWarnings("unchecked")
        final T resource1 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml1));
        assertResourceEquals(localResource, resource1);

        final List<FullTagName> resourceProperties1 = resolveResourceProperties(resourceXml1);

        getResource = getResourceGetMethod(getFeedUrl(baseUrlProj1));
        // The expression is URL-encoded because "/", "*", "(", "|" and ":" must reach the server
        // as data in the query value.
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/*")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");

        Entry entry = findEntry(resourceIdentifier, getResource);
        Assert.assertNotNull(entry);

        final String resourceXml2 = entry.getContent();

        @SuppressWarnings("unchecked")
        final T resource2 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml2));
        assertResourceEquals(resource1, resource2);

        List<FullTagName> resourceProperties2 = resolveResourceProperties(resourceXml2);
        // The lists are compared as strings, so both the sorted order and the namespaces must
        // match.
        Assert.assertEquals(resourceProperties1.toString(), resourceProperties2.toString());

        // Builds a prefixed alternation of every property. For example, tags title and state in a
        // namespace with prefix "ns" give "ns:title|ns:state". Properties whose namespace has no
        // known prefix are written bare.
        StringBuilder propertyExpressionBuilder = new StringBuilder();
        for (final FullTagName resourceProperty2 : resourceProperties2) {
            if (propertyExpressionBuilder.length() > 0) {
                propertyExpressionBuilder.append("|");
            }
            String namespaceCode = getPrefix(resourceProperty2.getNamespace());
            if (namespaceCode != null) {
                propertyExpressionBuilder.append(namespaceCode);
                propertyExpressionBuilder.append(":");
            }
            propertyExpressionBuilder.append(resourceProperty2.getTag());
        }

        // Feed case 2: selecting every property explicitly, with prefixes, must give the same
        // property set.
        getResource = getResourceGetMethod(getFeedUrl(baseUrlProj1));
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/(")
                .append(propertyExpressionBuilder.toString())
                .append(")")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        entry = findEntry(resourceIdentifier, getResource);
        Assert.assertNotNull(entry);

        final String resourceXml3 = entry.getContent();

        @SuppressWarnings("unchecked")
        final T resource3 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml3));
        assertResourceEquals(resource1, resource3);

        List<FullTagName> resourceProperties3 = resolveResourceProperties(resourceXml3);
        Assert.assertEquals(resourceProperties1.toString(), resourceProperties3.toString());

        // Feed case 3: the same alternation without prefixes, for example "title|state", must
        // still match all properties.
        propertyExpressionBuilder = new StringBuilder();
        for (final FullTagName resourceProperty3 : resourceProperties3) {
            if (propertyExpressionBuilder.length() > 0) {
                propertyExpressionBuilder.append("|");
            }
            propertyExpressionBuilder.append(resourceProperty3.getTag());
        }

        getResource = getResourceGetMethod(getFeedUrl(baseUrlProj1));
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/(")
                .append(propertyExpressionBuilder.toString())
                .append(")")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        entry = findEntry(resourceIdentifier, getResource);
        Assert.assertNotNull(entry);

        final String resourceXml4 = entry.getContent();

        @SuppressWarnings("unchecked")
        final T resource4 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml4));
        assertResourceEquals(resource1, resource4);

        List<FullTagName> resourceProperties4 = resolveResourceProperties(resourceXml4);
        Assert.assertEquals(resourceProperties1.toString(), resourceProperties4.toString());

        // Feed case 4: an unknown property with strictFields must still return the entry with
        // non-empty content, but with no property elements in it.
        getResource = getResourceGetMethod(getFeedUrl(baseUrlProj1));
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/INVALID_PROPERTY")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        entry = findEntry(resourceIdentifier, getResource);
        Assert.assertNotNull(entry);

        final String resourceXml5 = entry.getContent();
        Assert.assertNotNull(resourceXml5);
        Assert.assertFalse(resourceXml5.trim().isEmpty());
        List<FullTagName> resourceProperties5 = resolveResourceProperties(resourceXml5);
        Assert.assertTrue(new StringBuilder("The following ")
                .append(getResourceName())
                .append(" resource XML contains selection properties: ")
                .append(resourceXml5)
                .toString(), resourceProperties5.isEmpty());
    }

    @Test
    public void testResourceRequestFieldsSelection() throws Exception {
        if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }

        String id = generateId();
        final T localResource = getFirstJaxbResource();

        PutMethod putResource = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putResource.setRequestEntity(createRequestEntity(localResource));

        int statusCode = httpclient.executeMethod(putResource);
        checkStatusCode(putResource, new int[] {
                HttpStatus.SC_CREATED,
                HttpStatus.SC_SEE_OTHER
        });

        // On 303 the real id is taken from Content-Location, and later GETs use it.
        if (statusCode == HttpStatus.SC_SEE_OTHER) {
            id = resolveResourceIdFromResourceUrl(putResource.getResponseHeader("Content-Location").getValue());
        }
        GetMethod getResource = null;

        // Check without any fields passed, all fields should be returned
        getResource = getGetMethod(getResourceUrl(baseUrlProj1), id);
        appendQueryString(getResource, "abbreviate=false&nosteps=false&richtext=true&calmlinks=true&includeTestPlanPhases=true");
        httpclient.executeMethod(getResource);
        checkStatusCode(getResource, 200);
        final String resourceXml1 = getResource.getResponseBodyAsString();

        @SuppressWarnings("unchecked")
        final T resource1 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml1));
        assertResourceEquals(localResource, resource1);

        final List<FullTagName> resourceProperties1 = resolveResourceProperties(resourceXml1);

        getResource = getGetMethod(getResourceUrl(baseUrlProj1), id);
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/*")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        httpclient.executeMethod(getResource);
        checkStatusCode(getResource, 200);

        final String resourceXml2 = getResource.getResponseBodyAsString();
        // For a single resource, the wildcard selection must return byte-identical XML to the
        // unfiltered GET, which is stricter than the feed test. The later selections are checked
        // the same way.
        Assert.assertEquals(resourceXml1, resourceXml2);

        @SuppressWarnings("unchecked")
        final T resource2 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml2));
        assertResourceEquals(resource1, resource2);

        List<FullTagName> resourceProperties2 = resolveResourceProperties(resourceXml2);
        Assert.assertEquals(resourceProperties1.toString(), resourceProperties2.toString());

        // Prefixed alternation of all properties, built as in the feed test.
        StringBuilder propertyExpressionBuilder = new StringBuilder();
        for (final FullTagName resourceProperty2 : resourceProperties2) {
            if (propertyExpressionBuilder.length() > 0) {
                propertyExpressionBuilder.append("|");
            }
            String namespaceCode = getPrefix(resourceProperty2.getNamespace());
            if (namespaceCode != null) {
                propertyExpressionBuilder.append(namespaceCode);
                propertyExpressionBuilder.append(":");
            }
            propertyExpressionBuilder.append(resourceProperty2.getTag());
        }

        getResource = getGetMethod(getResourceUrl(baseUrlProj1), id);
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/(")
                .append(propertyExpressionBuilder.toString())
                .append(")")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        httpclient.executeMethod(getResource);
        checkStatusCode(getResource, 200);

        final String resourceXml3 = getResource.getResponseBodyAsString();
        Assert.assertEquals(resourceXml1, resourceXml3);

        @SuppressWarnings("unchecked")
        final T resource3 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml3));
        assertResourceEquals(resource1, resource3);

        List<FullTagName> resourceProperties3 = resolveResourceProperties(resourceXml3);
        Assert.assertEquals(resourceProperties1.toString(), resourceProperties3.toString());

        // Unprefixed alternation of the tag names.
        propertyExpressionBuilder = new StringBuilder();
        for (final FullTagName resourceProperty3 : resourceProperties3) {
            if (propertyExpressionBuilder.length() > 0) {
                propertyExpressionBuilder.append("|");
            }
            propertyExpressionBuilder.append(resourceProperty3.getTag());
        }

        getResource = getGetMethod(getResourceUrl(baseUrlProj1), id);
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/(")
                .append(propertyExpressionBuilder.toString())
                .append(")")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        httpclient.executeMethod(getResource);
        checkStatusCode(getResource, 200);

        final String resourceXml4 = getResource.getResponseBodyAsString();
        Assert.assertEquals(resourceXml1, resourceXml4);

        @SuppressWarnings("unchecked")
        final T resource4 = (T) unmarshaller.unmarshal(XMLParsers.getSAXSource(resourceXml4));
        assertResourceEquals(resource1, resource4);

        List<FullTagName> resourceProperties4 = resolveResourceProperties(resourceXml4);
        Assert.assertEquals(resourceProperties1.toString(), resourceProperties4.toString());

        // An unknown property still returns 200 and a non-empty body, but that body must contain
        // no property elements.
        getResource = getGetMethod(getResourceUrl(baseUrlProj1), id);
        appendQueryString(getResource, "fields=" + URLEncoder.encode(new StringBuilder("feed/entry/content/")
                .append(getResourceName())
                .append("/INVALID_PROPERTY")
                .toString(), "UTF-8"));
        appendQueryString(getResource, "strictFields=true");
        httpclient.executeMethod(getResource);
        checkStatusCode(getResource, 200);

        final String resourceXml5 = getResource.getResponseBodyAsString();
        Assert.assertNotNull(resourceXml5);
        Assert.assertFalse(resourceXml5.trim().isEmpty());
        List<FullTagName> resourceProperties5 = resolveResourceProperties(resourceXml5);
        Assert.assertTrue(new StringBuilder("The following ")
                .append(getResourceName())
                .append(" resource XML contains selection properties: ")
                .append(resourceXml5)
                .toString(), resourceProperties5.isEmpty());
    }

    /**
     * Collects every element below the root, at any depth, as a sorted list without duplicates.
     * Sorting makes two documents with the same elements in a different order produce the same
     * list, and the tests compare these lists through toString. Null or blank input gives an empty
     * list, which the INVALID_PROPERTY checks rely on.
     */
    private List<FullTagName> resolveResourceProperties(String resourceXml) throws Exception {
        List<FullTagName> resourceProperties = new ArrayList<>();
        if (resourceXml == null || resourceXml.trim().isEmpty()) {
            return resourceProperties;
        }
        Document document = XMLParsers.createDocumentBuilder().parse(new ByteArrayInputStream(resourceXml.getBytes("UTF-8")));
        // "*" matches all descendant elements, not only direct children. The document element
        // itself is excluded, so only the resource's properties are gathered.
        NodeList entryChildrenElements = document.getDocumentElement().getElementsByTagName("*");
        for (int i = 0; i < entryChildrenElements.getLength(); i++) {
            Node entryChild = entryChildrenElements.item(i);

            String namespace = entryChild.getNamespaceURI();
            // Each property must be namespace-qualified, because the field expressions built from
            // these names depend on the namespace prefix.
            Assert.assertNotNull(new StringBuilder("Element '")
                    .append(entryChild.toString())
                    .append("' is missing a namespace.")
                    .toString(), namespace);
            Assert.assertFalse(new StringBuilder("Element '")
                    .append(entryChild.toString())
                    .append("' is missing a namespace.")
                    .toString(), namespace.trim().isEmpty());

            String localName = entryChild.getLocalName();
            Assert.assertNotNull(new StringBuilder("Element '")
                    .append(entryChild.toString())
                    .append("' is missing a local name.")
                    .toString(), localName);
            Assert.assertFalse(new StringBuilder("Element '")
                    .append(entryChild.toString())
                    .append("' is missing a local name.")
                    .toString(), localName.trim().isEmpty());

            FullTagName fullTagName = new FullTagName(namespace, localName);
            // A repeated element, such as several entries of the same tag, is listed only once.
            // For example, two title elements in one namespace give a single entry.
            if (!resourceProperties.contains(fullTagName)) {
                resourceProperties.add(fullTagName);
            }
        }

        if (!resourceProperties.isEmpty()) {
            Collections.sort(resourceProperties);
        }

        return resourceProperties;
    }
}
