/*
 * Parses an RDF/XML string into a model, rebuilds the artifact at artUri from it, and throws a
 * RuntimeException unless one of its attribute values uses the contributorAd of either
 * viewTestModel.p1t or viewTestModel.p2t.
 */
package com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks that an object returned by a view carries a contributor attribute.
 */
public class ObjectChecker implements IObjectChecker {

	private ViewTestModel viewTestModel;

	/**
	 * Construct
	 * 
	 * @param viewTestModel
	 *            Model used to construct view which this object checker will
	 *            verify
	 */
	public ObjectChecker(ViewTestModel viewTestModel) {
		this.viewTestModel = viewTestModel;
	}

	@Override
	public void checkObject(String obj, String artUri) {
		if (obj == null)
			throw new RuntimeException(
					"Did not expect null object for: " + artUri);
		// Whitespace-only input is rejected here, before any parsing is tried.
		if (obj.trim().equals(""))
			throw new RuntimeException(
					"Did not expect empty object for: " + artUri);

		Model model = RdfXmlConv.getInstance().toModel(
				new ByteArrayInputStream(obj.getBytes()));
		Artifact artifact = Artifact.fromModel(model, artUri);

		List<Attribute> attributes = artifact.getAttrValList();
		// Keyed by attribute definition; a repeated definition replaces the earlier entry, which
		// does not matter because only key presence is checked below.
		Map<String, Attribute> map = new HashMap<String, Attribute>();
		for (Attribute attribute : attributes) {
			String attrDef = attribute.getAttrDef();
			map.put(attrDef, attribute);
		}

		if (!map.containsKey(viewTestModel.p1t.contributorAd) &&
				!map.containsKey(viewTestModel.p2t.contributorAd))
			throw new RuntimeException(
					"Did not find contibutor attribute defintiion");

	}
}
