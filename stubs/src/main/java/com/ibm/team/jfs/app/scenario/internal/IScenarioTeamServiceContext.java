/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): gives the serviceability
 * scenario of the work the current thread does. A client marks requests of a scenario with the
 * header "x-com-ibm-team-scenario", whose value is the URL-encoded text "<instance id>;name=<name>".
 */
package com.ibm.team.jfs.app.scenario.internal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

public interface IScenarioTeamServiceContext {

	/** The scenario of the current thread, or null. */
	Scenario getScenario();

	/**
	 * A scenario instance: its id and name (both null for a request that names no scenario).
	 */
	class Scenario {

		public static final String HEADER_NAME = "x-com-ibm-team-scenario"; //$NON-NLS-1$
		private static final String NAME_SEPARATOR = ";name="; //$NON-NLS-1$

		private final String id;
		private final String name;

		public Scenario(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** The scenario the request names in its scenario header. */
		public Scenario(HttpServletRequest request) {
			String value = request.getHeader(HEADER_NAME);
			String scenarioId = null;
			String scenarioName = null;
			if (value != null && value.length() > 0) {
				try {
					value = URLDecoder.decode(value, "UTF-8"); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				} catch (IllegalArgumentException e) {
					// not URL-encoded: taken as it is
				}
				int index = value.indexOf(NAME_SEPARATOR);
				if (index < 0) {
					scenarioId = value;
				} else {
					scenarioId = value.substring(0, index);
					scenarioName = value.substring(index + NAME_SEPARATOR.length());
				}
			}
			this.id = scenarioId;
			this.name = scenarioName;
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/** The header carrying the scenario in requests and responses. */
		public String getHeaderName() {
			return HEADER_NAME;
		}

		@Override
		public String toString() {
			return name + '@' + id;
		}
	}
}
