package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLinks;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry.BINDING_TYPE;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.importapi.ImportAPIHeader;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.RrsXhtmlProcessor;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.rrs.links.internal.ILinkModelBuilder;
import com.ibm.rdm.fronting.server.rrs.links.internal.LinkModelBuilder;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.ResourceDelta;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand.MigrationResource;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand.MigrationResource.Action;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor.MakeCommentOperation;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor.ModelCreateOperation;
import com.ibm.rdm.fronting.server.rrs.migration.command.IDeltaOperationExecutor.ModelUpdateOperation;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand.AttributeGroupMappingAccessor.AttributeGroup;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand.RrcMigrationResource;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.BaseResourceXMLFilter.CommentInfo;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.BaseResourceXMLFilter.LinkInfo;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.AttributeQName;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.BaseLinkInfo;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.OslcLinkInfo;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.RequirementQName;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.TermAndProject;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.TermQName;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.TypeMapping;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.WellKnownLinkTypeTypedLinkInfo;
import com.ibm.rdm.fronting.server.rrs.templates.IArtifactTemplateHelper;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.team.jfs.app.migration.IDataMigrationTransformer.RevisionInfo;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamResult;

import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class BaseRRC20ResourceMigrationHandler {

	// a stream starting with these 4 zero bytes is treated as empty content
	static final byte[] emptySig = new byte[4];
	protected final RRC20toRRS30MigrationDelegate owningDelegate;
	protected final ILinkModelBuilder linkModelBuilder;
	
	public BaseRRC20ResourceMigrationHandler(RRC20toRRS30MigrationDelegate owningDelegate) {
		this.owningDelegate = owningDelegate;
		String linkServiceUrl = owningDelegate.config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Links.getName();
		this.linkModelBuilder = new LinkModelBuilder(linkServiceUrl);
	}

	private static final String UNABLE_TO_VALIDATE = "Error running validation on migrated content.";
	private static final String VALIDATION_ERRORS_FOUND = "Migration of content was unsuccessful: {0}"; //$NON-NLS-1$

    private static Map<String, Map<String, String>> ResourceUriToFirstRevisionAttributes = Collections.synchronizedMap(new HashMap<String, Map<String, String>>());
	
	/**
	 * Returns <code>true</code> if a given stream should be processed by the migration filters,
	 * which is only the case for XML content of an expected content type.
	 * Non-XML streams that start with an empty signature have their revision attributes
	 * recorded so that the content can be duplicated onto that revision later.
	 * 
	 * @param inputStream
	 * @param migrationResource
	 * @return <code>true</code> if a given stream should be processed, otherwise <code>false</code> 
	 * @throws Exception
	 */
	private boolean shouldProcessResourceStream(PushbackInputStream inputStream, MigrationResource migrationResource) throws Exception {

		// look up the content type, if it is not on our list of expected content
		// types, don't process the resource
		String format = migrationResource.getDescribeEntry("format").getValue();
		HttpContentTypes type = HttpContentTypes.findByMimeTypeLiteral(format);
		// The lookup may return null for an unknown format. In that case the membership test is
		// false and the stream is left untouched.
		if (!RRC20toRRS30MigrationDelegate.MIME_TYPE_MAPPING.keySet().contains(type)) {
			return false;
		}

		// xml content is processed
		boolean isXml = RRC20toRRS30MigrationDelegate.isXmlStream(inputStream);
		if (isXml) {
			return true;
		}

		// Not xml, peek at the first bytes without consuming them
		byte[] bytes = new byte[4];
		// A single read may return fewer than four bytes. The unread puts back all four array
		// slots, so the stream is left starting with the bytes read plus zero padding when the
		// stream was shorter.
		inputStream.read(bytes);
		// Pushing the bytes back is required so the transformation or the unchanged pass-through
		// still sees the stream from its first byte.
		inputStream.unread(bytes);

		// This compares against four zero bytes, so the check fires only when every byte read, and
		// every unfilled slot, is zero.
		if (Arrays.equals(emptySig, bytes)) {
			// Stream contains only 0x00's. Keep track of the revision attributes
			// so the content can be duplicated onto this revision later.
			Map<String, String> revisionAttrs = new HashMap<String, String>();
			revisionAttrs.put(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName(), migrationResource.getDescribeEntry(DC.creator.getLocalName()).getValue());
			revisionAttrs.put(ImportAPIHeader.X_JAZZ_CURRENT.getHeaderName(), migrationResource.getDescribeEntry("isCurrent").getValue());
			revisionAttrs.put("Name", migrationResource.resourceId);
			revisionAttrs.put("Content-Type", migrationResource.getDescribeEntry("format").getValue());
			if (migrationResource.getProjectTypeSystem() != null) {
				String projectUrl = migrationResource.getProjectTypeSystem().getProjectUrl();				
				if (projectUrl != null) {
					revisionAttrs.put("X-Jazz-Owning-Context", projectUrl);
				}
			}
			revisionAttrs.put(ImportAPIHeader.X_JAZZ_ARCHIVED.getHeaderName(), migrationResource.getDescribeEntry("isArchived").getValue());
			revisionAttrs.put(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName(), migrationResource.getDescribeEntry(DC.contributor.getLocalName()).getValue());
			revisionAttrs.put(ImportAPIHeader.X_JAZZ_MODIFIED.getHeaderName(), migrationResource.getDescribeEntry(DCTerms.modified.getLocalName()).getValue());
			revisionAttrs.put("X-Jazz-Revision", migrationResource.revision);
			
			// The map is static and keyed only by resource URI, so the entry survives across
			// handler instances until a later revision of the same resource with processable
			// content consumes and removes it.
			ResourceUriToFirstRevisionAttributes.put(migrationResource.resourceUri, revisionAttrs);
			return false;
		}
		
		// Non-XML content that does not start with the empty signature is passed through unchanged
		// by the caller.
		return false;
		
	}
	
	public void processResourceStream(PushbackInputStream inputStream,
			MigrationResource migrationResource) {
		
		try {
			// check to see if the resource is an external artifact
			// if so, we don't need to process the stream
			boolean externalArtifact = isExternalArtifact(migrationResource);
			if (externalArtifact) {
				// if this external artifact has a type system, track its binary content
				if (migrationResource.getProjectTypeSystem() != null) {		
					String projectUrl = migrationResource.getProjectTypeSystem().getProjectUrl();
					if (projectUrl != null) {
						// Get size from describes if present
						long streamSize = 0L;
						// With a known length the original stream is handed on unread. Otherwise
						// it is fully buffered, so the length can be taken from the array and the
						// buffered copy replaces the consumed original.
						InputStream encapsulatedStream = inputStream;
						DescribeEntry sizeEntry = migrationResource.getDescribeEntry("contentLength");
						if (sizeEntry != null) {
							// The described content length must be a decimal long; a non-numeric
							// value throws and ends in the generic failure handling below.
							streamSize = Long.valueOf(sizeEntry.getValue()); 
						} else {
							// Convert inputstream to byte array now in order to get size.
							// This will also be used as input to Import later.
							// Pull size from array after the conversion.
							byte[] bytes = StreamUtil.toBytes(inputStream);
							encapsulatedStream = new ByteArrayInputStream(bytes);
							streamSize = bytes.length;
						}
						// track this binary content, and mark the resource as needing to be moved
						// after the migration of artifacts is done
						owningDelegate.binaryResourceMimeTypeAccessor.addMigrationResourcePendingMove(migrationResource, encapsulatedStream);
					}
				} else {
					// no type system, so the resource is marked for deferred deletion
					migrationResource.setAction(Action.DEFERRED_DELETE);
					return;
				}
				return;
			}
			
			boolean shouldProcess = shouldProcessResourceStream(inputStream, migrationResource);
			if(shouldProcess) {
				// 	construct a pipeline of transformer filters to
				// process the RRM2.0 content. Feed the input stream into
				// and and this will eventually write into the output
				// stream, which will act as the resource stream in the
				// component's data store. It may end up getting redirected
				// to a different resource, but that shouldn't matter for
				// our purpose here
				StringWriter transformed = new StringWriter();
				StreamResult result = new StreamResult(transformed);
				boolean graphicalArtifact = isGraphicalArtifact(migrationResource);
				// The base filter is created first and then wrapped. Term/text and XHTML filters
				// are layered only around non-graphical content, so the outermost filter is the
				// one that receives the SAX events.
				IResourceMigrationFilter filter = new BaseResourceXMLFilter(owningDelegate.createMigrationPipeline(migrationResource));
				String format = migrationResource.describedMap.get("format").getValue();
				
				boolean isTerm = HttpContentTypes.RRCTerm.getMimeType().equals(format);
				boolean isGlossary = HttpContentTypes.RRCGlossary.getMimeType().equals(format);
				HttpContentTypes contentType = HttpContentTypes.findByMimeTypeLiteral(format);
				boolean isRrc2TextType = 
					owningDelegate.transformationConfiguration.getRrcTextTypes().contains(contentType);
				// Is this a text hosted resource?
				if (!graphicalArtifact) {
					// If so, wrap it with the term or text filter
					if (isTerm) { 
						filter = new TermResourceXMLFilter(filter);
					} else {
						filter = new TextResourceXMLFilter(filter);
					}
					// XHTML filters only apply to text resources
					filter = owningDelegate.addXhtmlFilters(filter);
				}
				owningDelegate.doSAXTransformation(filter, inputStream, result, true);
				MigrationArtifact artifact = filter.getMigrationArtifact();
				
				// look up the content type, if it is not known
				// don't add type information
				HttpContentTypes type = HttpContentTypes.findByMimeTypeLiteral(format);
				if (type != null) {
					TypeMapping typeMapping = RRC20toRRS30MigrationDelegate.MIME_TYPE_MAPPING.get(type);
					String fallbackAttributeGroupUrl = 
						isTerm ? 
								// add the glossary namespace if importing a term
								RRC20toRRS30MigrationCommand.FALLBACK_OBJECT_TYPE + RRC20toRRS30MigrationCommand.TERM_OBJECT_TYPE 
								: RRC20toRRS30MigrationCommand.FALLBACK_OBJECT_TYPE + typeMapping.artifactFormat.getName();
					
					// Grab the process type, if it exists, and is 'collaboration', then we want to
					// import the resource as a B2B Business Process Diagram. 
					DescribeEntry processType = migrationResource.getDescribeEntry("processType");
					// The collaboration process type overrides the mime-based mapping, so the
					// artifact format and mime type set below come from the B2B diagram mapping
					// instead.
					if(processType != null && "collaboration".equals(processType.getValue())) {
						typeMapping = TypeMapping.B2B_PROCESS_DIAGRAM_ARTIFACT;
					}
					
					if (typeMapping != null) {

						// set the artifact format on the artifact
						Resource formatResource = migrationResource.getProjectTypeSystem().getWellKnownArtifactFormat(typeMapping.artifactFormat, owningDelegate.httpContext);
						if (formatResource != null) {
							artifact.addAttrVal(new Attribute(migrationResource.getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, owningDelegate.httpContext).getURI(), formatResource.getURI(), Attribute.Type.RESOURCE));
						}
						
						// add the attribute group value for the artifact type
						Resource artifactType = null;
						
						
						DescribeEntry attributeGroupNamespaceEntry = 
							migrationResource.describedMap.get(AttributeQName.ATTRIBUTE_GROUP.toString());
						
						// Without an attribute group entry, only a content-typed group can be
						// added. If addRccContentType yields an empty string, the fallback group
						// is used so getArtifactType never receives an empty literal.
						if(attributeGroupNamespaceEntry == null) { 
							
							String attributeGroupNamespacesLiteral = fallbackAttributeGroupUrl;
							
							if ((isRrc2TextType || graphicalArtifact) && 
								(owningDelegate.transformationConfiguration.isAllRrcTextTypesEnabled() 
								|| owningDelegate.transformationConfiguration.getEnabledRrcTextTypes().contains(contentType))) {
								attributeGroupNamespacesLiteral = addRccContentType(migrationResource, contentType, "", typeMapping);
								// Ensure that the url determined is valid. Otherwise just fallback.
								if ("".equals(attributeGroupNamespacesLiteral)) {
									attributeGroupNamespacesLiteral = fallbackAttributeGroupUrl;
								}
							}
							artifactType = getArtifactType(migrationResource, attributeGroupNamespacesLiteral, isTerm);
						}
						else {
							String attributeGroupNamespacesLiteral = attributeGroupNamespaceEntry.getValue();
							if (isTerm) {
								// For terms, the term fallback group is put in front of the
								// described groups, e.g. "F+T" and "g1,g2" become "F+T,g1,g2".
								attributeGroupNamespacesLiteral = fallbackAttributeGroupUrl + ',' + attributeGroupNamespacesLiteral;
							}
							if ((isRrc2TextType || graphicalArtifact) && (owningDelegate.transformationConfiguration.isAllRrcTextTypesEnabled() 
								|| owningDelegate.transformationConfiguration.getEnabledRrcTextTypes().contains(contentType)) &&
								!owningDelegate.transformationConfiguration.isOnlyWhenNoAttributeGroups())
								{
								attributeGroupNamespacesLiteral = addRccContentType(migrationResource, contentType, attributeGroupNamespacesLiteral, typeMapping);
							}
							artifactType = getArtifactType(migrationResource, attributeGroupNamespacesLiteral, isTerm);
							if(artifactType != null) {
								// The set records every attribute definition given an explicit
								// value, so the mandatory-default pass below does not add a second
								// value for the same definition.
								Set<String> addedAttributeDefinitionUrls = new HashSet<String>();
								// get attributes from each DescribeEntry in the describedMap
								Iterator<DescribeEntry> describeEntries = migrationResource.describedMap.values().iterator();
								while(describeEntries.hasNext()) {
								  DescribeEntry entry = describeEntries.next();
								  if(RRC20toRRS30MigrationDelegate.ATTRIBUTE_VALUE.equals(entry.getNamespace())) {
                                    Resource attributeDefinition = owningDelegate.attributeGroupMappingAccessor.getAttributeResource(migrationResource.getProjectTypeSystem(), entry.getName());
                                    // An unmapped attribute is noted as a delta and skipped, not
                                    // treated as a failure.
                                    if (attributeDefinition == null) {
                                    	// Assure that we note broken attribute group configs
                                    	migrationResource.addThisDelta(ResourceDelta.attributeMappingNotFound, entry.getName());
                                    } else {
                                    	addedAttributeDefinitionUrls.add(attributeDefinition.getURI());
	                                    if(entry.getValue() != null) {
	                                        Attribute attributeValue = owningDelegate.attributeGroupMappingAccessor.createAttributeValue(migrationResource, entry.getName(), entry.getValue());
	                                        if (attributeValue != null) {
	                                          artifact.addAttrVal(attributeValue);
	                                        }
	                                    }
                                    }
								  }
								}
								
								// Add mandatory attributes with a default value that were not set above
								for (Resource attr : owningDelegate.attributeGroupMappingAccessor
										.getAttributeResources(attributeGroupNamespaceEntry.getValue(), 
					                		migrationResource.getProjectTypeSystem().getProjectUrl())) {
									// If not already added, and is mandatory,
									if (!addedAttributeDefinitionUrls.contains(attr.getURI()) && 
										Boolean.TRUE.toString().equals(attr.getProperty(RRMType.mandatory).getLiteral().getValue()) &&
										attr.hasProperty(RRMType.defaultValue)) {
										// add the mandatory ones with their default value. Note this in the delta though
										migrationResource.addThisDelta(ResourceDelta.defaultAttributeMappingAdded, attr.getURI());
										
										String defaultVal = attr.getProperty(RRMType.defaultValue).getLiteral().toString();
										Attribute attributeValue = null;
										// A failure creating one default value only skips that
										// attribute; the revision is still migrated.
										try {
											attributeValue = owningDelegate.attributeGroupMappingAccessor.createAttributeValue(migrationResource, attr, defaultVal);
										} catch (Exception ex) {
											try {
												String text = NLS.bind("Non-fatal exception occurred while adding mandatory, default attribute to historical revision. The attribute {0} will not be added.", new String[] { attr.getURI() }); //$NON-NLS-1$
												LogFactory.getLog(
													RRC20toRRS30MigrationDelegate.class)
														.warn(text, ex); 
											} catch (Exception e) {
												// ignore failures while logging
											}
										}
										if (attributeValue != null) {
											artifact.addAttrVal(attributeValue);
										}
									}
								}

							}
							else {
								// We could not find a mapping for the attribute group, so note it in the delta and use the
								// fall back group for import. 
								migrationResource.addThisDelta(ResourceDelta.attributeGroupMappingNotFound, attributeGroupNamespacesLiteral);

								// When no type matches the described groups, the fallback group is
								// used alone and the unmatched literal is kept in the delta.
								attributeGroupNamespacesLiteral = fallbackAttributeGroupUrl;
								
								artifactType = getArtifactType(migrationResource, attributeGroupNamespacesLiteral, isTerm);																				
							}
						}
						
						if (artifactType != null) {
							artifact.addOfType(artifactType.getURI());
						}
						
						// update the format on the describe entry to the mapped mime type
						migrationResource.addDescribeEntry(BINDING_TYPE.LITERAL, null,
								"format", typeMapping.mimeType.getMimeType(), null);
					}
				}

				String transformedStr = transformed.toString();
				
				if (graphicalArtifact) {
					// Graphical content is stored whole under the rrcContent property and is
					// neither validated nor given primary text.
					artifact.addLiteral(new MigrationArtifact.Literal(rrcContent.getURI(), transformedStr));
				} else {
					// check the transformed string for content
					// if it has content, continue
					// if not, add the empty RMXHTML literal and continue
					Resource primaryTextResource = migrationResource.getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText, owningDelegate.httpContext);
					// Empty transformed text still gets the empty RMXHTML literal as primary text,
					// so every text artifact carries that attribute.
					if (transformedStr.length() == 0) {
						artifact.addAttrVal(new Attribute(primaryTextResource.getURI(), RRMType.EMPTY_RMXHTML_LITERAL.getValue().toString(), Attribute.Type.LITERAL));
						
						// add contained artifact relationships to the glossary if there is no description
						if (isGlossary) {
							ArrayList<TermAndProject> glossaryTerms = owningDelegate.glossaryToTermMapping.get(migrationResource.resourceId);
							if (glossaryTerms != null) {
								for (int pos = 0; pos < glossaryTerms.size(); pos++) {
									TermAndProject termAndProject = glossaryTerms.get(pos);
									String thisProjectUrl = migrationResource.getResourceContext();
									// A term is contained only when both project URLs are known
									// and equal. A missing project URL on either side counts as
									// another project and produces a delta.
									if (thisProjectUrl != null && termAndProject.projectUrl != null && termAndProject.projectUrl.equals(thisProjectUrl)) {
										artifact.addContainedArtifact(termAndProject.termUrl);
									} else {
										// Indicate to the user that the term is defined in a different project
										// and hence cannot be added as a containing element.
										migrationResource.addThisDelta(ResourceDelta.termDefinedInOtherProject, termAndProject.termUrl);
									}
								} // for each glossary term of the RRC200 glossary 
							} // glossary to term mapping exists
						} // is glossary
					} else {
						
						// Undo a double escape of the non-breaking space entity
						transformedStr = transformedStr.replaceAll("&amp;amp;#160;", "&#160;");
						// run a validation on the transformed content
						String validationErrors = validateResourceTransform(transformedStr, owningDelegate.httpContext, owningDelegate.xhtmlProcessor, migrationResource.resourceUri);

						// if the transform was good
						// set everything on the resource as is
						// otherwise, try the last resort transform
						if(validationErrors == null) {
							artifact.addAttrVal(new Attribute(primaryTextResource.getURI(), transformedStr, Attribute.Type.LITERAL));
						} else {
							// if the transform failed, attempt a last resort transform
							String lastResortTransformedStr = runLastResortTransform(transformedStr, migrationResource);
							// sometimes the last resort transform yields invalid results as well.
							// run a validation on that result as well
							lastResortTransformedStr = lastResortTransformedStr.replaceAll("&amp;amp;#160;", "&#160;");
							String lastResortValidationErrors = validateResourceTransform(lastResortTransformedStr, owningDelegate.httpContext, owningDelegate.xhtmlProcessor, migrationResource.resourceUri);
							
							if(lastResortValidationErrors == null) {
	  							// If last resort succeeded, then use its transform output
								artifact.addAttrVal(new Attribute(primaryTextResource.getURI(), lastResortTransformedStr, Attribute.Type.LITERAL));
							} else {
								// If the last resort failed, store the error message as the content
								// and mark the transform as failed
								artifact.addAttrVal(new Attribute(primaryTextResource.getURI(), NLS.bind(VALIDATION_ERRORS_FOUND, new String[] { validationErrors }), Attribute.Type.LITERAL));
								migrationResource.addThisDelta(ResourceDelta.resourceXhtmlTransformationFailed);
								migrationResource.setTransformSuccess(false);
							}
							// The last resort flag and delta are recorded whether or not the last
							// resort output validated.
							migrationResource.setLastResortTransformerUsed();
							migrationResource.addThisDelta(ResourceDelta.resourceLastResortTransformerUsed);
							
							// provide some context for the failure: escape the
							// transformed contents and add them to the validation message
							String escapedErrorContent = XMLUtil.escapeStringForXML(transformedStr);
							
							StringBuilder sb = new StringBuilder();
							sb.append(NLS.bind(VALIDATION_ERRORS_FOUND, new String[] { validationErrors }));
							sb.append("\n");
							sb.append("  Transformed XML:");
							sb.append("  \n");
							sb.append(escapedErrorContent);							

							// The message includes the escaped first-pass output so the failing
							// XML can be inspected with the errors.
							migrationResource.setValidationErrorMessage(sb.toString());
						}
					}
				}
				
				Model model = artifact.getModel();

				// Special handling for assembling the RRS30 artifact template
				if(isArtifactTemplate(migrationResource)) {
					
					Model templateModel = artifact.getModel();
					Model templateGraphModel = createTemplateGraphModel(migrationResource);

					IArtifactTemplateHelper artifactTemplateHelper = owningDelegate.httpContext.getService(IArtifactTemplateHelper.class);

					// Add the properties from the artifact to the template
					Resource templateResource = templateGraphModel.listResourcesWithProperty(RDF.type, RRS30.ArtifactTemplateGraphClass).nextResource();
					artifactTemplateHelper.addResourceToTemplate(owningDelegate.httpContext, templateResource, "", migrationResource.getProjectTypeSystem(), templateModel);
					
					// Now denormalize the template
					owningDelegate.attributeDenormalizerHelper.denormalize(owningDelegate.httpContext, templateGraphModel, false);

					// Use the template graph as the replacement content
					setReplacementObject(templateGraphModel, migrationResource);
					
					
				}
				else {
					// denormalize the final model before persisting it
					owningDelegate.attributeDenormalizerHelper.denormalize(owningDelegate.httpContext, model, false);				
					
					// Add Delta for Write to External Terms
					if (isTerm) {
						generateExternalTermResourceDelta((RrcMigrationResource) migrationResource, model);
					}

					setReplacementObject(model, migrationResource);
				}


				// A recorded entry means an earlier revision of this resource had empty content.
				// This revision's final model is duplicated onto that revision, and the entry is
				// then removed so the duplication happens only once.
				Map<String, String> revisionAttrs = ResourceUriToFirstRevisionAttributes.get(migrationResource.resourceUri);
				if (revisionAttrs != null) { // an earlier revision had empty content
					// Duplicate this content onto that revision using its recorded attributes
					IDeltaOperationExecutor.IModelMaker modelMaker = new IDeltaOperationExecutor.IModelMaker() {
						// The anonymous maker captures the final model (the template graph is not
						// used here even for templates), so the duplicated revision receives the
						// artifact model as it stood after denormalization.
						public Model makeModel() throws Exception { return model; }
					};
					
					((RrcMigrationResource) migrationResource).addDeltaOperation(new IDeltaOperationExecutor.ModelDuplicateContentOperation(RRCConstants.Service.Resources, modelMaker, revisionAttrs));
					// Removed only after the duplicate operation is queued, so a failure before
					// this point leaves the entry for a later revision.
					ResourceUriToFirstRevisionAttributes.remove(migrationResource.resourceUri);
				}
				
				if (shouldCreateLinks(migrationResource)) {
					
					// generate a link delta operation for each identified link URL in the 2.0 content
					List<LinkInfo> artifactLinks = null;
					try {
						// Pull the links off the xml filter
						artifactLinks = (List<LinkInfo>) filter.getProperty("http://www.ibm.com/xmlns/rdm/migration/properties/artifactLinks");
						
						LinkInfo baseLink = null;
						LinkInfo managedRequiremenet = null;
						
						// A null link list would throw here; only the SAX property exceptions are
						// caught.
						for (LinkInfo linkInfo : artifactLinks) {
							if ("base:link".equals(linkInfo.linkQName)) {
								baseLink = linkInfo;
							}
							else if(RequirementQName.MANAGED_REQUIREMENT.equals(linkInfo.linkQName)) {
								managedRequiremenet = linkInfo;
							}
						}
						// If there is a managed requirement link, drop the base link from the list.
						if (managedRequiremenet != null) {
							// The managed requirement link replaces the base link. If several base
							// links exist, only the last one seen is removed.
							artifactLinks.remove(baseLink);
						}
					} catch (SAXNotRecognizedException e) {
						// ignore here, since will have already created a specific error in the filter for this property
					} catch (SAXNotSupportedException e) {
						// ignore here, since will have already created a specific error in the filter for this property
					}
				
					if (artifactLinks != null) {
						generateLinkDeltas((RrcMigrationResource) migrationResource, artifactLinks);
					}
				}
				
				// Add the comments if there are any
				List<CommentInfo> comments = null;
				try {
					// Pull the comments off the xml filter
					comments = (List<CommentInfo>) filter.getProperty("http://www.ibm.com/xmlns/rdm/migration/properties/migrationComments");
				} catch (SAXNotRecognizedException e) {
					// ignore here, since will have already created a specific error in the filter for this property
				} catch (SAXNotSupportedException e) {
					// ignore here, since will have already created a specific error in the filter for this property
				}
			
				if (comments != null) {
					generateCommentDeltas((RrcMigrationResource) migrationResource, comments);
				}
			
				
			} else {
				// If we didn't process the stream, return the original stream
				// so no changes are made to the original resource
				migrationResource.setReplacementObject(inputStream);
			}
		} catch (Exception e) {
			// Any failure marks the resource as failed with an empty error detail and is rethrown,
			// so the caller stops processing this resource.
			StringBuilder sb = new StringBuilder();
			sb.append(NLS.bind(VALIDATION_ERRORS_FOUND, "")); //$NON-NLS-1$
			migrationResource.setValidationErrorMessage(sb.toString());
			migrationResource.addThisDelta(ResourceDelta.resourceXhtmlTransformationFailed);
			migrationResource.setTransformSuccess(false);

			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Adds a content typed attribute group to the attribute group literal of a migratable resource,
	 * creating the object type and its mapping if needed.
	 * 
	 * @param migrationResource
	 * @param contentType
	 * @param attributeGroupNamespacesLiteral
	 * @param typeMapping
	 * @return the updated attribute group literal
	 * @throws Exception
	 */
	private String addRccContentType(
			MigrationResource migrationResource, 
			HttpContentTypes contentType,
			String attributeGroupNamespacesLiteral,
			TypeMapping typeMapping) throws Exception {
		String dcTitle = "";
		if (HttpContentTypes.RRCActor == contentType) {
			dcTitle = Messages.RRC20toRRS30MigrationCommand_ActorObjectTypeTitle;
		} else if (HttpContentTypes.RRCUseCase == contentType) {
			dcTitle = Messages.RRC20toRRS30MigrationCommand_UseCaseObjectTypeTitle;
		} else if (HttpContentTypes.RRCRequirement == contentType) {
			dcTitle = Messages.RRC20toRRS30MigrationCommand_RequirementObjectTypeTitle;
		} else if (HttpContentTypes.RRCRichText == contentType) {
			dcTitle = Messages.RRC20toRRS30MigrationCommand_RichTextObjectTypeTitle;
		} else if (HttpContentTypes.RRCUseCaseDiagram == contentType) {
			dcTitle = Messages.RRC20toRRS30MigrationCommand_UseCaseDiagramObjectTypeTitle;
		} else if (HttpContentTypes.RRCPart == contentType) {
			dcTitle = Messages.RRC20toRRS30MigrationCommand_PartObjectTypeTitle;
		} else if (HttpContentTypes.RRCSketch == contentType) {
			dcTitle = Messages.RRC20toRRS30MigrationCommand_SketchObjectTypeTitle;
		} else if (HttpContentTypes.RRCScreenFlow == contentType) {
			dcTitle = Messages.RRC20toRRS30MigrationCommand_ScreenFlowObjectTypeTitle;
		} else if (HttpContentTypes.RRCStoryboard == contentType) {	
			dcTitle = Messages.RRC20toRRS30MigrationCommand_StoryboardObjectTypeTitle;
		} else if (HttpContentTypes.RRCSimpleFlowDiagram == contentType) {	
			dcTitle = Messages.RRC20toRRS30MigrationCommand_SimpleFlowObjectTypeTitle;
		} else if (HttpContentTypes.RRCBusinessProcessDiagram == contentType) {	
			dcTitle = Messages.RRC20toRRS30MigrationCommand_BusinessProcessObjectTypeTitle;
		} else {
			// Unlisted content types use the enum constant name as the object type title.
			dcTitle = contentType.name();
		}
		
		// The shared static emptySig array serves as a process-wide lock, so only one thread at a
		// time looks up, creates and records the per-project object type and attribute group
		// mapping. Without it, two resources of the same content type could each find no type and
		// both create one.
		synchronized(emptySig) {
			// Fetch the attribute group with this title for the project, if it exists
			AttributeGroup attributeGroup = 
				owningDelegate.attributeGroupMappingAccessor.findAttributeGroup(migrationResource.getProjectTypeSystem().getProjectUrl(), dcTitle);
			// Fetch the type resource created for this content type in the project, if it exists
			Resource resource =
				owningDelegate.attributeGroupMappingAccessor.findRRC2TypeResource(migrationResource.getProjectTypeSystem().getProjectUrl(), contentType);
			
			boolean objectTypeExists = attributeGroup != null;
			boolean objectTypeCreatedDuringUpgrade = resource != null;
			
			
			
			if (objectTypeExists && objectTypeCreatedDuringUpgrade) {
				// The type and group already exist from this upgrade; the group is only added when
				// the literal does not yet contain its URL.
				if (!attributeGroupNamespacesLiteral.contains(attributeGroup.getAttributeGroupUrl())) {
					AttributeGroup attributeGroupForUrl = 
						owningDelegate.attributeGroupMappingAccessor.
												findAttributeGroup(migrationResource.getProjectTypeSystem().getProjectUrl(), 
												dcTitle);
					attributeGroupNamespacesLiteral = makeAttributeGroupNamespaceLiteral(
						attributeGroupForUrl.getAttributeGroupUrl(), 
						attributeGroupNamespacesLiteral);
				}
			} else if (!objectTypeCreatedDuringUpgrade) {
				// Create a new object type for the migrated content and add its attribute group
				if (attributeGroup == null || !attributeGroupNamespacesLiteral.contains(attributeGroup.getAttributeGroupUrl())) {
					String artifactTypeUri = 
						owningDelegate.attributeGroupMappingAccessor.makeRRC2ATypeObjectType(
							migrationResource.getProjectTypeSystem(), 
							contentType,
							dcTitle,
							typeMapping.artifactFormat);
					// Store the created artifact type against the project.
					owningDelegate.attributeGroupMappingAccessor
						.addRRC2TypeResource(migrationResource.getProjectTypeSystem().getProjectUrl(), 
							contentType, 
							artifactTypeUri);
					
					// The group URL is the prefix plus the title with every non-alphanumeric
					// removed, e.g. "Use Case" gives "...RRC2_UseCase".
					String attributeGroupUrl = "http://com.ibm.rdm.attribute.group.RRC2_" + dcTitle.replaceAll("[^A-Za-z0-9]", "");
					owningDelegate.attributeGroupMappingAccessor.
						addTypeMapping(migrationResource.getProjectTypeSystem().getProjectUrl(), 
							attributeGroupUrl, 
							artifactTypeUri, 
							dcTitle);
					
					attributeGroupNamespacesLiteral = 
						makeAttributeGroupNamespaceLiteral(attributeGroupUrl, attributeGroupNamespacesLiteral);
				}
			} else if (objectTypeCreatedDuringUpgrade) {
				// Retrieve the attribute group mapping for the title
				AttributeGroup attributeGroupForUrl = 
					owningDelegate.attributeGroupMappingAccessor.
											findAttributeGroup(migrationResource.getProjectTypeSystem().getProjectUrl(), 
											dcTitle);
				attributeGroupNamespacesLiteral = 
					makeAttributeGroupNamespaceLiteral(
						attributeGroupForUrl.getAttributeGroupUrl(), 
						attributeGroupNamespacesLiteral);
			}
		}
		return attributeGroupNamespacesLiteral;
	}

	/**
	 * Prepends the attribute group url to the literal if the literal does not already contain it;
	 * otherwise returns an empty string.
	 * 
	 * @param attributeGroupUrl
	 * @param attributeGroupNamespacesLiteral
	 * @return
	 */
	private String makeAttributeGroupNamespaceLiteral(String attributeGroupUrl, String attributeGroupNamespacesLiteral) {
		StringBuilder namespace = new StringBuilder();
		
		// This is a substring test, so a URL that is a prefix of a listed one also counts as
		// present and yields the empty string.
		if(!attributeGroupNamespacesLiteral.contains(attributeGroupUrl)) {
			namespace.append(attributeGroupUrl);
			if(!"".equals(attributeGroupNamespacesLiteral)) {
				namespace.append(",");
				namespace.append(attributeGroupNamespacesLiteral);				
			}
		}
		// Returns "" when the URL is already present. Callers replace their literal with this
		// result, which is why the empty case falls back in processResourceStream.
		return namespace.toString();
	}
	
	/**
	 * Validates an xhtml field (doesn't have to be xhtml, just any input that is XML).
	 * 
	 * @param transformed - a MigrationResource's attribute that
	 * has been processed by some filter and is to be integrated into RRS.
	 * @param httpContext the current ServiceExecution context
	 * @param processor which retains the schema
	 * 
	 * @return <code>null</code> if valid, otherwise the escaped validation error messages
	 */
	@SuppressWarnings("unchecked")		
	public static String validateResourceTransform(
		String transformed, 
		IInternalHttpServiceExecutionContext httpContext, 
		RrsXhtmlProcessor processor,
		String baseResourceUrl) {

		try {
			InputStream is = new ByteArrayInputStream(transformed.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
			processor.processRequest(is, baseResourceUrl);
			// The processor's error list is read after processing, so it must reflect only this
			// request.
			if (processor.getErrors().size() == 0) {
				return null;
			}else{
				String errorMessages = "";
				for (int i = 0; i < processor.getErrors().size(); i++){
					String escapedError = XMLUtil.escapeStringForXML(processor.getErrors().get(i).getMessage());
					// Errors are numbered from zero, e.g. "\nError 0: msg\nError 1: msg".
					String errorDelimeter = "\nError " + Integer.toString(i) + ": ";
					errorMessages = errorMessages + errorDelimeter + escapedError;  
				}
				return errorMessages;
			}
		} catch (Exception e) {
			// Any exception during validation returns a fixed message rather than null, so the
			// content is treated as invalid.
			return UNABLE_TO_VALIDATE;
		}
	}

	/**
	 * Performs a resource transform using the "last resort" transformer
	 * 
	 * @param input the field input
	 * @return the last resort output
	 */
	public String runLastResortTransform(String input, MigrationResource migrationResource) throws Exception {
		InputStream is = new ByteArrayInputStream(input.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
		IResourceMigrationFilter lastResortFilter = new LastResortXhtmlXMLFilter(owningDelegate.createMigrationPipeline(migrationResource));
		StringWriter lastResortWriter = new StringWriter();
		StreamResult lastResortResult = new StreamResult(lastResortWriter);
		owningDelegate.doSAXTransformation(lastResortFilter, is, lastResortResult, true);
		return lastResortWriter.toString();
	}
	
	private void setReplacementObject(Model model,
			MigrationResource migrationResource) {
		
		try {
			// create a Jena RDFWriter and serialize the model to that doing
			// best effort to keep everything that we can
			RDFWriter rdfWriter = model.getWriter("RDF/XML-ABBREV");
			rdfWriter.setProperty("showXmlDeclaration", true);
			// Bad URIs are allowed so that migrated content with malformed references is still
			// serialized rather than failing.
			rdfWriter.setProperty("allowBadURIs", "true");
			rdfWriter.setProperty("relativeURIs", "");
			// Serializing against the front-side location makes URIs relative to the resource's
			// future URL.
			String stringModel = RDFWriterUtil.serializeModelToString(rdfWriter, model, getFrontSideLocation(migrationResource.resourceUri));
			byte[] bytes = stringModel.getBytes(CharSet.Utf8.getJavaCanonicalForm());
			// set the new object on the describedResource to replace the
			// streamed resource.
			migrationResource.setReplacementObject(new ByteArrayInputStream(bytes), bytes.length);
			migrationResource.setAction(Action.UPDATE);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Model createTemplateGraphModel(MigrationResource migrationResource) {
		
		// Create a new template graph in RRS
		com.hp.hpl.jena.rdf.model.Model templateGraphModel = RRS30.createModel();													
		
		// Define the relationship to source artifact, and add the properties
		com.hp.hpl.jena.rdf.model.Resource templateResource = templateGraphModel.createResource("");		
		templateResource.addProperty(RDF.type, RRS30.ArtifactTemplateGraphClass);
		templateResource.addProperty(DCTerms.source, templateGraphModel.createResource(migrationResource.resourceUri));
		// A title describe entry is required; only the description may be absent and then defaults
		// to "".
		templateResource.addLiteral(DCTerms.title, migrationResource.describedMap.get(DCTerms.title.getLocalName()).getValue());
		String description = migrationResource.describedMap.get(DCTerms.description.getLocalName()) == null ? "" : migrationResource.describedMap.get(DCTerms.description.getLocalName()).getValue();
		templateResource.addLiteral(DCTerms.description,	description );
		
		return templateGraphModel;
	}

	private Resource getArtifactType(MigrationResource migrationResource, String attributeGroupNamespacesLiteral, boolean isTerm) throws Exception {
		// The literal is a comma-separated list of attribute group URLs, e.g. "a,b" gives
		// ["a","b"].
		String[] attributeGroupNamespaces = attributeGroupNamespacesLiteral.split(",");
		
		return 
			isTerm ?
				// get the term type
				owningDelegate.attributeGroupMappingAccessor.getTermTypeResource(migrationResource.getProjectTypeSystem(), attributeGroupNamespaces)
				:
				// Get the artifact type
				owningDelegate.attributeGroupMappingAccessor.getTypeResource(migrationResource.getProjectTypeSystem(), attributeGroupNamespaces);
		
	}

	public void processWrapperResourceStream(InputStream inputStream,
			MigrationResource migrationResource) {
		try {
			// 	construct a pipeline of transformer filters to
			// process the RRM2.0 content. Feed the input stream into
			// and and this will eventually write into the output
			// stream, which will act as the resource stream in the
			// component's data store. It may end up getting redirected
			// to a different resource, but that shouldn't matter for
			// our purpose here
			StringWriter transformed = new StringWriter();
			StreamResult result = new StreamResult(transformed);
			IResourceMigrationFilter filter = new BaseResourceXMLFilter(owningDelegate.createMigrationPipeline(migrationResource));

			// find the corresponding binary revision info for the wrapper describes resource
			boolean correspondingBinaryData = owningDelegate.binaryResourceMimeTypeAccessor.isCorrespondingBinaryRevisionInfo(migrationResource);
			// A wrapper without matching binary content is deleted later along with its bookmark,
			// and no model is produced.
			if (!correspondingBinaryData) {
				// no matching binary content, mark the wrapper for deletion
				migrationResource.setAction(Action.DEFERRED_DELETE);
				owningDelegate.bookmarksPendingDeleteAccessor.addBookmarkToDelete(migrationResource);
				migrationResource.addThisDelta(ResourceDelta.noMatchingBinaryContent);
				return;
			}
			// The existence check passed, so a null here is an inconsistent state and aborts this
			// resource.
			RevisionInfo binaryInfo = owningDelegate.binaryResourceMimeTypeAccessor.getMatchingBinaryRevisionInfo(migrationResource, true);
			if (binaryInfo == null) {
				throw new IllegalStateException(NLS.bind("Could not retrieve binary revision for wrapper resource {0}.", new String[] { migrationResource.resourceUri }));
			}
			
			filter = new WrapperResourceFilter(filter, binaryInfo);
			// Wrapper streams are transformed with the last flag false, unlike artifact content.
			owningDelegate.doSAXTransformation(filter, inputStream, result, false);
			MigrationArtifact migrationArtifact = filter.getMigrationArtifact();
			Model model = migrationArtifact.getModel();
			
			// denormalize the final model before persisting it
			owningDelegate.attributeDenormalizerHelper.denormalize(owningDelegate.httpContext, model, false);
		
			// track the binary content and send it to the migration data store when the migration
			// of artifacts is complete
			owningDelegate.binaryResourceMimeTypeAccessor.addMigrationResourcePendingMove(migrationResource, model);

			if (shouldCreateLinks(migrationResource)) {
				// generate a link delta operation for each identified link URL in the 2.0 content
				List<LinkInfo> artifactLinks = null;
				try {
					artifactLinks = (List<LinkInfo>) filter.getProperty("http://www.ibm.com/xmlns/rdm/migration/properties/artifactLinks");
				} catch (SAXNotRecognizedException e) {
					// ignore here, since will have already created a specific error in the filter for this property
				} catch (SAXNotSupportedException e) {
					// ignore here, since will have already created a specific error in the filter for this property
				}
			
				if (artifactLinks != null) {
					generateLinkDeltas((RrcMigrationResource) migrationResource, artifactLinks);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
	
	private boolean shouldCreateLinks(MigrationResource migrationResource) {
		// links are only created for the current revision
		return Boolean.valueOf(migrationResource.getDescribeEntry("isCurrent").getValue());
	}

	private boolean shouldCreateTraceableLink(MigrationResource migrationResource, LinkInfo link) {
		// we need to check the element info to make sure that the link is not scoped to a non-root
		// element in the target artifact
		if (link.element == null || link.element.isArtifactRoot) {
			// A link without element info, or one scoped to the artifact root, targets the whole
			// artifact.
			return true;
		}

		return false;
	}
	

	protected String getFrontSideLocation(String uri) {
		// builds up a URL to send to the front side, based on the given
		// resource uri.
		String name = uri.substring(uri.lastIndexOf("/")+1);
		return owningDelegate.config.getRDMFrontSideURL() + "/" + 
			RRCConstants.Service.Resources.getName() + "/" + name;
	}

	private IDeltaOperationExecutor.IModelMaker makeLinkModelMaker(final MigrationResource migrationResource, final LinkInfo link, final String subjectUrl, final String objectUrl) {

		return new IDeltaOperationExecutor.IModelMaker() {
			public Model makeModel() throws Exception {

				// Create a new model for the link
				Model linkModel = RRS30.createModel();	
				
				// Get the link type resource from the type system associated with the link's resource's project
				com.hp.hpl.jena.rdf.model.Resource linkType = migrationResource.getProjectTypeSystem().
					getTypeSystemResourceByWellKnownUri(link.linkType.getResource().getURI(), owningDelegate.httpContext);

				// Create a new, named link
				com.hp.hpl.jena.rdf.model.Resource linkResource = linkModel.createResource("", RRS30.linkClass).
					addProperty(RDF.type, RRS30.linkClass).
					addProperty(RDF.subject, linkModel.createResource(subjectUrl)).
					addProperty(RDF.object, linkModel.createResource(objectUrl)).
					addProperty(RDF.predicate, linkType);
				
				// if there is a subject element for the link, add info to the link
				if (link.element != null) {
					// Only for non-root elements or embedding links
					if (!link.element.isArtifactRoot || link.linkType.equals(RRMType.WellKnownLinkType.Embedding)) {
						if (link.element.id != null) {
							linkResource.addProperty(RRMLinks.subjectElementId, link.element.id);
						}
						
						if (link.element.name != null) {
							linkResource.addProperty(RRMLinks.subjectElementLabel, link.element.name);
						}
					}
				}
				
				return linkModel;
			}
		};
	}
	
	/*
	 * Adds the delta operations that create the links of the resource. 
	 */
	private void generateLinkDeltas(RrcMigrationResource migrationResource, List<LinkInfo> artifactLinks) throws Exception {
		// for each identified outgoing link, add a Create delta operation.
		URI baseResourceUrl = URI.create(getFrontSideLocation(migrationResource.resourceUri));
		String subjectUrl = owningDelegate.fixUrl(baseResourceUrl.toString());
		
		// Generate new link operations for each link found by the filter
		for (LinkInfo link : artifactLinks) {
			// avoid writing links scoped to non-root elements of artifacts
			if (shouldCreateTraceableLink(migrationResource, link)) {
				String linkTo = URIUtil.decode(link.linkTo.toString());
				// Relative link targets are resolved against the resource's front-side URL.
				// Absolute ones are used decoded, without fixUrl.
				URI objectUri = baseResourceUrl.resolve(link.linkTo);
				final String objectUrl = link.linkTo.isAbsolute() ? linkTo : owningDelegate.fixUrl(objectUri.toString());
				
				// Handle synonym links
				if (link.linkQName.equals(TermQName.SYNONYM.toString())) {
					// Synonym links get the synonym link type before the model maker captures the
					// link.
					link.linkType = RRMType.WellKnownLinkType.SynonymLink; 
				}

				// Create final instances of the link and subject url for the inner-classes to access
				final LinkInfo linkInstance = link;
				final String subjectUrlInstance = subjectUrl;

				IDeltaOperationExecutor.IModelMaker maker = 
				makeLinkModelMaker(migrationResource, linkInstance, subjectUrlInstance, objectUrl);
				
				ModelCreateOperation createOperation = new ModelCreateOperation(RRCConstants.Service.Links, maker) {
					@Override
					public String getCreatorUri() {
						// Creator and created time come from the import request headers when the
						// operation runs. A missing header would fail at that point.
						return owningDelegate.httpContext.getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName()).getValue();
					}

					@Override
					public String getCreated() {
						return owningDelegate.httpContext.getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName()).getValue();
					}
				};
				
				migrationResource.addDeltaOperation(createOperation);
			}
		} // each link
		
		// Handle the OSLC links for the artifact
		List<OslcLinkInfo> oslcLinkInfos = owningDelegate.resourceIdToOslcLinkInfo.get(migrationResource.resourceId);
		
		if(oslcLinkInfos != null && linkModelBuilder != null) {
			// Retrieve the DC Title resource definition
			migrationResource.getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, owningDelegate.httpContext);

			// Loop through the OslcLinkInfo instances associated with the RRC 2.0 artifact
			for(final OslcLinkInfo linkInfo : oslcLinkInfos) {
										
				makeTraceabilityLink(migrationResource, linkInfo, linkInfo.linkType.getWellKnownURI());
			}
				       											
		} // Each OSLC link info
		
		// Handle the DOORS links for the artifact
		List<WellKnownLinkTypeTypedLinkInfo> doorsLinkInfos = owningDelegate.resourceIdToDoorsLinkInfo.get(migrationResource.resourceId);
		
		if(doorsLinkInfos != null && linkModelBuilder != null) {
			// Retrieve the DC Title resource definition
			migrationResource.getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, owningDelegate.httpContext);

			// Loop through the DOORS link infos associated with the RRC 2.0 artifact
			for(final WellKnownLinkTypeTypedLinkInfo linkInfo : doorsLinkInfos) {
										
				makeTraceabilityLink(migrationResource, linkInfo, linkInfo.linkType.getResource().getURI());
			}
				       											
		} // Each DOORS link info
		
	} // generate link deltas
	
	private void makeTraceabilityLink(
			final RrcMigrationResource migrationResource, 
			final BaseLinkInfo linkInfo,
			final String linkUri) throws Exception {
		// Only create the update operation if a link resource definition exists on the target type system 
		Resource linkTypeResource = migrationResource.getProjectTypeSystem().
			getTypeSystemResourceByWellKnownUri(linkUri, owningDelegate.httpContext);

		if (linkTypeResource != null) {
			final String projectLinkTypeUri = linkTypeResource.getURI();		
			
			ModelUpdateOperation updateOperation = new ModelUpdateOperation(RRCConstants.Service.Links, null, linkInfo.linkRevisionInfo) {
				
				@Override
				public org.apache.http.HttpEntity createHttpEntity() throws Exception {
					String linkUrl = 
						owningDelegate.config.getRDMFrontSideURL() + "/" + RRCConstants.Service.Links.getName() + "/" + 
						linkInfo.linkRevisionInfo.resourceUrl.replaceAll(".*/", "");
					com.hp.hpl.jena.rdf.model.Model model = 
						linkModelBuilder.buildLinkModel(
							linkUrl, 
							linkInfo.linkSourceUri, 
							linkInfo.linkTargetUri, 
							projectLinkTypeUri,
							null,
							null,
							null);
					// Add the dc:title to the link
					String dcTitleAttributeDefinitionUrl = 
						migrationResource.getProjectTypeSystem().
							getWellKnownAttributeDefinition(
								RRMType.WellKnownAttributeDefinition.Title, 
								owningDelegate.httpContext).getURI();
					
					
					// Title and empty subject element and suspect properties are added only when
					// the link has a label.
					if(linkInfo.linkLabel != null) {
						com.hp.hpl.jena.rdf.model.Resource linkResource = model.getResource(linkUrl);
						linkResource.addProperty(RRS30.hasAttrVal, 
							model.createResource()
								.addProperty(RDF.value, 
									XMLUtil.escapeStringForXML(linkInfo.linkLabel))
								.addProperty(RRS30.hasAttrDef, 
									model.createResource(dcTitleAttributeDefinitionUrl)));
						// add empty values for the subject element and suspect properties
						linkResource.addProperty(RRS30.subjectElementId, model.createLiteral(""));
						linkResource.addProperty(RRS30.subjectElementLabel, model.createLiteral(""));
						linkResource.addProperty(RRS30.suspectSubjectCleared, model.createLiteral(""));
						linkResource.addProperty(RRS30.suspectObjectCleared, model.createLiteral(""));
					}
					
					// Denormalize the model
					owningDelegate.attributeDenormalizerHelper.
							denormalize(owningDelegate.httpContext, 
								model, 
								false);
					
					byte[] linkBytes = linkModelBuilder.getModelBytes(linkUrl, model);
					return new StringEntity(new String(linkBytes, CharSet.Utf8.getJavaCanonicalForm()), CharSet.Utf8.getJavaCanonicalForm());
				}
			};
		
			migrationResource.addDeltaOperation(updateOperation);
		}
	}
	
	/**
	 * If the resource has comments, but is not a current resource, don't bother creating the comments.
	 * @param migrationResource
	 * @param comments
	 */
	private void generateCommentDeltas(RrcMigrationResource migrationResource, List<CommentInfo> comments) {
		// Comments are created only for the current revision; a missing revision info skips them.
		if (migrationResource == null || migrationResource.getRevisionInfo() == null || !migrationResource.getRevisionInfo().isCurrent) {
			return;
		}
		for (final CommentInfo comment : comments) {
			
			MakeCommentOperation createOperation = 
				new MakeCommentOperation(owningDelegate.commentsFeedHelper) {
					@Override
					public String getCreatorUri() {
						return owningDelegate.httpContext.getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName()).getValue();
					}

					@Override
					public String getCreated() {
						return owningDelegate.httpContext.getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName()).getValue();
					}

					@Override
					protected String getArtifactUrl() {
						return getFrontSideLocation(migrationResource.getRevisionInfo().resourceUrl);
					}

					@Override
					protected IInternalHttpServiceExecutionContext getContext() {
						return owningDelegate.httpContext;
					}

					@Override
					protected String getProjectUrl() {
						return migrationResource.getProjectTypeSystem().getProjectUrl();
					}

					@Override
					protected String getCommentBody() {
						return comment.body;
					}

					@Override
					protected String getCommentTitle() {
						return comment.subject;
					}
				};
			
				migrationResource.addDeltaOperation(createOperation);
		}
	}
	
	private void generateExternalTermResourceDelta(final RrcMigrationResource migrationResource, final Model termModel) {
		IDeltaOperationExecutor.IModelMaker maker = new IDeltaOperationExecutor.IModelMaker() {
			public Model makeModel() throws Exception {
				
				return 
					owningDelegate.glossaryWriteExternalTermsHelper.createTermInfoModel(
					owningDelegate.httpContext,
					migrationResource.getProjectTypeSystem(),
					getFrontSideLocation(migrationResource.resourceUri),
					termModel);
			}
		};
		
		ModelCreateOperation createOperation = new ModelCreateOperation(RRCConstants.Service.Glossary, maker) {
			@Override
			public String getCreatorUri() {
				return owningDelegate.httpContext.getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName()).getValue();
			}

			@Override
			public String getCreated() {
				return owningDelegate.httpContext.getRequest().getFirstHeader(ImportAPIHeader.X_JAZZ_CREATED.getHeaderName()).getValue();
			}
			
			/**
			 * Must replace the term resource with place holder text string
			 * during deltas
			 */
			@Override
			public HttpEntity createHttpEntity() throws Exception {
				Model termInfoModel = modelMaker.makeModel();
				// Replace the term resource with internal resource
				IRRSResourceMapping resourceMapping = 
					owningDelegate.glossaryWriteExternalTermsHelper.getGlossaryStorageAreaMapping(owningDelegate.httpContext);		
				final String glossaryTermInfoPlaceHolderUrl = resourceMapping.getRRSFrontingResourceUrl() 
				+ "/GLOSSARY_TERM_RESOURCE_URL_PLACEHOLDER";

				// Serialize the term info model against the placeholder url
				StringWriter sw = new StringWriter();
				Writer bw = new BufferedWriter(sw);
				termInfoModel.write(bw, "RDF/XML-ABBREV", glossaryTermInfoPlaceHolderUrl);

				return new StringEntity(new String(sw.toString()), CharSet.Utf8.getJavaCanonicalForm());

			}
		};

		migrationResource.addDeltaOperation(createOperation);
	}
	
	protected boolean isGraphicalArtifact(MigrationResource migrationResource){
		String format = migrationResource.describedMap.get("format").getValue();
		HttpContentTypes type = HttpContentTypes.findByMimeTypeLiteral(format);
		
		if(type == null) {
			return false;
		} else {
			return RRC20toRRS30MigrationDelegate.GRAPHICAL_ARTIFACT_TYPES.contains(type);
		}
	}

	protected boolean isExternalArtifact(MigrationResource migrationResource) {
		// Any format not listed as non-wrapped is treated as an external artifact.
		boolean isExternalArtifact = true;
		String format = migrationResource.describedMap.get("format").getValue();
		
		for(HttpContentTypes httpContentTypes : NON_WRAPPED_RESOURCE_MIMETYPES ) {
			if(format.equals(httpContentTypes.getMimeType())) {
				isExternalArtifact = false;
				break;
			}
		}
		return isExternalArtifact;
	}

	protected boolean isArtifactTemplate(MigrationResource migrationResource) {
		return migrationResource.service.equals(RRCConstants.Service.Templates);
	}

	/**
	 * Filled once in the static block below. It depends on the delegate's mapping sets being
	 * initialized before this class loads.
	 */
	private static Set<HttpContentTypes> NON_WRAPPED_RESOURCE_MIMETYPES = new HashSet<HttpContentTypes>();
	
	static {
		NON_WRAPPED_RESOURCE_MIMETYPES.addAll(RRC20toRRS30MigrationDelegate.MIME_TYPE_MAPPING.keySet());
		NON_WRAPPED_RESOURCE_MIMETYPES.addAll(RRC20toRRS30MigrationDelegate.GRAPHICAL_ARTIFACT_TYPES);
		NON_WRAPPED_RESOURCE_MIMETYPES.add(HttpContentTypes.RRCFolder);	
		NON_WRAPPED_RESOURCE_MIMETYPES.add(HttpContentTypes.RRCBaseline);	
		NON_WRAPPED_RESOURCE_MIMETYPES.add(HttpContentTypes.RRCReview);	
		NON_WRAPPED_RESOURCE_MIMETYPES.add(HttpContentTypes.RRCSavedFilter);	
	};

	static final Property rrcContent = RRMType.hasAttribute.getModel()
			.createProperty(RRMType.getURI(), "rrcContent");
	
}
