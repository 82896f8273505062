/*
 * Stands in for org.eclipse.emf.common.ui.URIEditorInput (EMF common UI bundle, not served on Maven Central):
 * an editor input addressed by an EMF URI, with an optional display name, that saves itself to a memento.
 */
package org.eclipse.emf.common.ui;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableElement;

public class URIEditorInput implements IEditorInput, IPersistableElement {

	private static final String URI_TAG = "uri"; //$NON-NLS-1$
	private static final String NAME_TAG = "name"; //$NON-NLS-1$
	private static final String CLASS_TAG = "class"; //$NON-NLS-1$
	private static final String BUNDLE_TAG = "bundle"; //$NON-NLS-1$

	private URI uri;
	private String name;

	public URIEditorInput(URI uri) {
		this.uri = uri;
	}

	public URIEditorInput(URI uri, String name) {
		this.uri = uri;
		this.name = name;
	}

	public URIEditorInput(IMemento memento) {
		loadState(memento);
	}

	/**
	 * The input the memento describes: the class it names, loaded from the bundle it names and built
	 * through its IMemento constructor, or a plain URIEditorInput when that class cannot be had.
	 */
	static URIEditorInput create(IMemento memento) {
		String bundleSymbolicName = memento.getString(BUNDLE_TAG);
		String className = memento.getString(CLASS_TAG);
		if (bundleSymbolicName != null && className != null) {
			try {
				org.osgi.framework.Bundle bundle = Platform.getBundle(bundleSymbolicName);
				Class<?> theClass = bundle != null ? bundle.loadClass(className) : Class.forName(className);
				return (URIEditorInput) theClass.getConstructor(IMemento.class).newInstance(memento);
			} catch (Exception exception) {
				// falls back to a plain input below
			}
		}
		return new URIEditorInput(memento);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof URIEditorInput && uri.equals(((URIEditorInput) o).getURI());
	}

	public boolean exists() {
		return true;
	}

	public URI getURI() {
		return uri;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	/**
	 * The name given, else the URI's decoded last segment, else the whole URI.
	 */
	public String getName() {
		if (name != null) {
			return name;
		}
		String lastSegment = uri.lastSegment();
		return lastSegment != null ? URI.decode(lastSegment) : uri.toString();
	}

	public IPersistableElement getPersistable() {
		return this;
	}

	/**
	 * The file path for a file URI, else the URI.
	 */
	public String getToolTipText() {
		return uri.isFile() ? uri.toFileString() : uri.toString();
	}

	public <T> T getAdapter(Class<T> adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	public String getFactoryId() {
		return URIEditorInputFactory.ID;
	}

	protected String getBundleSymbolicName() {
		return CommonUIPlugin.getPlugin() != null ? CommonUIPlugin.getPlugin().getSymbolicName() : "org.eclipse.emf.common.ui"; //$NON-NLS-1$
	}

	public void saveState(IMemento memento) {
		memento.putString(URI_TAG, uri.toString());
		memento.putString(NAME_TAG, name);
		memento.putString(CLASS_TAG, getClass().getName());
		memento.putString(BUNDLE_TAG, getBundleSymbolicName());
	}

	protected void loadState(IMemento memento) {
		uri = URI.createURI(memento.getString(URI_TAG));
		name = memento.getString(NAME_TAG);
	}

	@Override
	public String toString() {
		return getClass().getName() + "{" + getURI() + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
