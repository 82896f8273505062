/*
 * Handles a DELETE on the resource named by the request URI. validate rejects the root and then
 * checks permissions. execute sends a HEAD to storage to learn whether the target is a file, a
 * directory or another resource, and hands it to the matching method of the deleter. The HEAD
 * response is finalized even when deletion fails.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;

import org.apache.http.HttpResponse;

public class DoorsServiceDeleteRequest extends DoorsServiceRequest
{
	public static IDoorsServiceRequest create(IDoorsResourceUtil resourceUtil)
	{
		return new DoorsServiceDeleteRequest(resourceUtil);
	}
	private DoorsResourceName resourceName;
	private IResourceDeleter deleter;
	
	protected DoorsServiceDeleteRequest(IDoorsResourceUtil resourceUtil) 
	{
		super(resourceUtil);
		// ResourceDeleter is the default and can be replaced through setResourceDeleter.
		setResourceDeleter(new ResourceDeleter(resourceUtil));
	}
	
	public void setResourceDeleter( IResourceDeleter deleter)
	{
		this.deleter = deleter;
	}
	
	public void validate() 
	throws Exception
	{
		resourceName = DoorsResourceName.fromURI(jfsServices.getRequestURI());
		if(resourceName.isRoot())
		{
			error(Messages.getString("DoorsServiceDeleteRequest.TheRootDirectoryCannotBeDeleted"), 500);
		}
        // Permissions are checked only after the name has passed the root check.
        checkPermissions(jfsServices.getContext(), null);
	}
	
	public void execute()
	throws Exception
	{
		// must HEAD the resource to determine whether it is
		// a file or directory or arbitrary resource
		HttpResponse headResponse = getDoorsResourceUtil().headResource(resourceName);
		try
		{
			// A 404 or 410 comes back as false and is turned into UnexpectedResponseException. Any
			// other non-200 status already throws inside resourceExists.
			boolean exists = getDoorsResourceUtil().resourceExists(headResponse);
			if(!exists)
			{
				throw(new UnexpectedResponseException(headResponse));
			}
			if(getDoorsResourceUtil().isFile(headResponse))
			{
				deleteFile();
			}
			else if(getDoorsResourceUtil().isDirectory(headResponse))
			{
				deleteDirectory();
			}
			else
			{
				deleteBasicResource();
			}
		}
		finally
		{
			getDoorsResourceUtil().finalizeResponse(headResponse);			
		}
	}
	
	private void deleteFile()
	throws Exception
	{
		beginTransaction();
		deleter.deleteFile(resourceName);
	}
	
	private void deleteDirectory()
	throws Exception
	{	
		beginTransaction();
		deleter.deleteDirectory(new DirectoryName(resourceName));
	}
	
	private void deleteBasicResource()
	throws Exception
	{
		// Generic resources are deleted without beginTransaction.
		deleter.deleteResource(resourceName);
	}
}
