package com.ibm.team.repository.common.query.ast;

/**
 * A string constant.
 */
public interface IStringLiteral extends ILiteral {
}
