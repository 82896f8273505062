/*
 * Serves as the abstract base for REST resources. It registers serializers and parsers for many
 * formats, plus two filters: one turns UUIDs into strings, the other turns EMF objects into
 * ObjectMaps and back. EObjectFilter.filter walks every attribute and reference of an object's
 * class into a map keyed by feature name, tagged with "_eQualifiedClassName". unfilter reverses
 * this: it reads that tag, looks up the package in the global EMF registry, creates the object and
 * sets each feature whose name, as produced by getReferenceName, matches a key. GET /debug
 * reports, and POST /debug/{flag} sets, the log4j levels for the classes from getDebugClasses().
 * onPreCall logs every request at debug level.
 */
package com.ibm.team.repository.service;

import com.ibm.juno.core.BeanContext;
import com.ibm.juno.core.ClassMeta;
import com.ibm.juno.core.ObjectList;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.filter.PojoFilter;
import com.ibm.juno.core.html.HtmlDocSerializer;
import com.ibm.juno.core.html.HtmlParser;
import com.ibm.juno.core.html.HtmlStrippedDocSerializer;
import com.ibm.juno.core.jena.RdfParser;
import com.ibm.juno.core.jena.RdfSerializer;
import com.ibm.juno.core.json.JsonParser;
import com.ibm.juno.core.json.JsonSerializer;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.plaintext.PlainTextParser;
import com.ibm.juno.core.plaintext.PlainTextSerializer;
import com.ibm.juno.core.serializer.SerializeException;
import com.ibm.juno.core.urlencoding.UonParser;
import com.ibm.juno.core.urlencoding.UonSerializer;
import com.ibm.juno.core.urlencoding.UrlEncodingParser;
import com.ibm.juno.core.urlencoding.UrlEncodingSerializer;
import com.ibm.juno.core.xml.XmlDocSerializer;
import com.ibm.juno.core.xml.XmlParser;
import com.ibm.juno.server.Redirect;
import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.annotation.Attr;
import com.ibm.juno.server.annotation.Property;
import com.ibm.juno.server.annotation.RestMethod;
import com.ibm.juno.server.annotation.RestResource;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.internal.marshal.util.MarshallerUtil;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.rest.JazzAdminsOrDebugGuard;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.util.FeatureMap;

/**
 * Base class for all Juno-based REST resources.
 * <p>
 * This class provides default support for:
 * <ul>
 *   <li>HTML, XML, JSON, UON, URL-Encoding, Plain-Text, and RDF list/map/bean serializers and parsers.
 *   <li>Simple JSON and XML readable outputs.
 *   <li>UUIDs treated as Strings.
 *   <li>Ignoring unknown bean properties when parsing.
 *   <li>Details of debug output of the associated Log4j Logger for all classes listed in getDebugClasses()
 *   <li>ability to enable and disable debug output on the associated Loggers
 * </ul>
 */
@RestResource(
		serializers={
			HtmlDocSerializer.class,
			HtmlStrippedDocSerializer.class,
			JsonSerializer.class,
			JsonSerializer.Simple.class,
			XmlDocSerializer.class,
			XmlDocSerializer.Simple.class,
			UonSerializer.class,
			UrlEncodingSerializer.class,
			PlainTextSerializer.class,
			RdfSerializer.Xml.class,
			RdfSerializer.XmlAbbrev.class,
			RdfSerializer.N3.class,
			RdfSerializer.NTriple.class,
			RdfSerializer.Turtle.class
		},
		parsers={
			JsonParser.class,
			XmlParser.class,
			HtmlParser.class,
			UonParser.class,
			UrlEncodingParser.class,
			PlainTextParser.class,
			RdfParser.Xml.class,
			RdfParser.N3.class,
			RdfParser.NTriple.class,
			RdfParser.Turtle.class
		},
		filters={
			JazzDefaultRestResource.UuidFilter.class,
			JazzDefaultRestResource.EObjectFilter.class
		},
		properties={
			@Property(name="BeanContext.ignoreUnknownBeanProperties", value="true")
		},
		defaultResponseHeaders={
			"Cache-control: no-store",
			"Pragma: no-cache",
		})
public abstract class JazzDefaultRestResource extends JazzRestResource {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Converts {@link UUID}s to strings.
	 */
	public static class UuidFilter extends PojoFilter<UUID,String> {
		
		@Override /* PojoFilter */
		public String filter(UUID uuid) throws SerializeException {
			return uuid.getUuidValue();
		}
		
		@Override /* PojoFilter */
		public UUID unfilter(String uuid, ClassMeta<?> hint) throws ParseException {
			try {
				// A null or empty string yields null instead of an error, so a blank UUID field
				// parses as no value.
				return uuid == null || uuid.isEmpty() ? null : UUID.valueOf(uuid);
			} catch (IllegalArgumentException e) {
				// Wraps UUID.valueOf's format failure as a parse error that names the rejected
				// text.
				throw new ParseException("Invalid UUID value: ''{0}''", uuid);
			}
		}
	}
	
	// Converts EMF objects to ObjectMaps keyed by feature name and rebuilds them from such maps.
	public static class EObjectFilter extends PojoFilter<EObject, ObjectMap> {  

		/**
		 * Annotation source read by getReferenceName to find a feature's "name" and "namespace"
		 * details.
		 */
		private static final String EXTENDED_METADATA_ANNOTATION = "http:///org/eclipse/emf/ecore/util/ExtendedMetaData";
		
		@Override
		public ObjectMap filter(EObject eObject) throws SerializeException {
			try {
				ObjectMap m = new ObjectMap();
				EClass eClass = eObject.eClass();
				EPackage ePackage = eClass.getEPackage();
				
				// The tag is nsURI, colon, class name, for example "urn:a" and "Foo" give
				// "urn:a:Foo"; convertMapToEObject splits at the last colon, so the URI may itself
				// contain colons.
				m.put("_eQualifiedClassName", ePackage.getNsURI()+":"+eClass.getName());
				// Only item handle subtypes get the type-name key; convertMapToEObject skips it on
				// the way back.
				if (RepositoryPackage.eINSTANCE.getItemHandle().isSuperTypeOf(eClass)) {
					ItemType itemType = ItemUtil.itemTypeFor(eClass);
					m.put("com.ibm.team.repository.typeName", ItemUtil.typeToName(itemType));
				}
				
				for (EAttribute attr : eClass.getEAllAttributes()) {
					if (MarshallerUtil.shouldBeMarshalled(eObject, attr)) {
						Object attrVal = eObject.eGet(attr);
						if (attrVal != null) {
							// May be null when the attribute's data type has no Java instance
							// class, which the c == null branch below handles.
							Class c = attr.getEType().getInstanceClass();
							// Many-valued attributes are marshalled element by element with the
							// element class's marshaller; null elements stay null and a non-List
							// value is kept unchanged.
							if (attr.isMany()) {
								Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(c);
								if (attrVal instanceof List) {
									ObjectList attrVal2 = new ObjectList();
									for (Object v : (List) attrVal) {
										// c is fixed for the whole loop, so a FeatureMap.Entry
										// attribute always produces an empty list.
										if (c == FeatureMap.Entry.class) {
											continue;
										}
										attrVal2.add(v == null ? null : marshaller.marshalAttributeValue(v));
									}
									attrVal = attrVal2;
								}
							} else if (c == null) {
								// Encode as string using the package's factory.
								attrVal = this.getStringUsingFactory(eObject, attr, attrVal);
							} else {
								// Single-valued attributes prefer a registered marshaller, then
								// fall back to a factory string when the data type is named
								// "Object", and otherwise fail.
								Marshaller marshaller = MarshalFactory.eINSTANCE.getMarshaller(c);
								if (marshaller != null) {
									attrVal = marshaller.marshalAttributeValue(attrVal);
								} else if (attr.getEType().getName().equals(Object.class.getSimpleName())) {
									// Encode as string using the package's factory.
									attrVal = this.getStringUsingFactory(eObject, attr, attrVal);
								} else {
									throw new SerializeException("Cannot marshal attribute '%s' on EObject '%s'", 
										attr.getName(), eObject.eClass().getName()
									);
								}
							}
						}
						// The key is written even when the value is null, so every attribute
						// passing shouldBeMarshalled appears in the map.
						m.put(attr.getName(), attrVal);
					}
				}
				
				// References split into containment-like and plain associations, and each kind has
				// a many-valued and a single-valued path.
				for (EReference ref : eClass.getEAllReferences()) {
					if (MarshallerUtil.shouldBeMarshalled(eObject, ref)) {
						if (MarshallerUtil.shouldConsiderAsContainment(ref)) {
							if (ref.isMany()) {
								// Many-valued containments store the list returned by eGet
								// unchanged.
								m.put(ref.getName(), eObject.eGet(ref));
							} else {
								Object attrVal = eObject.eGet(ref);
								// A single containment pointing at an EClass, EDataType or EEnum
								// is written as an href string; otherwise the value goes under
								// getReferenceName's key, which may be "prefix:name" rather than
								// the plain feature name.
								if (!marshalEClassifiersUsingHREFs(eObject, ref, m)) {
									m.put(getReferenceName(eObject, ref), attrVal);	
								}
							}
						} else {
							if (ref.isMany()) {
								// Only ItemHandle elements survive, each as a small reference map;
								// other elements are dropped, and a null list is stored as null.
								List attrVal = (List) eObject.eGet(ref);
								ObjectList attrVal2 = null;
								if (attrVal != null) {
									attrVal2 = new ObjectList();
									for (Object vv : attrVal) {
										if (vv instanceof ItemHandle) {
											attrVal2.add(marshalItemHandleAssociationReference((ItemHandle)vv));
										}
									}
								}
								m.put(ref.getName(), attrVal2);
							} else {
								// A single ItemHandle becomes a reference map; any other value is
								// stored as is.
								if (!marshalEClassifiersUsingHREFs(eObject, ref, m)) {
									Object attrVal = eObject.eGet(ref);
									if (attrVal instanceof ItemHandle) {
										attrVal = marshalItemHandleAssociationReference((ItemHandle)attrVal);
									}
									m.put(ref.getName(), attrVal);
								}
							}
						}
					}
				}
				return m;
			} catch (MarshallingException e) {
				// Marshaller failures surface to the serializer as SerializeException.
				throw new SerializeException(e);
			}
		}

		@Override
		public EObject unfilter(ObjectMap o, ClassMeta<?> hint) throws ParseException {
			// Rebuilds the object recursively using this filter's bean context for element type
			// conversion.
			return convertMapToEObject(getBeanContext(), o);
		}
		
		private String getStringUsingFactory(EObject eObject, EAttribute attribute, Object objectValue) {
			// Lets the owning package's EFactory render the value according to the attribute's
			// data type.
			return eObject.eClass().getEPackage().getEFactoryInstance().convertToString(attribute.getEAttributeType(), objectValue);
		}
		
		/**
		 * Returns true when it has already written the map entry, so callers must store the value
		 * themselves only on false.
		 */
		private boolean marshalEClassifiersUsingHREFs(EObject eObject, EReference reference, ObjectMap m) {
			// Check is link from eObject to EClass, EDataType or EEnum
			EClass refType = reference.getEReferenceType();
			// Any other reference type is left to the caller.
			if (!(refType.equals(EcorePackage.eINSTANCE.getEDataType()) || refType.equals(EcorePackage.eINSTANCE.getEClass()) || refType.equals(EcorePackage.eINSTANCE.getEEnum()))) {
				return false;
			}
			
			// Produce string of the form => href = "<nsURI>#//<classifierName>"
			EClassifier eClassifier = (EClassifier) eObject.eGet(reference);
			// An unset classifier is recorded as null and still counts as handled.
			if (eClassifier == null) {
				m.put(reference.getName(), null);
				return true;
			}
			// For a classifier "Foo" in a package with nsURI "urn:a" this yields: href =
			// "urn:a#//Foo".
			StringBuilder sb = new StringBuilder("href = \"").append(eClassifier.getEPackage().getNsURI()).append("#//").append(eClassifier.getName()).append("\"");
						
			m.put(reference.getName(), sb.toString());
			return true;
		}
		
		/**
		 * Writes only the class tag, item type name, and whichever of itemId and stateId are
		 * non-null, not the referenced item's other fields.
		 */
		private ObjectMap marshalItemHandleAssociationReference(ItemHandle itemHandle) {
			UUID itemId = itemHandle.getItemId();
			UUID stateId = itemHandle.getStateId();
			EObject eObject = (EObject) itemHandle;
			EClass eClass = eObject.eClass();
			EPackage ePackage = eClass.getEPackage();
			
			ObjectMap m = new ObjectMap()
				.append("_eQualifiedClassName", ePackage.getNsURI()+":"+eClass.getName())
				.append("com.ibm.team.repository.typeName", ItemUtil.typeToName(itemHandle.getItemType()));
			
			if (itemId != null) m.put("itemId", itemId.getUuidValue());
			if (stateId != null) m.put("stateId", stateId.getUuidValue());
			return m;
		}
		
		/**
		 * When extended metadata gives both name and namespace, returns the owning class's package
		 * nsPrefix plus the metadata name, for example prefix "p" and name "bar" give "p:bar";
		 * otherwise returns the feature name.
		 */
		private String getReferenceName(EObject eObject, EStructuralFeature structuralFeature)
		{
			if (structuralFeature.getEAnnotations().size() > 0)
			{
				String name = MarshallerUtil.getAnnotation(structuralFeature, EXTENDED_METADATA_ANNOTATION, "name");
				String namespace = MarshallerUtil.getAnnotation(structuralFeature, EXTENDED_METADATA_ANNOTATION, "namespace");
				if(name != null && namespace != null)
				{
					String prefix = eObject.eClass().getEPackage().getNsPrefix();
					
					return prefix + ":" + name;
				}
			}
			
			return structuralFeature.getName();
		}
		
		/**
		 * A null or empty map yields null; a non-empty map must carry "_eQualifiedClassName"
		 * containing a colon.
		 */
		private EObject convertMapToEObject(BeanContext bc, ObjectMap om) throws ParseException {
			if (om != null && !om.isEmpty()) {
				String qn = (String) om.get("_eQualifiedClassName");
				int i = qn.lastIndexOf(':');
				String namespaceURI = qn.substring(0,i);
				String typeName = qn.substring(i+1);

				// Resolution depends on the package being registered in the global EMF registry.
				EPackage ePackage = EPackage.Registry.INSTANCE.getEPackage(namespaceURI);
				if (ePackage == null) {
					throw new ParseException("Missing package ''{0}''", namespaceURI);
				}

				// The class name must name an EClass in that package, as the cast requires.
				EClass eClass = (EClass) ePackage.getEClassifier(typeName);
				EObject eObject = ePackage.getEFactoryInstance().create(eClass);
				// Keys are built with getReferenceName, matching how filter named single
				// containments.
				Map<String,EStructuralFeature> attrMappings = getAttrMappings(eObject);

				for (Map.Entry<String,Object> e : om.entrySet()) {
					String key = e.getKey();
					// skip marshaled representation of special attribute concept
					if (key.equals("com.ibm.team.repository.typeName") || key.equals("_eQualifiedClassName")) {
						continue;
					}
					// A key with no matching feature passes null, and fillEObjectFromJSON rejects
					// that with IllegalArgumentException.
					fillEObjectFromJSON(bc, eObject, attrMappings.get(key), e.getValue());
				}
				return eObject;
			}
			return null;
		}
		
		private Map<String,EStructuralFeature> getAttrMappings(EObject object)
		{
			// If two features produce the same name, the later one replaces the earlier in this
			// map.
			Map<String,EStructuralFeature> m = new LinkedHashMap<String,EStructuralFeature>();
			List<EStructuralFeature> sl = object.eClass().getEAllStructuralFeatures();

			for (EStructuralFeature f : sl)
				m.put(getReferenceName(object, f), f);

			return m;
		}

		@SuppressWarnings("rawtypes")
		private void fillEObjectFromJSON(BeanContext bc, EObject eObject, EStructuralFeature feature, Object v) throws ParseException {	
			if (feature == null)
				throw new IllegalArgumentException("Attribute name must not be null");
			// The item handle's immutable flag is never set from incoming data.
			if (feature.equals(RepositoryPackage.eINSTANCE.getItemHandle_Immutable())) 
				return;

			// A null value clears the feature through eSet instead of converting it.
			if (v == null) {
				eObject.eSet(feature, null);
				return;
			}

			Object v2;
			if (feature instanceof EAttribute) {
				// A many-valued attribute expects an ObjectList; the bean context converts each
				// element to the attribute's instance class.
				if (feature.isMany()) {
					v2 = new ObjectList();
					Class<?> targetType = feature.getEType().getInstanceClass();
					for (Object vv : (ObjectList) v) {
						((ObjectList) v2).add(bc.convertToType(vv, targetType));
					}
					eObject.eSet(feature, v2);
				} else {
					// The value's toString is parsed by the data type's factory, so a JSON number
					// 5 becomes "5" and then the typed value.
					EDataType dataType = ((EAttribute) feature).getEAttributeType();
					EFactory eFactory = dataType.getEPackage().getEFactoryInstance();
					v2 = eFactory.createFromString(dataType, v.toString());
					eObject.eSet(feature, v2);
				}
			} else if (feature instanceof EReference) {
				// Reference values must be ObjectMaps (or an ObjectList of them) and are rebuilt
				// recursively via convertMapToEObject.
				if (feature.isMany()) {
					v2 = new ObjectList();
					for  (Object vv : (ObjectList) v) {
						((List) v2).add(convertMapToEObject(bc, (ObjectMap)vv));
					}
					eObject.eSet(feature, v2);
				} else {
					v2 = convertMapToEObject(bc, (ObjectMap) v);
					eObject.eSet(feature, v2);		
				}
			} else
				throw new ParseException("Unexpected feature type ''{0}''", feature.getName());	
		}


	}
	
	// Returns class name to effective log level, in getDebugClasses() order.
	@RestMethod(name="GET", path="/debug")
	public Map<String,String> getDebug() {
		Map<String,String> m = new LinkedHashMap<String,String>();
		for (Class c : getDebugClasses()) {
			Logger l = Logger.getLogger(c);
			if (l != null)
				m.put(c.getName(), l.getEffectiveLevel().toString());
		}
		return m;
	}

	// true sets DEBUG and false sets INFO on every listed class's logger, then redirects to the
	// relative path "debug".
	@RestMethod(name="POST", path="/debug/{flag}", guards=JazzAdminsOrDebugGuard.class)
	public Redirect setDebug(@Attr boolean flag) {
		Level l = flag ? Level.DEBUG : Level.INFO;
		for (Class c : getDebugClasses())
			Logger.getLogger(c).setLevel(l);
		return new Redirect("debug");
	}
	
	/**
	 * Returns the classes whose loggers are reported by {@code GET /debug}
	 * and switched between DEBUG and INFO by {@code POST /debug/{flag}}.
	 */
	protected Class[] getDebugClasses() {
		// By default only the concrete resource class's own logger is covered; subclasses override
		// this to add more.
		return new Class[] {this.getClass()};
	}
	
	@Override /* RestServlet */
	protected void onPreCall(RestRequest req) {
		// Writes the request to the resource log at debug level before each call is handled.
		getLog().debug(req);
	}
}
