/*
 * Declares the link-query operations: counting and listing the links of a resource, reading
 * derived links for one or several URLs, resolving a link's label, and updating the link cache.
 * Overloads of getLinks and getDerivedLinks add optional choices for a predicate filter,
 * well-known link types, discovered links and hiding exceptions. The array overloads take the URLs
 * one by one, while the string overloads take them in a single comma-separated string.
 */
package com.ibm.rdm.fronting.server.core.links;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.link.ClientLinkList;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.http.RestParams;

import java.util.Collection;
import java.util.List;

public interface ILinkQueryUtil
{

    int countLinks(CoreParams coreParams, String sourceOrTarget);

    List<ClientLink> getLinks(CoreParams context, String resourceUrl);

    List<ClientLink> getLinks(CoreParams params, String resourceUrl, String predicate, boolean includeWellKnown);

    List<ClientLink> getLinks(CoreParams params, String resourceUrl, String predicate, boolean includeWellKnown, boolean includeDiscovered);

    List<ClientLink> getDerivedLinks(String resourceUrl, CoreParams context, List<String> linkTypes);

    String getLabel(CoreParams context, String resourceUrl, Resource linkResource);

    ClientLinkList getDerivedLinks(String resourceUrls, CoreParams context, boolean hideException, Collection<String> linkTypes);

    List<ClientLink> getDerivedLinks(String[] resourceUrls, CoreParams context, boolean hideException, List<String> linkTypes);

    ClientLinkList getDerivedLinksAsList(String[] resourceUrls, CoreParams context, boolean hideException, List<String> linkTypes);

    void updateLinkCache(RestParams context, String sourceURL, String targetURL, String typeURL, String action);

}
