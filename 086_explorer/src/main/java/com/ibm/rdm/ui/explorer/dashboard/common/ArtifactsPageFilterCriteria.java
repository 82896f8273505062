/*
 * Collects the artifacts page filter settings in public fields and builds a ResourceQueryCriteria
 * from them in toResourceQueryCriteria. Most null fields are skipped, the two kinds of project
 * lists are merged into one, and modified-date bounds and attribute filters become query
 * parameters. Date attribute values pass through addDateParameter, which uses formatDate to
 * reorder them and drops any that fail to parse.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.ExtendedEntryWithCommentCount;
import com.ibm.rdm.repository.client.query.model.parameters.DateParameter;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the filter criteria of the artifacts page and converts them
 * into resource query criteria.
 */
public class ArtifactsPageFilterCriteria {

	public List<QueryProperty> sorts = null;
	public List<QueryProperty> groupBy = null;
	public int maxResultsSize;
		
	public List<String> folderUrls = null;
	public List<String> tagUrls = null;
	public Date modifiedAfterDate = null;
	public Date modifiedBeforeDate = null;
	public String name = null;
	public List<Project> projects = null;
	public List<com.ibm.rdm.client.api.Project> jfsProjects = null;
	public List<String> modifiedByUserIds = null;
	public List<MimeType> mimeTypes = null;
	public List<CalmLinkUtil.CalmFilter> calmFilters = null;
	
	public List<FilterByAttributeValue.AttributeFilter> attributeFilters = null;
	public List<FilterByAttributeValue.AttributeGroupFilter> attributeGroupFilters = null;
	
	public ResourceQueryUtil.ResourceQueryCriteria toResourceQueryCriteria() {
				
		ResourceQueryUtil.ResourceQueryCriteria queryCriteria =  ResourceQueryUtil.getInstance().newResourceQueryCriteria();		
		
		queryCriteria.setMaxResultsSize(maxResultsSize);
		// This entry type is replaced by ExtendedEntryWithCommentCount at the end of the method,
		// so the returned criteria always carries that type.
		queryCriteria.setEntryType(Entry.class);
		queryCriteria.setSorts(sorts);
		queryCriteria.setGroupBy(groupBy);
		
		// Repository projects are converted to their JFS projects and merged with jfsProjects;
		// when both lists are null the criteria still gets an empty list rather than null.
		List<com.ibm.rdm.client.api.Project> crtnProjectList = new ArrayList<com.ibm.rdm.client.api.Project>();
		if(this.projects != null ) {
			for(Project project : this.projects ) {
				crtnProjectList.add(project.getJFSProject());			
			}
		}
		
		if ( this.jfsProjects != null ) {
			crtnProjectList.addAll(this.jfsProjects);
		}
		
		queryCriteria.setProjects(crtnProjectList);		
		// Folders, tags and modifiedByUserIds are passed through as they are, null included,
		// unlike the date, name and mime type settings, which are skipped when absent.
		queryCriteria.setFolders(this.folderUrls);		
		queryCriteria.setTags(this.tagUrls);
		
		List<DateParameter> dateList = new ArrayList<DateParameter>();
		if (this.modifiedAfterDate != null) {
			dateList.add(DateParameter.newLastModifiedAfterDateParameter(this.modifiedAfterDate));
		}
		if(this.modifiedBeforeDate != null) {
			dateList.add(DateParameter.newLastModifiedBeforeDateParameter(this.modifiedBeforeDate));
		}
		
		// Modified dates are set only when at least one bound exists, so with neither date the
		// criteria keeps whatever default it already has.
		if ( !dateList.isEmpty() ) {
			queryCriteria.setModifiedDates(dateList);
		}
				
		if ( this.name != null ) {
			queryCriteria.setNameParameter(this.name);
		}
		
		queryCriteria.setModifiedByUserIds(this.modifiedByUserIds);
		
		List<String> mTypes = new ArrayList<String>();
		// A null mimeTypes leaves mime types unset, while an empty list sets an empty list of
		// strings.
		if(this.mimeTypes != null) {
			for(MimeType type : this.mimeTypes) {
				mTypes.add(type.getMimeType());
				
			}
			queryCriteria.setMimeTypes(mTypes);
		}
		
		
		
		// Only each group filter's key is sent to the query.
		if ( this.attributeGroupFilters != null ) {
			List<String> list = new ArrayList<String>();
			for ( int t = 0; t < this.attributeGroupFilters.size(); t++ ) {
				list.add( this.attributeGroupFilters.get(t).getKey() );
			}
			queryCriteria.setAttributeGroups(list);
		}
		
		
		if ( this.attributeFilters != null ) {
			List<QueryParameter> attributeParams = new ArrayList<QueryParameter>();
			for ( FilterByAttributeValue.AttributeFilter attributeFilter : this.attributeFilters ) {
				AttributeStyle aStyle = attributeFilter.getStyle();
				// A date attribute gives one or two parameters: a range filter adds GE on value1
				// and LE on value2, any other date filter adds EQ on its single value. A value
				// that cannot be parsed adds nothing, so a range with one bad end filters on the
				// other end only.
				if (AttributeType.DATE == aStyle.getType() ) {
					if (attributeFilter.isDateRangeFilter() ) {
						addDateParameter(attributeParams, aStyle, QueryParameter.Operator.GE, attributeFilter.getValue1());
						addDateParameter(attributeParams, aStyle, QueryParameter.Operator.LE, attributeFilter.getValue2());
					} else {
						addDateParameter(attributeParams, aStyle, QueryParameter.Operator.EQ, attributeFilter.getValue(true));
					}		
				} else if (AttributeType.URI == aStyle.getType() ) { 
					// URI attributes use the dedicated URI parameter, built from the style group's
					// namespace, the attribute id and the filter value.
					attributeParams.add( ResourceParameters.newURIAttributeParameter( aStyle.getGroup().getNamespace(), aStyle.getId(), attributeFilter.getValue(true)));
				} else { 
					// The final flag is true for every attribute type except boolean and integer.
					attributeParams.add( ResourceParameters.newAttributeParameter( aStyle.getGroup().getNamespace(), aStyle.getId(), attributeFilter.getValue(true), (AttributeType.BOOLEAN != aStyle.getType() && AttributeType.INTEGER != aStyle.getType()) ));
				}				
			}
			queryCriteria.setAttributes(attributeParams);
		}
		
		queryCriteria.setEntryType(ExtendedEntryWithCommentCount.class);
		
		return queryCriteria;
	}
	
	/**
	 * Adds a parameter with the given operator only when the client date string converts;
	 * otherwise the list is left unchanged.
	 */
	private void addDateParameter(List<QueryParameter> attributeParams, AttributeStyle aStyle, QueryParameter.Operator operator, String clientDateString) {
		String formatDate = formatDate(clientDateString);
		if (formatDate != null ) {
			attributeParams.add( ResourceParameters.newAttributeParameter( aStyle.getGroup().getNamespace(), aStyle.getId(), operator, formatDate, true));
		}		
	}
	
	/**
	 * Converts a month/day/year string into year-month-day form. A string that does not match the
	 * client pattern returns null, so the caller skips it.
	 */
	private String formatDate(String clientDateString) {
		try {
			SimpleDateFormat clientFormat = new SimpleDateFormat("M/dd/yyyy");				
			SimpleDateFormat autoFormat = new SimpleDateFormat("yyyy-MM-dd");
			return autoFormat.format(clientFormat.parse(clientDateString));
		} catch (ParseException e) {
			return null;
		}
	}
}
