/*
 * Abstract binder that writes one EMF attribute of an object into one parameter of a prepared
 * statement. save reads the attribute and sends null to setNull and any other value to the
 * subclass's setParameter. It wraps SQL failures in a RepositoryUpdateException that names the
 * feature path. An instance is built either from a feature map, which must map to exactly one
 * column, or directly from a column map, in which case no feature map is kept.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;

abstract class SaveAttribute implements ISaveFeature {
    protected int parameterIndex;

    protected ColumnMap columnMap;

    protected FeatureMap featureMap;

    public SaveAttribute(FeatureMap featureMap, int parameterIndex) {
        super();
        this.featureMap = featureMap;
        // featureMap is assigned before this check so that computeFeaturePath can build the
        // message from it; columnMap is still unset at this point.
        if ((featureMap.getColumnMaps().size() != 1)) {
            throw new IllegalStateException(NLS.bind("expecting one column per attribute: {0}", computeFeaturePath())); //$NON-NLS-1$
        }
        this.columnMap = featureMap.getFirstAttributeColumn();
        this.parameterIndex = parameterIndex;
    }

    public SaveAttribute(ColumnMap columnMap, int parameterIndex) {
        super();
        this.columnMap = columnMap;
        this.parameterIndex = parameterIndex;
    }

    protected String computeFeaturePath() {
        if (featureMap == null) {
            return columnMap.computeFeaturePath();
        }
        return featureMap.computeFeaturePath();
    }

    protected EAttribute getEAttribute() {
        if (featureMap == null) {
            // Without a feature map there is no attribute to return, so callers receive null.
            return null;
        }
        return (EAttribute)featureMap.getFeature();
    }

    protected int getParameterIndex() {
        return parameterIndex;
    }

    /**
     * Binds the attribute value of the given object; a null object or value is bound as SQL NULL.
     */
    public void save(PreparedStatement ps, EObject eObject) throws InternalRepositoryException {
        Object value = null;
        if (eObject != null) {
            value = getValue(eObject);
        }

        try {
            // Only SQLException is wrapped here; an InternalRepositoryException from setNull or
            // setParameter passes through unchanged.
            if (value == null) {
                setNull(ps);
            } else { // common path
                setParameter(ps, value);
            }
        }

        catch (SQLException e) {
            throw new RepositoryUpdateException(columnMap.computeFeaturePath(), e);
        }
    }

    protected abstract void setParameter(PreparedStatement ps, Object value) throws InternalRepositoryException,
            SQLException;

    protected void setNull(PreparedStatement ps) throws InternalRepositoryException, SQLException {
        // Binding null into a non-nullable column is refused before any call is made on the
        // statement.
        if (!columnMap.isNullable()) {
            throw new InternalRepositoryException(NLS.bind("Feature \"{0}\" must not be null.", //$NON-NLS-1$
                    computeFeaturePath()));
        }

        /*
         * providers that store timestamps as longs get nulls bound as BIGINT
         */
        if (RepositoryDatabase.getCurrentDatabase().getDbProvider().storesLongsForTimestamps()) {
            ps.setNull(parameterIndex, java.sql.Types.BIGINT);
        } else {
            ps.setNull(parameterIndex, columnMap.getJdbcType());
        }
    }

    public Object getValue(EObject eObject) throws InternalRepositoryException {
        // isSuperTypeOf is true for Item itself and for any subclass, so only items fail on an
        // unset attribute. Other objects get the attribute's default from eGet.
        if (!eObject.eIsSet(getEAttribute())
                && RepositoryPackage.eINSTANCE.getItem().isSuperTypeOf(eObject.eClass())) {
            throw new IllegalStateException(
                    "An unset attribute on a Item was found during save. This should never happen."); //$NON-NLS-1$
        }
        return eObject.eGet(getEAttribute());
    }

    public void saveNestedRows(EObject eObject, UUID rootUUID, IRowReceiver rr) throws TeamRepositoryException {
        // only nested table processor needs this!
    }
}
