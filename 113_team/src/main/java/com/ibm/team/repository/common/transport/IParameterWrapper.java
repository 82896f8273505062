/*
 * Marker interface with no methods; implementing it adds no behaviour or obligations.
 */
package com.ibm.team.repository.common.transport;

public interface IParameterWrapper {
}
