/*
 * Placeholder compact info that answers null, zero or a fixed default for every field and ignores
 * both initialize calls, so it holds no resource data. Its one active method is loadFullData,
 * which fetches the base request URI remotely and copies the remote status code into the current
 * response.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.Date;

import org.apache.http.HttpResponse;

public class NullCompactInfo implements ICompactResourceInfo{

	public NullCompactInfo(){
	}
	public String getDescription() {
		return null;
	}

	public String getIconName() {
		return null;
	}

	public String getTitle() {
		return null;
	}

	public void initialize(IInternalHttpServiceExecutionContext ctx) throws Exception {
	}

	public void initialize(boolean summaryOnly, boolean large, String uri,
			Model resourceGraph, IInternalHttpServiceExecutionContext context, String contentType)
			throws Exception {
	}

	public String getId() throws Exception {
		return null;
	}

	public String getContributor() {
		return null;
	}

	public Date getModified() {
		return null;
	}
	public String getUri() {
		return null;
	}
	public String getSubTitle() throws Exception {
		return null;
	}
	/**
	 * Always 0, so this placeholder compares equal to any other info.
	 */
	public int compareTo(ICompactResourceInfo arg0) {
		return 0;
	}
	public void loadFullData(IInternalHttpServiceExecutionContext context) throws Exception{
		// Passes null to getJFSServices; the remote body is not read, and only the status code
		// from its status line is copied.
		HttpResponse remoteResponse = context.getJFSServices(null).getResource(CompactRenderer.getBaseRequestURI(context)); 
		context.getResponse().setStatusCode(remoteResponse.getStatusLine().getStatusCode());	
	}
	public String getCompactTitle() throws Exception {
		return null;
	}
	public String getProject() {
		return null;
	}
	public boolean getSupportsLargePreview() {
		return false;
	}
	/**
	 * Only small previews are reported as supported; large ones are not, matching the base
	 * resource info.
	 */
	public boolean getSupportsSmallPreview() {
		return true;
	}
	public int getLargePreferredHeight() {
		return 0;
	}
	public int getLargePreferredWidth() {
		return 0;
	}
	public int getSmallPreferredHeight() {
		return 0;
	}
	public int getSmallPreferredWidth() {
		return 0;
	}
	public void setLinkLabel(String linkLabel) {
		return;
	}
}
