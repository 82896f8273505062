/*
 * Reads every public static String field of nine message classes by reflection. It collects those
 * whose value is null or begins with "NLS missing message", the text that Eclipse NLS gives a
 * field with no bundle entry, and fails listing them. It then checks that one message binds its
 * three arguments.
 */
package com.ibm.rdm.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.Test;

class RDMUIMessagesTest {

	@Test
	void everyTextOfThePlugInsIsInItsBundle() throws Exception {
		List<String> missing = new ArrayList<String>();
		for (Class<?> messages : new Class<?>[] { RDMUIMessages.class, com.ibm.rdm.collection.ui.CollectionUIMessages.class,
				com.ibm.rdm.baseline.ui.Messages.class, com.ibm.rdm.ba.glossary.ui.Messages.class,
				com.ibm.rdm.integration.ui.Messages.class, com.ibm.rdm.integration.ui.doors.Messages.class,
				com.ibm.rdm.requirement.ui.Messages.class, com.ibm.rdm.ui.tag.TagUIMessages.class,
				com.ibm.rdm.ui.versioning.Messages.class }) {
			for (Field field : messages.getFields()) {
				// getFields returns only public fields; the filter keeps the static String ones,
				// which NLS fills from the bundle.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
					String text = (String) field.get(null);
					if (text == null || text.startsWith("NLS missing message")) {
						missing.add(messages.getSimpleName() + "." + field.getName());
					}
				}
			}
		}
		assertTrue(missing.isEmpty(), "no text for " + missing);
		// NLS.bind replaces the message's numbered placeholders with the array entries in order:
		// the repository name, its address and the reason.
		assertEquals("Could not connect to the repository Main at http://host/rm/: timed out",
				NLS.bind(RDMUIMessages.Repo_open_error_message_reason, new String[] { "Main", "http://host/rm/", "timed out" }));
	}
}
