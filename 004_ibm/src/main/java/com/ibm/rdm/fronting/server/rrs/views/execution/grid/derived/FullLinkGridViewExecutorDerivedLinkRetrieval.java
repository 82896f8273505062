/*
 * Converts derived links for each selected object into grid result rows, appends them to the query
 * results, and re-sorts the combined list so derived and managed rows are ordered by date.
 * addDerivedLinks builds one row per far-end URL, records each new row's created date in a map,
 * and raises the max-links flag when any link list was truncated. The order map is built only
 * after the rows are appended, and the comparator consults both maps. buildSelectVarList reads the
 * context's select variables so that optional columns are bound only when requested.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid.derived;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.ClientLinkList;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.Var;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Formatter;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FullLinkGridViewExecutorDerivedLinkRetrieval extends LinkGridViewExecutorDerivedLinkRetrieval {
	
	/**
	 * Each name takes the form "L1.<uri>" so it matches a select variable name directly. The
	 * optional column is bound only when the select set contains that exact string.
	 */
	private static final String TITLE_FIELD = new StringBuilder("L1.<").append(DCTerms.title.getURI()).append(">").toString();
	private static final String VALUE_FIELD = new StringBuilder("L1.<").append(RDF.value.getURI()).append(">").toString();
	private static final String CREATED_FIELD = new StringBuilder("L1.<").append(DCTerms.created.getURI()).append(">").toString();
	private static final String RDF_TYPE_FIELD = new StringBuilder("L1.<").append(RDF.type.getURI()).append(">").toString();

	public FullLinkGridViewExecutorDerivedLinkRetrieval(GenContext context){
		super(context);
	}

	public void addDerivedLinks(View view, QueryResults queryResults, Map<String, ClientLinkList> derivedLinks) {
		
		List<Result> results = queryResults.getResults();
		Map<Result, Date> derivedLinksCreatedOnMap = new HashMap<Result, Date>();
		boolean showWarningMessage = false;
		Set<String> selectVarList = buildSelectVarList();
					
		for (Iterator<Map.Entry<String, ClientLinkList>> iter = derivedLinks.entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, ClientLinkList> selObjEntry = iter.next();
			ClientLinkList links = selObjEntry.getValue();
			
			// Any one list reporting the max-links limit sets the flag, and the flag is copied
			// onto queryResults after the loop.
			if (!showWarningMessage && links.isMaxLinksResults()) {
				showWarningMessage = true;
			}
				
			for (ClientLink clientLink : links) {
				String label = clientLink.getLabel();
				Date created = clientLink.getCreated();
				String linkType = clientLink.getLinkTypeUrl();
				List<String> sourceUrls = clientLink.getSourceURLs();
				List<String> targetUrls = clientLink.getTargetURLs();
				
				List<String> urls;
				
				// When the map key is among the link's sources, the other end is its targets,
				// otherwise its sources. For example, key A with a link A->B,C yields two rows:
				// R2=A with R1=B, and R2=A with R1=C.
				if (sourceUrls.contains(selObjEntry.getKey()))
				{
					urls = targetUrls;
				}
				else
				{
					urls = sourceUrls;
				}
				
				
				for (String url : urls)
				{
					Result result = new Result();
					
					createUriBinding(result, "R2", selObjEntry.getKey());
					createUriBinding(result, "R1", url);
					createUriBinding(result, "linkType", linkType);
		
					// The link stays derived unless its type resolves with a non-null sameAs that
					// is the References URI or a non-OSLC type. A lookup failure, an unknown type
					// or a null sameAs all leave it true.
					boolean derivesLink = true;		
					try
					{	
						InternalHttpExecutionContext mainctx = this.context.getHttpContext();
						
						// The type system is fetched again for every URL row, using the project
						// context and configuration of the current HTTP context.
						IProjectTypeSystem typeSystem = Activator.getInstance().getProjectTypeSystem(mainctx.getProjectContext(), mainctx.getConfiguration());

						LinkType typeResource = typeSystem.getLinkType(linkType);
						if (typeResource != null)
						{
							String objectName = typeResource.getSameAs();							
							
							if (objectName != null )
							{
								// References links are not derived
								if (objectName.equals(OSLCLinkType.References.getWellKnownURI()))
								{
									derivesLink = false;
								}
								// Link types outside the OSLC name space are not derived
								else if (!typeResource.isOSLCLinkType())
								{
									derivesLink = false;
								}
							}
						}
					}
					catch(Exception e)
					{
						// If an error occurs the link is still treated as derived
					}

					// A derived link is bound with rdf:object as its L1_subjObj1 value, and a
					// non-derived link with rdf:subject.
					if (derivesLink)
					{
						createUriBinding(result, "L1_subjObj1", RDF.object.getURI());
					}
					else
					{
						createUriBinding(result, "L1_subjObj1", RDF.subject.getURI());
					}
					
					createUriBinding(result, "L1", clientLink.getAbout());
					
					if (selectVarList.contains(RDF_TYPE_FIELD))
					{
						createUriBinding(result, RDF_TYPE_FIELD, RRMType.RemoteLink.getURI());
					}
					
					if (selectVarList.contains(CREATED_FIELD) && created != null)
					{
						createLiteralBinding(result, CREATED_FIELD, Formatter.toXsdString(created), XSDDatatype.XSDdateTime.getURI());
					}
					
					// A link with a null created date is stored here as null, so the comparator's
					// isDerived treats that row as managed and orders it by its position in the
					// order map.
					derivedLinksCreatedOnMap.put(result, created);
					
					if (selectVarList.contains(TITLE_FIELD) && label != null)
					{
						createLiteralBinding(result, TITLE_FIELD, label, XSDDatatype.XSDstring.getURI());
					}
					
					if (selectVarList.contains(VALUE_FIELD) && label != null)
					{
						createLiteralBinding(result, VALUE_FIELD, label, XSDDatatype.XSDstring.getURI());
					}
					
					results.add(result);
				}
			}
		}
		
		if (showWarningMessage)
		{
			queryResults.setMaxLinksResults(true);
		}
		
		// The order map is built after the derived rows are appended, so every row has an entry,
		// including rows the comparator treats as managed.
		Map<Result, Integer> originalOrder = buildOrderMap(results);
		sortDngManagedAndDerivedLinks(originalOrder, derivedLinksCreatedOnMap, results);
	}

	private void sortDngManagedAndDerivedLinks(final Map<Result, Integer> originalOrder, final Map<Result, Date> derivedLinksCreatedOnMap, List<Result> results) {

		
		Comparator<Result> resultComparator = new Comparator<Result>() {
			
			// Mixed pairs with equal or missing dates always place the derived row first, so
			// swapping the arguments gives the opposite answer.
			public int compare(Result r1, Result r2) {			//Compare R1 of both results and sort in descending order.
																// -1 loosely means that r1 is greater than r2 so that r1 comes first
				boolean derivedR1 = isDerived(r1);
				boolean derivedR2 = isDerived(r2);
				
				// Two derived rows sort by created date in descending order, so the newest comes
				// first.
				if (derivedR1 && derivedR2) {
					//both are derived
					Date dateR1 = derivedLinksCreatedOnMap.get(r1);
					Date dateR2 = derivedLinksCreatedOnMap.get(r2);
					
					return dateR2.compareTo(dateR1);
				}
				
				// Two managed rows keep their relative order from the original list.
				if (!derivedR1 && !derivedR2) {
					//both are managed
					return originalOrder.get(r1).compareTo(originalOrder.get(r2));
				}
				
				// In a mixed pair, the managed row's modified date is compared with the derived
				// row's created date, and the later date comes first. For example, derived created
				// at 10:00 and managed modified at 11:00 gives a positive result, so the managed
				// row goes first. Equal or missing dates put the derived row first.
				if (derivedR1 && !derivedR2) {
					//r1 is derived while r2 is not

					//check if r2 is a new/modified link
					Date dateR1 = derivedLinksCreatedOnMap.get(r1);
					Date dateR2 = getR1orR2ModifiedDate(r2);
					
					if (dateR1 != null && dateR2 != null) {
						if(dateR1.equals(dateR2)){
							//link was just created recently
							return -1;
						}else{
							return dateR2.compareTo(dateR1);
						}
					} else {
						return -1;
					}
					
				} else {
					//r1 is not derived while r2 is

					//check if r1 is a new/modified link
					Date dateR1 = getR1orR2ModifiedDate(r1);
					Date dateR2 = derivedLinksCreatedOnMap.get(r2);
					
					if (dateR1 != null && dateR2 != null) {
						if(dateR1.equals(dateR2)){
							//link was just created recently
							return 1;
						}else{
							return dateR2.compareTo(dateR1);
						}
					} else {
						return 1;
					}
				}
			}

			// A row counts as derived only when it has a non-null created date in the map.
			private boolean isDerived(Result r) {
				if (derivedLinksCreatedOnMap.get(r) != null) {
					return true;
				}
				
				return false;
			}

			// Only R1_modifiedAt is read unless it is absent, in which case R2_modifiedAt is
			// tried. The result is null when neither is bound.
			private Date getR1orR2ModifiedDate(Result r) {
				//as we know this is not derived case its ok to check R1 first
				Date date = getDate(r, "R1_modifiedAt");				

				if (date == null) {
					//check R2
					date = getDate(r, "R2_modifiedAt");
				}			

				return date;
			}
			

			private Date getDate(Result r, String field){
				
				String value = r.getString(field);
				
				// A null result means the field is unbound on this row.
				return value == null ? null : Formatter.dateFromXsdString(value);
			}
		};
		
		Collections.sort(results, resultComparator);		
	}

	private Map<Result, Integer> buildOrderMap(List<Result> results) {
		Map<Result, Integer> orderMap = new HashMap<Result, Integer>(results.size());
		
		int order = 0;
		for (Result result : results) {
			orderMap.put(result, order++);
		}
		
		return orderMap;
	}

	/**
	 * Only variable names are collected, so lookups compare against the exact strings built in the
	 * field constants.
	 */
	protected Set<String> buildSelectVarList()
	{
		Set<String> set = new HashSet<String>();
		List<Var> selectVars = this.context.getSelectVars();
		
		for (Var var : selectVars) {
			set.add(var.getName());
		}

		return set;
	}
}
