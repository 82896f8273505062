package com.ibm.team.repository.common.query.ast;

/**
 * A parameter of a query, given a value when the query runs.
 */
public interface IInputArg {
}
