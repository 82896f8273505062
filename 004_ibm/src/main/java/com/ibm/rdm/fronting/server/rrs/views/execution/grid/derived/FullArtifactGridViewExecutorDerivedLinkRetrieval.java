/*
 * Turns derived links, grouped per artifact URI, into extra grid result rows. For each link it
 * finds whether the artifact is source or target. It then works out which selected grid columns
 * stand for the link and for its rdf:type, title, value, created and direction sub-fields. One row
 * is written per far-end URL, binding R1 to the artifact. The selected columns are the row query's
 * select fields plus the dynamic fields of the context and of its parent.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid.derived;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.ClientLinkList;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.value.FieldValue;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FullArtifactGridViewExecutorDerivedLinkRetrieval extends ArtifactGridViewExecutorDerivedLinkRetrieval {
	public FullArtifactGridViewExecutorDerivedLinkRetrieval(GenContext context) {
		super(context);
	}	
		
	/**
	 * Rows are appended to the list held by queryResults, so the caller's results grow in place; a
	 * sub-field is bound only when its column is selected and, for title, value and created, when
	 * the link has that value.
	 */
	public void addDerivedLinks(View view, QueryResults queryResults, Map<String, ClientLinkList> derivedLinks) {
		List<Result> results = queryResults.getResults();
		Set<FieldValue> selectedFields = getSelectedFields(view);
		for(Map.Entry<String, ClientLinkList> uriEntry : derivedLinks.entrySet()) {
			// The raw cast lets the link list be iterated as ClientLink elements.
			List<ClientLink> links = (List) uriEntry.getValue();
			for(ClientLink clientLink : links) {
				String linkType = clientLink.getLinkTypeUrl();
				String label = clientLink.getLabel();
				Date created = clientLink.getCreated();
				List<String> destUrls, sourceUrls = clientLink.getSourceURLs(), targetUrls = clientLink.getTargetURLs();
				String dir;
				// When the artifact is a source, the far ends are the targets and the direction is
				// "out"; otherwise the far ends are the sources and the direction is "in".
				if(sourceUrls.contains(uriEntry.getKey())) {
					destUrls = targetUrls;
					dir = "out"; //$NON-NLS-1$
				} else {
					destUrls = sourceUrls;
					dir = "in"; //$NON-NLS-1$
				}
				String selectedLinkTypeField = selectedLinkField(selectedFields, linkType, dir);
				String selectedRdfTypeField = selectedLinkField(selectedFields, linkType, dir, RRS30.linkObject.toString(), RDF.type.toString());
				String selectedTitleField = selectedLinkField(selectedFields, linkType, dir, DCTerms.title.toString());
				String selectedValueField = selectedLinkField(selectedFields, linkType, dir, RDF.value.toString());
				String selectedCreatedField = selectedLinkField(selectedFields, linkType, dir, DCTerms.created.toString());
				String selectedDirField = selectedLinkField(selectedFields, linkType, dir, "http://www.ibm.com/xmlns/rdm/rql/dir");
				// A link with two URLs on the far side yields two rows, each with the same
				// sub-field bindings.
				for(String destUrl : destUrls) {
					Result result = new Result();
					createUriBinding(result, "R1", uriEntry.getKey());
					createUriBinding(result, selectedLinkTypeField, destUrl);
					if(selectedRdfTypeField != null) {
						createUriBinding(result, selectedRdfTypeField, RRMType.RemoteLink.getURI());
					}
					if(selectedTitleField != null && label != null) {
						createLiteralBinding(result, selectedTitleField, label, XSDDatatype.XSDstring.getURI());
					}
					if(selectedValueField != null && label != null) {
						createLiteralBinding(result, selectedValueField, label, XSDDatatype.XSDstring.getURI());
					}
					if(selectedCreatedField != null && created != null) {
						createLiteralBinding(result, selectedCreatedField, Formatter.toXsdString(created), XSDDatatype.XSDdateTime.getURI());
					}
					if(selectedDirField != null) {
						// The direction column holds rdf:subject for incoming links and rdf:object
						// for outgoing ones.
						if(dir.equals("in")) {
							createUriBinding(result, selectedDirField, RDF.subject.getURI());
						} else {
							createUriBinding(result, selectedDirField, RDF.object.getURI());
						}
					}
					results.add(result);
				}
			}
		}
	}
	
	/**
	 * Builds "R1.<type>" followed by ".<sub>" for each sub-field and tries four names in order:
	 * the link's own type, that type with "#dir", the most well-known type, and that with "#dir".
	 * Example: type T, dir "out" and the title sub-field give "R1.<T>.<title>", then
	 * "R1.<T#out>.<title>". The first name found among the selected fields is returned, else null.
	 */
	private String selectedLinkField(Set<FieldValue> selectedFields, String lessWellKnownLinkType, String dir, String...linkSubFields) {
		StringBuilder subFieldPart = null;
		if(linkSubFields.length > 0) {
			subFieldPart = new StringBuilder();
			for(String linkSubField : linkSubFields) {
				subFieldPart.append(".<").append(linkSubField).append(">");
			}
		}
		String lessWellKnownField = new StringBuilder("R1.<").append(lessWellKnownLinkType).append(">").toString();
		if(subFieldPart != null) {
			lessWellKnownField = lessWellKnownField + subFieldPart;
		}
		if(selectedFields.contains(new FieldValue(lessWellKnownField))) {
			return lessWellKnownField;
		}
		String lessWellKnownFieldWithDir = addDirToLinkField(lessWellKnownField, dir);
		if(selectedFields.contains(new FieldValue(lessWellKnownFieldWithDir))) {
			return lessWellKnownFieldWithDir;
		}
		//the client link may not return the most well known type, so look up a more well known one in the type model
		String mostWellKnownLinkType = typeModel.getMostWellKnownType(context, lessWellKnownLinkType);
		if(mostWellKnownLinkType.equals(lessWellKnownLinkType)) {
			//no other well known type, so fall back to the sameAs link type
			mostWellKnownLinkType = typeModel.getSameAsOfLinkType(lessWellKnownLinkType, context);
			if(mostWellKnownLinkType == null) {
				return null;
			}
		}
		String mostWellKnownField = new StringBuilder("R1.<").append(mostWellKnownLinkType).append(">").toString();
		if(subFieldPart != null) {
			mostWellKnownField = mostWellKnownField + subFieldPart;
		}
		if(selectedFields.contains(new FieldValue(mostWellKnownField))) {
			return mostWellKnownField;
		}
		String mostWellKnownFieldWithDir = addDirToLinkField(mostWellKnownField, dir);
		if(selectedFields.contains(new FieldValue(mostWellKnownFieldWithDir))) {
			return mostWellKnownFieldWithDir;
		}
		return null;
	}
	
	/**
	 * Inserts "#dir" before the first ">", which closes the link type. Example: "R1.<T>.<x>" with
	 * "in" becomes "R1.<T#in>.<x>"; a field with no ">" is returned unchanged.
	 */
	private String addDirToLinkField(String linkField, String dir) {
		if(linkField == null) {
			return null;
		}
		int idx = linkField.indexOf(">");
		if(idx >= 0) {
			linkField = linkField.substring(0, idx) + "#" + dir + linkField.substring(idx);
		}
		return linkField;
	}
	
	/**
	 * The view is cast to GridView, so any other view type fails here. The select fields are
	 * copied into a new set so adding dynamic fields leaves the query unchanged.
	 */
	private Set<FieldValue> getSelectedFields(View view) {
		GridView gridView = (GridView) view;
		RqlQuery rowQuery = gridView.getRowQuery();
		Set<FieldValue> selectedFields = new HashSet<>(rowQuery.getSelect().getFields());
		addDynamicFields(selectedFields, context);
		if (context.getParent() != null) {
			addDynamicFields(selectedFields, context.getParent());	
		}
		return selectedFields;
	}
	
	/**
	 * Each dynamic field name to fetch from the given context is added as a selected field.
	 */
	private void addDynamicFields(Set<FieldValue> fields, GenContext context) {
		for (String dynamic : context.getDynamicToFetch()) {
			fields.add(new FieldValue(dynamic));
		}
	}
}
