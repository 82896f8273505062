/*
 * Rewrites resource URLs to the revision that was current at a base date, for redirector callers.
 * The base date is either supplied directly or read from the Last-Modified header of a HEAD
 * request on a revision URL. normalizeURL then passes each URL through shouldNormalize and, if it
 * qualifies, through normalizeByDate. Until a base date is set, every URL is returned unchanged.
 */
package com.ibm.rdm.web.htmlgen.util;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.RevisionUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.web.htmlgen.convert.Messages;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AvailableOnDateURLRedirector implements URLRedirector {

	/**
	 * Base date for lookups. Null means no redirection happens.
	 */
	private Date date;
	
	private Repository repository;
	
	/**
	 * An HTTP-style date with a zone name, parsed with US day and month names. kk is the hour in
	 * the range 1-24.
	 */
	public static final String DATE_FORMAT = "EEE, dd MMM yyyy kk:mm:ss z";
	
	protected static Log logger = LogFactory.getLog(AvailableOnDateURLRedirector.class);
	
	public AvailableOnDateURLRedirector(Repository repository) {
		this.repository = repository;
	}
	
	public void initializeBaseDate(String artifactUrl) {
		date = computeBaseDate(artifactUrl);
	}
	
	public void initializeBaseDate(Date date) {
		this.date = date;
	}
	
    private Date computeBaseDate(String artifactUrl) {

    	// Only revision URLs produce a date. Any other URL yields null, which disables
    	// normalization.
    	if (ResourceUtil.isRevision(artifactUrl)) {
	      RRCRestClient.RestResponse response = null;
	      
	      try {
		      response = RRCRestClient.INSTANCE.performHead(
		    		  repository.getJFSRepository(), artifactUrl);
	      } catch (Exception e) {
	    	  logger.error(Messages.bind(
	    	  		Messages.ConvertedResource_EXCEPTION, artifactUrl), e);
	      }
	      // The HEAD request threw, and the error was already logged. There is no header to read,
	      // so the result is null.
	      if (response == null) {
	    	  return null;
	      }
	      String lastModified = response.getResponseHeaders().get(
	          "Last-Modified");
	      
	      // Locale.US is used so that English day and month abbreviations parse whatever the
	      // default locale is. The zone comes from the z field of the text.
	      DateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
	      try {
	    	  return format.parse(lastModified);
	      } catch (ParseException e) {
	    	  logger.error(Messages.bind(
	    	  		Messages.ConvertedResource_EXCEPTION, artifactUrl), e);
	      }
    	}
    	     
	    return null;
    }
	
	public URL normalizeURL(URL url) {
	
		if (shouldNormalize(url)) {
			return normalizeByDate(url);
		}
		
		return url;
	}
	
	/**
	 * Returns true if the url should be normalized based on date,
	 * false otherwise.
	 */
	protected boolean shouldNormalize(URL url) {
		
		if (date==null) return false;
		
		// A URL that already names a revision is kept as it is.
		if (ResourceUtil.isRevision(url.toString())) return false;
				
		return true;
	}
	
	/**
	 * Returns the version of the resource as of this.date, or
	 * the given url if this could not be determined.
	 */
	protected URL normalizeByDate(URL url) {
		
		List<Entry> revisions = RevisionUtil.getRevisions(url);

		for (Iterator iterator = revisions.iterator(); iterator.hasNext();) {
			
			Entry entry = (Entry) iterator.next();			
			// The comparison is inclusive, so a revision modified exactly at the base date
			// qualifies. The first qualifying entry, in the order getRevisions returns them, is
			// the one used.
			if (entry.getLastModifiedDate().before(date) ||
					entry.getLastModifiedDate().equals(date)) {
			
				return entry.getUrl();
			}
		}
		
		// No revision is at or before the date, so the original URL is kept.
		return url;
	}

	protected Repository getRepository() {
		return repository;
	}
}
