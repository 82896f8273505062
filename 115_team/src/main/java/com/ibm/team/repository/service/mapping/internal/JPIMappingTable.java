package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.jfs.app.util.jpimapping.JPIMappingException;
import com.ibm.team.jfs.app.util.jpimapping.URIPair;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.IPersistentUriPairOperations;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.URIPairOperation;
import com.ibm.team.jfs.app.util.jpimapping.algorithm.URIPairOperation.OperationAction;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The JPI mapping table in memory and the algorithm that applies URL renames to it (see
 * JPISDKMappingService, which keeps the table of the server).
 * <p>
 * A JPI (the URL a resource was first published under) maps to the URL the resource has now.
 * Mappings apply to URL prefixes: a JPI maps all URIs under it (the same text, or the text
 * followed by '/', '?' or '#'), the longest matching JPI winning. Renaming the URL
 * <code>old</code> to <code>new</code> moves every JPI whose URL lies under <code>old</code> to
 * the same place under <code>new</code> (a JPI moved back to itself is removed), and, when no JPI
 * had the URL <code>old</code>, maps the JPI of <code>old</code> to <code>new</code>. Each change
 * is reported as an operation on the stored JPI table, and the URL mappings the rename implies are
 * reported too: the renames given plus, for JPIs outside the renamed prefix, the derived pair JPI
 * to new URL.
 */
final class JPIMappingTable {

    /**
     * Insertion order fixes the order of reported operations. It also decides ties in urlToJpi:
     * when two JPIs have the same URL, the one read first wins.
     */
    private final Map<String, String> jpiToUrl = new LinkedHashMap<String, String>();

    JPIMappingTable(Map<String, String> initialMappings) {
        jpiToUrl.putAll(initialMappings);
    }

    boolean hasMappings() throws JPIMappingException {
        return !jpiToUrl.isEmpty();
    }

    /**
     * @return the URL the URI given in its JPI form has now; the URI itself when no mapping applies
     */
    String jpiToUrl(String jpi) throws JPIMappingException {
        String best = null;
        for (String candidate : jpiToUrl.keySet()) {
            if (isUnder(candidate, jpi) && (best == null || candidate.length() > best.length())) {
                best = candidate;
            }
        }
        return best == null ? jpi : jpiToUrl.get(best) + jpi.substring(best.length());
    }

    /**
     * @return the JPI form of the URI given in its current form; the URI itself when no mapping
     *         applies
     */
    String urlToJpi(String url) throws JPIMappingException {
        return urlToJpi(jpiToUrl, url);
    }

    private static String urlToJpi(Map<String, String> mappings, String url) {
        Map.Entry<String, String> best = null;
        for (Map.Entry<String, String> mapping : mappings.entrySet()) {
            // Matches on the current URLs (the values). A tie in length keeps the entry read
            // first.
            if (isUnder(mapping.getValue(), url) && (best == null || mapping.getValue().length() > best.getValue().length())) {
                best = mapping;
            }
        }
        return best == null ? url : best.getKey() + url.substring(best.getValue().length());
    }

    /**
     * Applies the rename of the URL <code>oldUrl</code> to <code>newUrl</code>.
     */
    IPersistentUriPairOperations add(String oldUrl, String newUrl) throws JPIMappingException {
        return addMappings(Collections.singletonList(new URIPair(oldUrl, newUrl)));
    }

    /**
     * Applies the renames in order. The operations are the difference between the mappings before
     * and after: one per JPI added, removed or given another URL.
     * 
     * @throws JPIMappingException when a URI is missing or no absolute URI; no rename is applied
     *             then
     */
    IPersistentUriPairOperations addMappings(List<URIPair> renames) throws JPIMappingException {
        // Every URI is checked before anything changes, so one bad pair leaves the table as it
        // was.
        for (URIPair rename : renames) {
            checkUri(rename.sourceUri);
            checkUri(rename.targetUri);
        }
        // Operations are the net difference from this snapshot. A JPI changed twice in one call
        // gives one UPDATE. A JPI added and then removed gives nothing.
        Map<String, String> before = new LinkedHashMap<String, String>(jpiToUrl);
        Set<URIPair> urlMappings = new LinkedHashSet<URIPair>();
        for (URIPair rename : renames) {
            // The given rename is reported as a non-derived pair, before any pairs it derives. It
            // is reported even when it changes nothing.
            urlMappings.add(new URIPair(rename.sourceUri, rename.targetUri, false));
            apply(rename.sourceUri, rename.targetUri, urlMappings);
        }
        List<URIPairOperation> operations = new ArrayList<URIPairOperation>();
        for (Map.Entry<String, String> old : before.entrySet()) {
            String now = jpiToUrl.get(old.getKey());
            if (now == null) {
                operations.add(new URIPairOperation(OperationAction.REMOVE, old.getKey(), old.getValue()));
            } else if (!now.equals(old.getValue())) {
                operations.add(new URIPairOperation(OperationAction.UPDATE, old.getKey(), now));
            }
        }
        for (Map.Entry<String, String> now : jpiToUrl.entrySet()) {
            if (!before.containsKey(now.getKey())) {
                operations.add(new URIPairOperation(OperationAction.ADD, now.getKey(), now.getValue()));
            }
        }
        return new Operations(operations, new ArrayList<URIPair>(urlMappings));
    }

    private void apply(String oldUrl, String newUrl, Set<URIPair> urlMappings) {
        // A rename to the same URL changes no mapping.
        if (oldUrl.equals(newUrl)) {
            return;
        }
        // The loop changes jpiToUrl, so it walks a copy. The JPI lookup below also needs the
        // mappings as they were before this rename.
        Map<String, String> snapshot = new LinkedHashMap<String, String>(jpiToUrl);
        boolean oldIsCurrentUrl = false;
        for (Map.Entry<String, String> mapping : snapshot.entrySet()) {
            String jpi = mapping.getKey();
            String url = mapping.getValue();
            if (!isUnder(oldUrl, url)) {
                continue;
            }
            oldIsCurrentUrl |= url.equals(oldUrl);
            String moved = newUrl + url.substring(oldUrl.length());
            if (moved.equals(jpi)) {
                jpiToUrl.remove(jpi);
            } else {
                jpiToUrl.put(jpi, moved);
            }
            // JPIs under the old URL are already covered by the given rename pair. Only JPIs
            // outside it get a derived pair.
            if (!isUnder(oldUrl, jpi)) {
                urlMappings.add(new URIPair(jpi, moved, true));
            }
        }
        // Some JPI had exactly the old URL and has been moved, so nothing more is needed.
        if (oldIsCurrentUrl) {
            return;
        }
        String jpi = snapshot.containsKey(oldUrl) ? oldUrl : urlToJpi(snapshot, oldUrl);
        jpiToUrl.put(jpi, newUrl);
        if (!jpi.equals(oldUrl)) {
            urlMappings.add(new URIPair(jpi, newUrl, true));
        }
    }

    /** Forgets all mappings. */
    void clear() throws JPIMappingException {
        jpiToUrl.clear();
    }

    /**
     * @return the mappings, JPI to URL
     */
    List<URIPair> getAllInternalMappings() throws JPIMappingException {
        List<URIPair> mappings = new ArrayList<URIPair>(jpiToUrl.size());
        for (Map.Entry<String, String> mapping : jpiToUrl.entrySet()) {
            mappings.add(new URIPair(mapping.getKey(), mapping.getValue()));
        }
        return mappings;
    }

    /** Whether the URI lies under the prefix: the same text, or the text followed by '/', '?' or '#'. */
    static boolean isUnder(String prefix, String uri) {
        if (!uri.startsWith(prefix)) {
            return false;
        }
        // A prefix ending in '/' already ends at a boundary, so any continuation counts.
        if (uri.length() == prefix.length() || prefix.endsWith("/")) { //$NON-NLS-1$
            return true;
        }
        char next = uri.charAt(prefix.length());
        return next == '/' || next == '?' || next == '#';
    }

    private static void checkUri(String uri) throws JPIMappingException {
        if (uri == null) {
            throw new JPIMappingException("A URI of a mapping is missing"); //$NON-NLS-1$
        }
        try {
            URI parsed = new URI(uri);
            // Requires both a scheme and an authority. "urn:x" and "/rel" are rejected.
            if (!parsed.isAbsolute() || parsed.getRawAuthority() == null) {
                throw new JPIMappingException("Not an absolute URI: " + uri); //$NON-NLS-1$
            }
        } catch (URISyntaxException e) {
            throw new JPIMappingException("Not a URI: " + uri, e); //$NON-NLS-1$
        }
    }

    private static final class Operations implements IPersistentUriPairOperations {
        private final List<URIPairOperation> operations;
        private final List<URIPair> urlMappings;

        Operations(List<URIPairOperation> operations, List<URIPair> urlMappings) {
            // Both lists are built by addMappings and held nowhere else, so the result cannot
            // change afterwards.
            this.operations = Collections.unmodifiableList(operations);
            this.urlMappings = Collections.unmodifiableList(urlMappings);
        }

        public List<URIPairOperation> getJpiTableOperations() {
            return operations;
        }

        public List<URIPair> getUrlMappings() {
            return urlMappings;
        }
    }
}
