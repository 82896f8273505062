/*
 * A plain bean describing an artifact by name, description, resource and context URIs, format,
 * object type, contributor, identifier and wrapped MIME type. Each setter stores its value
 * unchecked and each getter returns it; every field is null until set.
 */
package com.ibm.rdm.fronting.server.common.recentartifact;

public class Artifact
{

	/**
	 * These six fields are protected, so subclasses and classes in this package can reach them
	 * directly without the setters; the last three are reachable only through their accessors.
	 */
	protected String				name;
	protected String				description;
	protected String				resourceUri;
	protected String				format;
	protected String				objectType;
	protected String				contributor;
	private String identifier;
	private String resourceContextUri;
	private String wrappedResourceMimeType;
	
	public String getResourceUri()
	{
		return resourceUri;
	}
	
	public void setResourceUri( String value )
	{
		resourceUri = value;
	}
	
	public String getResourceContextUri()
	{
		return resourceContextUri;
	}
	
	public void setResourceContextUri( String value )
	{
		resourceContextUri = value;
	}
	
	public String getFormat()
	{
		return format;
	}
	
	public void setFormat( String value )
	{
		format = value;
	}
	
	public String getObjectType()
	{
		return objectType;
	}
	
	public void setObjectType( String value )
	{
		objectType = value;
	}
	
	public String getContributor()
	{
		return contributor;
	}
	
	public void setContributor( String value )
	{
		contributor = value;
	}
	

	public String getName() {
	
		return name;
	}
	
	public void setName(String name) {
	
		this.name = name;
	}
	
	public String getDescription() {
	
		return description;
	}
	
	public void setDescription(String description) {
	
		this.description = description;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getWrappedResourceMimeType() {
		return wrappedResourceMimeType;
	}

	public void setWrappedResourceMimeType(String type) {
		wrappedResourceMimeType = type;
	}
	
	
}
