package com.ibm.rdm.fronting.server.services.indexing.internal;

import com.ibm.rdm.fronting.server.core.indexing.IIndexingHelper;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class IndexingServiceInternal extends InternalDomainServiceBase {
	private static final String FIXED_REMAINING_TIME = "2000";
	private static final String NO_REMAINING_TIME = "0";
	private static Log logger = LogFactory.getLog(IndexingServiceInternal.class);
	
	protected static Log getLogger() {
		return logger;
	}
	
	/**
	 * The indexing service is a bit of a unique GET because it ends up not
	 * getting the data requested in the URI, rather it effectively just
	 * determines whether the indexer has caught up with data changes on the server 
	 * and sets the X-Remaining-Time header based on whether it is caught up.
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		boolean indexingUpToDate;
		IIndexingHelper indexingHelper = context.getService(IIndexingHelper.class);
		// if the If-Modified-Since-XSD header is specified, then we
		// check whether the index is up to date to that timestamp
		Header[] headers = context.getRequest().getHeaders("X-If-Modified-Since-XSD"); //$NON-NLS-1$
		
		String theTimeStamp;
		// Only the first header value is used; any further values are ignored.
		if (null != headers && headers.length > 0) {
			theTimeStamp = headers[0].getValue();
			indexingUpToDate = indexingHelper.isIndexUpToDate(context, theTimeStamp);
		}
		else {
			// no header specified, so check against the current server time
			theTimeStamp = indexingHelper.getNativeJtsSystemTimestamp(context);
			indexingUpToDate = indexingHelper.isIndexUpToDate(context, theTimeStamp);
			getLogger().debug("X-If-Modified-Since-XSD header not specified, index up to date to current server time? " + indexingUpToDate + ", server time " + theTimeStamp);
		}
		if (!indexingUpToDate) {
			// the index is not up to date yet, so return the configured
			// polling interval as Remaining-Time
			String pollingIntervalStr = null;
			// The property value is passed through toString unchecked, so whatever is configured
			// becomes the header text. It falls back to "2000" when unset.
			Object pollingInterval = Config.getInstance().getFrontingPropertyValue("com.ibm.rdm.fronting.server.indexer.polling.interval"); //$NON-NLS-1$
			if (pollingInterval != null) {
				pollingIntervalStr = pollingInterval.toString();
			}
			else { // use constant as default
				pollingIntervalStr = FIXED_REMAINING_TIME;  
			}
			Header header = new BasicHeader("X-Remaining-Time", pollingIntervalStr); //$NON-NLS-1$
			// A non-zero X-Remaining-Time tells the client to poll again; "0" means the index is
			// up to date.
			context.getResponse().setHeader(header);
		}
		else {
			Header header = new BasicHeader("X-Remaining-Time", NO_REMAINING_TIME); //$NON-NLS-1$
			context.getResponse().setHeader(header);
		}
		// Echoes the timestamp actually checked, whether it came from the client or the server, so
		// the client can reuse it on the next poll.
		Header header = new BasicHeader("X-Last-Modified-XSD", theTimeStamp); //$NON-NLS-1$
		context.getResponse().setHeader(header);
	}
	
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Indexing;
	}
	
	@Override
	public boolean requiresLicenseCheck() {
		return true;
	}
}
