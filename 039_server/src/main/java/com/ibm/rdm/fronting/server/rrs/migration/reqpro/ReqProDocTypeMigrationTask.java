/*
 * Turns one ReqPro DocType into a new object type on the server and records where that type was
 * created. call() runs the conversion and turns any exception into a false result after passing it
 * to addException. tranformDocTypeToNewObjectType builds an ObjectType from the DocType's name and
 * description plus attribute URLs read from the shared ReqProProjectMigrationResults. postType
 * then serializes the type as RDF/XML-ABBREV and POSTs it to the Types service. The returned
 * Location is stored in the shared GUID map under the DocType GUID. ReqProDocumentMigrationTask
 * reads that entry, so this task has to finish before the documents of this type are migrated.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.DocType;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjectStructure;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.BaseTransformationTask;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * The Boolean result only reports whether an exception was thrown: a POST that returns a status
 * other than 201 is logged at debug level and still ends in true.
 */
public class ReqProDocTypeMigrationTask extends BaseTransformationTask
		implements Callable<Boolean> {

	protected final IInternalHttpServiceExecutionContext context;
	/**
	 * The MIME type sent with the POST; it has to match the RDF/XML-ABBREV serialization that
	 * postType produces.
	 */
	private static final String type_ContentType = HttpContentTypes.RdfXml.getMimeType();
	protected final DocType docType;
	protected final ProjectStructure projStructure;
	protected final String projLocation;
	/**
	 * Shared with other migration tasks; writes to its GUID map lock on this object.
	 */
	private final ReqProProjectMigrationResults migratedData;
	private static Log logger = LogFactory.getLog(ReqProDocTypeMigrationTask.class);

	public ReqProDocTypeMigrationTask(IInternalHttpServiceExecutionContext context,
			Writer statusWriter, DocType docType,
			ProjectStructure projStructure, ReqProProjectMigrationResults migratedData
			) {
		super(statusWriter);
		this.context = context;
		this.docType = docType;
		this.projStructure = projStructure;
		// The project URL is read once here and later sent as the owning-context header on the
		// POST.
		this.projLocation = migratedData.getProjUrl();
		this.migratedData = migratedData;


	}

	public Boolean call() {
		try {
			tranformDocTypeToNewObjectType();
		} catch (Exception e) {
			logger.debug("Exception occurred while transforming the Requirement type to object type",e);
			// The exception is handed to the base class before returning false, so the caller can
			// report it even though it sees only a Boolean.
			addException(e);
			return false;
		}
		return true;
	}

	private void tranformDocTypeToNewObjectType() throws Exception {
		logger.debug(new StringBuilder("Attempting to transform the DocType to ObjectType for:").append(docType.getName()).toString());
		ObjectType objectType = new ObjectType();
		objectType.setTitle(docType.getName());
		objectType.setDescription(docType.getDesc());
		objectType.setIdentifier("");

		// Regular attributes: title, description, primary text and artifact format, each added as
		// a one-element array.
		objectType.addHasAttributes(new String[] { migratedData.getPredefTypeUrlForTitle() });
		objectType.addHasAttributes(new String[] { migratedData.getPredefTypeUrlForDescription() });
		objectType.addHasAttributes(new String[] { migratedData.getUrlForPrimaryText() });
		objectType.addHasAttributes(new String[] { migratedData.getUrlForArtifactFormatAttrDef() });

		// The default format is the artifact-format type URL plus "#Text"; for example, a type URL
		// ending in "/fmt" gives ".../fmt#Text".
		objectType.setDefaultFormat(new StringBuilder(String.valueOf(migratedData
				.getUrlForArtifactFormatAttrType())).append("#Text").toString());

		// Contributor, creation time, creator, modification time and identifier are registered as
		// system attributes, not regular ones.
		objectType.addHasSystemAttributes(new String[] { migratedData.getUrlForContributor() });
		objectType.addHasSystemAttributes(new String[] { migratedData.getUrlForCreatedOn() });
		objectType.addHasSystemAttributes(new String[] { migratedData.getUrlForCreator() });
		objectType.addHasSystemAttributes(new String[] { migratedData.getUrlForModifiedOn() });
		objectType.addHasSystemAttributes(new String[] { migratedData.getUrlForIdentifier() });
		// The DocType-specific attributes are file extension, default requirement type name, and
		// the default template's name, description and file name.
		objectType.addHasAttributes(new String[] { migratedData.getUrlForDocTypeFileExt() });
		objectType.addHasAttributes(new String[] { migratedData.getUrlForDocTypeDefaultRequirementTypeName() });
		objectType.addHasAttributes(new String[] { migratedData.getUrlForDocTypeDefaultTemplateName() });
		objectType.addHasAttributes(new String[] { migratedData.getUrlForDocTypeDefaultTemplateDescription() });
		objectType.addHasAttributes(new String[] { migratedData.getUrlForDocTypeDefaultTemplateFileName() });

		Model docTypeModel = objectType.getModel();

		if (logger.isInfoEnabled()) {
			sysOutRDF(docTypeModel);
		}
		String location = null;
		// postType runs outside the try block, so if it throws, there is no response to finalize
		// and the exception goes straight to call().
		HttpResponse postTypeResp = postType(docTypeModel);
		try {

			// Only a 201 response is read for its Location header; any other status leaves
			// location null.
			if (HttpStatus.SC_CREATED == postTypeResp.getStatusLine()
					.getStatusCode()) {
				location = postTypeResp.getFirstHeader("Location")
						.getValue();

			}
			else {
				logger.debug(new StringBuilder("Exception occurred while creating the object type for RequisitePro requirement type: ").append(postTypeResp.getStatusLine()).toString());
			}

			// Several tasks can share migratedData, so the put locks on it. Other code must lock
			// the same object to stay consistent with these writes.
			synchronized (this.migratedData) {
				// If the POST did not return 201, the value stored for this GUID is null.
				// ReqProDocumentMigrationTask then finds no type URL and throws for every document
				// of this type.
				migratedData.getReqTypesGuidsMap().put(docType.getGUID(),
						location);
			}
			logger.debug(new StringBuilder("Created the object type for req type").append(location).toString());
		} finally {
			// Releases the response whether the status check succeeded or threw.
			HttpResponseUtil.finalize(postTypeResp);

		}
	}


	/**
	 * Serializes the model and POSTs it through the context's IHttpClientWrapperService, returning
	 * the raw response for the caller to check and finalize.
	 */
	private  HttpResponse postType(Model typeModel)
			throws Exception {
		// The URL is the front-side base URL, a slash, and the Types service name.
		String url = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/")
				.append(RRCConstants.Service.Types.getName()).toString();
		IHttpClientWrapperService httpClient = context
				.getService(IHttpClientWrapperService.class);
		// The writer is requested for RDF/XML-ABBREV, and the same format name is passed to
		// serializeModelToString.
		RDFWriter rdfWriter = typeModel.getWriter("RDF/XML-ABBREV");
		String stringModel = com.ibm.rdm.fronting.server.common.util.RDFWriterUtil
				.serializeModelToString(rdfWriter, typeModel,
						"RDF/XML-ABBREV");
		Map<String, String> headers = new HashMap<String, String>();
		// The owning-context header carries the project URL captured in the constructor.
		headers.put("net.galbenia.jfs.owning-context", projLocation);
		return httpClient.postResource(url,
				stringModel, type_ContentType, null, context.getRequest(),
				headers);
	}


	private void sysOutRDF(Model rdfModel) {
	}

}
