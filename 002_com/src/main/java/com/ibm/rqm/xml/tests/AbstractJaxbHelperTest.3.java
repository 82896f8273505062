package com.ibm.rqm.xml.tests;
import com.ibm.rqm.common.tests.integration.util.SystemLogParser;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Arrays;
import javax.xml.bind.Marshaller;

import junit.framework.Assert;
import org.apache.abdera.model.Feed;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.junit.Test;

public abstract class AbstractJaxbHelperTest<T>
{
    protected static boolean FAIL_IF_NOT_IMPLEMENTED = false;

    protected static Marshaller marshaller;

    protected static ConfigAwareJRSHttpsClient httpclient;
    protected static String baseUrlProj1;

    protected static String ISPRODUCTION = "false";

    protected static String ADMINUSER = "TestJazzAdmin1";
    protected static String ADMINPASS = "password";
    protected static String HOST = "localhost";
    protected static int PORT = 9443;
    protected static String CONTEXTROOT = "jazz";
    protected static String PROJECT1 = "pa1+%28Quality+Management%29";

    protected static String resolveResourceXml(Feed feed) throws Exception {
        StringWriter stringWriter = new StringWriter();
        feed.getDocument().writeTo(stringWriter);

        return stringWriter.toString();
    }

    protected static String resolveResourceXml(Object jaxbResource) throws Exception {
        StringWriter stringWriter = new StringWriter();
        marshaller.marshal(jaxbResource, stringWriter);

        return stringWriter.toString();
    }

    @Test
    public void testRejectInvalidResourceXml() throws Exception {
        if (!supportsPut()) {
            return;
        }

        PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), "BOGUSBOGUSBOGUS");

        StringRequestEntity invalidXml = new StringRequestEntity("<;&<xml><><>////// some invalid XML>>>>>", "application/xml", "UTF-8");
        put.setRequestEntity(invalidXml);

        httpclient.executeMethod(put);
        checkStatusCode(put, new int[] { 400, 406 });
    }

    @Test
    public void testRejectInvalidFieldsParameter() throws Exception {
        if (!(supportsPut() && !supportsPutPostWorkAround()) && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }

        String id = generateId();
        PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
        putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
        
        int responseCode = httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, new int[] { 201, 303 });
        
        SystemLogParser systemLogParser = new SystemLogParser("https", HOST, PORT,
                CONTEXTROOT, ADMINUSER, ADMINPASS,
                new String[] {"AQXIN5016E"});

        systemLogParser.logNewTestCase();

        String[] invalidQueryParameters = {
                "abbreviate=false",
                "nosteps=false",
                "richtext=true",
                "richtext.maxlength=100",
                "calmlinks=true",
                "includeTestPlanPhases=true",
                "abbreviate=false&nosteps=false&richtext=true&richtext.maxlength=100" +
                                "&calmlinks=true&includeTestPlanPhases=true" };

        for (String invalidQueryParameter : invalidQueryParameters) {
            
            // Step 1: Send a GET request to a resource collection with 
            // strictFields=false and valid "fields" parameter which contains
            // a non-existent query parameter. Verify that the service responds 
            // with a 200 status code. Check the system log for any reported AQXIN5016E 
            // errors.
            GetMethod getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));

            appendQueryString(getMethod, invalidQueryParameter);
            appendQueryString(getMethod, "strictFields=false");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod);

            // Step 2: Send a GET request to a resource collection with 
            // strictFields=true and valid "fields" parameter which contains
            // a non-existent query parameter. Verify that the service responds 
            // with a 400 status code and a reported AQXIN5016E error.
            getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));

            appendQueryString(getMethod, invalidQueryParameter);
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5016E"));

            // Step 3: Send a GET request to a single resource with 
            // strictFields=false and valid "fields" parameter which contains a 
            // non-existent query parameter. Verify that the service responds with 
            // a 200 status code. Check the system log for any reported AQXIN5016E 
            // errors.
            if (responseCode == 303) {
                getMethod = new GetMethod(
                        putMethod.getResponseHeader("Content-Location").getValue());
            } else {
                getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
            }
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));

            appendQueryString(getMethod, invalidQueryParameter);
            appendQueryString(getMethod, "strictFields=false");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod);

            // Step 4: Send a GET request to a single resource with 
            // strictFields=true and valid "fields" parameter which contains a 
            // non-existent query parameter. Verify that the service responds with 
            // a 400 status code and a reported AQXIN5016E error.
            if (responseCode == 303) {
                getMethod = new GetMethod(
                        putMethod.getResponseHeader("Content-Location").getValue());
            } else {
                getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
            }
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));

            appendQueryString(getMethod, invalidQueryParameter);
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5016E"));
        }
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            try {
                systemLogParser.parseSystemLog();
                Assert.fail("The AQXIN5016E log message was not logged.");
            } catch (Exception e) {
                ;
            }
        }

        systemLogParser = new SystemLogParser("https", HOST, PORT,
                CONTEXTROOT, ADMINUSER, ADMINPASS,
                new String[] {"AQXIN5013E"});

        systemLogParser.logNewTestCase();

        // Step 5: Send a GET request to a resource collection with strictFields=false
        // and a "fields" parameter selecting all resource properties. Verify that 
        // the service responds with a 200 status code. Check the system log for any 
        // reported AQXIN5013E errors.
        GetMethod getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
        appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));
        appendQueryString(getMethod, "strictFields=false");

        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);

        // Step 6: Send a GET request to a resource collection with strictFields=true
        // and a "fields" parameter selecting all resource properties. Verify that 
        // the service responds with a 200 status code. Check the system log for any 
        // reported AQXIN5013E errors.
        getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
        appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));
        appendQueryString(getMethod, "strictFields=true");

        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);

        if (!supportsFields()) {
            // Step 7: Send a GET request to a resource collection with 
            // strictFields=true and a "fields" parameter value with a nested 
            // field selector. Verify that the service responds with a 400 status 
            // code and a reported AQXIN5013E error.
            getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "[title='title']/*", "UTF-8"));
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5013E"));
        }

        // Step 8: Send a GET request to a single resource with strictFields=false
        // and a "fields" parameter selecting all resource properties. Verify that 
        // the service responds with a 200 status code. Check the system log for any 
        // reported AQXIN5013E errors.
        if (responseCode == 303) {
            getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
        } else {
            getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));
        appendQueryString(getMethod, "strictFields=false");

        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);

        // Step 9: Send a GET request to a single resource with strictFields=true
        // and a "fields" parameter selecting all resource properties. Verify that 
        // the service responds with a 200 status code. Check the system log for any 
        // reported AQXIN5013E errors.
        if (responseCode == 303) {
            getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
        } else {
            getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
        }
        appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                "feed/entry/content/" + getResourceName() + "/*", "UTF-8"));
        appendQueryString(getMethod, "strictFields=true");

        httpclient.executeMethod(getMethod);
        checkStatusCode(getMethod);

        if (!supportsFields()) {
            // Step 10: Send a GET request to a single resource with strictFields=true
            // and a "fields" parameter value with a nested field selector. Verify 
            // that the service responds with a 400 status code and a reported 
            // AQXIN5013E error.
            if (responseCode == 303) {
                getMethod = new GetMethod(
                        putMethod.getResponseHeader("Content-Location").getValue());
            } else {
                getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
            }
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "[title='title']/*", "UTF-8"));
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5013E"));
        }
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            if (supportsFields()) {
                systemLogParser.parseSystemLog();
            } else {
                try {
                    systemLogParser.parseSystemLog();
                    Assert.fail("The AQXIN5013E log message was not logged.");
                } catch (Exception e) {
                    ;
                }
            }
        }

        if (supportsFields()) {
            systemLogParser = new SystemLogParser("https", HOST, PORT,
                    CONTEXTROOT, ADMINUSER, ADMINPASS,
                    new String[] {"AQXIN5014E"});

            systemLogParser.logNewTestCase();

            // Step 11: Send a GET request to a resource collection with 
            // strictFields=false and a "fields" parameter value which contains
            // a many examples of invalid nested propSelectors. Verify that the 
            // service responds with a 200 status code. Check the system log for 
            // any reported AQXIN5014E errors.
            getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/[/[/[INVALID]/]/]", "UTF-8"));
            appendQueryString(getMethod, "strictFields=false");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod);

            // Step 12: Send a GET request to a resource collection with 
            // strictFields=true and a "fields" parameter value which contains a 
            // many examples of invalid nested propSelectors. Verify that the 
            // service responds with a 400 status code and a reported AQXIN5014E 
            // error.
            getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/[/[/[INVALID]/]/]", "UTF-8"));
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5014E"));

            // Step 13: Send a GET request to a single resource with 
            // strictFields=false and a "fields" parameter value which contains
            // a many examples of invalid nested propSelectors. Verify that the 
            // service responds with a 200 status code. Check the system log for 
            // any reported AQXIN5014E errors.
            if (responseCode == 303) {
                getMethod = new GetMethod(
                        putMethod.getResponseHeader("Content-Location").getValue());
            } else {
                getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
            }
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/[/[/[INVALID]/]/]", "UTF-8"));
            appendQueryString(getMethod, "strictFields=false");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod);

            // Step 14: Send a GET request to a single resource with 
            // strictFields=true and a "fields" parameter value which contains
            // a many examples of invalid nested propSelectors. Verify that the 
            // service responds with a 400 status code and a reported AQXIN5014E 
            // error.
            if (responseCode == 303) {
                getMethod = new GetMethod(
                        putMethod.getResponseHeader("Content-Location").getValue());
            } else {
                getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
            }
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "/[/[/[INVALID]/]/]", "UTF-8"));
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5014E"));
            
            if (!Boolean.parseBoolean(ISPRODUCTION)) {
                try {
                    systemLogParser.parseSystemLog();
                    Assert.fail("The AQXIN5014E log message was not logged.");
                } catch (Exception e) {
                    ;
                }
            }

            systemLogParser = new SystemLogParser("https", HOST, PORT,
                    CONTEXTROOT, ADMINUSER, ADMINPASS,
                    new String[] {"AQXIN5015E"});

            systemLogParser.logNewTestCase();

            // Step 15: Send a GET request to a resource collection with 
            // strictFields=false and a "fields" parameter value which contains
            // an invalid property selector. Verify that the service responds
            // with a 200 status code. Check the system log for any reported 
            // AQXIN5015E errors.
            getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "[INVALID='true']/*", "UTF-8"));
            appendQueryString(getMethod, "strictFields=false");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod);

            // Step 16: Send a GET request to a resource collection with 
            // strictFields=true and a "fields" parameter value which contains
            // an invalid property selector. Verify that the service responds 
            // with a 400 status code and a reported AQXIN5015E error.
            getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
            appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                    "feed/entry/content/" + getResourceName() + "[INVALID='true']/*", "UTF-8"));
            appendQueryString(getMethod, "strictFields=true");

            httpclient.executeMethod(getMethod);
            checkStatusCode(getMethod, 400);
            Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                    "AQXIN5015E"));
            
            if (!Boolean.parseBoolean(ISPRODUCTION)) {
                try {
                    systemLogParser.parseSystemLog();
                    Assert.fail("The AQXIN5015E log message was not logged.");
                } catch (Exception e) {
                    ;
                }
            }

            if (supportsUpdatedFieldsFilter()) {
                systemLogParser = new SystemLogParser("https", HOST, PORT,
                        CONTEXTROOT, ADMINUSER, ADMINPASS,
                        new String[] {"AQXIN5017E"});

                systemLogParser.logNewTestCase();

                // Step 17: Send a GET request to a resource collection with 
                // strictFields=false and a "fields" parameter value which contains
                // an invalid "updated" property selector. Verify that the service 
                // responds with a 200 status code. Check the system log for any 
                // reported AQXIN5017E errors. The "updated" property selector is 
                // a special case.
                getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
                appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                        "feed/entry/content/" + getResourceName() + "[updated='INVALID']/*", "UTF-8"));
                appendQueryString(getMethod, "strictFields=false");

                httpclient.executeMethod(getMethod);
                checkStatusCode(getMethod);

                // Step 18: Send a GET request to a resource collection with 
                // strictFields=true and a "fields" parameter value which contains
                // an invalid "updated" property selector. Verify that the service 
                // responds with a 400 status code and a reported AQXIN5017E error.
                // The "updated" property selector is a special case.
                getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
                appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                        "feed/entry/content/" + getResourceName() + "[updated='INVALID']/*", "UTF-8"));
                appendQueryString(getMethod, "strictFields=true");

                httpclient.executeMethod(getMethod);
                checkStatusCode(getMethod, 400);
                Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                        "AQXIN5017E"));
                
                if (!Boolean.parseBoolean(ISPRODUCTION)) {
                    try {
                        systemLogParser.parseSystemLog();
                        Assert.fail("The AQXIN5017E log message was not logged.");
                    } catch (Exception e) {
                        ;
                    }
                }
            } else {
                systemLogParser = new SystemLogParser("https", HOST, PORT,
                        CONTEXTROOT, ADMINUSER, ADMINPASS,
                        new String[] {"AQXIN5015E"});

                systemLogParser.logNewTestCase();

                // Step 17: Send a GET request to a resource collection with 
                // strictFields=false and a "fields" parameter value which contains
                // an invalid "updated" property selector. Verify that the service 
                // responds with a 200 status code. Check the system log for any 
                // reported AQXIN5015E errors. The "updated" property selector is 
                // a special case.
                getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
                appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                        "feed/entry/content/" + getResourceName() + "[updated='INVALID']/*", "UTF-8"));
                appendQueryString(getMethod, "strictFields=false");

                httpclient.executeMethod(getMethod);
                checkStatusCode(getMethod);

                // Step 18: Send a GET request to a resource collection with 
                // strictFields=true and a "fields" parameter value which contains
                // an invalid "updated" property selector. Verify that the service 
                // responds with a 400 status code and a reported AQXIN5015E error.
                // The "updated" property selector is a special case.
                getMethod = getGetMethod(getFeedUrl(baseUrlProj1));
                appendQueryString(getMethod, "fields=" + URLEncoder.encode(
                        "feed/entry/content/" + getResourceName() + "[updated='INVALID']/*", "UTF-8"));
                appendQueryString(getMethod, "strictFields=true");

                httpclient.executeMethod(getMethod);
                checkStatusCode(getMethod, 400);
                Assert.assertTrue(getMethod.getResponseBodyAsString().contains(
                        "AQXIN5015E"));
                
                if (!Boolean.parseBoolean(ISPRODUCTION)) {
                    try {
                        systemLogParser.parseSystemLog();
                        Assert.fail("The AQXIN5015E log message was not logged.");
                    } catch (Exception e) {
                        ;
                    }
                }
            }
        }
    }

    @Test
    public void testRejectInvalidExternalId() throws Exception {
        if (!(supportsPut() && !supportsPutPostWorkAround()) && !FAIL_IF_NOT_IMPLEMENTED) {
            return;
        }

        RequestEntity requestEntity = createRequestEntity(getUniqueFirstJaxbResource());

        SystemLogParser systemLogParser = new SystemLogParser("https", HOST, PORT,
                CONTEXTROOT, ADMINUSER, ADMINPASS,
                new String[] {"AQXIN2512W"});
        
        systemLogParser.logNewTestCase();

        // Step 1: Use the PUT operation to create a resource using characters 
        // that are reserved by RFC 2396 in the "{id}" URL template variable. 
        // Verify that the service responds with a 200 OK, 201 Created or 
        // 303 See Other status code. Check the system log for any reported 
        // AQXIN2512W warnings.
        PutMethod putMethod =
                getPutMethod(getResourceUrl(baseUrlProj1),
                             getUniqueString() + "!*\'();:@&=+$,");
        putMethod.setRequestEntity(requestEntity);

        httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, new int[] { 200, 201, 303 });
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            try {
                systemLogParser.parseSystemLog();
                Assert.fail("The AQXIN2512W log message was not logged.");
            } catch (Exception e) {
                ;
            }
        }

        // Step 2: Use the PUT operation to create a resource using whitespace in 
        // the "{id}" URL template variable. Verify that the service responds 
        // with a 400 Bad Request status code. Check the system log for any 
        // reported AQXIN2512W warnings.
        systemLogParser.logNewTestCase();

        putMethod =
                getPutMethod(getResourceUrl(baseUrlProj1),
                             getUniqueString() + URLEncoder.encode(" \t\n\u000B\f\r", "UTF-8"));
        putMethod.setRequestEntity(requestEntity);

        httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, 400);
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            try {
                systemLogParser.parseSystemLog();
                Assert.fail("The AQXIN2512W log message was not logged.");
            } catch (Exception e) {
                ;
            }
        }

        // Step 3: Use the PUT operation to create a resource using an overly 
        // long "{id}" URL template variable. Verify that the service responds 
        // with a 400 Bad Request status code. Check the system log for any 
        // reported AQXIN2512W warnings.
        systemLogParser.logNewTestCase();

        char[] longExternalIdCharacters = new char[300];
        Arrays.fill(longExternalIdCharacters, 'x');

        putMethod = getPutMethod(getResourceUrl(baseUrlProj1),
                                 getUniqueString() + new String(longExternalIdCharacters));
        putMethod.setRequestEntity(requestEntity);

        httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, 400);
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            try {
                systemLogParser.parseSystemLog();
                Assert.fail("The AQXIN2512W log message was not logged.");
            } catch (Exception e) {
                ;
            }
        }

        // Step 4: Use the PUT operation to create a resource without using an 
        // "{id}" URL template variable. Verify that the service responds with a 
        // 400 Bad Request status code if supportsMissingIdsForPutRequests() 
        // returns false, otherwise it succeeds.
        putMethod = getPutMethod(getResourceUrl(baseUrlProj1));
        putMethod.setRequestEntity(requestEntity);
        httpclient.executeMethod(putMethod);
        if (supportsMissingIdsForPutRequests()) {
            checkStatusCode(putMethod, new int[] { 201,
                    303 });
        } else {
            checkStatusCode(putMethod, 400);
        }
    }

    @Test
    public void testRejectInvalidProjectAreaAlias() throws Exception {
        if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
            return;

        }
        
        RequestEntity requestEntity = createRequestEntity(getUniqueFirstJaxbResource());

        SystemLogParser systemLogParser = new SystemLogParser("https", HOST, PORT,
                CONTEXTROOT, ADMINUSER, ADMINPASS,
                new String[] {"AQXIN2512W"});
        
        systemLogParser.logNewTestCase();

        // Step 1: Use the PUT operation to create a resource using a project area
        // using characters that are reserved by RFC 2396 in the project area alias.
        // Verify that the service responds with a 400 Bad Request status code. 
        // Check the system log for any reported AQXIN2512W warnings.
        PutMethod putMethod =
                getPutMethod(getResourceUrl(baseUrlProj1).replace(PROJECT1, PROJECT1 + "!*\'();:@&=+$,"),
                             generateId());
        putMethod.setRequestEntity(requestEntity);

        httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, 400);
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            try {
                systemLogParser.parseSystemLog();
                Assert.fail("The AQXIN2512W log message was not logged.");
            } catch (Exception e) {
                ;
            }
        }

        // Step 2: Use the PUT operation to create a resource using a project area
        // using whitespace in the project area alias. Verify that the service 
        // responds with a 400 Bad Request status code. Check the system log for 
        // any reported AQXIN2512W warnings.
        systemLogParser.logNewTestCase();

        putMethod =
                getPutMethod(getResourceUrl(baseUrlProj1).replace(PROJECT1, PROJECT1 + 
                                                                  URLEncoder.encode(" \t\n\u000B\f\r", "UTF-8")),
                             generateId());
        putMethod.setRequestEntity(requestEntity);

        httpclient.executeMethod(putMethod);
        checkStatusCode(putMethod, 400);
        
        if (!Boolean.parseBoolean(ISPRODUCTION)) {
            try {
                systemLogParser.parseSystemLog();
                Assert.fail("The AQXIN2512W log message was not logged.");
            } catch (Exception e) {
                ;
            }
        }
    }
}
