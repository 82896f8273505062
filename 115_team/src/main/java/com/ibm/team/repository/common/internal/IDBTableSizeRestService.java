/*
 * An empty interface: it declares no methods and extends nothing.
 */
package com.ibm.team.repository.common.internal;

public interface IDBTableSizeRestService {
}
