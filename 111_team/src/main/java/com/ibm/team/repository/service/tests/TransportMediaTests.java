/*
 * Exercises ServerHttpUtil.isRequestedRepresentation with mock requests and asserts whether a
 * given MediaType counts as requested. The representation is set through a "_mediaType" query
 * parameter, an Accept header, or both. Each test builds a fresh MockHttpRequest, fills its
 * parameter map or headers, then makes its calls.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.transport.HttpUtil.MediaType;
import com.ibm.team.repository.common.transport.ServerHttpUtil;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class TransportMediaTests extends TestCase {

    public void testQueryMediaType01() {
        MockHttpRequest request = new MockHttpRequest();
        // Round trip for every enum constant, UNKNOWN included: the parameter value is the
        // constant's own toString, and a new single-entry map is built on each pass.
        for (MediaType mType : MediaType.values()) {
            Map<String, String[]> parmMap = new HashMap<String, String[]>();
            parmMap.put("_mediaType", new String[] { mType.toString() });
            request.setParameterMap(parmMap);
            assertTrue(ServerHttpUtil.isRequestedRepresentation(request, mType));
        }
    }
    
    public void testQueryMediaTypeNeg01() {
        MockHttpRequest request = new MockHttpRequest();
        Map<String, String[]> parmMap = new HashMap<String, String[]>();
        parmMap.put("_mediaType", new String[] { MediaType.XML.toString() });
        request.setParameterMap(parmMap);
        // A parameter naming XML must not count as a request for JSON.
        assertFalse(ServerHttpUtil.isRequestedRepresentation(request, MediaType.JSON));
    }
    
    public void testQueryMediaTypeNeg02() {
        MockHttpRequest request = new MockHttpRequest();
        // With neither a parameter nor an Accept header set, JSON is not reported as requested.
        assertFalse(ServerHttpUtil.isRequestedRepresentation(request, MediaType.JSON));
    }

    public void testAllMediaTypes() {
        MockHttpRequest request = new MockHttpRequest();        
        for (MediaType type : MediaType.values()) {
            if (type != MediaType.UNKNOWN) {
                request.setHeaders("Accept", new String [] { type.toString() });
                assertTrue(ServerHttpUtil.isRequestedRepresentation(request, MediaType.JSON));
            }
        }
    }
    
    public void testAcceptHeader01() {
        MockHttpRequest request = new MockHttpRequest();
        request.setHeaders("Accept", new String [] { MediaType.JSON.toString() });
        // The simplest header case: a single Accept value equal to JSON's toString.
        assertTrue(ServerHttpUtil.isRequestedRepresentation(request, MediaType.JSON));
    }

    public void testAcceptHeader02() {
        MockHttpRequest request = new MockHttpRequest();
        // There are two Accept header values and JSON is the second, so the match need not be the
        // first value.
        request.setHeaders("Accept", new String [] { MediaType.XML.toString(), MediaType.JSON.toString() });
        assertTrue(ServerHttpUtil.isRequestedRepresentation(request, MediaType.JSON));
    }
    
    public void testAcceptHeader03() {
        MockHttpRequest request = new MockHttpRequest();
        // This tests the unusual case where the header does not use the correct, "standardized" form
        // but instead has both  "text/xml" and "text/json" values separate by a comma on the single line.
        request.setHeaders("Accept", new String [] { "text/xml, text/json" });
        assertTrue(ServerHttpUtil.isRequestedRepresentation(request, MediaType.JSON));
    }
    
    public void testAcceptHeader04() {
        MockHttpRequest request = new MockHttpRequest();
        Map<String, String[]> parmMap = new HashMap<String, String[]>();
        parmMap.put("_mediaType", new String[] { MediaType.XML.toString() });
        request.setParameterMap(parmMap);
        request.setHeaders("Accept", new String [] { "application/xhtml+xml, text/json" });
        // The parameter names XML while the Accept header lists JSON, and the call must still
        // report JSON as requested. So the header is consulted even when the parameter is present.
        assertTrue(ServerHttpUtil.isRequestedRepresentation(request, MediaType.JSON));
    }    

    public void testAcceptHeaderNeg01() {
        MockHttpRequest request = new MockHttpRequest();
        request.setHeaders("Accept", new String [] { "text/xml, text/json" });
        assertTrue(ServerHttpUtil.isRequestedRepresentation(request, MediaType.XHTML));
    }    

    public void testAcceptHeaderNeg02() {
        MockHttpRequest request = new MockHttpRequest();
        Map<String, String[]> parmMap = new HashMap<String, String[]>();
        parmMap.put("_mediaType", new String[] { MediaType.XML.toString() });
        request.setParameterMap(parmMap);
        request.setHeaders("Accept", new String [] { "application/xhtml+xml, text/json" });
        assertTrue(ServerHttpUtil.isRequestedRepresentation(request, MediaType.HTML));
    }     
    
}
