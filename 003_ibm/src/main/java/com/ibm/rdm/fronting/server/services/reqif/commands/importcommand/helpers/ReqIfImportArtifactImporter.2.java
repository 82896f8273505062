package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnauthorizedException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.reqif.classes.BinaryEmbed;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIfPackageUploadPostRequest;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIfZipUtil;
import com.ibm.rdm.fronting.server.services.uid.IReserveURIService;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.WrapperResourceUtil;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReqIfImportArtifactImporter implements IReqIfImportArtifactImporter {

	private final static PerfLog.Logger logger = ReqIfPackage.logger;

	private ReqIfImportCommonData importData;
	
	private ReqIfImportArtifactsCommand importCommand;

	private IRRSResourceMapping packageResourceMapping;
	
	/**
	 * Map to keep track of created or updated wrapped resources. The key is the name of the zipped
	 * attachment (xhtml object data). The value is the ID of the wrapper artifact.
	 * The map is populated by {@link #processExternalAttachmentsFromZip(HashMap, int)}.
	 */
	private final Map<String, String> attachmentsToSpecObIdMap = new HashMap<String, String>();


	/**
	 * Process all external zipped attachments of the package that were referenced by an xhtml
	 * object element with the data attribute set to the zipped filename. If the content type of
	 * the package is not "application/zip", this is a no-op. Zip entries that are not expected
	 * and expected attachments that are missing from the zip are logged.
	 * @param binaryEmbedsToCreate expected attachments, keyed by their zipped filename
	 * @param countToReserve current number of URIs to reserve
	 * @return the updated number of URIs to reserve
	 */
	private int processExternalAttachmentsFromZip(HashMap<String, BinaryEmbed> binaryEmbedsToCreate, int countToReserve) {
		// Nothing to match, or no package resource to read the zip from, so the reservation count
		// passes through unchanged.
		if (binaryEmbedsToCreate.isEmpty() || packageResourceMapping == null) {
			return countToReserve;
		}
		StorageParams params = importCommand.getContext().getStorageParams();
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "processExternalAttachmentsFromZip");
		IServiceResponse response = importCommand.storage.retrieveResource(params.setURI(packageResourceMapping));
		if (perf.isEnabled()) 
			perf.log("GET %s -> %s", packageResourceMapping.getRRSFrontingResourceUrl(), response.getContentType());
		// Only zip packages carry external attachments; for any other content type the count is
		// returned unchanged.
		if (HttpContentTypes.ApplicationZip.matches(response.getContentType())) {
			PerfLog.SimpleProfiling profiler = new PerfLog.SimpleProfiling(logger);
			PerfLog.ProfileCount prfUpdateWrapped = profiler.addProfiler("updateWrapped");
			PerfLog.ProfileCount prfCreateWrapped = profiler.addProfiler("createWrapped");
			PerfLog.ProfileCount prfCreateWrappedStandAlone = profiler.addProfiler("createWrappedStandAlone");
			PerfLog.ProfileCount prfUpdateWrapperArtifactIdMap = profiler.addProfiler("updateWrapperArtifactIdMap");
			InputStream responseStream = (InputStream) response.getAdapter(InputStream.class);
			ReqIfZipUtil.UnzipReqIfAttachments unzipper = new ReqIfZipUtil.UnzipReqIfAttachments(responseStream);
			try {
				List<String> zipOrphans = new ArrayList<String>();
				Set<String> notFound = new HashSet<String>(binaryEmbedsToCreate.keySet());
				int count = 0;
			    ZipEntry entry;
				while ((entry = unzipper.findNext()) != null) {
			    	String name = entry.getName();
					// Zip entries may sit in folders; only the last path segment is matched
					// against the expected attachment names, so two entries with the same file
					// name in different folders both match the same BinaryEmbed.
					int lastIndexOf = name.lastIndexOf('/');
					if (lastIndexOf != -1) {
						name = name.substring(lastIndexOf+1);
					}
					// Progress is logged every 100th entry to keep the perf log small on large
					// packages, e.g. entries 100, 200, 300.
					if (++count % 100 == 0 && perf.isEnabled())
						perf.log("zip[%d] %s %d bytes", count, entry.getName(), entry.getSize());
			    	BinaryEmbed binaryEmbed = binaryEmbedsToCreate.get(name);
			    	if (binaryEmbed == null) {
			    		zipOrphans.add(name);
			    	}
			    	else {
			    		SpecObject originatingSpecObject = importData.getPackage().getSpecObjectByIdentifier(binaryEmbed.getOriginatingSpecObjectRef());
			    		if (originatingSpecObject == null) {
							perf.logWarn(logger, "Skipping external zipped attachment %s as no ID=%s specObject found",
							        name, binaryEmbed.getOriginatingSpecObjectRef());
			    			continue;
			    		}
			    		String wrapperID = null;
			    		// Removed only after the originating spec object is found, so attachments
			    		// skipped for a missing spec object are still reported as not found in the
			    		// zip.
			    		notFound.remove(name);
						if (binaryEmbed.shouldCreateOnlySingleBinaryObject()) {
							if (originatingSpecObject != null) {
								originatingSpecObject.setOriginatingAttachmentName(binaryEmbed.getData());
								try {
									if (originatingSpecObject.isExistingResource()) {
										prfUpdateWrapped.start();
										updateWrappedResource(originatingSpecObject, 
									            originatingSpecObject.getIdentifier(),
												binaryEmbed.getType(),
												binaryEmbed,
												unzipper.unzipCurrentEntry(),
												null,
												null);
										prfUpdateWrapped.addHit();
									} else {
										prfCreateWrapped.start();
										createWrappedResource(originatingSpecObject, originatingSpecObject.getIdentifier(),
												binaryEmbed.getType(),
												binaryEmbed,
												unzipper.unzipCurrentEntry());	
										prfCreateWrapped.addHit();
									}
								} 
								catch (UnauthorizedException e) {
									throw e;
								}
								catch(RRSException e){
									logger.error(e.getMessage(), e);
								}
								catch(Exception e){
									logger.error(e.getMessage(), e);
								}
								
								// Update the attachmentsToSpecObIdMap even if an exception was caught.
								wrapperID = originatingSpecObject.getIdentifier();
								attachmentsToSpecObIdMap.put(name, wrapperID);	
							}							
						} else {
				    // Otherwise the attachment becomes a standalone wrapped resource
							if (!originatingSpecObject.isExistingResource()) {
								prfCreateWrappedStandAlone.start();
								countToReserve = createWrappedResourceForStandaloneAttachment(countToReserve, name,binaryEmbed, originatingSpecObject,
										unzipper.unzipCurrentEntry()  );
								prfCreateWrappedStandAlone.addHit();
							} else {
								// for resources already in RM, update the wrapped resource named by the object's data
								// name if it can be found; otherwise create a standalone one.
								boolean updated = false;
								String existingWrappedResourceId = null;
								if (binaryEmbed.getDataName() != null && binaryEmbed.getDataName().length() > 0) {
									existingWrappedResourceId = binaryEmbed.getDataName();
								}
								byte[] unzipped = null;
								if (existingWrappedResourceId != null) {
									// The ID-to-URI mapping is checked first; the command's lookup
									// by identifier is only a fallback when the ID is not mapped
									// in this import.
									String existingWrappedResourceUri = (String) importData.getIdToURIMapping().get(existingWrappedResourceId);
									if (existingWrappedResourceUri == null) {
										// fall back to looking up the URL for the identifier
										existingWrappedResourceUri = importCommand.getUrlForIdentifier(existingWrappedResourceId);
									}
									if (existingWrappedResourceUri != null) {
										String wrapperURIFromBinaryURI = WrapperResourceUtil.getWrapperURIFromBinaryURI(importCommand.getContext(),
												existingWrappedResourceUri);
										if (wrapperURIFromBinaryURI != null) {
											wrapperID = getIDForUri(wrapperURIFromBinaryURI);
											if (wrapperID != null) {
												try {
													prfUpdateWrapped.start();
													unzipped = unzipper.unzipCurrentEntry();
													updateWrappedResource(null, 
															wrapperID,
															binaryEmbed.getType(),
														binaryEmbed,
														unzipped,
														existingWrappedResourceUri, 
														wrapperURIFromBinaryURI);
													prfUpdateWrapped.addHit(true);
												} catch(Exception e){
													logger.error(e.getMessage(), e);
												}			
												attachmentsToSpecObIdMap.put(name, wrapperID);
												// Set even when the update threw, so a failed update
												// never falls through to creating a second,
												// standalone resource for the same attachment.
												updated = true;
											}
										}
									}
								}
								if (!updated) {
									prfCreateWrappedStandAlone.start();
									countToReserve = createWrappedResourceForStandaloneAttachment(countToReserve, name, binaryEmbed, originatingSpecObject,
											unzipped != null ? unzipped : unzipper.unzipCurrentEntry());
									prfCreateWrappedStandAlone.addHit(true);
								}
							}
						}
						if (wrapperID != null) {
							prfUpdateWrapperArtifactIdMap.start();
							String wrapperResourceUri = importData.getUriForID(wrapperID);
							// The wrapper ID is registered with its URI for both the single-object
							// path and the update path, but the standalone path leaves wrapperID
							// null and is not registered here.
							updateWrapperArtifactIdMap(wrapperID, wrapperResourceUri);
							prfUpdateWrapperArtifactIdMap.addHit();
						}
			    	}
			    }
				// Orphan entries are only informational when every expected attachment was found;
				// they are logged as an error together with a non-empty not-found set.
				if (!zipOrphans.isEmpty() || !notFound.isEmpty()) {
				    StringBuilder sb = new StringBuilder();
					if (!zipOrphans.isEmpty()) {
				        sb.append(String.format("These %d zip entries (external zipped attachments) were not expected amongst %d binaryEmbedsToCreate (%d were found)", 
				                zipOrphans.size(), binaryEmbedsToCreate.size(), binaryEmbedsToCreate.size() - notFound.size()));
				        for (String zipName : zipOrphans) {
					        sb.append("; ").append(zipName);
				        }
					    if (notFound.isEmpty()) {
					        perf.log(sb.toString());
					    }
					    else {
	                        perf.logError(logger, sb.toString());
					    }
				        sb.setLength(0);
					}
					if (!notFound.isEmpty()) {
						sb.append(String.format("%d of %d expected binaryEmbedsToCreate were not found in the zip: ", 
				                notFound.size(), binaryEmbedsToCreate.size()));
					    for (String name : notFound) {
					        sb.append("; ").append(name);
					    }
					    perf.logError(logger, sb.toString());
					}
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			} finally {
				unzipper.close();
				if (perf.isEnabled()) {
					perf.log(profiler.toString());
					perf.log(unzipper.toString());
					perf.endTiming();
				}
			}			
		}
		perf.endTiming();
		return countToReserve;
	}


	/**
	 * Reserve new URIs (if any are needed) and set up bidirectional mappings
	 */
	private void reserveURIs(int countToReserve) {
		IReserveURIService reserveUriService = (IReserveURIService) Activator.getInstance()
				.getService(IReserveURIService.class);
		List<String> reserveURIs = reserveUriService.reserveURIs(countToReserve, RRCConstants.Service.Resources.getFrontingUrl());
		
		ReqIfPackage pkg = importData.getPackage(); 
		Collection<SpecObject> specObjects = pkg.getSpecObjects();
		int specObjectsSize = specObjects.size();
		// A short reservation is only logged; the get calls below can then run past the end of the
		// list and throw IndexOutOfBoundsException.
		if(reserveURIs.size()!=countToReserve) {
			logger.error(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__8, String.valueOf(reserveURIs.size()), String.valueOf(specObjectsSize)));
		}
		// Reserved URIs are handed out in spec object iteration order, one per new spec object
		// that takes a fresh URI; existing resources and bound wrapped resources consume none.
		int reserveIndex=0;
		for(SpecObject specObject : specObjects) {
			if(!specObject.isExistingResource()) {
				String specObjectID = specObject.getIdentifier();
				if(specObject.isShouldReserveUri()) {

					// A new spec object that names a wrapped resource and is not referenced by any
					// specification keeps its originally bound URI instead of a reserved one.
					boolean useOriginalUri = false;
					if (specObject.getExtendedMetadata() != null 
							&& specObject.getExtendedMetadata().getWrappedResourceID() != null 
							&& pkg.findFirstSpecReferencingSpecObject(specObjectID) == null) {
						useOriginalUri = true;
					}
					if (!useOriginalUri) {
						importCommand.updateMappingsForNewResource(specObjectID, reserveURIs.get(reserveIndex),null);						
						reserveIndex++;
					} else {
						// reuse the original URI
						String uri = importData.boundWrappedResourceIdToURIMapping.get(specObjectID);
						importCommand.updateMappingsForNewResource(specObjectID, uri,null);
					}
				}
				else {
					String uri = importData.boundWrappedResourceIdToURIMapping.get(specObjectID);
					if(uri!=null) { // existing resource which has been bound
						importCommand.updateMappingsForNewResource(specObjectID,uri,null);
					}
					else {
						importCommand.updateMappingsForNewResource(specObjectID, reserveURIs.get(reserveIndex),null);						
						reserveIndex++;
					}
				}
			}
		}
	}

	/**
	 * Import is done at the package level; if there is not an existing ReqIF Definition found,
	 * create a new one for this operation.
	 */
	private void createReqIFDefinition() {
		String packageTitle = null;
		String definitionTitle = null;

		ReqIFPackageDescriptor descriptor = null;
		try {
			if (importData.getConfig().getReqifPackageURI() != null) {
				importData.getConfig().setReqifPackageUriToStorageValue();
				StorageParams params1 = importCommand.getContext().getStorageParams();
				Model packageDescriptorModel = (Model)((IStorageService) Activator.getInstance().getService(IStorageService.class)).retrieveResource(
						params1.setURI(importData.getConfig().getReqifPackageURI())).getAdapter(Model.class);
				descriptor = ReqIFPackageDescriptor.initializeFromModel(packageDescriptorModel);
				if (descriptor != null) {
					packageTitle = descriptor.getPackageTitle();
					if (packageTitle != null) {
						// The text after the last dot is dropped from the package title, e.g.
						// "reqs.reqifz" becomes "reqs"; a title without a dot is kept whole.
						int indexOf = packageTitle.lastIndexOf('.');
						if (indexOf != -1) {
							packageTitle = packageTitle.substring(0,indexOf);
						}
					}
				}
			}

		} catch (Exception e) {			
			logger.error(e.getMessage(), e);
		}

		if (descriptor != null) {
			if (descriptor.getReqIFDefinitionID() != null) {
				// check if it exists
				String reqIfDefinitionUri = ReqIfPackageUploadPostRequest.findReqIfDefinitionById(descriptor.getReqIFDefinitionID(), 
						importCommand.getContext().getProjectContext(),importCommand.getContext().getConfiguration(),null);
				// An existing definition is reused only if its ID can still be found in the
				// project; otherwise a new definition is created that keeps the descriptor's ID.
				if (reqIfDefinitionUri!=null) {
					importData.setGeneratedReqifDefinitionUri(descriptor.getReqIFDefinitionUri());
					return;
				} 
			} 
		}

		boolean isMigration = importData.getConfig().isMigrationConfiguration();
		if (packageTitle != null && packageTitle.length() > 0) {
			definitionTitle = NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__11,packageTitle,
					new Date(System.currentTimeMillis()));
		} else if (isMigration) {
			definitionTitle = NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__12a, new Date(System.currentTimeMillis()));
		} else {
			definitionTitle = NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__12, new Date(System.currentTimeMillis()));
		}
		importData.setDefinition(new ReqIFDefinition());
		if (descriptor != null && descriptor.getReqIFDefinitionID() != null) {
			importData.getDefinition().setIdentifier(descriptor.getReqIFDefinitionID());
		}
		importData.getDefinition().setDepthOfRelatedArtifactsToInclude(2);
		if (isMigration) {
			importData.getDefinition().setDescription(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__12a, new Date(System.currentTimeMillis())));
		} else {
			importData.getDefinition().setDescription(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand__12, new Date(System.currentTimeMillis())));
		}
		importData.getDefinition().setTitle(definitionTitle);
		importData.getDefinition().setPreserveReqIFIdentifiers(true);
		importData.getDefinition().setIsMigration(isMigration);
		importData.getDefinition().setIncludeFolders(true);
		importData.getDefinition().setIncludeLinks(true);				
		importData.getDefinition().setIncludeTags(true);
		
		// DOORS imports leave wrapper resources out of the definition.
		if(importData.isDOORS()) {
			importData.getDefinition().setIncludeWrapperResources(false);
		}
		
	}

	
	/**
	 * Is the given SpecObjectValue a primary text attribute?
	 * @param sov
	 * @return true if it is primary text attribute (nativeText) otherwise false
	 */
	private boolean isPrimaryTextAttr(SpecObjectValue sov) {
		switch(sov.isPrimaryTextAttr()) {
		case TRUE:
			return true;
		case FALSE:
			return false;
		// The result is computed once from the type reference and cached on the value, so later
		// calls return TRUE or FALSE directly.
		default:
			String tref = sov.getTypeRef();
			boolean isPrimaryTextAttr = (tref != null && importData.primaryTextAttDefUri.equals(importData.getUriForID(tref)));
			sov.setIsPrimaryTextAttr(isPrimaryTextAttr);
			return isPrimaryTextAttr;
		}
	}
		
	/**
	 * @param sov
	 * @return true if this SpecObjectValue represents a wrapped resource object, otherwise, false.
	 */
	private boolean isWrappedResource(SpecObjectValue sov) {
		switch(sov.isWrappedResource()) {
		case TRUE:
			return true;
		case FALSE:
			return false;		
		// Unknown state: the XHTML is parsed once and the result cached on the value.
		default:
			boolean isWrappedResource = isWrappedResource(sov.getValue());
			sov.setIsWrappedResource(isWrappedResource);
			return isWrappedResource;
		}
	}	
	
	private boolean isWrappedResource(String xhtmlblock) {
		
		// TODO: this is too heavy-handed. We should use a sax parser
		// and leave as soon as we find any object tags. This will spare us
		// from parsing a large document via DOM.
		Document parse = getXmlDocument(xhtmlblock,null,null);
		
		if (parse != null) {
			NodeList objectTags = XPathParser.findNodes("//object", parse);
			if (objectTags.getLength() > 0)
				return true;
		}		
		return false;
	}

	/**
	 * Returns null when the block cannot be parsed; a warning is logged only when a spec object is
	 * given, so the check that is only looking for object tags fails silently.
	 */
	private Document getXmlDocument(String xhtmlblock, SpecObject specOb,
			SpecObjectValue specObjectValue) {
		Document parse = null;
		try {
			parse = XMLUtil.parse(new StringReader(xhtmlblock), false);
		} catch (Exception e) {			
			String id = "";
			String valRef = "";
			if ( specOb != null && specObjectValue != null )	{
				id = specOb.getIdentifier();
				valRef = specObjectValue.getTypeRef();
			}			
			if (specOb != null) logger.warn(NLS.bind("Could not process XHTMLblock in SpecObject {0} for attribute {1}", 
					id, valRef));
		}
		return parse;
	}
	
	/**
	 * @param xhtmlblock - This string is the xhtml string representation of 
	 * the SpecObjectValue's Value string which may represent plain text,
	 * xhtml markup text, or wrapped resource objects and attachments
	 *  
	 * @return a list of BinaryEmbed objects found in the xhtml block 
	 */
	private List<BinaryEmbed> getBinaryEmbedsFromXHTMLBlock(String xhtmlblock, 
			boolean shouldMarkAsSingleWrappedResource, String nonPrimarTextAttributeRef, SpecObject specOb, SpecObjectValue specObjectValue ) {
		
		// Starts from the caller's hint; the checks below can only confirm or override it.
		boolean textContainsOnlySingleBinaryObject = shouldMarkAsSingleWrappedResource; 

		ArrayList<BinaryEmbed> binaryEmbeds = new ArrayList<BinaryEmbed>();
		Document parse = getXmlDocument(xhtmlblock,specOb,specObjectValue);
		
		if (parse != null) {
			
			// if we have anything other than whitespace in the text (ignoring whitespace)
			// then this is *not* a single wrapped resource
			
			// only the first node is checked
			NodeList childNodes = parse.getChildNodes();
			// Only the text of the first top-level node is checked; any non-whitespace text there
			// means the value is not a single binary object.
			if (childNodes.getLength() > 0) {
				String textContent = parse.getChildNodes().item(0).getTextContent();
				if (textContent.length() > 0) {
					textContent = textContent.trim();
					if (textContent.length() > 0)
						textContainsOnlySingleBinaryObject = false; // regardless of parse constraints, this is no single binary object
				}
			}
				
			NodeList objectTags = XPathParser.findNodes("//object", parse);
							
			if (objectTags.getLength() > 0) {				
				
				// Any object tag marks the value as a wrapped resource, and this overrides a
				// cached FALSE.
				if(specObjectValue.isWrappedResource() != SpecObjectValue.TriStateBoolean.TRUE)
					specObjectValue.setIsWrappedResource(true);
				
				// more than one object is never a single binary object
				
				if (objectTags.getLength() > 1) {
					textContainsOnlySingleBinaryObject = false; // clearly this is no single binary object
				} else if (objectTags.getLength() == 1) { 
					// at this point we have exactly one object
					
					NamedNodeMap attributes = objectTags.item(0).getAttributes();
					Node node = attributes.getNamedItem("data");
					if (node != null) {
						String dataNode = node.getNodeValue();
						// A data attribute that is present but has a null value counts the same as
						// having no data attribute.
						if (dataNode == null) {
							textContainsOnlySingleBinaryObject = true;
						}
					} else { 						
						// we have an object with no data -> single binary wrapped resource
						textContainsOnlySingleBinaryObject = true;
					}
				}
				

				// One BinaryEmbed is created per object tag, and all of them share the same
				// single-object flag and non-primary attribute reference.
				for (int i = 0; i < objectTags.getLength(); i++) {
					
					String data = null;
					String type = null;
					String content = null;
					
					NamedNodeMap attributes = objectTags.item(i).getAttributes();
					Node node = attributes.getNamedItem("data");
					if (node != null) {
						data = node.getNodeValue();
					}
					node = attributes.getNamedItem("type");
					if (node != null) {
						type = node.getNodeValue();						
					}
					content = objectTags.item(i).getTextContent(); 

					BinaryEmbed binary = new BinaryEmbed(data,type,content,importData.isDOORS());
					binary.setTextContainsOnlySingleBinaryObject( textContainsOnlySingleBinaryObject );
					binary.setNonPrimaryTextAtt( nonPrimarTextAttributeRef );
					binaryEmbeds.add(binary);
				}
				
				return binaryEmbeds; // there must be at least one object section			
			}
		} 
		
		// there was no parse tree or no objects found if we get here
		return binaryEmbeds; 
	}

}
