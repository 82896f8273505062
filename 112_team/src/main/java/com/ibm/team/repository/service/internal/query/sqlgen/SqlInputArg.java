package com.ibm.team.repository.service.internal.query.sqlgen;

/**
 * A parameter the SQL generator adds by itself (not one of the query's arguments): its number
 * among the added parameters (from 1), its type (query service code) and where its marker is in
 * the SQL text.
 */
public class SqlInputArg {

    /**
     * The number counts among the added parameters only, from 1, not among all markers.
     */
    private final int number;

    private final int type;

    /**
     * This is 0 until setPosition is called.
     */
    private int position;

    public SqlInputArg(int number, int type) {
        this.number = number;
        this.type = type;
    }

    public int getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    /** Records the length of the SQL text just after the parameter's marker. */
    public void setPosition(int position) {
        this.position = position;
    }
}
