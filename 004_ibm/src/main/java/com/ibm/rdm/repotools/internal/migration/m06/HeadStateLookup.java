/*
 * Builds, from a collection of concept infos, lookups that say which migrated item states are
 * heads in which change set at which mapping time, and with which map type. For each version of
 * each concept, every migrated state becomes a Head for each configuration whose change set it
 * belongs to, optionally also for configurations reached through contributed states. A
 * VersionHeads keeps one head per change set and item, preferring the later migrated modified
 * time. Version results merge into a per-concept CombinedHeads and then into one overall
 * CombinedHeads, which prefers the later mapping time. The constructor turns that final map into
 * immutable lookups, and every query reads only those.
 */
package com.ibm.rdm.repotools.internal.migration.m06;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.Sets;
import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConceptInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.ConfigInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.StateInfo;
import com.ibm.rdm.repotools.internal.migration.m06.model.TransformedItem;
import com.ibm.rdm.repotools.internal.migration.m06.model.VersionInfo;
import com.ibm.rdm.service.provider.IModelItem;
import com.ibm.team.jfs.resource.internal.impl.ResourceImpl;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.IConfigurationManagementImportService.MapType;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class HeadStateLookup {

    /**
     * One candidate head: a migrated item state tied to one configuration and change set, plus the
     * modified time of the original revision it was migrated from; all three parts are required
     * non-null by the constructor.
     */
    public static class Head {
        
        public Head(IModelItem migratedItem, 
                ConfigInfo configInfo,
                Timestamp revisionModifiedTs) {
            
            Preconditions.checkNotNull(migratedItem);
            Preconditions.checkNotNull(configInfo);
            Preconditions.checkNotNull(revisionModifiedTs);
            
            this.migratedItem = migratedItem;
            this.configInfo = configInfo;
            this.revisionModifiedTs = revisionModifiedTs;
        }
        
        private final IModelItem migratedItem;
        private final ConfigInfo configInfo;
        private final Timestamp revisionModifiedTs;
        
        /**
         * The state id is not part of the key, so different states of the same item in one change
         * set compete for a single slot.
         */
        public Pair<String, UUID> getKey() {
            return Pair.of(configInfo.changeSetId, migratedItem.getItemId()); 
        }
        
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                .add("configuration", configInfo.configurationId)
                .add("changeSet", configInfo.changeSetId)
                .add("mapType", configInfo.mapType)
                .add("itemId", migratedItem.getItemId())
                .add("stateId", migratedItem.getStateId())
                .add("migratedModifiedTs", migratedItem.getModified())
                .add("revisionModifiedTs", revisionModifiedTs)
                .add("mappingTs", configInfo.mappingTime)
                .toString();
        }        
    }
    
    /**
     * Keeps at most one Head per (change set id, item id) key; each subclass decides through
     * doesOverride which of two competing heads is kept, and info only labels log output.
     */
    private static abstract class HeadsMap {
        protected final Object info;
        
        public HeadsMap(Object info) {
            this.info = info;
        }
        
        private final Map<Pair<String, UUID>, Head> combinedHeadStates = 
                Maps.newHashMap();
        
        /**
         * existing is null when nothing is stored under the key yet; returning true makes the
         * candidate replace it.
         */
        protected abstract boolean doesOverride(Head existing, Head candidate); 

        /**
         * Returns the replaced head only when the candidate wins over a stored one; it returns
         * null both when the slot was empty and when the candidate lost, so the result alone does
         * not tell those cases apart.
         */
        public Head put(Head newHead) {
            Preconditions.checkNotNull(newHead);
            
            Head existing = combinedHeadStates.get(newHead.getKey());
            
            if (doesOverride(existing, newHead)) {
                return combinedHeadStates.put(newHead.getKey(), newHead);
            } else {
                return null;
            }
        }

        /**
         * Each head of toMerge is replayed through this map's own put, so the receiver's
         * doesOverride, not the source's, settles conflicts.
         */
        public void putAll(HeadsMap toMerge) {                            
            for (Head newHead : toMerge.combinedHeadStates.values()) {
                Head existing = put(newHead);
                if (log.isDebugEnabled() && existing != null) {
                    log.debug("Existing head state is replaced with a new one.\n"+
                    "\tExisting: " + existing+"\n"+
                    "\tNew:      " + newHead);
                }
            }
        }
        
        /**
         * Groups every stored head under its change set id as a (state id, mapping time) pair,
         * whatever its map type; the set-valued multimap stores equal pairs only once.
         */
        public ImmutableMultimap<String, Pair<UUID, Timestamp>> getHeadStateLookupMap() {
            Multimap<String, Pair<UUID, Timestamp>> multimap = 
                MultimapBuilder.hashKeys().hashSetValues().build();
            
            for (Head head : combinedHeadStates.values()) {
                multimap.put(head.configInfo.changeSetId, 
                    Pair.of(head.migratedItem.getStateId(), head.configInfo.mappingTime));
            }
            
            return ImmutableMultimap.copyOf(multimap);
        }
        
        /**
         * Heads are regrouped here by (configuration id, item id), a coarser key than the stored
         * one, so within one configuration only one current or deleted head per item survives,
         * chosen by the same doesOverride. notCurrent heads never enter the result;
         * getMapTypeForHeadState infers them from headStateLookup instead.
         */
        public ImmutableMap<Pair<String, Pair<UUID, Timestamp>>, MapType> 
            getMapTypeLookupForCurrentAndDeleted() {
            
            Map<Pair<String, UUID>, Head> currentHeads = Maps.newHashMap();

            for (Head head : combinedHeadStates.values()) {
                if (head.configInfo.mapType == MapType.notCurrent) {
                    // we are interested in current or deleted items
                    // where the deleted ones should be interpreted
                    // as if they are current; so we skip notCurrent ones
                    continue;
                }
                
                String configId = head.configInfo.configurationId;
                UUID itemId = head.migratedItem.getItemId();
                Pair<String, UUID> key = Pair.of(configId, itemId);
                
                Head existing = currentHeads.get(key);
                
                if (doesOverride(existing, head)) {
                    currentHeads.put(key, head);
                }
            }
            
            Map<Pair<String, Pair<UUID, Timestamp>>, MapType> lookup =
                Maps.newHashMap();
            
            // The result is keyed by change set, state and mapping time; if two surviving heads
            // share all three, the one put last decides the map type.
            for (Head head : currentHeads.values()) {
                Pair<String, Pair<UUID, Timestamp>> key = Pair.of(
                    head.configInfo.changeSetId,
                    Pair.of(head.migratedItem.getStateId(), 
                            head.configInfo.mappingTime));
                
                lookup.put(key, head.configInfo.mapType);
            }
            
            return ImmutableMap.copyOf(lookup);
        }

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("HeadsMap for "+info+":\n");
            for (Head head : combinedHeadStates.values()) {
                buffer.append("\t"+head+"\n");
            }
            return buffer.toString();
        }

        public boolean isEmpty() {
            return this.combinedHeadStates.isEmpty();
        }


    }
    
    /**
     * Used per version; the head whose migrated item has the later modified time wins.
     */
    public static class VersionHeads extends HeadsMap {
        public VersionHeads(Object versionUri) {
            super(versionUri);
        }

        // If there are multiple matching heads and none of the conditions below result in a "true" answer, 
        // then the first one in the list will be preferred
        protected boolean doesOverride(Head existing, Head candidate) {
            if (existing == null) {
                return true; 
            }
            Timestamp existingTs = existing.migratedItem.getModified();
            Timestamp candidateTs = candidate.migratedItem.getModified();
            boolean candidateBefore = candidate.revisionModifiedTs.before(existing.revisionModifiedTs);

            // Equal migrated modified times: for the same state id the candidate wins when its
            // mapping time is equal or later (existing mapped at t1, candidate at t2 > t1 gives
            // true, t2 < t1 gives false); for different state ids it always wins, so the head put
            // last is kept.
            if (existingTs.equals(candidateTs)) {
                if (existing.migratedItem.getStateId().equals(candidate.migratedItem.getStateId())) {
                    Timestamp existingMappingTs = existing.configInfo.mappingTime;
                    Timestamp candidateMappingTs = candidate.configInfo.mappingTime;
                    log.debug("doesOverride (same stateId) for  "+ info +
                            ": "+existing.configInfo.mappingTime+ " and "+ 
                            candidate.configInfo.mappingTime);                    
                    if (existingMappingTs.equals(candidateMappingTs) || 
                        existingMappingTs.before(candidateMappingTs)) {
                        return true;
                    } else {
                        return false;
                    }
                }
                // Both branches only log; the answer for equal modified times with different state
                // ids is true either way.
                if (existing.configInfo.equals(candidate.configInfo)) {
                    log.debug(String.format(
                        "Existing/candidate11 %s same timestamp: override=true, candidateBefore=%s,\n\texisting= %s,\n\tcandidate=%s,\n\texisting migrated=%s,\n\tcandidate migrated=%s\n\tconfigInfo=%s",
                        info, candidateBefore, existing, candidate, existing.migratedItem.toString(), candidate.migratedItem.toString(), candidate.configInfo));
                } else {
                    log.debug(String.format(
                        "Existing/candidate12 %s same timestamp, different config: override=true, candidateBefore=%s,\n\texisting= %s,\n\tcandidate=%s,\n\texisting migrated=%s,\n\tcandidate migrated=%s,\n\texisting configInfo=%s,\n\tcandidate configInfo=%s",
                        info, candidateBefore, existing, candidate, existing.migratedItem.toString(), candidate.migratedItem.toString(), existing.configInfo, candidate.configInfo));
                }
                return true;
            }

            // different timestamp, same or different config
            boolean override = existingTs.before(candidateTs);
            // With different modified times the later migrated item wins whatever the
            // configuration; the branches below only pick the log level, warning when a current
            // mapping is replaced by a non-current one.
            if (existing.configInfo.equals(candidate.configInfo)) {
                log.debug(String.format(
                    "Existing/candidate21 %s timestamp: override=%s, candidateBefore=%s,\n\texisting= %s,\n\tcandidate=%s,\n\texisting migrated= %s,\n\tcandidate migrated=%s\n\tconfigInfo=%s",
                    info, override, candidateBefore, existing, candidate, existing.migratedItem.toString(), candidate.migratedItem.toString(), candidate.configInfo));
            } else {
                if (override && existing.configInfo.mapType == MapType.current
                    && candidate.configInfo.mapType != MapType.current) {
                    log.warn(String.format(
                        "Existing/candidate31 %s timestamp,config,mapType: override=%s, candidateBefore=%s,\n\texisting= %s,\n\tcandidate=%s,\n\texisting migrated= %s,\n\tcandidate migrated=%s\n\texisting configInfo=%s\n\tcandidate configInfo=%s",
                        info, override, candidateBefore, existing, candidate, existing.migratedItem.toString(), candidate.migratedItem.toString(), existing.configInfo, candidate.configInfo));                    
                } else {
                    log.debug(String.format(
                        "Existing/candidate32 %s timestamp,config: override=%s, candidateBefore=%s,\n\texisting= %s,\n\tcandidate=%s,\n\texisting migrated= %s,\n\tcandidate migrated=%s\n\texisting configInfo= %s\n\tcandidate configInfo=%s",
                        info, override, candidateBefore, existing, candidate, existing.migratedItem.toString(), candidate.migratedItem.toString(), existing.configInfo, candidate.configInfo));                    
                }
            }
            return override;
        }
    }
    
    /**
     * Merges heads across versions and concepts: the later mapping time wins, and on equal mapping
     * times the later original revision modified time wins; on a full tie the head already stored
     * stays.
     */
    private static class CombinedHeads extends HeadsMap {
        public CombinedHeads(Object info) {
            super(info);
        }

        protected boolean doesOverride(Head existing, Head candidate) {
            if (existing == null) {
                return true; 
            }
            Timestamp existingMapTs = existing.configInfo.mappingTime;
            Timestamp candidateMapTs = candidate.configInfo.mappingTime;
            // Example: both mapped at the same time, existing revision modified at 10:00,
            // candidate at 10:05, so before returns true and the candidate replaces it.
            if (existingMapTs.equals(candidateMapTs)) {
                return existing.revisionModifiedTs.before(candidate.revisionModifiedTs);
            } else {
                return existingMapTs.before(candidateMapTs);
            }
        }
    }
    
    private final static IDNLog log = DNLogFactory.getLog(HeadStateLookup.class);

    /**
     * Change set id to the (state id, mapping time) pairs of every surviving head, current,
     * deleted or notCurrent.
     */
    private final ImmutableMultimap<String, Pair<UUID, Timestamp>> headStateLookup;
    /**
     * The state ids of headStateLookup without change set or time, for isHeadState.
     */
    private final ImmutableSet<UUID> allHeadStates;

    /**
     * Holds only current and deleted winners; a head missing here but present in headStateLookup
     * is answered as notCurrent.
     */
    private final ImmutableMap<Pair<String, Pair<UUID, Timestamp>>, MapType> 
        mapTypeLookupForCurrentAndDeleted;

    /**
     * When false, getHeadsOfAVersion skips configurations that are reached only through
     * contributed states.
     */
    private final boolean considerContributedStateMappings;
    
    /**
     * May be null, in which case log messages use the full toString of a transformed item.
     */
    private final Abbreviator abbreviator;

    /**
     * All lookups are computed once here, so queries afterwards are plain map reads on immutable
     * data.
     */
    private HeadStateLookup(Abbreviator abbreviator, 
            Collection<ConceptInfo> conceptInfos,
            boolean considerContributedStateMappings) {
        this.abbreviator = abbreviator;
        this.considerContributedStateMappings = considerContributedStateMappings;

        // Both fields above must be set before this call, because getHeadsOfAVersion reads
        // considerContributedStateMappings and logs through the abbreviator.
        CombinedHeads combinedHeads = getCombinedHeads(conceptInfos);
        
        headStateLookup = combinedHeads.getHeadStateLookupMap();
        mapTypeLookupForCurrentAndDeleted = combinedHeads.getMapTypeLookupForCurrentAndDeleted();
        
        // Drops the change set and time from each pair, keeping each state id once.
        allHeadStates = ImmutableSet.<UUID>builder()
            .addAll(headStateLookup.values().stream()
            .map(p -> p.getLeft())
            .collect(Collectors.toSet()))
            .build();
        
        // The dumps below can be large, so they are built only when debug logging is on.
        if (log.isDebugEnabled()) {
            if (!combinedHeads.isEmpty()) {
                log.debug(combinedHeads);
            } else {
                log.debug("combinedHeads is empty");                
            }
            logMap("headStateLookup", headStateLookup.asMap());
            logMap("mapTypeLookupForCurrentAndDeleted", mapTypeLookupForCurrentAndDeleted);
        }
    }

    /**
     * Same as create(null, conceptInfos): no abbreviator, contributed states included.
     */
    public HeadStateLookup(Collection<ConceptInfo> conceptInfos) {
        this(null, conceptInfos, true);
    }
    
    
    public static HeadStateLookup create(Abbreviator abbreviator, 
            Collection<ConceptInfo> conceptInfos) {
        return new HeadStateLookup(abbreviator, conceptInfos, true);
    }

    /**
     * Builds the lookups from the direct configurations of each version only.
     */
    public static HeadStateLookup createWithoutContributedStateMappings(Abbreviator abbreviator,
            Collection<ConceptInfo> conceptInfos) {
        return new HeadStateLookup(abbreviator, conceptInfos, false);
    }
    
    
    /**
     * Receives headStateLookup.asMap() too, so each line then shows one change set with its whole
     * collection of pairs.
     */
    private void logMap(String msg, ImmutableMap<?, ?> map) {
        if (!map.isEmpty()) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                log.debug(String.format("%s: %s -> %s", 
                    msg, e.getKey(), e.getValue()));
            }
        } else {
            log.debug(msg +" is empty");
        }
    }

    /**
     * states maps a version URI to the states recorded for it. The revision timestamp of every
     * head built here is the modified time of the original state, read through the ResourceImpl
     * cast.
     */
    private VersionHeads getHeadsOfAVersion(ImmutableMultimap<String, StateInfo> states, VersionInfo versionInfo) {
        log.debug(() -> "gHOV: "+versionInfo);

        String versionUri = versionInfo.getVersion();
        VersionHeads headsOfVersion = new VersionHeads(versionUri);

        for (StateInfo s : states.get(versionUri)) {
            ResourceImpl origRes = (ResourceImpl) s.getOriginalState();
            
            // now we need to figure out for each state, which 
            // configurations need this item
            for (TransformedItem transformed : s.getMigratedItemStates()) {
                IModelItem item = transformed.getItem();
                
                // Change sets already served directly by this version for this transformed item;
                // reset per item so a contributed configuration cannot replace the head of a
                // change set the version covers itself.
                Set<String> processedChangeSetIds = Sets.newHashSet();
                
                for (ConfigInfo configInfo : versionInfo.getConfigurationInfo()) {
                    // A configuration only gets a head when the transformed item lists its change
                    // set; the others are skipped.
                    if (!transformed.getChangeSetIds().contains(configInfo.changeSetId)) {
                        // this transformed is not related to this particular configuration
                        // so it won't end up in this version of the configuration
                        log.debug(String.format("gHOV: unrelated %s, %s", transformed.getItem().getStateId(), configInfo.changeSetId));
                        continue;
                    }

                    log.debug(() -> String.format(
                        "gHOV: version=%s\n\ttransformed=%s\n\tconfigInfo=%s\n\torigMod=%s",
                        versionUri, getAbbreviatedToString(transformed), 
                        configInfo, origRes.getModified()));
                    
                    processedChangeSetIds.add(configInfo.changeSetId);
                    
                    Head head = new Head(item, configInfo, origRes.getModified());
                    headsOfVersion.put(head);
                }

                // Contributed states without version info add nothing; the others offer their
                // configurations under the same change set filter.
                if (considerContributedStateMappings) {
                    Set<StateInfo> contributedStates = transformed.getContributedStates();
                    for (StateInfo cs : contributedStates) {
                        Optional<VersionInfo> contributedVersionInfo = cs.getVersionInfo();
        
                        if (contributedVersionInfo.isPresent()) {
                            log.trace("gHOV: start contributed versioninfo: "+contributedVersionInfo.get());
                            for (ConfigInfo configInfo : contributedVersionInfo.get().getConfigurationInfo()) {
                                if (!transformed.getChangeSetIds().contains(configInfo.changeSetId)) {
                                    // this transformed is not related to this particular configuration
                                    // so it won't end up in this version of the configuration
                                    log.debug(() -> String.format("gHOV: con-unrelated %s, %s",
                                        transformed.getItem().getStateId(), configInfo.changeSetId));
                                    continue;
                                }
                                if (processedChangeSetIds.contains(configInfo.changeSetId)) {
                                    log.debug(() -> String.format("gHOV: con-processed %s, %s",
                                        transformed.getItem().getStateId(), configInfo.changeSetId));
                                    continue;
                                }
                                
                                log.debug(() -> String.format(
                                    "gHOV: con-head version=%s\n\ttransformed=%s\n\tconfigInfo=%s\n\torigMod=%s",
                                    versionUri, 
                                    getAbbreviatedToString(transformed),
                                    configInfo, 
                                    origRes.getModified()));
            
                                // A contributed head still uses this version's original modified
                                // time, not that of the contributed state.
                                Head head = new Head(item, configInfo, origRes.getModified());
                                headsOfVersion.put(head);
                            }
                        }
                        log.trace("gHOV: end contributed versioninfo");
                    }
                }
            }
        }

        log.trace("gHOV: done");        
        return headsOfVersion;
    }
    
    /**
     * Get the heads of a concept by combining the heads of each of its versions.
     */
    private CombinedHeads getHeadsOfAConcept(Collection<ConceptInfo> conceptInfos, 
        ConceptInfo concept) {
        
        log.trace("gHOC of "+concept.getConcept());
        
        // Each version's VersionHeads is merged under the CombinedHeads rule, so across versions
        // of one concept the later mapping time wins.
        CombinedHeads conceptHeads = new CombinedHeads(concept.getConcept());
        ImmutableMultimap<String, StateInfo> states = concept.getStates();
        for (VersionInfo version : concept.getVersions().values()) {
            conceptHeads.putAll(getHeadsOfAVersion(states, version));
        }        
        
        log.trace("gHOC: "+conceptHeads);
        
        return conceptHeads;
    }
    
    
    /**
     * Get the combined heads of all concepts.
     */
    private CombinedHeads getCombinedHeads(Collection<ConceptInfo> conceptInfos) {
        // The list of concept URIs serves only as the label of the combined map in logs.
        List<String> allConceptUris = conceptInfos.stream()
            .map(ci -> ci.getConcept())
            .collect(Collectors.toList());
        
        CombinedHeads combinedHeadsMap = new CombinedHeads(allConceptUris);
        
        // Heads from different concepts compete only when they share change set id and item id.
        for (ConceptInfo concept : conceptInfos) {
            combinedHeadsMap.putAll(getHeadsOfAConcept(conceptInfos, concept));
        }
        
        return combinedHeadsMap;
    }

    /**
     * An explicit current or deleted entry answers first; otherwise a pair that is a head in the
     * change set answers notCurrent, which also covers a current or deleted head that lost to
     * another change set of its configuration. A pair that is no head gives absent.
     */
    public Optional<MapType> getMapTypeForHeadState(String changeSetId,
            UUID stateId, Timestamp mappingTimestamp) {
        Pair<UUID, Timestamp> stateAtTime = Pair.of(stateId, mappingTimestamp);
        MapType mapType = 
            mapTypeLookupForCurrentAndDeleted.get(Pair.of(changeSetId, stateAtTime));

        if (mapType == null) {
            // ImmutableMultimap.get returns an empty collection for an unknown change set, so this
            // simply misses.
            if (headStateLookup.get(changeSetId).contains(stateAtTime)) {
                return Optional.of(MapType.notCurrent);
            }
        }

        return Optional.fromNullable(mapType);
    }

    /**
     * Takes its arguments in a different order from getMapTypeForHeadState; true for any map type,
     * notCurrent included.
     */
    public boolean isHeadStateInCs(UUID stateId, Timestamp mappingTime, String changeSetId) {
        return getMapTypeForHeadState(changeSetId, stateId, mappingTime).isPresent();
    }

    /**
     * Checks the state id alone, across all change sets and mapping times.
     */
    public boolean isHeadState(UUID stateId) {
        return allHeadStates.contains(stateId);
    }

    /**
     * True only for an explicit current entry; deleted, notCurrent and absent all give false.
     */
    public boolean isCurrent(String changeSetId, UUID stateId, Timestamp mappingTime) {
        return Optional.of(MapType.current).equals(
            getMapTypeForHeadState(changeSetId, stateId, mappingTime));
    }

    public boolean getIncludesContributedMappings() {
        return considerContributedStateMappings;
    }
    
    private <T> String getAbbreviatedToString(TransformedItem o) {
        if (abbreviator == null) {
            return o.toString();
        } else {
            return abbreviator.getAbbreviation(o);
        }
    }
}
