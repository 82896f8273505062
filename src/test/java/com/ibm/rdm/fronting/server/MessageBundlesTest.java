/*
 * Checks the server message bundles. Every public, static, non-final String field of five message
 * classes must hold a loaded text. Two messages are also bound with the arguments their callers
 * pass, to check their placeholders and the resulting sentence.
 */
package com.ibm.rdm.fronting.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.Test;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.compact.internal.info.CompactMessages;
import com.ibm.rdm.fronting.server.services.configure.ConfigureMessages;

class MessageBundlesTest {

	@Test
	void everyMessageOfTheServerBundlesIsLoaded() throws Exception {
		List<String> missing = new ArrayList<String>();
		for (Class<?> messages : new Class<?>[] { ServerMessages.class, CommonMessages.class, ConfigureMessages.class,
				CompactMessages.class, com.ibm.rdm.fronting.server.compact.internal.loader.Messages.class }) {
			for (Field field : messages.getDeclaredFields()) {
				int mod = field.getModifiers();
				// Only public, static, non-final String fields count as message keys, and
				// get(null) works on them because they are static.
				if (field.getType() == String.class && Modifier.isPublic(mod) && Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
					String value = (String) field.get(null);
					// A null value, or the marker text NLS puts into a field that has no entry,
					// counts as missing. Names are collected as Class.field so a single failure
					// lists all of them.
					if (value == null || value.startsWith("NLS missing message")) {
						missing.add(messages.getSimpleName() + "." + field.getName());
					}
				}
			}
		}
		assertTrue(missing.isEmpty(), missing.toString());
	}

	@Test
	void messagesTakeTheArgumentsTheirCallersPass() {
		// The first message takes four arguments in order: request kind, resource, repository and
		// failure reason.
		assertEquals("The DELETE request for the RequisitePro transaction log in RequisitePro failed: timeout",
				NLS.bind(ServerMessages.SynchServer_Request_Failed, new String[] { ServerMessages.SynchServer_Request_Delete,
						ServerMessages.SynchServer_Resource_ReqPro_TLog, ServerMessages.SynchServer_Repository_ReqPro, "timeout" }));
		assertEquals("The content type text/plain is not supported. The content type must be application/rdf+xml.",
				NLS.bind(ServerMessages.Types_Invalid_Header_Content_Type, "text/plain", "application/rdf+xml"));
	}
}
