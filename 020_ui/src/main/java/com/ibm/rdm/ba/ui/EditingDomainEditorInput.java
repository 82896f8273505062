/*
 * Wraps an EMF URI as a workbench editor input that also carries the EditingDomain used to open
 * it, plus a lazily built list of editor customizations for that URI. Existence checks look in the
 * domain's resource set before asking about the URI itself. saveState writes the input out under
 * the factory id that getFactoryId returns, and loadState reads it back. On restore, the domain is
 * taken from the registry entry of the active workbench window, and any URL redirector
 * customization is then installed on that domain's resource set.
 */
package com.ibm.rdm.ba.ui;

import com.ibm.rdm.ba.ui.domain.RDMEditingDomainFactory;
import com.ibm.rdm.ba.ui.domain.WorkbenchEditingDomainRegistry;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.repository.client.utils.URLRedirectorFactory;
import com.ibm.rdm.ui.utils.BaseDocumentUtil;
import com.ibm.rdm.ui.utils.BaseEditorUtil;
import com.ibm.rdm.ui.utils.IEditorCustomizationProvider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.URIConverter;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.domain.IEditingDomainProvider;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;

/**
 * An Eclipse editor input for an URI that provides an editing domain
 */
public class EditingDomainEditorInput extends URIEditorInput implements
		IEditingDomainProvider, IEditorCustomizationProvider {
	
	/**
	 * Set by the constructors or by loadState. hashCode dereferences it, so it must be non-null
	 * before the input is placed in a hashed collection.
	 */
	protected EditingDomain editingDomain;
	protected String toolTipText;
	/**
	 * Built from the URI on the first call to getEditorCustomizations, then reused for every
	 * filter type.
	 */
	private List<Object> editorCustomizations;
	private String title;
	
	public EditingDomainEditorInput(URI uri, String name, EditingDomain domain) {
		super(uri, name);
		this.editingDomain = domain;
	}

	public EditingDomainEditorInput(URI uri, EditingDomain domain) {
		this(uri, null, domain);
	}

	public EditingDomainEditorInput(String uriSpec, EditingDomain domain) {
		this(URI.createURI(uriSpec), domain);
	}
	
	public EditingDomainEditorInput(IMemento memento) {
		super(memento);
		loadState(memento);
	}

	public EditingDomain getEditingDomain() {
		return editingDomain;
	}
	
	/**
	 * First, check if resource is loaded in the ResourceSet 
	 * of editing domain, and if so return true. Otherwise, check if resource
	 * exists, either by itself or through the {@link URIConverter}.
	 */
	@Override
	public boolean exists() {
		// Calling getResource with false only finds a resource already in the set and never
		// triggers a load.
		ResourceSet resourceSet = getEditingDomain().getResourceSet();
		Resource resource = resourceSet.getResource(getURI(), false);
		if (resource != null && resource.isLoaded()) {
			return true;
		}
		// A loaded resource wins first, then the base check. Only if that fails is a
		// CommonResource asked about itself, or otherwise the URI converter; for example, an
		// unloaded CommonResource found in the set answers for itself.
		boolean exists = super.exists();
		if (!exists) {
			URIConverter uriConverter = resourceSet.getURIConverter();
			exists = resource instanceof CommonResource ? ((CommonResource)resource).exists(null)
					: uriConverter.exists(getURI(), null); 
		}
		return exists;
	}
	
	public IContentType getContentType() {
		IContentType contentType = null;
		// An IOException is swallowed, so callers get null both when no content type matches and
		// when the lookup fails; getContentTypeId passes that null on.
		try {
			contentType = BaseDocumentUtil.getContentType(getURI());
		} catch (IOException e) {
			// return null
		}
		return contentType;
	}
	
	public String getContentTypeId() {
		IContentType contentType = getContentType();
		return contentType == null ? null : contentType.getId();
	}

	@Override
	public String getFactoryId() {
		return EditingDomainEditorInputFactory.ID;
	}
	
	@Override
	public void saveState(IMemento memento) {
		// These four keys are what gets restored through the factory named by getFactoryId. The
		// domain is not saved, because loadState picks it anew.
		memento.putString("bundle", getBundleSymbolicName()); //$NON-NLS-1$
		memento.putString("class", getClass().getName()); //$NON-NLS-1$
		memento.putString("uri", getURI().toString()); //$NON-NLS-1$
		memento.putString("name", getName()); //$NON-NLS-1$
	}
	
	@Override
	protected void loadState(IMemento memento) {
		super.loadState(memento);
		// set editing domain here
		editingDomain = WorkbenchEditingDomainRegistry.INSTANCE.getEditingDomain(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		// The domain comes from the active workbench window, so a restored input is bound to
		// whichever window is active at restore time. Customizations need that domain set first,
		// hence this order.
		loadCustomizations();
	}
	
	public void loadCustomizations() {
		// Runs only when the URI has a query part and a domain is set. The resource set is cast to
		// BAWResourceSet, so the domain must come from RDMEditingDomainFactory. Only a
		// MalformedURLException from building the URL is caught and logged.
		if (getURI().query() != null && editingDomain != null) {
			URLRedirectorFactory urlRedirectorFactory = 
				BaseEditorUtil.getEditorCustomization(this, URLRedirectorFactory.class);
			if (urlRedirectorFactory != null) {
				try {
					RDMEditingDomainFactory.BAWResourceSet bawResourceSet = (RDMEditingDomainFactory.BAWResourceSet)editingDomain.getResourceSet();
					bawResourceSet.setURLRedirector(urlRedirectorFactory.create(new URL(getURI().toString())));
				} catch (MalformedURLException e) {
					RDMPlatform.log(CommonUIPlugin.getPluginId(), e);
				}
			}
		}
	}

	/**
	 * Return the symbolic name of this ed.input's plugin
	 */
	protected String getBundleSymbolicName() {
		return CommonUIPlugin.getPlugin().getSymbolicName();
	}

	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public int hashCode() {
		// Combines the URI input's hash with the domain's hash by XOR, so the same URI under two
		// domains usually hashes differently.
		return super.hashCode() ^ editingDomain.hashCode();
	}

	public String getToolTipText() {
		// Computed once and cached, so later changes to the input do not alter the tooltip.
		if (toolTipText == null) {
			toolTipText = BaseEditorUtil.getToolTipText(this);
		}
		return toolTipText;
	}
	
	public <T> List<T> getEditorCustomizations(Class<T> filterType) {
    	if (editorCustomizations == null) {
    		editorCustomizations = BaseEditorUtil.buildEditorCustomizations(getURI());
    	}
    	// Returns a new list on each call. For example, with URLRedirectorFactory.class only the
    	// entries that are instances of it are kept, in their original order; an empty list means
    	// none matched.
    	List<T> filteredCustomizations = new ArrayList<T>();
    	for (Object object : editorCustomizations) {
			if (filterType.isInstance(object)) {
				filteredCustomizations.add((T)object);
			}
		}
    	return filteredCustomizations;
    }
}
