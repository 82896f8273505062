/*
 * Rewrites the where clause of an RQL query when the request URI carries generic=true. The rewrite
 * replaces URIs that do not start with the configured front-side URL by server URIs linked to them
 * through owl:sameAs. transformQuery first scans the ops and collects such URIs from R2 type
 * tests, from R2. In-op values and from R2. attribute names. It then gets the mapping from
 * getServerURLsForRDFs through one SPARQL query and rebuilds the ops in the view's model, with
 * addValue filling the new value sequences. The generic flag is read once in the constructor, and
 * the query object is changed in place and returned.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.textsearch;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.NoResultsException;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.QueryTransformer;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.rdm.rql.expr.WhereExpr;
import com.ibm.rdm.rql.expr.op.ExistsOp;
import com.ibm.rdm.rql.expr.op.GenericOp;
import com.ibm.rdm.rql.expr.op.InOp;
import com.ibm.rdm.rql.expr.op.IsOp;
import com.ibm.rdm.rql.expr.op.MatchesOp;
import com.ibm.rdm.rql.expr.op.Op;
import com.ibm.rdm.rql.expr.op.UnassignedOp;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.value.MapValue;
import com.ibm.rdm.rql.expr.value.UriValue;
import com.ibm.rdm.rql.expr.value.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Creates new Query structure based on old RQL Query.
 * The new structure is already mapped to system URIs.
 */
public class ViewGenericQueryTransformer extends QueryTransformer {

	/**
	 * Supplies the request, whose URI is read for the generic flag, and the REST params used for
	 * the SPARQL lookup and for the current component.
	 */
	private InternalHttpExecutionContext context;
	/**
	 * Its model owns every op, sequence, field and property created by the rewrite.
	 */
	private View view;
	
	/**
	 * Stays false unless the request URI has a generic parameter; Boolean.parseBoolean treats any
	 * value other than a case-insensitive "true" as false, so generic=yes leaves queries
	 * untouched.
	 */
	private boolean genericRequest = false;
	
	public ViewGenericQueryTransformer(InternalHttpExecutionContext context, View view) {
		super();
		this.context = context;
		this.view = view;
		
		// initialize params
		String genericParamValue = URIUtil.parse(context.getRequest().getRequestLine().getUri())
				.getFirstParamValue("generic");
		if (genericParamValue != null) {
			genericRequest = Boolean.parseBoolean(genericParamValue);
		}
	}

	/**
	 * Two passes over the same op list: the first only collects candidate URIs, and the second
	 * rebuilds ops only if the lookup returned at least one mapping. When the flag is off, the
	 * query or its where is null, nothing is collected, or nothing maps, the query is returned
	 * unchanged.
	 */
	@Override
	public RqlQuery transformQuery(RqlQuery rqlQuery) throws NoResultsException {
		// Create new query based on old generic query.
		
		if(genericRequest && rqlQuery != null){
			//recreate query based on physical URIs of RDFs
			List<String> objectRDFUris = new ArrayList<String>();
			
			// Value URIs of R2. In ops; the three lists are merged before the lookup, so the split
			// does not affect the result.
			List<String> dataTypesRDFUris = new ArrayList<String>();
			
			List<String> attributesRDFUris = new ArrayList<String>();
			
			WhereExpr where = rqlQuery.getWhere();
			if(where != null){
				List<Op> ops = where.getOps();
				for (Op op: ops){
					if (op instanceof IsOp){
						String base = op.getE1AsString();
						if (base != null && base.equals("R2")){
							// The op's e2 resource is read as a map value and flattened into
							// single values so each URI in it is checked on its own.
							MapValue e2 = new MapValue(new GenContext(null,null),op.getModel(),(Resource)op.getE2());
							for (Value val : e2.flatten()){
								if (val instanceof UriValue){
									String uri = ((UriValue)val).getUri();
									if (uri != null && uri.length() != 0){																			
										// URIs already starting with the front-side URL are not
										// looked up.
										if (!uri.startsWith(Config.getInstance().getRDMFrontSideURL())){										
											objectRDFUris.add(uri);
										}
									}
								}
							}
						}
					}
					else if (op instanceof InOp){
						// Only fields whose text starts with "R2." contribute here; both the
						// attribute name and the listed values are collected.
						String base = op.getE1AsField().toString();
						if (base != null && base.startsWith("R2.")){
							FieldValue fv = op.getE1AsField();
							if (fv != null){
								String attName = fv.getAttributeName();
								if (attName != null && !attName.startsWith(Config.getInstance().getRDMFrontSideURL())){										
									attributesRDFUris.add(attName);
								}
							}
							
							MapValue e2 = new MapValue(new GenContext(null,null),op.getModel(),(Resource)op.getE2());
							for (Value val : e2.flatten()){
								if (val instanceof UriValue){
									String uri = ((UriValue)val).getUri();
									if (uri != null && uri.length() != 0){																			
										if (!uri.startsWith(Config.getInstance().getRDMFrontSideURL())){										
											dataTypesRDFUris.add(uri);
										}
									}
								}
							}
						}
					}else if (op instanceof GenericOp || op instanceof MatchesOp || op instanceof ExistsOp || op instanceof UnassignedOp) {						
						// For these op types only the attribute name is collected; their e2 is not
						// inspected.
						String base = op.getE1AsField().toString();
						if (base != null && base.startsWith("R2.")){
							FieldValue fv = op.getE1AsField();
							if (fv != null){
								String attName = fv.getAttributeName();
								if (attName != null && !attName.startsWith(Config.getInstance().getRDMFrontSideURL())){										
									attributesRDFUris.add(attName);
								}
							}
						}						
					}
				}
				
				// check if we need additional transformation
				if (objectRDFUris.size() > 0 || dataTypesRDFUris.size() > 0 || attributesRDFUris.size() > 0) {
					// Duplicates are kept, so a URI collected twice is listed twice in the VALUES
					// block.
					List<String> allRDFs = new ArrayList<String>();
					allRDFs.addAll(objectRDFUris);
					allRDFs.addAll(dataTypesRDFUris);
					allRDFs.addAll(attributesRDFUris);
					
					// get mapping for RDF URIs and server URIs
					Map<String, List<String>> rdf2UriMap = getServerURLsForRDFs(allRDFs);
					
					// An empty map means none of the collected URIs has an owl:sameAs counterpart,
					// so the where clause keeps its original ops.
					if (rdf2UriMap.size() > 0) {
						// create mapped query
						// iterate through all opps and create new transformed query
						List<Op> modifiedOps = new ArrayList<Op>();			
						for (Op op: ops){
							if (op instanceof IsOp){
								String base = op.getE1AsString();
								if (base != null && base.equals("R2")){
									// create new is op, and map it to system URI
									Op newOp = new IsOp(this.view.getModel());
									newOp.setE1(op.getE1());
									newOp.setOp(op.getOp());
									
									// copy "not"
									newOp.setNot(op.isNot());
									
									// replace URI with ones from mapping
									Seq seq = this.view.getModel().createSeq();
									
									// add RDFuris->serverUris mapping
									MapValue e2 = new MapValue(new GenContext(null,null), op.getModel(),(Resource)op.getE2());
									for (Value val : e2.flatten()){
										if (val instanceof UriValue){
											String uri = ((UriValue)val).getUri();
											if (uri != null && uri.length() != 0){
												// One-to-many: a URI mapped to [A, B] becomes two
												// entries <A> and <B> in the sequence, so the test
												// accepts either; an unmapped URI is copied as is.
												List<String> attrsUriList = rdf2UriMap.get(uri);
												if (attrsUriList != null) {
													for (String discUri : attrsUriList) {														
														addValue(seq, "<" + discUri + ">");
													}
												} else {
													// add same value
													addValue(seq, "<" + uri + ">");
												}
											}
										} else {
											// Non-URI values are kept by their text form.
											addValue(seq, val.toString());
										}
									}
									newOp.setE2(seq);
								
									modifiedOps.add(newOp);
								} else {
									modifiedOps.add(op);
								}
							}
							else if (op instanceof InOp){
								InOp inop = (InOp) op;
								
								String base = inop.getE1AsField().toString();
								// Unlike the first pass, every In op with a field text is rebuilt
								// here, not only R2. fields; ops with no mapping get the same
								// field and their values re-added to a new sequence.
								if (base != null) {
									// create new InOp, and map it to system URI
									InOp newOp = new InOp(this.view.getModel());
									newOp.setE1(inop.getE1());
									newOp.setOp(inop.getOp());
									// copy "not"
									newOp.setNot(inop.isNot());
									
									// get e1 attribute name if it is from module
									FieldValue fv = inop.getE1AsField();
									if (fv != null){
										String attName = fv.getAttributeName();
										if (attName != null && !attName.startsWith(Config.getInstance().getRDMFrontSideURL())){
											// replace attribute name for first one in list
											List<String> attrsUriList = rdf2UriMap.get(attName);
											if (attrsUriList != null && attrsUriList.size() > 0){
												String attrSystemUri = attrsUriList.get(0);
												if (attrSystemUri != null) {
													// A fresh field keeps the original object part and
													// swaps only the attribute.
													FieldValue fvNew = new FieldValue(view.getModel());
													String object = fv.getObject();
													fvNew.setObject(object);
													fvNew.setField("<" + attrSystemUri + ">");
													newOp.setE1(fvNew);
												}
											}
										}
									}
									
									// replace URI with ones from mapping
									Seq seq = this.view.getModel().createSeq();
									

									
									// add RDFuris->serverUris mapping
									MapValue e2 = new MapValue(new GenContext(null,null), inop.getModel(), (Resource) inop.getE2() );
									for (Value val : e2.flatten()){
										if (val instanceof UriValue){
											String uri = ((UriValue)val).getUri();
											if (uri != null && uri.length() != 0){
												List<String> attrsUriList = rdf2UriMap.get(uri);
												if (attrsUriList != null) {
													for (String discUri : attrsUriList) {														
														addValue(seq, "<" + discUri + ">");
													}
												} else {
													// add same value
													addValue(seq, "<" + uri + ">");
												}
											}
										} else {
											addValue(seq, val.toString());
										}
									}
									newOp.setE2(seq);
								
									modifiedOps.add(newOp);
								}								
							}else if (op instanceof GenericOp || op instanceof MatchesOp || op instanceof ExistsOp || op instanceof UnassignedOp) {						
								String base = op.getE1AsField().toString();
								// Besides R2. fields, fields whose text contains "rdf/module" are
								// also considered here, though the first pass did not collect
								// their names.
								if (base != null && (base.startsWith("R2.") || base.contains("rdf/module") ) ){
									// create new op and replace e1 field name it if it is from module
									Op newOp = null;
									// The outer test admits only these four types, so exactly one
									// branch applies and newOp is set before use.
									if(op instanceof GenericOp){
										newOp = new GenericOp(this.view.getModel());
									} else if(op instanceof MatchesOp) {
										newOp = new MatchesOp(this.view.getModel());
									} else if(op instanceof ExistsOp) {
										newOp = new ExistsOp(this.view.getModel());
									} else 	if(op instanceof UnassignedOp) {
										newOp = new UnassignedOp(this.view.getModel());
									}
									
									newOp.setE1(op.getE1());
									newOp.setOp(op.getOp());
									// copy "not"
									newOp.setNot(op.isNot());	
									
									// replace attribute name if it is from module
									FieldValue fv = op.getE1AsField();
									// e2 is read as a string and set on the new op only when a
									// mapping replaces the field.
									String valueToCheck = op.getE2AsString();
									boolean newOpAdded = false;
									if (fv != null){
										String attName = fv.getAttributeName();
										if (attName != null && !attName.startsWith(Config.getInstance().getRDMFrontSideURL())){
											// replace attribute name for first one in list
											List<String> attrsUriList = rdf2UriMap.get(attName);
											if (attrsUriList != null && attrsUriList.size() > 0){
												String attrSystemUri = attrsUriList.get(0);
												if (attrSystemUri != null) {
													FieldValue fvNew = new FieldValue(view.getModel());
													String object = fv.getObject();
													fvNew.setObject(object);
													fvNew.setField("<" + attrSystemUri + ">");
													newOp.setE1(fvNew);
													
													if (valueToCheck != null){
														newOp.setE2(valueToCheck);
													}
													newOpAdded = modifiedOps.add(newOp);
												}
											}
										}
									}
									// When no mapping was found for the attribute, the original op
									// is kept instead of the partly copied one.
									if(!newOpAdded){
										modifiedOps.add(op);
									}
								} else {
									modifiedOps.add(op);
								}
							}else {
								// Ops of other types pass through unchanged, and every op keeps
								// its position in the list.
								modifiedOps.add(op);
							}
						}				
						// set new ops
						where.setOps(modifiedOps);					
					}
				}
			}
		}
		return rqlQuery;
	}
	
	/**
	 * Adds the value to the sequence, as a property if it is a URI.
	 * 
	 * @param values
	 * @param value
	 */
	private void addValue(Seq values, String value) {
		// Add value as URI if it is.
		if (UriValue.isUriValue(value)) {
			// Text that UriValue recognises as a URI is added as a property of the view's model,
			// so the sequence holds a resource rather than a string for it.
			UriValue uri = new UriValue(value);	
			Property prop = this.view.getModel().getProperty(uri.getUri());
			values.add(prop);
		} else {
			values.add(value);
		}
	}

	/**
	 * Creates mapping attribute/type/shape URIs to server URIs.
	 * 
	 * @param sameAsUris
	 * @return map of each sameAs URI to its server URIs, those from the current component first
	 */
	private Map<String, List<String>> getServerURLsForRDFs(List<String> sameAsUris){
		// Builds a query that binds ?sameAs to each input URI through a VALUES block, finds every
		// ?typeUri declared owl:sameAs it, and optionally fetches that type's component.
		StringBuilder sparql = new StringBuilder();
		
		sparql.append("PREFIX owl:<" + XmlNamespaces.OWL.getURL() + ">\n");
		sparql.append("PREFIX oslc_config:<" + XmlNamespaces.OSLC_Config.getURL() + ">\n");
		sparql.append("SELECT ?typeUri ?sameAs ?attrComp \n");
		sparql.append("WHERE {\n");
		// add those attributes to query
		sparql.append("VALUES ?sameAs { \n");
		for (String sameAs : sameAsUris) {			
			// Each URI is encoded so that characters such as a space or '>' cannot break out of
			// the angle brackets.
			sparql.append("<" + encodeIri(sameAs) + "> ");		
		}
		sparql.append(" } . \n");
		
		
		sparql.append("  ?typeUri owl:sameAs ?sameAs .\n");
		
		sparql.append("  OPTIONAL { ?typeUri oslc_config:component ?attrComp } .\n");

		sparql.append("}");
	
		RestParams restP = context.getRestParams();
		// The query params start from the request's REST params, with the project context set to
		// globalProjectContext.
		QueryParams qp = (QueryParams) restP.init(new QueryParams());
		qp.setProjectContext("globalProjectContext");
		
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), restP, qp, null, true, false);
		
		Map<String, List<String>> rdfToUriMap = new HashMap<String, List<String>>();
		List<Result> results = queryResults.getResults();
		// Example: if X has rows (A, other component) then (B, current component), its list
		// becomes [B, A]; components are compared by equality with restP.getComponent(), and rows
		// lacking typeUri or sameAs are skipped.
		for (Result result : results) {			
				String uri = result.getUri("typeUri");
				String sameAs = result.getUri("sameAs");
				if (sameAs != null && uri != null ){
					String attrComponent = null;
					Binding attrComponentBinding = result.getBindingByName("attrComp");
					if (attrComponentBinding != null){
						attrComponent = attrComponentBinding.getUri();
					}
					// A LinkedList keeps the insert at index 0 for current-component URIs cheap.
					if (!rdfToUriMap.containsKey(sameAs)){
						rdfToUriMap.put(sameAs, new LinkedList<String>());
					}
					// add first to the list URIs from this component
					if (attrComponent != null && attrComponent.equals(restP.getComponent())){
						rdfToUriMap.get(sameAs).add(0, uri);
					} else {
						rdfToUriMap.get(sameAs).add(uri);
					}
				}		
		}
		return rdfToUriMap;
	}

	/**
	 * Percent-encodes the characters that may not appear inside a SPARQL IRI reference.
	 * 
	 * @param uri
	 * @return the URI usable between angle brackets in a SPARQL query
	 */
	private static String encodeIri(String uri) {
		// Characters at or below 0x20 (controls and space) and the listed delimiters become % plus
		// two uppercase hex digits, so "a b<c" becomes "a%20b%3Cc"; all other characters,
		// including non-ASCII ones, are copied unchanged.
		StringBuilder sb = new StringBuilder(uri.length());
		for (char c : uri.toCharArray()) {
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				sb.append('%').append(String.format("%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
