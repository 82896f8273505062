/*
 * Loads an RDF/XML describe response into a Jena model and turns each subject into a
 * DescribeResult, with its entries grouped by predicate local name. Each statement becomes a
 * DescribeEntry typed LITERAL, URI or NODE according to its object. Blank nodes get readable ids
 * through getAnonId, which remembers each mapping so the same input label always yields the same
 * id. An anonymous subject whose href points to a multi-fetch page sets nextPageUrl instead of
 * becoming a result.
 */
package com.ibm.rdm.fronting.server.common.query;

import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A class for parsing the Describe RDF/XML response.
 *
 *
 */
public class JenaDescribeParser extends DefaultHandler {
	private String nextPageUrl = null;
	private List<DescribeResult> describeResults = new ArrayList<DescribeResult>();
	
	/**
	 * Maps each Jena blank-node label to its generated id and is kept for the lifetime of one
	 * parser.
	 */
	private HashMap<String, String> anonIdsMap = new HashMap<String, String>();
	
	private String getAnonId(String jenaNodeId) {
		String valid = anonIdsMap.get(jenaNodeId);
		if (valid == null) {
			valid = getValidAnonymousId(jenaNodeId);
			anonIdsMap.put(jenaNodeId, valid);
		}
		
		return valid;
	}
	
	/**
	 * Keeps only letters and digits and adds an A in front, so "b0:x-1" becomes "Ab0x1". Labels
	 * that differ only in other characters therefore share an id.
	 */
	private String getValidAnonymousId(String jenaNodeId) {
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<jenaNodeId.length(); i++) {
			if (Character.isLetterOrDigit(jenaNodeId.charAt(i))) {
				sb.append(jenaNodeId.charAt(i));
			}
		}
		
		return "A" + sb.toString();
	}
	
	public JenaDescribeParser(InputStream describeResponse, boolean includeNodeResults) {	

		DescribeResult describeResult = null;
		
		describeResults = new ArrayList<DescribeResult>();
		
		Model model = RRMModel.initialiseRRMModel();		
		model.read(describeResponse, "");
					
		ResIterator subj = model.listSubjects();		
		Resource s = null;
		Property predicate = null;
		DescribeEntry propertyEntry = null;
			
		while(subj.hasNext()) {
			describeResult = new DescribeResult();

			s = subj.next();
			
			// Anonymous subjects become results only when includeNodeResults is set, but their
			// properties are still read below, so a multi-fetch href is found either way.
			if (s.isAnon()) {
				if (includeNodeResults) {
					String nodeID = getAnonId(s.getId().getLabelString());
					
					describeResult.setAboutResourceURL(nodeID);
					describeResult.setIsNode(true);
					
					describeResults.add(describeResult);
				}
			} else if (s.isResource()) {
				describeResult.setAboutResourceURL(s.getURI());
				describeResults.add(describeResult);
			}
						
			StmtIterator properties = s.listProperties();
			boolean bail = false;
			// bail stops reading the current subject's remaining statements once its next-page
			// link is found.
			while(properties.hasNext() && !bail) {
				Statement stat = properties.nextStatement();
				
				predicate = stat.getPredicate();

				propertyEntry = new DescribeEntry();
				// LITERAL is the default, and it stays that way when the object is an anonymous
				// node without an id.
				propertyEntry.setBindingType(DescribeEntry.BINDING_TYPE.LITERAL);
				propertyEntry.setName(predicate.getLocalName());
				propertyEntry.setNamespace(predicate.getNameSpace());
				
				if (stat.getObject().isLiteral()) {
					String value = stat.getLiteral().getString();
					String datatype = stat.getLiteral().getDatatypeURI(); 
					if (datatype != null) propertyEntry.setDatatype(datatype);
					
					propertyEntry.setValue(value);
				} else if (stat.getObject().isResource()) {
					if (stat.getResource().isAnon()) {
						AnonId id = stat.getResource().getId();
						if (id != null) {
							String jenaNodeId = id.toString();
							String nodeID = getAnonId(jenaNodeId);
							
							propertyEntry.setValue(nodeID);
							propertyEntry.setBindingType(DescribeEntry.BINDING_TYPE.NODE);
						}
					} else if (stat.getResource().isURIResource()) {
						String resourceURI = stat.getResource().getURI();
						propertyEntry.setValue(resourceURI);
						propertyEntry.setBindingType(DescribeEntry.BINDING_TYPE.URI);
					}
				}
				
				// an anonymous node linking to the next multi-fetch page is not a result
				if (s.isAnon() && "href".equals(predicate.getLocalName()) && propertyEntry.getValue() != null && propertyEntry.getValue().contains("multi-fetch")) {
					nextPageUrl = propertyEntry.getValue();
					// Removing a result that was never added, as happens with excluded node
					// subjects, changes nothing.
					describeResults.remove(describeResult);
					bail = true;
				} else {

					Map<String, List<DescribeEntry>> entries = describeResult.getDescribeEntryMap();
					// Entries are keyed by local name only, so predicates from different
					// namespaces with the same local name share one list.
					List<DescribeEntry> list = entries.get(propertyEntry.getName());
					if(list == null) {
						list = new ArrayList<DescribeEntry>(0);
						entries.put(propertyEntry.getName(), list);
					}
					list.add(propertyEntry);
				}
			}
		}
	}
	
	
	
	public String getNextPageUrl() {
		return nextPageUrl;
	}
			
	
	public List<DescribeResult> getDescribeResults() {
		return describeResults;
	}
}
