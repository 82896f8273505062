package com.ibm.team.repository.common;

import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.Content;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The location (URL) of a resource of a repository: an item, an item state, an item by its name
 * or path, a collection of items, content, or a virtual resource.
 * <p>
 * A location is the repository's URL followed by <code>resource/</code> and the relative form:
 * <ul>
 * <li><code>itemOid/&lt;type&gt;/&lt;item id&gt;[/&lt;state id&gt;][/&lt;property path&gt;]</code> - an item
 * (its current state) or one state of it;</li>
 * <li><code>itemName/&lt;type&gt;/&lt;name&gt;[/&lt;property path&gt;]</code> - the item of that named
 * identifier (e.g. the user id of a contributor, the number of a work item);</li>
 * <li><code>itemPath/&lt;type&gt;/&lt;segment&gt;/...</code> - the item found along the path;</li>
 * <li><code>itemCol/&lt;type&gt;</code> - the items of a type;</li>
 * <li><code>content/&lt;content id&gt;</code>, <code>contentCol</code> - content;</li>
 * <li><code>virtual/&lt;segment&gt;/...</code>, <code>virtualCol/&lt;segment&gt;/...</code> - resources
 * that are not items, served by the service the first segment names.</li>
 * </ul>
 * The type is written as its namespace URI, '.', its name (<code>com.ibm.team.repository.Contributor</code>).
 * A query string may follow. A location without repository URL is relative: its text is the
 * relative form.
 */
public class Location {

    /**
     * The trailing '/' lets toAbsoluteUri join repoUri, RESOURCE and the relative form without
     * adding separators.
     */
    private static final String RESOURCE = "resource/"; //$NON-NLS-1$
    private static final String ITEM_OID = "itemOid"; //$NON-NLS-1$
    private static final String ITEM_NAME = "itemName"; //$NON-NLS-1$
    private static final String ITEM_PATH = "itemPath"; //$NON-NLS-1$
    private static final String ITEM_COL = "itemCol"; //$NON-NLS-1$
    private static final String CONTENT = "content"; //$NON-NLS-1$
    private static final String CONTENT_COL = "contentCol"; //$NON-NLS-1$
    private static final String VIRTUAL = "virtual"; //$NON-NLS-1$
    private static final String VIRTUAL_COL = "virtualCol"; //$NON-NLS-1$
    private static final String EMPTY = ""; //$NON-NLS-1$

    /**
     * The kind decides which fields are set. ITEM uses itemId and stateId, CONTENT keeps the
     * content id in itemId, NAMED uses name, and PATH and the virtual kinds use segments.
     */
    private enum Kind {
        ITEM, NAMED, PATH, ITEM_COLLECTION, CONTENT, CONTENT_COLLECTION, VIRTUAL, VIRTUAL_COLLECTION
    }

    /**
     * Null for a relative location; otherwise it always ends in '/'.
     */
    private final String repoUri;
    private final Kind kind;
    private final IItemType itemType;
    private final UUID itemId;
    private final UUID stateId;
    private final String name;
    private final List<String> segments;
    private final String propertyPath;
    private final String queryString;
    private final String serviceName;

    private Location(String repoUri, Kind kind, IItemType itemType, UUID itemId, UUID stateId, String name, List<String> segments,
            String propertyPath, String queryString, String serviceName) {
        this.repoUri = normalizeRepoUri(repoUri);
        this.kind = kind;
        this.itemType = itemType;
        this.itemId = itemId;
        this.stateId = stateId;
        this.name = name;
        // The segments are copied into an unmodifiable list. Arrays.asList is a view of the
        // caller's array, so later writes to that array do not reach this location.
        this.segments = segments == null ? Collections.<String> emptyList() : Collections.unmodifiableList(new ArrayList<String>(segments));
        // Outer slashes are trimmed so that relativeText's split gives no empty first or last
        // segment: "/a/b/" becomes "a/b".
        this.propertyPath = propertyPath == null ? EMPTY : trimSlashes(propertyPath);
        this.queryString = queryString == null ? EMPTY : queryString;
        this.serviceName = serviceName;
    }

    private static String normalizeRepoUri(String repoUri) {
        if (repoUri == null || repoUri.length() == 0) {
            return null;
        }
        return repoUri.endsWith("/") ? repoUri : repoUri + '/'; //$NON-NLS-1$
    }

    /**
     * All leading and trailing slashes are removed: "//x/" gives "x", and "///" gives "".
     */
    private static String trimSlashes(String path) {
        String result = path;
        while (result.startsWith("/")) { //$NON-NLS-1$
            result = result.substring(1);
        }
        while (result.endsWith("/")) { //$NON-NLS-1$
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    // ---------------------------------------------------------------------------------------------
    // factories

    /**
     * The location of the item (its current state).
     * 
     * @param repoUri the repository URL, or null for a relative location
     */
    public static Location itemLocation(IItemHandle item, String repoUri) {
        return itemLocation(item, repoUri, null, null);
    }

    public static Location itemLocation(IItemHandle item, String repoUri, String queryString, String propertyPath) {
        // The state id is left null even if the handle has one, so the location names the current
        // state.
        return new Location(repoUri, Kind.ITEM, item.getItemType(), item.getItemId(), null, null, null, propertyPath, queryString, null);
    }

    /**
     * The location of the state the handle names.
     */
    public static Location stateLocation(IItemHandle state, String repoUri) {
        return stateLocation(state, repoUri, null, null);
    }

    public static Location stateLocation(IItemHandle state, String repoUri, String queryString, String propertyPath) {
        return new Location(repoUri, Kind.ITEM, state.getItemType(), state.getItemId(), state.getStateId(), null, null, propertyPath, queryString, null);
    }

    /**
     * The location of the item by its named identifier.
     * 
     * @throws IllegalArgumentException if items of its type have no named identifier
     */
    public static Location namedLocation(IItem item, String repoUri) {
        return namedLocation(item, repoUri, null, null);
    }

    public static Location namedLocation(IItem item, String repoUri, String queryString, String propertyPath) {
        // The name is read once, here. A later change to the item's identifier does not change
        // this location.
        return new Location(repoUri, Kind.NAMED, item.getItemType(), null, null, namedIdentifier(item), null, propertyPath, queryString, null);
    }

    private static String namedIdentifier(IItem item) {
        if (!LocationUtil.hasNamedIdentifier(item)) {
            throw new IllegalArgumentException("Items of type " + ItemUtil.typeToName(item.getItemType()) + " have no named identifier"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        EObject object = (EObject) item;
        // A missing feature is treated like a null value, and both throw.
        EStructuralFeature feature = object.eClass().getEStructuralFeature(((ItemType) item.getItemType()).idPropertyName());
        Object value = feature == null ? null : object.eGet(feature);
        if (value == null) {
            throw new IllegalArgumentException("The item has no named identifier"); //$NON-NLS-1$
        }
        return String.valueOf(value);
    }

    /**
     * The location of the item found along the path of names.
     */
    public static Location pathLocation(IItemType itemType, String repoUri, String[] path) {
        // Arrays.asList throws on a null path. A path location never has a query string or
        // property path.
        return new Location(repoUri, Kind.PATH, itemType, null, null, null, Arrays.asList(path), null, null, null);
    }

    /**
     * The location of the items of a type.
     */
    public static Location collectionLocation(IItemType itemType, String repoUri, String queryString, String propertyPath) {
        return new Location(repoUri, Kind.ITEM_COLLECTION, itemType, null, null, null, null, propertyPath, queryString, null);
    }

    public static Location contentLocation(IContent content, String repoUri) {
        // The content id goes into itemId; relativeText and getContent read it from there.
        return new Location(repoUri, Kind.CONTENT, null, content.getContentId(), null, null, null, null, null, null);
    }

    /**
     * The location of a virtual resource: the path's first segment names the service that has it.
     */
    public static Location virtualLocation(String repoUri, String[] path) {
        return virtualLocation(repoUri, path, null, null);
    }

    public static Location virtualLocation(String repoUri, String[] path, String queryString, String propertyPath) {
        return new Location(repoUri, Kind.VIRTUAL, null, null, null, null, Arrays.asList(path), propertyPath, queryString, null);
    }

    /**
     * The location a URI names: an absolute URL (the repository URL is what comes before
     * <code>resource/</code>) or a relative form.
     * 
     * @throws IllegalArgumentException if the URI is no location
     */
    public static Location location(URI uri) {
        // An opaque URI has no raw path, so its scheme-specific part is used instead.
        String text = uri.getRawPath() == null ? uri.getRawSchemeSpecificPart() : uri.getRawPath();
        String repoUri = null;
        String relative;
        if (uri.isAbsolute()) {
            int at = text.indexOf('/' + RESOURCE);
            if (at < 0) {
                throw new IllegalArgumentException("Not a repository location: " + uri); //$NON-NLS-1$
            }
            // The raw authority keeps user info and port. The fragment is not carried over.
            String base = uri.getScheme() + "://" + (uri.getRawAuthority() == null ? EMPTY : uri.getRawAuthority()); //$NON-NLS-1$
            repoUri = base + text.substring(0, at + 1);
            relative = text.substring(at + 1 + RESOURCE.length());
        } else {
            // A relative text is accepted with "/resource/", "resource/" or neither in front.
            relative = text.startsWith('/' + RESOURCE) ? text.substring(1 + RESOURCE.length()) : text.startsWith(RESOURCE) ? text.substring(RESOURCE.length()) : text;
        }
        // A location parsed from a URI has no service name.
        return parse(repoUri, relative, uri.getRawQuery(), null);
    }

    /**
     * The given location in another repository (or relative, for a null URL).
     */
    public static Location location(Location location, String repoUri, String serviceName) {
        // This creates a new location; the given one is unchanged. A null or empty repoUri makes
        // the copy relative.
        return new Location(repoUri, location.kind, location.itemType, location.itemId, location.stateId, location.name, location.segments,
                location.propertyPath, location.queryString, serviceName);
    }

    private static Location parse(String repoUri, String relative, String rawQuery, String serviceName) {
        List<String> parts = new ArrayList<String>();
        // Empty segments are dropped, so "itemOid//T//_x" parses like "itemOid/T/_x". Decoding
        // happens after splitting, so an encoded '/' stays inside its segment.
        for (String each : trimSlashes(relative).split("/")) { //$NON-NLS-1$
            if (each.length() > 0) {
                parts.add(decode(each));
            }
        }
        if (parts.isEmpty()) {
            throw new IllegalArgumentException("Empty location"); //$NON-NLS-1$
        }
        // The query is kept decoded; relativeText encodes it again.
        String query = rawQuery == null ? null : decode(rawQuery);
        String head = parts.get(0);
        List<String> rest = parts.subList(1, parts.size());
        if (CONTENT_COL.equals(head)) {
            return new Location(repoUri, Kind.CONTENT_COLLECTION, null, null, null, null, null, null, query, serviceName);
        }
        if (CONTENT.equals(head)) {
            // "content" without an id is accepted. getContent then returns null.
            UUID contentId = rest.isEmpty() ? null : UUID.valueOf(rest.get(0));
            return new Location(repoUri, Kind.CONTENT, null, contentId, null, null, null, null, query, serviceName);
        }
        if (VIRTUAL.equals(head) || VIRTUAL_COL.equals(head)) {
            // Every segment after the head is kept as a virtual segment. No type or property path
            // is split off.
            return new Location(repoUri, VIRTUAL.equals(head) ? Kind.VIRTUAL : Kind.VIRTUAL_COLLECTION, null, null, null, null, rest, null, query, serviceName);
        }
        if (rest.isEmpty()) {
            throw new IllegalArgumentException("The location names no type: " + relative); //$NON-NLS-1$
        }
        IItemType type = ItemUtil.nameToItemType(rest.get(0));
        List<String> afterType = rest.subList(1, rest.size());
        if (ITEM_COL.equals(head)) {
            // Segments after the type become the property path. relativeText still writes that
            // path after the type.
            return new Location(repoUri, Kind.ITEM_COLLECTION, type, null, null, null, null, join(afterType), query, serviceName);
        }
        if (ITEM_PATH.equals(head)) {
            return new Location(repoUri, Kind.PATH, type, null, null, null, afterType, null, query, serviceName);
        }
        if (afterType.isEmpty()) {
            throw new IllegalArgumentException("The location names no item: " + relative); //$NON-NLS-1$
        }
        if (ITEM_NAME.equals(head)) {
            // The first segment after the type is the name; any further segments form the property
            // path.
            return new Location(repoUri, Kind.NAMED, type, null, null, afterType.get(0), null, join(afterType.subList(1, afterType.size())), query,
                    serviceName);
        }
        if (ITEM_OID.equals(head)) {
            UUID id = UUID.valueOf(afterType.get(0));
            UUID state = null;
            int next = 1;
            // The second segment is read as a state id only if it has the UUID form; otherwise it
            // starts the property path. So ".../_id/_state/p" and ".../_id/p" both parse.
            if (afterType.size() > 1 && isUuid(afterType.get(1))) {
                state = UUID.valueOf(afterType.get(1));
                next = 2;
            }
            return new Location(repoUri, Kind.ITEM, type, id, state, null, null, join(afterType.subList(next, afterType.size())), query, serviceName);
        }
        // Heads are compared case-sensitively, so "ItemOid" is rejected.
        throw new IllegalArgumentException("Unknown kind of location: " + head); //$NON-NLS-1$
    }

    private static boolean isUuid(String text) {
        try {
            UUID.valueOf(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * An empty list gives "". The separator goes only between parts.
     */
    private static String join(List<String> parts) {
        StringBuilder b = new StringBuilder();
        for (String each : parts) {
            if (b.length() > 0) {
                b.append('/');
            }
            b.append(each);
        }
        return b.toString();
    }

    private static String decode(String text) {
        try {
            return LocationUtil.decode(text);
        } catch (UnsupportedEncodingException e) {
            // The checked exception becomes unchecked, so parse and format callers declare
            // nothing.
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String text) {
        try {
            // After this, a value containing '/', '?' or '#' is written escaped. It then cannot be
            // read back as a segment break, query or fragment.
            return LocationUtil.encode(text).replace("/", "%2F").replace("?", "%3F").replace("#", "%23"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // text forms

    /**
     * The relative form (encoded), with the query string.
     */
    private String relativeText() {
        StringBuilder b = new StringBuilder();
        switch (kind) {
        case ITEM:
            // UUIDs are appended unencoded. Their text form holds only letters, digits, '-' and
            // '_', which valueOf enforces.
            b.append(ITEM_OID).append('/').append(encode(ItemUtil.typeToName(itemType))).append('/').append(itemId.getUuidValue());
            if (stateId != null) {
                b.append('/').append(stateId.getUuidValue());
            }
            break;
        case NAMED:
            b.append(ITEM_NAME).append('/').append(encode(ItemUtil.typeToName(itemType))).append('/').append(encode(name));
            break;
        case PATH:
            b.append(ITEM_PATH).append('/').append(encode(ItemUtil.typeToName(itemType)));
            appendSegments(b);
            break;
        case ITEM_COLLECTION:
            b.append(ITEM_COL).append('/').append(encode(ItemUtil.typeToName(itemType)));
            break;
        case CONTENT:
            b.append(CONTENT);
            if (itemId != null) {
                b.append('/').append(itemId.getUuidValue());
            }
            break;
        case CONTENT_COLLECTION:
            b.append(CONTENT_COL);
            break;
        case VIRTUAL:
        case VIRTUAL_COLLECTION:
            b.append(kind == Kind.VIRTUAL ? VIRTUAL : VIRTUAL_COL);
            appendSegments(b);
            break;
        }
        // Each property segment is encoded on its own so the '/' between segments stays literal.
        if (propertyPath.length() > 0) {
            for (String each : propertyPath.split("/")) { //$NON-NLS-1$
                b.append('/').append(encode(each));
            }
        }
        if (queryString.length() > 0) {
            try {
                // The query is encoded as a whole, without the extra escaping that encode applies
                // to segments.
                b.append('?').append(LocationUtil.encode(queryString));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return b.toString();
    }

    private void appendSegments(StringBuilder b) {
        for (String each : segments) {
            b.append('/').append(encode(each));
        }
    }

    /**
     * @return the relative form, e.g. <code>itemOid/com.ibm.team.repository.Contributor/_id</code>
     */
    public URI toRelativeUri() {
        return toUri(relativeText());
    }

    /**
     * @return the full URL; for a relative location the relative form
     */
    public URI toAbsoluteUri() {
        // For a relative location the "absolute" form is the relative form.
        return toUri(repoUri == null ? relativeText() : repoUri + RESOURCE + relativeText());
    }

    private static URI toUri(String text) {
        try {
            return new URI(text);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return toAbsoluteUri().toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares the full text. A relative and an absolute location for the same
        // resource differ, while locations that differ only in service name are equal. The text is
        // rebuilt on every call.
        return obj instanceof Location && toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    // ---------------------------------------------------------------------------------------------
    // parts

    /**
     * @return the repository URL (ending in '/'), or "" for a relative location
     */
    public String getRepoUri() {
        return repoUri == null ? EMPTY : repoUri;
    }

    public boolean isAbsolute() {
        return repoUri != null;
    }

    /**
     * @return the name of the service the location was taken for, or null
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * @return the item type, or the type of the virtual resource (its first segment); null for
     *         content
     */
    public IType getType() {
        // Returns the same value as getItemType. It is null for content and virtual locations.
        return itemType;
    }

    public IItemType getItemType() {
        return itemType;
    }

    /**
     * @return the handle of the item or state; null where the location names the item otherwise
     */
    public IItemHandle getItemHandle() {
        if (kind != Kind.ITEM) {
            return null;
        }
        // Only ITEM locations carry an item id. Named, path and collection locations return null.
        return itemType.createItemHandle(itemId, stateId);
    }

    public boolean hasFullState() {
        return kind == Kind.ITEM && stateId != null;
    }

    /**
     * @return the content (its id) of a content location, or null
     */
    public IContent getContent() {
        if (kind != Kind.CONTENT || itemId == null) {
            return null;
        }
        // A fresh content object holding only the id is made on each call.
        Content content = RepositoryFactory.eINSTANCE.createContent();
        content.setContentId(itemId);
        return content;
    }

    public boolean isItem() {
        return kind == Kind.ITEM || kind == Kind.NAMED || kind == Kind.PATH || kind == Kind.ITEM_COLLECTION;
    }

    public boolean isItemCollection() {
        return kind == Kind.ITEM_COLLECTION;
    }

    public boolean isNamed() {
        return kind == Kind.NAMED;
    }

    public String getNamedId() {
        return name;
    }

    public boolean isItemPath() {
        return kind == Kind.PATH;
    }

    /**
     * @return the path of an item path location, its segments separated by '/'
     */
    public String getItemPath() {
        // Null for every kind other than PATH.
        return kind == Kind.PATH ? join(segments) : null;
    }

    public boolean isVirtual() {
        return kind == Kind.VIRTUAL || kind == Kind.VIRTUAL_COLLECTION;
    }

    public boolean isVirtualCollection() {
        return kind == Kind.VIRTUAL_COLLECTION;
    }

    /**
     * @return the segments of a virtual location
     */
    public String[] getVirtualPath() {
        // A new array on each call; empty for non-virtual locations.
        return isVirtual() ? segments.toArray(new String[segments.size()]) : new String[0];
    }

    public boolean isContent() {
        return kind == Kind.CONTENT;
    }

    public boolean isContentCollection() {
        return kind == Kind.CONTENT_COLLECTION;
    }

    /**
     * @return the property path after the item ("" for none)
     */
    public String getPropertyPath() {
        return propertyPath;
    }

    public boolean hasPropertyPath() {
        return propertyPath.length() > 0;
    }

    /**
     * @return the query string ("" for none)
     */
    public String getQueryString() {
        return queryString;
    }

    public boolean hasQueryParms() {
        return queryString.length() > 0;
    }

    /**
     * @return the parameters of the query string, each with its values
     */
    public Map<String, String[]> getQueryParms() {
        // Parsed again on each call from the decoded query string.
        return LocationUtil.parseQueryParameters(queryString);
    }
}
