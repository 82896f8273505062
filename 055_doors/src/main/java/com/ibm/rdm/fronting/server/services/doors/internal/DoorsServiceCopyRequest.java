/*
 * Handles a POST that duplicates resources. validate runs the inherited checks and parses the
 * request body into a list of Duplicate entries, so it must run before execute. execute opens a
 * transaction, hands the list to the copier set through setResourceCopier, and sets Location to
 * the directory that contains the copy. No default copier is set by the constructor.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import java.util.List;

public class DoorsServiceCopyRequest extends DoorsServicePostRequest
{
	public static IDoorsServiceRequest create(IDoorsResourceUtil resourceUtil)
	{
		return new DoorsServiceCopyRequest(resourceUtil);
	}
	private List<Duplicate> duplicates;
	private IParser<List<Duplicate>> duplicateParser;
	private IResourceCopier copier;
	
	private DoorsServiceCopyRequest(IDoorsResourceUtil resourceUtil) 
	{
		super(resourceUtil);
		// The shared DuplicateParser instance is the default and can be replaced through
		// setDuplicateParser.
		setDuplicateParser(DuplicateParser.getInstance());
	}
	
	public void setDuplicateParser(IParser<List<Duplicate>> duplicateParser)
	{
		this.duplicateParser = duplicateParser;
	}
	
	
	public void setResourceCopier(IResourceCopier copier)
	{
		this.copier = copier;
	}
	
	public void validate() 
	throws Exception
	{
		super.validate();
		duplicates = duplicateParser.parse(
				             jfsServices.getRequestContentBytes());
	}
	
	public void execute()
	throws Exception
	{
		copyFilesOrDirectories();
	}
	
	private void copyFilesOrDirectories()
	throws Exception
	{
		beginTransaction();
		DoorsResourceName copiedTo = copier.copy(duplicates);
		setLocationHeader(copiedTo);
	}
	
	//
	//	Address the containing directory of the copied resource, relative to the base of the
	//  doors service, as the location header.
	//
	private void setLocationHeader(DoorsResourceName copiedTo)
	{
		// When the copier returns null, no Location header is set.
		if(copiedTo != null)
		{
			DoorsResourceName containingDirResourceName = 
				                  copiedTo.getContainingDirectory();
			// For example, a copy at "a/b/c" with base "/rdm/doors/" gives Location
			// "/rdm/doors/a/b".
			String location = ((IDoorsResourceUtil)jfsServices).getRequestURIBase()+
			                  containingDirResourceName.getResourceName();
			jfsServices.getContext().getResponse().setHeader("Location", location);
		}
	}
}
