/*
 * Handles a POST that creates a resource named by the Name header. validate checks that the header
 * is present; for file or directory content types it also rejects the root and checks that a
 * non-root parent exists. execute chooses file, directory or generic creation from the request
 * content type, using a transaction only for files and directories.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

public class DoorsServiceCreateResourceRequest extends DoorsServicePostRequest
{
	public static IDoorsServiceRequest create(IDoorsResourceUtil resourceUtil)
	{
		return new DoorsServiceCreateResourceRequest(resourceUtil);
	}
	private DoorsResourceName resourceName;
	
	private DoorsServiceCreateResourceRequest(IDoorsResourceUtil resourceUtil) 
	{
		super(resourceUtil);
	}
	
	public void setResourceCreator(IResourceCreator resourceCreator)
	{
		// resourceCreator is inherited from DoorsServicePostRequest.
		this.resourceCreator = resourceCreator;
	}
	
	public void validate() 
	throws Exception
	{
		super.validate();
		resourceName = DoorsResourceName.fromNameHeader(this.frontingServerRequest);
		if(resourceName == null)
		{
			error(Messages.getString("DoorsServiceCreateResourceRequest.POSTCreateResourceAttemptWithNoNameHeader"), 500); 
		}
		
		// The root and parent checks run only for file or directory requests.
		if(isFileOrDirectoryRequest())
		{
			if(resourceName.isRoot())
			{
				error(Messages.getString("DoorsServiceCreateResourceRequest.TheRootDirectoryCannotBeCreated"), 500);
			}
			
			DirectoryName containingDirectory = resourceName.getContainingDirectory();
			// For example, "a/b" checks that "a" exists with a HEAD, while "b" has the root as
			// parent and is not checked.
			if( !containingDirectory.isRoot())
			{
				boolean directoryExists =  getDoorsResourceUtil().resourceExists(containingDirectory);
				if(!directoryExists)
				{
					error(Messages.getString("DoorsServiceCreateResourceRequest.ContainingDirectoryDoesNotExist"), 404);
				}
			}
		}
	}
	
	public void execute()
	throws Exception
	{
		if(getDoorsResourceUtil().isFileRequest())
		{
			createFile();
		}
		else if(getDoorsResourceUtil().isDirectoryRequest())
		{
			createDirectory();
		}
		else
		{
			createNonFileResource();
		}
	}
	
	private void createFile()
	throws Exception
	{
		beginTransaction();
		resourceCreator.createFile(resourceName, jfsServices.getRequestContentBytes());
	}
	
	private void createDirectory()
	throws Exception
	{
		beginTransaction();
		resourceCreator.createDirectory(new DirectoryName(resourceName));
	}
	
	private void createNonFileResource()
	throws Exception
	{
		// Generic resources are created without beginTransaction and keep the request's own
		// content type.
		resourceCreator.createResource(resourceName, this.contentType, jfsServices.getRequestContentBytes());
	}
}
