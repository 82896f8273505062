/*
 * Holds one column's old and new value for a row change. Both values pass through
 * ColumnValues.toColumnValue at construction, so a UUID becomes its text and an enumerator its
 * integer value. Equality compares the column by identity plus the converted values and ignores
 * the data type, so equal changes collapse in hash-based collections.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;

import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A changed column of a row: its old and new value, in the form in which values are stored (UUIDs
 * as text, enumeration literals as numbers).
 */
public class ColumnChange {

    private final ColumnMap column;

    /**
     * Null when the feature's type is not an EDataType, for instance a reference typed by an
     * EClass.
     */
    private final EDataType type;

    private final Object oldValue;

    private final Object newValue;

    /**
     * A change of the (single column of the) attribute.
     */
    public ColumnChange(FeatureMap featureMap, Object oldValue, Object newValue) {
        // Only the feature map's first attribute column is recorded for the attribute.
        this(featureMap.getFirstAttributeColumn(), dataType(featureMap.getFeature()), oldValue, newValue);
    }

    public ColumnChange(ColumnMap column, EDataType type, Object oldValue, Object newValue) {
        this.column = column;
        this.type = type;
        // Converting here makes a change built from a UUID equal to one built from that UUID's
        // text, since both hold the same string.
        this.oldValue = ColumnValues.toColumnValue(oldValue);
        this.newValue = ColumnValues.toColumnValue(newValue);
    }

    private static EDataType dataType(EStructuralFeature feature) {
        return feature.getEType() instanceof EDataType ? (EDataType) feature.getEType() : null;
    }

    public ColumnMap getColumn() {
        return this.column;
    }

    public EDataType getType() {
        return this.type;
    }

    public Object getOldValue() {
        return this.oldValue;
    }

    public Object getNewValue() {
        return this.newValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ColumnChange)) {
            return false;
        }
        ColumnChange other = (ColumnChange) obj;
        return this.column == other.column && same(this.oldValue, other.oldValue) && same(this.newValue, other.newValue);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // The identity hash matches the == test on column in equals, and the factor 31 mixes in
        // the old and new value hashes, with 0 for null.
        int h = System.identityHashCode(this.column);
        h = 31 * h + (this.oldValue == null ? 0 : this.oldValue.hashCode());
        return 31 * h + (this.newValue == null ? 0 : this.newValue.hashCode());
    }

    @Override
    public String toString() {
        return "ColumnChange[" + this.column.getDbName() + ": " + this.oldValue + " -> " + this.newValue + ']'; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
