package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils;

import com.google.common.base.Optional;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds filter values either as a list of lists of uri slugs or as the raw value objects,
 * which can be converted lazily into slugs.
 */

public class ListOfFilterValues {
	
	private static final PerfLog.Logger logger = PerfLog.getLogger(ListOfFilterValues.class);
	
	private List<ListOfUriSlugs> listOfListOfUriSlugs= null;
	private List<Object> listOfValueObjects= null;

	static public ListOfFilterValues fromListOfInternalUris(Collection<String> listOfUris) {
		List<ListOfUriSlugs> listOfListOfUriSlugs = new ArrayList<ListOfUriSlugs>();
		for(String sUri : listOfUris)
			listOfListOfUriSlugs.add(ListOfUriSlugs.createFromUri(sUri));
		
		return new ListOfFilterValues(listOfListOfUriSlugs, null);
	}
	
	static public ListOfFilterValues fromValueObjectList(List<Object> listValueObjects) {
		return new ListOfFilterValues(null, listValueObjects);
	
	}
	
	private ListOfFilterValues(List<ListOfUriSlugs> listOfListOfUriSlugs, List<Object> listOfValueObjects ) { 
		this.listOfListOfUriSlugs = listOfListOfUriSlugs;
		this.listOfValueObjects = listOfValueObjects;		
	}

	public List<ListOfUriSlugs> getListOfListOfUriSlugs() {
		return listOfListOfUriSlugs;
		
	}
	
	public ListOfUriSlugs getListOfAllUriSlugs() {
		
		ListOfUriSlugs listOfUriSlugs = null;

		if(listOfListOfUriSlugs != null ) {
			listOfUriSlugs = new ListOfUriSlugs();
			
			for(ListOfUriSlugs list: listOfListOfUriSlugs) {
				listOfUriSlugs.addAll(list);
			}
		}
		return listOfUriSlugs;		
	}

	public List<Object> getListOfValueObjects() {
		return listOfValueObjects;

	}	
	/**
	 * Converts the value objects into lists of slugs: user URIs become contributor uuids,
	 * well known link types their internal uuids, internal fronting URIs are used directly,
	 * and anything else is resolved through its same-as internal type URIs.
	 */	
	public void buildListOfSlugsFromListOfValueObjects(QueryContext queryContext) {

		// lazily convert from external to list of list of slugs
		if((this.listOfListOfUriSlugs == null) && (this.listOfValueObjects != null)) {

			// Conversion runs at most once: after this list is set, later calls do nothing, even
			// when called with a different context.
			this.listOfListOfUriSlugs = new ArrayList<ListOfUriSlugs>();

			String sJFSUsersUrl = Config.getInstance().getJFSUsersUrl();
			// The trailing slash keeps a prefix match from accepting a URL that merely begins with
			// the same host text.
			String sRmFrontingUrl = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/").toString();

			for(Object objValue: listOfValueObjects) {
				// Fails with NullPointerException on a null element, so the null check below only
				// catches a toString that itself returns null.
				String uri = objValue.toString();

				if(uri == null ) {
					logger.warn("NULL URI");
					// A missing or unresolvable value is swapped for a freshly generated UUID,
					// which keeps one entry per value but matches nothing.
					this.listOfListOfUriSlugs.add(ListOfUriSlugs.createFromUuid(UUID.generate()));
				}
				else {
					if(uri.startsWith(sJFSUsersUrl)) {
						
						UUID uuid = Jaf06Util.getContributorId(uri);
						if( uuid == null ) {
							logger.warnf("Failed to convert user URI <%s> to contributor", uri);
							uuid = UUID.generate();
						}
						
						this.listOfListOfUriSlugs.add(ListOfUriSlugs.createFromUuid(uuid));
					}
					else {
						// Well-known link types are checked before the fronting-URL test, so a URI
						// in both sets resolves to its internal UUID.
						UUID uuidItem = QueryContext.getWellKnownLinkTypeInternalUuid(uri);
						if(uuidItem != null) {
							this.listOfListOfUriSlugs.add(ListOfUriSlugs.createFromUuid(uuidItem));
						} else {
							// internal fronting resource
							Optional<UUID> uuid = UriDecorator.getUuidMaybeFromDecoratedUri(uri);
							// Both conditions are needed: the URI must sit under the fronting URL
							// and carry a decodable UUID; otherwise it falls through to the
							// same-as lookup.
							if(uri.startsWith(sRmFrontingUrl) && (uuid.isPresent())) {
								this.listOfListOfUriSlugs.add(ListOfUriSlugs.createFromUri(uri));
							}
							else {
								// must be enum or something external
								List<String> listAllEnumValues = queryContext.getInternalTypeUrisFromSameAs(uri);
								
								// Values with no same-as types are dropped silently, so the result
								// can hold fewer entries than the input.
								if(listAllEnumValues != null) {									
									this.listOfListOfUriSlugs.add(ListOfUriSlugs.createFromListOfUris(listAllEnumValues));
								}
							}
						}
					}
				}
			}
		}
	}
}
