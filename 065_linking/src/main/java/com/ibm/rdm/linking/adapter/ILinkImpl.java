package com.ibm.rdm.linking.adapter;

import org.eclipse.emf.common.util.URI;

/**
 * A simple implementation that will try to provide good defaults for anyone
 * extending the interface but attempting to also wrap an EObject link target.
 * 
 * @param <TEObject>  Informs the ILink of the EObject type being wrapped
 * 
 */
public class ILinkImpl<TEObject> implements ILink {
	protected String id;
	protected String hrefString;
	protected String relation;
	protected String alternative;
	protected URI href;

	protected final TEObject obj;

	public ILinkImpl(TEObject obj) {
		super();
		this.obj = obj;
		// Checked only when assertions are enabled. A null here would fail later in equals and
		// hashCode.
		assert(obj != null);
	}

	public String getAlternative() {
		return alternative;
	}

	public String getHREF() {
		return hrefString;
	}

	public String getID() {
		return id;
	}

	public TEObject getLinkObject() {
		return obj;
	}

	public String getRelation() {
		return relation;
	}

	public void setAlternative(String alternative) {
		this.alternative = alternative;
	}

	/**
	 * Setting the HREF also updates the URI form, and null clears both.
	 */
	public void setHREF(String href) {
		this.hrefString = href;
		if(this.hrefString == null){
			this.href = null;
		}
		else{
			this.href = URI.createURI(hrefString);
		}
	}

	public void setID(String iD) {
		id = iD;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	
	/**
	 * Two adapters are equal when they wrap equal objects, whatever their href or id fields hold.
	 * This is what lets them serve as stable map keys.
	 */
	@Override
	public boolean equals(Object other) {
		if(this == other){
			return true;
		}
		else if(other instanceof ILinkImpl){
			return obj.equals(((ILinkImpl<?>)other).obj);
		}
		else{
			return false;
		}
	}

	@Override
	public int hashCode() {
		return obj.hashCode();
	}

	public URI getHref() {
		return href;
	}

	public void setHref(URI href) {
		this.href = href;
		
		if(this.href == null){
			this.hrefString = null;
		}
		else{
			this.hrefString = href.toString();
		}		
	}

}
