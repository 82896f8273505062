/*
 * Builds the link section of a compact resource view for the resource named by the request URI.
 * load asks the link query service for the total link count, then fetches the links in the
 * request's baseline and groups them by a label read from each link's type model, chosen by which
 * side of the link the resource is on. For each label it resolves the resources at the other end
 * into compact infos, keeping at most MAX_LINKS_TO_DISPLAY_FOR_EACH_TYPE non-external ones, sorted
 * by id. The loader keeps no state between calls.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.compact.internal.info.CompactResourceInfoProvider;
import com.ibm.rdm.fronting.server.compact.internal.info.ExternalCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.LinkDetails;
import com.ibm.rdm.fronting.server.compact.internal.info.LinkList;
import com.ibm.rdm.fronting.server.compact.internal.info.LinkSummary;
import com.ibm.rdm.fronting.server.compact.internal.info.LinkTypeInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.util.Formatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class LinkDataLoader extends DataLoader<LinkDetails> {

	/**
	 * Caps only the infos kept in each LinkList; the list's count still includes every other-end
	 * resource, so 20 internal targets give 15 infos and a count of 20.
	 */
	public static final int MAX_LINKS_TO_DISPLAY_FOR_EACH_TYPE = 15;
	
	/**
	 * comparator used to sort compact resource infos in the link list by its Id/Uri
	 */
	class LinkComparator implements Comparator<ICompactResourceInfo> {

		/**
		 * Uses the URI when an id is null; getLinkList only adds infos with a non-null id, so in
		 * this class the id is what gets compared.
		 */
		public int compare(ICompactResourceInfo i1, ICompactResourceInfo i2) {

			try {
				String id1 = i1.getId();
				if (id1 == null) {
					id1 = i1.getUri();
				}
				String id2 = i2.getId();
				if (id2 == null) {
					id2 = i2.getUri();
				}
			
				//If both are numbers then they should order themselves numerically so 
				//that 2 < 16 like we would expect
				try {
					
					// If either id fails to parse, the pair is compared as strings, so "7" and
					// "abc" use string order while "2" and "16" give 2 < 16 rather than the string
					// order that puts "16" first.
					Long idL1 = Long.parseLong(id1);
					Long idL2 = Long.parseLong(id2);
					return idL1.compareTo(idL2);
				} catch (NumberFormatException e) {
					//do nothing, must not be integers
				}
				return id1.compareTo(id2);
				
			} catch (Exception e) {
				// Comparator.compare cannot throw checked exceptions, so anything unexpected is
				// rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Each call makes a new loader; the constructor does not keep the resource it is given.
	 */
	public static LinkDataLoader getInstance(ICompactResourceInfo forResource) {
		return new LinkDataLoader(forResource);
	}
	
	private LinkDataLoader(ICompactResourceInfo forResource) {
	}

	@Override
	public LinkDetails load(IInternalHttpServiceExecutionContext context) throws Exception {
		// Both the count and the summaries are keyed by the request URI, not by the resource
		// passed to getInstance.
		String resourceURI = CompactRenderer.getBaseRequestURI(context);
		LinkDetails linkDetails = new LinkDetails();
		// The count comes from a separate countLinks query, so links dropped later by grouping are
		// still counted here.
		linkDetails.setCount(getCount(context, resourceURI));
		linkDetails.setLinkSummaries(getLinkSummaries(context, resourceURI));
		return linkDetails;
	}

	private int getCount( IInternalHttpServiceExecutionContext context, String resourceURI) throws Exception {
		ILinkQueryUtil linkQueryUtil = context.getService(ILinkQueryUtil.class);
		String baseline = CompactRenderer.getBaseline(context);
		return linkQueryUtil.countLinks(context, resourceURI, baseline);
	}

	private List<LinkSummary> getLinkSummaries(IInternalHttpServiceExecutionContext context, String resourceURI) throws Exception {
		List<ClientLink> links = getLinks(context, resourceURI);
		Map<String, List<ClientLink>> linksByLabel = groupLinksByLabel(context, resourceURI, links);
		List<LinkSummary> summaries = new ArrayList<LinkSummary>();
		// Summary order follows HashMap iteration, so summaries come out in no defined order.
		for (String label:linksByLabel.keySet()) {
			List<ClientLink> linksForType = linksByLabel.get(label);
			summaries.add(getLinkSummary(context, resourceURI, label, linksForType));
		}
		return summaries;
	}

	/**
	 * Links whose type model is null are left out of every group. When the type lacks the
	 * direction's label property the label is null, and HashMap allows a null key, so those links
	 * share one null-labelled group.
	 */
	private Map<String, List<ClientLink>> groupLinksByLabel( IInternalHttpServiceExecutionContext context, String resourceURI, List<ClientLink> links) throws Exception {
		Map<String, List<ClientLink>> map = new HashMap<String, List<ClientLink>>();
		for (ClientLink link:links) {
			String linkType = link.getLinkTypeUrl();
			Model linkTypeModel = loadAttributeType(context, linkType);
			if (linkTypeModel != null) {
				Resource linkTypeResource = linkTypeModel.getResource(linkType);
				String label = getLinkLabel(resourceURI, link, linkTypeResource);
				List<ClientLink> linksByLabel = map.get(label);
				if (linksByLabel == null) {
					linksByLabel = new ArrayList<ClientLink>();
					map.put(label, linksByLabel);
				}
				linksByLabel.add(link);
			}
		}
		return map;
	}

	/**
	 * The list is never empty, because a group is only created when a link is added to it.
	 */
	private LinkSummary getLinkSummary( IInternalHttpServiceExecutionContext context, String resourceURI, String label, List<ClientLink> links ) throws Exception {
		LinkSummary summary = new LinkSummary();
		summary.setLinkLabel(label);
											
		
		// Links in one group share a label but may have different types; only the first link's
		// type is reported.
		summary.setLinkType(links.get(0).getLinkTypeUrl());
		summary.setIconUrl(LinkTypeInfo.getLinkTypeIcon(label));
		LinkList linkList = getLinkList(context, resourceURI, links);
		summary.setLinkList(linkList);
		return summary;
	}

	/**
	 * A link where the resource is both source and target contributes both lists. Duplicate URIs
	 * are kept in allLinks and each copy is counted. A later link overwrites the label stored for
	 * the same URI. Hashtable rejects null values, which is why null labels are skipped.
	 */
	private LinkList getLinkList(IInternalHttpServiceExecutionContext context, String resourceURI, List<ClientLink> links) throws Exception {
		int count = 0;
		List<ICompactResourceInfo> infos = new ArrayList<ICompactResourceInfo>();
		Map<String, String> allLinksMap = new Hashtable<String, String>();
		List<String> allLinks = new ArrayList<String>();
		
		for (ClientLink link:links) {
			// collect the resources at the other end of each link
			List<String> sources = link.getSourceURLs();
			List<String> targets = link.getTargetURLs();
			if (sources.contains(resourceURI)) {
				allLinks.addAll(targets);
				for (String target : targets) {
					if (link.getLabel() != null) {
						allLinksMap.put(target, link.getLabel());
					}
				}
			}
			if (targets.contains(resourceURI)) {
				allLinks.addAll(sources);
				for (String source : sources) {
					if (link.getLabel() != null) {
						allLinksMap.put(source, link.getLabel());
					}	
				}
			}
		}
		// Resolves every collected URI in one batch lookup.
		Map<String, ICompactResourceInfo> allCompactResourceInfos = CompactResourceInfoProvider.getCompactInfos(true, false, context, allLinks);
		for(String resource : allLinks) {
			ICompactResourceInfo info = allCompactResourceInfos.get(resource);
			boolean externalLink = false;
			if (info instanceof ExternalCompactInfo) {
				externalLink = true;
			}
			// The cap is checked in link order before sorting, so the kept infos are the first 15
			// found, not the 15 lowest ids. External infos are never kept, but they are still
			// counted.
			if (!externalLink && infos.size()<MAX_LINKS_TO_DISPLAY_FOR_EACH_TYPE) {
				if (info.getId() != null) { 
					info.setLinkLabel(allLinksMap.get(resource));
					infos.add(info);
				 }
			}
			count++;
		}
		
		// Sorting happens only after the cap has been applied.
		Collections.sort(infos, new LinkComparator());
		LinkList linkList = new LinkList();
		linkList.setCount(count);
		linkList.setLinks(infos);
		return linkList;
	}

	/**
	 * For a link that has the resource on both ends, the source check wins and the
	 * subject-to-object label is used.
	 */
	private String getLinkLabel(String resourceURI, ClientLink link, Resource linkTypeResource ) {
		//get the link label from the link type resource
		String label;
		if (link.getSourceURLs().contains(resourceURI)) {
			label = getSubjectToObjectLabel(linkTypeResource);
		} else {
			label = getObjectToSubjectLabel(linkTypeResource);
		}
		return label;
	}

	/**
	 * Returns null when the link type has no such label; otherwise the literal passed through
	 * Formatter.removeLanguage.
	 */
	private String getSubjectToObjectLabel( Resource linkTypeResource ) {
		if (linkTypeResource.hasProperty(RRS30.subjectToObjectLabel)) {
			return Formatter.removeLanguage(linkTypeResource.getProperty(RRS30.subjectToObjectLabel).getLiteral().toString());
		}
		return null;
	}

	private String getObjectToSubjectLabel( Resource linkTypeResource ) {
		if (linkTypeResource.hasProperty(RRS30.objectToSubjectLabel)) {
			return Formatter.removeLanguage(linkTypeResource.getProperty(RRS30.objectToSubjectLabel).getLiteral().toString());
		}
		return null;
	}
	
	private List<ClientLink> getLinks( IInternalHttpServiceExecutionContext context, String resourceURI) throws Exception {
		ILinkQueryUtil linkQueryUtil = context.getService(ILinkQueryUtil.class);
		String baseline = CompactRenderer.getBaseline(context);
		return linkQueryUtil.getLinks(context, resourceURI, baseline);
	}

}
