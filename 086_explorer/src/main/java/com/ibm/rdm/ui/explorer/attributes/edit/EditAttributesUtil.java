/*
 * Applies a map of attribute-style-to-value updates to each top-level model object in an EMF
 * resource, then saves the resource. Handler factories are read once from the extension registry
 * into a lazily created single instance and sorted by descending priority. For each object, the
 * first factory that yields a handler does the edit. Saving goes through the REST client for
 * reference resources stored as RDF wrappers, and through the resource's own save otherwise, with
 * change notifications switched off for the duration.
 */
package com.ibm.rdm.ui.explorer.attributes.edit;

import com.ibm.rdm.attribute.edit.IEditAttributeHandler;
import com.ibm.rdm.attribute.edit.IEditAttributeHandlerFactory;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.reference.ReferenceElement;
import com.ibm.rdm.emf.reference.util.ReferenceElementUtil;
import com.ibm.rdm.emf.reference.util.ReferenceResource;
import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.WrapperResourceUtil;
import com.ibm.rdm.template.RDMTemplatePlugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

public class EditAttributesUtil {

	/**
	 * Factories ordered highest priority first; filled only by the constructor.
	 */
	private List<IEditAttributeHandlerFactory> factories;
	private static EditAttributesUtil instance;

	private EditAttributesUtil() {
		IConfigurationElement[] configs = Platform.getExtensionRegistry()
				.getConfigurationElementsFor("com.ibm.rdm.ui.explorer", //$NON-NLS-1$
						"editAttributesHandler"); //$NON-NLS-1$
		factories = new ArrayList<IEditAttributeHandlerFactory>(
				configs.length);
		// A factory that fails to instantiate is logged and left out, so one bad contribution does
		// not stop the others from loading.
		for (IConfigurationElement config : configs) {
			try {
				IEditAttributeHandlerFactory factory = (IEditAttributeHandlerFactory) config
						.createExecutableExtension("handlerFactory"); //$NON-NLS-1$
				if (factory != null)
					factories.add(factory);
			} catch (CoreException e) {
				RDMPlatform.log(RDMTemplatePlugin.getPluginId(), e);
			}
		}
		// Sorts in descending order: priorities 1, 5 and 2 end up as 5, 2, 1, so higher numbers
		// are consulted first.
		Collections.sort(factories, new Comparator<IEditAttributeHandlerFactory>() {
			public int compare(IEditAttributeHandlerFactory o1, IEditAttributeHandlerFactory o2) {
				return o2.getPriority() - o1.getPriority();
			}
		});
	}

	public static EditAttributesUtil getInstance() {
		if (instance == null)
			instance = new EditAttributesUtil();
		return instance;
	}

	public void updateAttributeValues(Resource resource, Map<AttributeStyle, String> updates) throws IOException {
		IEditAttributeHandler handler = null;
		Iterator<EObject> iter = resource.getContents().iterator();
		while (iter.hasNext()) {
			EObject modelObject = iter.next();
			// Factories are asked in priority order. One that throws is logged and the next is
			// tried, and the loop stops at the first non-null handler.
			for (IEditAttributeHandlerFactory factory : factories) {
				try {
					handler = factory.getHandler(modelObject);
					if (handler != null)
						break;
				} catch (Exception e) { 
					RDMPlatform.log(RDMTemplatePlugin.getPluginId(), e);
				}
			}
			if (handler != null)
				handler.updateAttributeValues(modelObject, updates);
		}
		// The resource is saved once, after all objects have been visited.
		saveResource(resource);
	}

	private void saveResource(Resource resource) throws IOException {
		// Notifications are suspended so the save does not fire change events; the finally block
		// turns them back on even when the upload or save throws.
		ResourceChangeNotifier.disableNotify();
		try {
			if (resource instanceof ReferenceResource) {
				// The RDF wrapper URL is derived from the resource URI; if no project matches it,
				// nothing is written.
				URL url = WrapperResourceUtil.getWrapperResourceURL(new URL(
						resource.getURI().toString()));
				Project project = ProjectUtil.getInstance().getProject(url);
				if (project != null) {
					RestMethodObject restMethodObject = new RestMethodObject();
					restMethodObject.setResourceContext(project.getJFSProject()
							.getUrl());
					Repository repository = project.getRepository()
							.getJFSRepository();
					// The first content object is cast to ReferenceElement and serialized to RDF
					// bytes against the repository URL.
					byte[] rdfBytes = ReferenceElementUtil.convertToRDF(
							repository.getUrlString(),
							(ReferenceElement) resource.getContents().get(0));
					// The ETag from the resource's current token is sent with the update when a
					// token exists; otherwise it stays null.
					String etag = null;
					Token token = ((CommonResource) resource).getToken();
					if (token != null) {
						etag = token.getETag();
					}
					CachingRRCRestClient.INSTANCE.updateResource(
							url.toString(), new ByteArrayInputStream(rdfBytes),
							rdfBytes.length,
							MimeTypeRegistry.WRAPPER.getMimeType(), etag,
							repository, restMethodObject);
					// The token is rebuilt from the response only if one existed before, so a
					// later save sends the new ETag.
					if (token != null) {
						((CommonResource) resource).setToken(Token
								.createForRestMethodObjectResponse(
										restMethodObject, url,
										MimeTypeRegistry.WRAPPER.getMimeType()));
					}
				}
			} else {
				resource.save(null);
			}
		} finally {
			ResourceChangeNotifier.enableNotify();
		}
	}
}
