/*
 * Imports ReqIF data types into a project's type system and then links ReqIF enumeration values to
 * the enum entries that were stored. importDataTypes normalizes each incoming type and hands it to
 * the subclass's processDataTypes, reporting progress and then a summary status built from the
 * import count and total count held in the shared importData. After the loop, determineEnumTypes
 * reads back each mapped fronting type resource, records which ones carry enum entries, and maps
 * each ReqIF enum value identifier to its stored entry URI. Subclasses use the remaining helpers
 * to resolve SameAs values, to assign or reuse enum value ids, and to write a type.
 */
package com.ibm.rdm.fronting.server.services.reqif.importstrategies.datatypes;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.DataType;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeBoolean;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeDate;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeEnumeration;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeInt;
import com.ibm.rdm.fronting.server.common.reqif.DataTypeXHTML;
import com.ibm.rdm.fronting.server.common.reqif.EnumValue;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.types.AttributeType;
import com.ibm.rdm.fronting.server.common.types.ListItem;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportConstantMaps;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportArtifactsCommand;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.ReqIfImportUtilities;
import com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers.ReqIfImportTypeImporter;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.uid.MappingValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.util.NLS;

// for DataTypes
public abstract class CommonDataTypeProcessor implements IDataTypeProcessor {
	/**
	 * Shared with the ReqIF package; determineEnumTypes uses it to log a failure for one type
	 * without stopping the rest.
	 */
	protected static final PerfLog.Logger logger = ReqIfPackage.logger;
    protected ReqIfImportCommonData importData;
    protected ReqIfImportArtifactsCommand importCommand;
    protected ReqIfImportTypeImporter importHelper;
	/**
	 * Holds the DOORS9 long-name-to-SameAs map that getDOORS9SameAs reads.
	 */
	protected final ReqIfImportConstantMaps	reqIfConstantMaps;

    public CommonDataTypeProcessor(ReqIfImportArtifactsCommand importCommand, ReqIfImportCommonData importData, ReqIfImportTypeImporter importHelper, ReqIfImportConstantMaps reqIfImportConstantMaps) {
        this.importCommand = importCommand;
        this.importData = importData;
        this.importHelper = importHelper;
        this.reqIfConstantMaps = reqIfImportConstantMaps;
    }
    
    /**
     * Called once per data type by importDataTypes, after date and integer normalization; the same
     * dataNamesProjectSet instance is passed for every type in one import.
     */
    public abstract void processDataTypes(DataType dataType, HashSet<String> dataNamesProjectSet, IProjectTypeSystem projectTypeSystem, Map<String, String> sameAsNonSystemTypeMap);

	public void importDataTypes(IProjectTypeSystem projectTypeSystem, Collection<DataType> dataTypesBeingImported, HashMap<String, String> sameAsNonSystemTypeMap) throws Exception {
		// Counters are reset here, and the total is set to the collection size, so the OK-or-error
		// check after the loop compares only this run's counts.
		importData.setMustUpdateWorkStatus(true);
		importData.setImportCount(0);
		int dataTypesBeingImportedSize = dataTypesBeingImported.size();
		importData.setTotalCount(dataTypesBeingImportedSize);
		// The names of the project's existing attribute types are fetched once, before the loop,
		// rather than once per data type.
		HashSet<String> dataNamesProjectSet = importHelper.getProjectTypeNamesAsSet(projectTypeSystem, RRMType.AttributeType.getURI());
		int idx = 0;
		for(DataType dataTypeBeingImported : dataTypesBeingImported) {
			// A date type takes its value type from the extended metadata's date-time type when
			// one is present; otherwise it keeps its own value type.
			if(dataTypeBeingImported instanceof DataTypeDate && dataTypeBeingImported.getExtendedMetadata() != null && dataTypeBeingImported.getExtendedMetadata().getDateTimeType() != null) {
				((DataTypeDate) dataTypeBeingImported).setValueType(dataTypeBeingImported.getExtendedMetadata().getDateTimeType());
			}
			// Integer bounds are checked before the subclass sees the type.
			if(dataTypeBeingImported instanceof DataTypeInt) {
			    ((DataTypeInt) dataTypeBeingImported).sanityCheckMaxMins();
			}
			processDataTypes(dataTypeBeingImported, dataNamesProjectSet, projectTypeSystem, sameAsNonSystemTypeMap);
			// The progress message uses a 1-based counter, so the third of ten types reports "3"
			// and "10".
			importCommand.updateWork(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_152, new String[] { String.valueOf(++idx), String.valueOf(dataTypesBeingImportedSize)}));
		}
		// An empty collection gives a total of zero, so no summary status is added.
		if (importData.getTotalCount() > 0) {
			// OK is reported only when every type was counted as imported; for example 9 imported
			// of 10 available adds the error status with those two numbers.
			if (importData.getImportCount() == importData.getTotalCount()) {
				importCommand.addOKStatus(NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_0, new String[] { String.valueOf(importData.getImportCount()), String.valueOf(importData.getTotalCount())}), 
						new String[] { "Total Available", "Total Imported"}, //$NON-NLS-1$ //$NON-NLS-2$
						new String[] { String.valueOf(importData.getTotalCount()), String.valueOf(importData.getImportCount())},
						importCommand.summaryStatus);
			} else {
				importCommand.addErrorStatus(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_160, null, 
						new String[] { "Total Available", "Total Imported"}, //$NON-NLS-1$ //$NON-NLS-2$
						new String[] { String.valueOf(importData.getTotalCount()), String.valueOf(importData.getImportCount())},
						importCommand.summaryStatus);
			}
		}
		// Runs after the loop so the id-to-URI mapping already holds entries added while the types
		// were processed, including enum value URIs from fixupEnumType.
		importData.setEnumTypes(determineEnumTypes(importData.getPackage(), importCommand.getContext()));
	}
	
	/**
	 * Returns the ReqIF identifiers of mapped types whose stored resource has at least one enum
	 * entry, and for DataTypeEnumeration types registers each matched enum value identifier
	 * against its entry's URI.
	 */
	private List<String> determineEnumTypes(ReqIfPackage reqIfPackageModel, IDoNothingInterface context) {
		IServiceResponse typeResponse = null;
        List<String> enumTypes = new ArrayList<String>();
		IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
		
	    long nsStart = reqIfPackageModel.prfDetermineEnumTypes.start();
		
	    // A snapshot of the keys is taken before the loop, so entries added to the mapping during
	    // the loop are not visited.
	    Set<String> keySet = new HashSet<String>(importData.getIdToURIMapping().keySet());
        
	    for (String oldUrl : keySet) {
	        if (oldUrl.equals("REQ_TYPE_STUB")) continue; //$NON-NLS-1$
	        
	        String newUrl = importData.getIdToURIMapping().get(oldUrl);
	        // Only fronting type URLs are fetched; URLs of individual enum values are skipped.
	        if (RRCConstants.Service.Types.isFrontingUrl(newUrl) && !ReqIfImportUtilities.isEnumValue(newUrl)){

	            try {
	                
					IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(newUrl);
					// The type resource is read within the command's active change set.
					typeResponse = importCommand.getJfsServices().getResource(importCommand.activeChangeSet, resourceMapping); 
				
					Model typeModel = (Model) typeResponse.getAdapter(Model.class);
	                Resource attributeType= typeModel.getResource(newUrl);
	                if (attributeType.hasProperty(RRMType.enumEntries)){
	                    Resource entries = attributeType.getProperty(RRMType.enumEntries).getResource();
	                    StmtIterator it = entries.listProperties();
	                    // hasNext does not consume an entry, so the while loop below still sees
	                    // every entry.
	                    if (it.hasNext()){
	                        enumTypes.add(oldUrl);
	                        
	                        DataType matchingDataType = reqIfPackageModel.getDataTypeByIdentifier(oldUrl);
							if (matchingDataType instanceof DataTypeEnumeration){
								// Detects duplicate non-empty keys; null or empty keys are
								// ignored, and the scan stops at the first duplicate.
								boolean nonUniqueKeys = false;
								ArrayList<EnumValue> enumValues = ((DataTypeEnumeration) matchingDataType).getEnumValues();
								HashSet<String> uniqueKeys = new HashSet<String>();
								for (EnumValue enumValue : enumValues) {
									if ((enumValue.getKey() != null) && !enumValue.getKey().isEmpty()) {
										if (uniqueKeys.contains(enumValue.getKey())) {
											nonUniqueKeys = true;
											break;
										}
										uniqueKeys.add(enumValue.getKey());
									}
								}

								while (it.hasNext()){
	                                Resource entryItem = it.next().getResource();
	                                if (entryItem.hasProperty(RDF.value)){
	                                    String value = entryItem.getProperty(RDF.value).getString();
	                                    // Only values with a non-null key are tried. For each
	                                    // value, otherContent equal to the entry's rdf:value wins
	                                    // first. Otherwise, when keys are not unique, the long
	                                    // name is matched against dcterms:title; when keys are
	                                    // unique, the key is matched against rdf:value. The first
	                                    // match ends the search for that entry.
	                                    for (EnumValue enumValue : enumValues) {
											if (enumValue.getKey() != null){
												if (enumValue.getOtherContent() != null
														&& enumValue.getOtherContent().equals(value)){
		                                            importCommand.updateMappingsForNewResource(enumValue.getIdentifier(), entryItem.getURI(), null);
		                                            break;
		                                        }
												/**
												 * Two different enumvalues could have the same key, in that case we will
												 * find the right enumValue only based on their LongName.
												 */
												if (nonUniqueKeys) {
													// Example: two values share key "1" with long names
													// "High" and "Low"; an entry whose rdf:value is "1"
													// and whose title is "Low" maps to the second value.
													if (enumValue.getLongName() != null) {
														if (entryItem.hasProperty(DCTerms.title)) {
															String title = entryItem.getProperty(DCTerms.title)
																	.getString();
															if (enumValue.getLongName().equals(title)) {
																importCommand.updateMappingsForNewResource(enumValue.getIdentifier(), entryItem.getURI(), null);
																break;
															}
														}
													}
												} else if (enumValue.getKey().equals(value)){
		                                            importCommand.updateMappingsForNewResource(enumValue.getIdentifier(), entryItem.getURI(), null);
	                                                break;
	                                            }
	                                        }
	                                    }
	                                }
	                            } 
	                        }
	                    }
	                }
	            } catch (Exception e) {
	                
	                // Any failure while reading or matching one type is logged, and the loop moves
	                // on to the next key.
	                logger.error(e.getMessage(),e);
	            }
	        }
	    }	
	    // Closes the timing span started before the loop.
	    reqIfPackageModel.prfDetermineEnumTypes.addHit(nsStart, false);
	    return enumTypes;
	}
	
	/**
	 * For DOORS9 imports, returns the SameAs value mapped to the data type's long name, or null otherwise.
	 */
	protected String getDOORS9SameAs(DataType dataType) {
		// Null is returned for non-DOORS imports or for a type without a long name.
		if (importData.isDOORS() && dataType.getLongName() != null) {
			String sameAs = reqIfConstantMaps.doors9DataTypeSameAsMap.get(dataType.getLongName());

			// XSDBoolean has no LongName but the "Boolean" DataType of DOORS9 ReqIf files maps to it. Handle the mapping of it here. LongName will be "Boolean" and sameAs will
			// be correctly assigned.
			if ("Boolean".equals(dataType.getLongName()) && dataType instanceof DataTypeBoolean) { //$NON-NLS-1$
				// The Boolean entry replaces whatever the long-name lookup produced.
				sameAs = reqIfConstantMaps.doors9DataTypeSameAsMap.get("XSDBoolean"); //$NON-NLS-1$
			}
			return sameAs;
		}
		return null;
	}
	
	/**
	 * Transform the SameAs value from external tools to a published RRM SameAs value
	 */
	protected String transformPublicSameAs(String sameAs) {
		if (sameAs != null) {
			// A value with no entry in the external map is returned unchanged, and null stays
			// null.
			String transformedSameAs = ReqIfImportConstantMaps.externalSameAsMap.get(sameAs);
			if (transformedSameAs != null) {
				sameAs = transformedSameAs;
			}
		}
		return sameAs;
	}

	
	/**
	 * Converts the data type to its model form and, for enumerations, rewrites each list item id
	 * to a fragment id while recording the enum value's URI mapping.
	 */
	protected AttributeType fixupEnumType(String uri, DataType dataType) {
		AttributeType pojo = dataType.toModel();
		if (dataType instanceof DataTypeEnumeration) {
			List<ListItem> list = pojo.getListItems();
			// Non-enumeration types and enumerations with no list items return the converted model
			// unchanged.
			if (list == null || list.isEmpty()) {
				return pojo;
			}
			DataTypeEnumeration dataTypeEnum = (DataTypeEnumeration) dataType;
			for (int idx = 0; idx < list.size(); idx++) {
				ListItem item = list.get(idx);
				String identifier = item.getId();
				// The enum value is looked up by both the item's id and its position in the list.
				EnumValue enumVal = dataTypeEnum.getEnumValue(identifier, idx);
				// The item's SameAs is copied only when the enum value has a definition extension.
				if(enumVal.getDatatypeDefinitionExtension() != null){
					item.setSameAs(enumVal.getDatatypeDefinitionExtension().getSameAs());
				}
				String enumValueID;
				MappingValue mappedValueForID = importData.getIdMappingForImport().getMappedValueForID(identifier);
				// With no existing mapping, a new id is generated and appended as a fragment: for
				// uri ".../T1" and id "abc" the value URI becomes ".../T1#abc", and it is recorded
				// in both mappings.
				if (mappedValueForID == null) {
					enumValueID = ReqIfImportUtilities.generateAlternateId();
					String enumUri = uri + "#" + enumValueID; //$NON-NLS-1$
					importData.getIdMappingForImport().setUriForID(identifier, enumUri, null);
					importData.putIdToURIMapping(identifier, enumUri);
				} else {
					// For an existing mapping, the id is the text after the first '#', so
					// ".../T1#abc" yields "abc"; a URL without '#' is used whole.
					String enumValueUrl = mappedValueForID.getUri(); 
					int i;
					if ((i = enumValueUrl.indexOf("#")) >= 0) { //$NON-NLS-1$
						enumValueID = enumValueUrl.substring(i + 1);
					} else {
						enumValueID = enumValueUrl;
					}
				}

				// The item and the enum value get the same id, so the written list items and the
				// ReqIF side agree.
				item.setId(enumValueID);
				enumVal.setMappedIdentifier(enumValueID);
			}
		}
		return pojo;
	}
	
	protected String importDataType(Model jenaModel, String projectUri, DataType dataType, String resourceUri, String resourceUriToUpdate,
			boolean isUpdate, IProjectTypeSystem projectTypeSystem) throws Exception {
		// Writes the attribute type through the helper; a non-null location means a type resource
		// is available at that location.
		String location = importHelper.updateTypeIfChanged(RRMType.AttributeType, dataType.getIdentifier(), resourceUriToUpdate, projectTypeSystem, jenaModel, isUpdate);
		if (location != null) {
			MappingValue mappedValueForID = importCommand.getMappedValueForIdentifier(dataType.getIdentifier());
			// XHTML types record the XSD ENTITY datatype URI as their original datatype; all other
			// types have it cleared.
			if (dataType instanceof DataTypeXHTML) {
				mappedValueForID.setOriginalDataType(XSDDatatype.XSDENTITY.getURI());
			} else {
				mappedValueForID.setOriginalDataType(null);
			}
		}
		return location;
	}

}
