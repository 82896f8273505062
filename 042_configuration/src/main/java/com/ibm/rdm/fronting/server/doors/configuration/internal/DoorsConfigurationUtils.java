/*
 * Creates the stored DOORS configuration record by POSTing a record's RDF/XML to the DOORS storage
 * collection under the converted config.xml name. DoorsConfigurationServiceInternal calls this
 * from GET when the record is missing. It uses the boolean result to choose between returning the
 * new defaults and answering with a 500.
 */
package com.ibm.rdm.fronting.server.doors.configuration.internal;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;
import com.ibm.rdm.fronting.server.util.Config;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;

public class DoorsConfigurationUtils {

    private static Log logger = LogFactory.getLog(DoorsConfigurationUtils.class);

    /**
     * Tries and creates a new configuration record using the provided
     * configuration record.
     * 
     * @param context The jfs execution context
     * @param configRecord The ConfigurationRecord to create
     * @return true if the ConfigurationRecord was created successfully, otherwise false.
     */
    public static boolean initialiseDoorsConfiguration(IInternalHttpServiceExecutionContext context, ConfigurationRecord configRecord) throws Exception {
        // create the record with a POST
        String content = configRecord.getRdfXml();
        String contentType = HttpContentTypes.RdfXml.getMimeType();
        String name = ResourceNameUtils.doorsHttpToJazz(DoorsConfigurationConstants.NAME);
        
        HttpRequest jfsRequest = context.getRequest();
        IHttpClientWrapperService httpClientPost = context.getService(IHttpClientWrapperService.class);
        
        HttpResponse clientPostResponse = null;
        // Starts true and is cleared only when storage answers with a status other than 201.
        boolean returnVal = true;
        
        logger.debug(NLS.bind(Messages.getString("DoorsConfigurationUtils.POSTInitialise"), new StringBuilder(Config.getInstance().getJFSStorageUrl()).append(Service.DOORS.getNamespace()).append(name).toString())); //$NON-NLS-1$
        
        try {
            
            // Posts to the collection URL, which is the storage URL plus the DOORS namespace, and
            // passes the resource name as a separate argument. GET and PUT instead address the
            // record by its full path.
            clientPostResponse = httpClientPost.postResource(new StringBuilder(Config.getInstance().getJFSStorageUrl()).append(Service.DOORS.getNamespace()).toString(), content, contentType, name, jfsRequest);
            
            // Only 201 Created counts as success. Any other status, such as 200 or 409, returns
            // false and is logged at debug level only.
            if (HttpServletResponse.SC_CREATED != clientPostResponse.getStatusLine().getStatusCode()){
                logger.debug(new StringBuilder(Messages.getString("DoorsConfigurationUtils.POSTDefaultConfigValuesFailed")).append(clientPostResponse.getStatusLine().getStatusCode()).toString()); //$NON-NLS-1$
                returnVal = false;
            }
        }
        finally{
            // Releases the storage response on every path. An exception from postResource still
            // propagates to the caller after this runs; it is not turned into false.
            httpClientPost.finalizeResponse(clientPostResponse);
        }
        return returnVal;
    }
}
