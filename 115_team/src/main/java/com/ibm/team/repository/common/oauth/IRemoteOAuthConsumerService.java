/*
 * Declares an empty public interface with no methods, so implementing it requires nothing.
 */
package com.ibm.team.repository.common.oauth;

public interface IRemoteOAuthConsumerService {
}
