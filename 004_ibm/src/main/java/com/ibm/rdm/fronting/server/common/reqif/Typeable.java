/*
 * Holds the values parsed for one typed ReqIF element and turns them into Artifact attributes.
 * Values arrive through SpecObjectValueWrapper and pass through a SpecObjectValueReuseCache, so
 * equal non-string values can be held as one shared instance across elements. addTypeableElements
 * maps each value by its ReqIfDataType: it rewrites date strings to date, time or dateTime form,
 * and rebuilds table XHTML. Whether a value is a date or primary text is decided by following this
 * element's typeRef into the package's spec object types, attribute definitions and data types.
 */
package com.ibm.rdm.fronting.server.common.reqif;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.xhtml.ReqIFXhtmlTableWriter;
import com.ibm.rdm.fronting.server.common.xhtml.RrsRichTable;
import com.ibm.rdm.fronting.server.common.xhtml.XhtmlTableReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;

public abstract class Typeable extends Identifiable
{

	protected boolean editable;
	protected String typeRef;
	protected String type;
	//set to true once a primary text XHTML value is found to be a table
	private Boolean hasTableValue = false;

	@Override
	public String toString()
	{
		return super.toString() + ".vals["+specObjectValues.size()+"]";
	}

	protected final ArrayList<SpecObjectValue> specObjectValues;

	public Typeable(Attributes attrs)
	{
		super(attrs);
		specObjectValues = new ArrayList<SpecObjectValue>();
	}

	public Typeable()
	{
		specObjectValues = new ArrayList<SpecObjectValue>();
	}

	/**
	 * Copies the value list but not its elements, so the copy and the source share the same
	 * SpecObjectValue instances; hasTableValue is not copied and starts false.
	 */
	public Typeable(Typeable oth)
	{
		super(oth);
		editable = oth.editable;
		typeRef = oth.typeRef;
		type = oth.type;
		specObjectValues = new ArrayList<SpecObjectValue>(oth.specObjectValues);
	}

	public boolean isEditable()
	{
		return editable;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public String getTypeRef()
	{
		return typeRef;
	}

	public void setTypeRef(String typeRef)
	{
		this.typeRef = typeRef;
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	/**
	 * The cache may return an equal instance that is already held, so the stored element can
	 * differ from wrapper.specObjectValue.
	 */
	public void addSpecObjectValue(SpecObjectValueWrapper wrapper)
	{
		specObjectValues.add(wrapper.specObjectValueReuseCache.deDup(wrapper.specObjectValue, this));
	}

	/* the caller should treat the returned list as read-only
	 * although this is not enforced */
	public ArrayList<SpecObjectValue> getSpecObjectValues()
	{
		return specObjectValues;
	}

	public final SpecObjectValue getSpecObjectValueByTypeRef(String typeRef)
	{
		return getSpecObjectValueByTypeRef(typeRef, PerfLog.ProfileCount.disabledInstance);
	}

	/**
	 * Linear scan that returns the first value whose typeRef matches. A null or empty typeRef
	 * returns null without timing. Otherwise prf records one hit, flagged true when nothing was
	 * found.
	 */
	public final SpecObjectValue getSpecObjectValueByTypeRef(String typeRef, PerfLog.ProfileCount prf)
	{
		if (typeRef == null || typeRef.isEmpty())
			return null;
		final long nsStart = prf.start();
		for (SpecObjectValue sov : specObjectValues)
			if (typeRef.equals(sov.getTypeRef())) {
				prf.addHit(nsStart, false);
				return sov;
			}
		prf.addHit(nsStart, true);
		return null;
	}

	public abstract Artifact getArtifactModel(ReqIfPackage packageModel);

	/**
	 * Every value adds at least one attribute, except enumerations with no values. Enumerations
	 * add one RESOURCE attribute per selected value. XHTML is added as a LITERAL. Other types use
	 * their own XSD type.
	 */
	protected void addTypeableElements(Artifact artifact, ReqIfPackage reqIfPackageModel)
	{
		artifact.setId(identifier);
		artifact.addOfType(getTypeRef());
		for (SpecObjectValue val : specObjectValues)
			switch (val.type)
			{
				case DATE:					
					String value = val.getValue();
					XSDDatatype valType = val.type.xsdDataType;
					
					if (value != null && !value.isEmpty())
					{					
						// A zero date part marks a time-only value. For example,
						// 0000-00-00T12:30:00 drops its first 11 characters, leaving 12:30:00
						// typed as xsd:time.
						if (value.startsWith("0000-00-00T")) {
							value = value.substring(11);
							valType = XSDDatatype.XSDtime;
						}
						else if(reqIfPackageModel != null)
						{							
							// yyyy-mm-ddT00:00:00 has 19 characters; cutting 9 leaves yyyy-mm-dd.
							// This is done only when the attribute's data type is declared as
							// xsd:date.
							if (value.endsWith("T00:00:00"))
							{
								if (isDateDataType(reqIfPackageModel, val.getTypeRef())) {
									value = value.substring(0, value.length()-9);
									valType = XSDDatatype.XSDdate;
								}								
							} else if (!value.matches(".*T\\d.*"))
							{
								if (!isDateDataType(reqIfPackageModel, val.getTypeRef())) {
									value += "T00:00:00";	
								}else{
									valType = XSDDatatype.XSDdate;
								}
							}
						}						
					}
								
					artifact.addAttrVal(new Attribute(val.getTypeRef(), value, valType));					
					break;
				case XHTML:
					try {
						// The table rewrite happens only when the package reports isDOORS() and
						// isMigration(), the attribute is primary text, and the XHTML holds a
						// table. Parse failures are logged, and the value is then added unchanged.
						if (reqIfPackageModel.isDOORS() && reqIfPackageModel.isMigration() && isPartOfPrimaryText(reqIfPackageModel, val.getTypeRef()) && XhtmlTableReader.isTableXhtml(val.getValue())) {
							hasTableValue = true;
							RrsRichTable richTable = XhtmlTableReader.parse(val.getValue());
							if (richTable.getRowCount() > 0) {
								String updatedXhtml = ReqIFXhtmlTableWriter.createTableXhtml(richTable);
								// Replaces the stored value before it is added below, so the
								// artifact receives the rebuilt table XHTML.
								val.setValue(updatedXhtml);
							}
						}
					} catch (Exception ex) {
						ReqIfPackage.logger.error("Exception occurred when attempting to parse table XHTML : " + ex.getMessage());
					}
					artifact.addAttrVal(new Attribute(val.getTypeRef(), val.getValue(), Attribute.Type.LITERAL));
					break;

				case ENUMERATION:
					for (String currentValue : val.getValues())
					{
						artifact.addAttrVal(new Attribute(val.getTypeRef(), currentValue, Attribute.Type.RESOURCE));
					}					
					break;

				default:
					artifact.addAttrVal(new Attribute(val.getTypeRef(), val.getValue(), val.type.xsdDataType));
					break;
			}		
	}
	
	private String addReqIFIdentifierForDebuggingString(Artifact artifact, XSDDatatype valType, String value) {
		if (valType == XSDDatatype.XSDstring) {
			if (value == null) {
				value = "";
			}
			value += " (" + artifact.getId() + ")";
		}
		return value;
	}
	
	private String addReqIFIDentifierForDebugging(Artifact artifact, String value) {
		if (value == null || value.length() == 0) {
			value = "<div>" + " (" + artifact.getId() + ")" + "</div>";
		} 
		value = value.replaceFirst("</div>", " (" + artifact.getId() + ")" + "</div>");
		return value;
	}

	/**
	 * Follows a chain of lookups: this element's spec object type, the attribute definition named
	 * by the value's typeRef, then that definition's data type. It returns true when the extension
	 * metadata's sameAs, or else its dateTimeType, equals the xsd:date URI. Every other path,
	 * including any missing link, falls through to false.
	 */
	private boolean isDateDataType(ReqIfPackage reqIfPackageModel, String attributeDefType) {
		final long nsStart = reqIfPackageModel.prfIsDateTime.start();
		SpecObjectType specObjectType = reqIfPackageModel.getSpecObjectTypeByIdentifier(getTypeRef());
		if(specObjectType != null) {
			AttributeDefinition attributeDefinition = specObjectType.getAttrDefByIdentifier(attributeDefType);
			DataType dataType = null; // for diags only
			if (attributeDefinition != null) {
				String dataTypeRef = attributeDefinition.getTypeRef();
				if(dataTypeRef != null) {
					dataType = reqIfPackageModel.getDataTypeByIdentifier(dataTypeRef);
					if (dataType != null) {
						DatatypeDefinitionExtension extendedMetadata = dataType.getExtendedMetadata();
						if (extendedMetadata != null) {
							String sameAs = extendedMetadata.getSameAs();
							if (XSDDatatype.XSDdate.getURI().equals(sameAs)) {
								reqIfPackageModel.prfIsDateTime.addHit(nsStart, false);
								return true;
							} else if (extendedMetadata.getDateTimeType() != null) {
								if (XSDDatatype.XSDdate.getURI().equals(extendedMetadata.getDateTimeType())) {
									reqIfPackageModel.prfIsDateTime.addHit(nsStart, false);
									return true;
								}								
							}
						}
					}
				}
			}
			// Limits the diagnostic output to the first few lookups, as counted by the profiler's
			// hits.
			if(reqIfPackageModel.prfIsDateTime.hits < 10) {
				ReqIfPackage.logger.debugf("isDateDataType(%s) %s attrDef=%s dataType=%s", attributeDefType, 
						specObjectType.getIdentifier(), attributeDefinition == null ? null : attributeDefinition.getTypeRef(),
								dataType == null ? null : dataType.identifier);
			}
		}
		reqIfPackageModel.prfIsDateTime.addHit(nsStart, true);
		return false;
	}
	
	/**
	 * Uses the same spec object type and attribute definition lookup as isDateDataType. It is true
	 * only when the definition's own sameAs equals one of the three primary-text or heading URIs.
	 */
	private boolean isPartOfPrimaryText(ReqIfPackage reqIfPackageModel, String attributeDefType) {
		SpecObjectType specObjectType = reqIfPackageModel.getSpecObjectTypeByIdentifier(getTypeRef());
		if(specObjectType != null) {
			AttributeDefinition attributeDefinition = specObjectType.getAttrDefByIdentifier(attributeDefType);
			if (attributeDefinition != null) {
				String sameAs = attributeDefinition.getSameAs();
				if (ReqIFOperatingContext.PrimaryTextUri_Public.equals(sameAs) || ReqIFOperatingContext.PrimaryTextUri_Jazz.equals(sameAs) || "http://galbenia.net/ns/rm/doors/attribute#objectHeading".equals(sameAs)) {
					return true;
				}
			}
		}		
		return false;
	}
	
	private boolean isTimeDataType(ReqIfPackage reqIfPackageModel, String attributeDefType) {
		SpecObjectType specObjectType = reqIfPackageModel.getSpecObjectTypeByIdentifier(getTypeRef());
		if(specObjectType != null) {
			AttributeDefinition attributeDefinition = specObjectType.getAttrDefByIdentifier(attributeDefType);
			if (attributeDefinition != null) {
				String dataTypeRef = attributeDefinition.getTypeRef();
				if(dataTypeRef != null) {
					DataType dataType = reqIfPackageModel.getDataTypeByIdentifier(dataTypeRef);
					if (dataType != null) {
						DatatypeDefinitionExtension extendedMetadata = dataType.getExtendedMetadata();
						if (extendedMetadata != null) {
							String sameAs = extendedMetadata.getSameAs();
							if (XSDDatatype.XSDtime.getURI().equals(sameAs)) {
								return true;
							} else if (extendedMetadata.getDateTimeType() != null) {
								if (XSDDatatype.XSDtime.getURI().equals(extendedMetadata.getDateTimeType())) {
									return true;
								}								
							}
						}
					}
				}
			}
		}
		return false;			
	}

	public Boolean hasTableValue() {
		return hasTableValue;
	}

	public void setHasTableValue(Boolean hasTableValue) {
		this.hasTableValue = hasTableValue;
	}
	
	// shares equal spec object values so duplicates are held only once
	public static class SpecObjectValueReuseCache 
	{
		/**
		 * Counts values that were kept as distinct instances: values never deduplicated plus first
		 * occurrences that were newly cached.
		 */
		private int discreteCount = 0;

		public int getDiscreteCount()
		{
			return discreteCount;
		}

		/**
		 * Each key maps to itself, so a lookup with an equal value returns the instance that was
		 * stored first.
		 */
		public HashMap<SpecObjectValue,SpecObjectValue> cache = new HashMap<SpecObjectValue,SpecObjectValue>();
		/**
		 * Incremented only while debug logging is enabled, so it undercounts when debug is off.
		 */
		public int deDupped = 0;
		public int values = 0;

		// for logging/diags
		private class StatsPerType
		{
			int count;
			int dupsWithVal;
			int dupsWithoutVal;
			
			public String toString(ReqIfDataType type) {
				return String.format("%s(*%d:%d,%d) ", type.name(), count, dupsWithVal, dupsWithoutVal); 
			}
		}
		/**
		 * Indexed by ReqIfDataType ordinal, so there is one slot per enum constant.
		 */
		private final StatsPerType statsPerType[] = new StatsPerType[ReqIfDataType.values().length];

		public SpecObjectValueReuseCache()
		{
			for (int i = statsPerType.length - 1; i >= 0; --i)
				statsPerType[i] = new StatsPerType();
		}

		/* lookup the value in the cache and return either the value
		 * or any duplicate already present in the cache.  Note that the
		 * value could be a duplicate but still returned, if its type is not
		 * deduplicated (and hence is deemed valid as a unique value).
		 */
		public SpecObjectValue deDup(SpecObjectValue val, Typeable context)
		{
			// Completes the value before it is hashed, since its equals and hashCode decide the
			// cache lookup.
			val.onFinishConstruction();
			++values;
			// Values without content and STRING values are never shared; each one is returned as
			// given and counted as discrete.
			if (!val.hasValue() || val.type == ReqIfDataType.STRING) {
				++discreteCount;
				return val;
			}

			SpecObjectValue dup = cache.get(val);

			if (ReqIfPackage.logger.isDebugEnabled()) {
				// bad if both the key and value are in there as separate instances
				if (cache.size() < 500) {
					for (SpecObjectValue k: cache.keySet()) {
						SpecObjectValue h = cache.get(k);
						if (h == null)
							ReqIfPackage.logger.debugf("Cache miss - probable mutated hashCode on %s", k.toString());
						else
						if (h != k)
							ReqIfPackage.logger.debugf("Cache corrupt - should be zero duplicates, so key and value should be same instance %s", k.toString());
					}
				}

				final StatsPerType spt = statsPerType[val.type.ordinal()];
				++spt.count;
				if (dup != null) {
					if (val.hasValue())
						++spt.dupsWithVal;
					else
						++spt.dupsWithoutVal;
					// Emits a per-type summary once every 20000 deduplications.
					if (++deDupped % 20000 == 0) {
						StringBuilder sb = new StringBuilder();
						for (int i = statsPerType.length - 1; i >= 0; --i)
							sb.append(statsPerType[i].toString(ReqIfDataType.values()[i]));
						ReqIfPackage.logger.debugf("addSpecObjectValue deDupped %d of %d values using cache[%d] %s",
								deDupped, values, cache.size(), sb.toString());
					}
				}
			}
			if (dup != null)
				return dup;
			// On a miss the value becomes the canonical instance for later equal values.
			++discreteCount;
			cache.put(val, val);
			return val;
		}
	}

	/**
	 * Pairs a value still being parsed with the cache that addSpecObjectValue will use. The
	 * setters forward to the value, so it should be filled in before it is added. After it becomes
	 * a HashMap key, a change to its hashCode would make it unreachable in the cache.
	 */
	public static class SpecObjectValueWrapper
	{
		public final SpecObjectValue specObjectValue;
		public final SpecObjectValueReuseCache specObjectValueReuseCache;

		public SpecObjectValueWrapper(SpecObjectValueReuseCache cache, SpecObjectValue sov) {
			specObjectValue = sov;
			specObjectValueReuseCache = cache;
		}

		public void addXhtml(String xhtml) {
			specObjectValue.addXhtml(xhtml);
		}

		public void addEnumValue(String value) {
			specObjectValue.addEnumValue(value);
		}

		public void setTypeRef(String tr) {
			specObjectValue.setTypeRef(tr);
		}
	}
}
