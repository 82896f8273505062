package com.ibm.team.links.common.service;

import java.net.URI;
import java.util.Map;

import org.eclipse.core.runtime.MultiStatus;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Service that answers link queries from the link index provider (LDX), corrected by a cache of
 * recent link events, and keeps the provider registered and signalled.
 */
public interface ILinkIndexService {

    /** A link: source URL, link type and target URL. */
    public static class LinkTriple {
        /**
         * Plain public fields with no checks. A triple built with the no-argument constructor has
         * all three null.
         */
        public String sourceURL;
        public String linkType;
        public String targetURL;

        public LinkTriple() {
        }

        public LinkTriple(String sourceURL, String linkType, String targetURL) {
            this.sourceURL = sourceURL;
            this.linkType = linkType;
            this.targetURL = targetURL;
        }
    }

    /** The links a query found. */
    public static class LinkQueryResults {
        /**
         * One triple per link found. The same shape carries the cached events from debugGetCache.
         */
        public LinkTriple[] links;
    }

    /** A link created or deleted in a global configuration, reported before the index has it. */
    public static class LinkUpdateEvent {

        /**
         * Whether the event adds the link to query answers or removes it from them until the index
         * catches up.
         */
        public enum EventType {
            LINK_CREATED, LINK_DELETED
        }

        public String sourceURL;
        public String linkType;
        public String targetURL;
        /**
         * The global configuration the event applies to. It is matched against the gcURL a query
         * names.
         */
        public String gcURL;
        public EventType eventType;
    }

    /**
     * @return the links of the given types (all types when empty) to the given targets in the
     *         global configuration
     */
    LinkQueryResults queryForLinks(String[] targetURLs, String gcURL, String[] linkTypes) throws TeamRepositoryException;

    /** Tells the link index provider that this server's TRS feed changed; returns its answer. */
    String signalLinkIndexProvider() throws TeamRepositoryException;

    /** Tells the link index provider that the given TRS feed changed; returns its answer. */
    String signalLinkIndexProvider2(URI trsFeedURI) throws TeamRepositoryException;

    /** Registers the configuration-aware TRS feeds with the link index provider; 0 when done. */
    int registerAllConfigAwareTrsFeeds() throws TeamRepositoryException;

    /** Caches the events until the index reflects them. */
    void cacheLinkUpdateEvents(LinkUpdateEvent[] events);

    /** @return the cached link events, as links */
    LinkQueryResults debugGetCache();

    /** Empties the cache of link events. */
    void debugFlushCache();

    MultiStatus getStatus();

    Map<String,Object> getSettings() throws TeamRepositoryException;

    /**
     * The feed that signalLinkIndexProvider() reports as this server's.
     */
    URI getLocalTrsFeedUri() throws TeamRepositoryException;

    void setLocalTrsFeedUri(URI uri) throws TeamRepositoryException;

    /**
     * Where registrations and signals are sent.
     */
    URI getLinkIndexProviderUri() throws TeamRepositoryException;

    void setLinkIndexProviderUri(URI uri) throws TeamRepositoryException;
}
