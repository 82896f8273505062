package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.reqif.classes.TitleInfo;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Formatter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReqIfImportArtifactImporter implements
    IReqIfImportArtifactImporter {

	private static final PerfLog.Logger logger = ReqIfPackage.logger;
	private ReqIfImportCommonData importData;
	private ReqIfImportArtifactsCommand importCommand;

	// counters used to build generated default titles
	private int uniqueArtifactNameCount = 1;
	private int uniqueModuleNameCount = 1;

	/**
	 * Update src attributes in Doors Diagram images.
	 * To make images render, src attribute must point to the wrapped artifact URI.
	 * On import the src points to the ReqIf ObjectID of wrapped image.
	 */

	private void updateReferencedWrappedResourcesInDiagramArtifact(Artifact artifact) {
		// Each ReqIF ID found in the diagram is replaced by the wrapped artifact's URI with the
		// front-side URL prefix stripped, so the link stays relative to the server.
		if (artifact.hasDiagram()) {
			String content = artifact.getDiagram();
			Document doc = null;
			try {
				doc = XMLUtil.parse(new StringReader(content), false);
				NodeList list = XPathParser.findNodes(
						"/mxGraphModel/root/mxCell/@style", doc);
				for (int i = 0; i < list.getLength(); i++) {
					Node node = list.item(i);
					String nodeStr = node.getNodeValue();
					// A style such as "Image;image=ABC;" gives the ID "ABC" once the prefix and
					// every ";" are removed; a style of another form gives an ID with no mapping
					// and is left alone.
					String transform = nodeStr.replace("Image;image=", "");
					String reqifID = transform.replace(";", "");
					String uri = (String) importData.getIdToURIMapping()
							.get(reqifID);
					if (uri != null) {
						String relativeUri = uri.replace(Config.getInstance()
								.getRDMFrontSideURL(), "");
						// The replace acts on the whole XML text, not just the attribute, so any
						// other occurrence of the same ID string is rewritten too.
						content = content.replace(reqifID, relativeUri);
					}
				}
				artifact.setDiagram(content);
			} catch (Exception e) {
				logger.debug("Problem parsing Diagram XML");
			}
		}
		if (artifact.hasDiagramImage()) {
			String content = artifact.getDiagramImage();
			Document doc = null;
			try {
				doc = XMLUtil.parse(new StringReader(content), false);
				NodeList list = XPathParser.findNodes(
						"/output/image/@src", doc);
				for (int i = 0; i < list.getLength(); i++) {
					Node node = list.item(i);
					String reqifID = node.getNodeValue();
					String uri = (String) importData.getIdToURIMapping()
							.get(reqifID);
					if (uri != null) {
						String relativeUri = uri.replace(Config.getInstance()
								.getRDMFrontSideURL(), "");
						content = content.replace(reqifID, relativeUri);
					}
				}
				artifact.setDiagramImage(content);
			} catch (Exception e) {
				logger.debug("Problem parsing Diagram XML");
			}
		}
	}

	/**
	 * Removes the heading attribute and all system attributes of the project type system
	 * so that the artifact can be updated. Attributes without a definition are removed too.
	 *
	 * @param artifact
	 */
	private void removeSystemPropertiesInOrderToUpdate(Artifact artifact) {
		String configuration = importCommand.getContext().getConfiguration();
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(
				importData.getProjectUri(), configuration);
		List<Attribute> attrValList = artifact.getAttrValList();

		boolean removedEmptyAttributes = false;
		// The explicit iterator is needed so attributes can be removed during the walk.
		for ( Iterator<Attribute> iterator = attrValList.iterator(); iterator.hasNext(); ) {
			Attribute attribute = iterator.next();
			try {
				String attrDefUrl = attribute.getAttrDef();
				// Attributes with a null or empty definition are dropped, and one warning is added
				// after the loop however many there were.
				if (attrDefUrl == null || attrDefUrl.length() == 0) {
					iterator.remove();
					removedEmptyAttributes = true;
				} else if (RRMReqIF.ATTRIBUTE_HEADING_WELL_KNOWN_URI.equals(attrDefUrl) || typeSystem.isSystemAttribute(attrDefUrl)) {
					iterator.remove();
					continue;
				}
			} catch (Exception e) {
				// Log and ignore.
				logger.error(e);
				importCommand.linkfixupWarnings.add(NLS.bind(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_96, e.getLocalizedMessage()));
			}
		}
		if (removedEmptyAttributes) {
			importCommand.linkfixupWarnings.add(((ReqIFServiceMessages) RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_97);
		}
	}

	/**
	 * Ensures use of Requirement Artifact Format. Ensure Title is spec object attribute is set
	 * 
	 * @param reqModel
	 *            Requirement artifact
	 * @return - true if the title was copied into the primary text
	 *  
	 * @throws IOException
	 * @throws RRSException
	 */
	private boolean ensureRequiredArtifactModelAttributes(
			IDoNothingInterface context,
			Artifact reqModel,
			SpecObject specObject,
			Specification spec,
			String projectUrl,
			RRMType.ArtifactFormats artifactFormatsType,
			boolean isModuleArtifact)
			throws RRSException, IOException, Exception {

		boolean setPrimaryTextFromTitle = false;
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(projectUrl,
				importCommand.getContext().getConfiguration());

		// A SpecObject carrying a wrapped resource ID skips the primary text handling below.
		boolean wrappedResourceSpecObject = false;
		// When the SpecObject wraps a resource, its primary text is neither checked nor filled
		// from the title.
		if (specObject != null && specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().getWrappedResourceID() != null
				&& specObject.getExtendedMetadata().getWrappedResourceID().length() > 0) {
			wrappedResourceSpecObject = true;
		}

		// check ofType/artifactformat of resource
		String projectScopedArtifactFormatDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat).getUrl();
		String projectScopedArtifactFormatsValue = projectTypeSystem.getWellKnownArtifactFormat(artifactFormatsType);
		if (!hasWellKnownUriModel(reqModel, projectScopedArtifactFormatDef,
				projectScopedArtifactFormatsValue)) {
			// The format attribute is added only when the project defines a value for this
			// artifact format; otherwise the artifact keeps no format attribute.
			if (projectScopedArtifactFormatsValue != null) {
				reqModel.addAttrVal(projectScopedArtifactFormatDef,
						projectScopedArtifactFormatsValue, Attribute.Type.RESOURCE);
			}
		}

		// check if primary text exists and has title
		boolean titleCopiedToPrimaryText = false;
		String primaryTextName = null;
		if (!wrappedResourceSpecObject) {
			String projectScopedPrimaryTextAttrDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.PrimaryText).getUrl();
			// walk import data to get primary text
			boolean primaryTextFound = false;
			boolean primaryTextBlankName = false;
			List<Attribute> attrValList = reqModel.getAttrValList();
			for (Attribute attribute : attrValList) {
				// Only the first non-empty primary text attribute is examined; the break stops at
				// it whether or not it parsed.
				if (attribute.getAttrDef() != null && 
						attribute.getAttrDef().equals(projectScopedPrimaryTextAttrDef) &&
						attribute.getAttrValue() != null && attribute.getAttrValue().length() > 0) { 
					try {
						Document parse = XMLUtil.parse(new StringReader(attribute.getAttrValue()));
						primaryTextName = ReqIfImportUtilities.getName(parse);
						if (primaryTextName == null || primaryTextName.length() == 0) {
							primaryTextBlankName=true;
						}
						else {
							primaryTextFound = true;
						}
					} catch (Exception e) {
						// Unparseable XHTML counts as found primary text.
						primaryTextFound = true;
						String id = "";
						String valRef = "";
						if (specObject != null) {
							id = specObject.getIdentifier();
							valRef = specObject.getTypeRef();
						}
						// NOTE: will end up being a no-title condition
						if (specObject != null) {
							logger.warn(NLS.bind("Could not process XHTMLblock for ensureRequiredArtifactModelAttributes in SpecObject {0} for attribute {1}", //$NON-NLS-1$
									id, valRef));
						}
					}
					break;
				}
			}

			// The title is copied into the primary text only for module artifacts; other artifacts
			// get no primary text here.
			if (!primaryTextFound && !primaryTextBlankName) {
				// no primary text stored with content. Set it from the title
				TitleInfo info = TitleInfo.getEscapedTitle(context, reqModel, projectTypeSystem, isModuleArtifact);
				if (TitleInfo.hasNonEmptyTitle(info) && isModuleArtifact) {
					titleCopiedToPrimaryText = true;
					String primaryTextVal = null;
					if (info.isXhtml()) {
						// title is already XHTML
						primaryTextVal = info.getTitle();
					} else {
						primaryTextVal = "<div xmlns=\"" + XmlNamespaces.XHTML.getURL() + "\">" + info.getTitle() + "</div>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					reqModel.addAttrVal(projectScopedPrimaryTextAttrDef, primaryTextVal, Attribute.Type.LITERAL);
				}
			} else if (primaryTextBlankName && isModuleArtifact) {
				// Primary text contains no tag name so update it
				TitleInfo info = TitleInfo.getEscapedTitle(context, reqModel, projectTypeSystem, isModuleArtifact);
				if (TitleInfo.hasNonEmptyTitle(info)) {
					// change title of primary text data
					for (Iterator iterator = attrValList.iterator(); iterator.hasNext();) {
						Attribute attribute = (Attribute) iterator.next();
						if (attribute.getAttrDef() != null && 
								attribute.getAttrDef().equals(projectScopedPrimaryTextAttrDef)) {
							titleCopiedToPrimaryText = true;
							String primaryTextVal = null;
							if (info.isXhtml()) {
								// title is already XHTML
								primaryTextVal = info.getTitle();
							} else  {
								primaryTextVal = "<div xmlns=\"" + XmlNamespaces.XHTML.getURL() + "\">" + info.getTitle() + "</div>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
							attribute.setAttrValue(primaryTextVal);
							break;
						}
					}
				}
			}
		}

		String projectScopedTitleAttrDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title).getUrl();
		String defaultTitle = ""; //$NON-NLS-1$
		if (projectScopedTitleAttrDef != null) {
			// A primary text with a non-blank name already carries the title, so the default stays
			// empty.
			if (primaryTextName != null && primaryTextName.trim().length() > 0) {
				// primary text contains title. Do nothing
				defaultTitle = ""; //$NON-NLS-1$ 
			} else if (artifactFormatsType == RRMType.ArtifactFormats.Module) {
				if (spec != null && spec.getLongName() != null
						&& spec.getLongName().length() > 0) {
					defaultTitle = spec.getLongName();
				} else {
					// Counters start at 1 and grow for each generated name across this importer,
					// e.g. "[untitled module 1]", then "[untitled module 2]".
					defaultTitle = "[untitled module " + uniqueModuleNameCount++ + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			} else {
				// get spec object LongName. If no spec object LongName check for Derived attribute
				if (specObject != null && specObject.getLongName() != null
						&& specObject.getLongName().length() > 0) {
					defaultTitle = specObject.getLongName();
				} else {
					// if spec object LongName still null, check for extension
					boolean alreadyHasExtension = false;

					// for derived spec objects use the file name of the originating attachment
					// when it has a wrapped resource and a name with an extension,
					// otherwise default to [embedded attachment n]
					if (specObject != null && specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().isDerived()) {
						if (specObject.getExtendedMetadata() != null && specObject.getExtendedMetadata().getWrappedResourceID() != null
								&& specObject.getOriginatingAttachmentName() != null) {
							if (specObject.getOriginatingAttachmentName().contains("."))
							{
								String originatingAttachmentName = specObject.getOriginatingAttachmentName();
								int lastIndexOfDirectory = originatingAttachmentName.lastIndexOf("/"); //$NON-NLS-1$
								// Only the part after the last "/" is kept, e.g. "dir/pic.png"
								// becomes "pic.png".
								if (lastIndexOfDirectory > -1 && originatingAttachmentName.length() > 1) {
									originatingAttachmentName = originatingAttachmentName.substring(lastIndexOfDirectory + 1);
								}
								alreadyHasExtension = true;
								defaultTitle = originatingAttachmentName;
							} else {
								defaultTitle = "[embedded attachment " + uniqueArtifactNameCount++ + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							}
						} else {
							defaultTitle = "[embedded attachment " + uniqueArtifactNameCount++ + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						}
					}

					// If originatingAttachmentName contains a ., get the string from the last . forward and add it to defaultTitle
					if (specObject != null && specObject.getOriginatingAttachmentName() != null
							&& specObject.getOriginatingAttachmentName().length() > 0 && !alreadyHasExtension) {
						int fileExtensionIndex = specObject.getOriginatingAttachmentName().lastIndexOf('.');
						if (fileExtensionIndex > -1) {
							String fileExtension = specObject.getOriginatingAttachmentName().substring(fileExtensionIndex);
							if (fileExtension.length() > 1) {
								defaultTitle += fileExtension;
							}
						}
					}
					// An ".ole" suffix becomes ".rtf", e.g. "[embedded attachment 2].ole" becomes
					// "[embedded attachment 2].rtf".
					if (defaultTitle.endsWith(".ole")) {
						defaultTitle = defaultTitle.replace(".ole", ".rtf");
					}
				}
			}
			// If the title was copied to the primary text then title is set as empty
			if (titleCopiedToPrimaryText) {
				defaultTitle = ""; //$NON-NLS-1$
				setPrimaryTextFromTitle = true;
			}
		}
	
		String projectScopedDescriptionAttrDef = projectTypeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Description).getUrl();

		if (projectScopedDescriptionAttrDef != null) {
			// An empty Description is added when none exists, so every artifact carries one.
			if (!hasWellKnownUriModel(reqModel, projectScopedDescriptionAttrDef, null)) {
				reqModel.addAttrVal(projectScopedDescriptionAttrDef, "", //$NON-NLS-1$
						Attribute.Type.STRING_LITERAL);
			}
		}

		// make attributes legal
		boolean foundExistingTitle = false;
		for ( Iterator<Attribute> iterator = reqModel.getAttrValList()
				.iterator(); iterator.hasNext(); ) {
			Attribute attribute = (Attribute) iterator
					.next();
			// The primary text attribute is skipped here so that its XHTML value is never
			// flattened to a string literal.
			if (attribute.getAttrDef()!=null && !attribute.getAttrDef().equals(importData.primaryTextAttDefUri)) {
				if (XSDDatatype.XSDENTITY.equals(attribute.getDatatype())
						|| Attribute.Type.LITERAL.equals(attribute.getType())) {
					String attValue = attribute.getAttrValue();
					if (attValue != null && attValue.length() > 0) {
						boolean containsXhtml = true;
						String summariseXhtml = Formatter.summariseXhtml(attValue, attValue.length());
						// The summary is compared to the text inside a bare XHTML div; when they
						// match, the value holds nothing but plain text, so no original XHTML is
						// kept for it.
						if (attValue.startsWith("<div xmlns=\"http://www.w3.org/1999/xhtml\">") && attValue.endsWith("</div>")) { //$NON-NLS-1$ //$NON-NLS-2$
							String trimmedVal = attValue.substring("<div xmlns=\"http://www.w3.org/1999/xhtml\">".length(), attValue.length()-"</div>".length()); //$NON-NLS-1$ //$NON-NLS-2$
							if (trimmedVal.trim().equals(summariseXhtml)) {
								containsXhtml = false;
							}
						}
						// Keep the original XHTML only where it holds more than plain text.
						String id = null;
						if (specObject != null) {
							id = specObject.getIdentifier();
						} else {
							// With no SpecObject, spec must be non-null here; both null throws a
							// NullPointerException.
							id = spec.getIdentifier();
						}
						if (id != null) {
							MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(id);
							if (mappedValueForID != null) {
								if (containsXhtml) {
									mappedValueForID.setOriginalXhtmlValue(attribute.getAttrDef(), attValue);
								} else {
									mappedValueForID.setOriginalXhtmlValue(attribute.getAttrDef(), null);
								}
							}
						}
						summariseXhtml = XMLUtil.removeXMLEscape(summariseXhtml);
						attribute.setAttrValue(summariseXhtml);
					}
					// Every XSD entity or LITERAL attribute becomes STRING_LITERAL, even one with
					// an empty value that keeps its value unchanged.
					attribute.setType(Attribute.Type.STRING_LITERAL);
				}
				if (projectScopedTitleAttrDef != null && attribute.getAttrDef()!=null
						&& attribute.getAttrDef().equals(
								projectScopedTitleAttrDef)) {
					foundExistingTitle = true;
					// Set the default title when the title is empty,
					// and also when the title was copied to the primary text
					if (attribute.getAttrValue() == null || attribute
							.getAttrValue().length() == 0 || titleCopiedToPrimaryText) { 
						attribute.setAttrValue(defaultTitle);
					}
				}
			}
		}
		// if no Title attribute exists, create one
		if (!foundExistingTitle) {
			reqModel.addAttrVal(projectScopedTitleAttrDef,
					defaultTitle, Attribute.Type.STRING_LITERAL);
		}

		return setPrimaryTextFromTitle;
		
	}

	private boolean hasWellKnownUriModel(Artifact requirmentModelResource,
			String wellKnownAttDefUri, String projectScopedArtifactFormatsValue) {
		boolean found = false;
		List<Attribute> attrValList = requirmentModelResource.getAttrValList();
		for (Iterator<Attribute> iterator = attrValList.iterator(); iterator
				.hasNext();) {
			Attribute attribute = (Attribute) iterator.next();
			if (attribute.getAttrDef()!=null && attribute.getAttrDef().equals(wellKnownAttDefUri)) {
				// Returns true without checking the value when none is expected, for RRC
				// artifacts, or when the value names a Collection format; otherwise the mismatched
				// format attribute is removed so the caller can add the project's one. Only the
				// first attribute with the definition is looked at.
				if (projectScopedArtifactFormatsValue == null || requirmentModelResource.isRRCArtifact() ||
						attribute.getAttrValue().contains(RRMType.ArtifactFormats.Collection.getName()) ||
						attribute.getAttrValue().equals(projectScopedArtifactFormatsValue)) {
					found = true;
				} else {
					// Removing through the iterator avoids a ConcurrentModificationException; the
					// break right after ends the walk anyway.
					iterator.remove();
				}
				break;
			}
		}
		return found;
	}


	/**
	 * Removes attributes that the artifact's types do not define (unless they are well known),
	 * attributes without a definition, empty user attributes and invalid enum values.
	 *
	 * @throws IOException
	 * @throws RRSException
	 */
	public void ensureArtifactModelAttributesAreValid(IDoNothingInterface context, Artifact reqModel, HashMap<String, HashMap<String, Object>> attributeMap, String projectUrl) throws RRSException, IOException, Exception {
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem projectTypeSystem = typeSystemProvider.getProjectTypesystem(projectUrl,
				importCommand.getContext().getConfiguration());
		// attributes to remove from this object type
		List<Attribute> attributesToRemove = new ArrayList<Attribute>();

		// Definitions per type are cached in attributeMap and looked up only on a miss.
		List<String> ofTypeList = reqModel.getOfTypeList();
		for (String typeUrl : ofTypeList) {

			// get attributes definitions for this ofType
			if (typeUrl != null && typeUrl.length() > 0) {
				HashMap<String, Object> attributes = attributeMap.get(typeUrl);
				if (attributes == null) {
					attributes = getAttributesForObjectType(context, attributeMap, typeUrl, projectTypeSystem);
				}

				List<Attribute> attrValList = reqModel.getAttrValList();
				for (Attribute attribute : attrValList) {
					String attrDefURL = attribute.getAttrDef();
					// A value whose definition the type lacks is kept only if the type system
					// knows the definition as well known; unknown definitions are logged and left
					// in place.
					if (attributes.get(attrDefURL) == null) {
						// only keep well known attributes that are known by 
						// the type system.
						AttributeDefinition attributeDefinition = null;
						RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = null;
						boolean isWellKnownAttributeDefinition;
						try {
							attributeDefinition = projectTypeSystem.getAttributeDefinition(attrDefURL);
							if (attributeDefinition != null) {
								wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(attributeDefinition);
								isWellKnownAttributeDefinition = (wellKnownAttributeDefinition != null);
							} else {
								// Don't proceed.  Log error and continue to next attribute.
								String identifier = reqModel.getId();
								logger.error(NLS.bind("Error validating ReqIF attribute {0} with identifier {1}", attrDefURL, identifier));
								continue;
							}
						} catch (Exception e) {
							// log this error and continue
							logger.error(e.getMessage(), e);
							continue;
						}

						if (!isWellKnownAttributeDefinition) {
							attributesToRemove.add(attribute);
						}
					} else if (attrDefURL == null) {
						attributesToRemove.add(attribute);
					} else {
						// Remove empty user attributes and invalid EnumValue attributes
						if (shouldRemoveEmptyUserAttribute(projectTypeSystem, attribute)
								|| !isEnumValueValid(projectTypeSystem, attribute)) {
							attributesToRemove.add(attribute);
						}
					}
				}
			}

			// remove the attributes that need removing
			for (Attribute att : attributesToRemove) {
				reqModel.getAttrValList().remove(att);
			}
		}
	}

	private boolean shouldRemoveEmptyUserAttribute(IProjectTypeSystem projectTypeSystem, Attribute attribute) throws Exception {
		// check for empty value
		boolean shouldRemoveEmptyUserAttribute = false;
		final String attrValue = attribute.getAttrValue();
		// Only empty STRING_LITERAL values whose type is the well-known User type are removed;
		// other empty values stay.
		if (attrValue != null && attrValue.isEmpty() && attribute.getType() == Attribute.Type.STRING_LITERAL) {
			// check that attribute has well-known User type
			AttributeType attributeType = getAttributeTypeResource(projectTypeSystem, attribute);
			if (attributeType != null && attributeType.getSameAs() != null) {
				shouldRemoveEmptyUserAttribute = RRMType.WellKnownTypes.User.getURI().equals(attributeType.getSameAs());
			}
		}
		return shouldRemoveEmptyUserAttribute;
	}

}
