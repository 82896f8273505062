/*
 * Checks that an object read from a URL is non-blank RDF/XML whose artifact carries a contributor
 * attribute definition from either of the two definitions held by the ViewTestModel. Each failure
 * throws a RuntimeException that names the problem and, for null or blank input, the URL.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.views;

import com.hp.hpl.jena.rdf.model.Model;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvetec.com.ibm.rdm.fronting.server.common.requirements.Artifact;
import jalvetec.com.ibm.rdm.fronting.server.common.requirements.Attribute;
import jalvetec.com.ibm.rdm.fronting.server.common.util.RdfXmlConv;

public class ObjectChecker implements IObjectChecker {
	
	private ViewTestModel m;
	
	public ObjectChecker(ViewTestModel m){
		this.m = m;
	}

	public void checkObject(String obj, String url) {
		if(obj == null){
			throw new RuntimeException(
					"Did not expect null object for: " + url); //$NON-NLS-1$
		}
		// Whitespace-only text counts as empty.
		if(obj.trim().equals("")){ //$NON-NLS-1$
			throw new RuntimeException(
					"Did not expect empty object for: " + url); //$NON-NLS-1$
		}
		// getBytes uses the platform default charset, so how non-ASCII content is decoded depends
		// on that setting.
		Model model = RdfXmlConv.getInstance().toModel(new ByteArrayInputStream(obj.getBytes()));
		Artifact artifact = Artifact.fromModel(model, url);
		List<Attribute> attributes =  artifact.getAttrValList();
		// Attributes are keyed by their definition; with duplicate definitions the later attribute
		// replaces the earlier one, which does not change the presence check below.
		Map<String, Attribute> map = new HashMap<String, Attribute>();
		for(Attribute attribute : attributes){
			String attrDef = attribute.getAttrDef();
			map.put(attrDef, attribute);
		}
		// The artifact must carry one of the known contributor attribute definitions
		if(map.containsKey(m.p1t.contributorAd) ||
				map.containsKey(m.p2t.contributorAd)){
			
		}else{
			// Reached only when neither contributor definition occurs among the artifact's
			// attributes.
			throw new RuntimeException(
			"Did not find contibutor attribute defintiion"); //$NON-NLS-1$
		}
	}

}
