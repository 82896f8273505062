/*
 * Sends editor-side operations to a web page as named requests over a plugin window bridge and
 * turns the replies into Java values. Each method packs its arguments as alternating name/value
 * pairs, either for sendRequest, whose Response is checked, or for sendAsyncRequest. Link-creating
 * and picker methods wrap the reply's targetURL and targetName in a CallbackLinkInfo, and property
 * queries copy reply fields into a map. Most methods get the bridge from BridgeManager at call
 * time, but createTraceableLink and invokeExtractArtifactDialog use the bridge passed to the
 * constructor. As an IPropertyListener it forwards editor dirty-state changes to the page.
 */
package com.ibm.rdm.rrcx.ui.npapi;

import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.rrcx.ui.internal.util.BridgeManager;
import com.ibm.rdm.rrcx.ui.internal.util.Debug;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPropertyListener;

public class JavaWebPageHandle implements IPropertyListener {

	/**
	 * Set only by the constructor; createTraceableLink and invokeExtractArtifactDialog send
	 * through it, and every other request goes through getBridge().
	 */
	PluginWindowBridge bridge = null;
	
	JavaWebPageHandle(PluginWindowBridge bridge) {
	    this.bridge = bridge;
	}
	

  // args are alternating name/value pairs
  public Response invokeHTTPMethod(String httpMethodName, Object... args) {
    JSONObject methodArgs = new JSONObject();
    // Pairs are read two at a time, so args must have even length and a String at each even index;
    // for example ("a", 1, "b", 2) becomes {"a":1,"b":2}, and an odd length makes args[i+1] throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < args.length; i = i + 2) {
        methodArgs.put((String) args[i], args[i+1]);
    }
    
    // The whole argument object travels as a single methodArgs value beside the method name, and
    // the reply is returned without any status check.
    return getBridge().sendRequest("invokeHTTPMethod", "methodName", httpMethodName, "methodArgs", methodArgs);
  }
	  
  /**
   * Sends elementId as locationId and linkId as resourceURI; returns null when there is no reply,
   * its status is not ok, or the built link has neither href nor alternative.
   */
  public ILink getLinkProperties(String elementId, String linkId) {
    Debug.INSTANCE.traceEntering(new Object[0]);
    Response response = getBridge().sendRequest("getLinkProperties", "locationId", elementId, "resourceURI", linkId);
    
    ILink target = null;
    if (response != null && response.getStatus().isOk()) {
        target = new CallbackLinkInfo(
                (String)response.getResponseValue("targetURL"),
                (String)response.getResponseValue("targetName"),
                (String)response.getResponseValue("targetDescription"));
        // An ok reply with no usable target counts as no link, so callers get null rather than an
        // empty CallbackLinkInfo.
        if ((target.getHref() == null) && (target.getAlternative() == null)) {
            target = null;
        }
    }
    
    Debug.INSTANCE.traceLeaving(new Object[] {target});
    return target;    
  }
  
	public void createTraceableElementLink(String locationId, String targetURI) {
        Debug.INSTANCE.traceEntering(new Object[0]);
        // Whatever sendAsyncRequest returns is discarded here, so the caller learns nothing about
        // the outcome.
        getBridge().sendAsyncRequest("createTraceableLink", "locationId", locationId, "targetURI", targetURI);
        Debug.INSTANCE.traceLeaving(new Object[0]);		
	}

	/**
	 * Same flow as createGenericElementLink plus linkType and a boxed forceTraceble flag; returns
	 * null on a missing, failed or empty reply.
	 */
	public ILink createDomainSpecificElementLink(String locationId, String description, String linkType, boolean forceTraceble, Map<String, String> selectOptions) {
        Debug.INSTANCE.traceEntering(new Object[0]);
        
        // Each map entry becomes its own single-key object, for example {kind=a, scope=b} gives
        // [{"kind":"a"},{"scope":"b"}] in the map's iteration order; a null map sends an empty
        // array.
        JSONArray requestParameters = new JSONArray();
        if (selectOptions != null) {
            for (Map.Entry<String, String> entry : selectOptions.entrySet()) {
                JSONObject pickerOption = new JSONObject();
                pickerOption.put(entry.getKey(), entry.getValue());
                requestParameters.add(pickerOption);
            }
        }

        Response response = getBridge().sendRequest("createDomainSpecificElementLink", "locationId", locationId, "forceTraceble", Boolean.valueOf(forceTraceble),
                "description", description, "linkType", linkType, "selectOptions", requestParameters);
        
        ILink target = null;
        if (response != null && response.getStatus().isOk()) {
            target = new CallbackLinkInfo(
                    (String)response.getResponseValue("targetURL"),
                    (String)response.getResponseValue("targetName"));
            if ((target.getHref() == null) && (target.getAlternative() == null)) {
                target = null;
            }
        }
        
        Debug.INSTANCE.traceLeaving(new Object[] {target});
        return target;     
	}
	
	/**
	 * Like createDomainSpecificElementLink but without linkType or forceTraceble; a null
	 * selectOptions is allowed and sends an empty array.
	 */
	public ILink createGenericElementLink(String locationId, String description, Map<String, String> selectOptions) {
        Debug.INSTANCE.traceEntering(new Object[0]);
        
        JSONArray requestParameters = new JSONArray();
        if (selectOptions != null) {
            for (Map.Entry<String, String> entry : selectOptions.entrySet()) {
                JSONObject pickerOption = new JSONObject();
                pickerOption.put(entry.getKey(), entry.getValue());
                requestParameters.add(pickerOption);
            }
        }

        Response response = getBridge().sendRequest("createGenericElementLink", "locationId", locationId, 
                "description", description, "selectOptions", requestParameters);
        
        ILink target = null;
        if (response != null && response.getStatus().isOk()) {
            target = new CallbackLinkInfo(
                    (String)response.getResponseValue("targetURL"),
                    (String)response.getResponseValue("targetName"));
            if ((target.getHref() == null) && (target.getAlternative() == null)) {
                target = null;
            }
        }
        
        Debug.INSTANCE.traceLeaving(new Object[] {target});
        return target;     
	}

		
	/**
	 * Sends a createLink request with title, description, object URI and type, using the
	 * constructor's bridge rather than the current one.
	 */
	public ILink createTraceableLink(String sourceElementId, String title, String description, String objectURI, String linkType) {
		Debug.INSTANCE.traceEntering(new Object[0]);
		Response response = bridge.sendRequest("createLink", "locationId", sourceElementId, "title", title, "description", description, "object", objectURI, "type", linkType);
		
		ILink target = null;
		if (response != null && response.getStatus().isOk()) {
			target = new CallbackLinkInfo(
					(String)response.getResponseValue("targetURL"),
					(String)response.getResponseValue("targetName"));
	    // Unlike the other link methods, the reply is dropped here when both href and ID are null,
	    // not href and alternative.
	    if ((target.getHref() == null) && (target.getID() == null)) {
	    	target = null;
	    }
		}
		
	    Debug.INSTANCE.traceLeaving(new Object[] {target});
	    return target;		
	}

   /**
    * pickerSelectionOptions must not be null, since it is iterated without a check; each entry
    * becomes a one-key object in the array sent with the request.
    */
   public ILink invokeArtifactPickerDialog(Map<String, String>pickerSelectionOptions) {
            Debug.INSTANCE.traceEntering(new Object[0]);
            JSONArray requestParameters = new JSONArray();
            for (Map.Entry<String, String> entry : pickerSelectionOptions.entrySet()) {
                JSONObject pickerOption = new JSONObject();
                pickerOption.put(entry.getKey(), entry.getValue());
                requestParameters.add(pickerOption);
            }
            Response response = getBridge().sendRequest("invokeArtifactPickerDialog", "pickerSelectionOptions", requestParameters);
            
            ILink target = null;
            if (response != null && response.getStatus().isOk()) {
                target = new CallbackLinkInfo(
                        (String)response.getResponseValue("targetURL"),
                        (String)response.getResponseValue("targetName"));
                if ((target.getHref() == null) && (target.getAlternative() == null)) {
                    target = null;
                }
            }
            
            Debug.INSTANCE.traceLeaving(new Object[] {target});
            return target;
     }


   /**
    * Asks the page to run createArtifact for the two format values and returns the resulting
    * target, or null on a missing, failed or empty reply.
    */
   public ILink invokeCreateArtifactDialog(String artifactFormat, String artifactFormatForUri) {
       Debug.INSTANCE.traceEntering(new Object[0]);
       Response response = getBridge()
           .sendRequest(
               "createArtifact",
               "artifactFormat", artifactFormat,
               "artifactFormatForUri", artifactFormatForUri);

       ILink target = null;
       if (response != null && response.getStatus().isOk()) {
           target = new CallbackLinkInfo((String) response
               .getResponseValue("targetURL"),
               (String) response.getResponseValue("targetName"));
           if ((target.getHref() == null) && (target.getAlternative() == null)) {
               target = null;
           }
       }

       Debug.INSTANCE.traceLeaving(new Object[] { target });
       return target;
   }
	
	
   /**
    * Sends extractArtifact through the constructor's bridge with the format pair plus linkType,
    * locationId and linkTitle; the null rules match the other link methods.
    */
   public ILink invokeExtractArtifactDialog(String artifactFormat, String artifactFormatForUri, String linkType, String locationId, String linkTitle) {
       Debug.INSTANCE.traceEntering(new Object[0]);
       Response response = bridge.sendRequest(
               "extractArtifact", 
           "artifactFormat", artifactFormat, 
           "artifactFormatForUri", artifactFormatForUri,
           "linkType", linkType,
           "locationId", locationId,
           "linkTitle", linkTitle);
       
       ILink target = null;
       if (response != null && response.getStatus().isOk()) {
           target = new CallbackLinkInfo(
                   (String)response.getResponseValue("targetURL"),
                   (String)response.getResponseValue("targetName"));
           if ((target.getHref() == null) && (target.getAlternative() == null)) {
               target = null;
           }
       }
       
       Debug.INSTANCE.traceLeaving(new Object[] {target});
       return target;     
	}

	
    /**
     * resourceURI must not be null because its toString() is sent. The result is never null: empty
     * when the reply is missing or not ok, otherwise holding contentType and etag, either of which
     * may map to null.
     */
    public Map<String,String> getScreenFlowResourceProps(URI resourceURI) {
        Debug.INSTANCE.traceEntering(new Object[0]);
        Response response = getBridge().sendRequest(
        		"getScreenFlowResourceProps",  
        		"resourceURI", resourceURI.toString());

		Map<String, String> resourceProperties = new HashMap<String, String>();
		if (response != null && response.getStatus().isOk()) {
			resourceProperties.put("contentType",	(String)response.getResponseValue("contentType"));
			resourceProperties.put("etag", 			(String)response.getResponseValue("etag"));
		}

		Debug.INSTANCE.traceLeaving(new Object[] { resourceProperties });
		return resourceProperties;
	}
	
	/**
	 * Returns a new map, empty on a missing or failed reply, otherwise with exactly ten keys
	 * copied by name from the reply; each value is cast to String, so a non-string reply value
	 * throws ClassCastException.
	 */
	public Map<String,String> getResourceProperties(String resourceURI, boolean isWrappedResource) {
		Debug.INSTANCE.traceEntering(new Object[0]);
        Response response = getBridge().sendRequest(
                                   "getResourceProperties",  
                                   "resourceURI", resourceURI, "isWrappedResource", Boolean.valueOf(isWrappedResource));

        Map<String, String> resourceProperties = new HashMap<String, String>();
        if (response != null && response.getStatus().isOk()) {
            resourceProperties.put("contentType",    (String)response.getResponseValue("contentType"));
            resourceProperties.put("createdDate",    (String)response.getResponseValue("createdDate"));
            resourceProperties.put("description",    (String)response.getResponseValue("description"));
            resourceProperties.put("displayName",    (String)response.getResponseValue("displayName"));
            resourceProperties.put("etag",           (String)response.getResponseValue("etag"));
            resourceProperties.put("projectName",    (String)response.getResponseValue("projectName"));
            resourceProperties.put("projectURI",     (String)response.getResponseValue("projectURI"));
            resourceProperties.put("resourceURI",    (String)response.getResponseValue("resourceURI"));
            resourceProperties.put("lastModifiedBy", (String)response.getResponseValue("lastModifiedBy"));
            resourceProperties.put("lastModifiedDate", (String)response.getResponseValue("lastModifiedDate"));
        }
        
        Debug.INSTANCE.traceLeaving(new Object[] {resourceProperties});
        return resourceProperties;
	}
	
	/**
	 * Returns whatever sendAsyncRequest reports; unlike the other methods, no trace calls wrap
	 * this request.
	 */
	public boolean openURL(String url) {
		return getBridge().sendAsyncRequest("openURL", "url", url);
	}

   /**
    * Same as invokeArtifactPickerDialog but under the invokeImagePickerDialog name;
    * pickerSelectionOptions again must be non-null.
    */
   public ILink invokeImagePickerDialog(Map<String, String>pickerSelectionOptions) {
       Debug.INSTANCE.traceEntering(new Object[0]);
       JSONArray requestParameters = new JSONArray();
       for (Map.Entry<String, String> entry : pickerSelectionOptions.entrySet()) {
           JSONObject pickerOption = new JSONObject();
           pickerOption.put(entry.getKey(), entry.getValue());
           requestParameters.add(pickerOption);
       }
       Response response = getBridge().sendRequest("invokeImagePickerDialog", "pickerSelectionOptions", requestParameters);

       ILink target = null;
       if (response != null && response.getStatus().isOk()) {
           target = new CallbackLinkInfo(
                   (String)response.getResponseValue("targetURL"),
                   (String)response.getResponseValue("targetName"));
           if ((target.getHref() == null) && (target.getAlternative() == null)) {
               target = null;
           }
       }

       Debug.INSTANCE.traceLeaving(new Object[] {target});
       return target;
    }

	/**
	 * Sends the same argument set as createDomainSpecificElementLink under the createImageLink
	 * name, with forceTraceble fixed to false; a null option map sends an empty array.
	 */
	public ILink createImageLink(String locationId, String description, String linkType, Map<String, String> pickerSelectionOptions) {
	    Debug.INSTANCE.traceEntering(new Object[0]);

	    JSONArray requestParameters = new JSONArray();
	    if (pickerSelectionOptions != null) {
	        for (Map.Entry<String, String> entry : pickerSelectionOptions.entrySet()) {
	            JSONObject pickerOption = new JSONObject();
	            pickerOption.put(entry.getKey(), entry.getValue());
	            requestParameters.add(pickerOption);
	        }
	    }
	    Response response = getBridge().sendRequest("createImageLink", "locationId", locationId, "forceTraceble", Boolean.valueOf(false), 
	            "description", description, "linkType", linkType, "selectOptions", requestParameters);

	    ILink target = null;
	    if (response != null && response.getStatus().isOk()) {
	        target = new CallbackLinkInfo(
	                (String)response.getResponseValue("targetURL"),
	                (String)response.getResponseValue("targetName"));
	        if ((target.getHref() == null) && (target.getAlternative() == null)) {
	            target = null;
	        }
	    }

	    Debug.INSTANCE.traceLeaving(new Object[] {target});
	    return target;
	}
	
	public void notifyEditorReady() {
	    Debug.INSTANCE.traceEntering(new Object[0]);
        // An asynchronous request that carries no arguments.
        getBridge().sendAsyncRequest("editorReady");
        Debug.INSTANCE.traceLeaving(new Object[0]);
	}	

	public void dirtyStateChanged(boolean isDirty) {
	    Debug.INSTANCE.traceEntering(new Object[] {isDirty});
        // isDirty is boxed to a Boolean as the dirty value.
        getBridge().sendAsyncRequest("dirtyStateChanged", "dirty", isDirty);
        Debug.INSTANCE.traceLeaving(new Object[0]);
	}
	
	public void propertyChanged(Object source, int propId) {
	    Debug.INSTANCE.traceEntering(new Object[] {source, propId});
	    // Only PROP_DIRTY events from an IEditorPart are forwarded, and only while the part is
	    // dirty, so dirtyStateChanged is always sent with true and a change back to clean is not
	    // reported from here.
	    if (IEditorPart.PROP_DIRTY == propId && source instanceof IEditorPart) {
	        IEditorPart part = (IEditorPart)source;
	        if (part.isDirty()) {
	            dirtyStateChanged(part.isDirty());
	        }
	    }
	    Debug.INSTANCE.traceLeaving(new Object[0]);
	}
	
	/**
	 * Looks up the bridge on every call, so each request goes to whichever bridge BridgeManager
	 * holds at that moment, which may differ from the bridge field.
	 */
	private PluginWindowBridge getBridge() {
	    return BridgeManager.getInstance().getCurrentBridge();
	}
}
