/*
 * Operations on folders that the folder services look up from the execution context with
 * getService. It covers reading, posting, updating and deleting folders, setting up root folders,
 * and reading the contained resource, path and inBaseline values from a request. Many operations
 * come as overload pairs that differ only by an added map of extra headers, or in forms that add a
 * baseline argument. Several also come both as serialised byte arrays and as Folder or Folders
 * objects.
 */
package com.ibm.rdm.fronting.server.services.folders;

import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.Folders;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;

import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public interface IFolderHelper {

     /**
      * Returns a response for the folder of a project area; inBaseline is passed as a separate
      * string argument.
      */
     HttpResponse doGetFolder(String projectArea, IInternalHttpServiceExecutionContext serviceExecutionContext, String inBaseline) throws Exception;

     /**
      * Takes the response to work on instead of returning one; the next overload adds a map of
      * extra headers.
      */
     void doPostFolder(InputStream folderStream, HttpResponse httpResponse,
                              IInternalHttpServiceExecutionContext serviceExecutionContext, final ProjectContext context) throws Exception;

     void doPostFolder(InputStream newContent, HttpResponse httpResponse,
                              IInternalHttpServiceExecutionContext serviceExecutionContext, final ProjectContext projectContext, final Map<String, String> additionalHeaders) throws Exception;

     /**
      * Updates the contained resource from a content stream inside a project context; the overload
      * after the next one takes extra headers too.
      */
     void doPutFolder(String containedResource, InputStream folderStream, HttpResponse httpResponse, IInternalHttpServiceExecutionContext serviceExecutionContext,
    		 final ProjectContext projectContext) throws Exception;

     /**
      * Update form with no stream or response, given the old name, the new name and a new
      * description string.
      */
     void doPutFolder(String containedResource, IInternalHttpServiceExecutionContext serviceExecutionContext, String oldName, String newName, String newDes) throws Exception;
     
     void doPutFolder(String containedResource, InputStream folderStream, HttpResponse httpResponse, IInternalHttpServiceExecutionContext serviceExecutionContext,
    		 final ProjectContext projectContext, final  Map<String, String> additionalHeaders) throws Exception;
     
	 HttpResponse doGetFolder(String containedResource,
			IInternalHttpServiceExecutionContext serviceExecutionContext) throws Exception;
	
     /**
      * The two Folder overloads differ in their third argument: one takes a caller-supplied
      * response, the other a baseline string.
      */
     Folder doGetFolderPojo(String containedResource, HttpResponse httpResponse,
                                   IInternalHttpServiceExecutionContext serviceExecutionContext) throws Exception;

     Folder doGetFolderPojo(String containedResource,
                                   IInternalHttpServiceExecutionContext serviceExecutionContext, String inBaseine) throws Exception;

     /**
      * Deletes in the given project context and takes the response to work on as an argument.
      */
     void doDeleteFolder(String containedResource, HttpResponse httpResponse, IInternalHttpServiceExecutionContext serviceExecutionContext,
    		 final ProjectContext projectContext) throws Exception;

 	 String getFrontSideUrl(String resourceUrl);

     /**
      * Creates several root folders at once, while createRootFolder creates the one named by its
      * type argument; each form has an overload that adds extra headers.
      */
     void createRootFolders(IInternalHttpServiceExecutionContext serviceExecutionContext) throws Exception;
     
     void createRootFolders(IInternalHttpServiceExecutionContext serviceExecutionContext, final Map<String, String> additionalHeaders) throws Exception;

     void createRootFolder(HttpResponse httpResponse,
                                   IInternalHttpServiceExecutionContext serviceExecutionContext, String type) throws Exception;

     void createRootFolder(HttpResponse httpResponse, IInternalHttpServiceExecutionContext serviceExecutionContext, String type, final Map<String, String> additionalHeaders) throws Exception;

     /**
      * Returns a root folder as a string for a context, and isRootFolderValid checks a folder
      * string against that same context.
      */
     String getRootFolder(String context, IInternalHttpServiceExecutionContext serviceExecutionContext) throws Exception;

     boolean isRootFolderValid(String context, String folder, IInternalHttpServiceExecutionContext serviceExecutionContext) throws Exception;
     
     void doPostContainedResources(String context, IInternalHttpServiceExecutionContext serviceExecutionContext) throws Exception;
     
     /**
      * FolderService calls this on GET requests to choose "getFolder" over the contained-resource
      * operations.
      */
     boolean isFolderGet(HttpRequest request);
     
     /**
      * Object form of the folder listing; doGetAllFolders below returns the same kind of request
      * result as a byte array.
      */
     Folders doGetAllFoldersPojo(String resource,
             IInternalHttpServiceExecutionContext serviceExecutionContext) throws Exception;
     
     byte[] doGetAllFolders(String resourceUrl,
    	      IInternalHttpServiceExecutionContext serviceExecutionContext ) throws Exception;

     String getInBaseline(IInternalHttpServiceExecutionContext serviceExecutionContext) throws Exception;
     
     /**
      * Byte-array listing with an explicit baseline string passed ahead of the context.
      */
     byte[] doGetAllFoldersInBaseline(String resourceUrl, String inBaseline,
   	      IInternalHttpServiceExecutionContext serviceExecutionContext) throws Exception;
     
     /**
      * FoldersService treats a null result as no contained resource in the query, and a thrown
      * RRSException as a reason to fall back to the "get" name.
      */
     String getContainedResourceFromQuery(final IInternalHttpServiceExecutionContext serviceExecutionContext) throws RRSException;
 
     String getPathToRootFromQuery(final IInternalHttpServiceExecutionContext serviceExecutionContext) throws RRSException;
 
     /**
      * Takes a format string and a baseline string together with the resource.
      */
     byte[] getPath(String resource , String format, String inBaseline,
 			IInternalHttpServiceExecutionContext serviceExecutionContext) throws Exception;
 
 	/**
 	 * Returns parent folder results as byte arrays, either for the current state or for the given
 	 * baseline.
 	 */
 	byte[] doGetParentFolder(String resourceUrl,
        	    IInternalHttpServiceExecutionContext serviceExecutionContext) throws Exception;
 	
	 byte[] doGetParentFolderInBaseline(String resourceUrl, String inBaseline,
       	      IInternalHttpServiceExecutionContext serviceExecutionContext) throws Exception;    
}
