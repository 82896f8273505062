package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.Typeable;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.ReqifImportExportChangeType;
import com.ibm.rdm.fronting.server.services.repurpose.IIdCorrelator;
import com.ibm.rdm.fronting.server.services.repurpose.IIdCorrelatorFactory;
import com.ibm.rdm.fronting.server.services.repurpose.referenceFixUp.ArtifactModelImportFixer;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;

public class ReqIfImportArtifactImporter implements
		IReqIfImportArtifactImporter {
	private static final PerfLog.Logger logger = ReqIfPackage.logger;

	private ReqIfImportCommonData importData;
	
	private ReqIfImportArtifactsCommand importCommand;

	private final Map<String, String> attachmentsToSpecObIdMap = new HashMap<String, String>();
	
	/*
	 * HashMap<WrapperId, artifactId>
	 */
	private final Map<String, String> wrapperIdToArtifactIdMap = new HashMap<String, String>();

	private final Map<String, List<String>> migrationModulesChangedTypeDroppedAttrsMap = new HashMap<String, List<String>>();

	private final Map<String, String> migrationModulesNotChangedType = new HashMap<String, String>();

	private final Map<String, String> migrationModuleChangedTypeOriginalType = new HashMap<String, String>();

	private final Map<String, List<String>> migrationModuleArtifactChangedTypeDroppedAttrsMap = new HashMap<String, List<String>>();

	private final Map<String, String> migrationModuleArtifactNotChangedType = new HashMap<String, String>();

	private final Map<String, String> migrationModuleArtifactChangedTypeOriginalType = new HashMap<String, String>();
	
	private final Map<String, String> boundWrappedResourceIdToBinaryWrappedURIMapping = new HashMap<String, String>();
	
	private final List<String> wrappedModuleArtifacts = new ArrayList<String>();

	public boolean fixupArtifact(Artifact artifact, SpecObject specObject,
			Specification specification, RRMType.ArtifactFormats artifactFormat, boolean isModuleArtifact, boolean isHeading)
			throws RRSException, IOException, Exception {

		if (artifact.hasDiagram() || artifact.hasDiagramImage()) {
			updateReferencedWrappedResourcesInDiagramArtifact(artifact);
		}
				
		//check if module or if the setting of a heading has been set.
		if (!isHeading && artifact instanceof Binding) {
			if (((Binding) artifact).isHeading() == null) {
				isHeading = false;
			} else {
				isHeading = ((Binding) artifact).isHeading();
			}
		}

		if (isHeading) {

			Attribute primaryTextAtt = null;

			List<Attribute> attrValList = artifact.getAttrValList();
			// Attributes with no definition are skipped. The first attribute whose definition
			// resolves to the project's primary text URI is taken.
			for (Attribute oAtt : attrValList) {
				if (oAtt.getAttrDef() == null) {
					continue;
				}
				String s = importCommand.getUrlForIdentifier(oAtt
						.getAttrDef());
				if (s != null && s.equals(importData.primaryTextAttDefUri)) {
					primaryTextAtt = oAtt;
					break;
				}
			}

			String objectHeadingAtt = importData.getTypeToHeadingAttributeMap().get(specObject.getTypeRef());
			
			if (objectHeadingAtt!=null){
				
				// if the heading is found, but there is no primary text found, use the
				// object heading as primary text
				if (primaryTextAtt == null) {
					String thisObjectPrimaryTextDefIndentifier = this.getPrimaryTextIDForType(specObject.getTypeRef());
					if(thisObjectPrimaryTextDefIndentifier != null){
						for (Attribute oAtt : attrValList) {
							if (oAtt.getAttrDef() != null && oAtt.getAttrDef().equals(objectHeadingAtt)) {
								// With no primary text present, the heading attribute is renamed
								// in place to the type's primary text definition, so the heading
								// becomes the primary text.
								oAtt.setAttrDef(thisObjectPrimaryTextDefIndentifier);
								// Plain values are wrapped in an XHTML div and retyped as a
								// literal, because primary text is held as XHTML. Values that are
								// already XHTML or literal are moved across unchanged.
								if (!XSDDatatype.XSDENTITY.equals(oAtt.getDatatype())
										&& !Attribute.Type.LITERAL.equals(oAtt.getType())
										&& !XMLLiteralType.theXMLLiteralType.getURI().equals(oAtt.getType())){
									
									oAtt.setAttrValue(new StringBuilder("<div xmlns=\"")
													.append(XmlNamespaces.XHTML.getURL())
													.append("\">")
													.append(oAtt.getAttrValue())
													.append("</div>")
													.toString());
									oAtt.setType(Attribute.Type.LITERAL);
								}
								break;
							}
						}
					}
				}
				// if the heading is found, but there is primary text, insert the heading text at the start of the primary text
				else {
					for (Attribute oAtt : attrValList) {
						if (oAtt.getAttrDef() != null && oAtt.getAttrDef().equals(objectHeadingAtt)) {
							String obHeadingAttVal = oAtt.getAttrValue();
							
							// only attach the heading if the heading attValue is non-empty
							if (obHeadingAttVal != null && obHeadingAttVal.length() > 0) {
								if (XSDDatatype.XSDENTITY.equals(oAtt.getDatatype())
										|| Attribute.Type.LITERAL.equals(oAtt.getType())
										|| XMLLiteralType.theXMLLiteralType.getURI().equals(oAtt.getType())
										|| XMLLiteralType.theXMLLiteralType.equals(oAtt.getDatatype())
										){
									// keep only the contents of the outer div of an XHTML heading value
									int firstDiv = obHeadingAttVal.indexOf("div");
									if (firstDiv != -1) {
										// The search starts one character past "div" so the '>'
										// found closes the opening tag. If none is found,
										// firstCloseArrow is -1 and the slice starts at 0.
										int firstCloseArrow = obHeadingAttVal.indexOf(">", firstDiv + "div".length() + 1);
										int lastDiv = obHeadingAttVal.lastIndexOf("div");
										if (lastDiv != -1) {
											int lastOpenArrow = obHeadingAttVal.lastIndexOf("<", lastDiv);
											if (lastOpenArrow != -1) {
												obHeadingAttVal = obHeadingAttVal.substring(firstCloseArrow + 1, lastOpenArrow);
											}
										}
									}
								}
								else if (XSDDatatype.XSDstring.equals(oAtt.getDatatype())){
									// Plain string headings are escaped before going into XHTML
									// primary text, so characters such as '<' stay text.
									obHeadingAttVal = XMLUtil.escapeStringForXML(obHeadingAttVal);
								}
								
								String primaryTextAttributeContent = primaryTextAtt.getAttrValue();
								
								// put the heading value right after the opening div of the primary text,
								// followed by a separator paragraph when the primary text has content
								if (primaryTextAttributeContent != null) {
									int firstDivStart = primaryTextAttributeContent.indexOf("div");
									if (firstDivStart != -1){
										// Locates the '>' that ends the opening div of the primary
										// text; the heading is spliced in directly after it, ahead
										// of any existing content.
										int firstDivClose = primaryTextAttributeContent.indexOf(">", firstDivStart + "div".length() + 1);
										if (firstDivClose != -1){
											
											String pUUID = specObject.getIdentifier();
											// The separator paragraph's id is the SpecObject
											// identifier plus "_Reqif.Text", so for identifier
											// "A1" it is <p id="A1_Reqif.Text"/>.
											String headingAndPrimaryTextSeparator = new StringBuilder("<p id=\"") //$NON-NLS-1$
												.append(pUUID)
												.append("_")
												.append("Reqif.Text")
												.append("\"")
												.append("/>")
												.toString();
											// Parsing only decides whether the separator is kept.
											// When the primary text has no text content the
											// separator is emptied, so the result holds the
											// heading alone.
											try{					
												Document primaryTextAttDocument = XMLUtil.parse(new StringReader(primaryTextAttributeContent));
												String primaryText = ReqIfImportUtilities.getName(primaryTextAttDocument);
												if(primaryText == null || primaryText.length() == 0){
													headingAndPrimaryTextSeparator = "";
												}
											}catch (Exception e){
												String pid = "";
												String objectTypeRef = "";
												if(specObject != null){
													pid = specObject.getIdentifier();
													objectTypeRef = specObject.getTypeRef();
												}
												if(specObject != null){
													logger.warn(NLS.bind("Could not process XHTMLblock for fixupArtifact in SpecObject {0} for attribute {1}", pid, objectTypeRef));
												}
											}
											
											// Builds: opening div, heading, separator, then the
											// rest of the original primary text. For
											// "<div>Body</div>" and heading "H" this gives
											// "<div>H<p id=.../>Body</div>".
											String lastPartofPrimaryTextAttributeContent = new StringBuilder(primaryTextAttributeContent.substring(0, firstDivClose + 1))
																									.append(obHeadingAttVal).append(headingAndPrimaryTextSeparator)
																									.append(primaryTextAttributeContent.substring(firstDivClose + 1)).toString();
											
											String primaryTextAttributeContentFinal = lastPartofPrimaryTextAttributeContent;
											primaryTextAttributeContent = primaryTextAttributeContentFinal;
										}
									}									
								}
								else{
									// With no primary text value, the heading value becomes the
									// whole primary text as is.
									primaryTextAttributeContent = obHeadingAttVal;
								}
								primaryTextAtt.setAttrValue(primaryTextAttributeContent);
							}
							
							// The heading attribute is removed even when its value was empty, so
							// it never survives next to a primary text. The break right after it
							// keeps the loop from touching the list once it has changed.
							attrValList.remove(oAtt);
							break;
						}
					}
				}
			}
			
		}
		
		IIdCorrelatorFactory iidcFac = (IIdCorrelatorFactory)Activator.getInstance().getService(IIdCorrelatorFactory.class);
		final IIdCorrelator<String> attToSpecObjCorrelator = iidcFac.createStringMapBasedCorrelator(attachmentsToSpecObIdMap);
		
		final IIdCorrelator<String> boundWrappedResourceToBinaryCorrelator = iidcFac.createStringMapBasedCorrelator(boundWrappedResourceIdToBinaryWrappedURIMapping);
		
		// For module artifacts, each attribute value is checked for wrapper references. The
		// matched SpecObject ids are recorded in wrappedModuleArtifacts, and a value that holds
		// several references adds several entries.
		if (isModuleArtifact) {			
			for (Attribute attr : artifact.getAttrValList()) {
				for (String wrapRef : attachmentsToSpecObIdMap.keySet()) {
					if (attr.getAttrValue().contains(wrapRef)) {
						if (attachmentsToSpecObIdMap.get(wrapRef) != null) {
							wrappedModuleArtifacts.add(attachmentsToSpecObIdMap.get(wrapRef));
						}
					}
				}				
			}
		}
		
		final ArtifactModelImportFixer artifactModelFixer = new ArtifactModelImportFixer(Activator.getInstance(), importCommand.linkfixupWarnings, importData.primaryTextAttDefUri, attToSpecObjCorrelator, boundWrappedResourceToBinaryCorrelator); 

		final IIdCorrelator<String> wrapperIdToArtifactIdCorrelator = iidcFac.createStringMapBasedCorrelator(wrapperIdToArtifactIdMap);
		
		artifactModelFixer.setWrapperIdToArtifactIdCorrelator(wrapperIdToArtifactIdCorrelator);
				
		// The fixer is given a placeholder about-URI rather than a real resource URI.
		final String resourceUri = "http://emptyAboutUrlWorkaround"; //$NON-NLS-1$
		
		final IIdCorrelator<String> idToURICorrelator = iidcFac.createStringMapBasedCorrelator(importData.getIdToURIMapping());
		
		artifactModelFixer.fixResource(resourceUri, artifact, idToURICorrelator);
		
		// Retyping happens only under a migration configuration. SpecObjects take precedence over
		// specifications, and with neither the artifact is left as is.
		if (importData.getConfig().isMigrationConfiguration()) {
			if (specObject != null) {
				artifact = changeArtifactTypeIfTypeSysAttrDef(artifact, specObject, null);
			} else if (specification != null){
				artifact = changeArtifactTypeIfTypeSysAttrDef(artifact, specification, specification.getResourceUri());
			}
		}
		
		removeSystemPropertiesInOrderToUpdate(artifact);

		// specObject is dereferenced here; a simplified result with a null specObject throws.
		if (artifactModelFixer.isSimplified()) {
			specObject.getOrCreateExtendedMetadata().setIsSimplified(true);
			artifact.setIsSimplified(true);
		}

		if(artifactFormat == RRMType.ArtifactFormats.Module){
			importCommand.addLinkFixupWarningsToStatus(importCommand.specificationStatus, "Artifacts", artifact.getId(), null);
		}
		else{
			importCommand.addLinkFixupWarningsToStatus(importCommand.specObjectStatus, "Artifacts", artifact.getId(), null);
		}
		// The return value tells the caller whether the primary text was filled from the title.
		final boolean setPrimaryTextFromTitle = ensureRequiredArtifactModelAttributes(importCommand.getContext(), artifact, specObject, specification, importData.getProjectUri(), artifactFormat, isModuleArtifact);
		final HashMap<String, HashMap<String, Object>> attributeMap = new HashMap<String, HashMap<String, Object>>();
		
		ensureArtifactModelAttributesAreValid(importCommand.getContext(), artifact, attributeMap, importData.getProjectUri());
		
		return setPrimaryTextFromTitle;
	}

	
	/**
	 * Uses the first configured type-import attribute that the object carries to look up a target
	 * type. The artifact is retyped only if that type differs from its current first type. Every
	 * configured type-import attribute is then stripped, and the outcome is recorded for the
	 * reporting methods.
	 */
	private Artifact changeArtifactTypeIfTypeSysAttrDef(Artifact artifact, Typeable specObject, String moduleUri) {
		boolean isModule = specObject instanceof Specification;
		
		// With no type-import attribute definitions configured for this kind of object, there is
		// nothing to match and the artifact is returned untouched.
		if (isModule && importData.getModuleTypeImportAttrDefs().isEmpty()) {
			return artifact;
		} else if(!isModule && importData.getArtifactTypeImportAttrDefs().isEmpty()) {
			return artifact;
		}
		
		List<String> attrDefs;
		if (isModule) {
			attrDefs = importData.getModuleTypeImportAttrDefs();
		} else {
			attrDefs = importData.getArtifactTypeImportAttrDefs();
		}
		
		String specObjTypeUri = null;
		
		for (String matchingAttrDefId : attrDefs) {
			SpecObjectValue sov = specObject.getSpecObjectValueByTypeRef(matchingAttrDefId);
			if (sov == null) {
				continue;
			}
			String value = sov.getValue();
			if (isModule) {
				specObjTypeUri = importData.getModuleTypeImportAttrDefMap(value);
			} else {
				specObjTypeUri = importData.getArtifactTypeImportAttrDefMap(value);
			}
			
			// Only the first matching attribute is considered, even if its value maps to no type.
			break;
		}
		// Assumes the artifact has at least one type; get(0) throws on an empty type list.
		if (specObjTypeUri == null || specObjTypeUri.equals(artifact.getOfTypeList().get(0))) {
			if (isModule) {
				migrationModulesNotChangedType.put(specObject.getIdentifier(), specObject.getTypeRef());
			} else {
				migrationModuleArtifactNotChangedType.put(specObject.getIdentifier(), specObject.getTypeRef());
			}
			return artifact;
		} else {
			String originalArtifactTypeUrl = artifact.getOfTypeList().get(0);
			artifact.getOfTypeList().clear();
			artifact.addOfType(specObjTypeUri);
			for (String attrDefId : attrDefs) {
				artifact.removeAttribute(attrDefId);
			}
			if (isModule) {
				// An empty dropped list is stored first, so the reporting methods can call
				// isEmpty() on it without a null check. It is replaced below only when some
				// attributes were dropped.
				migrationModulesChangedTypeDroppedAttrsMap.put(specObject.getIdentifier(), new ArrayList<String>());
				migrationModuleChangedTypeOriginalType.put(specObject.getIdentifier(), specObject.getTypeRef());
			} else {
				migrationModuleArtifactChangedTypeDroppedAttrsMap.put(specObject.getIdentifier(), new ArrayList<String>());
				migrationModuleArtifactChangedTypeOriginalType.put(specObject.getIdentifier(), specObject.getTypeRef());
			}	
			IProjectTypeSystem projectTypeSystem = Activator.getInstance().getProjectTypeSystem(importCommand.getContext().getProjectContext(), importCommand.getContext().getConfiguration());
			ObjectType existingType = projectTypeSystem.getObjectType(specObjTypeUri);
			ObjectType originalType = projectTypeSystem.getObjectType(originalArtifactTypeUrl);
			List<String> existingSpecObjTypeAttributes = existingType.getHasAttributes();
			List<String> missingAttrDefsFromExistingType = new ArrayList<String>();
			
			for (Attribute attDef : artifact.getAttrValList()) {
					// These are computed but not used further in this method.
					if (!existingSpecObjTypeAttributes.contains(attDef.getAttrDef())) {
						missingAttrDefsFromExistingType.add(attDef.getAttrDef());
					}
				
			}
			
			List<String> originalTypeAttributes = originalType.getHasAttributes();
			List<String> newTypeAttributes = existingType.getHasAttributes();
			
			// collect the titles of attributes of the original type that the new type lacks,
			// apart from migration, ReqIF and type-import attributes
			List<String> droppedAttrs = new ArrayList<String>();
			for (String attribute : originalTypeAttributes) {
				if (!newTypeAttributes.contains(attribute)) {
					String name = projectTypeSystem.getAttributeDefinition(attribute).getTitle();
					if (name != null) {
						// Titles starting with "Migration." or "ReqIF.", "ForeignID", and the
						// configured type-import attribute are not reported as dropped.
						if (!(name.startsWith("Migration.")
								|| name.startsWith("ReqIF.")
								|| name.equals("ForeignID") 
								|| name.equals(isModule ? importData.getConfig().getModuleTypeImportAttrDef() : importData.getConfig().getArtifactTypeImportAttrDef()))) {
							droppedAttrs.add(projectTypeSystem.getAttributeDefinition(attribute).getTitle());
						}
					}
				}
			}
			
			if (!droppedAttrs.isEmpty()) {
				if (isModule) {
					migrationModulesChangedTypeDroppedAttrsMap.put(specObject.getIdentifier(), droppedAttrs);					
				} else {
					migrationModuleArtifactChangedTypeDroppedAttrsMap.put(specObject.getIdentifier(), droppedAttrs);
				}
			}
			
		}
		
		return artifact;
	}
	
	/**
	 * Reports a module either as kept in its type or as retyped, plus any dropped attributes. A
	 * module recorded by neither path produces no status.
	 */
	public void moduleReportingForTypeSysAttrDef(String moduleId, String moduleUri) {
		if (migrationModulesNotChangedType.containsKey(moduleId)) {
			importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_100b, 
					"Modules", moduleId, importData.getUriForID(migrationModulesNotChangedType.get(moduleId)), null,
					null, moduleUri, ReqifImportExportChangeType.ADDED, importCommand.specificationStatus);
		} else if (migrationModuleChangedTypeOriginalType.containsKey(moduleId)) {
			importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_99b, 
					"Modules", moduleId, importData.getUriForID(migrationModuleChangedTypeOriginalType.get(moduleId)), null,
					null, moduleUri, ReqifImportExportChangeType.ADDED, importCommand.specificationStatus);
			// Safe to dereference: a changed-type entry always comes with a dropped-attributes
			// list, which may be empty.
			if (!(migrationModulesChangedTypeDroppedAttrsMap.get(moduleId).isEmpty())) {
				importCommand.addInfoStatus(NLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_105b, 
						Arrays.toString(migrationModulesChangedTypeDroppedAttrsMap.get(moduleId).toArray(new String[migrationModulesChangedTypeDroppedAttrsMap.get(moduleId).size()]))), 
						"Modules", moduleId, importData.getUriForID(migrationModuleChangedTypeOriginalType.get(moduleId)), null,
						null, moduleUri, ReqifImportExportChangeType.ADDED, importCommand.specificationStatus);
			}
		}
	}

	/**
	 * The artifact counterpart of the module reporting, written to the SpecObject status.
	 */
	public void moduleArtifactReportingForTypeSysAttrDef(String artifactId, String moduleUri) {
		if (migrationModuleArtifactNotChangedType.containsKey(artifactId)) {
			importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_100a, 
					"Artifacts", artifactId, importData.getUriForID(migrationModuleArtifactNotChangedType.get(artifactId)), null,
					null, moduleUri, ReqifImportExportChangeType.ADDED, importCommand.specObjectStatus);
		} else if (migrationModuleArtifactChangedTypeOriginalType.containsKey(artifactId)) {
			importCommand.addInfoStatus(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_99a, 
					"Artifacts", artifactId, importData.getUriForID(migrationModuleArtifactChangedTypeOriginalType.get(artifactId)), null,
					null, moduleUri, ReqifImportExportChangeType.ADDED, importCommand.specObjectStatus);
			if (!(migrationModuleArtifactChangedTypeDroppedAttrsMap.get(artifactId).isEmpty())) {
				importCommand.addInfoStatus(NLS.bind(((ReqIFServiceMessages)RRSNLS.getNLS(ReqIFServiceMessages.class)).ReqIfImportArtifactsCommand_105a, 
						Arrays.toString(migrationModuleArtifactChangedTypeDroppedAttrsMap.get(artifactId).toArray(new String[migrationModuleArtifactChangedTypeDroppedAttrsMap.get(artifactId).size()]))), 
						"Artifacts", artifactId, importData.getUriForID(migrationModuleArtifactChangedTypeOriginalType.get(artifactId)), null,
						null, moduleUri, ReqifImportExportChangeType.ADDED, importCommand.specObjectStatus);
			}
		}
	}
	
}
