package com.ibm.team.repository.service.internal.query.sqlgen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.ibm.team.repository.common.internal.queryast.InputArg;

/**
 * The parameters of generated SQL in the order of their markers: query arguments
 * ({@link InputArg}, possibly several times) and parameters the generator added
 * ({@link SqlInputArg}).
 */
public class InputArgPositionMap {

    /**
     * There is one entry per marker, in marker order, so a query argument used twice appears
     * twice.
     */
    private final List<Object> args = new ArrayList<Object>();

    private final List<SqlInputArg> additionalArgs = new ArrayList<SqlInputArg>();

    public void addArg(InputArg arg) {
        args.add(arg);
    }

    /**
     * Added parameters go into both lists: args keeps their place among all markers,
     * additionalArgs their own order.
     */
    public void addArg(SqlInputArg arg) {
        args.add(arg);
        additionalArgs.add(arg);
    }

    /** The parameters the generator added, in the order they were added. */
    public List<SqlInputArg> additionalArgs() {
        return Collections.unmodifiableList(additionalArgs);
    }

    /** The number of parameter markers. */
    public int size() {
        return args.size();
    }

    /** The parameters, an {@link InputArg} or a {@link SqlInputArg} for each marker in order. */
    public Iterator<Object> iterator() {
        return Collections.unmodifiableList(args).iterator();
    }
}
