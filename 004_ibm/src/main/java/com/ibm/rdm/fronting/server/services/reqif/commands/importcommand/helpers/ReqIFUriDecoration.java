/*
 * Records, during a ReqIF import, which URI decoration each incoming ReqIF identifier was given,
 * how many identifiers got each decoration, and a pool of pre-reserved URIs per decoration that is
 * handed out one at a time. addIdReservation fills the id map and the count map together, and
 * addDecorationUriList installs the list that getNextUriForDecoration later consumes from the
 * front. The static deriveDecorationFromSpecObject chooses a decoration for a spec object from its
 * extended metadata, its containment in a specification, or its artifact format attribute. All
 * instance state lives in plain HashMaps with no synchronization.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;

import com.google.common.base.Optional;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.reqif.ReqIfPackage;
import com.ibm.rdm.fronting.server.common.reqif.SpecObject;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectExtension;
import com.ibm.rdm.fronting.server.common.reqif.SpecObjectValue;
import com.ibm.rdm.fronting.server.common.reqif.Specification;
import com.ibm.rdm.fronting.server.common.reqif.graph.Edge;
import com.ibm.rdm.fronting.server.services.reqif.commands.data.ReqIfImportCommonData;
import com.ibm.rdm.fronting.server.services.uri.Decoration;
import com.ibm.rdm.service.types.model.ArtifactFormat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ReqIFUriDecoration implements IReqIFUriDecoration {

	private final static PerfLog.Logger logger = ReqIfPackage.logger;
	// map that holds the counts for total, each decoration
	// fill this on reservation
	// could use the AtomicInteger for lightweight increments
	// but the code is clear this way.
	private Map<Decoration, Integer> decorationCountMap = new HashMap<Decoration, Integer>();


	// map that holds the incoming ReqIF identifier and assigned uri decoration
	// this is filled on reservation
	// this is how we find out what type of object we have.

	// remember each decoration instance is pointing to the same interned constant
	private Map<String, Decoration> decorationIdMap = new HashMap<String, Decoration>();


	/* Map that holds reservation of uri for an individual decoration type. 
	 * multiple decoration types may have their own list of uris associated with them 
	 * not all decoration types will have uri associated with them
	 */	
	private Map<Decoration, List<String>> decorationUriLists = new HashMap<Decoration, List<String>>();

	
	@Override
	public void addIdReservation(String reqif_id, Decoration dec) 
	{
		// A repeated reqif_id replaces its earlier decoration here, but incrementCountMap still
		// runs, so the per-decoration counts can then add up to more than getReservationCount.
		decorationIdMap.put(reqif_id, dec);
		
		incrementCountMap(dec);
	}

	@Override
	public void addDecorationUriList(Decoration dec, List<String> list) {
		// The caller's list is stored as is, and getNextUriForDecoration removes from that same
		// list, so it shrinks as URIs are handed out; a second call for the same decoration
		// replaces the earlier list.
		decorationUriLists.put(dec, list);
	}
	
	@Override
	public Decoration getDecorationForId(String id) 
	{	
		// Returns null for an id that was never reserved.
		Decoration dec = decorationIdMap.get(id);

		return dec;
	}
	
	@Override
	public String getNextUriForDecoration(Decoration dec) 
	{
		String uri = null; 
		List<String> uris = decorationUriLists.get(dec); 
		// Yields null when no list was registered for the decoration or the list is used up; with
		// [u1, u2] the calls return u1, then u2, then null.
		if (uris != null && !uris.isEmpty()) {
			uri = uris.get(0);
			// remove(Object) drops the first element equal to uri, which is index 0 here, so an
			// equal URI further down the list stays for a later call.
			uris.remove(uri);
		}
		
		return uri;
	}
	
	
	
	
	public int getReservationCount() 
	{
		return decorationIdMap.size();
	}
	
	public Integer getDecorationCount(Decoration dec) 
	{
		// A decoration that was never reserved reports 0 rather than null.
		if (decorationCountMap.containsKey(dec) ) {
			return decorationCountMap.get(dec);
		}
		else {
			return 0;
		}
	}
	
	@Override
	public int getReservedUrisCount() 
	{
		int count = 0;
		// Counts the URIs still left in every list, not the number first reserved; lists of 3 and
		// 2 with one URI already taken give 4.
		Iterator<Entry<Decoration, List<String> >> iterator = decorationUriLists.entrySet().iterator();
			while (iterator.hasNext() ) {
				Map.Entry<Decoration, List<String>> entry = iterator.next();
				count += entry.getValue().size();
			}
		return count;
	}
	
	@Override
	public Iterator<Entry<Decoration, Integer>> getDecorationCountIterator() 
	{
		// The iterator is over the live HashMap, so reserving another id while iterating ends the
		// iteration with ConcurrentModificationException.
		return decorationCountMap.entrySet().iterator();  
	}
	
	
	
	
	/**
	 * When extended metadata is present it alone decides and the other checks are skipped.
	 * Otherwise an object directly contained in a Specification is BINDING, one whose artifact
	 * format resolves to Collection is COLLECTION, and any other is TEXT.
	 */
	public static Decoration deriveDecorationFromSpecObject(final SpecObject specObj, final ReqIfImportCommonData importData) {
		Decoration decoration;

		if (specObj.getExtendedMetadata() != null) { 
			// check extended metadata
			decoration = deriveDecorationFromSpecObjectMetadata(specObj.getExtendedMetadata(), importData);
		} else if (isInModule(specObj)) {
			decoration = Decoration.BINDING;
		} else if (isCollection(specObj, importData)) {
			decoration = Decoration.COLLECTION;
		} else {
			decoration = Decoration.TEXT;
		}
		
		logger.debug(String.format("ReqIFUriDecoration: decoration '%s' will be used for object [reqif id]: %s", decoration.getDecoratingString(), specObj.getIdentifier()));
		return decoration;
	}
	
	private static boolean isInModule(final SpecObject specObj) {
		boolean isInModule = false;
		// Every edge is visited without stopping early; the result is true if any edge is an
		// OBJECT_CONTAINMENT whose other end is a Specification, and false when there are no
		// neighbours.
		for (Edge edge : specObj.getNeighbors()) {
			isInModule |= edge.getEdgeClass() == Edge.EdgeType.OBJECT_CONTAINMENT
					&& edge.getOpposite(specObj) instanceof Specification;
		}
		return isInModule;
	}
	
	private static Decoration deriveDecorationFromSpecObjectMetadata(final SpecObjectExtension metadata, final ReqIfImportCommonData importData) {
		Decoration decoration;

		// Tests run in a fixed order and the first match wins, so metadata with both a core spec
		// object ref and contained resources gives BINDING. A DOORS import whose metadata has none
		// of these fields becomes BINDING instead of TEXT.
		if (metadata.getCoreSpecObjectRef() != null) {
			decoration = Decoration.BINDING;
		} else if (metadata.getContainedResources() != null
				&& metadata.getContainedResources().size() > 0) {
			decoration = Decoration.COLLECTION;
		} else if (metadata.getDiagramRef() != null
				|| metadata.getDiagramImageRef() != null) {
			decoration = Decoration.DIAGRAM;
		} else if (metadata.getWrappedResourceID() != null) {
			decoration = Decoration.WRAPPER;
		} else if (importData.isDOORS()) {
			decoration = Decoration.BINDING;
		} else {
			decoration = Decoration.TEXT;
		}
		
		return decoration;
	}
	
	
	private static boolean isCollection(final SpecObject specObj, final ReqIfImportCommonData importData) {
		// Reads the spec object's value for the artifact format attribute definition, maps that
		// value through the import's id-to-URI map, and keeps the text after the last '#'. A URI
		// ending in "#Foo" gives "Foo"; a URI with no '#' is used whole, because lastIndexOf
		// returns -1 and substring starts at 0.
		final SpecObjectValue specObjValue = specObj.getSpecObjectValueByTypeRef(importData.getIDForUri(
				RRMType.WellKnownAttributeDefinition.ArtifactFormat.asProperty().getURI()));

		if (specObjValue != null) {
			String value = specObjValue.getValue();
			if (value != null) {
				final String artifactFormatOfSpecObj = importData.getIdToURIMapping().get(value);

				if (artifactFormatOfSpecObj != null) {
					final String format = artifactFormatOfSpecObj.substring(artifactFormatOfSpecObj.lastIndexOf("#") + 1);
					final Optional<ArtifactFormat> artifactFormat = ArtifactFormat.findArtifactFormat(format);
					// Each missing step (no value, unmapped id, unknown format) ends in false.
					if (artifactFormat.isPresent() && ArtifactFormat.Collection.equals(artifactFormat.get())) {
						return true;
					} return false;
				}
			}
		}
		return false;
	}
	

	
	private void incrementCountMap(Decoration dec) 
	{
		// The first reservation of a decoration stores 1; each later one reads, adds one and
		// writes back, so the third stores 3.
		if (!decorationCountMap.containsKey(dec) ) {
			decorationCountMap.put(dec, 1);
		}
		else {
			// safe to autobox
			Integer currentCount = decorationCountMap.get(dec);

			currentCount = currentCount + 1;
			
			decorationCountMap.put(dec, currentCount);
		}

	}

	
	// formatting constants for the debug dump
	private static final String NL = "\n";

	private static final String TAB2 = "  ";

	private static final String TAB4 = "    ";

	public String debug_dump() {
		StringBuilder sb = new StringBuilder();
		// The header number is getReservationCount, the count of distinct ids, not the sum of the
		// per-decoration counts printed below it; all sections follow HashMap order, which is not
		// stable.
		sb
				.append("Reservation:")
				.append(NL)
				.append(TAB2)
				.append("DecorationCounts [")
				.append(getReservationCount())
				.append("]")
				.append(NL);
		for (Entry<Decoration,Integer> entry : decorationCountMap.entrySet()) {
			sb.append(entry.getKey().getDecoratingString()).append(TAB2).append(entry.getValue()).append(NL);
		}
		
		sb.append(TAB2)
				.append("IDs [")
				.append(decorationIdMap.size())
				.append("]")
				.append(NL);
		for (Entry<String, Decoration> entry : decorationIdMap.entrySet()) {
			 sb.append(TAB4).append(entry.getValue().getDecoratingString()).append(TAB2).append(entry.getKey()).append(NL);
		}
		
		// The url count is the number of URIs still left, as computed by getReservedUrisCount.
		sb.append(TAB2)
			.append("Uri Lists [")
			.append(decorationUriLists.size())
			.append("] lists  [")
			.append(this.getReservedUrisCount())
			.append("] url count")
			.append(NL);

		for(Entry<Decoration, List<String>> entry : decorationUriLists.entrySet()) {
			sb.append(TAB4).append(entry.getKey().getDecoratingString()).append(NL);
			
			List<String> list = entry.getValue();
			for (String uri : list) {
				sb.append(TAB4).append(TAB4).append(TAB2).append(uri).append(NL);
			}
		}
		

		return sb.toString();
	}
	
}
