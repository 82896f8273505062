/*
 * Resolves CSV header fields to attribute or link type definitions for import and records the
 * outcome for each column as XML. loadColumns walks the header record and picks a resolver for
 * each field: by title, by plain URL or by link column URL. It then classifies the field as not
 * found, system maintained, duplicate or usable. For each usable field it fetches the attribute
 * definition through doGet and attaches it as an RDF model. The resolvers mark failure with a null
 * URL, which loadColumns reads as not found.
 */
package com.ibm.rdm.fronting.server.rrs.importer;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.core.serviceInfo.internal.RRSResourceMapping;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CSVStreamParser;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpResponse;

public class ImporterHelper implements IImporterHelper {

	/**
	 * Package-private, so instances are created inside this package, as ImporterServiceActivator
	 * does.
	 */
	ImporterHelper() {
	}

	@Override
	public boolean loadColumns(
			IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService,
			CSVStreamParser.Record headers, StringBuilder importInfo,
			Locale locale) throws Exception {
		IProjectTypeSystem typeSystem = httpContext.getProjectTypeSystem();
		importInfo.append("<columnTypeMapping>");
		List<CSVStreamParser.Field> fieldsToBeProcessed = new ArrayList<CSVStreamParser.Field>();

		// The field valued Type is passed over by the loop below.
		CSVStreamParser.Field curField = headers.getFieldByValue("Type");
		// Maps lower-cased column text to its URL, so headers Priority and priority count as
		// duplicates and only the first gets a model.
		Map<String, String> addedColumns = new HashMap<String, String>();
		for (CSVStreamParser.Field field : headers) {
			// Fields without the URL flag are passed over silently and do not appear in the XML.
			if (field.isHasUrl() && !field.equals(curField)) {
				if (field.getUrl() != null
						&& field.getUrl().equals(
								XmlNamespaces.RRMNavigation.getURL() + "tag")) {
					// The navigation tag column is only relabelled Tags; it gets no lookup, no XML
					// entry and no model.
					field.setValue("Tags");
				} else {
					if (field.getUrl() == null) {
						// field containing a name
						loadFieldByTitle(httpContext, field, locale);
					} else if (field.getUrl().endsWith(
							RRMViews.ClientConstants._OBJ.name())) {
						// URLs ending in the _OBJ, _SUB or _BI designator are link columns and are
						// resolved to their link type.
						loadLinkColumnHeaderFieldByUrl(httpContext, field);
					} else if (field.getUrl().endsWith(
							RRMViews.ClientConstants._SUB.name())) {

						loadLinkColumnHeaderFieldByUrl(httpContext, field);
					} else if (field.getUrl().endsWith(
							RRMViews.ClientConstants._BI.name())) {

						loadLinkColumnHeaderFieldByUrl(httpContext, field);
					} else {
						// field containing a url (description not used)
						loadFieldByUrl(httpContext, field);
					}
					// A null URL after the resolvers marks a column that could not be resolved.
					boolean found = field.getUrl() != null;
					boolean systemNoImport = false;
					if (found) {
						RRMType.WellKnownAttributeDefinition wellKnownAttribute = typeSystem
								.getWellKnownAttributeDefinition(httpContext,
										domainService, field.getUrl());
						// The artifact format attribute counts as system maintained even when
						// isSystemAttribute does not say so.
						systemNoImport = wellKnownAttribute != null && RRMType.WellKnownAttributeDefinition.ArtifactFormat == wellKnownAttribute;
					}
					boolean systemAttribute = found
							&& (typeSystem.isSystemAttribute(field.getUrl(),
									httpContext) || systemNoImport);

					if (!found) {
						// Only not-found fields are collected, and the list is used only for its
						// size in the return value.
						fieldsToBeProcessed.add(field);
						importInfo
								.append("<column name=\"")
								.append(
										StringEscapeUtils.escapeXml(field
												.getValue(CharSet.Utf8)))
								.append("\" warning=\"NOT_FOUND\"/>");
					} else if (systemAttribute) {
						importInfo
								.append("<column name=\"")
								.append(
										StringEscapeUtils.escapeXml(field
												.getValue(CharSet.Utf8)))
								.append("\" warning=\"SYSTEM_MAINTAINED\"/>");
					} else {
						if (addedColumns.get(field.getValue(CharSet.Utf8)
								.toLowerCase()) != null) {
							importInfo
									.append("<column name=\"")
									.append(
											StringEscapeUtils.escapeXml(field
													.getValue(CharSet.Utf8)))
									.append("\" error=\"DUPLICATE\"/>");

						} else {
							importInfo
									.append("<column name=\"")
									.append(
											StringEscapeUtils.escapeXml(field
													.getValue(CharSet.Utf8)))
									.append("\" url=\"")
									.append(field.getUrl()).append("\"/>");

							// The response must be released; the finally block below does this
							// even if reading or parsing fails.
							HttpResponse currentFieldDef = doGet(httpContext,
									domainService, field.getUrl());
							try {
								InputStream is = currentFieldDef.getEntity()
										.getContent();
								String url = field.getUrl();
								// The body is decoded as UTF-8 and encoded back to UTF-8 for
								// parsing, with the field URL as the base for relative references
								// in the RDF.
								String contents = new String(StreamUtil
										.toBytes(is), CharSet.Utf8
										.getJavaCanonicalForm());
								Model model = RRMModel.initialiseRRMModel();
								model.read(
										new ByteArrayInputStream(contents
												.getBytes(CharSet.Utf8
														.getJavaCanonicalForm())),
										url);
								field.setModel(model);
								// Recorded only after the model has been read, so later columns
								// with the same text in any case are reported as DUPLICATE.
								addedColumns.put(field.getValue(CharSet.Utf8)
										.toLowerCase(), field.getUrl());
							} finally {
								HttpResponseUtil.finalize(currentFieldDef);
							}
						}
					}
				}

			}
		}
		importInfo.append("</columnTypeMapping>");
		// Returns false only when every header field ended up not found, so an empty header record
		// also gives false. Skipped, Type, tag, system and duplicate columns keep the two counts
		// apart. For three headers with one not found, 1 differs from 3 and the result is true.
		if (fieldsToBeProcessed.size() != headers.size()) {
			return true;
		}
		return false;
	}

	@Override
	public void loadFieldByTitle(IInternalHttpServiceExecutionContext httpContext, CSVStreamParser.Field curField, Locale locale)
			throws Exception {

		IProjectTypeSystem typeSystem = httpContext.getProjectTypeSystem();

		// Looks up the attribute definition URI whose title matches the header text; whatever
		// comes back, including null, becomes the field URL.
		String url = typeSystem.findAttributeDefinitionUriByTitle(httpContext,
				null, curField.getValue(CharSet.Utf8), false);
		curField.setUrl(url);
	}

	private void loadLinkColumnHeaderFieldByUrl(IInternalHttpServiceExecutionContext httpContext,
			CSVStreamParser.Field curField) throws Exception {
		String tmpUrl = curField.getUrl();

		// The pattern splits a link column URL into group 1, the link type URL, and group 2, the
		// direction designator.
		Matcher m = RRMViews.LINK_URL_CLIENT_PATTERN.matcher(tmpUrl);

		int groupCount = m.groupCount();
		boolean matches = m.matches();
		if (groupCount != 2 && !matches)
			throw new IllegalStateException("Only for use for link columns.");

		String linkTypeUrl = m.group(1);
		String direction = m.group(2); // one of the _OBJ, _SUB or _BI designators

		// describe returns the link type's properties keyed by short name, so the labels below are
		// cut to the text after the last slash.
		Map<String, String> map = QueryServiceUtil.describe(linkTypeUrl,
				httpContext);

		// Get title of label matching tmpUrl
		String label = DCTerms.title.getURI().substring(
				DCTerms.title.getURI().lastIndexOf('/') + 1);
		if (RRMViews.ClientConstants._SUB.name().equals(direction)) {
			// if tmpUrl ends with ._sub, then get the object label
			label = RRS30.subjectToObjectLabel.getURI().substring(
					RRS30.subjectToObjectLabel.getURI().lastIndexOf('/') + 1);
		} else if (RRMViews.ClientConstants._OBJ.name().equals(direction)) {
			// if tmpUrl ends with ._obj, then get the subject label
			label = RRS30.objectToSubjectLabel.getURI().substring(
					RRS30.objectToSubjectLabel.getURI().lastIndexOf('/') + 1);
		} else if (RRMViews.ClientConstants._BI.name().equals(direction)) {
			// if url ends with ._bi, then we need to search from either side
			label = RRS30.objectToSubjectLabel.getURI().substring(
					RRS30.objectToSubjectLabel.getURI().lastIndexOf('/') + 1);
		}
		String labelvalue = map.get(label);
		// A missing label marks the column unresolved; otherwise the field takes the link type
		// URL, and the label replaces the header text.
		if (labelvalue == null) {
			curField.setUrl(null);
		} else {
			curField.setUrl(linkTypeUrl);
			curField.setValue(labelvalue);
		}
	}

	public void loadFieldByUrl(IInternalHttpServiceExecutionContext httpContext, CSVStreamParser.Field curField)
			throws Exception {
		Map<String, String> map = QueryServiceUtil.describe(curField.getUrl(),
				httpContext);
		// A definition without a title counts as not found; otherwise its title replaces the
		// header text, so duplicate checks compare titles.
		if (map.get("title") == null) {
			// not found
			curField.setUrl(null);
		} else {
			curField.setValue(map.get("title"));
		}
	}

	public HttpResponse doGet(IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService, String sourceUrl) throws Exception {
		IConfig cfg = httpContext.getService(IConfig.class);
		IServiceInfoRegistry sir = httpContext
				.getService(IServiceInfoRegistry.class);
		String frontingServerUrl = cfg.getRDMFrontSideURL();
		String jfsStorageUrl = cfg.getJFSStorageUrl();
		// The service key comes from the second-to-last path segment: its last dot-separated part
		// with the first letter upper-cased. A URL ending in .../com.x.attributes/a1 gives key
		// Attributes and resource id a1. The URL needs at least two segments and a non-empty
		// second-to-last one, or the indexing throws.
		String[] parts = sourceUrl.split("/");

		String key = parts[parts.length - 2];
		String[] parts2 = key.split("\\.");
		if (parts2.length > 0) {
			key = parts2[parts2.length - 1];
		}
		key = key.substring(0, 1).toUpperCase()
				+ key.substring(1, key.length());
		ServiceInfo service = sir.getServiceInfo(key);

		IRRSResourceMapping resourceMap;
		resourceMap = new RRSResourceMapping(parts[parts.length - 1], service,
				frontingServerUrl, jfsStorageUrl);
		// Returns the raw response; callers must release it, as loadColumns does with
		// HttpResponseUtil.finalize.
		return httpContext.getJFSServices(domainService)
				.getResource(resourceMap);
	}
	
	public boolean isMultiValued(Model attrModel) {
		boolean multi = false;
		// Only the first resource that carries multiValued is examined. If there is none, the
		// result is single valued; a true literal, or no statement on that resource, makes it
		// multi valued.
		ResIterator iter = attrModel.listResourcesWithProperty(RRMType.multiValued);
		if(iter.hasNext()){
			Resource next = iter.next();
			Statement stmt = next.getProperty(RRMType.multiValued);
			multi =  (stmt == null || stmt.getObject().asLiteral().getBoolean());
		}
		return multi;
	}
}
