/*
 * Service response for a structure update that carries the URI of the newly stored structure
 * version in the "versionLocation" property, which the REST layer copies into a response header.
 */
package com.ibm.rdm.fronting.server.rrs.modules.structure;

import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;

import java.util.Map;

public class VersionUpdateResponse extends ServiceResponse{

	private static final long serialVersionUID = 6628551469573815747L;
	
	
	public VersionUpdateResponse()
	{		
	}
	
	public VersionUpdateResponse(Map<String,Object> props)
	{
		super(props);		
	}
	
	public VersionUpdateResponse(ServiceResponse original)
	{
		super(original);		
	}
	
	public String getVersionLocation()
	{
		return (String)getProperty("versionLocation");		
	}
	
	public void setVersionLocation(String value)
	{
		setProperty("versionLocation", value);		
	}

}
