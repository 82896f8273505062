/*
 * Editor input for a URI that also serves as a path input and as a source of editor
 * customizations. Customizations are built once from the URI's query and filtered by type on
 * request. The editor name is resolved once and cached: it tries a name-provider customization,
 * then an INameProvider adapted from the attached data, then UIFacade, then the EMF base class
 * name. Saved inputs are restored through PathEditorInputFactory, which recreates the class named
 * in the memento.
 */
package com.ibm.rdm.ui.utils;

import com.ibm.rdm.core.util.INameProvider;
import com.ibm.rdm.ui.RDMUIBasePlugin;
import com.ibm.rdm.ui.base.facade.UIFacade;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPathEditorInput;
import org.osgi.framework.Bundle;

public class PathEditorInput extends URIEditorInput implements IPathEditorInput, IEditorCustomizationProvider {

	/**
	 * Cached on the first getToolTipText call.
	 */
	private String toolTipText;
	/**
	 * Cached on the first getName call, so later changes to data do not change the name.
	 */
	private String title;
	/**
	 * Built from the URI query on first use and reused by every later type lookup.
	 */
	private List<Object> editorCustomizations;
	/**
	 * Optional object set by callers; getName adapts it to INameProvider when no customization
	 * supplies a name.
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

	@Override
	public Object getAdapter(Class adapter) {
		// Any type this input implements, such as IPathEditorInput, is answered with this object
		// before the base class lookup.
		if(adapter.isInstance(this)) {
			return this; 
		}
		return super.getAdapter(adapter);
	}
	
	public String getFactoryId() {
		return PathEditorInputFactory.ID;
	}

	protected String getBundleSymbolicName() {
		return RDMUIBasePlugin.getDefault().getBundle().getSymbolicName();
	}
	
	/**
	 * File URIs become local file-system paths; any other URI is wrapped as a path of its full
	 * string.
	 */
	public IPath getPath() {
		if (getURI().isFile()) {
			return new Path(getURI().toFileString());
		} else {
			return new Path(getURI().toString());
		}
	}

	/**
	 * Loads the class named in the memento from the named bundle and calls its IMemento
	 * constructor, so subclasses restore as themselves. Any failure is logged, and a plain
	 * PathEditorInput is built from the memento instead.
	 */
	public static PathEditorInput createInput(IMemento memento) {
		String bundleSymbolicName = memento.getString("bundle"); //$NON-NLS-1$
		String className = memento.getString("class"); //$NON-NLS-1$
		Class<?> theClass;
		Constructor<?> constructor;
		try {
			Bundle bundle = Platform.getBundle(bundleSymbolicName);
			theClass = bundle.loadClass(className);
			constructor = theClass.getConstructor(new Class[] { IMemento.class });
			return (PathEditorInput) constructor.newInstance(new Object[] { memento });
		} catch (Exception exception) {
			RDMUIBasePlugin.getDefault().getLog().log(new Status(IStatus.ERROR, RDMUIBasePlugin.getDefault().getBundle().getSymbolicName(), exception.getLocalizedMessage()));
		} 
		return new PathEditorInput(memento);
	}

	@Override
	public String getToolTipText() {
		if (toolTipText == null) {
			toolTipText = BaseEditorUtil.getToolTipText(this);
		}
		return toolTipText;
	}
	
	@Override
	public String getName() {
		if(title == null) {
			List<IEditorInputNameProvider> customizations = getEditorCustomizations(IEditorInputNameProvider.class);
			URI uri = getURI();
			if (customizations.isEmpty() == false) {
				title = customizations.get(0).getName(uri);
			}
			if(title == null && data instanceof IAdaptable) {	
				INameProvider nameProvider = (INameProvider)((IAdaptable)data).getAdapter(INameProvider.class);
				if (nameProvider != null) {
					title = nameProvider.getName();
				}
			}
			if(title == null) {
				title = UIFacade.getInstance().getName(uri);
			}
			if(title == null) {
				title = super.getName();
			}
		}
		return title;
	}

	// editor customizations
	public <T> List<T> getEditorCustomizations(Class<T> clazz) {
		if (editorCustomizations == null) {
			editorCustomizations = BaseEditorUtil.buildEditorCustomizations(getURI());
		}
		// A new list is returned on each call, holding only the customizations that are instances
		// of clazz, in build order.
		List<T> result = new ArrayList<T>();
		for (Object obj : editorCustomizations) {
			if (clazz.isInstance(obj)) {
				result.add((T)obj);
			}
		}
		return result;
	}
}
