/*
 * Builds and runs an XQuery over the repository's RDF index that returns the resource URIs of
 * unarchived index descriptions modified after a start date, optionally limited to one project's
 * owning team. The constructors fix the query URL, the date and the project. constructXQuery then
 * assembles the query text from those fields, and parseResults hands the response to a feed reader
 * and a dedicated parser that fill the result set.
 */
package com.ibm.rdm.repository.client.query;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;

import java.io.InputStream;
import java.util.Date;

import org.w3c.dom.Node;

public class RecentlyCommentedResourcesQuery extends XQuery {

	private Project project;
	private Date startDate;

	/**
	 * The project's repository supplies the query URL; keeping the project adds an owning-team
	 * condition to the where clause.
	 */
	public RecentlyCommentedResourcesQuery(Project project, Date startDate) {
		this(project.getRepository(), startDate);
		this.project = project;
		addNamespace("declare namespace com = \"http://com.ibm.rdm/commenting#\"; \n"); //$NON-NLS-1$
	}

	public RecentlyCommentedResourcesQuery(Repository repo, Date startDate) {
		setQueryBaseUrl(repo.getResourceQueryUrl());
		this.startDate = startDate;
		addNamespace("declare namespace com = \"http://com.ibm.rdm/commenting#\"; \n"); //$NON-NLS-1$
	}

	@Override
	String constructXQuery() {
		String dateStr = getDateString(startDate);
		
		StringBuffer buf = new StringBuffer();
		buf.append("xquery \n");  //$NON-NLS-1$
		buf.append(processNamespaces());
		buf.append("for $index in collection('JRS_RDF_INDEX')/rdf:Description\r\n");  //$NON-NLS-1$
		// The second for works as a join: an index description yields nothing unless some
		// description's com:aboutResource matches its com:resourceUri, and it is returned once per
		// such match.
		buf.append("for $resource in collection('JRS_RDF_INDEX')/rdf:Description[com:aboutResource/@rdf:resource = $index/com:resourceUri/fn:string(.)] \r\n");  //$NON-NLS-1$
		buf.append("where $index//prop:archived=\"false\" and $index/dc:modified/xs:dateTime(.) gt xs:dateTime(\"" + dateStr + "\")");  //$NON-NLS-1$  //$NON-NLS-2$
		if (project != null) {
			String projectURL = getRelativeURL(project);
			buf.append(" and $index/prop:owning-team/@rdf:resource=\"" + projectURL + "\"");  //$NON-NLS-1$  //$NON-NLS-2$
		}
		buf.append("\r\n");  //$NON-NLS-1$
		buf.append("return $index/com:resourceUri\r\n");  //$NON-NLS-1$
		return buf.toString();
	}

	private String getDateString(Date date) {
		String dateString = DateParameter.formattedDate(date);
		StringBuffer dateStringFixed = new StringBuffer(dateString);
		// xs:dateTime writes the zone offset as hh:mm, so a colon goes before the last two
		// characters; a string ending in +0200 becomes +02:00.
		dateStringFixed.insert(dateStringFixed.length() - 2, ":"); //$NON-NLS-1$
		return dateStringFixed.toString();
	}

	private String getRelativeURL(Project project) {
		String fullURL = project.getURL().toString();
		// Keeps everything from /jazz/ onward so it matches the server-relative owning-team value;
		// the URL must contain /jazz/, otherwise indexOf returns -1 and substring throws.
		return fullURL.substring(fullURL.indexOf("/jazz/")); //$NON-NLS-1$
	}

	@Override
	void parseResults(ResultSet results, InputStream response) {
		// Any failure is logged and swallowed, leaving results with whatever entries were added
		// before it.
		try {
			Node feed = JRSResultsParser.read(response);
			RecentlyCommentedResourcesQueryParser.parseFeed(feed, results);
			
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}

	}


}
