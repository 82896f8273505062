package com.ibm.team.repository.common.query.ast;

/**
 * Something a data query can select: a field, a literal or a function of them.
 */
public interface ISelectionElement {
}
