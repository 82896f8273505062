/*
 * Checks BasicJDBCLocation, which matches a location string against a parse pattern of ${name}
 * variables and literal text. It then fills the other patterns with the captured values. The
 * constructor takes the location, the parse pattern, the JDBC pattern, the unique pattern and the
 * masked pattern. A location that does not match the parse pattern is refused with
 * TeamRepositoryException.
 */
package com.ibm.team.repository.service.db.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class BasicJDBCLocationTest {

    /**
     * Numbered variables such as ${0} capture the literal stretches between named ones, so they
     * can be written back unchanged.
     */
    private static final String DB2_PARSE = "${0}//${address}/${database}:${1}password=${password};${2}";

    @Test
    void writesJdbcUniqueAndMaskedFormsOfADb2Location() throws TeamRepositoryException {
        IJDBCLocation location = new BasicJDBCLocation("jdbc:db2://localhost:50000/JAZZ:user=db2admin;password={password};",
                DB2_PARSE, null, "db2:/${address}/${database}", "${0}//${address}/${database}:${1}password=xxxxx;${2}");
        assertEquals("jdbc:db2://localhost:50000/JAZZ:user=db2admin;password={password};", location.getJDBCString());
        assertEquals("db2:/localhost:50000/JAZZ", location.getUniqueLocationString());
        assertEquals("jdbc:db2://localhost:50000/JAZZ:user=db2admin;password=xxxxx;", location.getMaskedLocationString());
    }

    @Test
    void wildcardsAreSkippedAndLiteralBracesKept() throws TeamRepositoryException {
        // ${*} matches "someoptionalstring//" without keeping it. The text {blah} is not a ${}
        // variable, so it must match literally and is copied through as is.
        IJDBCLocation location = new BasicJDBCLocation("{blah}parsing:/path:someoptionalstring//:user:pw",
                "{blah}parsing:${absolutePath}:${*}:${user}:${password}", "{blah}jdbc:${absolutePath}:${user}:${password}{blah}",
                null, null);
        assertEquals("{blah}jdbc:/path:user:pw{blah}", location.getJDBCString());
    }

    @Test
    void variablesComeFromValuesThenPropertiesThenGetters() throws TeamRepositoryException {
        Properties p = new Properties();
        p.setProperty("fromProperty", "P");
        // Nothing here calls this getter directly; ${dB2zSchemaName} reaches it by name.
        IJDBCLocation location = new BasicJDBCLocation("//host/X", "//${host}/${1}", null, null, null) {
            @SuppressWarnings("unused")
            public String getDB2zSchemaName() {
                return "DBZ";
            }
        };
        // Each source supplies one variable: host and 1 from the parsed location, fromProperty
        // from p, and dB2zSchemaName from the getter. ${unknown} becomes empty when the last
        // argument is false, and throws when it is true.
        assertEquals("host:X:P:DBZ:", location.getCustomString("${host}:${1}:${fromProperty}:${dB2zSchemaName}:${unknown}", p, false));
        assertThrows(TeamRepositoryException.class, () -> location.getCustomString("${unknown}", true));
    }

    @Test
    void aLocationOfAnotherFormIsRefused() {
        assertThrows(TeamRepositoryException.class,
                () -> new BasicJDBCLocation("thin:jazz@host", DB2_PARSE, null, null, null));
    }
}
