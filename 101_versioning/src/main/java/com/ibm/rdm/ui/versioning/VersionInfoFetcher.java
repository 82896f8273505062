/*
 * Lazily looks up, at most once, the author and date of one artifact revision and the date of the
 * entry listed before it. Each getter calls fetchInfo, which lists the revisions of the URI with
 * its revision part removed. It then scans them for the entry whose URL equals the versioned URI
 * with its extra query parameters trimmed.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.RevisionUtil;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.common.util.URI;

public class VersionInfoFetcher {
	
	private URI versionedUri;
	/**
	 * Set before the lookup runs, so a malformed URL or an empty result is not retried and the
	 * getters keep returning null.
	 */
	private boolean fetched;
	private String lastModifiedBy;
	private Date lastModifiedDate;
	private Date nextRevisionDate;
	
	public VersionInfoFetcher(URI versionedUri) {
		this.versionedUri = versionedUri;
	}
	
	public String getLastModifiedBy() {
		fetchInfo();
		return lastModifiedBy;
	}
	
	public Date getLastModifiedDate() {
		fetchInfo();
		return lastModifiedDate;
	}
	
	public Date getNextRevisionDate(){
		fetchInfo();
		return nextRevisionDate;
	}
	
	private synchronized void fetchInfo() {
		if (fetched) {
			return;
		}		
		fetched = true;
		
		List<Entry> versionEntries = null;
		try {
			URL trunctedUrl = new URL(ResourceUtil.getUriWithoutRevision(
					versionedUri.toString()));
			versionEntries = RevisionUtil.getRevisions(trunctedUrl);
			
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.ui.versioning", e);
		}
		if (versionEntries != null) {
	
			//Removing RRC/RM query parameters before trying to match the version URI.
			String urlForResource = DocumentUtil.trimRRCParameters(versionedUri).toString();
			
			Entry previousEntry = null;
			// Example: with entries A, B, C and C matching, nextRevisionDate is B's date; if A
			// matches it stays null; if none match, C's date is used while author and date stay
			// null.
			for (Entry ent : versionEntries){
				if (ent.getUrl().toString().equals(
						urlForResource)) {
					lastModifiedBy = ent.getLastModifiedBy();
					lastModifiedDate = ent.getLastModifiedDate();
					break;
				}
				previousEntry = ent;
			}
			nextRevisionDate = previousEntry == null ? null : previousEntry.getLastModifiedDate();
		}
	}
}
