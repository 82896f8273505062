package com.ibm.rdm.ui.export.word.provider;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.export.word.ExportToWordMessages;
import com.ibm.rdm.ui.export.word.actions.ExportOptions;
import com.ibm.rdm.ui.export.word.helpers.AttributeGroupElementHelper;
import com.ibm.rdm.ui.export.word.helpers.AttributeGroupHelper;
import com.ibm.rdm.ui.export.word.helpers.AttributeGroupsQueryHelper;
import com.ibm.rdm.ui.export.word.model.CSVDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.osgi.util.NLS;

/**
 * Base for providers that export an entry as CSV. Subclasses decide what rows to write through
 * writeResourceContents; this class loads the element and flattens its attribute groups.
 */
public abstract class CSVExportProvider implements ExportProvider {

	public void export(Entry entry, File file, IProgressMonitor monitor, ExportOptions options) throws Exception {				
				
		// Stored before any writing so that subclasses can read the options inside
		// writeResourceContents.
		this.options = options;
		
		monitor.setTaskName(NLS.bind(ExportToWordMessages.ExportToWordOperation_Exporting_Named_Resource, entry.getShortName()));
				
		CSVDocument document = createCSVDocument();							
		writeResourceContents(entry, document, monitor);	
		
		monitor.subTask(NLS.bind(ExportToWordMessages.ExportToWordOperation_Saving_File, file.toString()));
		// The file is written only after all contents have been added, so a failure while writing
		// leaves no partly written file from this call.
		document.save(file);
	}
	
	/**
	 * @return	newly created CSVDocument
	 */
	protected CSVDocument createCSVDocument() {
		return new CSVDocument();
	}
	
	/**
	 * Write the entry to the given CSVDocument
	 * 
	 * @param entry		entry to write
	 * @param document	CSVDocument to write to
	 * @param monitor	IProgressMonitor
	 */
	public void write(Entry entry, CSVDocument document, IProgressMonitor monitor) {
		// Lets a caller add several entries into one shared document. It does not set options or
		// save, so options keep whatever value the last export call left.
		writeResourceContents(entry, document, monitor);	
	}
	
	/**
	 * Write the contents of the entry's resource to the given CSVDocument
	 * 
	 * @param entry		entry to write
	 * @param document	CSVDocument to write to
	 * @param monitor	IProgressMonitor
	 */
	protected abstract void writeResourceContents(Entry entry, CSVDocument document, IProgressMonitor monitor);
	
	/**
	 * Creates an EMF Resource with the given URI
	 * 
	 * @param uri	URI of the Resource to create
	 * @return		resource
	 */
	protected Resource createResource(URI uri) {
		try  {
			// A new resource set is created on each call, so resources are never shared or cached
			// between calls.
			ResourceSet resourceSet = new CommonResourceSetImpl();
			return resourceSet.getResource( uri, true );
		} catch (RuntimeException e) {
			// if we couldn't load it using the resource set, fall back to the generic
			// factory registered for the URI.
			return Resource.Factory.Registry.INSTANCE.getFactory(uri).createResource(uri);
		}
	}
	
	/**
	 * Returns the first root object of the entry's resource, or null when the resource is empty.
	 * When the root is not an Element, the "doc" provider registered for the same MIME type is
	 * asked instead. That lookup assumes such a provider exists and is a WordExportProvider.
	 */
	protected Element getElement(Entry entry) {		
		Resource eleResource = createResource(getURI(entry));
		if (!eleResource.getContents().isEmpty()) {								
			if (!(eleResource.getContents().get(0) instanceof Element)){											 
				WordExportProvider provider = (WordExportProvider)ExportProviderRegistry.getInstance().getProvider(entry.getMimeType(), "doc"); //$NON-NLS-1$
				return provider.getElement(entry);
			} 
			return (Element)eleResource.getContents().get(0);			
		}
		return null;
	}
	
	/**
	 * Get the URI of the resource represented by the given entry
	 * 
	 * @param entry to get URI for
	 * @return	URI of the given entry
	 */
	protected URI getURI(Entry entry) {
		return URI.createURI(entry.getURI());
	}
	
	protected Map<String, String> getAttributes(Entry entry) {
		Map<String, String> attributes = new HashMap<String, String>();
		Element ele = getElement(entry);
		if (ele != null) {
	
			// The entry's URL is used as the project id when looking up the project.
			String projectId = entry.getUrl().toString();
			Project projectToUse = ProjectUtil.getInstance().getProject(projectId);
	
			ArrayList<AttributeGroupHelper> groups = new AttributeGroupsQueryHelper(ele, projectToUse).getAttributeGroups();
			for (AttributeGroupHelper agh : groups) {
				List<AttributeGroupElementHelper> attrs = agh.getAttributes();
				for (AttributeGroupElementHelper ageh : attrs) {
					// Keys look like "GroupDisplayName:AttrName". If two attributes produce the
					// same key, the later one replaces the earlier one. The map has no fixed
					// order.
					attributes.put(agh.getAttributeGroupStyle().getDisplayName() + ":" + ageh.getName(), ageh.getValue()); //$NON-NLS-1$
				}
			}
		}
		return attributes;
	}
	
	protected ExportOptions options;

}
