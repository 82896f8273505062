package com.ibm.rdm.commenting.model;

/**
 * A comment model.
 */
public interface IComment {
}
