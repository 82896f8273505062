/*
 * Holds a named dashboard filter definition: folder and tag URL lists, a date range stored as
 * text, a filename, user names, mime types, CALM and attribute filters, sort, group and display
 * options, and a column layout. Criteria are added one at a time through the add methods. The
 * folder and tag lists exist from construction, while the other lists are created on first add and
 * stay null until then. getFilterFolders and getFilterTags turn the stored URL strings into
 * FolderTag and Tag objects resolved against a given resource URI.
 */
package com.ibm.rdm.ui.explorer.model;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.calm.CalmLinkUtil.CalmFilter;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttributeValue.AttributeFilter;
import com.ibm.rdm.ui.explorer.dashboard.common.FilterByAttributeValue.AttributeGroupFilter;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.DisplayMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;
import com.ibm.rdm.ui.search.utils.DashboardColumnList;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.common.util.URI;

/**
 * Equality rests on name plus url and the hash on the name alone; the filter criteria
 * are plain lists and fields set afterwards.
 */
public class SavedFilter {
	
	public enum SavedFilterType{
		Generic,Requirements,Collections,Baseline,CollectionEditor,CollectionProperties
	}
	
	/**
	 * Used by the Date setters and, when no pattern is given, by the parsing getters, so stored
	 * text parses back only while this pattern is unchanged.
	 */
	public static String DATE_PATTERN = "MM/dd/yyyy"; //$NON-NLS-1$
	/**
	 * Marker entry in the folder URL list standing for the root folder; getFilterFolders turns it
	 * into a null element.
	 */
	public static String ROOT_FOLDER_URI = "root"; //$NON-NLS-1$
	
	private String name;
	private String url;
	/**
	 * Created eagerly, so the folder and tag getters never return null, unlike the lists below.
	 */
	private List<String> filterFoldersUrls= new ArrayList<String>();
	private List<String> filterTagsUrls= new ArrayList<String>();
	private String filterDateFrom;
	private String filterDateTo;
	private String filterFilename;
	/**
	 * Null until the first addFilterUsername call; callers of getFilterUsernames must handle null.
	 */
	private List<String> filterUsernames;
	private List<MimeType> filterMimeTypes;
	private List<CalmFilter> calmFilters;
	private SortBy sortBy;
	private GroupBy groupBy;
	private DisplayMode displayMode;
	private SavedFilterType type;
	/**
	 * Name hash cached at construction and returned by hashCode.
	 */
	private int hash;
	private DashboardColumnList dashboardColumns;
	private String associatedCollectionURI;
	private List<AttributeFilter> attributeFilters;
	private List<AttributeGroupFilter> attributeGroupFilters;
	
	
	/**
	 * Every public constructor chains here, so a filter always starts with a non-null name and
	 * type Generic until a caller overrides it.
	 */
	private SavedFilter(String name){
		if (name == null) {
			throw new NullPointerException();
		}
		this.name = name;
		// The hash is computed once here; rename does not refresh it, so renaming while the filter
		// sits in a hash collection leaves it under the old hash.
		this.hash = name.hashCode();
		this.type=SavedFilterType.Generic;
	}
	
	private SavedFilter(String name, String url){
		this(name);
		this.url = url;
	}
		
	public SavedFilter(String name, SavedFilterType type){
		this(name);
		this.type=type;
	}
	
	public SavedFilter(String name, String url, SavedFilterType type){
		this(name,url);
		this.type=type;
	}
	
	public List<String> getFilterFoldersUrls(){
		return filterFoldersUrls;
	}
	
	public List<String> getFilterTagsUrls(){
		return filterTagsUrls;
	}
	
	public String getFilterDateFrom(){
		return filterDateFrom;
	}
	
	public String getFilterDateTo(){
		return filterDateTo;
	}
	
	public String getFilterFilename(){
		return filterFilename;
	}
	
	public List<String> getFilterUsernames(){
		return filterUsernames;
	}
	
	public List<MimeType> getFilterMimeTypes(){
		return filterMimeTypes;
	}
	
	/**
	 * Returns null rather than an empty list when no mime types were added; otherwise it returns
	 * display names in insertion order.
	 */
	public List<String> getFilterMimeTypesNames(){
		if(filterMimeTypes==null || filterMimeTypes.size() == 0)
			return null;
		List<String> names = new ArrayList<String>(filterMimeTypes.size());
		for(MimeType type:filterMimeTypes){
			names.add(type.getDisplayName());
		}
		return names;
	}
	
	public List<CalmFilter> getCalmFilters(){
		return calmFilters;
	}
	
	public List<AttributeFilter> getAttributeFilters() {
		return attributeFilters;
	}
	
	public SortBy getSortBy(){
		return sortBy;
	}
	
	public GroupBy getGroupBy(){
		return groupBy;
	}
	
	public DisplayMode getDisplayMode(){
		return displayMode;
	}
	
	public void setFilterDateFrom(String filterDateFrom){
		this.filterDateFrom=filterDateFrom;
	}
	
	/**
	 * Stores the date as text in DATE_PATTERN (two-digit month and day, four-digit year, slash
	 * separated), and a null Date clears the bound.
	 */
	public void setFilterDateFrom(Date filterDateFrom){
		if(filterDateFrom==null){
			this.filterDateFrom=null;
			return;
		}
		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
		this.filterDateFrom = sdf.format(filterDateFrom);
	}
	
	public void setFilterDateTo(Date filterDateTo){
		if(filterDateTo==null){
			this.filterDateTo=null;
			return;
		}
		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
		this.filterDateTo= sdf.format(filterDateTo);
	}
	
	public void setFilterDateTo(String filterDateTo){
		this.filterDateTo=filterDateTo;
	}
	
	/**
	 * Parses the stored text with the given pattern, or DATE_PATTERN when pattern is null; text
	 * not matching that pattern raises ParseException.
	 */
	public Date getFilterDateTo(String pattern) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat(pattern==null? DATE_PATTERN: pattern);
		return sdf.parse(filterDateTo);
	}
	
	public Date getFilterDateFrom(String pattern) throws ParseException{
		SimpleDateFormat sdf = new SimpleDateFormat(pattern==null? DATE_PATTERN: pattern);
		return sdf.parse(filterDateFrom);
	}
	
	public void setFilterFilename(String filterFilename){
		this.filterFilename=filterFilename;
	}
	
	public void setSortBy(SortBy sortBy){
		this.sortBy=sortBy;
	}
	
	public void setGroupBy(GroupBy groupBy){
		this.groupBy=groupBy;
	}
	
	public void setDisplayMode(DisplayMode displayMode){
		this.displayMode=displayMode;
	}
	
	public void addFilterFolderUrl(String url){
		filterFoldersUrls.add(url);
	}
	
	/**
	 * A null array is ignored; elements are appended as given, duplicates kept.
	 */
	public void addFilterFolderUrls(String[] urls){
		if(urls==null){
			return;
		}
		for (String url : urls) {
			filterFoldersUrls.add(url);
		}
	}
	
	public void addFilterTagUrl(String url){
		filterTagsUrls.add(url);
	}
	
	public void addFilterTagUrls(String[] urls){
		if(urls==null){
			return;
		}
		for (String url : urls) {
			filterTagsUrls.add(url);
		}
	}
	
	/**
	 * Creates the list on first use; no duplicate check is made.
	 */
	public void addFilterUsername(String username){
		if(filterUsernames==null){
			filterUsernames=new ArrayList<String>();
		}
		filterUsernames.add(username);
	}
	
	public void addFilterUsernames(String[] usernames){
		if(usernames == null){
			return;
		}
		for (String username : usernames) {
			addFilterUsername(username);
		}
	}
	
	public void addFilterMimeType(MimeType mimeType){
		if(filterMimeTypes==null){
			filterMimeTypes=new ArrayList<MimeType>();
		}
		filterMimeTypes.add(mimeType);
	}
	
	/**
	 * Strings the registry cannot map to a MimeType are dropped instead of stored.
	 */
	public void addFilterMimeType(String mimeType){
		MimeType mType = MimeTypeRegistry.findMimeTypeForMimeTypeString(mimeType);
		if(mType == null)
			return;
		
		addFilterMimeType(mType);
	}
	
	/**
	 * Each string goes through the registry lookup, so unknown types in the array are skipped one
	 * by one.
	 */
	public void addFilterMimeTypes(String[] mimeTypes){
		if(mimeTypes==null){
			return;
		}
		for (String mimeType : mimeTypes) {
			addFilterMimeType(mimeType);
		}
	}
	
	public void addCalmFilter(CalmFilter calmFilter){
		if(calmFilters==null){
			calmFilters=new ArrayList<CalmFilter>();
		}
		calmFilters.add(calmFilter);
	}
	
	public void addAttributeFilter( AttributeFilter attributeFilter ) {
		if( attributeFilters == null ){
			attributeFilters = new ArrayList<AttributeFilter>();
		}
		attributeFilters.add( attributeFilter );
	}
	
	public String getName(){
		return name;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Builds one FolderTag per stored URL. Null entries are skipped, and the root marker yields a
	 * null element. Malformed URLs are logged and left out, so the result can be shorter than the
	 * stored list.
	 */
	public List<FolderTag> getFilterFolders(URI resource) {
		List<String> urls = getFilterFoldersUrls();
		List<FolderTag> folders = new ArrayList<FolderTag>();
		for (String url : urls) {
			try{
				if(url==null)
					continue;
				if(ROOT_FOLDER_URI.equals(url)){
					folders.add(null);
				}else{
					// A relative stored URL is resolved against resource before being turned into
					// a java.net.URL.
					URI folderUrl = URI.createURI(url).resolve(resource);
					folders.add(new FolderTag(new URL(folderUrl.toString())));
				}
				
			}
			catch(MalformedURLException e){
				RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
			}
		}
		return folders;
	}
	
	/**
	 * Unlike getFilterFolders, this has no null skip and no root marker, and malformed URLs are
	 * dropped without logging.
	 */
	public List<Tag> getFilterTags(URI resource){
		List<String> urls = getFilterTagsUrls();
		List<Tag> tags = new ArrayList<Tag>();
		for (String url : urls) {
			try{
				URI tagUrl = URI.createURI(url).resolve(resource);
				tags.add(new Tag(new URL(tagUrl.toString())));
			}
			catch(MalformedURLException e){
				
			}
		}
		return tags;
	}

	/**
	 * Changes only the name that equals compares; the url, type and criteria keep their values.
	 */
	public void rename(String newName) {
		this.name=newName;
		
	}
	
	public SavedFilterType getType(){
		return type;
	}
	
	public void setType(SavedFilterType type){
		this.type=type;
	}

	/**
	 * When this filter has no url, only names are compared. For example, a url-less filter equals
	 * a same-named filter whose url is "u". When this filter has a url, both name and url must
	 * match.
	 */
	public boolean equals(Object obj) {
		if(obj == this)
			return true;
		if(!(obj instanceof SavedFilter)) {
			return false;
		}
		
		if(url == null) {
			return this.name.equals(((SavedFilter)obj).getName());
		}else if(this.name.equals(((SavedFilter)obj).getName()) && this.url.equals(((SavedFilter)obj).getUrl())){	
			return true;
		}else {
			return false;
		}
	}

	public int hashCode() {
		return hash;
	}

	public DashboardColumnList getDashboardColumns() {
		return dashboardColumns;
	}

	public void setDashboardColumns(DashboardColumnList dashboardColumns) {
		this.dashboardColumns = dashboardColumns;
	}
	
	public List<AttributeGroupFilter> getAttributeGroupFilters() {
		return attributeGroupFilters;
	}
	
	/**
	 * Created on first add, like the other lazily built criteria lists.
	 */
	public void addAttributeGroupFilter( AttributeGroupFilter attributeGroupFilter ) {
		if( attributeGroupFilters == null ) {
			attributeGroupFilters = new ArrayList<AttributeGroupFilter>();
		}
		attributeGroupFilters.add( attributeGroupFilter );
	}
	
	public String getAssociatedCollectionURI(){
		return associatedCollectionURI;
	}
	
	public void setAssociatedCollectionURI(String associatedCollectionURI){
		this.associatedCollectionURI=associatedCollectionURI;
	}
}
