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
	void everyTextOfThePlugInIsInItsBundle() throws Exception {
		List<String> missing = new ArrayList<String>();
		for (Field field : RDMUIMessages.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
				String text = (String) field.get(null);
				if (text == null || text.startsWith("NLS missing message")) {
					missing.add(field.getName());
				}
			}
		}
		assertTrue(missing.isEmpty(), "no text for " + missing);
		assertEquals("Could not connect to the repository Main at http://host/rm/: timed out",
				NLS.bind(RDMUIMessages.Repo_open_error_message_reason, new String[] { "Main", "http://host/rm/", "timed out" }));
	}
}
