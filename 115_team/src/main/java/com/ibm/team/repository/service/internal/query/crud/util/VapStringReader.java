package com.ibm.team.repository.service.internal.query.crud.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a string character by character, for picking apart statements and paths: peek at or take
 * the next character(s), skip, and gather characters up to a delimiter (which is left unread).
 * Reading a character past the end throws a RuntimeException.
 */
public class VapStringReader {

    private final String string;

    private int position;

    public VapStringReader(String string) {
        this.string = string;
        this.position = 0;
    }

    public boolean hasNext() {
        return this.position < this.string.length();
    }

    /**
     * @return the next character, without reading it
     */
    public char peek() {
        if (!hasNext()) {
            throw new RuntimeException("peeking past end of string"); //$NON-NLS-1$
        }
        return this.string.charAt(this.position);
    }

    /**
     * Reads the next character.
     */
    public char next() {
        if (!hasNext()) {
            throw new RuntimeException("read past end of string"); //$NON-NLS-1$
        }
        return this.string.charAt(this.position++);
    }

    /**
     * Reads the next characters (fewer at the end of the string).
     */
    public String next(int count) {
        // Negative counts read nothing; near the end fewer come back, e.g. with 3 left next(5)
        // returns those 3.
        int end = Math.min(this.string.length(), this.position + Math.max(0, count));
        String result = this.string.substring(this.position, end);
        this.position = end;
        return result;
    }

    /**
     * Skips one character.
     */
    public long skip() {
        return skip(1L);
    }

    /**
     * Skips the characters (not past the end).
     * 
     * @return the number skipped
     */
    public long skip(long count) {
        // Positive counts stop at the end: with 2 left, skip(5) moves 2 and returns 2.
        long skipped = Math.min(count, (long) (this.string.length() - this.position));
        if (skipped < 0) {
            // A negative count moves back, but not before the start: at position 3, skip(-5)
            // returns -3 and rewinds to 0.
            skipped = Math.max(count, (long) -this.position);
        }
        // The cast cannot overflow, as the amount skipped never exceeds the string's length.
        this.position += (int) skipped;
        return skipped;
    }

    /**
     * Skips the characters that are among the given ones.
     */
    public void skipChar(String chars) {
        // An empty set of characters skips nothing.
        while (hasNext() && chars.indexOf(this.string.charAt(this.position)) >= 0) {
            this.position++;
        }
    }

    /**
     * Skips white space.
     */
    public void skipSpaces() {
        while (hasNext() && Character.isWhitespace(this.string.charAt(this.position))) {
            this.position++;
        }
    }

    /**
     * Reads the characters up to the delimiter (or the end); the delimiter is not read.
     */
    public String gatherUntil(char delimiter) {
        int start = this.position;
        while (hasNext() && this.string.charAt(this.position) != delimiter) {
            this.position++;
        }
        return this.string.substring(start, this.position);
    }

    /**
     * Reads the characters up to any of the delimiters (or the end); the delimiter is not read.
     */
    public String gatherUntil(String delimiters) {
        int start = this.position;
        while (hasNext() && delimiters.indexOf(this.string.charAt(this.position)) < 0) {
            this.position++;
        }
        return this.string.substring(start, this.position);
    }

    /**
     * Reads a chunk in double quotes, quotes included; a doubled quote inside stands for one quote
     * character and does not end the chunk.
     */
    public String nextDoubleQuotedChunk() {
        StringBuilder b = new StringBuilder();
        // The first character is taken as the opening quote without checking it; at the end of the
        // string this throws.
        b.append(next()); // the opening quote
        // Without a closing quote the chunk runs to the end of the string and no error is raised.
        while (hasNext()) {
            char c = next();
            b.append(c);
            if (c == '"') {
                // Doubled quotes stay doubled in the result: "a""b" comes back as "a""b", all six
                // characters.
                if (hasNext() && peek() == '"') {
                    b.append(next());
                } else {
                    break;
                }
            }
        }
        return b.toString();
    }

    /**
     * @return the words of the unread rest of the string, split at white space
     */
    public List<String> asBlankDelimitedSubstrings() {
        List<String> result = new ArrayList<String>();
        // Trimmed first because splitting on leading white space yields an empty first word; the
        // length check drops the single empty word of a blank rest.
        for (String word : this.string.substring(this.position).trim().split("\\s+")) { //$NON-NLS-1$
            if (word.length() > 0) {
                result.add(word);
            }
        }
        return result;
    }
}
