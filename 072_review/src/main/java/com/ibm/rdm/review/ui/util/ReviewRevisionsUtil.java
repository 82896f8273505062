/*
 * Resolves review artifact URIs to repository entries and readable names. The URI overloads
 * convert to a URL and fall back when the text is not a valid URL. The URL overloads either fetch
 * the current entry or pick one revision from the list returned by RevisionUtil.
 */
package com.ibm.rdm.review.ui.util;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.RevisionUtil;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.osgi.util.NLS;

public class ReviewRevisionsUtil {


	/**
	 * Returns the URI text unchanged when it cannot be parsed as a URL.
	 */
	public static String getCurrentName(URI uri) {
		try {
			return getCurrentName(new URL(uri.toString()));
		}
		catch (MalformedURLException ex) {
			//skip, uri is not an URL
		}
		return uri.toString();
	}

	public static Entry getCurrentEntry(URI uri) {
		try {
			return getCurrentEntry(new URL(uri.toString()));
		}
		catch (MalformedURLException ex) {
			//skip, uri is not an URL
		}
		return null;
	}

	public static Entry getCurrentEntry(URL url) {
		return FetchProperties.fetch(url, new NullProgressMonitor(), null);
	}

	/**
	 * Any fetch failure is logged. Like a missing entry or a missing short name, it then falls
	 * back to the URL text.
	 */
	public static String getCurrentName(URL url) {
		try {
			Entry entry = getCurrentEntry(url);
			if (entry != null && entry.getShortName() != null) {
				return entry.getShortName();
			}
		}	
		catch (Exception e) {
			RDMPlatform.log(ReviewUIPlugin.getPluginId(),  new Exception(Messages.ReviewDetail_Could_Not_Load_name, e));
		}
		return url.toString();
	}		

	/**
	 * A malformed URI is logged as an error and gives null. Otherwise the first listed revision is
	 * returned, since no start date is passed.
	 */
	public static Entry getRevisionEntry(URI uri) {
		try {
			URL url = new URL(uri.toString());
			return getRevisionEntry(url);
		}
		catch (MalformedURLException e) {	
			RDMPlatform.log(ReviewUIPlugin.getPluginId(), NLS.bind(Messages.ReviewDetail_Error_With_URL, uri.toString()) , e, IStatus.ERROR);
		}
		return null;
	}

    /**
     * With a start date, returns the first revision in list order whose last-modified date is
     * strictly before it, or null if there is none. For a start of day 10 and revisions listed at
     * days 12, 8 and 5, day 12 is skipped and day 8 is returned.
     */
    public static Entry getRevisionEntry(URL url, Date reviewStartDate) {
        //send in review start date
        List<Entry> entries = RevisionUtil.getRevisions(url);
        // without a start date, take the first revision
        if (reviewStartDate == null)
        	return entries.get(0);
        else {
        	Entry entry = null;
            for (int i = 0; i < entries.size(); i++) {
                Entry tempEntry = entries.get(i);
                Date modifiedDate = tempEntry.getLastModifiedDate();  // lastModifiedDate
                if (modifiedDate.before(reviewStartDate)) {
                	entry = tempEntry;
                	break;
                }
            }
        	return entry;
        }
    }

    public static Entry getRevisionEntry(URL url) {
    	return getRevisionEntry(url, null);
    }
    
}
