/*
 * Singleton holding one shared EMF resource set, a URI-keyed registry of open element edit models
 * and a lazily loaded list of helpers from the elementEditorHelper extension point. Body reads and
 * writes and help context ids go to the first helper whose canHandle accepts the element;
 * otherwise they fall back to the element description, or to null for ids. Saving goes through a
 * registered edit model for the resource URI when one exists, otherwise through the resource
 * itself. handleNewElement fills an already loaded element, saves it, then unloads and drops its
 * resource.
 */
package com.ibm.rdm.element.ui.util;

import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.element.ui.ElementUIPlugin;
import com.ibm.rdm.element.ui.editmodel.ElementEditModel;
import com.ibm.rdm.element.ui.editor.IElementEditorHelper;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.swt.widgets.Display;

public class ElementUtil {

	private static final ElementUtil INSTANCE = new ElementUtil();	
	/**
	 * Keyed by each model's URI when it is added; adding a second model with the same URI replaces
	 * the first.
	 */
	private Map<URI, ElementEditModel> editmodelsMap = new HashMap<URI, ElementEditModel>();
	private final ResourceSet resourceSet = new CommonResourceSetImpl();
	
	/**
	 * Stays null until the first getElementEditorHelpers call and is then kept for the life of the
	 * singleton.
	 */
	private List<IElementEditorHelper> elementEditorHelperList;
	
	private ElementUtil() {
	}

	public static ElementUtil getInstance()
	{
		return INSTANCE;
	}
	
	public ResourceSet getResourceSet() {
		return resourceSet;
	}
	
	/**
	 * Works only on a resource already in the shared set, since load is false; otherwise it
	 * returns false and changes nothing. It expects the first content object to be an Element
	 * whose body starts with a Paragraph, to which the text is appended as a new TextRun. It
	 * returns true only if the save succeeds, and the finally block unloads and removes the
	 * resource either way.
	 */
	public boolean handleNewElement(URI sourceURI, URI elementURI, String title, String bodyText, String reqTypeNamespace) {
		Resource resource = getResourceSet().getResource(elementURI, false);
		if (resource != null) {
			Element element = (Element) resource.getContents().get(0);
			
			// A null namespace skips adding the attribute group.
			if (reqTypeNamespace != null) {
				AttributeGroup attributeGroup = AttributeFactory.eINSTANCE.createAttributeGroup();
				attributeGroup.setKey(reqTypeNamespace);
				element.getAnnotations().add(attributeGroup);
			}

			element.setName(title);

			Paragraph para = (Paragraph)getRichTextBody(element).getChildren().get(0);
			TextRun textRun = RichtextFactory.eINSTANCE.createTextRun() ;
			textRun.setText(bodyText);
			para.getChildren().add(textRun);

			try {
				saveResource(resource, null);	
			} catch (IOException e) {
				RDMPlatform.log(ElementUIPlugin.getPluginId(), e);
				return false;
			} finally {
				resource.unload();
				getResourceSet().getResources().remove(resource);
			}
			return true;
		}
		return false;
	}


	public void saveResource(Resource resource, Map<?, ?> options) throws IOException {
		EditModel em = getElementEditModel(resource.getURI());
		
		if (em != null) {
			// an open edit model does the save itself
			em.doSave(null, null);
		} else {
			resource.save(options);
		}
	}
	
	public void runOnUIThread(Runnable runnable) {
		// Runs inline on a UI thread; otherwise it is queued asynchronously on the default
		// display, so the caller returns before it runs.
		if (Display.getCurrent() != null) {
			runnable.run();
		} else {
			Display.getDefault().asyncExec(runnable);
		}
	}
		
	public EditModel getElementEditModel(URI uri)
	{
		// Gives null when no model is registered for the URI, which makes saveResource fall back
		// to resource.save.
		return (EditModel)editmodelsMap.get(uri);
	}
	
	public void addElementEditModel(ElementEditModel em)
	{
		editmodelsMap.put(em.getURI(), em);
	}
	
	public void removeElementEditModel(ElementEditModel em)
	{
		// After removal, each remaining model is told about the disposed URI; the removed model
		// itself is not notified.
		editmodelsMap.remove(em.getURI());
		for (ElementEditModel rem : editmodelsMap.values()) {
			rem.editModelDisposed(em.getURI());
		}
	}
	
	public void setRichTextBody(Element element, Body body) {
		// Helpers are tried in the order the registry returned them, and the first match wins;
		// with no match, the body is stored as the element description.
		for (IElementEditorHelper helper : getElementEditorHelpers()) {
			if (helper.canHandle(element)) {
				helper.setRichTextBody(element, body);
				return;
			}
		}
		element.setDescription(body);
	}
	
	public Body getRichTextBody(Element element) {
		for (IElementEditorHelper helper : getElementEditorHelpers()) {
			if (helper.canHandle(element)) {
				return helper.getRichTextBody(element);
			}
		}
		return element.getDescription();
	}

	public List<IElementEditorHelper> getElementEditorHelpers() {
		if (elementEditorHelperList == null) {
			elementEditorHelperList = new ArrayList<IElementEditorHelper>();
			// Helpers that fail to instantiate or cast are logged and skipped; the resulting list,
			// even if empty, is cached and never reloaded.
			IConfigurationElement[] enums = Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.rdm.element.ui", "elementEditorHelper"); //$NON-NLS-1$ //$NON-NLS-2$
			for (int i = 0; i < enums.length; i++) {
				try {
					elementEditorHelperList.add((IElementEditorHelper)enums[i].createExecutableExtension("class")); //$NON-NLS-1$
				} catch (Exception e) {
					RDMPlatform.log(ElementUIPlugin.getPluginId(), e);
				}
			}
		}
		return elementEditorHelperList;
	}

	/**
	 * Unlike the body methods, this gives null rather than a fallback when no helper accepts the
	 * element.
	 */
	public String getHelpContextId(Element element) {
		for (IElementEditorHelper helper : getElementEditorHelpers()) {
			if (helper.canHandle(element)) {
				return helper.getHelpContextId(element);
			}
		}
		return null;
	}	
}
