package com.ibm.team.repository.common.internal.marshal.impl;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Writes EObjects as JSON and reads them back. An object is a JSON object whose "_type" member
 * names its class ("nsURI#ClassName") and whose other members are its set, non-transient
 * features: attribute values as JSON values (UUIDs, dates and enumeration values as text), many
 * values as arrays, referenced objects (contained or not) as nested objects. An object met again
 * while it is being written is written with its type only. Values that are no EObjects are
 * written as JSON values.
 */
public class EObjectJSONMarshaller extends AbstractMarshaller {

    /**
     * The member naming the class; at the top level, or under a reference, a JSON object without
     * it is returned as the parsed JSONObject, not as an EObject.
     */
    public static final String TYPE_MEMBER = "_type"; //$NON-NLS-1$

    public MarshallerType getMarshallerType() {
        return MarshallerType.JSON_LITERAL;
    }

    /**
     * The JSON form of the object: a JSONObject for an EObject, a JSONArray for a collection or
     * array, else a JSON value.
     */
    public Object marshalObjectToJSON(Object object) {
        // A fresh identity map per call holds the objects on the current path; identity, so equal
        // but distinct objects are each written in full.
        return toJSON(object, new IdentityHashMap<Object, Boolean>());
    }

    public void marshalObjectToOutputStream(Object object, OutputStream out, Charset charset,
            Map<String, String> requestingConfiguration) throws MarshallingException {
        Object json = marshalObjectToJSON(object);
        try {
            Writer writer = new OutputStreamWriter(out, charsetOrDefault(charset));
            if (json instanceof JSONObject) {
                ((JSONObject) json).serialize(writer);
            } else if (json instanceof JSONArray) {
                ((JSONArray) json).serialize(writer);
            } else {
                // A bare value is wrapped in a one-element array and the brackets are cut off, so
                // it gets the same quoting and escaping as an array element. Example: 42 gives
                // [42], then 42.
                JSONArray single = new JSONArray();
                single.add(json);
                String text = single.toString();
                writer.write(text.substring(1, text.length() - 1));
            }
            writer.flush();
        } catch (IOException e) {
            throw new MarshallingException(e);
        }
    }

    public Object demarshalInputStreamToObject(InputStream in, Charset charset) throws MarshallingException {
        try {
            // Runtime failures of parsing or of building the objects are wrapped too, so callers
            // only see MarshallingException.
            return demarshalJSONToObject(JSONObject.parseAny(new InputStreamReader(in, charsetOrDefault(charset))));
        } catch (IOException e) {
            throw new MarshallingException(e);
        } catch (RuntimeException e) {
            throw new MarshallingException(e);
        }
    }

    /**
     * The object of a JSON form made by {@link #marshalObjectToJSON(Object)}: an EObject for a JSON
     * object with a type member, a list for an array, else the JSON value itself.
     */
    public Object demarshalJSONToObject(Object json) throws MarshallingException {
        // Arrays come back as ArrayLists, never as Java arrays.
        if (json instanceof JSONArray) {
            List<Object> values = new java.util.ArrayList<Object>();
            for (Object element : (JSONArray) json) {
                values.add(demarshalJSONToObject(element));
            }
            return values;
        }
        // With no feature, a typed JSON object becomes an EObject and any other value is returned
        // as parsed.
        return fromJSON(json, null);
    }

    private Object toJSON(Object value, Map<Object, Boolean> inProgress) {
        // These are JSON values already.
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        // Written as text, as AttributeValueMarshaller does; on read the attribute's type turns
        // the text back through createFromString.
        if (value instanceof UUID || value instanceof Date || value instanceof Enumerator) {
            return AttributeValueMarshaller.toText(value);
        }
        // Only arrays of objects; an array of primitives is not an Object[] and takes the
        // String.valueOf branch below.
        if (value instanceof Collection<?> || value instanceof Object[]) {
            JSONArray array = new JSONArray();
            Iterable<?> elements = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (Collection<?>) value;
            for (Object element : elements) {
                array.add(toJSON(element, inProgress));
            }
            return array;
        }
        if (!(value instanceof EObject)) {
            return String.valueOf(value);
        }
        EObject eObject = (EObject) value;
        EClass eClass = eObject.eClass();
        JSONObject json = new JSONObject();
        // The type member is put before the cycle check, so an object met again still names its
        // class.
        json.put(TYPE_MEMBER, eClass.getEPackage().getNsURI() + '#' + eClass.getName());
        // An object already on the current path is written with its type only, which ends cycles;
        // on read it becomes a new object of that class with no features set.
        if (inProgress.containsKey(eObject)) {
            return json;
        }
        inProgress.put(eObject, Boolean.TRUE);
        for (EStructuralFeature feature : eClass.getEAllStructuralFeatures()) {
            // Container references point back up the tree being written; transient, derived and
            // unset features are skipped too, so defaults are not written.
            if (feature.isTransient() || feature.isDerived() || !eObject.eIsSet(feature)
                    || (feature instanceof EReference && ((EReference) feature).isContainer())) {
                continue;
            }
            json.put(feature.getName(), toJSON(eObject.eGet(feature), inProgress));
        }
        // Removed after writing, so an object shared by two branches (not a cycle) is written in
        // full in both.
        inProgress.remove(eObject);
        return json;
    }

    private Object fromJSON(Object json, EStructuralFeature feature) throws MarshallingException {
        if (json instanceof JSONObject && ((JSONObject) json).containsKey(TYPE_MEMBER)) {
            JSONObject object = (JSONObject) json;
            // An unknown type name throws MarshallingException from eClass.
            EObject eObject = EcoreUtil.create(eClass((String) object.get(TYPE_MEMBER)));
            for (Map.Entry<String, Object> member : object.entrySet()) {
                if (TYPE_MEMBER.equals(member.getKey())) {
                    continue;
                }
                EStructuralFeature f = eObject.eClass().getEStructuralFeature(member.getKey());
                // Members the class doesn't have, or can't set, are skipped, so data of a newer
                // model is dropped instead of failing.
                if (f == null || !f.isChangeable()) {
                    continue;
                }
                // A many-valued member must be a JSON array; its values are added to the object's
                // own list.
                if (f.isMany()) {
                    @SuppressWarnings("unchecked")
                    List<Object> values = (List<Object>) eObject.eGet(f);
                    for (Object element : (JSONArray) member.getValue()) {
                        values.add(fromJSON(element, f));
                    }
                } else {
                    eObject.eSet(f, fromJSON(member.getValue(), f));
                }
            }
            return eObject;
        }
        // null, and values of references or of the top level, are returned as parsed.
        if (json == null || !(feature instanceof EAttribute)) {
            return json;
        }
        EDataType type = ((EAttribute) feature).getEAttributeType();
        Class<?> instanceClass = type.getInstanceClass();
        // JSON numbers are turned into the attribute's number type. Example: 3 for a long
        // attribute gives Long 3; 3.7 for an int attribute gives 3.
        if (json instanceof Number && instanceClass != null) {
            Number number = (Number) json;
            if (instanceClass == int.class || instanceClass == Integer.class) {
                return Integer.valueOf(number.intValue());
            }
            if (instanceClass == long.class || instanceClass == Long.class) {
                return Long.valueOf(number.longValue());
            }
            if (instanceClass == double.class || instanceClass == Double.class) {
                return Double.valueOf(number.doubleValue());
            }
        }
        // A boolean is returned as is, whatever the attribute type.
        if (json instanceof Boolean || (instanceClass != null && instanceClass.isInstance(json))) {
            return json;
        }
        // Any other value goes through the data type's EMF string conversion; this is how text
        // such as UUIDs and enumeration literals comes back.
        return EcoreUtil.createFromString(type, String.valueOf(json));
    }

    private static EClass eClass(String typeName) throws MarshallingException {
        // The last '#' splits, so a '#' inside the nsURI stays in it. Example: "ns#Item" gives
        // package "ns" and class "Item".
        int hash = typeName.lastIndexOf('#');
        EPackage ePackage = hash < 0 ? null : EPackage.Registry.INSTANCE.getEPackage(typeName.substring(0, hash));
        EClassifier classifier = ePackage == null ? null : ePackage.getEClassifier(typeName.substring(hash + 1));
        // Also reached for a name without '#', an unregistered package, or a name that is a data
        // type rather than a class.
        if (!(classifier instanceof EClass)) {
            throw new MarshallingException("Unknown type " + typeName); //$NON-NLS-1$
        }
        return (EClass) classifier;
    }
}
