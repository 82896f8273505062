package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

/**
 * Collects what is needed to insert the rows of one table: the columns to set (in the order of the
 * INSERT's column list), the values fixed as literals, and the savers of the features and
 * collections of the objects stored in the table. Savers of an inlined reference can be collected
 * apart (push, add, pop).
 */
public class WriterCollector {

    private final TableMap map;

    private final EClass eClass;

    private final List<ColumnMap> columnsToSet = new ArrayList<ColumnMap>();

    private final Map<ColumnMap, String> literals = new HashMap<ColumnMap, String>();

    /**
     * Both lists work as stacks. The first list holds the table's own savers and each pushed list
     * holds those of an inlined reference, and adds always go to the last list.
     */
    private final LinkedList<List<ISaveFeature>> featureSavers = new LinkedList<List<ISaveFeature>>();

    private final LinkedList<List<ISaveCollection>> collectionSavers = new LinkedList<List<ISaveCollection>>();

    /**
     * Collects for the rows of objects of the class stored in the table.
     */
    public WriterCollector(TableMap map, EClass eClass) {
        this.map = map;
        this.eClass = eClass;
        // Push and pop must pair up. An extra pop would remove this base list, which the getters
        // return.
        this.featureSavers.add(new ArrayList<ISaveFeature>());
        this.collectionSavers.add(new ArrayList<ISaveCollection>());
    }

    /**
     * Collects for the entries of a collection, stored in its child table; the child table's parent
     * key, root key and position columns (where it has them) come first.
     */
    public WriterCollector(MultivaluedFeatureMap featureMap) {
        this(featureMap.getChildTableMap(), featureMap.getEReferenceType());
        ChildTableMap child = featureMap.getChildTableMap();
        // This order fixes the parameter positions. With all three columns present, the parent key
        // is 1, the root key 2 and the position 3. A missing column moves the later ones down.
        for (ColumnMap column : new ColumnMap[] { child.getParentKeyColumn(), child.getRootKeyColumn(), child.getPositionColumn() }) {
            if (column != null) {
                addColumnToSet(column);
            }
        }
    }

    public TableMap getMap() {
        return this.map;
    }

    public EClass getEClass() {
        return this.eClass;
    }

    /**
     * Adds the column (once).
     * 
     * @return the column's parameter position in the INSERT (counting from 1, literals excluded)
     */
    public int addColumnToSet(ColumnMap column) {
        // A column already present keeps its first place, so adding it again returns the same
        // index.
        if (!this.columnsToSet.contains(column)) {
            this.columnsToSet.add(column);
        }
        return parameterIndex(column);
    }

    public void addColumnsToSet(List<?> columns) {
        for (Object column : columns) {
            addColumnToSet((ColumnMap) column);
        }
    }

    private int parameterIndex(ColumnMap column) {
        // Only parameter columns are counted. With columns A, B and C where B is a literal, A is 1
        // and C is 2. A literal column or an unknown column gives -1.
        int index = 0;
        for (ColumnMap c : this.columnsToSet) {
            if (!this.literals.containsKey(c)) {
                index++;
            }
            if (c == column) {
                return this.literals.containsKey(c) ? -1 : index;
            }
        }
        return -1;
    }

    /**
     * The column gets the literal in the INSERT instead of a parameter. Set literals after the
     * parameter columns, so their positions stay as returned.
     */
    public void setLiteral(ColumnMap column, String literal) {
        // A column already in the list keeps its place in the INSERT's column list but no longer
        // counts as a parameter.
        this.literals.put(column, literal);
        if (!this.columnsToSet.contains(column)) {
            this.columnsToSet.add(column);
        }
    }

    /**
     * @return the literal of the column, or <code>null</code> when it is set by a parameter
     */
    public Object getLiteral(ColumnMap column) {
        return this.literals.get(column);
    }

    public List<ColumnMap> getColumnsToSet() {
        return this.columnsToSet;
    }

    /**
     * Every literal must belong to a column of the INSERT.
     */
    public void checkLiteralConsistency() throws InternalRepositoryException {
        for (ColumnMap column : this.literals.keySet()) {
            if (!this.columnsToSet.contains(column)) {
                throw new InternalRepositoryException(NLS.bind("Literal for a column that is not set: {0}", column.getDbName())); //$NON-NLS-1$
            }
        }
    }

    public void addFeatureSaver(ISaveFeature saver) {
        this.featureSavers.getLast().add(saver);
    }

    public void addCollectionSaver(ISaveCollection saver) {
        this.collectionSavers.getLast().add(saver);
    }

    public List<ISaveFeature> getFeatureSavers() {
        // Savers still on a pushed list are not included; only the base list is returned.
        return this.featureSavers.getFirst();
    }

    public List<ISaveCollection> getCollectionSavers() {
        return this.collectionSavers.getFirst();
    }

    /**
     * Feature savers added from now on go to a list of their own, until {@link #popEmbeddedSavers()}.
     */
    public void pushEmbeddedSaversForInlinedFeature() {
        this.featureSavers.add(new ArrayList<ISaveFeature>());
    }

    public List<ISaveFeature> popEmbeddedSavers() {
        // The popped list leaves the collector, so its savers are reachable only through the
        // returned list.
        return this.featureSavers.removeLast();
    }

    /**
     * Collection savers added from now on go to a list of their own, until
     * {@link #popEmbeddedCollections()}.
     */
    public void pushEmbeddedCollectionsForInlinedFeature() {
        this.collectionSavers.add(new ArrayList<ISaveCollection>());
    }

    public List<ISaveCollection> popEmbeddedCollections() {
        return this.collectionSavers.removeLast();
    }
}
