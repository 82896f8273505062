package com.ibm.team.repository.service.internal.repair;

import org.eclipse.emf.ecore.EStructuralFeature;

import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;

/**
 * An item type and a path of features from it (null for the type alone). Immutable; equal when
 * the type (its class) and the features are.
 */
public class TypeAndFeaturePath {

    public final ItemType type;

    public final FeaturePath tail;

    public TypeAndFeaturePath(ItemType type, FeaturePath tail) {
        this.type = type;
        this.tail = tail;
    }

    /**
     * This path followed by the feature.
     */
    public TypeAndFeaturePath append(EStructuralFeature feature) {
        return new TypeAndFeaturePath(type, tail == null ? new FeaturePath(feature, null) : tail.append(feature));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TypeAndFeaturePath)) {
            return false;
        }
        TypeAndFeaturePath other = (TypeAndFeaturePath) obj;
        // Types compare by their EClass, so distinct ItemType objects of the same class are equal.
        // The type must not be null.
        return type.getAssociatedEClass() == other.type.getAssociatedEClass() && (tail == null ? other.tail == null : tail.equals(other.tail));
    }

    @Override
    public int hashCode() {
        // This hash agrees with equals: it uses the EClass, not the ItemType object.
        return 31 * type.getAssociatedEClass().hashCode() + (tail == null ? 0 : tail.hashCode());
    }

    @Override
    public String toString() {
        String typeName = ItemUtil.itemType2String(type);
        // The result is the type name, then "/", then the feature names joined by ".".
        return tail == null ? typeName : typeName + "/" + tail; //$NON-NLS-1$
    }
}
