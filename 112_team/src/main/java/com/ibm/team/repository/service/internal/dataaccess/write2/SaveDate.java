/*
 * Binds a date attribute by converting the java.util.Date to a java.sql.Date with the same epoch
 * milliseconds and letting the current database provider bind it at this attribute's parameter
 * index.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;

public class SaveDate extends SaveAttribute implements ISaveFeature {

    public SaveDate(FeatureMap featureMap, int parameterIndex) {
            super(featureMap, parameterIndex);
    }
    
    /**
     * Never reached with null, because save in the base class sends null values to setNull.
     */
    protected void setParameter(PreparedStatement ps, Object rawValue) throws SQLException {
        Date value = (Date)rawValue;
        long epochMs = value.getTime();
        java.sql.Date sqlDate = new java.sql.Date(epochMs);
        final IDbProvider dbProvider = RepositoryDatabase.getCurrentDatabase().getDbProvider();
        dbProvider.setDateArg(ps, getParameterIndex(), sqlDate);
    }
}
