package com.ibm.rdm.commenting.model;

/**
 * A list of comments for a specific element.
 */
public interface ICommentsList {
}
