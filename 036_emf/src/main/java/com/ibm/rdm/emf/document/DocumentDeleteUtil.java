/*
 * Deletes a resource from the repository over REST. The public overloads resolve a Project from a
 * Resource, or from a project name plus URL, and all end in one method. That method sends a HEAD
 * request to learn the resource's content type and maps it to a registered MimeType. For content
 * outside the non-foreign list it also deletes the wrapper resource, before it deletes the
 * resource itself. A separate helper turns a wrapper URL into a resource URL by text replacement.
 */
package com.ibm.rdm.emf.document;

import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.repository.client.utils.WrapperResourceUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.eclipse.emf.ecore.resource.ResourceSet;

public class DocumentDeleteUtil {

	public static void deleteResource(Resource resource) throws IOException {
		Project project = Factory.createProject(resource.getRepository(),
				resource.getProjectName());
		deleteResource(project, resource.getURL());
	}

	/**
	 * The owning repository is looked up from the URL through the repository list before the
	 * project is built.
	 */
	public static void deleteResource(String projectName, URL resourceUrl)
			throws IOException {
		Repository repository = RepositoryList.getInstance()
				.findRepositoryForResource(resourceUrl);
		Project project = Factory.createProject(repository, projectName);
		deleteResource(project, resourceUrl);
	}

	public static void deleteResource(Project project, URL resourceUrl)
			throws IOException {

		String urlAsString = resourceUrl.toExternalForm();

		IRequirementsRepository repo = project.getRepository()
				.getJFSRepository();

		RestResponse token = CachingRRCRestClient.INSTANCE.performHead(project.getRepository()
								.getJFSRepository(), 
								resourceUrl.toString());

		// Starts from the default MIME type, so a content type with no registered name still gives
		// a value for the foreign-content check below.
		MimeType mimeType = MimeTypeRegistry.DEFAULT_MIME_TYPE;
        
		String mimeTypeNameWithoutEncoding = 
			RepositoryUtil.getInstance().getMimeTypeWithoutEncoding(token);
		
        String kind = MimeTypeRegistry.findNameForMimeType(mimeTypeNameWithoutEncoding);

        if (kind != null){
            mimeType = MimeTypeRegistry.findMimeTypeForName(kind);
        }
		
        /*
         * Foreign content may have a wrapper resource, which is deleted too.
         */
        if (!MimeTypeRegistry.ALL_NON_FOREIGN_MIMETYPES_LIST.contains(mimeType)) {
            URL wrapperURL = WrapperResourceUtil.getWrapperResourceURL(resourceUrl);
            // A wrapper is deleted only when a URL can be derived for it; a null result skips this
            // step.
            if (wrapperURL != null){
                CachingRRCRestClient.INSTANCE.performDelete(repo, wrapperURL.toString(),
                		new HashMap());
            }
        }
		
        // The resource itself is deleted last, after any wrapper.
        CachingRRCRestClient.INSTANCE.performDelete(repo, urlAsString,
        		new HashMap());
	}
	
	private static final ResourceSet rSet = new CommonResourceSetImpl();
	public static URL getReferenceURL(URL wrapperURL) {
		try {
			// Replaces every occurrence of wrapper-resources with resources, so
			// .../wrapper-resources/x becomes .../resources/x. A malformed result is logged and
			// null is returned.
			return new URL(wrapperURL.toString().replace("wrapper-resources",
					"resources"));
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.emf", e);
		}
		return null;
	}

}
