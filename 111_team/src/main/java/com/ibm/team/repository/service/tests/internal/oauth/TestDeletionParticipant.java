/*
 * Lets tests block OAuth consumer deletion. A static, lock-guarded list of consumer keys is filled
 * and emptied by the two static methods, and shouldAllowConsumerDeletion vetoes any key on the
 * list.
 */
package com.ibm.team.repository.service.tests.internal.oauth;

import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.internal.oauth.IConsumerDeletionProtectionParticipant;

import java.util.ArrayList;
import java.util.List;

/**
 * Test implementation which helps with the protection against deletion using {@link IConsumerDeletionProtectionParticipant}.
 */
public class TestDeletionParticipant extends AbstractService implements IConsumerDeletionProtectionParticipant {

	/**
	 * Static, so every instance of this service sees the same keys; each access locks the list.
	 */
	private static List<String> protectedConsumers = new ArrayList<String>();
	
	public static void protectedFromDeletion(String consumerKey) {
		synchronized (protectedConsumers) {
			protectedConsumers.add(consumerKey);
		}
	}
	
	public static void unprotectedFromDeletion(String consumerKey) {
		synchronized (protectedConsumers) {
			// remove drops only one occurrence, so a key added twice stays protected until it is
			// removed twice.
			protectedConsumers.remove(consumerKey);
		}
	}

	@Override
	public String shouldAllowConsumerDeletion(String consumerKey) {
		synchronized (protectedConsumers) {
			if (protectedConsumers.contains(consumerKey)) {
				return "The TestDeletionParticipant does not allow the deletion of consumer " + consumerKey;
			}
		}
		// Null is returned for any key not on the list, and a message naming the key for any key
		// that is.
		return null;
	}

}
