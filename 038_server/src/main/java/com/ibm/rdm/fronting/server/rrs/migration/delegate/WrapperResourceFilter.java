/*
 * Passes the RDF description of a wrapped binary resource through while collecting what is needed
 * to migrate it. The start handler links the artifact to the wrapped file and its revision,
 * records the namespace prefixes of the rdf:RDF element, and notes when an attribute group key or
 * an attribute-group value begins; characters gathers their text and endElement closes them. At
 * endDocument the collected keys choose the artifact type, the collected values become attribute
 * values, and the resource is marked to be moved. endDocument relies on the earlier events having
 * filled the namespace and value maps.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.rrs.migration.ResourceDelta;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.team.jfs.app.migration.IDataMigrationTransformer;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XMLFilter implementation to process and migrate wrapped resources
 * 
 *
 */
public class WrapperResourceFilter extends AbstractMigrationFilter {

	private static String ATTRIBUTE_KEY = "http://schema.ibm.com/rdm/2008/Attribute#key";
	private static String ATTRIBUTE_PREFIX = "http://com.ibm.rdm.attribute.group.";
	/**
	 * Maps prefix to namespace URI, filled only from xmlns declarations on the rdf:RDF element;
	 * prefixes declared on other elements are not resolved.
	 */
	private Map<String, String> nsMap = new HashMap<String, String>();
	/**
	 * True between the start and end of an attribute key element.
	 */
	private boolean inAttributeGroupKey;
	/**
	 * Set at each key's start so that only the first text chunk of that key is preceded by a
	 * comma.
	 */
	private boolean newAttributeGroupKey;
	/**
	 * Resolved name, namespace plus local name, of the attribute value element being read, or null
	 * when none is open.
	 */
	private String currentAttributeKey;
	/**
	 * Text of each attribute value keyed by resolved name; a repeated element starts over, so its
	 * last occurrence wins.
	 */
	private Map<String, String> attributeValues = new HashMap<String, String>();
	private final IDataMigrationTransformer.RevisionInfo binaryInfo;
	
	public WrapperResourceFilter(XMLReader parent, IDataMigrationTransformer.RevisionInfo binaryInfo) {
		super(parent);
		this.binaryInfo = binaryInfo;
	}
	
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

		// For a resourceUrl ending in /abc, the wrapped URI is ../ plus the service name plus
		// /abc, and the revision URI adds ?revision= and the revision id.
		if ("reference:reference".equals(qName)) {
			// insert reference to the wrapped resource
			String refUri = "../"
					+ RRCConstants.Service.WrappedResources.getName() + "/"
					+ binaryInfo.resourceUrl.substring(binaryInfo.resourceUrl
							.lastIndexOf('/') + 1);
			getMigrationArtifact().addResourceProperty(
					new MigrationArtifact.ResourceProperty(
							RRMWrapperResource.wrappedResourceURI.getURI(),
							refUri));
			refUri += "?revision=" + binaryInfo.revisionId;
			getMigrationArtifact().addResourceProperty(
					new MigrationArtifact.ResourceProperty(
							RRMWrapperResource.wrappedResourceRevisionURI.getURI(),
							refUri));
		}
		
		
		if ("rdf:RDF".equals(qName)){
			for (int i = 0; i < atts.getLength(); i++) {
				String nextQName = atts.getQName(i);
				if (nextQName.startsWith("xmlns:")){
					// Stores the text after xmlns:, so xmlns:rdf gives the key rdf.
					nsMap.put(nextQName.substring(6), atts.getValue(i));
				}
				}
		}
		// A qName without a prefix resolves to no namespace.
		int colonIndex = qName.indexOf(':');
		String ns = colonIndex < 0 ? null : nsMap.get(qName.substring(0, colonIndex));
		// Names are resolved by joining namespace and local part with no separator, which is how
		// ATTRIBUTE_KEY is spelled.
		if (ns != null){
			String resolvedName = ns + qName.substring(colonIndex+1);
			
			if (ATTRIBUTE_KEY.equals(resolvedName)) {
				inAttributeGroupKey = true;
				newAttributeGroupKey = true;
			} else if (ns.startsWith(ATTRIBUTE_PREFIX)){
				currentAttributeKey = resolvedName;
				attributeValues.remove(resolvedName);
			}
		}
		
		// Every start tag is forwarded after the bookkeeping above.
		super.startElement(uri, localName, qName, atts);
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Each key is appended to the comma-separated attribute group entry; a key split over
		// several characters calls is joined back into one part.
		if (inAttributeGroupKey){
			String keyValue = new String(ch, start, length);
			DescribeEntry describeEntry = getMigrationResource().getDescribeEntry(RRC20toRRS30MigrationDelegate.AttributeQName.ATTRIBUTE_GROUP.toString());
			if (describeEntry == null) {
				getMigrationResource().addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL, null, RRC20toRRS30MigrationDelegate.AttributeQName.ATTRIBUTE_GROUP.toString(), keyValue, XSDDatatype.XSDstring.getURI());
			} else {
				// With keys a and b the entry reads a,b; a key arriving as chunks ab and c gives
				// abc, because the flag is cleared after the first chunk.
				String concatenatedValue = describeEntry.getValue() + (newAttributeGroupKey ? "," : "") + keyValue;
				describeEntry.setValue(concatenatedValue);
			}
			newAttributeGroupKey = false;
		} else if (currentAttributeKey != null){
			// assume attribute is single valued
			String previousValue = attributeValues.get(currentAttributeKey);
			String chunk = new String(ch, start, length);
			attributeValues.put(currentAttributeKey, previousValue == null ? chunk : previousValue + chunk);
		}
	
		// Text is forwarded unchanged in both cases.
		super.characters(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		int colonIndex = qName.indexOf(':');
		String ns = colonIndex < 0 ? null : nsMap.get(qName.substring(0, colonIndex));
		if (ns != null) {
			String resolvedName = ns + qName.substring(colonIndex + 1);
			// Closing any other resolved element ends the current attribute value, so later text
			// is not collected; elements with no prefix or an unknown one leave it open.
			if (ATTRIBUTE_KEY.equals(resolvedName)) {
				inAttributeGroupKey = false;
			} else {
				currentAttributeKey = null;
			}
		}
		super.endElement(uri, localName, qName);
	}

	@Override
	public void endDocument()  throws SAXException {
		// add document-related resource mappings
		try {
			// add the artifact format
			String format = this.binaryInfo.contentType;
			getMigrationArtifact().addLiteral(new MigrationArtifact.Literal(RRMWrapperResource.wrappedResourceMimeType.getURI(), format));
			Resource formatResource = getMigrationResource()
					.getProjectTypeSystem()
					.getWellKnownArtifactFormat(RRMType.ArtifactFormats.WrapperResource, getHttpContext());
			// The format attribute is added only when the project type system defines a
			// wrapper-resource format.
			if (formatResource != null) {
				getMigrationArtifact()
						.addAttrVal(new Attribute(getMigrationResource().getProjectTypeSystem()
							.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ArtifactFormat, getHttpContext()).getURI(),
							formatResource.getURI(), Attribute.Type.RESOURCE));	
			}
			
			// The comma-joined group keys gathered in characters decide the artifact type.
			DescribeEntry attributeGroupNamespaceEntry = getMigrationResource().describedMap.get(RRC20toRRS30MigrationDelegate.AttributeQName.ATTRIBUTE_GROUP.toString());
			
			Resource artifactType = null;
			// With no group key, and below when the keys map to no type, the type is looked up
			// under the fallback name built from FALLBACK_OBJECT_TYPE and the wrapper format name.
			if (attributeGroupNamespaceEntry == null) {
					String attributeGroupNamespacesLiteral = RRC20toRRS30MigrationCommand.FALLBACK_OBJECT_TYPE
					+ RRMType.ArtifactFormats.WrapperResource.getName();
					artifactType = getAttributeGroupMappingAccessor().getTypeResource(getMigrationResource().getProjectTypeSystem(), new String[]{attributeGroupNamespacesLiteral});
			} else {
				String attributeGroupNamespacesLiteral = attributeGroupNamespaceEntry.getValue();
				String[] attributeGroupNamespaces = attributeGroupNamespacesLiteral.split(",");
				artifactType = getAttributeGroupMappingAccessor().getTypeResource(getMigrationResource().getProjectTypeSystem(), attributeGroupNamespaces);
				if (artifactType == null) {
					// The unmatched key list is recorded as a delta before falling back.
					getMigrationResource().addThisDelta(ResourceDelta.attributeGroupMappingNotFound, attributeGroupNamespacesLiteral);
					attributeGroupNamespacesLiteral = RRC20toRRS30MigrationCommand.FALLBACK_OBJECT_TYPE
						+ RRMType.ArtifactFormats.WrapperResource.getName();
					artifactType = getAttributeGroupMappingAccessor().getTypeResource(getMigrationResource().getProjectTypeSystem(), new String[]{attributeGroupNamespacesLiteral});	
				} else {

					if (attributeGroupNamespaceEntry != null) {
						// Collected values are applied only when the group keys found a type; a
						// value with no attribute definition is recorded as a delta and skipped,
						// and a null created attribute is dropped.
						for (String attributeValueKey : attributeValues.keySet()) {
							Resource attributeDefinition = getAttributeGroupMappingAccessor().getAttributeResource(getMigrationResource().getProjectTypeSystem(), attributeValueKey);
							if (attributeDefinition == null) {
								getMigrationResource().addThisDelta(ResourceDelta.attributeMappingNotFound, attributeValueKey);
								continue;
							}
							Attribute attribute = getAttributeGroupMappingAccessor().createAttributeValue(getMigrationResource(), attributeValueKey, attributeValues.get(attributeValueKey));
							if (attribute != null) {
								getMigrationArtifact().addAttrVal(attribute);
							}
						}
					}
				}
			}
			
			this.getMigrationArtifact().addOfType(artifactType.getURI());
			
			// The described format becomes RDF/XML and the action becomes MOVE, replacing any
			// action set before.
			getMigrationResource().addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL, null, "format", HttpContentTypes.RdfXml.getMimeType(), null);
			getMigrationResource().setAction(BaseMigrationCommand.MigrationResource.Action.MOVE);
		} catch (Exception ex) {
			// Any failure in these steps, including from the type lookups, is rethrown wrapped in
			// a SAXException, and super.endDocument is then not called.
			throw new SAXException(ex);
		}
		super.endDocument();
	}
	

}
