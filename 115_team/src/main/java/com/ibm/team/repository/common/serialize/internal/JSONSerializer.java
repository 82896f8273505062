/*
 * Turns repository items, item handles, virtual resources, other EMF objects and exceptions into
 * JSON trees and writes them to a Writer. Each public serialize method checks its arguments and
 * builds a fresh SerializationContext. It then calls toJSONObject or internalSerializeList, wraps
 * any SerializeException in a TeamRepositoryException, and writes the tree with the pretty-print
 * setting. toJSONObject writes header keys (uri, itemId, type, etag, stateId) and then each set
 * structural feature through serializeObject, which recurses into nested objects, lists, arrays,
 * primitives and enumerators. serializeException builds an error object with formatErrorObj, which
 * recurses down the cause chain, and adds the exception's attached model data.
 */
package com.ibm.team.repository.common.serialize.internal;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.IVirtual;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.common.serialize.IPrimitiveHandler;
import com.ibm.team.repository.common.serialize.IPrimitiveRegistry;
import com.ibm.team.repository.common.serialize.IURISerializer;
import com.ibm.team.repository.common.serialize.LoggedException;
import com.ibm.team.repository.common.serialize.MessagePlaceholder;
import com.ibm.team.repository.common.serialize.SerializeException;
import com.ibm.team.repository.common.serialize.StackUtil;
import com.ibm.team.repository.common.serialize.internal.nls.Messages;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.util.HashUtil;
import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class JSONSerializer extends AbstractSerializer {
	
    // model
    /**
     * Add this key:value to the top level of data returned by the transport.  It specifies the url for this resource.
     */
    public static final String KEY_URI            = "uri";
    /**
     * Add this key:value to the top level of data returned by the transport.  It specifies the etag for this item, if one is provided.
     * It is the same as stateId.
     */
    public static final String KEY_ETAG           = "etag";
    /**
     * If the data returned by the transport represents an Item, add this key:value to the top level of that data, to provide its itemId
     */
    public static final String KEY_ITEMID         = "itemId";
    /**
     * Add this key:value to the top level of data returned by the transport.  It specifies the stateId for this item, if one is provided.
     * This is the same as etag.
     */
    public static final String KEY_STATEID        = "stateId";

    /**
     * Add this key:value to the top level of data returned by the transport.  It specifies the type of this resource.
     */
    public static final String KEY_TYPE      	  = "com.ibm.team.repository.typeName";
    
    /**
     * Exception data is returned using these keys:
     */
    public static final String ERROR_CLASSNAME_KEY      = "errorClass";
    /**
     * Holds the Integer passed to serializeException; the objects written for nested causes get
     * null here.
     */
    public static final String ERROR_CODE_KEY      		= "errorCode";
    public static final String ERROR_DATA      			= "errorData";
    /**
     * Present only when at least one EObject value of the exception's serializable data was
     * written; each value carries the two type hints below.
     */
    public static final String ERROR_ALLDATA			= "errorAllData";
    public static final String ERROR_DATA_PROCESS		= "processData";
    	
    /**
     * These two hints are written only when SerializationContext.include_etype is set, which only
     * the exception extra-data path does; they hold the EPackage namespace URI and the EClass
     * name.
     */
    public static final String KEY_EPACKAGE = "-hint-epackage-1"; 
    public static final String KEY_ECLASS = "-hint-eclass-1"; 
    
	public static final String ERROR_MSG_KEY            = "errorMessage";
	public static final String ERROR_TRACE_KEY          = "errorTrace";
	/**
	 * An array with one object per stack frame, in the same order as errorTrace, built from the
	 * four errorTrace* keys below so a client can rebuild StackTraceElements.
	 */
	public static final String ERROR_TRACE_MARSHALL_KEY = "errorTraceMarshall";
	public static final String ERROR_TRACE_CLASSNAME = "errorTraceClassName";
	public static final String ERROR_TRACE_METHODNAME = "errorTraceMethodName";
	public static final String ERROR_TRACE_FILENAME = "errorTraceFileName";
	public static final String ERROR_TRACE_LINENUM = "errorTraceLineNumber";
	
	/**
	 * Denotes the cause of an error
	 */
    public static final String NESTED_ERROR_KEY    		= "nestedError";
    
    //used when an exception gets logged rather than sent in the protocol
    public static final String NLS_EXCEPTION_PLACEHOLDER_LOGGED_MESSAGE = "JSONSerializer.ExceptionPlaceholderLoggedMessage";
    /**
     * The pattern is bound with a correlation id, a hash of the stack trace, and shown in place of
     * the trace when traces are withheld.
     */
    public static final String NLS_EXCEPTION_PLACEHOLDER_USER_MESSAGE = "JSONSerializer.ExceptionPlaceholderUserMessage";
		
	/**
	 * Flags carried unchanged through one recursive serialization; each public entry point creates
	 * its own, so a flag set for exception data never reaches a later call.
	 */
	private static class SerializationContext {
		boolean include_etype = false;
	};
    
    /**
     * The repository URI is accepted but ignored; references are resolved only through the URI
     * serializer.
     */
    @Deprecated
	public JSONSerializer(HttpUtil.MediaType mType, String repoUri, boolean pretty, IURISerializer cUriSerializer) {
		super(mType, pretty, cUriSerializer);
    }

	public JSONSerializer(HttpUtil.MediaType mType, boolean pretty,
			IURISerializer cUriSerializer) {
		super(mType, pretty, cUriSerializer);
	}

	/**
	 * The expected type passed down is the item's own class, which is an item type, so
	 * shouldMorphItemToHandle is false and the full item is written rather than only its handle.
	 */
	@Override
	public void serialize(IItem item, Writer target)
	throws TeamRepositoryException, IOException {
		if (null == item)
			throw new IllegalArgumentException("item must not be null");
		if (null == target)
			throw new IllegalArgumentException("writer must not be null");
        
		EObject eObject = (EObject)item.getAdapter(EObject.class);
		JSONObject obj = null;
		try {
			obj = toJSONObject(eObject, item.getClass(), new SerializationContext());
		} catch (SerializeException e) {
	        String msg = NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingItem"), e.getMessage());
	        throw new TeamRepositoryException(msg, e);
		}
        // Writing happens only after the whole tree is built, so a SerializeException leaves the
        // writer untouched.
        obj.serialize(target, format());
	}
	
	@Override
	public void serialize(IVirtual item, Writer target)
	throws TeamRepositoryException, IOException {
		if (null == item)
			throw new IllegalArgumentException("item must not be null");
		if (null == target)
			throw new IllegalArgumentException("writer must not be null");
        
		EObject eObject = (EObject)item.getAdapter(EObject.class);
		JSONObject obj = null;
		try {
			obj = toJSONObject(eObject, item.getClass(), new SerializationContext());
		} catch (SerializeException e) {
	        String msg = NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingItem"), e.getMessage());
	        throw new TeamRepositoryException(msg, e);
		}
        obj.serialize(target, format());
	}

	@Override
	public void serialize(List<IItem> items, Writer target)
	throws TeamRepositoryException, IOException {
		if (null == items)
			throw new IllegalArgumentException("item must not be null");
		if (null == target)
			throw new IllegalArgumentException("writer must not be null");

		JSONArray members = null;
		try {
			// With IItem.class as the expected type, elements that are items are written in full
			// rather than reduced to handles.
			members = internalSerializeList((List) items, IItem.class, new SerializationContext());
		} catch (SerializeException e) {
	        String msg = NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingItem"), e.getMessage());
	        throw new TeamRepositoryException(msg, e);
		}
		
        members.serialize(target, format());
	}
	
	@Override
	public void serializeVirtuals(List<IVirtual> items, Writer target) throws TeamRepositoryException, IOException {
		if (null == items)
			throw new IllegalArgumentException("item must not be null");
		if (null == target)
			throw new IllegalArgumentException("writer must not be null");

		JSONArray members = null;
		try {
			members = internalSerializeList((List) items, IVirtual.class, new SerializationContext());
		} catch (SerializeException e) {
	        String msg = NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingItem"), e.getMessage());
	        throw new TeamRepositoryException(msg, e);
		}
		
        members.serialize(target, format());
		
	}

	@Override
	public void serializeList(List items, Writer target)
	throws TeamRepositoryException, IOException {
		if (null == items)
			throw new IllegalArgumentException("item must not be null");
		if (null == target)
			throw new IllegalArgumentException("writer must not be null");

		JSONArray members = null;
		try {
			// A null expected type makes serializeObject use each EObject element's own class, so
			// full items in a mixed list keep all their features.
			members = internalSerializeList(items, null, new SerializationContext());
		} catch (SerializeException e) {
	        String msg = NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingItem"), e.getMessage());
	        throw new TeamRepositoryException(msg, e);
		}
		
        members.serialize(target, format());
	}

	@Override
    public void serialize(EObject object, Writer target)
	throws TeamRepositoryException, IOException {
		if (null == object)
			throw new IllegalArgumentException("item must not be null");
		if (null == target)
			throw new IllegalArgumentException("writer must not be null");

		JSONObject obj = null;
		try {
			// The object's own class is the expected type, so a full item passed here is not
			// reduced to its handle.
			obj = toJSONObject(object, object.getClass(), new SerializationContext());
		} catch (SerializeException e) {
	        String msg = NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingObject"), e.getMessage());
	        throw new TeamRepositoryException(msg, e);
		}
		
		obj.serialize(target, format());
    }

	/**
	 * Returns null for null input. When the expected type is given and is not an item type, a full
	 * item is swapped for its handle before anything is written. For example, a feature typed as a
	 * handle class that holds a full item comes out as uri, itemId, type and persistent handle
	 * fields only.
	 */
	private JSONObject toJSONObject(EObject eObject, Class expectedType, SerializationContext ctx) 
	throws SerializeException {
		if (null == eObject) return null;
		
        JSONObject jsonObject = new JSONObject();


        boolean itemsToHandles = shouldMorphItemToHandle(eObject, expectedType);
        if(itemsToHandles) eObject = morphItemToHandle(eObject);

        EClass eClass = eObject.eClass();
        // The hints describe the object's class after any swap to a handle.
        if(ctx.include_etype) {
        	jsonObject.put(KEY_EPACKAGE, eClass.getEPackage().getNsURI());
        	jsonObject.put(KEY_ECLASS, eClass.getName());
        }

        // The kinds are tested in this order and only one header branch runs, so an object that is
        // both a handle and virtual gets only the handle keys.
        boolean isItemHandle = (eObject instanceof IItemHandle);
        boolean isVirtual = eObject instanceof IVirtual;
        boolean isContent =	eObject instanceof IContent;
		Location loc;
        if (isItemHandle) {
			IItemHandle handle = (IItemHandle)eObject;
			try {
				// An IllegalArgumentException from the URI serializer or Location becomes a
				// SerializeException, which the public methods wrap in a TeamRepositoryException.
				loc = Location.location(_uriSerializer.getUri(handle));
			} catch (IllegalArgumentException e) {
				throw new SerializeException(e.getMessage(), e);
			}
			jsonObject.put(KEY_URI, loc.toRelativeUri().toString());
			jsonObject.put(KEY_ITEMID, handle.getItemId().getUuidValue());
	        jsonObject.put(KEY_TYPE, ItemUtil.typeToName(handle.getItemType()));
			// etag and stateId start out equal, both holding the handle's state id; they are
			// omitted when the handle has no state id.
			if (handle.getStateId() != null) {
				jsonObject.put(KEY_ETAG, handle.getStateId().getUuidValue());
				jsonObject.put(KEY_STATEID, handle.getStateId().getUuidValue());
			}
			IItem item = handle.getFullState();
			// With no full state, only the header keys are written and the feature loop is
			// skipped.
			if (null == item) return jsonObject;

			// For a working copy, etag is replaced by the predecessor state id when one is
			// recorded; stateId keeps the handle's own value.
			if (item.isWorkingCopy()) {
				if (item instanceof IAuditable) {
					Auditable audit = (Auditable) item;
					if (audit.getWorkingCopyPredecessor() != null)
						jsonObject.put(KEY_ETAG, audit.getWorkingCopyPredecessor().getUuidValue());
				} else if (item instanceof ISimpleItem) {
					SimpleItem simple = (SimpleItem) item;
					if (simple.getPredecessor() != null)
						jsonObject.put(KEY_ETAG, simple.getPredecessor().getUuidValue());
				}
			}
		} else if (isVirtual) {
			IVirtual virtual = (IVirtual) eObject;
			jsonObject.put(KEY_TYPE, ItemUtil.typeToName(virtual.getVirtualType()));
			// The location may be null, which then becomes the uri value.
			jsonObject.put(KEY_URI, getVirtualLocation(virtual));
			jsonObject.put(KEY_ETAG, virtual.getEtag());
        } else if (isContent) {
        	IContent content = (IContent) eObject;
        	// A content object gets only a uri header; its fields come from the feature loop
        	// below.
        	loc = Location.contentLocation(content, null);
        	jsonObject.put(KEY_URI, loc.toRelativeUri().toString());
        	
        }
        // A feature is written only when it is set, when the object is not a handle or the feature
        // is persistent, and when it is not the itemId or stateId attribute, whose values already
        // sit in the header keys. The feature's declared instance class becomes the expected type,
        // so nested items are reduced to handles wherever the model declares a non-item type.
        List<EStructuralFeature> features = eClass.getEAllStructuralFeatures();
		for (EStructuralFeature feature : features) {
			if (eObject.eIsSet(feature) &&
				(!isItemHandle || (ItemUtil.isPersistent(eClass, feature))) &&
				!isItemId(feature)) {
				Object value = eObject.eGet(feature);
				String key = feature.getName();
				Class valueExpectedType = feature.getEType().getInstanceClass();
				Object serializedValue = serializeObject(value, valueExpectedType, ctx);
		        jsonObject.put(key, serializedValue);
			}
		}
		
		return jsonObject;
	}

	/**
	 * The order of the checks matters: EObjects and collections are handled before the primitive
	 * test, and any value that matches none of the branches fails the whole serialization. A null
	 * expected type is replaced by the object's own class, so the object is written in full.
	 */
	private Object serializeObject(Object value, Class expectedType, SerializationContext ctx) throws SerializeException {
		if (null == value)
			return null;

		Class valueClass = value.getClass();
		if (value instanceof EObject) {
			Class type = expectedType;
			EObject eValue = (EObject) value;
			if (null == type) {
				type = eValue.getClass();
			}
			return toJSONObject(eValue, type, ctx);
		} else if (value instanceof List) {
			// A list or array passes the same expected type to every element, so the
			// reduce-to-handle rule applies element by element.
			return internalSerializeList((List) value, expectedType, ctx);
		} else if (valueClass.isArray()) {
			return serializeArray(value, expectedType, ctx);
		} else if (PrimitiveReg.isPrimitive(valueClass)) {
			return serializePrimitive(value, valueClass);
		} else if (value instanceof Enumerator) {
			return ((Enumerator) value).getLiteral();
		} else {
			throw new SerializeException(NLS.bind(Messages.getServerString("JSONSerializer.ErrorSerializingValue"), value));
		}
	}

	/**
	 * Boolean, String and Number values are returned unchanged so JSON writes them natively. Any
	 * other registered primitive, such as a UUID, is turned into text by its registry handler. A
	 * type with no handler raises a SerializeException naming the class.
	 */
	private Object serializePrimitive(Object value, Class valueClass) throws SerializeException {
		if (null == value)
			return null;

		if (valueClass == Boolean.class)
			return value;
		if (valueClass == String.class)
			return value;
		if (Number.class.isAssignableFrom(valueClass))
			return value;
		
		IPrimitiveHandler primHandler = IPrimitiveRegistry.INSTANCE.getHandler(valueClass);
		if (null == primHandler)
			throw new SerializeException(NLS.bind(Messages.getServerString("JSONSerializer.MissingPrimitiveHandler"), valueClass.getName()));
		return primHandler.objectToString(value);
	}

	private JSONArray internalSerializeList(List list, Class expectedType, SerializationContext ctx) throws SerializeException {
		// A null element stays a null entry, because serializeObject returns null for it.
		JSONArray result = new JSONArray(list.size());
		for (Object element : list) {
			Object serializedElement = serializeObject(element, expectedType, ctx);
			result.add(serializedElement);
		}
		return result;
	}

	private JSONArray serializeArray(Object array, Class expectedType, SerializationContext ctx) throws SerializeException {
		// Reflection also handles arrays of primitives. Array.get boxes an int element to an
		// Integer, which then passes the Number check in serializePrimitive and is written as a
		// number.
		int length = Array.getLength(array);
		JSONArray result = new JSONArray(length);
		for (int i = 0; i < length; i++) {
			Object element = Array.get(array, i);
			Object serializedElement = serializeObject(element, expectedType, ctx);
			result.add(serializedElement);
		}
		return result;
	}

	/**
	 * True only for the ItemHandle itemId and stateId attributes; non-attribute features return
	 * false at once.
	 */
	private boolean isItemId(EStructuralFeature feature) {
		if (!(feature instanceof EAttribute)) {
			return false;
		}
		if (!feature.equals(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()) &&
			!feature.equals(RepositoryPackage.eINSTANCE.getItemHandle_StateId())) {
			return false;
		}
		return true;
	}

	public void serializeException(Throwable exception, Integer code, Writer target)
	throws TeamRepositoryException, IOException {
		if (null == exception)
			throw new IllegalArgumentException("exception must not be null");
		if (null == target)
			throw new IllegalArgumentException("writer must not be null");

		// A LoggedException is unwrapped, and its cause is written with the logged flag set.
		boolean isLogged = false;
		if(exception instanceof LoggedException) {
			exception = exception.getCause(); //unwrap the exception
			isLogged = true;
		}
		// A MessagePlaceholder is never treated as logged, even when it arrives wrapped, so no
		// correlation-id message is written for it.
		if(exception instanceof MessagePlaceholder) {
			isLogged = false;
		}
		
		JSONObject obj = new JSONObject();
		formatErrorObj(obj, exception, code, isLogged);
		
        //Now put data in the ERROR_DATA key.  we want to write the full data information
        //if it is present.
        if(exception instanceof TeamRepositoryException &&
           ((TeamRepositoryException)exception).getData() instanceof EObject) {
        	EObject data = (EObject)((TeamRepositoryException)exception).getData();
        	try {
        	    JSONObject top = toJSONObject(data, data.getClass(), new SerializationContext());
            	obj.put(ERROR_DATA, top);
        	} catch(SerializeException e) {
        		//don't throw these as no one is listening
        	}
        }
        
		obj.serialize(target, format());
	}

	/**
	 * Writes the class, code, message and, depending on settings, the stack trace of the
	 * exception into obj, followed by its causes.
	 * @param obj
	 * @param ex
	 */
	private void formatErrorObj(JSONObject obj, Throwable ex, Integer errorCode, boolean isLogged) {
		// Each level writes its class, code and HTML-escaped message, then either the stack trace
		// or the logged-error message, then its cause as a nested object, and finally any extra
		// model data.
		if (null == obj)
		    throw new IllegalArgumentException("obj must not be null");
		if (null == ex)
		    throw new IllegalArgumentException("exception must not be null");

		obj.put(ERROR_CLASSNAME_KEY, ex.getClass().getCanonicalName());
		obj.put(ERROR_CODE_KEY, errorCode);
		// The message passes through encode with escaping on, so for example a < in the text
		// becomes &lt;; a null message stays null.
		obj.put(ERROR_MSG_KEY, encode(ex.getMessage(), true));
		
		// When traces may be sent, errorTrace is an array of frame strings and errorTraceMarshall
		// holds the structured frames.
		if (!StackUtil.shouldAvoidSerializingExceptions()) {
        	//Here we are parsing out the stack trace element elements from each element
        	//and returning each element synthetically so that it may be concretized
        	//by the client-side deserializer.
			StackTraceElement[] stackTraceElems = ex.getStackTrace();
			JSONArray stackTrace = new JSONArray();
			JSONArray formattedStackTrace = new JSONArray();
			for (StackTraceElement elem : stackTraceElems) {
				stackTrace.add(elem.toString());
				JSONObject traceObj = new JSONObject();
				traceObj.put(ERROR_TRACE_CLASSNAME, elem.getClassName());
				traceObj.put(ERROR_TRACE_METHODNAME, elem.getMethodName());
				traceObj.put(ERROR_TRACE_FILENAME, elem.getFileName());
				traceObj.put(ERROR_TRACE_LINENUM, elem.getLineNumber());
				formattedStackTrace.add(traceObj);
			}
			obj.put(ERROR_TRACE_KEY, stackTrace);
			//Put all the stack trace information from this operation
			//To use this information you need to use the stacktrace elements to 
			//synthesize a stack trace element, and then use that to synthesize
			//an exception
			obj.put(ERROR_TRACE_MARSHALL_KEY, formattedStackTrace);
        } else {
        	// Otherwise errorTrace is written only for a logged error, and it is then a single
        	// escaped string rather than an array; errorTraceMarshall is not written at all.
        	if(isLogged) {
        		String correlationId = HashUtil.getStacktraceHash(ex);
        		String userPattern = Messages.getClientString(NLS_EXCEPTION_PLACEHOLDER_USER_MESSAGE);
        		String userMessage = NLS.bind(userPattern, correlationId);
        		String encodedUserMessage = encode(userMessage, true);
        		obj.put(ERROR_TRACE_KEY, encodedUserMessage);
        	}
        }
		
		// Causes are written with a null code and not marked logged, so the correlation-id message
		// can appear only at the top level; every level still gets its own extra data.
		Throwable source = ex.getCause();
        if(source != null) {
			JSONObject nestedObj = new JSONObject();
            obj.put(NESTED_ERROR_KEY, nestedObj);
            formatErrorObj(nestedObj, source, null, false);
        }
        
        serializeTeamRepositoryExceptionExtraData(obj, ex);
	}

	/**
	 * Only EObject values from getSerializableData are written. The shared context sets
	 * include_etype, so every object in these trees, at any depth, carries the package and class
	 * hints. Entries that fail to serialize are dropped without notice, and errorAllData appears
	 * only if something was written.
	 */
	private void serializeTeamRepositoryExceptionExtraData(JSONObject obj, Throwable ex) {
        if(ex instanceof TeamRepositoryException) {
			TeamRepositoryException tre = (TeamRepositoryException)ex;
			
			JSONObject extraData = new JSONObject();
			//make sure any nested eObjects are fully serialized
			SerializationContext ctx = new SerializationContext();
			ctx.include_etype = true;
			
			for(Map.Entry<String, ?> entry : tre.getSerializableData().entrySet()) {
				if(entry.getValue() instanceof EObject) { 
					try {
						EObject value = (EObject)entry.getValue();
						Class eClass = null;
						if(value != null) {
							eClass = value.getClass();
						}
						extraData.put(entry.getKey(), toJSONObject(value, eClass, ctx));
					} catch(SerializeException e) {
						//serialize exceptions with eclass data should never occur so swallow.
					}
				}
			}
			
			if(extraData.size() > 0) {
				obj.put(ERROR_ALLDATA, extraData);
			}
        }
	}

	/**
	 * Returns the string representation of the given virtual resource
	 * @return The string represented the requested resource, or <code>null</code> if the resource has no specified location.
	 * @throws SerializeException
	 */
	private String getVirtualLocation(IVirtual virtual) throws SerializeException {
		// The virtual resource's own location comes first; only when it has none is the URI
		// serializer asked. An IllegalArgumentException from the URI serializer, or a null URI,
		// yields null.
		String uriString = virtual.getLocation();
		if (uriString == null) {
			try {
				URI uri = _uriSerializer.getUri(virtual);
				if (uri != null) {
					uriString = uri.toString();
				}
			} catch (IllegalArgumentException e) {
				//Returning null, since no uri was specified.
			}
		}
		return uriString;
	}


}
