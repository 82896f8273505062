/*
 * Checks how CreateResourceOperation.run reports a failed save. The nested subclass hands back a
 * resource whose save always throws IOException, and gives it no content. The test sets the target
 * URI, runs the operation with a progress monitor that ignores progress, and expects the failure
 * to come out of run as InvocationTargetException.
 */
package com.ibm.rdm.ui.gef.operations;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.junit.jupiter.api.Test;

class CreateResourceOperationTest {

	static final URI NEW_URI = URI.createURI("http://example.org/rm/resources/new");

	/** Operation whose resource cannot be saved. */
	static class UnsavableOperation extends CreateResourceOperation {
		/**
		 * The anonymous ResourceImpl overrides save so that every call throws, whatever options
		 * are passed.
		 */
		protected Resource createResource(URI uri) {
			return new ResourceImpl(uri) {
				public void save(Map<?, ?> options) throws IOException {
					throw new IOException("save failed");
				}
			};
		}

		public String getTitle() {
			return "new";
		}

		/**
		 * This is left empty, so the resource stays without contents and only the save failure is
		 * exercised.
		 */
		protected void populateResource(Resource resource, String name) {
		}
	}

	@Test
	void failedSaveIsReported() {
		UnsavableOperation operation = new UnsavableOperation();
		operation.setURI(NEW_URI);

		// The test fails if run returns normally or throws anything other than
		// InvocationTargetException.
		assertThrows(InvocationTargetException.class, () -> operation.run(new NullProgressMonitor()));
	}
}
