package com.ibm.team.repository.common;

/**
 * A value object that is stored as part of an item, not as an item of its own.
 */
public interface IHelper {
}
