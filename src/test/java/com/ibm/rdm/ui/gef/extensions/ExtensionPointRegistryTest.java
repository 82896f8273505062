/*
 * Fills a registry's key-to-bindings table directly and checks that getBindingsFor returns the
 * union of the bindings for the given keys as a set. 'comments', bound to two keys, appears once.
 * Unknown keys add nothing, so a list of only unknown keys gives an empty set.
 */
package com.ibm.rdm.ui.gef.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class ExtensionPointRegistryTest {

	@Test
	void bindingsOfAllGivenKeysAreMergedWithoutRepeats() {
		// An anonymous subclass with an empty body gives an instance to test.
		ExtensionPointRegistry<String, String> registry = new ExtensionPointRegistry<String, String>() {
		};
		registry.registry.addAll("diagram", Arrays.asList("links", "comments"));
		registry.registry.addAll("text", Arrays.asList("comments", "spelling"));

		assertEquals(new HashSet<String>(Arrays.asList("links", "comments", "spelling")),
				registry.getBindingsFor(Arrays.asList("diagram", "text", "unknown")));
		assertEquals(new HashSet<String>(), registry.getBindingsFor(Arrays.asList("unknown")));
	}
}
