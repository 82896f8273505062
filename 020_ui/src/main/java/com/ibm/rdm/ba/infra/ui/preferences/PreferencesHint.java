package com.ibm.rdm.ba.infra.ui.preferences;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Names the preference store a diagram takes its defaults from (fonts, colors, grid...). Plug-ins
 * register their store under their hint's id; a hint with no registered store gets the store of
 * the diagram runtime.
 */
public class PreferencesHint {

	/**
	 * Guarded by the class lock, which the static synchronized method and the block in
	 * getPreferenceStore both take.
	 */
	private static final Map<String, IPreferenceStore> STORES = new HashMap<String, IPreferenceStore>();

	/** The hint of diagrams that use the diagram runtime's own preferences. */
	public static final PreferencesHint DEFAULT = new PreferencesHint(""); //$NON-NLS-1$

	private final String id;

	public PreferencesHint(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	/**
	 * Registers the store of a hint (replacing any earlier one).
	 */
	public static synchronized void registerPreferenceStore(PreferencesHint hint, IPreferenceStore store) {
		// Keyed by id, so every hint with the same id gets this store.
		STORES.put(hint.getId(), store);
	}

	/**
	 * The store registered under this hint's id, else the diagram runtime's store.
	 */
	public Object getPreferenceStore() {
		IPreferenceStore store;
		synchronized (PreferencesHint.class) {
			// Only the lookup holds the lock; the fallback needs none.
			store = STORES.get(id);
		}
		return store != null ? store : com.ibm.rdm.ba.infra.ui.DiagramUIPlugin.getInstance().getPreferenceStore();
	}

	@Override
	public boolean equals(Object obj) {
		// Hints are equal by id alone, matching how stores are keyed; hashCode follows the same
		// rule.
		return obj instanceof PreferencesHint && (id == null ? ((PreferencesHint) obj).id == null : id.equals(((PreferencesHint) obj).id));
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
