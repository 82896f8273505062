package com.ibm.team.repository.common;

/**
 * The type of a virtual resource (see {@link IVirtual}).
 */
public interface IVirtualType extends IType {
}
