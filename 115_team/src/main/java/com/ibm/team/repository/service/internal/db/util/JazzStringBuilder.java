/*
 * Wraps one StringBuilder and forwards every append, edit and query to it, returning this from the
 * appends and edits so that SQL text can be built by chained calls. The punctuation helpers each
 * add one fixed character or pair. Implementing CharSequence lets the builder itself be passed
 * wherever text is read, for example to another builder's append(CharSequence).
 */
package com.ibm.team.repository.service.internal.db.util;

import java.util.Iterator;

/**
 * A string builder for SQL text, with shorthands for the punctuation that statements are made
 * of. Every append returns the builder.
 */
public class JazzStringBuilder implements CharSequence {

    /**
     * This is the only state, and every method reads or changes it; StringBuilder is
     * unsynchronized, so threads sharing one instance must coordinate themselves.
     */
    private final StringBuilder b;

    public JazzStringBuilder() {
        this.b = new StringBuilder();
    }

    public JazzStringBuilder(int capacity) {
        this.b = new StringBuilder(capacity);
    }

    /**
     * The builder starts with a copy of the text; a null text throws NullPointerException, as
     * StringBuilder(String) does.
     */
    public JazzStringBuilder(String text) {
        this.b = new StringBuilder(text);
    }

    /**
     * StringBuilder.append(Object) appends String.valueOf(o), so a null argument adds the four
     * characters null rather than failing.
     */
    public JazzStringBuilder append(Object o) {
        b.append(o);
        return this;
    }

    /**
     * A null string also appends the text null, as StringBuilder does.
     */
    public JazzStringBuilder append(String s) {
        b.append(s);
        return this;
    }

    public JazzStringBuilder append(CharSequence s) {
        b.append(s);
        return this;
    }

    public JazzStringBuilder append(char c) {
        b.append(c);
        return this;
    }

    public JazzStringBuilder append(int i) {
        b.append(i);
        return this;
    }

    public JazzStringBuilder append(long l) {
        b.append(l);
        return this;
    }

    public JazzStringBuilder append(boolean v) {
        b.append(v);
        return this;
    }

    public JazzStringBuilder append(double d) {
        b.append(d);
        return this;
    }

    /** Appends a blank. */
    public JazzStringBuilder space() {
        b.append(' ');
        return this;
    }

    /** Appends a period. */
    public JazzStringBuilder dot() {
        b.append('.');
        return this;
    }

    /** Appends a comma. */
    public JazzStringBuilder comma() {
        b.append(',');
        return this;
    }

    /** Appends a comma and a blank. */
    public JazzStringBuilder commaSpace() {
        b.append(", "); //$NON-NLS-1$
        return this;
    }

    public JazzStringBuilder openParen() {
        b.append('(');
        return this;
    }

    public JazzStringBuilder closeParen() {
        b.append(')');
        return this;
    }

    /** Appends the text in parentheses. */
    public JazzStringBuilder parens(Object text) {
        b.append('(').append(text).append(')');
        return this;
    }

    /** Appends a vertical bar. */
    public JazzStringBuilder bar() {
        b.append('|');
        return this;
    }

    /** Appends a hyphen. */
    public JazzStringBuilder hyphen() {
        b.append('-');
        return this;
    }

    /** Appends a single quote. */
    public JazzStringBuilder singleQuote() {
        b.append('\'');
        return this;
    }

    /** Appends the text as an SQL string literal, doubling embedded quotes. */
    public JazzStringBuilder singleQuote(String text) {
        // Each quote inside the text is doubled, so it's becomes 'it''s'. No other character is
        // altered, and a null text throws NullPointerException from replace.
        b.append('\'').append(text.replace("'", "''")).append('\''); //$NON-NLS-1$ //$NON-NLS-2$
        return this;
    }

    /** Appends the elements separated by commas. */
    public JazzStringBuilder commaList(Iterator<?> elements) {
        // Commas go only between elements, with no blank, so elements 1, 2, 3 give 1,2,3. An empty
        // iterator adds nothing, null elements print as null, and the iterator is left exhausted.
        boolean first = true;
        while (elements.hasNext()) {
            if (!first) {
                b.append(',');
            }
            b.append(elements.next());
            first = false;
        }
        return this;
    }

    public int length() {
        return b.length();
    }

    public char charAt(int index) {
        return b.charAt(index);
    }

    public CharSequence subSequence(int start, int end) {
        return b.subSequence(start, end);
    }

    public void setLength(int length) {
        b.setLength(length);
    }

    public String substring(int start) {
        return b.substring(start);
    }

    public String substring(int start, int end) {
        return b.substring(start, end);
    }

    public int indexOf(String s) {
        return b.indexOf(s);
    }

    public int indexOf(String s, int from) {
        return b.indexOf(s, from);
    }

    public int lastIndexOf(String s) {
        return b.lastIndexOf(s);
    }

    /**
     * As in StringBuilder, an end past the length is treated as the length, while a start past the
     * length throws StringIndexOutOfBoundsException.
     */
    public JazzStringBuilder replace(int start, int end, String s) {
        b.replace(start, end, s);
        return this;
    }

    public JazzStringBuilder insert(int offset, String s) {
        b.insert(offset, s);
        return this;
    }

    public JazzStringBuilder deleteCharAt(int index) {
        b.deleteCharAt(index);
        return this;
    }

    public JazzStringBuilder delete(int start, int end) {
        b.delete(start, end);
        return this;
    }

    /**
     * The returned String is a snapshot that later appends do not change.
     */
    @Override
    public String toString() {
        return b.toString();
    }
}
