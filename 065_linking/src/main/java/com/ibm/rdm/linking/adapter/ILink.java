/*
 * A link's id, relation, alternative text and target, where the target is exposed both as a string
 * (HREF) and as a URI (Href), plus the wrapped object.
 */
package com.ibm.rdm.linking.adapter;

import org.eclipse.emf.common.util.URI;

public interface ILink {

	String getID();

	void setID(String newID);

	String getRelation();

	void setRelation(String newRelation);

	String getAlternative();

	void setAlternative(String newAlternative);

	String getHREF();

	void setHREF(String newHref);
	
	Object getLinkObject();
	
	void setHref(URI href);
	
	URI getHref();	
}
