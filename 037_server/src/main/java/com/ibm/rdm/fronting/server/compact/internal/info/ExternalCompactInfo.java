/*
 * Describes a resource whose URI lies outside the front-side URL. It keeps only the URI and an
 * optional link label, and every other getter returns null, zero or false. The provider creates it
 * whenever isExternalURI is true and then calls initialize, which stores the URI.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Config;

import java.util.Date;

/**
 * An {@link ICompactResourceInfo} implementation for external URIs.
 * 
 * @see ICompactResourceInfo
 */
public class ExternalCompactInfo implements ICompactResourceInfo {

	private String uri;
	private String linkLabel;

	@Override
	public String getCompactTitle() throws Exception {
		return null;
	}

	@Override
	public String getContributor() {
		return null;
	}

	@Override
	public String getDescription() throws Exception {
		return null;
	}

	@Override
	public String getIconName() {
		return null;
	}

	@Override 
	public String getId() throws Exception {
		// A null, empty or whitespace-only label falls back to the URI, so a label set through
		// setLinkLabel is shown only when it has visible text.
		return (linkLabel == null || linkLabel.trim().equals("") ? uri : linkLabel);
	}

	@Override
	public int getLargePreferredHeight() {
		return 0;
	}

	@Override
	public int getLargePreferredWidth() {
		return 0;
	}

	@Override
	public Date getModified() {
		return null;
	}

	@Override
	public String getProject() {
		return null;
	}

	@Override
	public int getSmallPreferredHeight() {
		return 0;
	}

	@Override
	public int getSmallPreferredWidth() {
		return 0;
	}

	@Override
	public boolean getSupportsLargePreview() {
		return false;
	}

	@Override
	public boolean getSupportsSmallPreview() {
		return false;
	}

	@Override
	public String getTitle() throws Exception {
		return null;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public void initialize(boolean summaryOnly , boolean large , String uri , Model resourceGraph , IInternalHttpServiceExecutionContext context , String contentType) throws Exception {
		this.uri = uri;
	}

	@Override
	public void loadFullData(IInternalHttpServiceExecutionContext context) throws Exception {
		
	}

	@Override
	public int compareTo(ICompactResourceInfo o) {
		return 0;
	}

	@Override
	public void setLinkLabel(String label) {
		this.linkLabel = label;
	}

	/**
	 * Determine whether or not the given URI is external (e.g. not under the RDM root context).
	 * 
	 * @param uri the uri.
	 * 
	 * @return true if the URI is not under the RDM root context; false, otherwise.
	 */
	public static boolean isExternalURI(String uri ) {
		String frontSideUrl = Config.getInstance().getRDMFrontSideURL();
		// A plain prefix test with no slash appended, unlike the segment lookup in the provider;
		// the URI must not be null.
		return !uri.startsWith(frontSideUrl);
	}


}
