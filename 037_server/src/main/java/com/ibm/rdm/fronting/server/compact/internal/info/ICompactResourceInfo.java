package com.ibm.rdm.fronting.server.compact.internal.info;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.Date;

/**
 * The primary compact information interface for resources from the server. The
 * interface includes an initialization interface ({@link ICompactResourceInfo#initialize(boolean, boolean, String, Model, IInternalHttpServiceExecutionContext, String)}) that
 * is expected to be called irrespective of the implementation so that compact info objects can be allowed
 * to prepare for having data set on them without immediately requiring additional data loading from the
 * server. A "full data" load interface is also provided (
 * {@link ICompactResourceInfo#loadFullData(IInternalHttpServiceExecutionContext)}).
 */
public interface ICompactResourceInfo extends Comparable<ICompactResourceInfo> {

	/**
	 * Called once per instance before any getter is used. resourceGraph and contentType can be
	 * null when the implementation was chosen by URI segment.
	 */
	public void initialize(boolean summaryOnly , boolean large , String requestURI , Model resourceGraph , IInternalHttpServiceExecutionContext context , String contentType) throws Exception;

	/**
	 * Loads data beyond what initialize prepared. Implementations may do nothing here.
	 */
	public void loadFullData(IInternalHttpServiceExecutionContext context) throws Exception;

	public String getUri();

	public String getProject();

	public String getId() throws Exception;

	public String getCompactTitle() throws Exception;

	public String getTitle() throws Exception;

	public String getDescription() throws Exception;

	public String getIconName();

	public String getContributor();

	public Date getModified();

	public boolean getSupportsSmallPreview();

	public boolean getSupportsLargePreview();

	public int getSmallPreferredWidth();

	public int getSmallPreferredHeight();

	public int getLargePreferredWidth();

	public int getLargePreferredHeight();
	
	/**
	 * A label shown in place of the default identifier, where the implementation uses it.
	 */
	public void setLinkLabel(String label);

}
