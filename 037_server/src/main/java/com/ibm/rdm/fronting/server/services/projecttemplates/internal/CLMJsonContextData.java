package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import com.ibm.team.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds, per context key of a sample request, the artifact URI and label, with keys kept as they
 * appear in the JSON.
 */
public class CLMJsonContextData {
    
    private Map<String, String> artifactUrlMap = new HashMap<String, String>(); 
    private Map<String, String> artifactLabelMap = new HashMap<String, String>(); 

    /**
     * clmTemplateId is accepted but not read. A missing "sample" or "context" object throws here,
     * outside the per-key try.
     */
    public CLMJsonContextData(JSONObject jsonRequestData, String clmTemplateId) {
        
        JSONObject jsonContext = (JSONObject) ((JSONObject) jsonRequestData.get("sample")).get("context");

        Iterator<String> jsonKeyIter = jsonContext.keySet().iterator();
        while (jsonKeyIter.hasNext()) {
            String nextKey = jsonKeyIter.next();
          
            try {
                // A value that is not a JSON object makes this cast fail; the catch below skips
                // that key.
                JSONObject jsonObj = (JSONObject) jsonContext.get(nextKey);
                String artifactUrl = (String) jsonObj.get("uri");
                String artifactLabel = (String) jsonObj.get("label");
                
                // A key enters the label map only if it also has a URI, so the label map's keys
                // are always a subset of the URL map's keys.
                if(artifactUrl != null){
                    artifactUrlMap.put(nextKey, artifactUrl);
                    if(artifactLabel != null){
                        artifactLabelMap.put(nextKey, artifactLabel);
                    }
                }
                
            } catch(Exception ex){
                // Missing info in the JSON file is retrieved as an exception and we have no need to report this, 
                // since we expect to get a diff number of objects depending on the template that was used
            }
        }
    }
    
    /**
     * Returns the live map, not a copy; changes made by callers are seen by this object.
     */
    public Map<String, String> getArtifactUrlMap() {
        return artifactUrlMap;
    }
    
    public Map<String, String> getArtifactLabelMap() {
        return artifactLabelMap;
    }
}
