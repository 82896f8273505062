/*
 * Stand-in for the dashboard host's widget catalog (net.galbenia.ensemble.catalog): a preference a
 * widget of the catalog offers. The applications' widgets offer none, so it carries nothing.
 */
package net.galbenia.ensemble.catalog;

public final class Preference {

	private Preference() {
	}
}
