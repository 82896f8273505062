/*
 * Compares two recorded sets of mappings for one concept and counts, per configuration id, how
 * many mappings appear in only one of them. Each differing mapping is logged together with the
 * side it came from.
 */
package com.ibm.rdm.repotools.internal.migration.m06;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.ibm.rdm.logging.DNLogFactory;
import com.ibm.rdm.logging.IDNLog;
import com.ibm.rdm.repotools.internal.migration.m06.MigrationDaoRecorder.Mapping;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MappingDiff {
    private static final IDNLog log = DNLogFactory.getLog(MappingDiff.class);

    private final Set<Mapping> left;
    private final Set<Mapping> right;
    
    private final String conceptUri;
    
    /**
     * left holds the first recording, right the second.
     */
    private MappingDiff(String conceptUri,
        Set<Mapping> recordingV1,
        Set<Mapping> recordingV2) {
        this.conceptUri = conceptUri;
        this.left = recordingV1;
        this.right = recordingV2;
    }

    public static MappingDiff create(String conceptUri,
        Set<Mapping> recordingV1,
        Set<Mapping>recordingV2) {
        // the preconditions guard against null
        return new MappingDiff(conceptUri,
            Preconditions.checkNotNull(recordingV1),
            Preconditions.checkNotNull(recordingV2));
    }

    /**
     * Returns an empty map when both sets are equal. Otherwise each mapping in the symmetric
     * difference is logged with two flags, exactly one of them true, and counted under its
     * configuration id; one mapping only in the first set and another only in the second, both for
     * configuration A, give {A=2}.
     */
    public Map<String, Integer> report() {
        // either the report verifies that it is fine
        // or we report problems found

        Sets.SetView<Mapping> diffs = 
            Sets.symmetricDifference(left, right);
        
        // The symmetric difference is a live view, so neither set may change while this loop runs.
        Map<String, Integer> affectedConfigs = new HashMap<>();

        if (diffs.size() == 0) {
            return affectedConfigs;
        }

        
        log.info(String.format("Mapping diffs for %s; size=%d",
            conceptUri, diffs.size()));
        
        for (Mapping e : diffs) {
            boolean onlyInV1 = left.contains(e);
            boolean onlyInV2 = right.contains(e);
            
            log.info(String.format("Mapping diff for %s; %s:%s; %s",
                conceptUri, onlyInV1, onlyInV2, e));
            
            // A configuration seen for the first time starts at 1; each further differing mapping
            // adds 1.
            affectedConfigs.compute(e.configurationId, (k, v) -> {
                return v == null ? 1 : 1+v;
            });
        }

        return affectedConfigs;
    }

}
