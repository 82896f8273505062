package com.ibm.team.repository.common.query.ast;

/**
 * A UUID constant.
 */
public interface IUUIDLiteral extends ILiteral {
}
