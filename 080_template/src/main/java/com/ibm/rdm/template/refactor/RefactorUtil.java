/*
 * Copies and renames repository artifacts through a single shared instance, which loads rename
 * handler factories from the extension registry once. A copy fetches the source content and
 * creates a new resource from it. For requirements it first strips the managedRequirement start
 * tag, and for types outside ARTIFACT_TYPES_LIST it also creates a matching wrapper resource. The
 * copy is then renamed. A rename loads the artifact as an EMF resource and applies the first
 * matching handler to each root object. It then saves the resource with change notifications
 * suspended and fires one RenameEvent.
 */
package com.ibm.rdm.template.refactor;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.client.api.WrapperResourceServiceClient;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.reference.ReferenceElement;
import com.ibm.rdm.emf.reference.util.ReferenceElementUtil;
import com.ibm.rdm.emf.reference.util.ReferenceResource;
import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.listener.RenameEvent;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.WrapperResourceUtil;
import com.ibm.rdm.template.RDMTemplatePlugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;

public class RefactorUtil {

	/**
	 * Set on the first getInstance call, so the extension registry is read only once.
	 */
	private static RefactorUtil instance;
	/**
	 * Holds the factories sorted highest priority first; renameArtifact queries them in this
	 * order.
	 */
	private List<IRenameHandlerFactory> factories;

	/**
	 * Instantiates the handlerFactory of every renameHandler contribution. A factory that fails to
	 * load is logged and skipped, so the list can end up empty.
	 */
	private RefactorUtil() {
		IConfigurationElement[] configs = Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.ibm.rdm.template",
						"renameHandler");
		factories = new ArrayList<IRenameHandlerFactory>(configs.length);
		for (IConfigurationElement config : configs) {
			try {
				IRenameHandlerFactory factory = (IRenameHandlerFactory) config
						.createExecutableExtension("handlerFactory");
				if (factory != null) {
					factories.add(factory);
				}
			} catch (CoreException e) {
				RDMPlatform.log(RDMTemplatePlugin.getPluginId(), e);
			}
		}
		// sort by priority in descending order
		Collections.sort(factories, new Comparator<IRenameHandlerFactory>() {
			public int compare(IRenameHandlerFactory o1, IRenameHandlerFactory o2) {
				// Subtracting o1's priority from o2's sorts larger numbers first. For example,
				// with priorities 2 and 5, compare(p2, p5) returns 3, so the priority-5 factory
				// comes first.
				return o2.getPriority() - o1.getPriority();
			}			
		});
	}

	public static RefactorUtil getInstance() {
		if (instance == null) {
			instance = new RefactorUtil();
		}
		return instance;
	}

	/**
	 * Any exception, including a failure inside the rename step, is logged and replaced by an
	 * IOException with a fixed message, so the real cause appears only in the log. The returned
	 * URL is that of the new resource.
	 */
	public URL copyArtifact(Project project, URL artifactURL,
			String collectionURL, String newName)
			throws IOException {
		URL retVal = null;
		try {
			String contentType = ProjectUtil.getInstance().getContentType(artifactURL);
			retVal = doCopy(project, artifactURL, collectionURL, contentType, newName);
			ProjectUtil.getInstance().primeCache(retVal.toString(), project.getName(),
					contentType);
			renameArtifact(project, retVal, newName, contentType);
		} catch (Exception e) {
			RDMPlatform.log(RDMTemplatePlugin.getPluginId(), e);
			throw new IOException("Resource Copy Failed");
		}
		return retVal;
	}

	/**
	 * Posts the fetched content as a new resource under collectionURL with the same content type
	 * and registers it locally under newName. It returns the new resource's URL.
	 */
	private URL doCopy(Project project, URL artifactURL, 
			String collectionURL, String contentType, String newName) throws Exception {
		RestResponse response = CachingRRCRestClient.INSTANCE.performGet(project.getRepository(), artifactURL.toString(), null);
		InputStream reqContentStream = response.getStream();
		int contentLength = response.getContentLength();
		// Requirement content is buffered in full so the start tag can be cut out. Other types
		// pass the response stream and its reported length through unchanged.
		if (MimeTypeRegistry.REQUIREMENT.getMimeType().equals(contentType) && reqContentStream != null) {
			//remove the managedRequirement start tag from the copied content
			StringBuilder reqContentBuffer = new StringBuilder();
			try {				
				// Reading line by line turns every line ending into a newline and adds one after
				// the last line.
				BufferedReader reader = new BufferedReader(new InputStreamReader (reqContentStream, "UTF-8"));
				String line;
				while ((line = reader.readLine())!=null) {
					reqContentBuffer.append(line).append("\n");
				}
			} finally {
				reqContentStream.close();
			}			
			String reqContent = reqContentBuffer.toString();
			int managedRequirementIndex = reqContent.indexOf("<requirement:managedRequirement");
			if (managedRequirementIndex >= 0) {		
				// Cuts from the tag's '<' through the first '>' after it, so
				// "a<requirement:managedRequirement x='1'>b" becomes "ab". Only the first
				// occurrence is removed.
				int managedRequirementIndexEnd = reqContent.indexOf(">", managedRequirementIndex);
				reqContent = reqContent.substring(0, managedRequirementIndex) + reqContent.substring(managedRequirementIndexEnd + 1);	
			}
			// The length sent with the create call must match the edited UTF-8 bytes, not the
			// original response length.
			contentLength = reqContent.getBytes("UTF-8").length;
			reqContentStream = new ByteArrayInputStream(reqContent.getBytes("UTF-8"));		
		}
		RestMethodObject restMethodObject = new RestMethodObject();
		// The same project-scoped method object is passed to both the create call and the local
		// registration.
		restMethodObject.setResourceContext(project.getUrl());
		URL copiedURL = new URL(ResourceServiceClient.createResource(collectionURL, reqContentStream, contentLength, 
				contentType, null, project.getRepository(), restMethodObject));
		CachingRRCRestClient.INSTANCE.createLocalResource(project.getRepository(), copiedURL.toString(), contentType, restMethodObject, 
				project.getUrl(), newName);

		// Types outside ARTIFACT_TYPES_LIST also have a wrapper resource. Its copy is created
		// under the new resource's slug, with every occurrence of the old slug in the content
		// rewritten.
		if (!MimeTypeRegistry.contains(contentType, MimeTypeRegistry.ARTIFACT_TYPES_LIST)) {
			// Copy the wrapper resource, replacing the original slug with the slug of the copy
			response = CachingRRCRestClient.INSTANCE.performGet(project.getRepository(), WrapperResourceUtil.getWrapperResourceURL(artifactURL).toString(), new HashMap<String, String>());
			String origID = WrapperResourceUtil.getWrapperResourceSlug(artifactURL);
			String newID = WrapperResourceUtil.getWrapperResourceSlug(copiedURL);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			BufferedReader reader  = null;
			BufferedWriter writer = null;
			try{
				// Wrapper content
				reader = new BufferedReader(new InputStreamReader(response.getStream(), "UTF-8"));
				writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
				String line;

				// replace old id with new id on all lines
				while ((line = reader.readLine()) != null) {
					// replaceAll treats origID as a regular expression and newID as a replacement
					// string.
					line = line.replaceAll(origID, newID);
					writer.write(line);
					writer.newLine();
				}
				// Closing the writer flushes its buffer into outputStream before the bytes are
				// read for the upload.
				writer.close();

				restMethodObject = new RestMethodObject();
				restMethodObject.setResourceContext(project.getUrl());
				WrapperResourceServiceClient.createWrapperResource(outputStream.toByteArray(), newID, project.getRepository(), restMethodObject);

			}finally{
				if(reader!=null) reader.close();
			}
		}
		return copiedURL;
	}
	

	/**
	 * Artifact types load directly through a CommonResourceSetImpl. Other types are rebuilt from
	 * their wrapper resource's RDF. Either way, the result goes to the Resource overload.
	 */
	public void renameArtifact(Project project, URL artifactURL,
			String newName, String contentType) throws IOException {
		Resource resource;
		if (MimeTypeRegistry.contains(contentType, MimeTypeRegistry.ARTIFACT_TYPES_LIST)) {
			ResourceSet resourceSet = new CommonResourceSetImpl();
			resource = resourceSet.getResource(URI.createURI(artifactURL.toString()), true);
		} else {
			RestResponse response = CachingRRCRestClient.INSTANCE.performGet(project.getRepository(), WrapperResourceUtil.getWrapperResourceURL(artifactURL).toString(), new HashMap<String, String>());
			resource = ReferenceElementUtil.convertFromRDF(response.getStream(), artifactURL.toString());
		}	
		resource.load(Collections.EMPTY_MAP);
		renameArtifact(project, resource, newName);
	}

	/**
	 * Each root object gets the first non-null handler from the priority-ordered factories, and a
	 * factory that throws is logged before the next one is tried. If no handler is found for some
	 * root, IOException is thrown before saving, though earlier roots may already have been
	 * renamed in memory.
	 */
	public void renameArtifact(Project project, Resource resource,
			String newName) throws IOException {

		// call the rename handlers
		IRenameHandler handler = null;
		for (Iterator<EObject> iter = resource.getContents().iterator(); iter.hasNext();) {
			EObject modelObject = iter.next();
			// Reset for each root so that a handler found for an earlier root is not reused.
			handler = null;
			for (IRenameHandlerFactory factory : factories) {
				try {
					handler = factory.getHandler(modelObject);	
					if (handler == null) {
						continue;
					} else {
						break;
					}
				} catch (Exception e) {
					RDMPlatform.log(RDMTemplatePlugin.getPluginId(), e);
				}
			}
			if (handler == null){
				throw new IOException("Rename Failed. Reason: Error retrieving RenameHandler for artifact type");
			} else {
				handler.renameArtifact(modelObject, newName);
			}
		}

		//Save the resource with change notifications disabled
		Date modifiedDate = null;
		try {
			// Notifications are suppressed during the save so listeners get only the RenameEvent
			// below. Re-enabling them sits in the finally block, so it happens even when saving
			// fails.
			ResourceChangeNotifier.disableNotify();
			saveResource(resource);
		} finally {
			List<ResourceEvent> blockedEvents = ResourceChangeNotifier
					.enableNotify();
			// The first blocked event's date becomes the RenameEvent's modification date. With no
			// blocked events, that date stays null.
			if (!blockedEvents.isEmpty())
				modifiedDate = blockedEvents.get(0).date;
		}
		// Reached only after a successful save. The resource URI doubles as the event's artifact
		// URL.
		ResourceChangeNotifier.getInstance().notifyListeners(
				new RenameEvent(new URL(resource.getURI().toString()),
						newName, project.getName(),
						modifiedDate));

	}

	/**
	 * A ReferenceResource is turned back into RDF from its first root and written to its wrapper
	 * URL. If no project is found for that URL, nothing is written. Any other resource is saved
	 * through EMF.
	 */
	private void saveResource(Resource resource) throws IOException {
		if (resource instanceof ReferenceResource) {		
			URL url = WrapperResourceUtil.getWrapperResourceURL(new URL(resource.getURI().toString()));
			com.ibm.rdm.repository.client.Project project = ProjectUtil.getInstance().getProject(url);
			if (project != null) {
				RestMethodObject restMethodObject = new RestMethodObject();
				restMethodObject.setResourceContext(
						project.getJFSProject().getUrl());
				Repository repository = project.getRepository().getJFSRepository();
				byte[] rdfBytes = ReferenceElementUtil.convertToRDF(repository.getUrlString(), (ReferenceElement)resource.getContents().get(0));
				String etag = null;
				// The stored token's ETag goes with the update. Without a token, the etag is null.
				Token token = ((CommonResource)resource).getToken();
				if (token != null)
					etag = token.getETag();
				CachingRRCRestClient.INSTANCE.updateResource(url.toString(), new ByteArrayInputStream(rdfBytes),
						rdfBytes.length, MimeTypeRegistry.WRAPPER.getMimeType(), etag, repository, restMethodObject);
				// The token is refreshed from the update response, so a later save sends the new
				// ETag. This happens only when a token already existed.
				if (token != null) {
					((CommonResource)resource).setToken(Token.createForRestMethodObjectResponse(restMethodObject,url, MimeTypeRegistry.WRAPPER.getMimeType()));
				}
			}
		}
		else {
			resource.save(null);
		}
	}

}
