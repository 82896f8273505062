/*
 * Lets collection artifacts take part in linking: the factory wraps only an Artifact in an
 * adapter, returning null for other objects, and the adapter's href getters and setters read and
 * write the artifact's URI, in URI or string form.
 */
package com.ibm.rdm.collection.ui.linking;

import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.linking.adapter.EObjectAdapter;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.ILinkAdapterFactory;

import org.eclipse.emf.common.util.URI;

public class CollectionILinkAdapterFactory implements ILinkAdapterFactory {

	public ILink adapt(Object object) {
		if(object instanceof Artifact)
			return new ArtifactLinkAdapter((Artifact)object);
		return null;
	}

	public boolean canAdapt(Object object) {
		return object instanceof Artifact;
	}
	
	static class ArtifactLinkAdapter extends EObjectAdapter<Artifact> {
		
		public ArtifactLinkAdapter(Artifact artifact) {
			super(artifact);
		}
		
		@Override
		public void setHref(URI value) {
			obj.setUri(value);
		}
		
		public String getHREF(){
			return getHref().toString();
		}

		public URI getHref() {
			return obj.getUri();
		}

		public void setHREF(String value) {
			// A null string clears the URI instead of being parsed.
			setHref(value == null ? null : URI.createURI(value));
		}
	}

}
