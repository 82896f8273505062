/*
 * Declares an empty interface; implementing it adds no methods or behaviour.
 */
package com.ibm.team.repository.service.internal;

public interface IFriendConfigChangeListenerService {
}
