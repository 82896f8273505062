/*
 * Migrates one ReqPro Document into a rich-text artifact and files it in a folder. call() wraps
 * transformDocument and returns a DocumentMigrationResult holding the GUID, file name, users, URL
 * and success flag, or the exception on failure. transformDocument needs the object type URL that
 * ReqProDocTypeMigrationTask stored for the document's type GUID. It builds an Artifact with
 * format, title, description, extension and an XHTML primary text built from the revision history.
 * It then runs RequirementPostRequest in-process against a hand-built request and response pair.
 * On a 201 response, the Location becomes the result URL and a public bookmark puts the artifact
 * in rmFolderUrl.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Document;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.VersionInfo;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.requirements.Attribute.Type;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.rrs.migration.BaseTransformationTask;
import com.ibm.rdm.fronting.server.rrs.migration.TransformationTaskException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementPostRequest;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;

public class ReqProDocumentMigrationTask extends BaseTransformationTask
		implements Callable<DocumentMigrationResult> {


	protected final IInternalHttpServiceExecutionContext context;

	protected final Document document;
	protected final ReqProProjectMigrationResults migratedData;
	protected final String rmFolderUrl;
	private static Log logger = LogFactory
			.getLog(ReqProDocumentMigrationTask.class);

	private final IInternalDomainService domainService;
	/**
	 * Set from the first and last history entries. Both stay null when the history is empty, and
	 * then no creator or contributor header is sent.
	 */
	private String creatorUser;
	private String lastUpdatedUser;

	public ReqProDocumentMigrationTask(
			IInternalHttpServiceExecutionContext context,
			Writer statusWriter, Document reqProDoc, String rmFolderUrl,
			ReqProProjectMigrationResults migratedData,
			IInternalDomainService domainService) {
		super(statusWriter);
		this.context = context;
		this.document = reqProDoc;
		this.rmFolderUrl = rmFolderUrl;
		this.migratedData = migratedData;
		this.domainService = domainService;

	}

	public DocumentMigrationResult call() {
		DocumentMigrationResult result = new DocumentMigrationResult();
		try {
			transformDocument(result);
		} catch (Exception e) {
			logger.error(
					"Exception occurred while transforming the Document to Rich text artifact", e);
			result.addException(e);
			result.setSuccess(false);
			return result;
		}
		result.setSuccess(true);
		return result;
	}

	private void transformDocument(DocumentMigrationResult result) throws Exception {

		logger.debug(new StringBuilder("Attempting to transform the requirement:").append(document.getDocName()).toString());
		String docTypeGUID = document.getDocTypeGUID();
		// The GUID and file name are recorded before any step that can throw, so even a failed
		// result identifies its document.
		result.setGUID(document.getGUID()); 
		result.setDocFileName(document.getDocFileName());
		Artifact rrsRequirement = new Artifact();

		// find DocType type Object
		String reqtypeUrlForGUID = getRRSUrlForGUID(
				migratedData.getReqTypesGuidsMap(), docTypeGUID);

		// A null URL means the type was never migrated or its POST did not return 201.
		if (reqtypeUrlForGUID == null) {
			throw new TransformationTaskException(
					"Could not find the Object type matching the requirement type, requirement type should be migrated before migrating requirement" ,
					new Exception());

		}

		rrsRequirement.addOfType(reqtypeUrlForGUID);

		// Artifact format
		rrsRequirement.addAttrVal(new Attribute(migratedData
				.getUrlForArtifactFormatAttrDef(), new StringBuilder(String.valueOf(migratedData
				.getUrlForArtifactFormatAttrType())).append("#").append(
				RRMType.ArtifactFormats.Text.getName()).toString(),
				Type.RESOURCE));
		// Title
		rrsRequirement.addAttrVal(new Attribute(migratedData.getPredefTypeUrlForTitle(), XMLUtil.escapeStringForXML(document.getDocName()),
				XSDDatatype.XSDstring, Type.NONE));
		// Description
		rrsRequirement.addAttrVal(new Attribute(migratedData.getPredefTypeUrlForDescription(),
				XMLUtil.escapeStringForXML(document.getDocDescription()), XSDDatatype.XSDstring, Type.NONE));

		// File extension
		rrsRequirement.addAttrVal(new Attribute(migratedData.getUrlForDocTypeFileExt(),
				XMLUtil.escapeStringForXML(document.getDocExtension()), XSDDatatype.XSDstring,
				Type.NONE));

		String revisionsText = "";

		// The history is read in list order: entry 0 gives the creator and the last entry gives
		// the last updater. Each user GUID is translated through the user map, and a GUID missing
		// from that map yields null.
		int revisionSize = document.getHistoryList()
				.size();
		if (revisionSize > 0) {

			creatorUser = migratedData.getUserGUIDsMap()
					.get(((VersionInfo) document.getHistoryList().get(0))
							.getUserGUID());
			lastUpdatedUser = migratedData.getUserGUIDsMap()
					.get(((VersionInfo) document.getHistoryList()
							.get(revisionSize - 1)).getUserGUID());
			result.setLastModifiedUser(lastUpdatedUser);
			result.setCreator(creatorUser);
			// HTML Text
			revisionsText = MigrationTasksUtil.getRevisionsText(document
					.getHistoryList());
			// Drops anything in front of the first "<div xmlns". For example, text with an XML
			// declaration before the div keeps only the div. An index of 0 (div already first) or
			// -1 (no div) leaves the text unchanged.
			int indexOf = revisionsText.indexOf("<div xmlns");
			if (indexOf > 0)
				revisionsText = revisionsText.substring(indexOf);
		} else
			revisionsText = "<div xmlns=\"http://www.w3.org/1999/xhtml\"></div>";

		rrsRequirement.addAttrVal(new Attribute(migratedData.getUrlForPrimaryText(), revisionsText,
				Type.LITERAL));

		// Creating the HTTP request and response to the requirement service
		Model reqModel = rrsRequirement.getModel();
		// The target is the Resources service under the front-side base URL, though the request is
		// handled in-process, not sent over the network.
		String url = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/")
				.append(RRCConstants.Service.Resources.getName()).toString();
		BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest(
				HttpConstants.HttpMethod.POST.name(), url,
				new ProtocolVersion("https", 1, 1));
		// Supplies an empty request-parameter map under this parameter name.
		request.getParams().setParameter(
				"com.ibm.team.jfs.request.parameter.map",
				new HashMap<String, String>());
		// The response starts as 200 OK, and the post command is expected to overwrite it. If the
		// command leaves it untouched, the 201 check below treats the 200 as a failure.
		HttpResponse response = new BasicHttpResponse(new ProtocolVersion(
				"https", 1, 1), 200, "OK");
		IInternalHttpServiceExecutionContext executionContext = new InternalHttpExecutionContext(
				Activator.getInstance(), request, response, true);

		RDFWriter rdfWriter = reqModel.getWriter("RDF/XML-ABBREV");
		// The model is serialized to UTF-8 bytes, and the entity length is that byte count, not
		// the character count.
		byte[] modelOut = RDFWriterUtil.serializeModelToUTF8(rdfWriter,
				reqModel, "RDF/XML-ABBREV");
		HttpEntity httpEntity = new InputStreamEntity(
				new ByteArrayInputStream(modelOut), modelOut.length);

		request.setEntity(httpEntity);

		request.addHeader("Content-Type", "application/rdf+xml");

		/**
		 * adding jazz owning context header
		 */
		request.addHeader("net.galbenia.jfs.owning-context",
				migratedData.getProjUrl());

		/**
		 * Adding the ReqPro migration request header
		 */
		request.addHeader("X-com-ibm-rdm-reqpro-migration-request", "true");

		/**
		 * Adding creator header
		 */
		if (creatorUser != null) {
			// The creator is sent as both creator and contributor. The last updater only reaches
			// the result object, not the request.
			request.addHeader("X-Jazz-Creator", creatorUser);
			request.addHeader("X-Jazz-Contributor",
					creatorUser);
		}

		((InternalHttpExecutionContext) executionContext)
				.initializeOwningContext();

		// Create and call the command to post the request.
		IRRSServiceCommand post = RequirementPostRequest.create(
				executionContext, domainService);

		// The command writes its status, headers and body into the response object built above.
		post.call();

		String location = null;
		// On any status other than 201, the response body becomes the exception message, which
		// call() then records as the failure.
		if (response.getStatusLine().getStatusCode() != 201)
			throw new Exception(StreamUtil.inputStreamToString(response
					.getEntity().getContent()));
		location = response.getFirstHeader("Location").getValue();
		result.setUrl(location);

		logger.debug(new StringBuilder("Done migrating requirement: ").append(document.getDocName()).toString());

		// The artifact already exists and the result already has its URL. A bookmark failure
		// therefore returns a result with a URL but with success set to false.
		try {
			BookmarkUtil.createBookmark(location, context, rmFolderUrl,
					Scope.PUBLIC, new ProjectContext(migratedData.getProjUrl()),
					new HashMap<String, String>(), new String[] {});
		} catch (Exception e) {
			logger.debug("Error occurred while adding the requirement to the folder: ");
			throw new TransformationTaskException(
					"Exception occurred while adding the document to folder",
					e);
		}

	}

	/**
	 * A plain map lookup that returns null when the GUID has no entry.
	 */
	private String getRRSUrlForGUID(Map<String, String> requirementGUIDMap,
			String GUID) {
		String url = null;

		url = requirementGUIDMap.get(GUID);

		return url;

	}


}
