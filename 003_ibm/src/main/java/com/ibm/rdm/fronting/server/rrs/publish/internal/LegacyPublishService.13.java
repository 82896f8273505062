package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.TemplateMessages;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RepositoryRoleCheck;
import com.ibm.rdm.fronting.server.util.Tracer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the content used by Publish.
 */
public class LegacyPublishService {

	/**
	 * Query for ETL Pass 2 .. this needs to have all the rm:Artifacts and rm:Modules which are not
	 * in modules (packages). rm:Links which are _not_ in modules (packages) AND have either their
	 * object or subject resource indicated (as above) as not in modules. rm:Bindings which have
	 * rm:boundArtifact as the artifact above.
	 *
	 * This only works when the request is scoped to a project.
	 *
	 * @param context
	 * @param queryIntervalEnd
	 * @return the query to execute
	 * @throws Exception If any error or assertion occurs.
	 */
	private static String getPagedETLResourcesSparqlQuery(PubResourceContext context,
			  String queryIntervalEnd) throws Exception {

		if (!context.getRequestScope().isProjectKnown()) {
			throw new NullPointerException("ETL queries cannot run without a project context");
		}

		StringBuilder sparql = new StringBuilder("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n"); //$NON-NLS-1$
		sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"); //$NON-NLS-1$
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n"); //$NON-NLS-1$
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n"); //$NON-NLS-1$
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); //$NON-NLS-1$
		sparql.append("PREFIX rrmNav: <http://com.ibm.rdm/navigation#>\n"); //$NON-NLS-1$

		// SELECT Clause
		sparql.append("SELECT DISTINCT  ?resource ?resourceContext ?binding\n");

		// WHERE Clause
		sparql.append("		WHERE\n");
		sparql.append("		{\n");

		boolean allArtifacts = context.isFullLoad();

		// rm:Artifacts clause w/o modification date limitation for full/initial load
		sparql.append("	{ GRAPH ?g1 {\n");
		sparql.append("				?resource rdf:type rm:Artifact .\n");
		sparql.append("				?version jazz:resourceContext ");
		sparql.append("<"); //$NON-NLS-1$
		sparql.append(context.getRequestScope().getProjectURL());
		sparql.append(">"); //$NON-NLS-1$
		sparql.append(" .\n");
		sparql.append("				?version jazz:resourceContext ?resourceContext .\n");
		sparql.append("				?version jazz:resourceLocation ?g1 .\n");
		sparql.append("				?version dc:modified ?modified .\n");
		// add date range filter - but remember nothing if full load
		if (!allArtifacts) {
			sparql.append("		    FILTER ( ( ?modified >= \"");
			sparql.append(context.getModifiedSince());
			sparql.append("\"^^xsd:dateTime ) &&" + " ( ?modified <= \"");
			sparql.append(queryIntervalEnd); // can't have it later then the query
															  // end (might be too high).
			sparql.append("\"^^xsd:dateTime ) )\n");
		}
		sparql.append("		    }\n");
		sparql.append("	}\n");

		// rm:View rm:Module which are not part of a package

		sparql.append("	UNION\n");

		// rm:Module for full/initial load
		sparql.append("	{ GRAPH ?g3 {\n");
		sparql.append("				?resource rdf:type rm:View .\n");
		sparql.append("				?resource rrmNav:scope \"modulePublic\" .\n");
		sparql.append("				?resource rm:module ?module1 .\n");

		sparql.append("				?version jazz:resourceContext ");
		sparql.append("<"); //$NON-NLS-1$
		sparql.append(context.getRequestScope().getProjectURL());
		sparql.append(">"); //$NON-NLS-1$
		sparql.append(" .\n");
		sparql.append("				?version jazz:resourceLocation ?g3 .\n");
		sparql.append("				?version dc:modified ?modified .\n");
		// add date range filter - but remember nothing if full load
		if (!allArtifacts) {
			sparql.append("				FILTER ( ( ?modified >= \"");
			sparql.append(context.getModifiedSince());
			sparql.append("\"^^xsd:dateTime ) && ( ?modified <= \"");
			sparql.append(queryIntervalEnd);
			sparql.append("\"^^xsd:dateTime ) )\n");
		}
		sparql.append("				OPTIONAL {\n");
		sparql.append("					?resource rm:module ?module2 .\n");
		sparql.append("					FILTER (?module1 != ?module2)\n");
		sparql.append("				         }\n");
		sparql.append("				FILTER (BOUND(?module1) && !BOUND(?module2))\n");
		sparql.append("		    }\n");
		sparql.append("	}\n");

		// rm:Links w/ date limitation for delta load when can't limit on the artifacts modification
		// date
		if (!allArtifacts) {
			sparql.append("	UNION\n");

			sparql.append("	{ GRAPH ?g2 {\n");
			sparql.append("			?L1 rdf:type rm:Link .\n");
			sparql.append("			?version jazz:resourceContext ");
			sparql.append("<"); //$NON-NLS-1$
			sparql.append(context.getRequestScope().getProjectURL());
			sparql.append(">"); //$NON-NLS-1$
			sparql.append(" .\n");
			sparql.append("			?version jazz:resourceLocation ?g2 .\n");
			sparql.append("			{ ?L1 rdf:subject ?resource }\n");
			sparql.append("			 UNION\n");
			sparql.append("			{ ?L1 rdf:object ?resource }\n");
			sparql.append("			{\n");
			// add date range filter - but remember nothing if full load
			sparql.append("				  ?version dc:modified ?modified .\n");
			sparql.append("				  FILTER ( ( ?modified >= \"");
			sparql.append(context.getModifiedSince());
			sparql.append("\"^^xsd:dateTime ) &&" + " ( ?modified <= \"");
			sparql.append(queryIntervalEnd); // can't have it later then the query
															  // end (might be too high).
			sparql.append("\"^^xsd:dateTime ) )\n");
			sparql.append("			}\n");
			sparql.append("		}\n");
			sparql.append("	}\n");
		}

		sparql.append("	?resource jazz:resourceContext ?resourceContext .\n");
		if (!allArtifacts) {
			sparql.append(" OPTIONAL { ?binding rm:boundArtifact ?resource } .\n");
		}
		sparql.append("}\n");

		// ORDER Clause
		sparql.append("ORDER BY ?modified\n");

		return sparql.toString();
	}

	private static String getPagedResourcesSparqlQuery(PubResourceContext context,
			  String queryIntervalEnd) throws Exception {

		boolean hasProjects = context.getRequestScope().isProjectKnown();

		StringBuilder sparql = new StringBuilder("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n"); //$NON-NLS-1$
		sparql.append("PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"); //$NON-NLS-1$
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n"); //$NON-NLS-1$
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n"); //$NON-NLS-1$
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"); //$NON-NLS-1$
		sparql.append("PREFIX rrmNav: <http://com.ibm.rdm/navigation#>\n"); //$NON-NLS-1$

		boolean allArtifacts = context.isFullLoad();

		// SELECT Clause
		sparql.append("SELECT ?resource ?resourceContext\n");

		// WHERE Clause
		sparql.append("WHERE\n");
		sparql.append("{\n");

		// Project sub-select
		sparql.append("{SELECT ?resource (SAMPLE(?modified) AS ?mod)\n");
		sparql.append("WHERE { \n");

		// rm:Artifacts
		sparql.append("{ GRAPH ?g1 { \n");
		if (hasProjects) {
			sparql.append("?resource jazz:resourceContext ?resourceContext .\n");
		}
		sparql.append("?resource rdf:type rm:Artifact .\n");
		sparql.append("?resource dc:modified ?modified. \n");
		sparql.append("}\n");

		// add date range filter - but remember nothing if full load
		if (!allArtifacts) {
			sparql.append("FILTER ( ( ?modified >= \"");
			sparql.append(context.getModifiedSince());
			sparql.append("\"^^xsd:dateTime ) && ( ?modified <= \"");
			sparql.append(queryIntervalEnd); // can't have it later then the query end
															  // (might be too high).
			sparql.append("\"^^xsd:dateTime ) )\n");
		}
		sparql.append("  }\n");

		// rm:Links w/ date limitation for delta load when can't limit on the artifacts modification
		// date
		if (!allArtifacts) {

			sparql.append("UNION\n");

			sparql.append("{ GRAPH ?g2 { \n");
			if (hasProjects) {
				sparql.append("?resource jazz:resourceContext ?resourceContext .\n");
			}
			sparql.append("?L1 rdf:type rm:Link .\n");
			sparql.append("{\n");

			// add date range filter - but remember nothing if full load
			sparql.append("  ?L1 dc:modified ?modified . \n");
			sparql.append("  FILTER ( ( ?modified >= \"");
			sparql.append(context.getModifiedSince());
			sparql.append("\"^^xsd:dateTime ) && ( ?modified <= \"");
			sparql.append(queryIntervalEnd); // can't have it later then the query end
															  // (might be too high).
			sparql.append("\"^^xsd:dateTime ) )\n");

			sparql.append(" } \n");

			sparql.append("{ ?L1 rdf:subject ?resource }\n");
			sparql.append(" UNION\n");
			sparql.append("{ ?L1 rdf:object ?resource }\n");
			sparql.append("} }\n");
		}

		sparql.append("}\n");
		sparql.append("GROUP BY ?resource\n");

		// This uses arbitrary order of occurrence in the query results.
		sparql.append("ORDER BY ?mod\n");

		sparql.append("}\n");

		sparql.append("  ?resource jazz:resourceContext ?resourceContext .\n");
		sparql.append("  ?resource rdf:type ?type .\n");

		if (hasProjects) {
			StringBuilder filter = new StringBuilder();
			filter.append("    FILTER("); //$NON-NLS-1$

			List<IJAFProjectArea> projectAreasList = context.getNonArchivedProjects();

			boolean first = true;
			boolean someProjectsFound = false;
			for (IJAFProjectArea projectArea : projectAreasList) {
			    if(projectArea.getUrl().equals(context.getRequestScope().getProjectURL())
			    		&& !context.isArchivedProject(projectArea.getUrl())){
					if (first) {
						first = false;
					} else {
						filter.append(" || "); //$NON-NLS-1$
					}
					filter.append("?resourceContext = <");
					filter.append(projectArea.getUrl());
					filter.append(">");
					someProjectsFound = true;
			    }
			}

			filter.append(") .\n"); //$NON-NLS-1$

			if (someProjectsFound){
				sparql.append(filter);
			}
		}

		sparql.append("FILTER(?type = <http://www.ibm.com/xmlns/rdm/rdf/Artifact>) .\n");

		sparql.append("}\n");

		return sparql.toString();
	}

	/**
	 * @return the filter needed on an sparql query
	 * @throws Exception If any error or assertion occurs.
	 */

	private static String getFilter(PubResourceContext pubResourceContext, String resourceName,
			  String projectId, String storageArea) throws Exception {

		IProjectTypeSystemProvider typeSystemProvider = Activator.getInstance().getService(
				  IProjectTypeSystemProvider.class);

		RRMType.ArtifactFormats artifactFormatToLook = null;
		if (resourceName.equalsIgnoreCase(PubType.RESOURCE.plural)) {
			// filter already exists, and it covers all types to be retrieved!
			return null;
		} else if (resourceName.equalsIgnoreCase(PubType.TEXT.plural)
				  || resourceName.equalsIgnoreCase(PubType.TERM.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.Text;
		} else if (resourceName.equalsIgnoreCase(PubType.COLLECTION.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.Collection;
		} else if (resourceName.equalsIgnoreCase(PubType.MODULE.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.Module;
		} else if (resourceName.equalsIgnoreCase(PubType.USECASEDIAGRAM.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.UseCaseDiagram;
		} else if (resourceName.equalsIgnoreCase(PubType.UIPART.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.Part;
		} else if (resourceName.equalsIgnoreCase(PubType.UISKETCH.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.Sketch;
		} else if (resourceName.equalsIgnoreCase(PubType.SCREENFLOW.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.ScreenFlow;
		} else if (resourceName.equalsIgnoreCase(PubType.STORYBOARD.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.Storyboard;
		} else if (resourceName.equalsIgnoreCase(PubType.DEFINITIONS.plural)) {
			artifactFormatToLook = RRMType.ArtifactFormats.BusinessProcessDiagram;
		} else {
			artifactFormatToLook = RRMType.ArtifactFormats.WrapperResource;
		}

		List<String> projectList = new ArrayList<String>();
		if (CharUtil.isNullOrBlank(projectId)) {
			List<IJAFProjectArea> projectAreaResources = pubResourceContext
					  .getNonArchivedProjects();
			for (IJAFProjectArea projectAreaResource : projectAreaResources) {
				projectList.add(projectAreaResource.getUrl());
			}
		} else {
			projectList.add(Config.getInstance().getJFSProjectAreasUrl() + "/" + projectId); //$NON-NLS-1$
		}

		StringBuilder filter = new StringBuilder();
		for (int i = 0; i < projectList.size(); i++) {
			String projectURL = projectList.get(i);

			PublishServiceUtil.checkForNullOrEmpty(projectURL);

			ReportingConfiguration configuration = pubResourceContext.getConfiguration();
			IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystemGlobal(
					  projectURL, configuration.getLocalUri(), configuration.getGlobalUri());
			String artifactFormatsDefinition = null;
			try {
				artifactFormatsDefinition = typeSystem
						  .getWellKnownArtifactFormat(artifactFormatToLook);

				StringBuilder str = new StringBuilder();
				str.append("    { \n");
				str.append(""//$NON-NLS-1$
						  + "      ?resource rmTypes:ArtifactFormat <" + artifactFormatsDefinition + "> . \n"); //$NON-NLS-1$
				str.append(""//$NON-NLS-1$
						  + "      ?resource dc:isPartOf <" + storageArea + "> . \n"); //$NON-NLS-1$

				str.append("      ?resource jazz:resourceContext ?resourceContext . \n");
				str.append("      ?resource jazz:resourceContextId ?resourceContextId . \n");
				str.append("    } \n");
				if (i > 0) {
					str.insert(0, "    UNION \n");
				}
				filter.append(str);
				
				// Definitions cover both business process and simple flow diagrams.
				if (resourceName.equalsIgnoreCase(PubType.DEFINITIONS.plural)) {
					if(artifactFormatToLook.equals(RRMType.ArtifactFormats.BusinessProcessDiagram)){
						artifactFormatsDefinition  = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.SimpleFlowDiagram);
						StringBuilder str1 = new StringBuilder();
						if(i == 0){
							str1.append("    UNION \n");
						}
						str1.append("    { \n");
						str1.append("" + "      ?resource rmTypes:ArtifactFormat <" + artifactFormatsDefinition + "> . \n"); //$NON-NLS-1$
						str1.append("" + "      ?resource dc:isPartOf <" + storageArea + "> . \n"); //$NON-NLS-1$
	
						str1.append("      ?resource jazz:resourceContext ?resourceContext . \n");
						str1.append("      ?resource jazz:resourceContextId ?resourceContextId . \n");
						str1.append("    } \n");
						if (i > 0) {
							str1.insert(0, "    UNION \n");
						}
						filter.append(str1);					
					}
				}
				
			} catch (Exception e) {
				// could be possible for some project and not for other projects, so instead of
				// failing, ignore
				PublishService.logger.error("No Artifact Format definition found for project " +
						  projectURL);
			}
		}

		return filter.toString();
	}

	private static List<String> queryForObjectTypesByRole(InternalHttpExecutionContext context,
			  String role) throws Exception {
		String query = "rm:objectTypeRole=<" + role + ">";
		QueryResults queryResults = QueryServiceUtil.query(query, null, null, context, null, true);
		List<String> typeUrls = new ArrayList<String>();
		for (Result result : queryResults.getResults()) {
			Binding uriBinding = result.getBindingByName("resource");
			String uri = null;
			if (uriBinding != null) {
				uri = uriBinding.getUri();
				typeUrls.add(uri);
			}
		}
		return typeUrls;
	}

	/**
	 * Attempt to resolve label w/ externalized message translations if they should be.
	 *
	 * @param label from backing data store
	 * @return an externalized message
	 */
	private static String substituteTemplateMessage(String label) {
		if ((label != null) && label.startsWith("%templateMessages_")) {
			String key = label.substring("%templateMessages_".length()); //$NON-NLS-1$
			try {
				TemplateMessages clazz = RRSNLS.getNLS(TemplateMessages.class);
				Field field = clazz.getClass().getField(key);
				label = (String) field.get(clazz);
			} catch (Exception e) {
				// ignore if the resolution fails
			}
		}

		return label;
	}

	/**
	 * Strips feed entries for projects the user cannot access, and strips the report file paths
	 * from the feed for users who are not administrators.
	 *
	 * @param InpS original feed content input stream to query
	 * @param contentType The MIME type indicated by the HTTP header
	 * @param _tracer
	 */
	private static InputStream cleanReportsFeed(InputStream InpS, String contentType, Tracer _tracer) {
		final String _source = Tracer.getSource(LegacyPublishService.class, "cleanReportsFeed");
		_tracer.call(_source, new Object[] { InpS, contentType });
		if (!Strings.nullToEmpty(contentType).contains(HttpContentTypes.ApplicationXml.getMimeType())) {
			_tracer.warn("Invalid content type", new Object[] { contentType });
			_tracer.endCall(_source);

			return InpS;
		}

		org.w3c.dom.Document srcDOM = PublishServiceUtil.loadDOMInputStream(InpS);
		org.w3c.dom.Node srcRoot = null;
		org.w3c.dom.NodeList reportsFeedEntry = null;
		_tracer.debug("Using XPath on document", new Object[0]);

		reportsFeedEntry = PublishServiceUtil.xPathQuery(srcDOM, "/recentReportsFeed/entry");
		if (reportsFeedEntry != null && reportsFeedEntry.getLength() > 0) {

			try {
				srcRoot = srcDOM.getFirstChild();
				boolean isAdminUser = false;
				if (RepositoryRoleCheck.INSTANCE
						  .isJazzAdminOrJazzProjectAdmin("reporting",
								   RRSNLS.getNLS(ServerMessages.class).AuditAdminCleanReportsFeed)) {
					isAdminUser = true;
				}
				for (int i = 0; reportsFeedEntry.getLength() > i; i++) {
					org.w3c.dom.Node entryContent = null;
					org.w3c.dom.Node contentReport = null;
					org.w3c.dom.Node reportFilePath = null;
					org.w3c.dom.Node projectURL = null;
					org.w3c.dom.Node entry = reportsFeedEntry.item(i);
					if (entry != null) {
						entryContent = entry.getFirstChild();
					}
					if (entryContent != null) {
						contentReport = entryContent.getFirstChild();
					}
					if (contentReport != null) {
						reportFilePath = contentReport.getFirstChild().getNextSibling();
					}
					if (reportFilePath != null) {
						projectURL = reportFilePath.getNextSibling().getNextSibling();
					}
					if (entryContent == null || contentReport == null || reportFilePath == null || srcRoot == null) {
						_tracer.endCall(_source);
						return InpS;
					}
					boolean isProjMember = false;

					IProjectAreaService projectAreaService = Activator.getInstance().getService(
							  IProjectAreaService.class);

					if (projectURL != null && projectURL.getNodeName().equals("project")) {
						// find out if the user is the member of the project area.
						List<IJAFProjectArea> projects = projectAreaService
								  .getAllAccessibleProjectAreasForCurrentUser();
						for (IJAFProjectArea proj : projects) {
							if (proj.getUrl().equals(projectURL.getTextContent())) {
								isProjMember = true;
								break;
							}
						}
						if (!isProjMember) {
							srcRoot.removeChild(entry);
						}
					} else if (!isAdminUser && reportFilePath != null
							  && reportFilePath.getNodeName().equals("reportFilePath")) {
						contentReport.removeChild(reportFilePath);
						entryContent.appendChild(contentReport);
						entry.appendChild(entryContent);
						srcRoot.appendChild(entry);
					}

					if (isProjMember) {
						// rebuild the recentReportsFeed document
						if (reportFilePath != null && reportFilePath.getNodeName().equals("reportFilePath")) {
							if (!isAdminUser)
								contentReport.removeChild(reportFilePath);
						}
						if (projectURL != null && projectURL.getNodeName().equals("project")) {
							IJAFProjectArea projectArea = projectAreaService
									  .getProjectArea(projectURL.getTextContent());
							projectURL.setTextContent(projectArea.getName());
							contentReport.appendChild(projectURL);
						}
						entryContent.appendChild(contentReport);
						entry.appendChild(entryContent);
						srcRoot.appendChild(entry);
					}
				}
			} catch (Exception e) {
				_tracer.warn(e.getMessage());
				_tracer.endCall(_source);
				return InpS;
			}

			String cleanString = PublishServiceUtil.domToString(srcRoot);
			InputStream stream = null;
			try {
				stream = new ByteArrayInputStream(cleanString.getBytes(CharSet.Utf8
						  .getJavaNioCanonicalForm()));
			} catch (UnsupportedEncodingException e) {
				_tracer.warn(e.getMessage());
				_tracer.endCall(_source);

				// return the original stream
				return InpS;
			}
			_tracer.endCall(_source);

			return stream;
		} else {
			/*
			 * Return the original feed content unmodified if there are no entries in it.
			 */
			_tracer.endCall(_source);
			return InpS;
		}

	}
}
