/*
 * Reads migration data from a live repository through its REST and query services rather than
 * building anything: project areas come from IProjectAreaService, folders and contained resources
 * from storage requests, and resource properties from SPARQL queries and describe calls. Each
 * storage request first maps a URL to an IRRSResourceMapping through the registry and then goes
 * through the shared JFS services, whose responses are finalized in finally blocks except when a
 * content stream is handed back to the caller. Failures are wrapped in TransformationTaskException
 * with a localized message naming the URL or project.
 */
package com.ibm.rdm.fronting.server.rrs.migration.rrc;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.TransformationTaskException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Bookmark;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IContainedResourcesService;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.osgi.util.NLS;

/**
 * Uses the RRS REST I/F to retrieve resources
 */
public class RRCRepositoryDataProvider implements RRCDataProvider {

	/**
	 * Path segment appended to the front-side URL in getUrls to name the container whose members
	 * are listed.
	 */
	private static final String ATTRIBUTE_GROUPS = "attributeGroups";
	private static Log logger = LogFactory.getLog(RRCRepositoryDataProvider.class);

	/**
	 * Held for the object's lifetime; supplies services and is passed to every query and describe
	 * call.
	 */
	private final IInternalHttpServiceExecutionContext context;
	private final IServiceInfoRegistry serviceInfoRegistry;

	/**
	 * Fetched once in the constructor with a null argument; every GET, HEAD and DELETE below goes
	 * through it.
	 */
	private final IJFSServices jfsServices;

	/**
	 * Resolves the registry and JFS services eagerly, so the context must already provide both
	 * when this provider is built.
	 */
	public RRCRepositoryDataProvider(IInternalHttpServiceExecutionContext context) {
		this.context = context;
		serviceInfoRegistry = context.getService(IServiceInfoRegistry.class);
		jfsServices = this.context.getJFSServices(null);
	}

	/**
	 * Constant false; the next two flags answer the same for project creation and resource
	 * migration.
	 */
	public boolean isCreateFolders() {
		return false;
	}

	public boolean isCreateProject() {
		return false;
	}

	public boolean isMigrateResources() {
		return false;
	}

	/**
	 * Linear scan with an exact, case-sensitive name match, so with duplicate names the first area
	 * in list order wins. A lookup failure, a null projectName and no match all end in the same
	 * message.
	 */
	public String getProjectUrl(String projectName) {

		// iterate over all project areas to find the specified one
        try {
	    	IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
			List<JFSProjectAreaResource> projectAreas = projectAreaService.getProjectAreas(context);
			for (JFSProjectAreaResource projectArea : projectAreas) {

				if (projectName.equals(projectArea.getName())) {
					return projectArea.getUrl();
				}
			}
        }
        catch(Exception exception) {
            throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_0, projectName), new IllegalStateException());
        }

		throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_0, projectName), new IllegalStateException());
	}
	

	/**
	 * Delegates to resourceRemoved, so a move deletes the resource at its old URL, with the same
	 * failure behaviour.
	 */
	public void resourceMoved(String resourceUrl, String newResourceUrl) {
		// remove the resource at its original location
		resourceRemoved(resourceUrl);
	}

	public void resourceRemoved(String resourceUrl) {

        HttpResponse response = null;
        try {
            // retrieve the storage URL for the resource
			IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(resourceUrl);
	
			// delete the resource
			response = jfsServices.deleteResource(resourceMapping, false);
	
			// Only 200 counts as success, so 204 or 404 both fail; the exception thrown here is
			// caught below and wrapped again under the same message.
			if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_2, resourceUrl), new IllegalStateException());
			}
			logger.info(NLS.bind(Messages.RRCRepositoryDataProvider_3, resourceUrl));
        }
        catch(Exception ioException) {
            throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_2, resourceUrl), ioException);
        }
        finally {
            if (response != null) {
                // Runs on success and failure alike, so the response is released even when the
                // status check throws.
                jfsServices.finalizeResponse(response);
            }
        }
	}

	public ContainedResources getContainedResources(String folderUrl) {
	    String containedResourceUrl = folderUrl.concat("?containedResources"); //$NON-NLS-1$
        // Replaces the value built on the previous line; the storage location returned here is
        // what is looked up and what the error message reports.
        containedResourceUrl = context.getService(IContainedResourcesService.class).getContainedResourcesStorageLocation(folderUrl);
        HttpResponse response = null;
        try {
            IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(containedResourceUrl);
            response = jfsServices.getResource(resourceMapping);
    		InputStream inputStream = response.getEntity().getContent();
    		// The body is fully deserialized before the finally block releases the response, so
    		// nothing reads the stream after finalization.
    		return FolderUtil.deserializeContainedResources(inputStream);
		}
		catch (Exception e) {
		    e.printStackTrace();
            throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_5, containedResourceUrl), e);
		}
        finally {
            if (response != null) {
                jfsServices.finalizeResponse(response);
            }
        }
	}

	/**
	 * For each project area with this exact name, queries for resources whose nav:parent is that
	 * area and returns the folder of the first row. If the first matching area yields a null
	 * result or no rows, the loop goes on to any later area with the same name; if none yields a
	 * row, the final exception is thrown. Exceptions raised inside, including those from
	 * getFolder, are rewrapped with the project message.
	 */
	public Folder getRootFolder(String projectName) {
	    // issue a query to retrieve all folders linked to the project area
        try {
	    	IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
			List<JFSProjectAreaResource> projectAreas = projectAreaService.getProjectAreas(context);
			for (JFSProjectAreaResource projectArea : projectAreas) {
				if (projectArea.getName().equals(projectName)) {
					
					StringBuilder queryStr = new StringBuilder();
			        queryStr.append("PREFIX nav: <http://com.ibm.rdm/navigation#>\n"); //$NON-NLS-1$
			        queryStr.append("SELECT ?resource \n"); //$NON-NLS-1$
			        queryStr.append("WHERE {\n"); //$NON-NLS-1$
			        // The area URL is inserted between angle brackets as an IRI; at most 1024 rows
			        // are requested and no ORDER BY is given, so "first" is the query service's
			        // order.
			        queryStr.append("    ?resource nav:parent <").append(projectArea.getUrl()).append("> \n"); //$NON-NLS-1$ //$NON-NLS-2$
			        queryStr.append("}\n"); //$NON-NLS-1$
			        queryStr.append("LIMIT 1024\n"); //$NON-NLS-1$

			        QueryResults queryResults = QueryServiceUtil.querySparql(queryStr.toString(), context, true);
                    if (queryResults != null) {
                        List<Result> results = queryResults.getResults();
                        
                        // return the first result which is what we want...
    		            for (Iterator<Result> iter = results.iterator(); iter.hasNext();) {
    		                Result result = iter.next();
    		                // The binding name must match the ?resource variable selected above.
    		                String folderUrl = result.getBindingByName("resource").getUri(); //$NON-NLS-1$
    		                return getFolder(folderUrl);
    		            }
                    }
				}
			}
        }
        catch(Exception exception) {
            throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_6, projectName), exception);
        }
	    
        throw new TransformationTaskException(Messages.RRCRepositoryDataProvider_7, new IllegalStateException());
	}
	
	/**
	 * Builds the storage URL from the last path segment: for a folder URL ending in "/abc123" the
	 * id is "abc123" and the request goes to the storage URL plus the Folders namespace plus
	 * "/abc123". With no '/', lastIndexOf gives -1 and the whole string becomes the id. The
	 * declared IOException never escapes, because every exception is wrapped.
	 */
	public Folder getFolder(String folderUrl) throws IOException {

        try {
            StringBuilder sb;
            // retrieve the storage URL for the resource
            String id = folderUrl.substring(folderUrl.lastIndexOf('/') + 1);
            sb = new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl()));
            sb.append(RRCConstants.Service.Folders.getNamespace());
            sb.append("/"); //$NON-NLS-1$
            sb.append(id);
            String jfsFolderUrl = sb.toString();

    		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(jfsFolderUrl);
    		HttpResponse response = jfsServices.getResource(resourceMapping);
    		Folder folder = null;
    		try {
        		InputStream inputStream = response.getEntity().getContent();
        		folder = FolderUtil.deserializeFolder(inputStream);
        		// Overwrites the deserialized about value with the public URL the caller passed
        		// in, not the storage URL that was fetched.
        		folder.setAbout(folderUrl);

    		}
			finally {
				
	            // Inner finally ensures the response is released even if reading or deserializing
	            // fails.
	            jfsServices.finalizeResponse(response);
			}
    		
    		return folder;
		}
		catch (Exception e) {
            throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_8, folderUrl), e);
		}
	}

	/**
	 * Maps the front-side URL to storage by text replacement: with front-side URL F and storage
	 * URL S, "F/resources/x" becomes "Scom.ibm.rdm.resources/x". String.replace changes every
	 * occurrence, and a URL not containing "F/" is used unchanged.
	 */
	public InputStream getResourceStream(String resourceUrl) throws IOException {
        HttpResponse response = null;
        try {
		    // retrieve the storage URL for the resource
            String jfsResourceUrl = resourceUrl.replace(Config.getInstance().getRDMFrontSideURL() + "/", Config.getInstance().getJFSStorageUrl() + "com.ibm.rdm."); //$NON-NLS-1$ //$NON-NLS-2$

			IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(jfsResourceUrl);
	
			// get the resource
			response = jfsServices.getResource(resourceMapping);
	        InputStream inputStream = response.getEntity().getContent();
	        // the caller now owns the content stream, so the response is kept open
	        response = null;
	
	        return inputStream;
		}
		catch (Exception e) {
            throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_9, resourceUrl), e);
		}
        finally {
            if (response != null) {
                // Only reached with a non-null response if getContent or the mapping failed after
                // the GET, so a partly built request is still released.
                jfsServices.finalizeResponse(response);
            }
        }
	}
	
	/**
	 * Collects the HEAD response headers, then adds every describe entry into the same map, so a
	 * describe entry whose name matches a header replaces it, and for repeated names the last
	 * value wins. The response stays open until after the describe call.
	 */
	public Map<String,String> getHeaders(String resourceUrl) throws IOException {
        HttpResponse response = null;
        try {
            // retrieve the storage URL for the resource
			IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(resourceUrl);
	
			// get the resource headers
			response = jfsServices.headResource(resourceMapping);
  			
			Map<String, String> headerValues = new HashMap<String, String>();
			for (Header header : response.getAllHeaders()) {
				headerValues.put(header.getName(), header.getValue());
			}
			
			// issue a describe on the resource to add its described properties
	        DescribeResult describeResults = QueryServiceUtil.describe(resourceUrl, null, context );
	        
	        // make sure we got a result
	        if (describeResults != null && describeResults.getDescribeEntryList() != null && !describeResults.getDescribeEntryList().isEmpty()) {
	        	
	            List<DescribeEntry> describeEntries = describeResults.getDescribeEntryList();
	            for (DescribeEntry describeEntry : describeEntries) {
	            	headerValues.put(describeEntry.getName(), describeEntry.getValue());
	            }
	        }
	        else {
	            // An empty or missing describe result fails the whole call; this exception is
	            // caught below and rewrapped with the headers message.
	            throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_10, resourceUrl), new IllegalStateException());
	        }
	
	        return headerValues;
		}
		catch (Exception e) {
            throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_11, resourceUrl), e);
		}
        finally {
            if (response != null) {
                jfsServices.finalizeResponse(response);
            }
        }
	}

	/**
	 * Lists the members of the attribute groups container: with front-side URL F the query matches
	 * resources that are dc:isPartOf F/attributeGroups, up to 1024 rows. Every binding of every
	 * row is added in result order; with one selected variable that is one URL per row. Only
	 * IOException is wrapped; runtime exceptions propagate as they are.
	 */
	public List<String> getUrls(String contentType) {
	    // issue a query to retrieve all links to attribute groups
        try {
            
        	List<String> resourceUrls = new ArrayList<String>();
	        
	    	String attrGroupsStorageArea = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").append(ATTRIBUTE_GROUPS).toString();
	        StringBuilder queryStr = new StringBuilder();
	        queryStr.append("PREFIX dc: <" + XmlNamespaces.DcTerms.getURL() + ">\n"); //$NON-NLS-1$ //$NON-NLS-2$
	        queryStr.append("SELECT ?resource \n"); //$NON-NLS-1$
	        queryStr.append("WHERE {\n"); //$NON-NLS-1$
	        queryStr.append("    ?resource dc:isPartOf <").append(attrGroupsStorageArea).append("> \n"); //$NON-NLS-1$ //$NON-NLS-2$
	        queryStr.append("}\n"); //$NON-NLS-1$
	        queryStr.append("LIMIT 1024\n"); //$NON-NLS-1$
	        
			QueryResults queryResults = QueryServiceUtil.querySparql(queryStr.toString(), context, true);
            List<Result> results = queryResults.getResults();
            for (Iterator<Result> iter = results.iterator(); iter.hasNext();) {
                Result result = iter.next();
                List<Binding> bindings = result.getBindings();
                for (Iterator <Binding>iter2 = bindings.iterator(); iter2.hasNext();) {
                    Binding binding = iter2.next();
                    resourceUrls.add(binding.getUri());
                }
            }
        	return resourceUrls;
        }
        catch(IOException exception) {
            throw new TransformationTaskException(Messages.RRCRepositoryDataProvider_12, exception);
        }
	}
	
	/**
	 * Requires a non-empty describe result and at least one entry named resourceContextId; only
	 * the first such entry's value is returned. The exceptions thrown inside the try propagate
	 * unchanged, since only InvalidQuerySyntax and IOException are caught.
	 */
	public String getResourceContextId(String resourceUrl) {
        try {
            DescribeResult describeResults = QueryServiceUtil.describe(resourceUrl, null, context );
            if (describeResults == null || describeResults.getDescribeEntryList() == null || describeResults.getDescribeEntryList().isEmpty()) {
                throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_13, resourceUrl), new IllegalStateException());
            }

            String entryName = "resourceContextId"; //$NON-NLS-1$
            DescribeEntry[] describeEntries = describeResults.getDescribeEntries(entryName);
            if (describeEntries.length == 0) {
                throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_13, resourceUrl), new IllegalStateException());
            }

            return describeEntries[0].getValue();
        }
        catch(InvalidQuerySyntax exception) {
            throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_13, resourceUrl), exception);
        }
        catch(IOException exception) {
            throw new TransformationTaskException(NLS.bind(Messages.RRCRepositoryDataProvider_13, resourceUrl), exception);
        }
	}
	

	public String[] getProjectNames() {

		// iterate over all project areas to gather the names
        try {
	    	IProjectAreaService projectAreaService = context.getService(IProjectAreaService.class);
			List<JFSProjectAreaResource> projectAreas = projectAreaService.getProjectAreas(context);
			// Array sized to the list and filled in list order; an empty list gives an empty
			// array, and names are copied as given, duplicates or nulls included.
			String[] projectNames = new String[projectAreas.size()];
			
			int counter = 0;
			for (JFSProjectAreaResource projectArea : projectAreas) {
				projectNames[counter] = projectArea.getName();
				counter++;
			}
			return projectNames;
        }
        catch(Exception exception) {
            throw new TransformationTaskException(Messages.RRCRepositoryDataProvider_17, exception);
        }
	}

	public InputStream getWrapperResourceStream(String resourceId)
			throws IOException {
		
        // Builds a front-side URL so that getResourceStream's rewrite turns it into the storage
        // URL plus "com.ibm.rdm.", the WrappedResources name, "/" and the id; the caller owns the
        // returned stream.
        String wrapperResourceUrl = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.WrappedResources.getName() + "/" + resourceId; //$NON-NLS-1$ //$NON-NLS-2$
		return getResourceStream(wrapperResourceUrl);
	}

	public Bookmark getBookmark(String bookmarkUrl) throws IOException {
		// Same URL rewriting and exception wrapping as any resource; the open stream and the
		// original URL are both passed to Bookmark.
		InputStream inputStream = getResourceStream(bookmarkUrl);
		return new Bookmark(bookmarkUrl, inputStream);
	}
}
