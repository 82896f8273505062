/*
 * Wraps an EMF URI as a workbench editor input that also exposes it as an IPath, tracks an
 * optional data object, and supplies type-filtered editor customizations built from the URI. The
 * display name and tooltip are worked out on first request and cached. getName draws on the
 * customizations and the data object. Existence is judged against the registered repositories, and
 * only then against the content type or the base class. createInput restores an input from a
 * memento by loading the saved class reflectively, so a subclass can rebuild its own state.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.core.util.INameProvider;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.RDMUIPlugin;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPathEditorInput;
import org.osgi.framework.Bundle;

public class PathEditorInput extends URIEditorInput implements IPathEditorInput, IEditorCustomizationProvider {
	
	private static final String RRC_PARAMETER_KEY = "PathEditorInput.rrcParameters";
	/**
	 * Cached once on first getToolTipText call and never reset.
	 */
	private String toolTipText;
	/**
	 * Cached by the first getName call; setting data or customizations afterwards does not change
	 * an already computed name.
	 */
	private String title;
	/**
	 * Null until the first getEditorCustomizations call, then built once from the URI and reused.
	 */
	private List<Object> editorCustomizations;
	/**
	 * Consulted by getName, which asks it for an INameProvider adapter when it is an IAdaptable.
	 */
	private Object data;

	

	public PathEditorInput(IMemento memento) {
		super(memento);
	}

	public PathEditorInput(URI uri, String name) {
		super(uri, name);
	}

	public PathEditorInput(URI uri) {
		super(uri);
	}
	
	public void setData(Object data) {
		this.data = data;
	}
	
	public Object getData() {
		return data;
	}
	
	/**
	 * Returns this input for any requested type it already implements, such as IPathEditorInput,
	 * before deferring to the base class.
	 */
	public Object getAdapter(Class adapter) {
		if(adapter.isInstance(this))
			return this;		
		return super.getAdapter(adapter);
	}
	
	public String getFactoryId() {
		return PathEditorInputFactory.ID;
	}

	/**
	 * Names the bundle whose class loader createInput uses, through the memento's "bundle" entry,
	 * to reload this input's class.
	 */
	protected String getBundleSymbolicName() {
		return RDMUIPlugin.getDefault().getBundle().getSymbolicName();
	}
	

	/**
	 * File URIs become native file-system paths; any other URI, such as an http URL, becomes a
	 * Path built from its full string.
	 */
	public IPath getPath() {
		if (getURI().isFile()) {
			return new Path(getURI().toFileString());
		} else {
			return new Path(getURI().toString());
		}
	}
	
	/**
	 * Any failure is caught and logged, after which a plain PathEditorInput is built from the same
	 * memento: an unknown bundle (a null bundle here), an unloadable class, a missing IMemento
	 * constructor or a failed cast.
	 */
	public static PathEditorInput createInput(IMemento memento) {
		String bundleSymbolicName = memento.getString("bundle");
		String className = memento.getString("class");
		try {
			Bundle bundle = Platform.getBundle(bundleSymbolicName);
			Class<?> theClass;
			
			theClass = bundle.loadClass(className);
			Constructor<?> constructor = theClass.getConstructor(IMemento.class);
			return (PathEditorInput)constructor.newInstance(memento);
		} catch (Exception exception) {
			RDMUIPlugin.getDefault().getLog().log(
					new Status(IStatus.ERROR,
							RDMUIPlugin.getDefault().getBundle().getSymbolicName(),
							exception.getLocalizedMessage()));
		}
		return new PathEditorInput(memento);
	}
	
	public boolean exists() {
		return exists(getURI());
	}
	
	protected boolean exists(URI uri) {
		try {
			// A URI that is not a valid URL throws MalformedURLException, an IOException, so it is
			// reported as not existing.
			URL url = new URL(uri.toString());
			Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
			if(repo != null) {
				// we're inside a repository
				if(repo.isProjectURL(url)) 
					// project will be created automatically
					return true;
				// if not a project verify that the artefact exists
				return ResourceUtil.exists(url);
			}
			
			// we're outside a repository
			// so all we can do is verify that the resource 
			// is either a file that exists or a file that we can guess the content for
			IContentType headerContentType = DocumentUtil.getContentType(uri);
			// Outside a repository, a resource whose content type can be determined counts as
			// existing without any further check.
			if(headerContentType != null) 
				return true;

			return super.exists();
		} catch (IOException ex) {}

		return false;
	}


	public String getToolTipText() {
		if(toolTipText == null) {
			toolTipText = EditorUtil.getToolTipText(this);
		}
		return toolTipText;
	}
	
	/**
	 * Name sources are tried in order and the first non-null wins: the first
	 * IEditorInputNameProvider customization, then an INameProvider adapted from data, then the
	 * default provider, then the base class name.
	 */
	public String getName() {
		if(title == null) {
			List<IEditorInputNameProvider> customizations = getEditorCustomizations(IEditorInputNameProvider.class);
			URI uri = getURI();

			if(!customizations.isEmpty()) {
				title = customizations.get(0).getName(uri);
			} 

			if(title == null && data instanceof IAdaptable) {
				INameProvider nameProvider = ((IAdaptable)data).getAdapter(INameProvider.class);
				if(nameProvider != null) {
					title = nameProvider.getName();
				}
			}

			if(title == null) {
				title = DefaultPathEditorInputNameProvider.INSTANCE.getName(uri);
			}

			if(title == null) {
				title = super.getName();
			}
		}
		return title;
	}

	
	/**
	 * Returns a new list each call, holding the customizations that are instances of clazz in
	 * their built order, or an empty list when none match.
	 */
	public <T> List<T> getEditorCustomizations(Class<T> clazz) {
		if(editorCustomizations == null) {
			editorCustomizations = EditorUtil.buildEditorCustomizations(getURI());
		}
		
		List<T> result = new ArrayList<T>();
		for (Object obj : editorCustomizations) {
			if(clazz.isInstance(obj))
				result.add((T)obj);
		}
		
		return result;
	}
}
