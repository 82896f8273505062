/*
 * Checks SQLStatementFileReader, which reads a script one statement at a time; next returns each
 * statement without its closing semicolon.
 */
package com.ibm.team.repository.service.internal.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SQLStatementFileReaderTest {

    @Test
    void readsStatementsSkippingCommentsAndQuotedSemicolons(@TempDir Path dir) throws Exception {
        Path script = dir.resolve("s.sql");
        Files.write(script, ("-- a comment; not a statement\n"
                + "CREATE TABLE R.T (A CHAR(23),\n  B VARCHAR(10));\n"
                + "INSERT INTO R.T VALUES ('x;y', 'z'); ALTER TABLE R.T ADD CONSTRAINT T_PK PRIMARY KEY (A);\n").getBytes("UTF-8"));
        SQLStatementFileReader reader = new SQLStatementFileReader(script.toString());
        // The line break inside the statement becomes a space, which with the two indent spaces
        // gives the three spaces here. The "--" line is not returned as a statement, even though
        // it holds a semicolon.
        assertEquals("CREATE TABLE R.T (A CHAR(23),   B VARCHAR(10))", reader.next());
        assertEquals("INSERT INTO R.T VALUES ('x;y', 'z')", reader.next());
        assertEquals("ALTER TABLE R.T ADD CONSTRAINT T_PK PRIMARY KEY (A)", reader.next());
        // Past the last statement, next returns an empty string.
        assertEquals("", reader.next());
        reader.close();
    }
}
