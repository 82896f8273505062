/*
 * Reads a patch in two passes. A diff parser from FilePatchFactory turns the body into FilePatch
 * objects, while parseMetadata reads the same data again and collects the "#" header lines of Jazz
 * patches into a PatchMetadata. PatchMetadata keeps item ids and before/after states keyed by
 * path, and keeps their item types consistent: it marks parents as folders and retypes an entry
 * once its path is known to be a file, folder or link. createPatch turns each metadata path and
 * diff target into a VersionablePath, stripping leading segments and adding a prefix. It then
 * attaches ops, hunks, moves, states and property deltas to a ParsedPatch, and parse runs these
 * steps in order.
 */
package com.ibm.team.filesystem.rcp.core.internal.patches;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.patches.CreatePatchUtil;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.ISymbolicLink;
import com.ibm.team.filesystem.common.changemodel.ChangeDescription;
import com.ibm.team.filesystem.common.changemodel.VersionablePath;
import com.ibm.team.filesystem.common.changemodel.VersionablePathSegment;
import com.ibm.team.filesystem.rcp.core.internal.streams.InputStreamStorage;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.IInputStreamProvider;
import com.ibm.team.repository.rcp.common.NullUtil;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.internal.util.SiloedItemId;
import com.ibm.team.scm.common.internal.util.StateId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class PatchParser {

    /**
     * A header line equal to this string, with nothing else on it, ends the metadata block; any
     * line that does not start with "#" also ends it.
     */
    public static final String TOKEN_END_METADATA = "#---"; //$NON-NLS-1$
    
    /**
     * A first line with this prefix marks an Eclipse patch; the type is recorded but no metadata
     * lines are read, so all metadata sets and maps stay empty.
     */
    public static final String ECLIPSE_PATCH_HEADER_PREFIX = "### Eclipse Workspace Patch"; //$NON-NLS-1$
    
    /**
     * Holds what the Jazz header declares, keyed by each path as written in the patch, before any
     * segments are stripped. The three maps of ids and states fill line by line as the header is
     * read; the file, folder and link setters run afterwards so they can retype entries already
     * recorded.
     */
    public static final class PatchMetadata {
        /**
         * parseMetadata replaces this default with a description built from the comment, work
         * items, component, change sets and date.
         */
        private ChangeDescription description = new ChangeDescription();
        private Object patchType = ParsedPatch.PATCH_TYPE_NORMAL;
        private List<MoveInfo> moves = NewCollection.arrayList(); 
        /**
         * Each SiloedItemId carries the item type, item UUID and component UUID; lookupItem falls
         * back to a null folder id for paths not in this map.
         */
        private Map<IPath, SiloedItemId> itemIdMap = NewCollection.hashMap(); // Map of Path -> SiloedItemId
        private Set<IPath> emptyFiles = NewCollection.hashSet();
        private Set<IPath> createEmptyFiles = NewCollection.hashSet();

        private Set<IPath> newDirectories = NewCollection.hashSet();
        private Set<IPath> oldDirectories = NewCollection.hashSet();

        /**
         * The three link fields stay null until their setters run, so their getters must not be
         * called earlier: Collections.unmodifiableSet and unmodifiableMap reject null.
         */
        private Set<IPath> oldLinks;
        private Map<IPath, String> newLinks;
        private Map<IPath, String> modLinks;
                
        /**
         * createPatch copies every entry of both state maps onto the ParsedFilePatch for that
         * path, after all retyping has run.
         */
        private Map<IPath, StateId> beforeStateMap = NewCollection.hashMap();
        private Map<IPath, StateId> afterStateMap = NewCollection.hashMap();
        /**
         * Keyed by item UUID, and each list keeps the order of the header lines; a PropertyChange
         * with a null value means the property is deleted.
         */
        private Map<UUID, List<PropertyChange>> propertyChanges;

        /**
         * Paths whose create_link or change_link line ended with the token is_directory.
         */
        private Set<IPath> directoryLinks;
        
        public Set<IPath> getNewDirectories() {
            return Collections.unmodifiableSet(newDirectories);
        }
        
        public Set<IPath> getDeletedDirectories() {
            return Collections.unmodifiableSet(oldDirectories);
        }
        
        public Set<IPath> getDeletedLinks() {
            return Collections.unmodifiableSet(oldLinks);
        }
        
        public Map<IPath, String> getNewLinks() {
            return Collections.unmodifiableMap(newLinks);
        }
        
        public Map<IPath, String> getChangedLinks() {
            return Collections.unmodifiableMap(modLinks);
        }

        /**
         * Returns the live set rather than a view, so changes made by the caller reach
         * createPatch.
         */
        public Set<IPath> getEmptyFiles() {
            return emptyFiles;
        }
        
        public Set<IPath> getCreateEmptyFiles() {
            return createEmptyFiles;
        }

        /**
         * Replaces the set, then forces each path that has a recorded item UUID, and its
         * ancestors, to the folder type; paths with no UUID are stored but not retyped.
         */
        public void setNewDirectories(Set<IPath> directoriesToCreate) {
            this.newDirectories = directoriesToCreate;
            for (IPath path : newDirectories) {
                UUID itemId = getItemUUID(path);
                if (itemId != null) {
                    adjustRelated(path, itemId, IFolder.ITEM_TYPE);
                }
            }
        }
        
        public void setDeletedDirectories(Set<IPath> directoriesToDelete) {
            this.oldDirectories = directoriesToDelete;
            for (IPath path : oldDirectories) {
                UUID itemId = getItemUUID(path);
                if (itemId != null) {
                    adjustRelated(path, itemId, IFolder.ITEM_TYPE);
                }
            }
        }

        /**
         * The set must not be null, since the loop reads it at once; each known path is retyped as
         * a symbolic link.
         */
        public void setDeletedLinks(Set<IPath> linkDeletes) {
            this.oldLinks = linkDeletes;
            for (IPath path : oldLinks) {
                UUID itemId = getItemUUID(path);
                if (itemId != null) {
                    adjustRelated(path, itemId, ISymbolicLink.ITEM_TYPE);
                }
            }
        }

        public void setNewLinks(Map<IPath, String> linkCreates) {
            this.newLinks = linkCreates;
            for (IPath path : newLinks.keySet()) {
                UUID itemId = getItemUUID(path);
                if (itemId != null) {
                    adjustRelated(path, itemId, ISymbolicLink.ITEM_TYPE);
                }
            }
        }
        
        public void setChangedLinks(Map<IPath, String> linkChanges) {
            this.modLinks = linkChanges;
            for (IPath path : modLinks.keySet()) {
                UUID itemId = getItemUUID(path);
                if (itemId != null) {
                    adjustRelated(path, itemId, ISymbolicLink.ITEM_TYPE);
                }
            }
        }

        /**
         * Works like the directory setters but with the file item type.
         */
        public void setEmptyFiles(Set<IPath> emptyFiles) {
            this.emptyFiles = emptyFiles;
            for (IPath path : emptyFiles) {
                UUID itemId = getItemUUID(path);
                if (itemId != null) {
                    adjustRelated(path, itemId, IFileItem.ITEM_TYPE);
                }
            }
        }
        
        public void setCreateEmptyFiles(Set<IPath> emptyFiles) {
            this.createEmptyFiles = emptyFiles;
            for (IPath path : emptyFiles) {
                UUID itemId = getItemUUID(path);
                if (itemId != null) {
                    adjustRelated(path, itemId, IFileItem.ITEM_TYPE);
                }
            }
        }

        public Map<IPath, StateId> getBeforeStates() {
            return beforeStateMap;
        }
        public Map<IPath, StateId> getAfterStates() {
            return afterStateMap;
        }
        public Map<IPath, SiloedItemId> getItemIds() {
            return itemIdMap;
        }
        
        public List<MoveInfo> getMoves() {
            return moves;
        }
        
        private void putItemId(IPath path, SiloedItemId id) {
            itemIdMap.put(path, id);
        }
        private void putBeforeState(IPath path, StateId id) {
            beforeStateMap.put(path, id);
        }
        private void putAfterState(IPath path, StateId id) {
            afterStateMap.put(path, id);
        }

        /**
         * The type is guessed when the line is read: folder if some recorded path already lies
         * below this one, else the type the entry had before, else null. adjustRelated then marks
         * the ancestors as folders.
         */
        public void putSiloedItemId(IPath path, UUID itemId, UUID componentId) {
            IItemType itemType = guessType(path, itemId);
            SiloedItemId item = new SiloedItemId(itemType, itemId, componentId);
            putItemId(path, item);
            adjustRelated(path, itemId, itemType);
        }
        
        /**
         * Makes sure all entries which refer to {@code itemId} have an
         * item type of {@code itemType}
         */
        private void adjustRelated(IPath path, UUID itemId, IItemType itemType) {
            // Only replaces an entry whose UUID matches itemId, so a path whose maps hold a
            // different UUID keeps its old type; ids are rebuilt with the new type, keeping the
            // component and state UUIDs.
            SiloedItemId siloedItemId = itemIdMap.get(path);
            if (siloedItemId != null) {
                if (siloedItemId.getItemType() != itemType && siloedItemId.getItemUUID().equals(itemId)) {
                    siloedItemId = new SiloedItemId(itemType, siloedItemId.getItemUUID(), siloedItemId.getComponentUUID());
                    putItemId(path, siloedItemId);
                }
            }
            // Before and after states are retyped by the same rule, so a StateId that createPatch
            // later copies onto a ParsedFilePatch carries the corrected type.
            StateId beforeState = beforeStateMap.get(path);
            if (beforeState != null) {
                if (beforeState.getItemType() != itemType && beforeState.getItemUUID().equals(itemId)) {
                    beforeState = new StateId(itemType, beforeState.getItemUUID(), beforeState.getStateUUID());
                    putBeforeState(path, beforeState);
                }
            }
            StateId afterState = afterStateMap.get(path);
            if (afterState != null) {
                if (afterState.getItemType() != itemType && afterState.getItemUUID().equals(itemId)) {
                    afterState = new StateId(itemType, afterState.getItemUUID(), afterState.getStateUUID());
                    putAfterState(path, afterState);
                }
            }
            // Walks up one segment at a time: if "a/b/c.txt" is typed as a file, "a/b" and then
            // "a" are typed as folders when they have a UUID; the recursion stops when the parent
            // has no segments.
            IPath parentPath = path.removeLastSegments(1);
            if (parentPath.segmentCount() > 0) {
                UUID parentId = getItemUUID(parentPath);
                if (parentId != null) {
                    adjustRelated(parentPath, parentId, IFolder.ITEM_TYPE);
                }
            }
        }
        
        /**
         * Scans only itemIdMap, so a UUID that appears only in before/after states is not found
         * here; each path that matches is retyped along with its ancestors.
         */
        public void updateItemType(UUID uuid, IItemType itemType) {
            for (Map.Entry<IPath, SiloedItemId> entry : itemIdMap.entrySet()) {
                if (entry.getValue().getItemUUID().equals(uuid)) {
                    adjustRelated(entry.getKey(), uuid, itemType);
                }
            }
        }
        
        /**
         * Checks itemIdMap first, then before states, then after states, and returns the first
         * UUID found; null means the metadata does not know the path.
         */
        private UUID getItemUUID(IPath path) {
            SiloedItemId siloedItemId = itemIdMap.get(path);
            if (siloedItemId != null) {
                return siloedItemId.getItemUUID();
            }
            StateId beforeState = beforeStateMap.get(path);
            if (beforeState != null) {
                return beforeState.getItemUUID();
            }
            StateId afterState = afterStateMap.get(path);
            if (afterState != null) {
                return afterState.getItemUUID();
            }
            return null;
        }

        /**
         * Example: with "src/A.java" already recorded, an #itemid: line for "src" is guessed as a
         * folder. If the child's line comes later instead, adjustRelated's walk up from the child
         * still fixes the parent.
         */
        private IItemType guessType(IPath path, UUID itemId) {
            if (hasChildPath(path, itemId)) {
                return IFolder.ITEM_TYPE;
            }
            SiloedItemId siloedItemId = itemIdMap.get(path);
            if (siloedItemId != null) {
                return siloedItemId.getItemType();
            }
            return ItemId.getNullItemType();
        }

        /**
         * Any path recorded in the three maps that has path as a strict prefix counts as a child;
         * IPath.isPrefixOf compares whole segments, so "src" is a prefix of "src/A.java" but not
         * of "srcx/A.java".
         */
        private boolean hasChildPath(IPath path, UUID itemId) {
            Set<IPath> paths = new HashSet<IPath>();
            paths.addAll(itemIdMap.keySet());
            paths.addAll(beforeStateMap.keySet());
            paths.addAll(afterStateMap.keySet());
            for (IPath testPath : paths) {
                if (path.isPrefixOf(testPath)) {
                    if (!testPath.equals(path)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Records a before state with a guessed type and retypes its relatives, the same way
         * putSiloedItemId records an item id.
         */
        public void putBeforeState(IPath path, UUID itemId, UUID stateId) {
            IItemType itemType = guessType(path, itemId);
            putBeforeState(path, new StateId(itemType, itemId, stateId));
            adjustRelated(path, itemId, itemType);
        }
        
        public void putAfterState(IPath path, UUID itemId, UUID stateId) {
            IItemType itemType = guessType(path, itemId);
            putAfterState(path, new StateId(itemType, itemId, stateId));
            adjustRelated(path, itemId, itemType);
        }
        
        public void setDescription(ChangeDescription description) {
            this.description = description;
        }

        public Object getPatchType() {
            return patchType;
        }
        
        public void setPatchType(Object patchType) {
            this.patchType = patchType;
        }
        
        public ChangeDescription getDescription() {
            return description;
        }

        public void setMoves(List<MoveInfo> moves) {
            this.moves = moves;
        }

        /**
         * With no type hint, a target whose item type is null keeps the null type.
         */
        public VersionablePath getVersionablePath(IPath patchPath, int segmentsToRemove, IPath prefixToAdd) {
            return getVersionablePath(patchPath, segmentsToRemove, prefixToAdd, null);
        }
        
        /**
         * Builds the segments from leaf to root, pairing each segment's item id with its parent's
         * id from itemIdMap. Example: "proj/src/A.java" with segmentsToRemove 1 and prefix "x"
         * gives x, src, A.java, where x has null folder ids. The target's component comes from its
         * own entry or, failing that, from the nearest ancestor that has one.
         */
        public VersionablePath getVersionablePath(IPath patchPath, int segmentsToRemove, IPath prefixToAdd, IItemType itemType) {
            SiloedItemId targetId = lookupItem(patchPath);
            LinkedList<VersionablePathSegment> segments = new LinkedList<VersionablePathSegment>();
            
            ItemId<IComponent> lastComponent = targetId.getComponent();
            ItemId<IFolder> rootItem = ItemId.getNullItem(IFolder.ITEM_TYPE);
            boolean isResolved = true;
            // A path of the form "unresolved/<uuid>/..." names a root folder by UUID outside the
            // path; if the second segment is not a UUID, the path is treated as an ordinary
            // resolved one.
            if (patchPath.segmentCount() > 1 && patchPath.segment(0).equals("unresolved")) { //$NON-NLS-1$
                String uuidSegment = patchPath.segment(1);
                try {
                    UUID theUUID = UUID.valueOf(uuidSegment);
                    rootItem = new ItemId<IFolder>(IFolder.ITEM_TYPE, theUUID);
                    isResolved = false;
                } catch (IllegalArgumentException e) {
                    // Not a uuid, don't alter item
                }
            }
            
            // The two marker segments are dropped so they never become path segments.
            IPath current = patchPath;
            if (!isResolved) {
                current = current.removeFirstSegments(2);
            }
            while (current.segmentCount() > 0) {
                IPath parentPath = current.removeLastSegments(1);
                SiloedItemId siloedParentId = lookupItem(parentPath);
                // Once a component is found it is not replaced, so it comes from the nearest
                // ancestor that has one.
                if (lastComponent.isNull() && !siloedParentId.getComponent().isNull()) {
                    lastComponent = siloedParentId.getComponent();
                }
                ItemId parentId = siloedParentId.getItemId();
                // Only the top segment has an empty parent path; there an unknown parent becomes
                // the unresolved root folder.
                if (parentPath.isEmpty()) {
                    if (!isResolved && parentId.isNull()) {
                        parentId = rootItem;
                    }
                }
                String segmentName = current.lastSegment();
                segments.addFirst(VersionablePathSegment.create(parentId, lookupItem(current).getItemId(), segmentName));
                current = parentPath;
            }
            // Drops leading segments like the strip count of a patch tool; asking to remove more
            // segments than exist leaves an empty list instead of failing.
            for (int count = 0; count < segmentsToRemove; count++) {
                if (!segments.isEmpty()) {
                    segments.removeFirst();
                }
            }
            // Added in reverse with addFirst so the prefix keeps its order, so prefix "x/y" gives
            // x then y; prefixToAdd must not be null.
            if (!prefixToAdd.isEmpty()) {
                for (int idx = prefixToAdd.segmentCount() - 1; idx >= 0; idx--) {
                    segments.addFirst(VersionablePathSegment.create(ItemId.getNullItem(IFolder.ITEM_TYPE), prefixToAdd.segment(idx)));
                }
            }
            // Gives a target without its own component the one found on an ancestor.
            if (targetId.getComponent().isNull() && !lastComponent.isNull()) {
                targetId = SiloedItemId.create(targetId.getItemId(), lastComponent);
            }
            // The hint only fills a null type; a type already known from the metadata takes
            // precedence.
            if (itemType != null && targetId.getItemType().equals(ItemId.getNullItemType())) {
                targetId = SiloedItemId.create(itemType, targetId.getItemUUID(), targetId.getComponentUUID());
            }
            return VersionablePath.create(segments, targetId, false, isResolved);
        }
        
        /**
         * Never returns null: a path with no item id yields a null folder id, which the segment
         * then receives as its parent or item.
         */
        private SiloedItemId lookupItem(IPath toQuery) {
            SiloedItemId result = itemIdMap.get(toQuery);
            if (result != null) {
                return result;
            }
            return SiloedItemId.getNullItem(IFolder.ITEM_TYPE);
        }

        /**
         * Delegates to the description, so it reflects whatever setDescription received last.
         */
        public Collection<ItemId<IAuditable>> getWorkItems() {
            return description.getWorkItems();
        }

        public void setPropertyChanges(Map<UUID, List<PropertyChange>> propertyChanges) {
            this.propertyChanges = propertyChanges;
        }

        public Map<UUID, List<PropertyChange>> getPropertyChanges() {
            return propertyChanges;
        }

        public void setDirectoryLinks(Set<IPath> directoryLinks) {
            this.directoryLinks = directoryLinks;
        }

        public Set<IPath> getDirectoryLinks() {
            return directoryLinks;
        }

    }

    /**
     * Holds one #move: line's two path strings as written; createPatch turns them into IPaths only
     * when it builds the move ops.
     */
    public static final class MoveInfo {
        private String beforePath;
        private String afterPath;
        
        public MoveInfo(String beforePath, String afterPath) {
            this.beforePath = beforePath;
            this.afterPath = afterPath;
        }

        public String getBeforePath() {
            return beforePath;
        }
        
        public String getAfterPath() {
            return afterPath;
        }
    }

    /**
     * Holds one property line; a null value marks a delete_property line.
     */
    public static final class PropertyChange {
        private UUID itemId;
        private String name;
        private String value;

        public PropertyChange (UUID itemId, String name, String value) {
            this.itemId = itemId;
            this.name = name;
            this.value = value;
        }
        
        public UUID getItemId() {
            return itemId;
        }
        
        public String getName() {
            return name;
        }
        
        public String getValue() {
            return value;
        }
    }
    
    /**
     * Splits a header line into its keyword and quoted arguments. The first character, the '#', is
     * skipped, and everything up to the first whitespace becomes token 0, colon included. Example:
     * #move: "a/b" "c\"d" gives move:, a/b and c"d. Every argument must be in double quotes; any
     * other character between arguments throws.
     */
    public static String[] tokenizeLine(String nextLine) throws ParseException {
        
        // Mode 1 is between arguments, 2 is inside a quoted string, and 3 is just after a
        // backslash inside one.
        int mode = 0;
        
        ArrayList<String> tokens = NewCollection.arrayList();
        
        char[] chars = new char[nextLine.length()];
        nextLine.getChars(0, nextLine.length(), chars, 0);
        // All tokens are written back to back into one buffer and cut out by start offset and
        // length; an escape turns two characters into one, so the line length is always enough
        // capacity.
        CharBuffer buffer = CharBuffer.allocate(chars.length);
        int index = 1; // Skip first character
        int tokenStart = 0;
        
        for (; index < chars.length; index++ ) {
            char ch = chars[index];
            if (Character.isWhitespace(ch)) {
                break;
            } else {
                buffer.put(ch);
            }
        }
        
        // In a line with no whitespace the rest of the line is the keyword, and an empty line
        // gives one empty token.
        tokens.add(new String(buffer.array(), tokenStart, buffer.position()));
        tokenStart = buffer.position();
        mode = 1;
        
        for (; index < chars.length; index++ ) {
            char ch = chars[index];
            switch (mode) {
            case 1:
                if (ch == '"') {
                    mode = 2;
                } else if (Character.isWhitespace(ch)) {
                    continue;
                } else {
                    throw new ParseException("Unexpected character following whitespace. Expected '\"' or whitespace.", index);
                }
                break;
            case 2:
                if (ch == '\\') {
                    mode = 3;
                } else if (ch == '"') {
                    mode = 1;
                    // The token is the text written since the previous token ended: after "move:"
                    // (5 chars) and a/b, tokenStart is 5 and the length is 3.
                    tokens.add(new String(buffer.array(), tokenStart, buffer.position()-tokenStart));
                    tokenStart = buffer.position();
                } else {
                    buffer.append(ch);
                }
                break;
            case 3:
                mode = 2;
                // Only these escapes are accepted: n, r, t and b become control characters, and
                // quote, apostrophe and backslash stand for themselves.
                switch (ch) {
                case 'n':
                    buffer.append('\n'); break;
                case 'r':
                    buffer.append('\r'); break;
                case 't':
                    buffer.append('\t'); break;
                case 'b':
                    buffer.append('\b'); break;
                case '"':
                case '\'':
                case '\\':
                    buffer.append(ch); break;
                default:
                    throw new ParseException("Unknown escape sequence", index);
                }
                break;
            }
        }
        // A line that ends inside quotes, or just after a backslash, is rejected whole; ending
        // between arguments is fine.
        if (mode == 2 || mode == 3) {
            throw new ParseException("Unterminated string literal", index);
        }
        return tokens.toArray(new String[tokens.size()]);
    }
    
    /**
     * Token 0 is read only to name the keyword in the message; getString checks that token i
     * exists before UUID.valueOf parses it.
     */
    public static UUID getUUID(String[] tokens, int i) throws ParseException {
        String first = getString(tokens, 0);
        try {
            return UUID.valueOf(getString(tokens, i));
        } catch (IllegalArgumentException e) {
            throw new ParseException(NLS.bind("{0} invalid UUID \"{1}\"", first, tokens[i]), 0);
        }
    }

    /**
     * Reports an empty array, or one shorter than i + 1, as a ParseException instead of an index
     * error.
     */
    public static String getString(String[] tokens, int i) throws ParseException {
        if (tokens.length < 1) {
            throw new ParseException("Expecting one or more tokens on this line", 0);
        }
        String first = tokens[0];
        if (tokens.length < i + 1) {
            throw new ParseException(NLS.bind("{0} expecting at least {1} arguments", first, Integer.toString(i-1)), 0);
        }
        return tokens[i];
    }

    /**
     * Uses the given encoding, or the platform default when it is null. A line that fails to parse
     * is logged and skipped, so one bad line does not lose the rest. The setters at the end run
     * after every line is read, so they can retype ids and states recorded earlier.
     */
    private static PatchMetadata parseMetadata(InputStream patchStream, String encoding) throws IOException {
        PatchMetadata result = new PatchMetadata();
        Reader inputStreamReader = null;
        if (encoding != null) {
            inputStreamReader = new InputStreamReader(patchStream, encoding);
        } else {
            inputStreamReader = new InputStreamReader(patchStream);
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        
        List<MoveInfo> moves = NewCollection.arrayList();
        String comment = ""; //$NON-NLS-1$
        List<ItemId<IChangeSet>> changeSets = NewCollection.arrayList();
        ItemId<IComponent> component = ItemId.getNullItem(IComponent.ITEM_TYPE);
        Set<IPath> emptyFiles = NewCollection.hashSet();
        Set<IPath> createEmptyFiles = NewCollection.hashSet();
        Set<IPath> folderCreates = NewCollection.hashSet();
        Set<IPath> folderDeletes = NewCollection.hashSet();
        Set<IPath> linkDeletes = NewCollection.hashSet();
        Map<IPath, String> linkCreates = NewCollection.hashMap();
        Set<IPath> directoryLinks = NewCollection.hashSet();
        Map<IPath, String> linkChanges = NewCollection.hashMap();
        Collection<ItemId<IAuditable>> workItems = NewCollection.hashSet();
        Map<UUID, List<PropertyChange>> propertyChanges = NewCollection.hashMap();
        
        // Defaults to the time of parsing when the header has no #date: line.
        Date date = new Date();
        
        // boolean to know if the patch is known to be formatted correctly
        // this will control whether we throw on unknown tokens (as opposed
        // to ignoring them)
        boolean knownVersion = false;
        
        {// Read optional properties
            // Only this first line decides the type; for a Jazz patch, knownVersion is set only if
            // the trimmed text after the marker is exactly 1.0.
            String firstLine = NullUtil.safeString(reader.readLine());
            if (firstLine.startsWith("### Jazz Patch")) { //$NON-NLS-1$
                result.setPatchType(ParsedPatch.PATCH_TYPE_JAZZ);
                String versionNumber =  firstLine.substring("### Jazz Patch".length(), firstLine.length()).trim(); //$NON-NLS-1$
                if (versionNumber.equals("1.0")) { //$NON-NLS-1$
                    knownVersion = true;
                }
            } else if (firstLine.startsWith(ECLIPSE_PATCH_HEADER_PREFIX)) {
                result.setPatchType(ParsedPatch.PATCH_TYPE_ECLIPSE);
            } else {
                result.setPatchType(ParsedPatch.PATCH_TYPE_NORMAL);
            }
        }
        // This stream is opened in parse separately from the one the body diff parser reads, so
        // consuming the first non-metadata line here does not hide it from the hunks.
        if (result.getPatchType() == ParsedPatch.PATCH_TYPE_JAZZ) {
            boolean isMetadata = true;
            do {
                String nextLine = NullUtil.safeString(reader.readLine());
                // The first line without a leading "#" ends the loop through the while check and
                // is not parsed as metadata.
                if (!nextLine.startsWith("#")) { //$NON-NLS-1$
                    isMetadata = false;
                    continue;
                }
                try {
                    // A line holding only "#" plus whitespace is skipped as a blank separator.
                    if (!nextLine.trim().equals("#")) { //$NON-NLS-1$
                        if (nextLine.startsWith("#comment:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            if (tokens.length < 2) {
                                throw new ParseException("#comment: should be followed by a comment string", 0); //$NON-NLS-1$
                            }
                            // The tokenizer has already decoded single escapes, so a comment
                            // written with \\n comes out of the tokenizer as a backslash and n,
                            // and becomes a real newline here.
                            comment = unescapeLines(tokens[1]);
                        } else if (nextLine.startsWith("#changeset:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            changeSets.add(new ItemId<IChangeSet>(IChangeSet.ITEM_TYPE, getUUID(tokens, 1)));
                        } else if (nextLine.startsWith("#changeset:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            changeSets.add(new ItemId<IChangeSet>(IChangeSet.ITEM_TYPE, getUUID(tokens, 1)));
                        } else if (nextLine.startsWith("#move:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            if (tokens.length < 3) {
                                throw new ParseException("#move: should be followed by two or more arguments", 0); //$NON-NLS-1$
                            }
                            // Any arguments after the second are ignored.
                            moves.add(new MoveInfo(tokens[1], tokens[2]));
                        } else if (nextLine.startsWith("#create_folder:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            folderCreates.add(getPath(tokens, 1));
                        } else if (nextLine.startsWith("#delete_folder:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            folderDeletes.add(getPath(tokens, 1));
                        } else if (nextLine.startsWith("#create_link:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            IPath path = getPath(tokens, 1);
                            // A fourth token of is_directory marks the link as pointing to a
                            // directory; any other fourth token, or a different token count,
                            // leaves it unmarked.
                            if (tokens.length == 4 && "is_directory".equals(getString(tokens, 3))) { //$NON-NLS-1$
                                directoryLinks.add(path);
                            }
                            linkCreates.put(path, getString(tokens, 2));
                        } else if (nextLine.startsWith("#change_link:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            IPath path = getPath(tokens, 1);
                            if (tokens.length == 4 && "is_directory".equals(getString(tokens, 3))) { //$NON-NLS-1$
                                directoryLinks.add(path);
                            }
                            linkChanges.put(path, getString(tokens, 2));
                        } else if (nextLine.startsWith("#delete_link:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            linkDeletes.add(getPath(tokens, 1));
                        } else if (nextLine.startsWith("#itemid:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            if (tokens.length < 3) {
                                throw new ParseException("#itemid: should be followed by three arguments", 0); //$NON-NLS-1$
                            }
                            // Argument 3 is read through getUUID, which throws when only three
                            // tokens are present, so this line needs four tokens in all.
                            result.putSiloedItemId(getPath(tokens, 1), getUUID(tokens, 2), getUUID(tokens, 3));
                        } else if (nextLine.startsWith("#item_type:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            if (tokens.length < 3) {
                                throw new ParseException("#item_type: should be followed by two arguments", 0); //$NON-NLS-1$
                            }
                            // Retypes every item id already recorded with this UUID, and their
                            // ancestors, so this line only affects #itemid: lines that came before
                            // it.
                            result.updateItemType(getUUID(tokens, 1), CreatePatchUtil.getItemType(getString(tokens, 2)));
                        } else if (nextLine.startsWith("#before_state:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            if (tokens.length < 3) {
                                throw new ParseException("#before_state: should be followed by three arguments", 0); //$NON-NLS-1$
                            }
                            result.putBeforeState(getPath(tokens, 1), getUUID(tokens, 2), getUUID(tokens, 3));
                        } else if (nextLine.startsWith("#after_state:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            if (tokens.length < 3) {
                                throw new ParseException("#after_state: should be followed by three arguments", 0); //$NON-NLS-1$
                            }
                            result.putAfterState(getPath(tokens, 1), getUUID(tokens, 2), getUUID(tokens, 3));
                        } else if (nextLine.startsWith("#work_item:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            UUID itemId = getUUID(tokens, 1);
                            String itemType = getString(tokens, 2);
                            String namespace = getString(tokens, 3);
                            // A work item whose type and namespace are not registered is dropped
                            // without an error.
                            IItemType type = IItemType.IRegistry.INSTANCE.getItemType(itemType, namespace);
                            if (type != null) {
                                workItems.add(new ItemId<IAuditable>(type, itemId));
                            }
                        } else if (nextLine.startsWith("#component:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            component = new ItemId<IComponent>(IComponent.ITEM_TYPE, getUUID(tokens, 1));
                        } else if (nextLine.startsWith("#date:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            // The fixed pattern with an English locale makes parsing independent
                            // of the default locale.
                            DateFormat diff_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSSSSS Z", Locale.ENGLISH); //$NON-NLS-1$
                            date = diff_date_format.parse(tokens[1]);
                        } else if (nextLine.startsWith("#emptyfile:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            emptyFiles.add(getPath(tokens, 1));
                        } else if (nextLine.startsWith("#createemptyfile:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            createEmptyFiles.add(getPath(tokens, 1));
                        } else if (nextLine.startsWith("#add_property:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            UUID uuid = getUUID(tokens, 1);
                            String properyName = getString(tokens, 2);
                            String properyValue = unescapeLines(getString(tokens, 3));
                            // Add and change lines are stored the same way, and createPatch treats
                            // every non-null value as a set.
                            List<PropertyChange> changes = propertyChanges.get(uuid);
                            if (changes == null) {
                                changes = new ArrayList<PropertyChange>();
                                propertyChanges.put(uuid, changes);
                            }
                            changes.add(new PropertyChange(uuid, properyName, properyValue));
                        } else if (nextLine.startsWith("#change_property:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            UUID uuid = getUUID(tokens, 1);
                            String properyName = getString(tokens, 2);
                            String properyValue = unescapeLines(getString(tokens, 3));
                            List<PropertyChange> changes = propertyChanges.get(uuid);
                            if (changes == null) {
                                changes = new ArrayList<PropertyChange>();
                                propertyChanges.put(uuid, changes);
                            }
                            changes.add(new PropertyChange(uuid, properyName, properyValue));
                        } else if (nextLine.startsWith("#delete_property:")) { //$NON-NLS-1$
                            String[] tokens = tokenizeLine(nextLine);
                            UUID uuid = getUUID(tokens, 1);
                            String properyName = getString(tokens, 2);
                            List<PropertyChange> changes = propertyChanges.get(uuid);
                            if (changes == null) {
                                changes = new ArrayList<PropertyChange>();
                                propertyChanges.put(uuid, changes);
                            }
                            // createPatch uses the null value to tell a deletion from a set.
                            changes.add(new PropertyChange(uuid, properyName, null));
                        } else if (nextLine.equals(TOKEN_END_METADATA)) {
                            isMetadata = false;
                        } else if (knownVersion) {
                            // We know the version that we are parsing
                            // and found an unknown token, throw
                            throw new ParseException(NLS.bind("Unknown token: {0}", nextLine), 0); //$NON-NLS-1$
                        }
                    }
                } catch (ParseException e) {
                    // Catches the ParseException from any line, including the unknown-token one
                    // thrown for version 1.0, logs it and keeps reading, so the bad line is
                    // skipped rather than ending the header.
                    StatusUtil.log(PatchParser.class, e);
                }
            } while (isMetadata); 
        }
        // The setters below retype entries, and a later setter overrides an earlier one for the
        // same path: a path listed both as an empty file and as a created folder ends up typed as
        // a folder.
        result.setDescription(new ChangeDescription(comment, workItems, component, changeSets, date));
        result.setMoves(moves);
        result.setEmptyFiles(emptyFiles);
        result.setCreateEmptyFiles(createEmptyFiles);
        
        result.setDeletedDirectories(folderDeletes);
        result.setNewDirectories(folderCreates);
        
        // Link setters run after the directory setters, so for a path listed in both, the link
        // type overrides the folder type.
        result.setDeletedLinks(linkDeletes);
        result.setNewLinks(linkCreates);
        result.setChangedLinks(linkChanges);
        
        result.setPropertyChanges(propertyChanges);
        result.setDirectoryLinks(directoryLinks);
        return result;
    }

    /**
     * Turns escaped line breaks back into real ones.
     * @param string
     * @return Either the original string or the string with newlines added.
     */
    public static String unescapeLines(String string) {
        // Only escaped CRLF and LF sequences are handled
        string = string.replace("\\r\\n", "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        // Runs after the CRLF replacement so an escaped CRLF becomes one CR LF pair rather than an
        // escaped CR followed by a newline.
        string = string.replace("\\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        return string;
    }

    /**
     * Checks token i through getString first, so a missing token raises a ParseException; Path
     * here is the Eclipse platform class.
     */
    public static IPath getPath(String[] tokens, int i) throws ParseException {
        String first = getString(tokens, i);
        try {
            return new Path(tokens[i]);
        } catch (IllegalArgumentException e) {
            throw new ParseException(NLS.bind("{0} invalid Path \"{1}\"", first, tokens[i]), 0);
        }
    }

    /**
     * Builds one ParsedFilePatch per resolved path and adds ops in a fixed order: empty files,
     * folders, links, hunks, moves, then states and property deltas. Of the monitor's work, only
     * the hunk loop reports progress.
     */
    private static ParsedPatch createPatch(PatchMetadata metadata, List<FilePatch> body, int segmentsToRemove, IPath prefixToAdd, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        ParsedPatch result = ParsedPatch.create(metadata.getDescription(), Collections.emptySet());
        result.setPatchType(metadata.getPatchType());
        // Groups diffs by target path, since one path can appear in more than one FilePatch.
        Map<IPath, List<FilePatch>> map = NewCollection.hashMap();
        for (FilePatch nextFilePatch : body) {
            CollectionUtil.addToMapOfLists(map, nextFilePatch.getTargetPath(), nextFilePatch);
        }
        for (IPath nextEmpty : metadata.getEmptyFiles()) {
            VersionablePath nextVPath = metadata.getVersionablePath(nextEmpty, segmentsToRemove, prefixToAdd);
            ParsedFilePatch patch = result.createPatchFor(nextVPath);
            StateId afterState = metadata.getAfterStates().get(nextEmpty);
            if (afterState == null) {
                afterState = ParsedFilePatch.UNKNOWN_STATE;
            }
            StateId beforeState = metadata.getBeforeStates().get(nextEmpty);
            if (beforeState == null) {
                beforeState = ParsedFilePatch.UNKNOWN_STATE;
            }
            // An empty-file path that also has a text diff gets its contents cleared instead of a
            // create op, and the hunk loop skips its diffs.
            List<FilePatch> associatedFileDiff = map.get(nextEmpty);
            if (associatedFileDiff == null) {
                patch.addOp(new CreateEmptyFileOp(beforeState, afterState, nextVPath));
            } else {
                patch.addOp(new ClearFileContentsOp());
            }
        }
        for (IPath nextEmpty : metadata.getCreateEmptyFiles()) {
            VersionablePath nextVPath = metadata.getVersionablePath(nextEmpty, segmentsToRemove, prefixToAdd);
            ParsedFilePatch patch = result.createPatchFor(nextVPath);
            StateId afterState = metadata.getAfterStates().get(nextEmpty);
            if (afterState == null) {
                afterState = ParsedFilePatch.UNKNOWN_STATE;
            }
            StateId beforeState = metadata.getBeforeStates().get(nextEmpty);
            if (beforeState == null) {
                beforeState = ParsedFilePatch.UNKNOWN_STATE;
            }
            patch.addOp(new CreateEmptyFileOp(beforeState, afterState, nextVPath));
        }
        for (IPath nextFolderDelete : metadata.getDeletedDirectories()) {
            VersionablePath nextVPath = metadata.getVersionablePath(nextFolderDelete, segmentsToRemove, prefixToAdd);
            ParsedFilePatch patch = result.createPatchFor(nextVPath);
            patch.addOp(new DeleteFolderOp());
        }
        // Folder deletes are added before folder creates.
        for (IPath nextFolderCreate : metadata.getNewDirectories()) {
            VersionablePath nextVPath = metadata.getVersionablePath(nextFolderCreate, segmentsToRemove, prefixToAdd);
            ParsedFilePatch patch = result.createPatchFor(nextVPath);
            patch.addOp(new CreateFolderOp(nextVPath));
        }
        for (IPath nextLinkDelete : metadata.getDeletedLinks()) {
            VersionablePath nextVPath = metadata.getVersionablePath(nextLinkDelete, segmentsToRemove, prefixToAdd);
            ParsedFilePatch patch = result.createPatchFor(nextVPath);
            patch.addOp(new DeleteLinkOp());
        }
        for (Map.Entry<IPath, String> entry : metadata.getNewLinks().entrySet()) {
            metadata.getPropertyChanges();
            VersionablePath nextVPath = metadata.getVersionablePath(entry.getKey(), segmentsToRemove, prefixToAdd);
            ParsedFilePatch patch = result.createPatchFor(nextVPath);
            StateId afterState = metadata.getAfterStates().get(entry.getKey());
            StateId beforeState;
            if (afterState == null) {
                afterState = ParsedFilePatch.UNKNOWN_STATE;
                beforeState = ParsedFilePatch.UNKNOWN_STATE;
            } else {
                // A new link's before state is the deleted state of the same item, which marks the
                // op as a creation; without an after state, both states stay unknown.
                beforeState = StateId.getDeletedState(ISymbolicLink.ITEM_TYPE, afterState.getItemUUID());
            }
            // true marks a created link, and the directory flag comes from an is_directory token
            // on its header line.
            patch.addOp(new ApplyLinkStateChangeOp(entry.getValue(), metadata.getDirectoryLinks().contains(entry.getKey()), true, beforeState, afterState, nextVPath));
        }
        for (Map.Entry<IPath, String> entry : metadata.getChangedLinks().entrySet()) {
            VersionablePath nextVPath = metadata.getVersionablePath(entry.getKey(), segmentsToRemove, prefixToAdd);
            ParsedFilePatch patch = result.createPatchFor(nextVPath);
            StateId afterState = metadata.getAfterStates().get(entry.getKey());
            if (afterState == null) {
                afterState = ParsedFilePatch.UNKNOWN_STATE;
            }
            StateId beforeState = metadata.getBeforeStates().get(entry.getKey());
            if (beforeState == null) {
                beforeState = ParsedFilePatch.UNKNOWN_STATE;
            }
            patch.addOp(new ApplyLinkStateChangeOp(entry.getValue(), metadata.getDirectoryLinks().contains(entry.getKey()), false, beforeState, afterState, nextVPath));
        }
        // The hunk loop gets all 100 ticks, split into one per path, and each FilePatch of a path
        // gets 10 of that path's 100 ticks.
        SubMonitor hunkProgress = progress.newChild(100).setWorkRemaining(map.size());
        for (Map.Entry<IPath, List<FilePatch>> entry : map.entrySet()) {
            SubMonitor iterationProgress = hunkProgress.newChild(1).setWorkRemaining(100);
            IPath path = entry.getKey();
            // Marks the path as a file, and its ancestors as folders, before it is resolved, so
            // its target and the states copied further down carry those types.
            UUID itemId = metadata.getItemUUID(path);
            if (itemId != null) {
                metadata.adjustRelated(path, itemId, IFileItem.ITEM_TYPE);
            }

            // Empty files were handled above, so their diffs are not turned into hunks.
            if (metadata.getEmptyFiles().contains(path) || metadata.getCreateEmptyFiles().contains(path)) {
                // nothing to do here
                continue;
            }

            VersionablePath nextVPath = metadata.getVersionablePath(path, segmentsToRemove, prefixToAdd);
            ParsedFilePatch patch = result.createPatchFor(nextVPath);
            for (FilePatch nextPatch : entry.getValue()) {
                List<Hunk> hunks = Hunk.getHunks(nextPatch, iterationProgress.newChild(10));
                patch.addHunks(hunks);
            }
        }
        int moveIdx = 0;
        for (MoveInfo move : metadata.getMoves()) {
            // The before path is the key for both states, so the move op carries the states
            // recorded for the source path; either may be null, unlike in the loops above.
            IPath beforePath = new Path(move.getBeforePath());
            VersionablePath beforeVersionablePath = metadata.getVersionablePath(beforePath, segmentsToRemove, prefixToAdd);
            ParsedFilePatch patch = result.createPatchFor(beforeVersionablePath);
            IPath afterPath = new Path(move.getAfterPath());
            // The destination folder is resolved with a folder type hint, and the new name is
            // appended with a null folder id and the folder's component instead of being looked up
            // in the metadata.
            VersionablePath afterFolder = metadata.getVersionablePath(afterPath.removeLastSegments(1),
                    segmentsToRemove, prefixToAdd, IFolder.ITEM_TYPE);
            VersionablePath afterVersionablePath = afterFolder.append(afterPath.lastSegment(),
                    SiloedItemId.create(ItemId.getNullItem(IFolder.ITEM_TYPE), afterFolder.getSiloedItemId().getComponent()));
            StateId beforeState = metadata.getBeforeStates().get(beforePath);
            StateId afterState = metadata.getAfterStates().get(beforePath);
            // moveIdx numbers the moves in header order, starting at 0.
            patch.addOp(new MoveFileOp(afterVersionablePath, moveIdx++, beforeState, afterState));
        }
        // These two loops run after all retyping, so the StateIds they copy carry their final item
        // types.
        for (IPath nextFile : metadata.getBeforeStates().keySet()) {
            VersionablePath nextVPath = metadata.getVersionablePath(nextFile, segmentsToRemove, prefixToAdd);
            ParsedFilePatch patch = result.createPatchFor(nextVPath);
            StateId beforeState = metadata.getBeforeStates().get(nextFile);
            patch.setBeforeState(beforeState);
        }
        for (IPath nextFile : metadata.getAfterStates().keySet()) {
            VersionablePath nextVPath = metadata.getVersionablePath(nextFile, segmentsToRemove, prefixToAdd);
            ParsedFilePatch patch = result.createPatchFor(nextVPath);
            StateId afterState = metadata.getAfterStates().get(nextFile);
            patch.setAfterState(afterState);
        }
        Map<UUID, List<PropertyChange>> propertyChanges = metadata.getPropertyChanges();
        // Patches are looked up by item UUID; the changes for a UUID with no matching patch are
        // dropped.
        for (Map.Entry<UUID, List<PropertyChange>> entry : propertyChanges.entrySet()) {
            ParsedFilePatch patch = result.getPatchFor(entry.getKey());
            if (patch != null) {
                List<PropertyChange> changes = entry.getValue();
                ApplyStateChangeOp op = patch.getApplyStateChangeOp();
                // An existing state change op on the patch receives the delta; otherwise a
                // property-only op is added, built from the states set just above.
                if (op == null) {
                    op = new ApplyPropertyChangeOp(patch.getBeforeState(), patch.getAfterState(), patch.getVersionablePath());
                    patch.addOp(op);
                }
                Set<String> removals = NewCollection.hashSet();
                Map<String, String> mods = NewCollection.hashMap();
                // When a name is set more than once, the last value wins in mods; a name both
                // removed and set appears in both collections.
                for (PropertyChange propertyChange : changes) {
                    if (propertyChange.getValue() == null) {
                        removals.add(propertyChange.getName());
                    } else {
                        mods.put(propertyChange.getName(), propertyChange.getValue());
                    }
                }
                PropertyDelta delta = PropertyDelta.createDelta(removals, mods);
                op.setDelta(delta);
            }
        }
        return result;
    }

    /**
     * Parses the body diffs first, then calls getInputStream on the provider again to read the
     * metadata. Opening the stream gets 5 of 100 ticks and building the patch gets 95. The stream
     * is closed whether or not parsing succeeds, and an IOException is rethrown as a
     * FileSystemException.
     */
    public static ParsedPatch parse(IInputStreamProvider patchData, String encoding, int segmentsToRemove, IPath prefixToAdd, IProgressMonitor monitor) throws FileSystemException {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IStorage storage = new InputStreamStorage(patchData);
        FilePatch[] filePatches = FilePatchFactory.getFactory().parsePatch(storage);
        try {
            InputStream patchStream = patchData.getInputStream(progress.newChild(5));
            try {
                PatchMetadata metadata = parseMetadata(patchStream, encoding);
                return createPatch(metadata, Arrays.asList(filePatches), segmentsToRemove, prefixToAdd, progress.newChild(95));
            } finally {
                patchStream.close();
            }
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
    }
}
