/*
 * Reads and writes collection documents as RDF/XML. Elements in an attribute-group namespace
 * become Attribute objects, and elements in the attribute namespace become AttributeGroup keys,
 * each attached to the enclosing ArtifactCollection. createXMLLoad supplies a SAX handler that
 * builds these objects as their elements close and types each attribute from the group's style
 * query. RDFXMLSave writes them back as namespaced elements and skips AnyType content. After
 * loading, load touches the collection's annotations and links.
 */
package com.ibm.rdm.collection.util;

import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.rdf.DocumentRoot;
import com.ibm.rdm.collection.rdf.RDFType;
import com.ibm.rdm.collection.rrm.Attribute;
import com.ibm.rdm.collection.rrm.AttributeGroup;
import com.ibm.rdm.collection.rrm.HasAttribute;
import com.ibm.rdm.collection.rrm.HasAttributeGroup;
import com.ibm.rdm.collection.rrm.RrmFactory;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.resource.common.CommonResourceImpl;
import com.ibm.rdm.repository.client.utils.ProjectUtil;

import java.io.IOException;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.xmi.XMIException;
import org.eclipse.emf.ecore.xmi.XMLHelper;
import org.eclipse.emf.ecore.xmi.XMLLoad;
import org.eclipse.emf.ecore.xmi.XMLSave;
import org.eclipse.emf.ecore.xmi.impl.SAXXMLHandler;
import org.eclipse.emf.ecore.xmi.impl.XMLLoadImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLSaveImpl;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("restriction")
public class CollectionResourceImpl extends CommonResourceImpl {

	private static final String XML_NS = "xmlns:";

	private static final String ATTRIBUTE_GROUP_URI = "http://com.ibm.rdm.attribute.group.";
	private static final String ATTRIBUTE_NS_URI = "http://schema.ibm.com/rdm/2008/Attribute#";
	private static final String ATTRIBUTE_NS_PREFIX = "attribute";
	private static final String KEY_ELEMENT = ATTRIBUTE_NS_PREFIX + ":key";
	private static final String RDF_DATATYPE = "datatype";
	private static final String RDF_INTEGER_DATATYPE = "http://www.w3.org/2001/XMLSchema#integer";
	private static final String RDF_BOOLEAN_DATATYPE = "http://www.w3.org/2001/XMLSchema#boolean";


	public CollectionResourceImpl(URI uri) {
		super(uri);
	}


	@Override
	public void load(Map<?, ?> options) throws IOException {
		super.load(options);
		// Each step of the walk is guarded, so an empty resource or a missing RDF or collection
		// part simply ends the load. The first root must be an rdf DocumentRoot, or the cast
		// fails.
		if (!getContents().isEmpty()) {
			DocumentRoot docRoot = (DocumentRoot) getContents().get(0);
			if (docRoot != null) {
				RDFType rdfType = docRoot.getRDF();
				if (rdfType != null) {
					ArtifactCollection collection = rdfType.getCollection();
					if (collection != null) {
						// access the annotations and links of the loaded collection once
						collection.getAnnotations();
						collection.getLinks();
					}
				}
			}
		}
	}


	@Override
	protected XMLSave createXMLSave() {
		return new RDFXMLSave(createXMLHelper());
	}


	protected XMLLoad createXMLLoad() { 
		XMLLoad xmlLoad = new XMLLoadImpl(createXMLHelper()) {
			protected DefaultHandler makeDefaultHandler() {
				return new SAXXMLHandler(resource, helper, options) {
					// State carried between SAX callbacks. attr and attrGroup stay pending until
					// their closing tag. collection is only ever overwritten, never cleared, so it
					// stays set for every later element.
					private Attribute attr;
					private AttributeGroup attrGroup;
					private ArtifactCollection collection;
					private boolean handlingAttr;
					private boolean handlingGroup;
					private Attributes currAttributes;

					@Override
					public void startElement(
							String uri,
							String localName,
							String name,
							Attributes attributes) throws SAXException {
						// elements in an attribute group namespace are attributes, the attribute namespace holds group keys
						handlingAttr = uri.startsWith(ATTRIBUTE_GROUP_URI);
						handlingGroup = uri.equals(ATTRIBUTE_NS_URI);

						// The top of the object stack is checked before super.startElement pushes
						// the new element, so it is the element's parent.
						EObject peekObject = objects.peekEObject();
						if (peekObject instanceof ArtifactCollection) {
							collection = (ArtifactCollection)peekObject;
						}

						if (collection != null && handlingAttr) {
							attr = RrmFactory.eINSTANCE.createAttribute();
							// The key joins the namespace and the local name, e.g.
							// "…group.colors#" plus "shade" gives "…group.colors#shade", which
							// endElement matches on.
							attr.setKey(uri + localName);
						}
						else if (collection != null && handlingGroup) {
							attrGroup = RrmFactory.eINSTANCE.createAttributeGroup();
						}
						// The start tag's attributes are kept because endElement reads
						// rdf:resource from them. Any closing tag clears them, so they survive
						// only for an element without children.
						currAttributes = attributes;
						super.startElement(uri, localName, name, attributes);
					}

					@Override
					public void endElement(String uri, String localName, String name) {
						// Only the closing tag of the same element matches the key, so a nested
						// child's end tag does not complete the pending attribute.
						if (attr != null && attr.getKey().equals(uri + localName)) {
							// Dropping the URI's last character, e.g. the '#' of "…colors#", gives
							// the group namespace used for the style query.
							AttributeType attrType = getAttributeTypeForId(uri.substring(0, uri.length() - 1), attr.getKey());
							// Without a style, a value given as rdf:resource is still read as a URI.
							if (attrType == null) {
								attrType = currAttributes != null && currAttributes.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource") != null ? AttributeType.URI : AttributeType.STRING;
							}
							attr.setType(attrType.getName());
							if (attrType == AttributeType.URI) {
								// The URI type takes its value from rdf:resource; the other types
								// take the accumulated element text.
								attr.setValue(currAttributes.getValue("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
							} else if (text != null) {
								attr.setValue(text.toString());
							}
							HasAttribute hasAttribute = RrmFactory.eINSTANCE.createHasAttribute();
							hasAttribute.setAttribute(attr);
							// collection is known to be set here, because attr is only created
							// while collection is non-null.
							collection.getHasAttributes().add(hasAttribute);
							attr = null;
							handlingAttr = false;
						}
						else if (attrGroup != null) {
							// A pending group completes on the next closing tag, taking the text
							// read so far as its key; with no text, the key is left unset.
							if (text != null) {
								attrGroup.setKey(text.toString());
							}
							HasAttributeGroup hasAttributeGroup = RrmFactory.eINSTANCE.createHasAttributeGroup();
							hasAttributeGroup.setAttributeGroup(attrGroup);
							collection.getHasAttributeGroups().add(hasAttributeGroup);
							attrGroup = null; 
							handlingGroup = false;
						}
						currAttributes = null;
						super.endElement(uri, localName, name);
					}

					// Returns null when the style query throws an IOException, which is recorded as
					// a load warning.
					private EList<AttributeStyle> getAttributeStyles(String groupNamespace) {
						EList<AttributeStyle> styles = null;
						try {
							// The project is resolved from this resource's URI, so style lookups
							// depend on where the resource is loaded from.
							styles = AttributeGroupStyleQueryManager.getInstance()
							.getStyle(groupNamespace, 
									ProjectUtil.getInstance().getProject(CollectionResourceImpl.this.getURI().toString()))
									.getAttributeStyles();
						} catch (IOException e) {
							// The failure is reported as a warning rather than thrown, so loading
							// goes on and the attribute falls back to a URI or STRING type.
							warning(new XMIException(e, getLocation(), getLineNumber(), getColumnNumber()));
						}
						return styles;
					}

					// Returns the type of the first style whose key matches, or null when no style
					// matches or the query failed.
					private AttributeType getAttributeTypeForId(String groupNamespace, String key) {
						AttributeType type = null;
						EList<AttributeStyle> styles = getAttributeStyles(groupNamespace);
						if (styles == null) {
							return type;
						}
						for (AttributeStyle style : styles) {
							if (style.getKey().equals(key)) {
								type = style.getType();
								break;
							}
						}
						return type;
					}

				};
			}
		};
		return xmlLoad;
	} 


	/**
	 * XMLSave implementation for RDF files
	 */
	class RDFXMLSave  extends XMLSaveImpl {
		public RDFXMLSave(XMLHelper helper) {
			super(helper);
		}


		@Override
		protected void saveElement(EObject o, EStructuralFeature f) {
			if (o instanceof HasAttribute) {
				HasAttribute hasAttribute = (HasAttribute)o;
				// the key is the group namespace up to and including '#', followed by the attribute name
				int index = hasAttribute.getAttribute().getKey().indexOf('#') + 1;
				String namespaceUri = hasAttribute.getAttribute().getKey().substring(0, index);
				String namespacePrefix = namespaceUri.substring(namespaceUri.lastIndexOf('.') + 1, namespaceUri.length() - 1);
				String name = hasAttribute.getAttribute().getKey().substring(index);
				Attribute attr = hasAttribute.getAttribute();
				String val = attr.getValue();
				// An attribute with a null value is left out of the output entirely.
				if (val != null) {
					doc.startElement(namespacePrefix + ':' + name);
					// Each element declares its own namespace inline, so no prefix has to be
					// registered on the document root.
					doc.addAttribute(XML_NS + namespacePrefix, namespaceUri);

					// URI values become an empty element with rdf:resource. Boolean and integer
					// values get an rdf:datatype before their text, and any other type is written
					// as plain text.
					if (AttributeType.URI.getName().equals(attr.getType())) {
						doc.addAttributeNS("rdf", "resource", val);
						doc.endElement();
					}
					else {
						if (AttributeType.BOOLEAN.getName().equals(attr.getType())) {
							doc.addAttributeNS("rdf", RDF_DATATYPE, RDF_BOOLEAN_DATATYPE);
						}
						else if (AttributeType.INTEGER.getName().equals(attr.getType())) {
							doc.addAttributeNS("rdf", RDF_DATATYPE, RDF_INTEGER_DATATYPE);
						}
						doc.endContentElement(val);
					}
				}
			}
			else if (o instanceof HasAttributeGroup) {
				HasAttributeGroup hasAttributeGroup = (HasAttributeGroup)o;
				// A group is written as an attribute:key element whose text is the group key,
				// which is the shape the loader maps back to an AttributeGroup.
				doc.startElement(KEY_ELEMENT);
				doc.addAttribute(XML_NS + ATTRIBUTE_NS_PREFIX, ATTRIBUTE_NS_URI);
				doc.endContentElement(hasAttributeGroup.getAttributeGroup().getKey());
			}
			else if (o instanceof AnyType) {
				// AnyType elements are not written
				return;
			}
			else {
				super.saveElement(o, f);
			}

		}

	}
}
