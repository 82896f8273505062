package com.ibm.rdm.ba.ui.diagram.preferences;

import com.ibm.rdm.ba.ui.Messages;

/**
 * The choices of the connection label visibility preference: the preference stores the ordinal,
 * so the order of the constants is the order of the saved values (and of the combo entries).
 */
public enum ConnectionVisibilityPreference {

	/** Connection labels are never shown. */
	NEVER(Messages.ConnectionsPreferencePage_connectionLabelVisible_never),

	/** Each connection label is shown or hidden as the user chooses. */
	MANUAL(Messages.ConnectionsPreferencePage_connectionLabelVisible_manual),

	/** Connection labels are always shown. */
	ALWAYS(Messages.ConnectionsPreferencePage_connectionLabelVisible_always);

	private final String label;

	private ConnectionVisibilityPreference(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * The choice stored under the given ordinal, or MANUAL for an unknown value.
	 */
	public static ConnectionVisibilityPreference get(int ordinal) {
		// Ordinals are 0 NEVER, 1 MANUAL and 2 ALWAYS. Any other stored int, such as 3 or -1,
		// falls through to MANUAL.
		for (ConnectionVisibilityPreference pref : values()) {
			if (pref.ordinal() == ordinal) {
				return pref;
			}
		}
		return MANUAL;
	}
}
