/*
 * Lets BPMN call activities take part in generic linking. The factory adapts a call activity only
 * when it names a called element by QName. The adapter then treats the BPMN import whose namespace
 * matches that QName as the link: reading the import location gives the href, and writing it
 * updates the location. The relation is fixed to the subprocess keyword, and the display text is
 * fetched from the repository by resolving and querying the href.
 */
package com.ibm.rdm.ba.process.ui.linking;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.bpmn20.CallActivity;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.Import;
import com.ibm.bpmn20.util.InternalBpmnUtil;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.adapter.EObjectAdapter;
import com.ibm.rdm.linking.adapter.EObjectILinkAdapterFactory;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.richtext.model.util.RelativeUriUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;

public class ProcessILinkAdapterFactory extends
		EObjectILinkAdapterFactory {

	@Override
	public EObjectAdapter doAdapt(Object obj) {
		if(canAdapt(obj))
			return new CallActivityLinkAdapter((CallActivity)obj);
		
		return null;
	}

	/**
	 * The called-element QName is read without resolving proxies; a call activity with no QName
	 * has no link to expose.
	 */
	public boolean canAdapt(Object obj) {
		if (obj instanceof CallActivity) {
			QName qname = (QName) ((CallActivity) obj).eGet(Bpmn20Package.eINSTANCE.
					getCallActivity_CalledElementQName(), false);
			if (qname != null)
				return true;
		}
		return false;
	}

	
    static class CallActivityLinkAdapter 
    	extends EObjectAdapter<CallActivity> {
    	
    
		public CallActivityLinkAdapter(CallActivity obj) {
			super(obj);
		}

		/**
		 * @return the id of the callelement
		 */
		public String getID() {
			return getLinkObject().getId();
		}

		public void setID(String value) {
			getLinkObject().setId(value);
		}

		/**
		 * @return the keyword of subprocess linking
		 */
		public String getRelation() { 
			return ManageSubprocessLinksControl.getSubprocessRelationKeyword(); 
		}

		/**
		 * Not supported since the relation should not be settable.
		 */
		public void setRelation(String value) {
			throw new UnsupportedOperationException("Cannot setRelation on a CallActivityLinkAdapter");
		}

		public String getAlternative() {
			String root = ""; //$NON-NLS-1$
			URI uri = getHref();
			if(uri != null) {
				// A relative href is resolved against the call activity's own resource URI so that
				// it can be fetched.
				uri = uri.resolve(getLinkObject().eResource().getURI());
				try {
					String href = uri.toString();
					// The fragment is dropped so the query targets the whole resource rather than
					// an element within it.
					if (href.indexOf('#') > -1) {
						href = href.substring(0, href.indexOf('#'));
					}
					Entry entry = FetchProperties.fetch(new URL(href),
							new NullProgressMonitor(),
							new QueryProperty[] {
									ResourceProperties.NAME
							});
					if (entry != null && entry.getShortName() != null)
						root = entry.getShortName();

					// Falls back to the last path segment when the repository gives no short name;
					// for example, a resolved URI ending in segment Order yields
					// Order(link-to-call-activity).
					if (root == null || root.length() == 0) {
						root = uri.segments()[uri.segmentCount() - 1];
					}
				} catch (MalformedURLException e) {
					// A malformed URL is only logged, leaving root empty, so the result is just
					// the keyword in parentheses.
					RDMPlatform.log(ProcessUIPlugin.getPluginId(), e);
				}
			} 
			return root + "(" + ManageSubprocessLinksControl.getSubprocessRelationKeyword() + ")"; // TODO translate
		}

		/**
		 * Not supported since the alternative should not be set.
		 */
		public void setAlternative(String value) {
			throw new UnsupportedOperationException("Cannot setAlternative on a CallActivityLinkAdapter");
					
		}

		@Override
		public URI getHref() {
			QName qname = (QName)getLinkObject().eGet(Bpmn20Package.eINSTANCE.
					getCallActivity_CalledElementQName(), false);
			if (qname != null) {
				// Without an enclosing Definitions there are no imports to match, so there is no
				// href.
				Definitions def = InternalBpmnUtil.getDefinitions(getLinkObject());
				if (def == null)
					return null;
				
				for (Iterator<Import> itor = def.getImport().iterator(); itor.hasNext(); ) {
					Import imprt = itor.next();
					// The first import whose namespace equals the QName's namespace URI wins, and
					// its location string becomes the href.
					if (imprt.getNamespace().equals(qname.getNamespaceURI()))
						return URI.createURI(imprt.getLocation());
				}
			}
			return null;
		}

		@Override
		public void setHref(URI value) {
			QName qname = (QName)getLinkObject().eGet(Bpmn20Package.eINSTANCE.
					getCallActivity_CalledElementQName(), false);
			if (qname != null) {
				Definitions def = InternalBpmnUtil.getDefinitions(getLinkObject());
				// Absolute targets are made relative to the Definitions resource URI before
				// storage, which keeps import locations relative to the model file.
				if (!value.isRelative())
					value = RelativeUriUtil.deresolve(value, def.eResource().getURI());

				// Only the first matching import is rewritten; with no match or no QName the model
				// is left unchanged.
				for (Iterator<Import> itor = def.getImport().iterator(); itor.hasNext(); ) {
					Import imprt = itor.next();
					if (imprt.getNamespace().equals(qname.getNamespaceURI())) {
						imprt.setLocation(value.toString());
						return;
					}
				}
			}
		}
		
		@Override
		public String getHREF() {
			return getHref().toString();
		}
		
		@Override
		public void setHREF(String value) {
			setHref(URI.createURI(value));
		}

    }
}
