/*
 * Serves configuration selections through the TRS REST layer. GET returns a page of selections or
 * a 302 redirect, and POST on the compact or erase-storage sub-paths runs admin maintenance on the
 * shared ConfigSelectionsService. Both handlers require TRS 2.0 to be enabled and no rebase in
 * progress, and they bracket their work with TrsLogger start and end calls. Any other POST path
 * goes to the parent service.
 */
package com.ibm.rdm.fronting.server.services.trs;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.trs.internal.RMTrsRestService;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsHelper;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsService;
import com.ibm.rdm.fronting.server.services.trs.internal.configSelections.ConfigSelectionsService;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

public class ConfigSelectionsRestService extends RMTrsRestService
{
	/**
	 * Both suffixes are lowercase because doPost compares them against a path lowercased with
	 * Locale.ROOT.
	 */
	public static final String URLPATH_Compact = "/compact";
	public static final String URLPATH_EraseStorage = "/erasestorage";

	@Override
	public RRCConstants.Service getServiceInfo()
	{
		return RRCConstants.Service.RmConfigSelections;
	}


	@Override
    public IServiceResponse doGet(final RestParams cParams)
    {
        TrsHelper.verifyTrs20Enabled();
        verifyNoRebaseIsInProgress(false);

        TrsLogger.restServiceProcessingStart( this, cParams );

        IServiceResponse cResponse;

        ConfigSelectionsService serviceConfigSelections = TrsService.instance().cmSelectionsService();
    	try
    	{
    	    //handle redirects here
    	    String sRedirectUrl = serviceConfigSelections.checkSelectionsContainerRedirect(cParams.getURI());
    	    if (null == sRedirectUrl)
		   		cResponse = serviceConfigSelections.retrieveSelectionsPage( cParams );
    	    else {
    	    	  cResponse = new RMRestResponse().setStatusCode( HttpServletResponse.SC_FOUND ).setLocation(sRedirectUrl);
    	    }
    	}
    	catch( Exception cE )
    	{
    		TrsLogger.restServiceException( this, cParams, cE );

    		// Logged first, then rethrown: unchecked exceptions pass through as they are, and
    		// checked ones are wrapped in a RuntimeException.
    		throw Throwables.propagate( cE );
    	}

    	TrsLogger.restServiceProcessingEnd( this, cResponse );

    	return cResponse;
	}

	private static enum PostMode
	{
		Compact,
		EraseStorage,
	}

	@Override
	public IServiceResponse doPost( RestParams cRestParams )
	{
		// Lowercasing with Locale.ROOT makes the suffix match case-insensitive without
		// locale-specific case rules; for example "/.../Compact" selects compaction.
		String sUrlPath = cRestParams.getURI().path.toLowerCase(Locale.ROOT);
        PostMode eMode;
        String sAuditMessage;
        if (sUrlPath.endsWith( URLPATH_Compact ))
        {
            eMode = PostMode.Compact;
            sAuditMessage = RRSNLS.getNLS( ServerMessages.class). AuditAdminCompactConfigSelectionTrs;
        }
        else if (sUrlPath.endsWith( URLPATH_EraseStorage ))
        {
            eMode = PostMode.EraseStorage;
            sAuditMessage = RRSNLS.getNLS( ServerMessages.class). AuditAdminEraseConfigSelectionStorage;
        }
        else
            return super.doPost( cRestParams );

    	// The admin check with its audit message runs first, so a non-admin is rejected before the
    	// TRS and rebase checks.
    	TrsHelper.verifyIsJazzAdmin( sAuditMessage );
        TrsHelper.verifyTrs20Enabled();
        verifyNoRebaseIsInProgress(false);

        TrsLogger.restServiceProcessingStart( this, cRestParams );

        switch( eMode )
        {
            case Compact:
                 // A false result from compaction becomes an internal server error, logged the
                 // same way as the exceptions in doGet, so no 200 is sent.
                 if (!TrsService.instance().cmSelectionsService().performCompaction())
                 {
                     final RRSException e = RRSException.newInternalServerErrorException( "Not able to perform CM Selections compaction" );
                     TrsLogger.restServiceException( this, cRestParams, e );
                     throw e;
                 }
                 break;

            case EraseStorage:
                 TrsService.instance().cmSelectionsService().erase();
                 break;
        }

        // Reached only after the selected operation succeeded; the response is an empty 200 OK.
        final RMRestResponse cRestResponse = new RMRestResponse();
        cRestResponse.setStatusCode( HttpServletResponse.SC_OK );

        TrsLogger.restServiceProcessingEnd( this, cRestResponse );
        return cRestResponse;
	}

}
