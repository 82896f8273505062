/*
 * Serves read-only RDF/XML descriptions built from a project's type system. The request URI is
 * described to find its resource context, that context selects the project type system, and the
 * rdf:type of the resolved type resource picks one of three branches. Object types become an OSLC
 * resource shape: createPropertyFromAttribute derives each attribute's cardinality, value type,
 * default and enum values and hands them to getOSLCProperty. Attribute definitions and attribute
 * types become an rdf:Property with label and comment, and attribute types also list their enum
 * entries. The finished model is serialized once into bytes so the Content-Length header matches
 * the body.
 */
package com.ibm.rdm.fronting.server.services.types.internal;

import com.hp.hpl.jena.datatypes.xsd.impl.XMLLiteralType;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;

/**
 * Handles a GET for a Resource Shape. Depending on the URL that is requested,
 * an appropriate resource (requirement, requirement collection) shape or
 * attribute description will be returned.
 */
public class ResourceShapeService extends InternalDomainServiceBase {

	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		String requestUriString = RequestUtils.getRequestURI(context.getRequest());
		DescribeResult describe = QueryServiceUtil.describe(requestUriString, null, context);
		// The value of the resource context entry in the describe result selects which project's
		// type system resolves the request URI.
		DescribeEntry resourceContext = describe.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(), JFSFoundationVocabulary.getURI());
		IProjectTypeSystem typeSystem = context.getProjectTypeSystem(resourceContext.getValue());
		// Without a type system for that context the request fails before any model is built.
		if(typeSystem == null) {
			throw RRSException.newProjectContextNotFoundException();
		}

		Resource typeRes = typeSystem.getTypeResource(requestUriString, context);

		// The shape model is the default; both attribute branches replace it with an attribute
		// model, so only object types write into this one.
		Model model = OSLCModel.initializeResourceShapeModel();
		ExtendedIterator<Statement> attributeIterator = null;

		Resource res = null;
		Resource rdfType = typeRes.getPropertyResourceValue(com.hp.hpl.jena.vocabulary.RDF.type);
		// The branch is chosen by comparing rdf:type URIs: object type gives a shape, attribute
		// definition gives a property, attribute type gives a property plus enum entries, and
		// anything else is rejected as method not allowed.
		if(rdfType.getURI().equals(RRMType.ObjectType.getURI())) {

			res = model.createResource(requestUriString, OSLCModel.resourceShape);
			
			Statement title = typeRes.getProperty(DCTerms.title);
			if(title != null) {
				// The title is copied as an XML literal rather than a plain string.
				res.addProperty(DCTerms.title, title.getString(), XMLLiteralType.theXMLLiteralType);
			}			

			// check whether type is a requirement collection or requirement
			Statement format = typeRes.getProperty(RRMType.defaultFormat);
			// Only a type with a default format gets describes triples: the requirement or
			// collection class, the format itself, and the type resource.
			if (format != null) {
				Resource collectionFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Collection, context);
				String artifactType = format.getResource().getURI();
				// check if the artifact is a collection or a requirement
				if(artifactType.equals(collectionFormatValue.getURI())) {
					res.addProperty(OSLCModel.describes, OSLCModel.requirementCollectionClass20);
				}else {
					res.addProperty(OSLCModel.describes, OSLCModel.requirementClass20);
				}
				res.addProperty(OSLCModel.describes, format.getObject());

				//Couple the artifact type with the shape
				res.addProperty(OSLCModel.describes, typeRes);
			}

			// add the user and system attributes as OSLC properties
			StmtIterator iterator = typeRes.listProperties(RRMType.hasAttribute);
			// andThen chains user attributes before system attributes, so one loop converts both
			// into properties of the same shape.
			attributeIterator = iterator.andThen(typeRes.listProperties(RRMType.hasSystemAttribute));
			while(attributeIterator.hasNext()) {

				Statement statement = attributeIterator.next();
				String attributeUrl = statement.getResource().getURI();
				// Each attribute becomes its own oslc property node in the shared model, linked
				// from the shape.
				Resource oslcPropertyRes = createPropertyFromAttribute(model, attributeUrl, typeSystem, context,  false);
				res.addProperty(OSLCModel.property, oslcPropertyRes);

			}

			//added to include the resource's instanceShape 
			Resource oslcProp = model.createResource(OSLCModel.propertyResource);
			oslcProp.addProperty(OSLCModel.name, OSLCModel.instanceShape.getLocalName());
			oslcProp.addProperty(OSLCModel.occurs, model.createResource(OSLCModel.OCCURS_EXACTLY_ONE));
			oslcProp.addProperty(OSLCModel.allowedValue, model.createResource(requestUriString));
			oslcProp.addProperty(OSLCModel.propertyDefinition, OSLCModel.instanceShape);
			oslcProp.addProperty(OSLCModel.valueType, OSLCModel.resourceValueType);
			res.addProperty(OSLCModel.property, oslcProp);

		}else if(rdfType.getURI().equals(RRMType.AttributeDefinition.getURI())) {

			
			// Label and comment come from the attribute definition resolved by the request URI,
			// not from typeRes.
			Resource attributeDef = typeSystem.getAttributeDefinition(context, requestUriString);
			model = OSLCModel.initializeResourceAttributeModel();
			res = model.createResource(requestUriString, OSLCModel.propertyRdf);
			
			//add the label property, taken from dcterms:title; empty if there is none
			String label =""; 
			Statement title = attributeDef.getProperty(DCTerms.title);
			if(title != null) {
				label = title.getString();
			}
			// rdfs:label is always written, as an empty string when the definition has no title;
			// rdfs:comment below follows the same rule.
			res.addProperty(OSLCModel.rdfsLabel, label);
			
			//add the comment property, taken from dcterms:description; empty if there is none
			String comment ="";
			Statement desc = attributeDef.getProperty(DCTerms.description);
			if(desc != null) {
				comment = desc.getString();
			}
			res.addProperty(OSLCModel.rdfsComment, comment);
			
		}else if(rdfType.getURI().equals(RRMType.AttributeType.getURI())) {
		
			Resource attributeDef = typeSystem.getAttributeDefinition(context, requestUriString);
			model = OSLCModel.initializeResourceAttributeModel();
			res = model.createResource(requestUriString, OSLCModel.propertyRdf);
			
			//add the label property, taken from dcterms:title; empty if there is none
			String label =""; 
			Statement title = attributeDef.getProperty(DCTerms.title);
			if(title != null) {
				label = title.getString();
			}
			res.addProperty(OSLCModel.rdfsLabel, label);
			
			//add the comment property, taken from dcterms:description; empty if there is none
			String comment ="";
			Statement desc = attributeDef.getProperty(DCTerms.description);
			if(desc != null) {
				comment = desc.getString();
			}
			res.addProperty(OSLCModel.rdfsComment, comment);
			
			// Enum entries are read from the type resource itself, while label and comment came
			// from the attribute definition.
			Resource enumEntries = typeRes.getPropertyResourceValue(com.ibm.rdm.fronting.server.common.jena.core.RRMType.enumEntries);
			if (enumEntries != null) {
				// Every statement of the enum entries resource must have a resource as its object,
				// since getResource is called on each one.
				StmtIterator rdfSeq = enumEntries.listProperties();
				while (rdfSeq.hasNext()) {
					Statement seq = rdfSeq.next();
					
					StmtIterator iter = seq.getResource().listProperties();
					// An entry with no properties is skipped; otherwise the subject of its first
					// statement, which is the entry itself, names a new rdf:Property in the
					// output.
					if (iter.hasNext()) {	
						Statement stmt = iter.nextStatement();
						Resource enumRes = model.createResource(stmt.getSubject().getURI(), OSLCModel.propertyRdf);
						
						//add the title property under label, mapped to rdfs:label
						String liLabel = "";
						Statement liTitle = seq.getResource().getProperty(DCTerms.title);
						if(liTitle != null) {
							liLabel = liTitle.getString();
						}
						enumRes.addProperty(OSLCModel.rdfsLabel, liLabel);
						
						//add the description property under comment, mapped to rdfs:comment
						String liComment = "";
						Statement liDesc = seq.getResource().getProperty(DCTerms.description);
						if(liDesc != null) {
							liComment = liDesc.getString();
						}
						enumRes.addProperty(OSLCModel.rdfsComment, liComment);
					}
				}
			}
		}else {
			throw RRSException.newMethodNotAllowException();
		}

		// The model is written as abbreviated RDF/XML with an empty base URI into a byte array, so
		// its length is known before the entity and headers are set.
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		model.write(newModelContent, "RDF/XML-ABBREV", "");
		byte[] adaptedModelBytes = newModelContent.toByteArray();
		setResponseEntity(context.getResponse(), new ByteArrayInputStream(adaptedModelBytes));
		context.getResponse().setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
		context.getResponse().setHeader("Content-Length", String.valueOf(adaptedModelBytes.length));

	}

	/**
	 * Builds one oslc property node for an attribute URL, reading cardinality, range, enum entries
	 * and default from the attribute definition and delegating node construction to
	 * getOSLCProperty.
	 */
	private Resource createPropertyFromAttribute(Model model, String attributeUrl, IProjectTypeSystem typeSystem, IInternalHttpServiceExecutionContext context,  boolean isAttributeRequest) throws Exception {

		String requestUriString = RequestUtils.getRequestURI(context.getRequest());

		Resource attributeDef = typeSystem.getAttributeDefinition(context, attributeUrl);
		String propertyDefinition = attributeUrl;
		String occurs = null;
		Resource valueType = OSLCModel.resourceValueType;
		// Handle cases where we use a specified OSLC property instead of the properties defined in the attribute
		Resource sameAsRes = attributeDef.getPropertyResourceValue(OWL.sameAs);
		if(sameAsRes != null) {
			
			// A sameAs to dcterms:title replaces the property definition and forces exactly-one;
			// dcterms:description, or any sameAs on a system attribute, forces zero-or-one. Other
			// sameAs targets keep the attribute URL and fall through to the flags.
			if(DCTerms.title.getURI().equals(sameAsRes.getURI()) ) {
				propertyDefinition = sameAsRes.getURI();
				occurs = OSLCModel.OCCURS_EXACTLY_ONE;
			}else if(DCTerms.description.getURI().equals(sameAsRes.getURI()) ||
					typeSystem.isSystemAttribute(attributeDef.getURI(), context)) {
				
				propertyDefinition = sameAsRes.getURI();
				occurs =OSLCModel.OCCURS_ZERO_OR_ONE;
			}
	
		}

		if(occurs == null) {
			// Both the mandatory and multiValued statements must exist on the definition, since
			// their results are dereferenced directly.
			boolean mandatory = attributeDef.getProperty(RRMType.mandatory).getBoolean();
			boolean multiValued = attributeDef.getProperty(RRMType.multiValued).getBoolean();
			occurs = calculateOccurs(mandatory, multiValued);
		}

		// The range statement must exist; rangeUri is null only when the range is a blank node,
		// which then leaves the generic value type and no enum lookup.
		String rangeUri = attributeDef.getProperty(RRMType.range).getResource().getURI();
		// The value type is looked up from the range whenever a range is set.
		// Otherwise it stays the generic resource value type.
		if(rangeUri != null) {
			// getOSLCProperty later follows the valueType link of whatever resource the type
			// system returns for this range.
			valueType = typeSystem.getAttributeType(context, rangeUri);
		}

		Resource enumEntries = null;

		boolean doEnums = true;
		if(sameAsRes != null) {

			// no enum entries for the artifact format attribute
			String artifactFormat = XmlNamespaces.RRS30Types.getURL() + "ArtifactFormat";
			// An attribute mapped by sameAs to the RRS30Types ArtifactFormat URI gets no allowed
			// values even when its range type has enum entries.
			if(artifactFormat.equals(sameAsRes.getURI())){
				doEnums = false;
			}
		}
		if(rangeUri != null && doEnums) {
			Resource typeRes = typeSystem.getTypeResource(rangeUri, context);
			enumEntries = typeRes.getPropertyResourceValue(com.ibm.rdm.fronting.server.common.jena.core.RRMType.enumEntries);
		}
		// The default is the rdf:value of the defaultValue resource; it stays null when either is
		// absent.
		Resource defaultValueResource = attributeDef.getPropertyResourceValue(RRMType.defaultValue);
		Statement defaultValue = null;
		if(defaultValueResource != null) {
			defaultValue = defaultValueResource.getProperty(com.hp.hpl.jena.vocabulary.RDF.value);
		}

		// readOnly is passed as false, so attribute properties never carry a readOnly triple.
		return getOSLCProperty(model, requestUriString, attributeDef.getProperty(DCTerms.title),
				attributeDef.getProperty(DCTerms.description), occurs, defaultValue, rangeUri, propertyDefinition, valueType, enumEntries, false, attributeDef.getPropertyResourceValue(OWL.sameAs));
	}

	/**
	 * Maps the flags to an OSLC cardinality: mandatory and multi-valued gives one-or-many,
	 * mandatory only gives exactly-one, multi-valued only gives zero-or-many, neither keeps
	 * zero-or-one.
	 */
	private String calculateOccurs(boolean mandatory, boolean multiValued) {

		String occurs = OSLCModel.OCCURS_ZERO_OR_ONE;

		if(mandatory) {
			if(multiValued) {
				occurs = OSLCModel.OCCURS_ONE_OR_MANY;
			}else {
				occurs = OSLCModel.OCCURS_EXACTLY_ONE;
			}
		}else {
			if(multiValued) {
				occurs = OSLCModel.OCCURS_ZERO_OR_MANY;
			}	
		}

		return occurs;
	}

	/**
	 * Creates a new property node in the shape model and adds each triple only for a non-null
	 * input, except the property definition, which is always added.
	 */
	private  Resource getOSLCProperty(Model shapeModel, String resourceURL,
			Statement name, Statement desc, String occurs,
			Statement defaultValue, String range, String propertyDefinition, Resource valueType,
			Resource enumEntries, boolean readOnly,  Resource sameAsRes)
	throws Exception {

		Resource oslcProp = shapeModel
		.createResource(OSLCModel.propertyResource);

		// name
		if (propertyDefinition != null) {
			// The oslc name is the last path segment of the definition URI; for example the
			// dcterms title URI has path /dc/terms/title, giving title.
			String resPath = new URI(propertyDefinition).getPath();
			oslcProp.addProperty(OSLCModel.name, resPath
					.substring(resPath.lastIndexOf("/") + 1));
		}

		if (name != null) {
			oslcProp.addProperty(DCTerms.title, name.getString(), 
					XMLLiteralType.theXMLLiteralType);
		}

		// desc
		if (desc != null) {
			oslcProp.addProperty(DCTerms.description, desc.getString(),
					XMLLiteralType.theXMLLiteralType);
		}
		// Occurs
		if (occurs != null) {
			oslcProp.addProperty(OSLCModel.occurs, shapeModel
					.createResource(occurs));
		}

		// DefaultValue
		if(defaultValue != null) {

			// A resource default is written as a resource with the same URI; a literal default
			// becomes an XML literal string.
			if(defaultValue.getObject().isResource()) {
				oslcProp.addProperty(OSLCModel.defaultValue, 
						shapeModel.createResource(defaultValue.getResource().getURI()));

			}else {
				oslcProp.addProperty(OSLCModel.defaultValue, 
						defaultValue.getString(), XMLLiteralType.theXMLLiteralType);
			}

		}


		//	ReadOnly
		if(readOnly) {
			oslcProp.addProperty(OSLCModel.readOnly, "true");
		}

		// Range
		if (range != null) {
			oslcProp.addProperty(OSLCModel.range, shapeModel
					.createResource(range));
		}

		// propertDefinition
		oslcProp.addProperty(OSLCModel.propertyDefinition, shapeModel
				.createResource(propertyDefinition));

		//EnumEntries
		if (enumEntries != null) {
			// All enum values hang off one allowed-values node linked from the property.
			Resource allowedValues = shapeModel
			.createResource(OSLCModel.resourceAllowedValues );
			oslcProp.addProperty(
					OSLCModel.allowedValues,
					allowedValues);

			StmtIterator rdfSeq = enumEntries.listProperties();
			while (rdfSeq.hasNext()) {
				Statement seq = rdfSeq.next();
				// Each rdf:value statement adds the entry resource (its subject), not the value;
				// entries without rdf:value are left out, and repeats add nothing because a Jena
				// model holds a set of statements.
				StmtIterator listItems = seq.getResource().listProperties(RDF.value);
				while(listItems.hasNext()) {
					Statement item = listItems.next();
					allowedValues.addProperty(OSLCModel.allowedValue, item.getSubject());

				}
			}
		}

		// Valuetype
		if (valueType != null) {
			String valueTypeUri = valueType.getURI();
			// The generic resource value type is written as is; any other value type is replaced
			// by the URI of its own valueType property, which must exist.
			if(!valueTypeUri.equals(OSLCModel.resourceValueType.getURI())) {
				valueTypeUri = valueType.getPropertyResourceValue(RRMType.valueType).getURI();
			}

			oslcProp.addProperty(OSLCModel.valueType, shapeModel
					.createResource(valueTypeUri));
		}


		return oslcProp;
	}

	/**
	 * Types are read-only over this service: POST, PUT and DELETE each throw method not allowed.
	 */
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		throw RRSException.newMethodNotAllowException();

	}

	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		throw RRSException.newMethodNotAllowException();

	}

	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {

		throw RRSException.newMethodNotAllowException();
	}

	/**
	 * Every request URI maps to the Types service category.
	 */
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		return RRCConstants.Service.Types;
	}

	public boolean requiresLicenseCheck() {
		return false;
	}

}
