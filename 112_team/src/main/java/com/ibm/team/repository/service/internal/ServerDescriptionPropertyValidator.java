package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.service.internal.nls.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Validates the following repository service configuration properties:
 * 
 * <pre>
 *    server.jts.url
 * </pre>
 */
public class ServerDescriptionPropertyValidator extends AbstractRepositoryConfigurationPropertyValidator {

    private static Log LOGGER = LogFactory.getLog(ServerDescriptionPropertyValidator.class);

    /**
     * Value the remote server must report as its application type to be accepted as a JTS.
     */
    private static final String JTS_IDENTIFIER = "http://galbenia.net/application/jts"; //$NON-NLS-1$
    
    @Override
    public Map<String, IStatus> validateProperties(Map<String, Object> newProperties, boolean isLightweight) {
        List<IStatus> errors = new ArrayList<IStatus>();
        validateJtsUrl(errors, newProperties, isLightweight);
        MultiStatus status = createMultiStatus(errors);
        // The map always holds exactly one entry, keyed by the JTS URL property, even when the
        // mode is not APPLICATION and nothing was checked.
        Map<String, IStatus> propStatus = new HashMap<String, IStatus>(1);
        propStatus.put(ServerDescriptionService.JTS_SERVER_URI, status);
        return propStatus;
    }
   
    /**
     * Validates the 'server.jts.url' property used to identify a remote JTS.
     * The property is only checked when the server is in application mode.
     * 
     * 1) the service property value must be set
     * <ul>
     * <li> warning if unset </li>
     * </ul>
     * 2) the syntax of the URI must be valid
     * <ul>
     *  <li> {@link #syntaxValidateUri(List, String, boolean, boolean)} </li>
     * </ul>
     * 3) unless isLightweight is true, the URI must be accessible
     * <ul>
     *  <li> {@link #networkValidateUri(List, String)} </li>
     *  <li> the server must identify itself as a JTS </li>
     * </ul>
     */
    private void validateJtsUrl(List<IStatus> errors, Map<String, Object> newProperties, boolean isLightweight) {
        
        // The mode is resolved from the incoming properties, not from the running service, so a
        // change to server.mode in the same update is honoured; a null mode falls back to the
        // product registry.
        ServerDescriptionService.ServerMode serverMode = ServerDescriptionService.determineServerMode((String) newProperties.get(ServerDescriptionService.SERVER_MODE_PROPERTY));
        
        if (serverMode == ServerDescriptionService.ServerMode.APPLICATION) {
            // we are only concerned with JTS URL given in app mode.
            String jtsUrl = (String)newProperties.get(ServerDescriptionService.JTS_SERVER_URI);

            // Lightweight validation stops after the syntax check and never opens a network
            // connection.
            boolean mustCheckServer = !isLightweight;
            
            if (jtsUrl==null||jtsUrl.trim().length()==0) {
                // a missing JTS URL is only reported as a warning
                errors.add(createWarning(Messages.getClientString("ServerDescriptionPropertyValidator.JtsUrlNotConfigured")));  //$NON-NLS-1$
            } else {
                // String is found, this fulfills part one of the test.
                syntaxValidateUri(errors, jtsUrl, true, false); // perform syntax check on the url.
                // Each later step runs only when the list still has no errors, so a bad URI is
                // reported once and never contacted.
                if (!hasErrors(errors) && mustCheckServer) {
                    networkValidateUri(errors, jtsUrl);
                    if (!hasErrors(errors)) {
                        //we have successfully made a connection to the JTS, does it report it self as a JTS?
                        String appIdentifier = getApplicationType(errors, jtsUrl);
                        // A null identifier is not reported here; only a non-null identifier that
                        // differs from the JTS one is an error.
                        if (appIdentifier != null && !JTS_IDENTIFIER.equals(appIdentifier)) {
                            // we have connected to a server but the server is NOT a JTS
                            String msg = NLS.bind(Messages.getClientString("RepositoryServicePropertyValidator.JTSLocationNotJTSApp"), jtsUrl); //$NON-NLS-1$
                            errors.add(createError(msg));
                            LOGGER.error(msg);
                        }
                    }
                }
            }
        }
    }
}
