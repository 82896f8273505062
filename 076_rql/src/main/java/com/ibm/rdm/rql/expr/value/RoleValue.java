/*
 * Represents a link role written as <linkTypeUri>.in or <linkTypeUri>.out. setRole splits that
 * text into a link-type resource and a direction string, both stored as properties on the wrapped
 * resource. toString rebuilds the same text from those properties. Value.create uses isRoleValue
 * to decide whether a literal is a role.
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.Prop;

public class RoleValue extends Value
{
	private static final String	LINKTYPE_P	= "http://www.ibm.com/xmlns/rdm/rql/" + Prop.LINKTYPE;
	private static final String	LINKDIR_P	= "http://www.ibm.com/xmlns/rdm/rql/" + Prop.LINKDIR;

	public static final String	IN			= "in";
	public static final String	OUT			= "out";

	public RoleValue(Model model, String role) {
		// Each role built from text gets its own fresh blank resource in the model.
		super(model, model.createResource());
		setRole(role);
	}

	public RoleValue(Model model, RDFNode node) {
		super(model, node);
	}

	public void setRole(String role) {
		// Tracing "<a>.in": idx is 3, the direction is "in", and substring(1, 2) gives the type
		// "a". The -1 drops the '>' and the 1 drops the '<'.
		int idx = role.lastIndexOf(".");

		String roleDir = role.substring(idx + 1);
		setDirection(roleDir);

		String roleType = role.substring(1, idx - 1);
		setType(roleType);
	}

	public static boolean isRoleValue(String value) {
		// Requires a leading '<' and a trailing ">.in" or ">.out". A plain "<uri>" does not match,
		// so Value.create passes it on to UriValue.
		if (value.startsWith("<") && (value.endsWith(">." + IN) || value.endsWith(">." + OUT))) {
			return true;
		}
		return false;
	}

	@Override
	public void setType(String uri) {
		// The link type is stored as a resource rather than a literal, so getType returns its URI.
		Resource res = model.getResource(uri);
		setProperty(LINKTYPE_P, res);
	}

	public String getType() {
		Resource res = (Resource) getProperty(LINKTYPE_P);
		return res == null ? null : res.getURI();
	}

	public void setDirection(String linkdir) {
		setProperty(LINKDIR_P, linkdir);
	}

	public String getDirection() {
		return getStringProperty(LINKDIR_P);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<");
		sb.append(getType());
		sb.append(">.");
		sb.append(getDirection());
		return sb.toString();
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitRoleValue(context,this);
	}

}
