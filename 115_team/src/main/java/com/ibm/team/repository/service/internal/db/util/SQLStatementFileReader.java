/*
 * Reads the whole file as UTF-8 at construction, and each next call scans on from the saved
 * position up to a semicolon outside single or double quotes. It drops comment lines and turns
 * each whitespace character into a blank. close only moves the position to the end, so any later
 * next returns the empty string.
 */
package com.ibm.team.repository.service.internal.db.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Reads the statements of a SQL script one by one: statements end with ';' (outside quoted text),
 * lines starting with "--" are comments.
 */
public class SQLStatementFileReader {

    private final String script;
    private int position = 0;

    public SQLStatementFileReader(String filePath) throws IOException {
        script = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
    }

    /**
     * @return the next statement without its ';', trimmed; the empty string at the end of the script
     */
    public String next() throws IOException {
        StringBuilder statement = new StringBuilder();
        // 0 means outside quotes; otherwise this holds the opening quote, and only that same
        // character ends the quoted text.
        char quote = 0;
        boolean lineStart = true;
        while (position < script.length()) {
            char c = script.charAt(position++);
            // A line whose first non-blank characters are -- is dropped up to and including its
            // newline; a -- later in a line stays in the statement.
            if (quote == 0 && lineStart && script.startsWith("--", skipBlanks(position - 1))) { //$NON-NLS-1$
                int end = script.indexOf('\n', position);
                position = end < 0 ? script.length() : end + 1;
                continue;
            }
            lineStart = c == '\n';
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ';') {
                // An empty statement such as the one between ;; is skipped, because the empty
                // string is reserved to mean the end of the script.
                String result = statement.toString().trim();
                if (result.length() > 0) {
                    return result;
                }
                continue;
            }
            statement.append(Character.isWhitespace(c) ? ' ' : c);
        }
        return statement.toString().trim();
    }

    private int skipBlanks(int from) {
        int i = from;
        while (i < script.length() && (script.charAt(i) == ' ' || script.charAt(i) == '\t')) {
            i++;
        }
        return i;
    }

    public void close() throws IOException {
        position = script.length();
    }
}
