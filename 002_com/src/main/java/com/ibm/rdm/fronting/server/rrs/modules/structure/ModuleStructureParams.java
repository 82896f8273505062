/*
 * Typed accessors over the generic RestParams parameter map for a module-structure request. They
 * hold a session id and the URIs of the previous source version and, optionally, the previous
 * target version, each stored as a string under a fixed key.
 */
package com.ibm.rdm.fronting.server.rrs.modules.structure;

import com.ibm.rdm.fronting.server.core.http.RestParams;

public class ModuleStructureParams extends RestParams{
	
	private static final long serialVersionUID = 1L;

	public String getSessionId()
    {
        return (String) getParameter("sessionId");
    }

    public void setSessionId(String sessionId)
    {
        setParameter("sessionId", sessionId);
    }
	
    /**
     * Required by the REST entry point, and later recorded as the first previous version of the
     * new structure annotation.
     */
    public String getPreviousSourceVersion()
    {
        return (String) getParameter("previousSourceVersion");
    }

    public void setPreviousSourceVersion(String versionUri)
    {
        setParameter("previousSourceVersion", versionUri); 
    }
    
    public String getPreviousTargetVersion()
    {
        return (String) getParameter("previousTargetVersion");
    }

    public void setPreviousTargetVersion(String versionUri)
    {
        setParameter("previousTargetVersion", versionUri); 
    }

	
	/**
	 * Lists only the fields that are set, one per line; e.g. with only session id "abc" the result
	 * is "{ StructureParams:", then "   SessionId: abc", then "}".
	 */
	@Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        s.append("{ StructureParams:");
        if (getSessionId() != null)
            s.append("\n   SessionId: ").append(getSessionId());
        if (getPreviousSourceVersion() != null)
	       s.append("\n   PreviousSourceVersion: ").append(getPreviousSourceVersion());
        if (getPreviousTargetVersion() != null)
       	   s.append("\n   PreviousTargetVersion: ").append(getPreviousTargetVersion());
        s.append("\n}");
        return s.toString();
    }


}
