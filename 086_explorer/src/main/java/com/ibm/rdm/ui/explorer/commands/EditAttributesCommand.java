/*
 * Runs as a progress-reporting operation that applies attribute edits to a set of query entries.
 * For each entry it obtains the EMF resource and hands it, with the entry's updates, to
 * EditAttributesUtil, which edits and saves it. It then copies the new values into the entry's
 * cached attributes property so the entry reflects the change. Failures are collected per entry
 * instead of stopping the run, and can be read through getEntriesThatFailedToUpdate after run
 * returns.
 */
package com.ibm.rdm.ui.explorer.commands;

import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.reference.util.ReferenceElementUtil;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.WrapperResourceUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.attributes.edit.EditAttributesUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

public class EditAttributesCommand implements IRunnableWithProgress {

	/**
	 * Optional preloaded resources keyed by entry; may be null, in which case every resource is
	 * fetched.
	 */
	Map<Entry, Resource> entryResource;
	Map<Entry, Map<AttributeStyle, String>> entryUpdates;

	public EditAttributesCommand(Map<Entry, Resource> entryResource,
			Map<Entry, Map<AttributeStyle, String>> entryUpdates) {
		this.entryResource = entryResource;
		this.entryUpdates = entryUpdates;
	}
	
	/**
	 * Maps short name to exception message for each failed entry; entries sharing a short name
	 * overwrite each other.
	 */
	private Map<String, String> entriesThatFailedToUpdate = new HashMap<String, String>();
	
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
			InterruptedException {
		// One unit of work per entry, advanced once per entry whether it succeeded or failed.
		monitor.beginTask(ExplorerMessages.EditAttributesCommand_0,
				entryUpdates.keySet().size());
		for (Entry updatedEntry : entryUpdates.keySet()) {
			monitor.subTask(
					NLS.bind(ExplorerMessages.EditAttributesCommand_1,
							updatedEntry.getShortName()));
			Resource resource = null;
			try {
				resource = getResourceForEntry(updatedEntry);
				EditAttributesUtil.getInstance().updateAttributeValues(
						resource, entryUpdates.get(updatedEntry));
				Map<AttributeStyle,String> attributeValues = entryUpdates.get(updatedEntry);
				
				// The cached attributes form a map keyed by group namespace plus '#', each holding
				// style id to value; for namespace ns, style id s and value v this gives ns# ->
				// {s: v}.
				Map<String,Map<String,String>>attributesMap = 
                    updatedEntry.getProperty(ResourceProperties.newAttributesProperty());
				for(AttributeStyle style:attributeValues.keySet()){
	                if(attributesMap!=null){
	                  Map<String,String>attributes = attributesMap.get(style.getGroup().getNamespace()+"#");
	                  if(attributes!=null){
	                    attributes.put(style.getId(), attributeValues.get(style));
	                  }else{
	                    attributes = new HashMap<String,String>();
	                    attributes.put(style.getId(), attributeValues.get(style));
	                    attributesMap.put(style.getGroup().getNamespace()+"#", attributes);
	                  }
	                }else{
	                  // With no cached map yet, a new one is built and stored on the entry; later
	                  // styles in this loop then find it through the non-null branch.
	                  attributesMap = new HashMap<String,Map<String,String>>();
	                  Map<String,String>attributes = new HashMap<String,String>();
	                  attributes.put(style.getId(), attributeValues.get(style));
	                  attributesMap.put(style.getGroup().getNamespace()+"#", attributes);
	                  updatedEntry.setProperty(ResourceProperties.newAttributesProperty(),attributesMap);
	                }
				}
			} catch (Exception e) {
				// Any failure, whether in loading, saving or the cache update, is recorded and
				// logged, and the loop continues with the next entry.
				entriesThatFailedToUpdate.put(updatedEntry.getShortName(), e.getMessage());
				RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
			}
			monitor.worked(1);
		}
		monitor.done();
	}
	
	public Map<String, String> getEntriesThatFailedToUpdate(){
		return entriesThatFailedToUpdate;
	}

	private Resource getResourceForEntry(Entry entry) throws IOException {
		// A resource supplied by the caller is returned as is, without loading.
		Resource resource = entryResource == null ? null : entryResource
				.get(entry);
		if (resource != null)
			return resource;
		ResourceSet resourceSet = new CommonResourceSetImpl();
		String resourceUrl = entry.getResourceUrl();
		MimeType mimeType = MimeTypeRegistry
				.findMimeTypeForMimeTypeString(entry.getMimeType());
		// Types outside the non-foreign list are read from their RDF wrapper over REST, using the
		// repository that owns the resource URL.
		if (!MimeTypeRegistry.ALL_NON_FOREIGN_MIMETYPES_LIST
				.contains(mimeType)) {
			URL wrapperURL = WrapperResourceUtil
					.getWrapperResourceURL(new URL(resourceUrl));
			if (wrapperURL != null) {
				RestResponse response = CachingRRCRestClient.INSTANCE
						.performGet(RepositoryList.getInstance()
								.findRepositoryForResource(resourceUrl)
								.getJFSRepository(), wrapperURL.toString(),
								new HashMap<String, String>());
				resource = ReferenceElementUtil.convertFromRDF(
						response.getStream(), resourceUrl.toString());
			}
		}
		// When no wrapper was read, the resource is resolved by its URL through a fresh resource
		// set.
		if (resource == null)
			resource = resourceSet
					.getResource(URI.createURI(resourceUrl), true);
		// Each resource not supplied by the caller is loaded before it is returned.
		resource.load(Collections.EMPTY_MAP);
		return resource;
	}

}
