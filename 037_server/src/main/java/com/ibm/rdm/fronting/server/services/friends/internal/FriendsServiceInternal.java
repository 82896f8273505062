/*
 * Answers GET on the friends service by having FriendsConfig write its public friends document
 * into memory and returning those bytes as an RDF/XML body with status 200. It reports the Friends
 * service for any request URI and opts out of data redirects and license checks.
 */
package com.ibm.rdm.fronting.server.services.friends.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class FriendsServiceInternal extends InternalDomainServiceBase {
    
    public static Log logger = LogFactory.getLog(FriendsServiceInternal.class);
    
    @Override
    protected RRCConstants.Service getServiceInfo(String requestURI) {
        return RRCConstants.Service.Friends;
    }

    @Override
    public boolean allowsDataRedirect() {
        return false;
    }

    @Override
    public void doGetInternal(IInternalHttpServiceExecutionContext context)
            throws Exception {
        logger.debug("GET: friends");
        
        InputStream in;
        
        // The whole document is buffered before the response is touched, so an exception from
        // emitPublicFriendsDocument propagates before any entity, header or status is set; the
        // finally closes the buffer on both paths.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try
        {
            FriendsConfig.getFriendsConfig().emitPublicFriendsDocument(bos);
            in = new ByteArrayInputStream(bos.toByteArray());
        } finally
        {
            bos.close();
        }
        setResponseEntity(context.getResponse(), in);
        
        // addHeader appends rather than replaces, so a Content-Type already on the response would
        // stay beside this one.
        final Header header = new BasicHeader("Content-Type", "application/rdf+xml");
        context.getResponse().addHeader(header);
        context.getResponse().setStatusCode(200);

        
    }

    @Override
    public boolean requiresLicenseCheck() {
        return false;
    }

}
