package com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.value.Param;
import com.ibm.rdm.rql.obj.RdfObj;

import java.util.Arrays;
import java.util.List;

/**
 * This class encapsulates the underlying RDF representation of view state to
 * enable an object orientated API into it.
 * 
 * The ViewState holds the Params of the View such as paging information.
 */
public abstract class ViewState extends RdfObj {
	/**
	 * Predicate that links the view state resource to its Params resource.
	 */
	private final static String PARAMS_P = XmlNamespaces.RRS30.getURL() + "params";
	
	/**
	 * Row counter for the current page. It is held in memory only and is not stored in the RDF
	 * model.
	 */
	private long rowCount = 0L;

	/**
	 * Create the ViewState
	 */
	public ViewState() {
		super();
		createParams();
	}

	/**
	 * Create the ViewState within the suplied Model
	 * 
	 * @param model
	 *            A Jena Model.
	 */
	public ViewState(Model model) {
		super(model);
		createParams();
	}

	/**
	 * Create a ViewState with the suplied Resource object.
	 * 
	 * @param model
	 *            A Jena Model containing the resource.
	 * @param resource
	 *            A view state resource object.
	 */
	public ViewState(Model model, Resource resource) {
		super(model, resource);
		createParams();
	}

	/**
	 * Makes sure a Params resource exists, because the param accessors below dereference
	 * getParams() without a null check.
	 */
	private void createParams() {
		Params params = getParams();
		if (params == null) {
			params = new Params(model, new Param[0]);
			setParams(params);
		}
	}

	/**
	 * Create a ViewState with the supplied Params.
	 */
	public ViewState(Params params) {
		// A null Params gives a fresh empty model and no params property. After that, getString
		// and the other accessors throw until setParams is called with a non-null value.
		super(params == null ? ModelFactory.createDefaultModel() : params.getModel());
		setParams(params);
	}

	/**
	 * Return the Params of this view.
	 * 
	 * @return A Params object.
	 */
	public Params getParams() {
		Resource r = (Resource) getProperty(PARAMS_P);
		return r == null ? null : new Params(model, r);
	}

	/**
	 * Set the Params of this view
	 * 
	 * @param params
	 *            A Params object.
	 */
	public void setParams(Params params) {
		setProperty(PARAMS_P, params == null ? null : params.getResource());
	}

	/**
	 * Shortcut method to get the 'page' param value.
	 * 
	 * @return The page parameter
	 */
	public Long getPage() {
		return getLong(ViewParams.PAGE);
	}
	
	/**
	 * A page that was never set stays unset rather than starting at 1.
	 */
	public void incrementPage() {		
		Long currentPage = getPage();
		setPage(currentPage==null? null : new Long(currentPage+1));
	}

	/**
	 * Shortcut method to set the 'page' param value.
	 * 
	 * @param page
	 *            A page parameter
	 */
	public void setPage(Integer page) {
		setPage(page == null ? null : new Long(page));
	}

	/**
	 * Shortcut method to set the 'page' param value.
	 * 
	 * @param page
	 *            A page parameter
	 */
	public void setPage(Long page) {
		setString(ViewParams.PAGE, page == null ? null : String
				.valueOf(page));
	}

	/**
	 * Shortcut method to get the 'size' param value.
	 * 
	 * @return The size parameter
	 */
	public Long getSize() {
		return getLong(ViewParams.SIZE);
	}

	/**
	 * Shortcut method to set the 'size' param value.
	 * 
	 * @param size
	 *            A size parameter
	 */
	public void setSize(Integer size) {
		setSize(size == null ? null : new Long(size));
	}

	/**
	 * Shortcut method to set the 'size' param value.
	 * 
	 * @param size
	 *            A size parameter
	 */
	public void setSize(Long size) {
		setString(ViewParams.SIZE, size == null ? null : String
				.valueOf(size));
	}

	/**
	 * Shortcut method to get the 'maxTextSearchResults' param value.
	 * 
	 * @return The maxTextSearchResults parameter
	 */
	public Integer getMaxTextSearchResults() {
		return getInteger(ViewParams.MAX_TEXT_SEARCH_RESULTS);
	}

	/**
	 * Shortcut method to set the 'maxTextSearchResults' param value.
	 * 
	 * @param size
	 *            A maxTextSearchResults parameter
	 */
	public void setMaxTextSearchResults(Integer size) {
		setString(ViewParams.MAX_TEXT_SEARCH_RESULTS, size == null ? null
				: String.valueOf(size));
	}

	/**
	 * Returns true if the view count param is set to true or not set.
	 * 
	 * @return false if the view count param is set to a value other than
	 *         true, otherwise true.
	 */
	public boolean isCountEnabled() {
		return isTrue(ViewParams.COUNT, true);
	}

	/**
	 * Sets the view count param.
	 * 
	 * @param enabled
	 */
	public void setCountEnabled(boolean enabled) {
		setString(ViewParams.COUNT, new Boolean(enabled).toString());
	}

	/**
	 * Returns true if the full object param is set to true or not set.
	 * 
	 * @return false if the full object param is set to a value other than
	 *         true, otherwise true.
	 */
	public boolean isFullObjectEnabled() {
		return isTrue(ViewParams.FULL_OBJECT, true);
	}

	/**
	 * Controls if the view should return the full object.
	 * 
	 * @param enabled
	 */
	public void setFullObjectEnabled(boolean enabled) {
		setString(ViewParams.FULL_OBJECT, new Boolean(enabled)
				.toString());
	}

	public void setDefaultLinkDir(String dir) {
		setString(ViewParams.DEFAULT_LINK_DIR, dir);
	}

	public String getDefaultLinkDir() {
		return getString(ViewParams.DEFAULT_LINK_DIR);
	}

	public void setMultiValueToFetch(List<String> mv) {
		setStrings(
				ViewParams.MULTI_VALUE_TO_FETCH,
				mv == null ? new String[0] : mv
						.toArray(new String[0]));
	}

	public List<String> getMultiValueToFetch() {
		String[] vs = getStrings(ViewParams.MULTI_VALUE_TO_FETCH);
		return vs == null ? null : Arrays.asList(vs);
	}

	public void setMultiValueFetchEnabled(boolean b) {
		setString(ViewParams.MULTI_VALUE_FETCH_ENABLED, new Boolean(b)
				.toString());
	}

	public boolean isMultiValueFetchEnabled() {
		return isTrue(ViewParams.MULTI_VALUE_FETCH_ENABLED, true);
	}

	/**
	 * Returns true if summary is enabled
	 * 
	 * @return true if summary is enabled, otherwise false.
	 */
	public boolean isSummaryEnabled() {
		return isTrue(ViewParams.SUMMARY, false);
	}

	/**
	 * Sets the summary enable flag.
	 * 
	 * @param enabled
	 */
	public void setSummaryEnabled(boolean enabled) {
		setString(ViewParams.SUMMARY, new Boolean(enabled).toString());
	}

	/**
	 * Throws NumberFormatException if the stored text is not a valid long. An unset param returns
	 * null.
	 */
	protected Long getLong(String paramName) {
		String s = getString(paramName);
		return s == null ? null : Long.parseLong(s);
	}

	protected Integer getInteger(String paramName) {
		String s = getString(paramName);
		return s == null ? null : Integer.parseInt(s);
	}

	protected boolean isTrue(String paramName) {
		return isTrue(paramName, false);
	}

	/**
	 * An unset param gives dfault. Any value other than "true", in any letter case, counts as
	 * false.
	 */
	protected boolean isTrue(String paramName, boolean dfault) {
		String s = getString(paramName);
		if (s == null) {
			return dfault;
		} else {
			return s.equalsIgnoreCase("true");
		}
	}

	protected String getString(String paramName) {
		Params params = getParams();
		Param param = params.get(paramName);
		return param == null || param.getValue() == null ? null : param
				.getValueAsString();
	}

	protected String[] getStrings(String paramName) {
		Params params = getParams();
		Param param = params.get(paramName);
		return param == null || param.getValue() == null ? null : param
				.getValuesAsString();
	}

	/**
	 * Updates the existing param in place, or adds a new one. A null value is stored as a param
	 * with no value, which the getters then read as unset.
	 */
	protected void setString(String paramName, String paramValue) {
		Params params = getParams();
		Param param = params.get(paramName);
		if (param == null) {
			param = new Param(model, paramName, paramValue);
			params.add(param);
		} else {
			param.setValue(paramValue);
		}
	}

	/**
	 * A null array is stored as empty, so the param still exists afterwards.
	 */
	protected void setStrings(String paramName, String[] paramValue) {
		Params params = getParams();
		Param param = params.get(paramName);
		if (param == null) {
			param = new Param(model,
					paramName,
					paramValue == null ? new String[0] : paramValue);
			params.add(param);
		} else {
			param.setValue(paramValue == null ? new String[0] : paramValue);
		}
	}
	
	/**
	 * The row argument is ignored. Each call adds exactly one to the count.
	 */
	public void row(long row){
		rowCount++;
	}
	
	public long getRowCount(){
		return this.rowCount;
	}
	
	/**
	 * Unboxing throws NullPointerException when size is unset. The check uses equality, so a count
	 * that has gone past the size no longer reports full.
	 */
	public boolean isPageFull(){
		long pageSize = this.getSize();
		if(rowCount == pageSize){
			return true;
		}
		return false;
	}

	public void resetRowState() {
		this.rowCount=0;
	}
	
	@Override
	public String toString() {
		Params params = this.getParams();
		return params.toString();
	}

	
}
