/*
 * Describes a link traversal operator with string-valued from, to and link properties and an
 * optional ordered list of link options. The options live in a separate RDF sequence that this
 * resource references. getLinkOptions walks that sequence and rebuilds each member with
 * LinkOption.create, while setLinkOptions builds a new sequence from the given list. Visitors and
 * the pretty printer reach it through visitLinksOp.
 */
package com.ibm.rdm.rql.expr.op;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.rql.expr.value.LinkOption;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.Prop;

import java.util.ArrayList;
import java.util.List;

public class LinksOp extends Op {
	protected static final String OP_TYPE = "links";
	
	private static final String FROM_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.FROM;
	private static final String TO_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.TO;
	private static final String LINK_OPTS = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.OPTS;
	private static final String LINK_P = "http://www.ibm.com/xmlns/rdm/rql/" + Prop.LINK;
	
	public LinksOp(Model model) {
		super(model);
		setOp(OP_TYPE);
	}

	public LinksOp(Model model, Resource resource) {
		super(model, resource);
		setOp(OP_TYPE);
	}

	public String getFrom() {
		return getStringProperty(FROM_P);
	}

	public void setFrom(String sv) {
		setProperty(FROM_P, sv);
	}
	
	public String getLink() {
		return getStringProperty(LINK_P);
	}

	public void setLink(String sv) {
		setProperty(LINK_P, sv);
	}
	
	/**
	 * Never returns null: with no options property the result is an empty list. Otherwise the list
	 * follows the sequence order, so a sequence of two option resources yields two LinkOptions in
	 * the same order.
	 */
	public List<LinkOption> getLinkOptions() {
		List<LinkOption> linkOptions = new ArrayList<LinkOption>();
		Resource r = (Resource) getProperty(LINK_OPTS);
		if (r != null) {
			Seq seq = model.getSeq(r);
			for (NodeIterator it = seq.iterator(); it.hasNext();) {
				Resource res = (Resource) it.next();
				linkOptions.add(LinkOption.create(model, res));
			}
			return linkOptions;
		} else {
			return linkOptions;
		}
	}

	/**
	 * A null list passes null to setProperty, while an empty list stores a new, empty sequence.
	 * Each call creates a new sequence instead of reusing the old one.
	 */
	public void setLinkOptions(List<LinkOption> opts) {
		Seq seq = null;
		if (opts != null) {
			seq = model.createSeq();
			for (LinkOption opt: opts) {
				seq.add(opt.getResource());
			}
		}
		setProperty(LINK_OPTS, seq);
	}
	
	public String getTo() {
		return getStringProperty(TO_P);
	}

	public void setTo(String sv) {
		setProperty(TO_P, sv);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitLinksOp(context, this);
	}
	
	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitLinksOp(defaultContext, this);
	}	
}
