package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;
import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.util.RDFUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.reqif.classes.BinaryEmbed;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstants;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.WrapperResourceUtil;
import com.ibm.team.repository.common.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings({ "nls" })
public class ReqIfImportArtifactImporter implements IReqIfImportArtifactImporter {

	private ReqIfImportCommonData importData;
	private ReqIfImportArtifactsCommand importCommand;

	private static final PerfLog.Logger logger = ReqIfPackage.logger;

	private final Map<String,String> attachmentsToSpecObIdMap = new HashMap<String,String>();
	private final Map<String,String> wrapperIdToArtifactIdMap = new HashMap<String,String>();
	private final Map<String,String> boundWrappedResourceIdToBinaryWrappedURIMapping = new HashMap<String,String>();

	/**
	 * auxiliary method used to create wrapped resources for attachment
	 * 
	 * @param resourceCount
	 * @param name
	 * @param binaryEmbed
	 * @param originatingSpecObject
	 * @param bytesToHandle
	 * @return the resource count, incremented for the new spec object
	 */
	private int createWrappedResourceForStandaloneAttachment(int resourceCount, String name, BinaryEmbed binaryEmbed, 
            SpecObject originatingSpecObject, byte[] bytesToHandle) {
		// The derived spec object is a copy of the originating one with a fresh identifier, so the
		// attachment becomes its own artifact and the original keeps its identity.
		SpecObject specOb = new SpecObject(originatingSpecObject);
		specOb.setOriginatingAttachmentName(binaryEmbed.getData());
		specOb.setOriginatingIdentifier(originatingSpecObject.getIdentifier());
		String originatingSpecObjectID = originatingSpecObject.getIdentifier();
		String newSpecObjectID = ReqIfImportUtilities.generateAlternateId();
		specOb.setIdentifier(newSpecObjectID);
		// Only the first primary text value is dropped, so the derived artifact does not repeat
		// the originating artifact's text.
		for (Iterator<SpecObjectValue> it = specOb.getSpecObjectValues().iterator(); it.hasNext();) {
			SpecObjectValue value = it.next();
			if (isPrimaryTextAttr(value)) {
				it.remove();
				break;
			}
		}
		// A failure to create the wrapped resource is only logged; the derived spec object is
		// still registered and counted below.
		try {
			createWrappedResource(specOb, specOb.getIdentifier(), binaryEmbed.getType(), binaryEmbed, bytesToHandle);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		attachmentsToSpecObIdMap.put(name, specOb.getIdentifier());
		SpecObjectExtension extendedMetadata = specOb.getOrCreateExtendedMetadata();
		extendedMetadata.setHeading(false);
		extendedMetadata.setIsDerived(true);
		importData.getPackage().addSpecObject(specOb);
		// Cleared after the object is added to the package, so no URI is reserved for it.
		specOb.setShouldReserveUri(false);
		resourceCount++;
		// A mapping for the originating identifier must already exist when a non-primary text
		// attribute is present; a null mapping here would throw.
		if (binaryEmbed.getNonPrimaryTextAtt() != null && binaryEmbed.getNonPrimaryTextAtt().length() > 0) {
			MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(originatingSpecObjectID);
			List<String> simplifiedAttributes = mappedValueForID.getSimplifiedAttributes();
			if (simplifiedAttributes == null) {
				simplifiedAttributes = new ArrayList<String>();
				mappedValueForID.setSimplifiedAttributes(simplifiedAttributes);
			}
			// The check looks for the attribute name, but the list stores the primary URI, so this
			// guard only prevents duplicates when the two strings match. Unresolved attributes are
			// skipped.
			if (!simplifiedAttributes.contains(binaryEmbed.getNonPrimaryTextAtt())) {
				String primaryUriForID = importData.getIdMappingForImport().getPrimaryUriForID(binaryEmbed.getNonPrimaryTextAtt());
				if (primaryUriForID != null) {
					simplifiedAttributes.add(primaryUriForID);
				}
			}
		}
		return resourceCount;
	}

	/**
	 * create a wrapped resource that will then be bound / associated to an REQIF artifact
	 * 
	 * @param specOb
	 * @param identifier
	 * @param type
	 * @param binaryEmbed
	 * @param bytesToHandle
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 * @throws IOException
	 */
	private void createWrappedResource(SpecObject specOb, String identifier, String type, BinaryEmbed binaryEmbed, byte[] bytesToHandle)
			throws UnsupportedEncodingException, Exception, IOException {
		
		// Runs before the Base64 fallback below, so content decoded from the embed's text is never
		// wrapped in the RTF header and footer here; only bytes passed in by the caller can be.
		bytesToHandle = updateContentForOLEWrappedResource(binaryEmbed, bytesToHandle);

		String content = binaryEmbed.getContent();
		// The embedded Base64 text is used only when no bytes were supplied; bytes from the caller
		// always win. Newlines are removed before decoding.
		if (content != null && content.length() > 0 && (bytesToHandle == null || bytesToHandle.length == 0)) {
			content = content.replace("\n", "");
			bytesToHandle = Base64.decode(content.getBytes("UTF-8"));
		}
		String contentType = binaryEmbed.getType();
		if (contentType == null || contentType.length() == 0) {
			contentType = type;
		}
		// OLE objects, RTF and images record their original content type on the mapping before it
		// is rewritten, so the source type is kept even though the stored type changes. Everything
		// else in this branch that is not an image, including a null type, is stored as RTF.
		if (contentType == null || contentType.contains("application/oleobject") || contentType.contains("text/rtf")
				|| contentType.contains("image/")) {
			MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(identifier);
			if (mappedValueForID != null) {
				mappedValueForID.setOriginalContentType(contentType);
			}
			if (contentType == null || !contentType.contains("image")) {
				contentType = HttpContentTypes.TextRTF.getMimeType();
			} else {
				// Image types not listed here keep the type string they arrived with.
				switch (contentType) {
				case "image/jpeg":
					contentType = HttpContentTypes.JPEG.getMimeType();
					break;
				case "image/bmp":
					contentType = HttpContentTypes.BMP.getMimeType();
					break;
				case "image/pict":
					contentType = HttpContentTypes.PICT.getMimeType();
					break;
				case "image/gif":
					contentType = HttpContentTypes.GIF.getMimeType();
					break;
				case "image/x-emf":
					contentType = HttpContentTypes.EMF.getMimeType();
					break;
				case "image/png":
					contentType = HttpContentTypes.PNG.getMimeType();
					break;
				case "image/x-icon":
					contentType = HttpContentTypes.ICO.getMimeType();
					break;
				}
			}
		}

		String typeref = null;
		String typeUrl = null;
		typeref = specOb.getTypeRef();
		typeUrl = importData.getUriForID(typeref);

		try {
			String title = importData.getPackage().getSpecObjectTitle(specOb);

			if (title != null) {
				// Strips markup tags from the title, so that "<b>Req</b> 1" becomes "Req 1".
				title = title.replaceAll("\\" + "<[^>]*>", "");
			}
			String postUri = null;
			IServiceResponse internallyPostReturnResponse = internallyPostBinaryWrappedReturnResponse(bytesToHandle, importData.getProjectUri(), contentType,
					RRCConstants.Service.WrappedResources, importCommand.getContext(), typeUrl, title);

			postUri = internallyPostReturnResponse.getURI();
			String baseUri = RequestUtils.getBaseUri(postUri, false);

			// Only the base URI is recorded, with any query part removed, so later lookups key on
			// the plain resource URI.
			importData.boundWrappedResourceIdToURIMapping.put(identifier, baseUri);
			updateWrapperArtifactIdMap(identifier, baseUri);
			// if we're importing an artifact via a migration zip, then existing folders can be used
			// if there is a user defined folder for the wrapped resource then re-map it here
			if (importData.getConfig().isMigrationConfiguration()) {
				try {
					Optional<String> assetFolderIdentifier = importData.getPackage()
							.getAssetFolderForWrappedResource(specOb.getOriginatingAttachmentName(),
									RRMType.WellKnownAttributeDefinition.PrimaryText.getResource().toString());
					if (assetFolderIdentifier.isPresent()) {
						String parentFolderUri = (String) importData.getIdToURIMapping().get(assetFolderIdentifier.get());
						specOb.setParentFolderUri(parentFolderUri);
					}
				} catch (Exception e) {
					logger.warn(NLS.bind("Failed to find parent folder URI for wrapped resource", e.getMessage()));
				}
			}
			// add the new wrapped resource additional folders from import configuration
			addToFolder(specOb.getIdentifier(), baseUri);
			String wrappedResURL = WrapperResourceUtil.getWrappedResourceURIFromModel(baseUri,
					(Model) internallyPostReturnResponse.getAdapter(Model.class));

			if (wrappedResURL != null) {
				// migration imports need the wrapped resource URL to carry a query part
				if (importData.getConfig().isMigrationConfiguration()) {
					wrappedResURL = checkUrlForQuery(wrappedResURL);
				}
				boundWrappedResourceIdToBinaryWrappedURIMapping.put(identifier, wrappedResURL);
				// handle case where we're copying/overwriting to where the original resource
				// id may not have been provided

				String specOBWrappedResID = null;
				if (specOb.getExtendedMetadata() != null) {
					specOBWrappedResID = specOb.getExtendedMetadata().getWrappedResourceID();
				}
				// An existing wrapped resource ID is kept. Otherwise the embed's data name is
				// tried, but it is rejected if it is already mapped to a URI, so two resources
				// never share it; if it is rejected, a generated ID is used.
				if (specOBWrappedResID == null) {
					if (binaryEmbed.getDataName() != null && binaryEmbed.getDataName().length() > 0) {
						specOBWrappedResID = binaryEmbed.getDataName();
						if (importData.getIdToURIMapping().containsKey(specOBWrappedResID)) {
							specOBWrappedResID = null;
						}
					}
					if (specOBWrappedResID == null || specOBWrappedResID.length() == 0) {
						specOBWrappedResID = ReqIfImportUtilities.generateAlternateId();
					}
					SpecObjectExtension extendedMetadata = specOb.getOrCreateExtendedMetadata();
					extendedMetadata.setWrappedResourceID(specOBWrappedResID);
				}

				importCommand.updateMappingsForNewResource(specOBWrappedResID, wrappedResURL, null);
			} else {
				// server error
				logger.error(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_15);
				// This assumes the extended metadata exists; if the spec object has none, reading
				// the wrapped resource ID throws.
				importCommand.addErrorStatus(
						RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_30, null,
						new String[] { "Type", "WrappedResource Identifier" },
						new String[] { "Artifacts", specOb.getExtendedMetadata().getWrappedResourceID() },
						importCommand.specObjectStatus);
			}
		} catch (RRSException e) {
			String errorMsg = e.getErrorCode() + "";
			if (e.getLocalizedMessage() != null) {
				errorMsg += " " + e.getLocalizedMessage();
			}
			
			logger.error(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_15);
			importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_30
					+ " " + errorMsg, null, new String[] { "Type", "WrappedResource Identifier" },
					new String[] { "Artifacts", specOb.getExtendedMetadata().getWrappedResourceID() },
					importCommand.specObjectStatus);
		}
	}

	private String checkUrlForQuery(String url) {
		if (url.indexOf("?") == -1) {
			String queryString = "?";
			url = url + queryString;
		}
		return url;
	}

	/**
	 * update bound wrapped resource
	 * 
	 * @param specOb
	 * @param identifier
	 * @param type
	 * @param binaryEmbed
	 * @param bytesToHandle
	 * @param wrappedResURL
	 * @param baseUri
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 * @throws IOException
	 */
	private void updateWrappedResource(SpecObject specOb, String identifier, String type, BinaryEmbed binaryEmbed,
			byte[] bytesToHandle, String wrappedResURL, String baseUri)
			throws UnsupportedEncodingException, Exception, IOException {
		bytesToHandle = updateContentForOLEWrappedResource(binaryEmbed, bytesToHandle);
		String content = binaryEmbed.getContent();
		// Unlike creation, the Base64 text is chosen here based on whether the embed's data name
		// is empty, not on whether bytes were passed in.
		if (content != null && content.length() > 0
				&& (binaryEmbed.getData() == null || binaryEmbed.getData().length() == 0)) {
			content = content.replace("\n", "");
			bytesToHandle = Base64.decode(content.getBytes("UTF-8"));
		}
		boolean shouldUpdate = false;

		// If the caller gave no URL, the wrapped resource is found through the spec object's
		// mapping or its wrapper model.
		if (wrappedResURL == null && specOb != null) {
			wrappedResURL = getWrappedResourceUri(specOb);
		}
		if (wrappedResURL != null) {

			if (specOb != null) {

				SpecObjectExtension extendedMetadata = specOb.getOrCreateExtendedMetadata();
				if (extendedMetadata.getWrappedResourceID() == null) {

					String specOBWrappedResID = getIDForUri(wrappedResURL);
					extendedMetadata.setWrappedResourceID(specOBWrappedResID);
				}
			}
			if (baseUri == null) {
				baseUri = importData.getIdMappingForImport().getPrimaryUriForID(identifier);
			}
			importData.boundWrappedResourceIdToURIMapping.put(identifier, baseUri);
			boundWrappedResourceIdToBinaryWrappedURIMapping.put(identifier, wrappedResURL);
			importData.existingWrapperResourcesList.add(identifier);
			// If the resource ID is unmapped, the copy in the import is treated as newer and is
			// always written. Otherwise it is written only when the stored bytes hash differently.
			if (getIDForUri(wrappedResURL) != null && importCommand.isUnmapped(getIDForUri(wrappedResURL))) {
				// the wrapped resource in the zip is newer
				importCommand.debugRemappingResource(wrappedResURL);
				shouldUpdate = true;
			} else {
				// compare the checksum
				try {
					InputStream binary = (InputStream) IStorageService.RETRIEVE
							.create(importCommand.getContext().getOauthStorageParams().setURI(wrappedResURL)
									.setConfigurationUri(importCommand.getContext().getConfiguration()))
							.execute().getAdapter(InputStream.class);
					String existingResourceChksum = ReqIfImportUtilities.hash(StreamUtil.toBytes(binary));
					String currentResourceChksum = ReqIfImportUtilities.hash(bytesToHandle);
					// A null hash for the stored copy means no update. A failure to retrieve it is
					// ignored, which also means no update.
					if (existingResourceChksum != null && !existingResourceChksum.equals(currentResourceChksum)) {
						shouldUpdate = true;
					}
				} catch (RRSException e) {
				}
			}
		}
		if (shouldUpdate) {
			String contentType = binaryEmbed.getType();
			if (contentType == null || contentType.length() == 0) {
				contentType = type;
			}
			// On update, OLE content and a missing type are stored as octet streams, not as RTF as
			// on creation.
			if (contentType == null || contentType.contains("application/oleobject")) {
				contentType = HttpContentTypes.ApplicationOctet.getMimeType();
			}
			try {
				internallyPutWrappedResource(bytesToHandle, wrappedResURL, importData.getProjectUri(), contentType,
						RRCConstants.Service.WrappedResources, importCommand.getContext());
				// ensure that the updates are placed into the necessary folders
				if (importCommand.isUnmapped(getIDForUri(wrappedResURL))) {
					addToFolder(specOb.getIdentifier(), wrappedResURL);
				}
			} catch (RRSException e) {
				String errorMsg = e.getErrorCode() + "";
				if (e.getLocalizedMessage() != null) {
					errorMsg += " " + e.getLocalizedMessage();
				}
				logger.error(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePostRequest_15);
				importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_30
						+ " " + errorMsg, null, new String[] { "Type", "WrappedResource Identifier" },
						new String[] { "Artifacts", specOb.getExtendedMetadata().getWrappedResourceID() },
						importCommand.specObjectStatus);
			}
		}
	}

	private byte[] updateContentForOLEWrappedResource(BinaryEmbed binaryEmbed, byte[] bytesToHandle) {
		// The RTF wrapping is applied once per embed; the flag stops a second call from wrapping
		// it twice. A null byte array here would throw.
		if (binaryEmbed.getData() != null && binaryEmbed.getData().endsWith(".ole")
				&& !binaryEmbed.getContentChangedToRTF()) {
			// The array is sized as header plus payload plus footer; for example, lengths 10, 100
			// and 2 give 112 bytes, filled in that order.
			byte[] newContentBytes = new byte[ReqIfImportConstants.RTF_HEADER.length + bytesToHandle.length
					+ ReqIfImportConstants.RTF_FOOTER.length];
			int offset = 0;
			int len = ReqIfImportConstants.RTF_HEADER.length;
			System.arraycopy(ReqIfImportConstants.RTF_HEADER, 0, newContentBytes, offset, len);
			offset += len;
			len = bytesToHandle.length;
			System.arraycopy(bytesToHandle, 0, newContentBytes, offset, len);
			offset += len;
			System.arraycopy(ReqIfImportConstants.RTF_FOOTER, 0, newContentBytes, offset,
					ReqIfImportConstants.RTF_FOOTER.length);
			bytesToHandle = newContentBytes;
			binaryEmbed.setContentChangedToRTF(true);
			return bytesToHandle;
		}
		return bytesToHandle;
	}

	/**
	 * update the map of wrapper resource ids to wrapper artifact ids
	 * 
	 * @param wrapperID
	 * @param wrapperResourceURL
	 */
	private void updateWrapperArtifactIdMap(String wrapperID, String wrapperResourceURL) {
		try {
			Model model = (Model) IStorageService.RETRIEVE
					.create(importCommand.getContext().getOauthStorageParams().setURI(wrapperResourceURL)
							.setConfigurationUri(importCommand.getContext().getConfiguration()))
					.execute().getAdapter(Model.class);
			// Only the first dc:identifier value is used. A resource with no identifier, or one
			// that fails to retrieve, leaves the map unchanged.
			List<String> values = RDFUtil.getValues(model, DCTerms.identifier);
			if (!values.isEmpty()) {
				String artifactId = values.get(0);
				wrapperIdToArtifactIdMap.put(wrapperID, artifactId);
			}
		} catch (RRSException e) {
			// do nothing - no action required
		}
	}

	private String getWrappedResourceUri(SpecObject specOb) throws Exception, IOException {
		// get the wrapper resource uri, then the wrapped resource id from the spec obj extension
		String primaryUriForID = importData.getIdMappingForImport().getPrimaryUriForID(specOb.getIdentifier());
		String wrappedResourceUri = null;
		// A mapped wrapped resource ID is preferred; only when it gives no URI is the wrapper
		// fetched and its model read.
		if (specOb.getExtendedMetadata() != null && specOb.getExtendedMetadata().getWrappedResourceID() != null) {
			String wrappedResourceId = specOb.getExtendedMetadata().getWrappedResourceID();
			if (wrappedResourceId != null) {
				wrappedResourceUri = importData.getIdMappingForImport().getPrimaryUriForID(wrappedResourceId);
			}
		}
		if (wrappedResourceUri == null) {
			try {
				Model model = (Model) IStorageService.RETRIEVE
						.create(importCommand.getContext().getOauthStorageParams().setURI(primaryUriForID)
								.setConfigurationUri(importCommand.getContext().getConfiguration()))
						.execute().getAdapter(Model.class);
				wrappedResourceUri = WrapperResourceUtil.getWrappedResourceURIFromModel(primaryUriForID, model);
			} catch (RRSException e) {
				logger.error(
						RRSNLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_64, new Object[] { wrappedResourceUri }),
						e);
			}
		}
		return wrappedResourceUri;
	}

	/**
	 * post binary content as a new wrapped resource and return the response
	 * 
	 * @param bytesToHandle
	 * @param projectUri
	 * @param contentType
	 * @param wrappedResources
	 * @param context
	 * @param typeUrl
	 * @param title
	 * @throws UnsupportedEncodingException
	 * @throws Exception
	 * @throws RRSException
	 */
	private IServiceResponse internallyPostBinaryWrappedReturnResponse(byte[] bytesToHandle, String projectUri,
			String contentType, com.ibm.rdm.fronting.server.services.RRCConstants.Service wrappedResources,
			InternalHttpExecutionContext context, String typeUrl, String title)
			throws UnsupportedEncodingException, Exception {
		// Without a content type the binary is posted as RDF/XML.
		if (contentType == null) {
			contentType = HttpContentTypes.RdfXml.getMimeType();
		}

		ArtifactParams params = (ArtifactParams) context.getRestParams().init(new ArtifactParams());
		params.setBinaryData(new ByteArrayInputStream(bytesToHandle))
				.setURI(wrappedResources.getServiceURI().getRRSFrontingResourceUrl())
				.setContentType(contentType)
				.setProjectContext(projectUri);

		/*
		 * The MD5 checksum of binary content will differ from the previous checksum if
		 * the existing binary content is replaced with a new file with the same name.
		 * The Format validator should ignored for the binary content.
		 */
		params.setArtifactFormatValidationEnabled(false);

		params.setChangeSet(importCommand.activeChangeSet);
		params.setConfigurationUri(importCommand.getContext().getConfiguration());
		if (typeUrl != null) {
			params.setWrapperArtifactTypeUrl(typeUrl);
		}
		if (title != null) {
			params.setWrapperArtifactTitle(title);
		}
		IServiceRequest create = IArtifactService.CREATE.create(params);
		IServiceResponse response = create.execute();
		String uuidStr = null;
		if (response.getProperty("uid") != null) {
			uuidStr = response.getProperty("uid").toString();
		}

		String locationUrl = response.getURI();
		// The UID is stored under the trimmed base URI, so URIs with query parts map to the same
		// entry.
		if (locationUrl != null) {
			// Trimming the url before adding into idToResourceURIMapping to avoid
			// invalid uuid from locationUrl
			locationUrl = RequestUtils.getBaseUri(locationUrl, false);
			if (uuidStr != null)
				importData.getIdToResourceURIMapping().put(locationUrl, new BigInteger(uuidStr));
		}

		return response;
	}

}
