package com.ibm.team.repository.service.vvc;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Which concepts of a configuration update are ignored (kept out of comparisons and deliveries)
 * and which are internal (not recorded in change sets).
 */
public class ConceptFilters {

    private final Set<String> ignoredConcepts;

    private final Set<String> internalConcepts;

    /**
     * @param ignoredConcepts the ignored concepts, or <code>null</code> for none
     * @param internalConcepts the internal concepts, or <code>null</code> for none
     */
    public ConceptFilters(Set<String> ignoredConcepts, Set<String> internalConcepts) {
        // Copies the sets, so later changes to the caller's sets have no effect here.
        this.ignoredConcepts = ignoredConcepts == null ? Collections.<String>emptySet() : new HashSet<String>(ignoredConcepts);
        this.internalConcepts = internalConcepts == null ? Collections.<String>emptySet() : new HashSet<String>(internalConcepts);
    }

    public boolean isConceptIgnored(String concept) {
        // Null sets given to the constructor behave as empty, so this is then always false.
        return this.ignoredConcepts.contains(concept);
    }

    public boolean isConceptInternal(String concept) {
        return this.internalConcepts.contains(concept);
    }

    public int numberOfInternalConcepts() {
        return this.internalConcepts.size();
    }

    /**
     * @return whether every one of the concepts is internal
     */
    public boolean areAllConceptsInternal(Set<String> concepts) {
        // An empty set of concepts gives true.
        return this.internalConcepts.containsAll(concepts);
    }
}
