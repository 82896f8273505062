package com.ibm.team.repository.service.internal.repair;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A path of features from a class: the first feature and the rest of the path (null at the last
 * feature). Immutable; equal when the features are.
 */
public class FeaturePath {

    public final EStructuralFeature feature;

    public final FeaturePath tail;

    public FeaturePath(EStructuralFeature feature, FeaturePath tail) {
        this.feature = feature;
        this.tail = tail;
    }

    /**
     * This path followed by the feature.
     */
    public FeaturePath append(EStructuralFeature last) {
        // Nodes are immutable, so every node down to the end is rebuilt, which takes time linear
        // in the length. For example, "a.b" appended with c gives "a.b.c".
        return new FeaturePath(feature, tail == null ? new FeaturePath(last, null) : tail.append(last));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FeaturePath)) {
            return false;
        }
        FeaturePath other = (FeaturePath) obj;
        // Features are compared by identity: it must be the same EMF feature object, not merely
        // one with the same name.
        return feature == other.feature && (tail == null ? other.tail == null : tail.equals(other.tail));
    }

    @Override
    public int hashCode() {
        // This hash agrees with equals: it uses the features and the tail only.
        return 31 * feature.hashCode() + (tail == null ? 0 : tail.hashCode());
    }

    @Override
    public String toString() {
        return tail == null ? feature.getName() : feature.getName() + "." + tail; //$NON-NLS-1$
    }
}
