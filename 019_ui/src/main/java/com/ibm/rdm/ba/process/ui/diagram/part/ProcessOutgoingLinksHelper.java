/*
 * Adds links held by call activities to the outgoing links the base helper reports. Each
 * getOutgoingLinks call rebuilds linksTable by walking every element under the Definitions and
 * adapting each CallActivity to an ILink. It then appends those links to the base list. The lookup
 * methods getEObject, getElementId, getSourceImageDescriptor and getSourceName read linksTable, so
 * they only see links from the latest getOutgoingLinks call. getEObject returns an element's proxy
 * in place of the element when one exists.
 */
package com.ibm.rdm.ba.process.ui.diagram.part;

import com.ibm.bpmn20.CallActivity;
import com.ibm.bpmn20.Definitions;
import com.ibm.rdm.ba.bpmn.extensions.AnnotationElement;
import com.ibm.rdm.ba.process.ui.linking.ProcessILinkAdapterFactory;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.emf.base.proxy.ElementProxyUtil;
import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;

public class ProcessOutgoingLinksHelper extends OutgoingLinksHelper {
	

	protected Map<ILink, EObject> linksTable = new Hashtable<ILink, EObject>();
	
	private Definitions definitions;
	
	public ProcessOutgoingLinksHelper(IWorkbenchPart part,
			Element element, String mimeType) {
		super(part, element, mimeType);
		// Only a Definitions element yields call-activity links; for any other element definitions
		// stays null and nothing is gathered.
		if(element instanceof Definitions)
			this.definitions = (Definitions)element;
	}
	
	public String getElementId(ILink link) {
		
		EObject container = getEObject(link);
		if(container == null)
			return null;
		EObject proxy = ElementProxyUtil.INSTANCE.getElementProxy(container);
		if(proxy == null)
			return null;
		return ((Element)proxy).getId();
	}

	@Override
	public List<ILink> getOutgoingLinks() {
		// A fresh map each call, so links gathered by an earlier call are dropped.
		linksTable = new HashMap<ILink, EObject>();
		
		if(definitions != null)
			gatherLinks(linksTable, definitions);
		
		if(linksTable.size() > 0){
			// get all registered outgoing links
			List<ILink> linx = super.getOutgoingLinks();
			// add the links we gathered ourselves
			linx.addAll(linksTable.keySet());
			
			return linx;
		}else{
			return super.getOutgoingLinks();
		}
		
	}
		
	
	
	public static void gatherLinks(Map<ILink, EObject> linksTable, Definitions definitions){
		// eAllContents walks the whole tree, so nested call activities are found too; an equal
		// link found twice keeps only the last activity.
		for(Iterator it = definitions.eAllContents();it.hasNext();){
			Object obj = it.next();
			if( obj instanceof CallActivity ){
				// see if we have an adapter that will give us an ILink for this element
				CallActivity activity = (CallActivity)obj;
				ILink link = ProcessILinkAdapterFactory.INSTANCE.adapt(activity);
				if( link != null){
					linksTable.put(link, activity);
				}
			}
		}
	}
	
	public EObject getEObject(ILink link) {
		// The inherited linkToContainer map wins; linksTable is only a fallback for links gathered
		// here.
		EObject obj = linkToContainer.get(link);
		if(obj ==null)
		{
			obj = linksTable.get(link);
		}
		if(obj != null)
		{
			EObject proxyObj = ElementProxyUtil.INSTANCE.getElementProxy(obj);
			if(proxyObj != null)
			{
				return proxyObj;
			}
		}
		return obj;
	}
	

	@Override
	public ImageDescriptor getSourceImageDescriptor(ILink link) {
		EObject obj = getEObject(link);
		if(obj != null)
		{
			// Stays null unless the object is an AnnotationElement whose model element is a View.
			String viewType = null;
			if( obj instanceof AnnotationElement){
				AnnotationElement elt = (AnnotationElement)obj;
				if(elt.getEModelElement() instanceof View){
					View view = (View)elt.getEModelElement();
					viewType = view.getType();
				}
			}
			ImageDescriptor descriptor = ProcessPaletteFactory.getPaletteImageDescriptor(viewType, obj.eClass());
			// When the palette has no image, the base helper's image is used.
			if(ImageDescriptor.getMissingImageDescriptor() != descriptor)
			{
				return descriptor;
			}
		}
		return super.getSourceImageDescriptor(link);
	}
	

	@Override
	public String getSourceName(ILink link) {
		Object obj = linksTable.get(link);
		if(obj == null)
			return super.getSourceName(link);
		if(obj instanceof Element)
			return ((Element)obj).getName();
		// Non-Element sources fall back to their class name.
		return obj.getClass().getName();
	}

	
}
