/*
 * Creates DOORS files and directories through resourceUtil, writing for each one an RDF metadata
 * resource first and then the resource itself. Files carry the caller's bytes as
 * application/doors+file. Directories carry the fixed DIRECTORY_CONTENT bytes as
 * application/doors+dir.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

public class ResourceCreator implements IResourceCreator {

    /**
     * ResourceUpdater.updateDirectory writes these same bytes, so changing them changes what both
     * classes store for a directory.
     */
    protected static final byte[]    DIRECTORY_CONTENT = "D".getBytes(); //$NON-NLS-1$
    private IDoorsResourceUtil resourceUtil;
	
	public ResourceCreator(IDoorsResourceUtil resourceUtil)
	{
		this.resourceUtil = resourceUtil;
	}

	public void createFile(DoorsResourceName resourceName, byte[] contentBytes) throws Exception
	{
		// The metadata is written before the resource, so if writing the metadata throws, the
		// resource itself is never created.
		createMetaDataResource(resourceName);
        createResource(resourceName,"application/doors+file",contentBytes); //$NON-NLS-1$
	} 

	public void createDirectory(DirectoryName resourceName) throws Exception
	{
		createMetaDataResource(resourceName);
        createResource(resourceName,"application/doors+dir",DIRECTORY_CONTENT); //$NON-NLS-1$
	}

	public void createResource(DoorsResourceName resourceName, String contentType, byte[] contentBytes) throws Exception
	{
		resourceUtil.createResource(resourceName,contentType,contentBytes);
	}

	private void createMetaDataResource(DoorsResourceName resourceName) throws Exception
	{
		ResourceMetaData metaData = new ResourceMetaData(resourceUtil, resourceName);
		DoorsResourceName metaDataResourceName = metaData.getResourceName();
		byte[] metaDataBytes = metaData.toRdf();
		createResource(metaDataResourceName,"application/rdf+xml",metaDataBytes); //$NON-NLS-1$
	}
}
