package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds an attribute that is neither a timestamp nor a date (strings, numbers, booleans, UUIDs,
 * enumeration literals) in its stored form.
 */
class SaveValueAttribute extends SaveAttribute {

    SaveValueAttribute(FeatureMap featureMap, int parameterIndex) {
        super(featureMap, parameterIndex);
    }

    SaveValueAttribute(ColumnMap columnMap, int parameterIndex) {
        super(columnMap, parameterIndex);
    }

    /**
     * The value is passed to ColumnValues.bind as read from the object, and the column map decides
     * its stored form. The timestamp and date writers bind their values in their own way.
     */
    @Override
    protected void setParameter(PreparedStatement ps, Object value) throws SQLException {
        ColumnValues.bind(ps, getParameterIndex(), columnMap, value);
    }
}
