/*
 * Fetches the links derived for a view's artifacts and groups them by artifact URI, filtered by
 * which link types the view permits. shouldAddDerivedLinks gates the work: OSLC execution requests
 * never get derived links. retrieveDerivedLinks asks the subclass for a PermittedDerivedTypes,
 * which holds the artifact URIs and the allowed types. It queries ILinkQueryUtil with those URIs,
 * splits the returned links per URI, then filters each group by type and direction. The context,
 * type model and property classification set in the constructor are shared by all these steps and
 * by subclasses, which use the binding helpers to turn links into result rows.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.grid.derived;

import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.ClientLinkList;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.views.OslcViewExecutionRequest;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.IViewExecutionTypeModel;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.PropertyClassification;
import com.ibm.rdm.fronting.server.rrs.views.execution.types.ViewExecutionTypeModel;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DerivedLinkRetrieval implements IDerivedLinkRetrieval {

	protected GenContext context;
	protected IViewExecutionTypeModel typeModel;
	protected PropertyClassification propertyClassification;
	
	/**
	 * Each instance builds its own type model and classification from that model; the context
	 * supplies the REST parameters and is passed to every type-model lookup.
	 */
	public DerivedLinkRetrieval(GenContext context) {
		this.typeModel = new ViewExecutionTypeModel();
		this.propertyClassification = new PropertyClassification(typeModel);
		this.context = context;
	}

	/**
	 * True only when the request is not an OSLC execution request and the view asks for derived
	 * links.
	 */
	public boolean shouldAddDerivedLinks(View view) {
		boolean isOslcRequest = OslcViewExecutionRequest.isOslcExecutionRequest(context.getHttpContext().getRestParams());
		boolean requestingDerivedLinks = isRequestingDerivedLinks(view);
		if(isOslcRequest || !requestingDerivedLinks) {
			return false;
		} else {
			return true;
		}
	}
	
	public Map<String, ClientLinkList> retrieveDerivedLinks(View view) {
		PermittedDerivedTypes permitted = getPermittedDerivedTypes(view);
		return retrieveDerivedLinks(permitted);
	}
	
	protected abstract PermittedDerivedTypes getPermittedDerivedTypes(View view);

	/**
	 * With no URIs the link service is not called and the result is an empty map. An RRSException
	 * is rethrown as is; any other exception is wrapped in a RuntimeException.
	 */
	protected Map<String, ClientLinkList> retrieveDerivedLinks(PermittedDerivedTypes permitted) {
		try {
			String[] uris = permitted.getUris().toArray(new String[0]);
			ClientLinkList clientLinks;
			if(uris.length > 0) {
				List<String> allLinkTypes = null;
				ILinkQueryUtil util = (ILinkQueryUtil) ServiceManager.getService(this, ILinkQueryUtil.class);
				RestParams restParams = context.getHttpContext().getRestParams();
				if(permitted instanceof TypeListPermitted) {
					allLinkTypes = new ArrayList<String>();
					String linkType;
					for(String lt : ((TypeListPermitted) permitted).getTypes()) {
						linkType = lt;
						// Example: "T#out" is skipped, "T#in" is queried as "T", and a plain "T"
						// or a null entry is added unchanged; direction is checked later in
						// filterClientLinks.
						if(linkType != null && (linkType.endsWith("#out") || linkType.endsWith("#in"))) {
							if(linkType.endsWith("#out")) {//don't add these types
								continue;
							}
							linkType = linkType.substring(0, linkType.lastIndexOf("#"));//#in types are added without the direction suffix
						}
						allLinkTypes.add(linkType);
					}
				} else {
					// AllTypesPermitted and NoTypesPermitted both query every link type to
					// discover for the configuration; for NoTypesPermitted the filter then empties
					// each list.
					allLinkTypes = DiscoveredLinksUtil.getLinkTypesToDiscover(restParams.getConfigurationUri());
				}
				clientLinks = util.getDerivedLinksAsList(uris, restParams, false, allLinkTypes);
			} else {
				clientLinks = new ClientLinkList();
			}
			Map<String, ClientLinkList> linkMap = toClientLinkMap(uris, clientLinks);
			linkMap = filterClientLinks(linkMap, permitted);//drop links whose type isn't permitted
			return linkMap;
		} catch (RRSException e) {
			throw e;
		} catch (Exception e) { 
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The max-links flag is copied onto the filtered list because filtering with a type list
	 * builds new lists, so a truncated query result stays marked even after links are removed.
	 */
	private Map<String, ClientLinkList> filterClientLinks(Map<String, ClientLinkList> clientLinks, PermittedDerivedTypes permitted) {
		Map<String, ClientLinkList> filteredMap = new HashMap<String, ClientLinkList>();
		for(Map.Entry<String, ClientLinkList> uriEntry : clientLinks.entrySet()) {
			ClientLinkList filtered = filterClientLinks(uriEntry.getKey(), uriEntry.getValue(), permitted);
			if(uriEntry.getValue().isMaxLinksResults()) {
				filtered.setMaxLinksResults(true);
			}
			filteredMap.put(uriEntry.getKey(), filtered);
		}
		return filteredMap;
	}

	/**
	 * For a type list, the permitted set holds each listed type plus its most well-known type. A
	 * link is "out" when this URI is among its sources, else "in". Its type is mapped to the most
	 * well-known type; if the lookup gives null or the same type, the server's well-known URL is
	 * used instead. Example: permitted "T#in"; a link of type T that targets the URI matches
	 * "T#in" and is kept, but one whose source is the URI looks for "T#out" and is dropped.
	 */
	private ClientLinkList filterClientLinks(String uri, ClientLinkList clientLinks, PermittedDerivedTypes permitted) {
		if(permitted instanceof NoTypesPermitted) { 
			return new ClientLinkList();
		} else if(permitted instanceof AllTypesPermitted) {
			return clientLinks;
		} else {
			Set<String> permittedLinks = new HashSet<String>();
			for(String permittedLinkType : ((TypeListPermitted) permitted).getTypes()) {
				permittedLinks.add(permittedLinkType);
				String wkt = typeModel.getMostWellKnownType(context, permittedLinkType);
				permittedLinks.add(wkt);
			}
			ClientLinkList filtered = new ClientLinkList();
			if(clientLinks != null) {
				String linkType;
				String dir;
				for(ClientLink clientLink : clientLinks) {
					linkType = clientLink.getLinkTypeUrl();
					if(clientLink.getSourceURLs().contains(uri)) {
						dir = "out";
					} else {
						dir = "in";
					}
					String mostWellKnownLinkType = typeModel.getMostWellKnownType(context, linkType);
					if(mostWellKnownLinkType == null || linkType.equals(mostWellKnownLinkType)) {//no other well-known type found, so use the one the server calculated
						mostWellKnownLinkType = clientLink.getLinkTypeWellKnownUrl();
					}
					if(permittedLinks.contains(mostWellKnownLinkType) || permittedLinks.contains(mostWellKnownLinkType + "#" + dir)) {
						filtered.add(clientLink);
					}
				}
			}
			return filtered;
		}
	}

	/**
	 * A link is listed under every selected URI it touches as source or target, so a link between
	 * two selected URIs appears twice. URIs with no links get no entry, and each new list inherits
	 * the whole query's max-links flag.
	 */
	private static Map<String, ClientLinkList> toClientLinkMap(String[] selObjects, ClientLinkList clientLinks) {
		Map<String, ClientLinkList> map = new HashMap<String, ClientLinkList>();
		if(clientLinks != null) {
			for(String selObject : selObjects) {
				for(ClientLink clientLink : clientLinks) {
					if(clientLink.getSourceURLs().contains(selObject) || clientLink.getTargetURLs().contains(selObject)) {
						ClientLinkList links = map.get(selObject);
						if(links == null) {
							links = new ClientLinkList();
							if(clientLinks.isMaxLinksResults()) {
								links.setMaxLinksResults(true);
							}
							map.put(selObject, links);
						}
						links.add(clientLink);
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * Holds the artifact URIs to query. getUris returns a new empty list when none were set, so
	 * callers never see null. The varargs setter wraps the array in a fixed-size list.
	 */
	abstract class PermittedDerivedTypes {
		private List<String> uris;
		public List<String> getUris() {
			if(uris == null) {
				return Lists.newArrayList();
			}
			return uris;
		}
		public void setUris(List<String> uris) {
			this.uris = uris;
		}
		public void setUris(String... uris) {
			this.uris = Arrays.asList(uris);
		}
		
		public abstract boolean permitted();
			
		public String toString() {
			StringBuilder sb = new StringBuilder();
			if (uris != null) {
				sb.append("uris=["); //$NON-NLS-1$
				int i=0;
				for (String u:uris) {
					if (i++ > 0) sb.append(", "); //$NON-NLS-1$
					sb.append(u); 
				}
				sb.append("]");			 //$NON-NLS-1$
			}
			return sb.toString();
		}			
	}
	
	/**
	 * Lets every link through: the filter returns each URI's list unchanged.
	 */
	class AllTypesPermitted extends PermittedDerivedTypes {
		@Override
		public boolean permitted() {
			return true;
		}
		public String toString() {
			return new StringBuilder("AllTypesPermitted ").append(super.toString()).toString();
		}
	}
	
	/**
	 * Types may carry a "#in" or "#out" suffix to limit a type to one direction. permitted() is
	 * true only for a non-empty list.
	 */
	class TypeListPermitted extends PermittedDerivedTypes {
		private final List<String> types;
		
		/**
		 * Copies the collection so later changes to the caller's collection do not reach this
		 * list.
		 */
		public TypeListPermitted(Collection<String> types) {
			this.types = new ArrayList<String>(types);
		}
		
		public TypeListPermitted(String...types) {
			this.types = Arrays.asList(types);
		}

		public List<String> getTypes() {
			return types;
		}

		@Override
		public boolean permitted() {
			if(types.size() > 0 ) {
				return true;
			}
			return false;
		}
		
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("TypeListPermitted ");
			if (types != null) {
				sb.append("types=["); //$NON-NLS-1$
				int i=0;
				for (String t:types) {
					if (i++ > 0) sb.append(", "); //$NON-NLS-1$
					sb.append(t); 
				}
				sb.append("]");			 //$NON-NLS-1$
			}
			sb.append(" ").append(super.toString());//$NON-NLS-1$
			return sb.toString();
		}			
	}
	
	/**
	 * The filter replaces each URI's list with an empty one.
	 */
	class NoTypesPermitted extends PermittedDerivedTypes {
		@Override
		public boolean permitted() {
			return false;
		}
		public String toString() {
			return new StringBuilder("NoTypesPermitted ").append(super.toString()).toString();
		}
	}
	
	/**
	 * Puts the binding under its name in the result, replacing any binding already stored under
	 * that name.
	 */
	protected void createUriBinding(Result result, String name, String uri) {
		Binding binding = new Binding();
		binding.setName(name);
		binding.setBindingType(Binding.BINDING_TYPE.URI);
		binding.setUri(uri);
		result.getBindingsMap().put(name, binding);
	}
	
	/**
	 * The literal keeps the given datatype URI, for example an xsd:string or xsd:dateTime URI.
	 */
	protected void createLiteralBinding(Result result, String name, String value, String dataType) {
		Binding binding = new Binding();
		binding.setName(name);
		binding.setBindingType(Binding.BINDING_TYPE.LITERAL);
		Literal literal = new Literal();
		literal.setContent(value);
		literal.setDatatype(dataType);
		binding.setLiteral(literal);
		result.getBindingsMap().put(name, binding);
	}
}
