/*
 * Reconciles an existing artifact with its imported ReqIF version by handling attributes that the
 * import leaves unset. removeUnsetAttributes first collects existing attributes whose definition
 * is absent from the imported artifact and is known to the package. Attributes that are excluded,
 * or are filtered for the imported type, are left out of that set. Each one collected then gets
 * its default values when the package definition has them, and is removed otherwise. The existing
 * artifact is changed in place.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand;

import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.AttributeDefinition;
import com.ibm.rdm.fronting.server.common.reqif.ReqIFOperatingContext;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;

import java.util.ArrayList;
import java.util.List;

public class ReqIFArtifactManipulationUtilities {
	
	private static final PerfLog.Logger logger = ReqIfPackage.logger;
	
	/**
	 * Needs both artifacts to have at least one type, since the first type of each is read.
	 * Example: existing has A, B and C, and imported has only A. If B's definition defaults to
	 * "x", B is set to "x". C has no default, so it is dropped and its definition appended to
	 * removedAttributes. The method returns true.
	 */
	public static boolean removeUnsetAttributes(ReqIfImportArtifactsCommand importCommand, 
													ReqIfImportCommonData importData,
													Artifact existingArtifact,
													Artifact importedArtifact,
													List<String> excludedAttrs,
													List<AttributeDefinition> removedAttributes){
		boolean changed = false;


		// Check the existing attributes
		List<Attribute> notFoundInReqIf = new ArrayList<Attribute>(existingArtifact.getAttrValList().size()) ;
		// Attribute definitions are compared pairwise, so the cost grows with the product of the
		// two attribute counts.
		for(Attribute existingAttribute : existingArtifact.getAttrValList()){
			boolean found = false;
			for(Attribute importedAttribute : importedArtifact.getAttrValList()){
				if(existingAttribute.getAttrDef().equals(importedAttribute.getAttrDef())){
					found = true;
					break;
				}
			}

			if(!found){
				// Get the identifier of the attribute

				String attributeDefinitionIdentifier = importCommand.getIdentifierForUrl(	existingAttribute.getAttrDef(),
						(String) existingArtifact.getOfTypeList().get(0));

				if ((attributeDefinitionIdentifier != null) && (importData.getPackage().getAttributeDefinition(attributeDefinitionIdentifier) != null)) {
					// A null exclusion list keeps every missing attribute; an empty list excludes
					// none, so the type filtering below still applies.
					if(excludedAttrs == null){
						notFoundInReqIf.add(existingAttribute);
					} else {
						if(!excludedAttrs.contains(attributeDefinitionIdentifier)){
							String typeURI = (String) importedArtifact.getOfTypeList().get(0);
							String typeIdentifier = importData.getIDForUri(typeURI);
							// The attribute is also skipped if it is primary text and the imported
							// type filters its primary text attribute.
							if(!( importData.getPackage().attributeIsFilteredForType(attributeDefinitionIdentifier, typeIdentifier) 
							   || (ReqIFOperatingContext.isPrimaryTextUri(existingAttribute.getAttrDef()) && importData.getPackage().getSpecObjectTypeByIdentifier(typeIdentifier).hasFilteredPrimaryTextAttribute())
							   )
							  ){
								notFoundInReqIf.add(existingAttribute);
							}
						}
					}
				}
			}
		}

		// any unset attributes to deal with?
		for(Attribute attNotFound : notFoundInReqIf){
			logger.warn("Unset attributes : Found a missing attribute for attribute definition = " + attNotFound.getAttrDef());

			// do defaultvalues exist?
			List<String> defaultValuesList = null;
			AttributeDefinition attrDef = null;
			// The identifier is recomputed from the existing artifact's first type, as in the
			// collection loop.
			String attributeDefinitionIdentifier = importCommand.getIdentifierForUrl(
					attNotFound.getAttrDef(),
					(String) existingArtifact.getOfTypeList().get(0));

			if(!Strings.isNullOrEmpty(attributeDefinitionIdentifier)){
				attrDef = importData.getPackage().getAttributeDefinition(attributeDefinitionIdentifier);
				if (attrDef != null) {
					// trying to get default value information from the local attribute definition
					if(!attrDef.getDefaultValues().isEmpty()){
						defaultValuesList = attrDef.getDefaultValues();
					}
				}
				else {
					logger.error("Could not find an attribute definition for given attribute AD = " + attributeDefinitionIdentifier);
					// Skipped attributes do not mark the artifact as changed.
					continue;
				}
			}

			if(defaultValuesList != null && !defaultValuesList.isEmpty()){
				logger.warn("Unset attributes : Missing attribute has default value information which will be applied. AD = " + attNotFound.getAttrDef());

				// Enumeration defaults replace all current values with one resource value per
				// default enum ID, each mapped back to its URI.
				if(attrDef.isEnumerationAttributeDefinition()){
					existingArtifact.removeAllAttributes(attNotFound.getAttrDef());
					// this is an enum attribute - create multiple attribute value instances
					for(String defaultValueID : defaultValuesList){
						String enumValueUri = importData.getUriForID(defaultValueID);
						Attribute att = new Attribute(
								attNotFound.getAttrDef(),
								enumValueUri,
								Attribute.Type.RESOURCE);
						existingArtifact.addAttrVal(att);
					}
				}else{
					// Only the first default is used for a non-enumeration definition, and it is
					// written into the existing attribute.
					String defaultValue = defaultValuesList.get(0);

					// this is now a modified artifact - apply the default value
					Attribute existingAttribute = existingArtifact.getAttribute(attNotFound.getAttrDef());
					existingAttribute.setAttrValue(defaultValue);
				}
			}else{
				logger.warn("Unset attributes : Removing a missing attribute for attribute definition = " + attNotFound.getAttrDef());

				
				// remove the attribute
				existingArtifact.getAttrValList().remove(attNotFound);
				
				// record the attribute definition of the removed attribute
				removedAttributes.add(attrDef);
			}

			changed = true;
		}
		return changed;
	}

}
