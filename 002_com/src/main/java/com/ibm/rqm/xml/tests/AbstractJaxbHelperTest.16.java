package com.ibm.rqm.xml.tests;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.bind.Category;
import com.ibm.rqm.xml.bind.CategoryType;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;
import org.apache.abdera.model.Entry;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractJaxbHelperTest<T> {

  /**
   * Test control parameter used to fail tests that are not implemented for any external and OSLC
   * RESTful services instead of letting the test pass (default).
   */
  protected static boolean FAIL_IF_NOT_IMPLEMENTED = false;

  protected static Marshaller marshaller;
  protected static Unmarshaller unmarshaller;

  protected static ConfigAwareJRSHttpsClient httpclient;


  protected static String baseUrlProj1;
  protected static String PROJECT1 = "pa1+%28Quality+Management%29";

  //-------------------------- CATEGORIES

  @Test
  public void testDuplicateCategories() throws Exception {

    // && binds tighter than ||, so the test runs when both capabilities are supported, or
    // unconditionally when FAIL_IF_NOT_IMPLEMENTED is set.
    if (supportsCategories() && supportsPut() || FAIL_IF_NOT_IMPLEMENTED) {

      /* DUPLICATE CATEGORY TYPES */

      String categoryTypeName1 = "dcT1";
      T jaxbResource = getFirstJaxbResource();
      addCategory(jaxbResource, categoryTypeName1, categoryTypeName1 + "C1");
      addCategory(jaxbResource, categoryTypeName1, categoryTypeName1 + "C2");

      String resourceId = generateId();
      PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), resourceId);
      putMethod.setRequestEntity(createRequestEntity(jaxbResource));
      httpclient.executeMethod(putMethod);
      checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED,
        HttpStatus.SC_SEE_OTHER });

      GetMethod getMethod =
        getGetMethod(baseUrlProj1 + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME);
      appendQueryString(
        getMethod,
        "fields=" +
          URLEncoder.encode("feed/entry/content/" +
            CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME +
            "[title='" +
            categoryTypeName1 +
            "']/*", "UTF-8"));
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod);
      int duplicateCategoryTypes = 0;

      for (Entry entry : getEntries(getMethod)) {

        CategoryType categoryType =
          (CategoryType) unmarshaller.unmarshal(XMLParsers.getSAXSource(entry.getContent()));

        // The title query can return category types from other scopes with the same name; only
        // those in this resource's scope count toward the duplicate check.
        if (categoryType.getScope().equals(getCategoryTypeScope())) {
          duplicateCategoryTypes++;
        }
      }
      // Two categories were added under the same type name, yet exactly one category type must
      // exist in this scope: the server reuses the type instead of creating a second one.
      Assert.assertEquals(1, duplicateCategoryTypes);

      /* DUPLICATE CATEGORIES */

      String categoryTypeName2 = "dcT2";
      jaxbResource = getFirstJaxbResource();
      addCategory(jaxbResource, categoryTypeName2, categoryTypeName2 + "C1");
      // The same category value is added twice on purpose; the server must store a single category
      // for it.
      addCategory(jaxbResource, categoryTypeName2, categoryTypeName2 + "C1");

      resourceId = generateId();
      putMethod = getPutMethod(getResourceUrl(baseUrlProj1), resourceId);
      putMethod.setRequestEntity(createRequestEntity(jaxbResource));
      httpclient.executeMethod(putMethod);
      checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED,
        HttpStatus.SC_SEE_OTHER });

      getMethod = getGetMethod(baseUrlProj1 + CategoryJaxbHelperTest.CATEGORY_RESOURCE_NAME);
      appendQueryString(
        getMethod,
        "fields=" +
          URLEncoder.encode("feed/entry/content/" +
            CategoryJaxbHelperTest.CATEGORY_RESOURCE_NAME + "[title='" + categoryTypeName2 +
            "C1']/*", "UTF-8"));
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod);
      int duplicateCategories = 0;

      for (Entry entry : getEntries(getMethod)) {

        Category category =
          (Category) unmarshaller.unmarshal(XMLParsers.getSAXSource(entry.getContent()));

        // A category entry only links to its type, so the type is fetched to learn its scope;
        // getMethod is reassigned inside the loop after the feed entries were read.
        getMethod = getGetMethod(category.getCategoryType().getHref());
        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);
        CategoryType categoryType = (CategoryType) unmarshaller.unmarshal(getMethod
          .getResponseBodyAsStream());

        if (categoryType.getScope().equals(getCategoryTypeScope())) {
          duplicateCategories++;
        }
      }
      // Exactly one category named dcT2C1 may exist in this scope despite being sent twice.
      Assert.assertEquals(1, duplicateCategories);
    }
  }

  @Test
  public void testMultiSelectableCategories() throws Exception {

    if (supportsCategories() && supportsPut() || FAIL_IF_NOT_IMPLEMENTED) {

      // A unique suffix keeps the type name fresh, so earlier runs cannot leave a type that is
      // already multi-selectable.
      String categoryTypeName = "mscT1_" + getUniqueString();

      // CREATE RESOURCE WITH A SINGLE CATEGORY

      T jaxbResource = getFirstJaxbResource();
      addCategory(jaxbResource, categoryTypeName, categoryTypeName + "C1");

      String resourceId = generateId();
      PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), resourceId);
      putMethod.setRequestEntity(createRequestEntity(jaxbResource));
      int responseCode = httpclient.executeMethod(putMethod);
      checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED,
        HttpStatus.SC_SEE_OTHER });

      // VALIDATE MSC DEFINITION

      GetMethod getMethod =
        getGetMethod(baseUrlProj1 + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME);
      appendQueryString(
        getMethod,
        "fields=" +
          URLEncoder.encode("feed/entry/content/" +
            CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME + "[title='" +
            categoryTypeName + "']/*", "UTF-8"));
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod);
      int categoryTypes = 0;

      for (Entry entry : getEntries(getMethod)) {

        CategoryType categoryType =
          (CategoryType) unmarshaller.unmarshal(XMLParsers.getSAXSource(entry.getContent()));

        if (categoryType.getScope().equals(getCategoryTypeScope())) {
          // With one category the server creates the type as single-select.
          Assert.assertFalse(categoryType.isMultiSelectable());
          categoryTypes++;
        }
      }
      Assert.assertEquals(1, categoryTypes);

      // HTTP GET newly created resource

      if (responseCode == HttpStatus.SC_SEE_OTHER) {
        // A 303 means the server placed the resource elsewhere; Content-Location gives the real
        // address, so the GET must follow it rather than the requested id.
        getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
      } else {
        getMethod = getGetMethod(getResourceUrl(baseUrlProj1), resourceId);
      }
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod, HttpStatus.SC_OK);
      T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

      // REPLACE THE SINGLE CATEGORY

      clearAllCategories(resource);
      addCategory(resource, categoryTypeName, categoryTypeName + "C2");
      // The PUT reuses the URI of the GET that returned the resource, so an address from a 303
      // redirect is kept.
      putMethod = getPutMethod(getMethod.getURI().toString());

      putMethod.setRequestEntity(createRequestEntity(resource));
      httpclient.executeMethod(putMethod);
      checkStatusCode(putMethod);

      // VALIDATE MSC DEFINITION

      getMethod = getGetMethod(baseUrlProj1 + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME);
      appendQueryString(getMethod, "fields=" +
        URLEncoder.encode("feed/entry/content/" + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME +
          "[title='" + categoryTypeName + "']/*", "UTF-8"));
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod);
      categoryTypes = 0;

      for (Entry entry : getEntries(getMethod)) {

        CategoryType categoryType =
          (CategoryType) unmarshaller.unmarshal(XMLParsers.getSAXSource(entry.getContent()));

        if (categoryType.getScope().equals(getCategoryTypeScope())) {
          // Replacing one category with another still holds one value, so the type must stay
          // single-select.
          Assert.assertFalse(categoryType.isMultiSelectable());
          categoryTypes++;
        }
      }
      Assert.assertEquals(1, categoryTypes);

      // *********** WORKING WITH MULTI SELECT CATEGORIES **********

      getMethod = getGetMethod(putMethod.getURI().toString());
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod);
      resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

      // UPDATE MULTI SELECT CATEGORIES

      clearAllCategories(resource);
      addCategory(resource, categoryTypeName, categoryTypeName + "C1");
      addCategory(resource, categoryTypeName, categoryTypeName + "C2");
      // Three values of one type in a single resource should turn the type multi-selectable.
      addCategory(resource, categoryTypeName, categoryTypeName + "C3");
      putMethod = getPutMethod(getMethod.getURI().toString());

      putMethod.setRequestEntity(createRequestEntity(resource));
      httpclient.executeMethod(putMethod);
      checkStatusCode(putMethod);

      // VALIDATE MSC DEFINITION

      getMethod = getGetMethod(baseUrlProj1 + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME);
      appendQueryString(getMethod, "fields=" +
        URLEncoder.encode("feed/entry/content/" + CategoryTypeJaxbHelperTest.CATEGORY_TYPE_RESOURCE_NAME +
          "[title='" + categoryTypeName + "']/*", "UTF-8"));
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod);
      categoryTypes = 0;

      for (Entry entry : getEntries(getMethod)) {

        CategoryType categoryType =
          (CategoryType) unmarshaller.unmarshal(XMLParsers.getSAXSource(entry.getContent()));

        if (categoryType.getScope().equals(getCategoryTypeScope())) {
          // After the update holding three values, the same type must now report multi-selectable.
          Assert.assertTrue(categoryType.isMultiSelectable());
          categoryTypes++;
        }
      }
      Assert.assertEquals(1, categoryTypes);
    }
  }

  /**
   * Groups: 1 is the context id, 2 the resource name, 3 the item id; the leading .* accepts any
   * host and context root.
   */
  protected static final Pattern OSLC_URL_PATTERN =
    Pattern.compile(".*" + Pattern.quote("oslc_qm/contexts/") + "([^/]*)/resources/([^/]*)/(.*)");

  @Test
  public void testOslcUrls() throws Exception {

    if (supportsOslc() && supportsPut() || FAIL_IF_NOT_IMPLEMENTED) {

      // CREATE NEW RESOURCE
      String resourceId = generateId();
      PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), resourceId);
      putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
      int responseCode = httpclient.executeMethod(putMethod);
      checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED,
        HttpStatus.SC_SEE_OTHER });

      // ASSIGN GET METHOD
      GetMethod getMethod;
      if (responseCode == HttpStatus.SC_SEE_OTHER) {
        getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
      } else {
        getMethod = getGetMethod(getResourceUrl(baseUrlProj1), resourceId);
      }

      // GET OSLC PROPERTIES
      appendQueryString(getMethod, "oslclinks=true");
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod, HttpStatus.SC_OK);
      T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
      String identifierProperty = (String) getStringProperty(resource, "identifier");

      // VALIDATE OSLC IDENTIFIER

      Matcher integrationServiceUrlMatcher = OSLC_URL_PATTERN.matcher(identifierProperty);
      Assert.assertTrue(integrationServiceUrlMatcher.matches());
      // Group 3 holds everything after the resource name, which must be a UUID for the exact URL
      // comparison below to hold.
      String resourceItemId = integrationServiceUrlMatcher.group(3);
      Assert.assertTrue("Invalid item UUID '" + resourceItemId + "'.",
        isValidUUID(resourceItemId));
      // The expected URL is rebuilt from its parts so host, project UUID and resource name are all
      // checked at once, not only the item id.
      String expectedOslcUrl =
        MessageFormat.format("{0}oslc_qm/contexts/{1}/resources/{2}/{3}",
          CONTEXTROOT_URL, getProjectUuid(PROJECT1), getOslcResourceName(), resourceItemId);
      Assert.assertEquals(expectedOslcUrl, identifierProperty);
    }

  }

  @Test
  public void testIdentifierProperty() throws Exception {

    String identifierProperty;

    // Returns early only when PUT is unsupported and the fail flag is off; the POST branch below
    // also depends on supportsPost.
    if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
      return;
    }

    // CREATE FIRST RESOURCE

    if (supportsPost()) {

      // ***************** TEST GENERATED ID

      // CREATE NEW RESOURCE USING HTTP POST

      PostMethod postMethod = getPostMethod(getResourceUrl(baseUrlProj1));
      postMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
      int responseCode = httpclient.executeMethod(postMethod);
      checkStatusCode(postMethod, new int[] { HttpStatus.SC_CREATED,
        HttpStatus.SC_SEE_OTHER });

      // ASSIGN GET METHOD

      GetMethod getMethod;
      if (responseCode == HttpStatus.SC_SEE_OTHER) {
        getMethod = new GetMethod(postMethod.getResponseHeader("Content-Location").getValue());
      } else {
        // On 201 the Content-Location header is taken as a path relative to the feed URL.
        getMethod =
          getGetMethod(getFeedUrl(baseUrlProj1), postMethod.getResponseHeader("Content-Location")
            .getValue());
      }
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod, HttpStatus.SC_OK);
      T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
      identifierProperty = (String) getStringProperty(resource, "identifier");

      // VALIDATE IDENTIFIER

      Assert.assertNotNull(identifierProperty);
      // The id segment is taken from the returned identifier URL, not from the request, since POST
      // lets the server choose it.
      String generatedId = resolveResourceIdFromResourceUrl(identifierProperty);
      Assert.assertNotNull(generatedId);
      // Which id format is valid depends on the service: external-id services generate slug or
      // generated ids, others return internal ids.
      if (supportsExternalId()) {
        if (supportsGeneratedSlugId()) {
          Assert.assertTrue("Invalid generated ID '" + generatedId + "'.",
            isValidGeneratedSlugId(generatedId));
        } else {
          Assert.assertTrue("Invalid generated ID '" + generatedId + "'.",
            isValidGeneratedId(generatedId));
        }
      } else {
        Assert.assertTrue("Invalid generated ID '" + generatedId + "'.",
          isValidInternalId(generatedId));
      }
      // The identifier uses the project alias PROJECT1 as written, still URL-encoded, not the
      // project UUID used by OSLC URLs.
      String expectedIntegrationServiceUrl =
        MessageFormat.format(
          "{0}service/com.ibm.rqm.integration.service.IIntegrationService/resources/{1}/{2}/{3}",
          CONTEXTROOT_URL, PROJECT1, getHandlerPath(), generatedId);
      Assert.assertEquals(expectedIntegrationServiceUrl, identifierProperty);

    }

    // ***************** TEST EXTERNAL ID

    // CREATE NEW RESOURCE USING HTTP PUT

    String externalId = generateId();
    PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), externalId);
    putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
    int responseCode = httpclient.executeMethod(putMethod);
    checkStatusCode(putMethod, new int[] { HttpStatus.SC_CREATED,
      HttpStatus.SC_SEE_OTHER });

    // ASSIGN GET METHOD

    GetMethod getMethod;
    if (responseCode == HttpStatus.SC_SEE_OTHER) {
      getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
    } else {
      getMethod = getGetMethod(getResourceUrl(baseUrlProj1), externalId);
    }
    httpclient.executeMethod(getMethod);
    checkStatusCode(getMethod, HttpStatus.SC_OK);
    T resource = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
    identifierProperty = (String) getStringProperty(resource, "identifier");

    // VALIDATE EXTERNAL ID

    Assert.assertNotNull(identifierProperty);
    // externalId is overwritten with the id the server reports, so the checks below test what was
    // stored, not what was sent.
    externalId = resolveResourceIdFromResourceUrl(identifierProperty);
    Assert.assertNotNull(externalId);
    if (supportsExternalId()) {
      Assert.assertTrue("Invalid external ID '" + externalId + "'.", isValidExternalId(externalId));
    } else {
      Assert.assertTrue("Invalid external ID '" + externalId + "'.", isValidInternalId(externalId));
    }
    String expectedIntegrationServiceUrl =
      MessageFormat.format(
        "{0}service/com.ibm.rqm.integration.service.IIntegrationService/resources/{1}/{2}/{3}",
        CONTEXTROOT_URL, PROJECT1, getHandlerPath(), externalId);
    Assert.assertEquals(expectedIntegrationServiceUrl, identifierProperty);
  }

  /**
   * Each call builds a new owner Document, so the element is not attached to any tree yet. A null
   * display name or text leaves that attribute or text node out.
   */
  private Element createSectionElement(String sectionNamespaceUri, String sectionName,
                                       String sectionDisplayName, String textContent)
    throws ParserConfigurationException {

    Document doc = XMLParsers.createDocumentBuilder(false).newDocument();

    Element sectionElement = doc.createElementNS(sectionNamespaceUri, sectionName);

    if (sectionDisplayName != null) {
      sectionElement.setAttribute("extensionDisplayName", sectionDisplayName);
    }
    if (textContent != null) {
      sectionElement.appendChild(doc.createTextNode(textContent));
    }

    return sectionElement;
  }

  protected Element createSectionElement(String sectionNamespaceUri, String sectionName,
                                         String sectionDisplayName)
    throws ParserConfigurationException {
    return createSectionElement(sectionNamespaceUri, sectionName, sectionDisplayName,
      "content for the " + sectionName + " section");
  }

  protected Element createCustomSectionElement(String customSectionName)
    throws ParserConfigurationException {
    // A null namespace creates an element with no namespace.
    return createSectionElement(null, customSectionName, null);
  }

  protected Element createDynamicSectionElement() throws ParserConfigurationException {
    // A unique suffix keeps section names distinct between runs and resources.
    final String SECTION_NAME = "dynamicSection_" + getUniqueString();
    final String SECTION_DISPLAY_NAME = "JUnit Test Section";
    return createSectionElement(null, SECTION_NAME, SECTION_DISPLAY_NAME);
  }

  /**
   * Returns the first element in the resource's "any" list whose local name matches, or null when
   * none matches or the property is not a List.
   */
  protected Element resolveCustomSectionElement(T resource, String customSectionName)
    throws Exception {

    Object anyElementsObject = getProperty(resource, "any");

    // instanceof also rejects null, so a resource without the property yields null instead of an
    // exception.
    if (anyElementsObject instanceof List) {

      for (Element anyElement : (List<Element>) anyElementsObject) {

        if (customSectionName.equals(anyElement.getLocalName())) {
          return anyElement;
        }
      }
    }

    return null;
  }

  /**
   * Empty default; subclasses whose resources carry URIs may override it.
   */
  protected void setRelativeURI(T resource) {}

  /**
   * Default returns null; subclasses may override it.
   */
  protected String toRelativeURI(String uri) {
    return null;
  }

  /* WRITE CONTENT */

  @Test
  public void testWriteContent() throws Exception {
    // This block needs both rich text and xs:any support; the href check below only needs xs:any.
    if (supportsRichText() && supportsXmlAnyElement()) {

      // **************** TEST DEFAULT CONTENT

      String id = generateId();
      T local = getFirstJaxbResource();
      Object anySection = getProperty(local, "any");
      List<Element> localSections = (List<Element>) anySection;
      int sectionSize = localSections.size();

      // Add a section when the resource has none
      if (sectionSize == 0) {
        addSectionProperty(local, createDynamicSectionElement());
        sectionSize = 1;
      }

      PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
      RequestEntity reqEntity = createRequestEntity(local);
      put.setRequestEntity(reqEntity);
      int responseCode = httpclient.executeMethod(put);
      checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
      GetMethod getMethod = null;
      if (responseCode == HttpStatus.SC_SEE_OTHER) {
        getMethod = new GetMethod(put.getResponseHeader("Content-Location").getValue());
      } else {
        getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
      }
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod, HttpStatus.SC_OK);
      T remote = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

      anySection = getProperty(remote, "any");
      List<Element> remoteSections = (List<Element>) anySection;
      // The server must keep every section sent, neither dropping nor adding any.
      Assert.assertEquals(sectionSize, remoteSections.size());
    }

    // **************** TEST CONTENT WITH EMBEDDED HREFS

    if (supportsXmlAnyElement()) {

      String id = generateId();
      T localResource = getFirstJaxbResource();
      List<Element> localElements = new ArrayList<>();
      final String SECTION_NAME = "dynamicSection_" + getUniqueString();
      final String SECTION_DISPLAY_NAME = "JUnit Test Section";
      // A relative path with ".." segments is sent on purpose; the server is expected to resolve
      // it before returning the resource.
      String attachmentUri =
        "/jazz/web/dojo/../../service/com.ibm.rqm.planning.service.internal.rest.IAttachmentRestService/in-editor-attachment";
      // The href value is unquoted, so the section text holds markup-like content the server must
      // handle itself.
      String attachmentTag = "<a href=" + attachmentUri + ">img.png</a>";
      addSectionProperty(localResource,
        createSectionElement(null, SECTION_NAME, SECTION_DISPLAY_NAME, attachmentTag));
      PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
      RequestEntity reqEntity = createRequestEntity(localResource);
      put.setRequestEntity(reqEntity);
      int responseCode = httpclient.executeMethod(put);
      checkStatusCode(put, new int[] { HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
      GetMethod getMethod = null;
      if (responseCode == HttpStatus.SC_SEE_OTHER) {
        getMethod = new GetMethod(put.getResponseHeader("Content-Location").getValue());
      } else {
        getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
      }
      httpclient.executeMethod(getMethod);
      checkStatusCode(getMethod, HttpStatus.SC_OK);
      T remote = (T) unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

      /* EVERY HREF IN THE RETURNED RESOURCE MUST BE ABSOLUTE */

      StringWriter remoteXml = new StringWriter();
      marshaller.marshal(remote, remoteXml);
      String xml = remoteXml.toString();
      // Only double-quoted href values are captured; single-quoted ones are not checked.
      String reg = "href=\"([^\"]*)\"";
      Matcher matcher = Pattern.compile(reg).matcher(xml);
      while (matcher.find()) {

        String uri = matcher.group(1);
        // URI.isAbsolute is true only when a scheme is present, so host-relative paths such as
        // /jazz/... fail.
        Assert.assertTrue(new java.net.URI(uri).isAbsolute());

      }
    }
  }

}
