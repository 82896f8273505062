/*
 * Defines the contract for filters. A filter declares the parameters it accepts and maps the given
 * artifact URLs to a change status. Stub gives a filter that declares no parameters.
 */
package com.ibm.rdm.fronting.server.services.calm.internal.filter;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

public interface Filter {
	enum ChangeStatus {
		/**
		 * The label is the text the result writers put in place of ${STATUS}.
		 */
		Updated("updated"), //$NON-NLS-1$
		Deleted("deleted"); //$NON-NLS-1$

		private String label;
		public String getLabel() {
			return label;
		}

		private ChangeStatus(String label) {
			this.label = label;
		}
	}

	Map<String, Parameter> getParameters();
	Map<String, ChangeStatus> filter(Collection<String> targetArtifacts, Map<String, Object> parameters) throws Exception;
	
	public abstract class Stub implements Filter {
		public Map<String, Parameter> getParameters() {
			return Collections.emptyMap();
		}
	}
}
