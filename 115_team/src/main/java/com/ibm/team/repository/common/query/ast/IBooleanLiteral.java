package com.ibm.team.repository.common.query.ast;

/**
 * A boolean constant.
 */
public interface IBooleanLiteral extends ILiteral {
}
