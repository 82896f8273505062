package com.ibm.rdm.fronting.server.core.internal;

import com.ibm.rdm.fronting.server.core.instrumentation.IInteractionsLogger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * Pre and Non Pre-Authorized HttpClients share the same implementation so this class extends
 * HttpClientWrapperService and just changes the IAuthenticationService being referenced
 * <p>
 * The project owning context is only passed through in setProjectOwningContext() while
 * passThruOwningContext is set.
 * </p>
 */
public class PreAuthorizedHttpClientWrapperService extends HttpClientWrapperService implements IPreAuthorizedHttpClientWrapperService {
    
    protected static Log       logger = LogFactory.getLog(PreAuthorizedHttpClientWrapperService.class);
    /**
     * Passing the owning context through is enabled by default.
     */
    protected boolean passThruOwningContext = true;

    public PreAuthorizedHttpClientWrapperService(IInternalServiceProvider serviceProvider, IInteractionsLogger interactionsLogger) {
        super(serviceProvider, interactionsLogger);
    }
    
    /**
     * Uses the pre-authorized authentication service and fails fast when none is registered.
     */
    @Override
    protected IAuthenticationService getAuthenticationService() {
        IPreAuthorizedAuthenticationService authService = serviceProvider.getService(IPreAuthorizedAuthenticationService.class);
        if (authService == null) {
            throw new IllegalStateException("No IAuthenticationService available.");
        }
        return authService;
    }
    
    /**
     * When the flag is off, the update request goes out without the project owning context.
     */
    @Override
    protected void setProjectOwningContext(HttpRequest incomingRequest, HttpEntityEnclosingRequestBase jfsUpdateRequest) {        
        // Pass the owning context through only when enabled
        if (passThruOwningContext)
            super.setProjectOwningContext(incomingRequest, jfsUpdateRequest);
    }

    public boolean isPassThruOwningContext() {
        return passThruOwningContext;
    }

    public void setPassThruOwningContext(boolean passThruOwningContext) {
        this.passThruOwningContext = passThruOwningContext;
    }
 
}
