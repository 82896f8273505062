/*
 * Checks how DataType maps JDBC column types and attribute class names to the query service's type
 * codes. A column type with no code, BLOB here, is refused with IllegalArgumentException.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Types;

import org.junit.jupiter.api.Test;

class DataTypeTest {

    @Test
    void columnTypesGiveTheQueryServiceCodes() {
        // the schema stores UUIDs as CHAR and booleans as TINYINT
        assertEquals(DataType.QUERY_UUID, new DataType(Types.CHAR).queryValue());
        assertEquals(DataType.QUERY_BOOLEAN, new DataType(Types.TINYINT).queryValue());
        assertEquals(DataType.QUERY_STRING, new DataType(Types.VARCHAR).queryValue());
        assertEquals(DataType.QUERY_LONG, new DataType(Types.BIGINT).queryValue());
        assertEquals(DataType.QUERY_TIMESTAMP, new DataType(Types.TIMESTAMP).queryValue());
        // The item type has no JDBC type of its own, so it comes from a separate factory method.
        assertEquals(DataType.QUERY_ITEM_TYPE, DataType.newItemType().queryValue());
        assertThrows(IllegalArgumentException.class, () -> new DataType(Types.BLOB));
    }

    @Test
    void attributeClassesGiveTheirTypes() {
        // getType takes the class name as a string, including primitive names such as "boolean".
        assertEquals(DataType.QUERY_UUID, DataType.getType("com.ibm.team.repository.common.UUID").queryValue());
        assertEquals(DataType.QUERY_STRING, DataType.getType("java.lang.String").queryValue());
        assertEquals(DataType.QUERY_BOOLEAN, DataType.getType("boolean").queryValue());
        assertEquals(DataType.QUERY_TIMESTAMP, DataType.getType("java.sql.Timestamp").queryValue());
        // enumerations are stored as their integer values
        assertEquals(DataType.QUERY_INTEGER, DataType.getType("com.ibm.team.repository.common.model.AppRenameStatus").queryValue());
    }
}
