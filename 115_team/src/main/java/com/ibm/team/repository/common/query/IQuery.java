package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IBooleanInputArg;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IEnumInputArg;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemTypeInputArg;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;

/**
 * A query over the items of one item type. Parameters are numbered in the order they are
 * created; the values passed when the query runs follow that order.
 */
public interface IQuery {

    /** Sets the condition the items must meet, replacing any earlier one. */
    IQuery filter(IPredicate predicate);

    /** Asks for each result only once. */
    IQuery distinct();

    /** Limits the number of results; a negative limit means no limit. */
    void setResultLimit(int limit);

    /** Whether the query runs against every stream rather than the current configuration. */
    void setQueryAgainstAllStreams(boolean allStreams);

    /** Returns the negation of the condition. */
    IPredicate not(IPredicate predicate);

    /** Orders the results by the field, ascending. */
    IQuery orderByAsc(IField field);

    /** Orders the results by the field, descending. */
    IQuery orderByDsc(IField field);

    /** Orders the results by the text field, ascending, in the order of the server's locale. */
    IQuery orderByAscUsingLocale(IStringField field);

    /** Orders the results by the text field, descending, in the order of the server's locale. */
    IQuery orderByDscUsingLocale(IStringField field);

    /** Returns a new string parameter. */
    IStringInputArg newStringArg();

    /** Returns a new UUID parameter. */
    IUUIDInputArg newUUIDArg();

    /** Returns a new item handle parameter. */
    IItemHandleInputArg newItemHandleArg();

    /** Returns a new item type parameter. */
    IItemTypeInputArg newItemTypeArg();

    /** Returns a new boolean parameter. */
    IBooleanInputArg newBooleanArg();

    /** Returns a new timestamp parameter. */
    IDateTimeInputArg newDateTimeArg();

    /** Returns a new enumeration parameter. */
    IEnumInputArg newEnumArg();

    /** Returns a new integer parameter. */
    INumericInputArg newIntegerArg();

    /** Returns a new long parameter. */
    INumericInputArg newLongArg();
}
