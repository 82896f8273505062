/*
 * Repairs links inside a process model after resources move. It walks every contained object. Each
 * non-import object that the global link adapter factory can adapt, and that has an href, gets
 * that href resolved and remapped.
 */
package com.ibm.rdm.ba.process.ui.linking;

import com.ibm.bpmn20.Import;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;
import com.ibm.rdm.linking.adapter.LinkFixerImpl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;

public class ProcessLinkFixerImpl 
	extends LinkFixerImpl {

	public void fixLinks(Map<String,URI> newURIs, 
				Manifest manifest, 
				EObject modelObject) {
		TreeIterator<EObject> iter = modelObject.eAllContents();
		Set<Import> imports = new HashSet<Import>();
		while( iter.hasNext() ) {
			EObject next = iter.next();
			if( next instanceof Import ) {
				imports.add( (Import)next );
			} else {
				if (ILinkAdapterFactory.INSTANCE.canAdapt(next)) {
					ILink link = ILinkAdapterFactory.INSTANCE.adapt(next);
					if (link.getHref() != null) {
						// The href is resolved against the object's resource URI first, so
						// relative locations are remapped through getNewURI with the supplied map
						// and manifest.
						link.setHref(getNewURI(link.getHref().resolve(next.eResource().getURI()), newURIs, manifest));
					} 
				} 
			}
		}
	}
}
