/*
 * Holds one attribute definition read from a ReqIF document. It is built either from the SAX
 * attributes of its element or with the no-argument constructor, and then filled through setters
 * as parsing goes on. Its type, type reference, default values and optional extension (sameAs,
 * matching property, mandatory flag) are written into an RDF model by getJenaModel. It is compared
 * with another parsed definition or a repository definition by getDelta and the migration checks.
 * In the package graph, its first upstream node gives its DataType, and its downstream dependency
 * edges lead to the spec object values that use it.
 */
package com.ibm.rdm.fronting.server.common.reqif;

import com.google.common.base.Strings;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.reqif.graph.Edge;
import com.ibm.rdm.fronting.server.common.reqif.graph.Graphable;
import com.ibm.rdm.fronting.server.common.reqif.graph.GraphableVisitor;
import com.ibm.rdm.fronting.server.common.types.mapping.TypeComparisonDelta;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;

/**
 * AttributeDefinition represents an attribute definition in a ReqIF document.
 *
 */
public class AttributeDefinition extends Identifiable implements ISameAsAddressable {

	/**
	 * Both getDelta overloads use this logger to record exceptions before they return their
	 * partial results.
	 */
	protected static final Log logger = LogFactory.getLog(DataType.class);
	private final boolean editable;
	private String typeRef;
	private ReqIfDataType type;
	/**
	 * Keeps record of the default values specified
	 */
	private List<String> defaultValues = new ArrayList<String>();
	private final boolean multiValued;
	private String location;
	private AttributeDefinitionExtension extendedMetadata;

	/**
	 * @param type
	 *            ReqIfDataType
	 * @param attrs
	 *            Attributes
	 */
	public AttributeDefinition(final ReqIfDataType type, final Attributes attrs) {
		super(attrs);
		// Only the exact lowercase value "true" sets a flag; a missing attribute gives null, which
		// equals() rejects, so the flag is false.
		editable = "true".equals(attrs.getValue("IS-EDITABLE"));
		multiValued = "true".equals(attrs.getValue("MULTI-VALUED"));
		this.type = type;
	}

	@Override
	public String toString() {
		// The %-11s pads the type name on the right to eleven characters. The sameAs field prints
		// null when there is no extension, and only the number of default values is shown.
		return String.format("AttributeDefinition.%-11s{tref=%s; id=%s; editable=%s; multiVal=%s; sameAs=%s; defVals[%d]; name=\"%s\"}", (type != null) ? type.name() : "NOTYPE", typeRef,
		                identifier, editable, multiValued, (extendedMetadata == null) ? null : extendedMetadata.getSameAs(), defaultValues.size(), getLongName());
	}

	public boolean isValid() {
		if ((type != null && identifier != null && typeRef != null && !identifier.isEmpty() && !typeRef.isEmpty()) || (type != ReqIfDataType.ENUMERATION && multiValued)) {
			return true;
		}
		return false;
	}

	/**
	 * Leaves both final flags false and the type unset; the type reference, the type and the
	 * extension must come later through setters.
	 */
	public AttributeDefinition() {
		multiValued = false;
		editable = false;
		type = null;
	}

	public void setLocation(final String url) {
		location = url;
	}

	public String getLocation() {
		return location;
	}

	public String dump_DEBUG() {
		final StringBuilder bldr = new StringBuilder();
		bldr.append("AttributeDefinition:");
		bldr.append("\nIdentifier: ");
		bldr.append(identifier);
		bldr.append("\nLongName: ");
		bldr.append(longName);
		bldr.append("\ntypeRef: ");
		bldr.append(typeRef);
		bldr.append("\ntype: ");
		bldr.append(type);
		bldr.append("\ndefaultValues:  ");
		for (final String s : defaultValues) {
			bldr.append(s);
			bldr.append("  ");
		}
		bldr.append("\n");
		if (extendedMetadata != null) {
			bldr.append(extendedMetadata.dump_DEBUG());
		} else {
			bldr.append("extendedMetadata:  Null");
		}
		return bldr.toString();
	}

	/**
	 * Returns null when no extension exists, so getDelta tests the result for null or empty before
	 * comparing.
	 */
	public String getSameAs() {
		if (extendedMetadata != null) {
			return extendedMetadata.getSameAs();
		}
		return null;
	}

	/**
	 * Creates the extension on first use, so setting sameAs alone is enough to make
	 * hasExtendedMetadata return true.
	 */
	public void setSameAs(final String sameAs_) {
		if (extendedMetadata == null) {
			extendedMetadata = new AttributeDefinitionExtension();
		}
		extendedMetadata.setSameAs(sameAs_);
	}

	public boolean isEditable() {
		return editable;
	}

	public String getTypeRef() {
		return typeRef;
	}

	public void setTypeRef(final String typeRef) {
		this.typeRef = typeRef;
	}

	public void addDefaultValue(final String defaultValue) {
		defaultValues.add(defaultValue);
	}

	public void addDefaultXHTMLValue(String defaultXHTMLValue) {
		if (defaultXHTMLValue != null && defaultXHTMLValue.length() > 0) {
			// Empty and null values are stored unchanged; others are reduced to their summary text
			defaultXHTMLValue = Formatter.summariseXhtml(defaultXHTMLValue, defaultXHTMLValue.length());
		}
		// Null and empty inputs are still added, so the list grows by exactly one entry per call.
		defaultValues.add(defaultXHTMLValue);
	}

	/**
	 * Returns the field itself, so anything a caller adds to this list also appears in
	 * getJenaModel output.
	 */
	public List<String> getDefaultValues() {
		return defaultValues;
	}

	public boolean isMultiValued() {
		return multiValued;
	}

	public void setExtendedMetadata(final AttributeDefinitionExtension extendedMetadata) {
		this.extendedMetadata = extendedMetadata;
	}

	public AttributeDefinitionExtension getExtendedMetadata() {
		return extendedMetadata;
	}

	public boolean hasExtendedMetadata() {
		if (extendedMetadata != null) {
			return true;
		}
		return false;
	}

	/**
	 * Builds an RDF model at the given concept URL and clears the creator and timestamps. The
	 * title and description are set only when present. Each default value is typed with the XSD
	 * datatype of the ReqIF type, and the range is the raw type reference.
	 */
	public Model getJenaModel(final String conceptUrl) {
		final com.ibm.rdm.fronting.server.common.types.AttributeDefinition attDefModel = new com.ibm.rdm.fronting.server.common.types.AttributeDefinition();
		attDefModel.setUrl(conceptUrl);
		attDefModel.setCreatedBy(null);
		attDefModel.setCreated(null);
		attDefModel.setModified(null);
		attDefModel.setModifiedBy(null);
		if (longName != null) {
			attDefModel.setTitle(longName);
		}

		if (description != null) {
			attDefModel.setDescription(description);
		}

		if (defaultValues != null && !defaultValues.isEmpty()) {
			// With no ReqIF type, every default value gets a null datatype, and none is marked as
			// a resource.
			final XSDDatatype xsdType = (type == null ? null : type.xsdDataType);

			for (String defaultValue : defaultValues) {
				final com.ibm.rdm.fronting.server.common.types.AttributeDefinition.DefaultValue defVal = new com.ibm.rdm.fronting.server.common.types.AttributeDefinition.DefaultValue(defaultValue,
				                xsdType);
				if (XSDDatatype.XSDIDREF == xsdType || XSDDatatype.XSDanyURI == xsdType) {
					// ID reference and URI default values are resources
					defVal.isResource = true;
				}
				attDefModel.setDefaultValue(defVal);
			}

		}
		attDefModel.setMultiValued(multiValued);
		attDefModel.setRange(typeRef);

		if (extendedMetadata != null) {
			if (extendedMetadata.getSameAs() != null) {
				attDefModel.setSameAs(extendedMetadata.getSameAs());
			}
			if (extendedMetadata.getMatching() != null) {
				attDefModel.setMatchingProperty(extendedMetadata.getMatching());
			}
			// Mandatory is written only when an extension exists; without one, setMandatory is
			// never called.
			attDefModel.setMandatory(extendedMetadata.isMandatory());
		}
		return attDefModel.getModel();
	}

	/**
	 * Builds the same model as getJenaModel(String), except that it uses a fixed URL and writes no
	 * default values.
	 */
	public Model getJenaModel(final ReqIfPackage reqIfPackageModel) {
		final com.ibm.rdm.fronting.server.common.types.AttributeDefinition attDefModel = new com.ibm.rdm.fronting.server.common.types.AttributeDefinition();
		attDefModel.setUrl("http://emptyAboutUrlWorkaround");
		attDefModel.setCreatedBy(null);
		attDefModel.setCreated(null);
		attDefModel.setModified(null);
		attDefModel.setModifiedBy(null);
		if (longName != null) {
			attDefModel.setTitle(longName);
		}
		if (description != null) {
			attDefModel.setDescription(description);
		}
		attDefModel.setMultiValued(multiValued);
		attDefModel.setRange(typeRef);

		if (extendedMetadata != null) {
			if (extendedMetadata.getSameAs() != null) {
				attDefModel.setSameAs(extendedMetadata.getSameAs());
			}
			if (extendedMetadata.getMatching() != null) {
				attDefModel.setMatchingProperty(extendedMetadata.getMatching());
			}
			attDefModel.setMandatory(extendedMetadata.isMandatory());
		}
		return attDefModel.getModel();
	}

	/**
	 * Looks up the type reference in the package and answers true when the data type's extension
	 * names the XSD date URI, either as sameAs or as its date-time type. A null reference, an
	 * unknown data type or a missing extension each give false.
	 */
	private boolean isDateDataType(final ReqIfPackage reqIfPackageModel, final String dataTypeRef) {
		if (dataTypeRef != null) {
			final DataType dataType = reqIfPackageModel.getDataTypeByIdentifier(dataTypeRef);
			if (dataType != null) {
				final DatatypeDefinitionExtension extendedMetadata = dataType.getExtendedMetadata();
				if (extendedMetadata != null) {
					final String sameAs = extendedMetadata.getSameAs();
					if (XSDDatatype.XSDdate.getURI().equals(sameAs)) {
						return true;
					}
					if ((extendedMetadata.getDateTimeType() != null) && (XSDDatatype.XSDdate.getURI().equals(extendedMetadata.getDateTimeType()))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Uses the same lookup as isDateDataType, but tests against the XSD time URI.
	 */
	private boolean isTimeDataType(final ReqIfPackage reqIfPackageModel, final String dataTypeRef) {
		if (dataTypeRef != null) {
			final DataType dataType = reqIfPackageModel.getDataTypeByIdentifier(dataTypeRef);
			if (dataType != null) {
				final DatatypeDefinitionExtension extendedMetadata = dataType.getExtendedMetadata();
				if (extendedMetadata != null) {
					final String sameAs = extendedMetadata.getSameAs();
					if (XSDDatatype.XSDtime.getURI().equals(sameAs)) {
						return true;
					}
					if ((extendedMetadata.getDateTimeType() != null) && (XSDDatatype.XSDtime.getURI().equals(extendedMetadata.getDateTimeType()))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Compares the range of an existing project attribute definition with the incoming data type URI.
	 * 
	 * @param existingProjectAttrDef
	 * @param incomingAttrDefTypeURI
	 * @return <code>true</code> if the comparison succeeded, <code>false</code> otherwise
	 */
	public boolean migrationDataTypeCompare(final com.ibm.rdm.fronting.server.common.types.AttributeDefinition existingProjectAttrDef, final String incomingAttrDefTypeURI) {
		// A null range never matches, even when the incoming URI is also null; otherwise the two
		// must be equal strings.
		final String projectDataTypeURI = existingProjectAttrDef.getRange();
		if (projectDataTypeURI == null) {
			return false;
		}
		return projectDataTypeURI.equals(incomingAttrDefTypeURI);
	}

	/**
	 * Compares the multi-valued setting with an existing project attribute definition.
	 * 
	 * @param existingProjectAttrDef
	 * @return <code>true</code> if the comparison succeeded, <code>false</code> otherwise
	 */
	public boolean migrationMultipleValuesAllowedCompare(final com.ibm.rdm.fronting.server.common.types.AttributeDefinition existingProjectAttrDef) {
		// Only equality of the flags counts, so two single-valued definitions match just as two
		// multi-valued ones do.
		if (this.isMultiValued() == existingProjectAttrDef.isMultiValued()) {
			return true;
		}
		return false;
	}

	public void accept(final GraphableVisitor visitor) {
		visitor.visit(this);
	}

	public ReqIfDataType getType() {
		return this.type;
	}

	public void setType(final ReqIfDataType type) {
		this.type = type;
	}

	/**
	 * Takes the first upstream graph node as the data type. An empty list, or a first node of
	 * another class, gives null, and both validate and isEnumerationAttributeDefinition rely on
	 * that null.
	 */
	public DataType getDataType() {
		DataType dt = null;
		final ArrayList<Graphable> nodes = this.getUpstreamNodes();
		if (nodes.size() > 0) {
			if (nodes.get(0) instanceof DataType) {
				dt = (DataType) nodes.get(0);
			}
		}
		return dt;
	}

	public boolean isReqIFForeignAttribute() {
		// This is a case-sensitive prefix test, and a null or empty long name is never foreign.
		if (!Strings.isNullOrEmpty(getLongName()) && getLongName().startsWith("ReqIF.Foreign"))
			return true;
		return false;
	}

	public boolean isStandardReqIFAttribute() {
		if (isReqIFForeignAttribute())
			return true;

		// Besides the foreign prefix, exactly five fixed names count as standard, compared
		// case-sensitively; a null long name gives false.
		if (longName != null && (longName.equals("ReqIF.Text") || longName.equals("ReqIF.Name") || longName.equals("ReqIF.ChapterName") || longName.equals("ReqIF.Prefix")
		                || longName.equals("ReqIF.Description")))
			return true;

		return false;
	}

	/**
	 * Records matches for title, description and ReqIF type, and for sameAs only when both sides
	 * have one. Any exception is logged, and the delta filled so far is still returned.
	 */
	public TypeComparisonDelta getDelta(final AttributeDefinition other) {
		final TypeComparisonDelta comparison = new TypeComparisonDelta();
		try {
			comparison.addComparisonValue(TypeComparisonDelta.TITLE, valuesMatch(other.getLongName(), longName));
			comparison.addComparisonValue(TypeComparisonDelta.DESCRIPTION, valuesMatch(other.getDescription(), description));
			// Types are compared by identity, so two untyped definitions count as matching.
			comparison.addComparisonValue(TypeComparisonDelta.REQIF_DATATYPE, (type == other.getType()));

			// check if we have AttributeDefinition values that both have a sameAs value
			if (!Strings.isNullOrEmpty(getSameAs()) && !Strings.isNullOrEmpty(other.getSameAs()))
				comparison.addComparisonValue(TypeComparisonDelta.SAMEAS, (getSameAs().equals(other.getSameAs())));
		} catch (Exception e) {
			logger.error(this.toString() + ".getDelta()", e);
		}
		return comparison;
	}

	/**
	 * Unlike the overload above, this adds no ReqIF type entry; the title is compared against the
	 * repository title.
	 */
	public TypeComparisonDelta getDelta(final com.ibm.rdm.fronting.server.common.types.AttributeDefinition otherRepoResource) {
		final TypeComparisonDelta comparison = new TypeComparisonDelta();
		try {
			comparison.addComparisonValue(TypeComparisonDelta.TITLE, valuesMatch(otherRepoResource.getTitle(), longName));
			comparison.addComparisonValue(TypeComparisonDelta.DESCRIPTION, valuesMatch(otherRepoResource.getDescription(), description));

			// check if we have AttributeDefinition values that both have a sameAs value
			if (!Strings.isNullOrEmpty(getSameAs()) && !Strings.isNullOrEmpty(otherRepoResource.getSameAs()))
				comparison.addComparisonValue(TypeComparisonDelta.SAMEAS, (getSameAs().equals(otherRepoResource.getSameAs())));
		} catch (Exception e) {
			logger.error(this.toString() + ".getDelta()", e);
		}
		return comparison;
	}

	public List<SpecObjectValue> getReferencingSpecObjectValues() {
		final List<SpecObjectValue> specObjectValues = new ArrayList<SpecObjectValue>();
		final List<Edge> neighbours = getDownstreamRelationships();
		for (final Edge edge : neighbours) {
			// Only dependency edges are followed, and only their second endpoint is examined; any
			// other neighbour is skipped.
			if (edge.getEdgeClass() == Edge.EdgeType.DEPENDENCY) {
				final Graphable neighbour = edge.getTwo();
				if ((Object) neighbour instanceof SpecObjectValue) {
					final SpecObjectValue v = (SpecObjectValue) (Object) neighbour;
					specObjectValues.add(v);
				}
			}
		}
		return specObjectValues;
	}

	/**
	 * Make sure attribute definition has an associated data type
	 */
	public boolean validate() {
		if (getDataType() != null)
			return true;

		return false;
	}

	/**
	 * Check if this is attribute definition based on an enum
	 */
	public boolean isEnumerationAttributeDefinition() {
		boolean isEnum = false;
		DataType dt = this.getDataType();
		// A data type of any other class, or no data type at all, leaves the result false.
		if ((Object) dt instanceof DataTypeEnumeration)
			isEnum = true;
		return isEnum;
	}

}
