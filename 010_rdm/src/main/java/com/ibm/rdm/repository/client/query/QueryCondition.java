package com.ibm.rdm.repository.client.query;

/**
 * A query condition is a test on the resource attributes. (e.g. an attribute
 * equals a value)
 */
public abstract class QueryCondition {
}
