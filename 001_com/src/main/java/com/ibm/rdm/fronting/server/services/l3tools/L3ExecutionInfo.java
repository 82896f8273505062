/*
 * Holds a private copy of named tool parameters, returns them as untyped values or cast to String
 * or boolean, and converts the whole set to and from a JSONObject. The constructor copies every
 * entry into a fresh HashMap, so later changes to the caller's map do not reach this object.
 * fromJson builds such a map from the JSON keys and passes it through the same constructor.
 */
package com.ibm.rdm.fronting.server.services.l3tools;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.ibm.team.json.JSONObject;

import java.util.Map;

/**
 * <p>Parameters passed to L3 Tools</p>
 */
public class L3ExecutionInfo
{
    private Map<String, Object> params;

    public L3ExecutionInfo(Map<String, Object> incomingParams)
    {
        params = Maps.newHashMap();
        for (String thisKey : incomingParams.keySet())
        {
            params.put(thisKey, incomingParams.get(thisKey));
        }
    }

    public String getStringParameter(String paramName)
    {
        return (String) getParameter(paramName);
    }

    public boolean getBooleanParameter(String paramName)
    {
        // A missing key yields null, and unboxing that null throws NullPointerException; a stored
        // value that is not a Boolean throws ClassCastException.
        return (Boolean) getParameter(paramName);
    }

    public Object getParameter(String paramName)
    {
        Preconditions.checkNotNull(paramName, "paramName must not ne null.");
        return params.get(paramName);
    }

    public boolean parameterExists(String paramName)
    {
        return params.containsKey(paramName);
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        for (String key : params.keySet())
        {
            json.put(key, params.get(key));
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    public static L3ExecutionInfo fromJson(JSONObject json)
    {
        Map<String, Object> params = Maps.newHashMap();
        for (Object key : json.keySet())
            params.put((String) key, json.get(key));
        return new L3ExecutionInfo(params);
    }
}
