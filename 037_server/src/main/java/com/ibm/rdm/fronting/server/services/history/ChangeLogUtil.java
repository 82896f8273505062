/*
 * Copies change log metadata from the headers of a fronting server response into a ChangeLog and
 * works out the fronting URL of the revisioned resource the change produced. Each setter reads the
 * first matching header and writes null when it is absent, overwriting any earlier value.
 */
package com.ibm.rdm.fronting.server.services.history;

import com.ibm.rdm.fronting.server.common.history.ChangeLog;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

/**
 * Utility methods used to help set meta data for a change log.
 * Only access these methods after the change has occurred, otherwise the
 * header values will come out null.
 */
public class ChangeLogUtil {
    
    /**
     * Takes the first X-Last-Modified-User header if the header repeats.
     */
    public static void setUserFromResponse(HttpMessage frontingServerResponse, ChangeLog changeLog) {
        String value = null;
        Header firstHeader = frontingServerResponse.getFirstHeader("X-Last-Modified-User");
        if (firstHeader != null) {
            value = firstHeader.getValue();
        }
        changeLog.setContributor(value);
    }
    
    public static void setModifiedFromResponse(HttpMessage frontingServerResponse, ChangeLog changeLog) {
        String value = null;
        Header firstHeader = frontingServerResponse.getFirstHeader("X-Last-Modified-XSD");
        if (firstHeader != null) {
            value = firstHeader.getValue();
        }
        changeLog.setModified(value);
    }
    
    public static void setIdFromResponse(HttpMessage frontingServerResponse, ChangeLog changeLog) {
        String val = null;
        Header firstHeader = frontingServerResponse.getFirstHeader("X-com-ibm-rdm-request-correlation-id");
        if (firstHeader != null) {
            val = firstHeader.getValue();
        }
        changeLog.setAuditID(val);
    }
    
    /**
     * Content-Location is used as is; without it, Location plus ETag forms a revision URL. Either
     * way the result is then mapped to its fronting URL through the service info registry, and
     * null comes back when neither header is present.
     */
    public static String getLocationFromResponse(HttpMessage frontingServerResponse, IInternalHttpServiceExecutionContext context) {
        String location = null;
        Header firstHeader = frontingServerResponse.getFirstHeader("Content-Location");
        if (firstHeader != null) {
            location = firstHeader.getValue();
        }

        // if the content-location header is not used, then create the
        // revisioned resource location from the location header plus
        // the etag.
        if (location == null) {
            firstHeader = frontingServerResponse.getFirstHeader("Location");
            if (firstHeader != null)
            {
                location = firstHeader.getValue();
                // A Location that already carries ?revision= is used unchanged, as is one with no
                // ETag header.
                if (location != null && !location.contains("?revision=")) {
                    firstHeader = frontingServerResponse.getFirstHeader("ETag");
                    if (firstHeader != null) {
                        String etag = firstHeader.getValue();
                        // An ETag of "42" becomes 42, so /res/1 turns into /res/1?revision=42; a
                        // tag of two characters or fewer, such as "", is appended with its quotes
                        // kept.
                        if (etag != null && etag.length() > 2) {
                            if (etag.startsWith("\"")) {
                                etag = etag.substring(1);
                            }
                            if (etag.endsWith("\"")) {
                                etag = etag.substring(0, etag.length()-1);
                            }
                        }
                        location = location + "?revision=" + etag;
                    }
                }
            }
        }
        
        // get the fronting location for the revisioned resource

        if (location != null) {
            try {
                IServiceInfoRegistry serviceInfoReg = context.getService(IServiceInfoRegistry.class);
                // If the registry lookup throws, the stack trace is printed and the unmapped
                // location is returned; when the mapping has no fronting URL, the unmapped
                // location is logged and returned as well.
                IRRSResourceMapping resourceMapping = serviceInfoReg.getResourceMapping(location, false);
                String rrsFrontingResourceUrl = resourceMapping.getRRSFrontingResourceUrl();
                if (rrsFrontingResourceUrl != null) {
                    location = rrsFrontingResourceUrl;
                } else {
                    HistoryService.logger.error("ChangeLog: could not get resource location for : " + location);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return location;
    }
}
