package com.ibm.rdm.ba.infra.ui.parts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.DeferredUpdateManager;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The viewer of a diagram: it finds edit parts by the id of their semantic element, can suspend
 * the painting of the diagram while models change, and keeps the preferences of the viewer (zoom,
 * scroll position).
 */
public class DiagramGraphicalViewer extends ScrollingGraphicalViewer {

	/**
	 * An update manager whose painting can be suspended.
	 */
	private static final class ToggleUpdateManager extends DeferredUpdateManager {
		/**
		 * The flag is written without the manager's lock and read in the synchronized
		 * performUpdate. Volatile keeps the write visible across threads.
		 */
		private volatile boolean disabled;

		@Override
		public synchronized void performUpdate() {
			// Painting is skipped while disabled. resume() asks for a new update so pending work
			// gets painted.
			if (!disabled) {
				super.performUpdate();
			}
		}

		void resume() {
			sendUpdateRequest();
		}

		@Override
		protected void sendUpdateRequest() {
			if (!disabled) {
				super.sendUpdateRequest();
			}
		}
	}

	/**
	 * The lists are never empty: the last removal drops the id.
	 */
	private final Map<String, List<EditPart>> elementRegistry = new HashMap<String, List<EditPart>>();

	private IPreferenceStore workspacePreferenceStore;

	private int updatesDisabled;

	private boolean initializing;

	@Override
	protected LightweightSystem createLightweightSystem() {
		LightweightSystem system = super.createLightweightSystem();
		system.setUpdateManager(new ToggleUpdateManager());
		return system;
	}

	/**
	 * The edit parts registered for the element id that are instances of the class (a copy).
	 */
	@SuppressWarnings("rawtypes")
	public List findEditPartsForElement(String elementId, Class editPartClass) {
		List<EditPart> result = new ArrayList<EditPart>();
		List<EditPart> parts = elementRegistry.get(elementId);
		if (parts != null) {
			for (EditPart part : parts) {
				// A null class matches every registered part.
				if (editPartClass == null || editPartClass.isInstance(part)) {
					result.add(part);
				}
			}
		}
		return result;
	}

	/**
	 * Registers an edit part for the id of its semantic element.
	 */
	public void registerEditPartForElement(String elementId, EditPart editPart) {
		if (elementId == null || editPart == null) {
			return;
		}
		List<EditPart> parts = elementRegistry.get(elementId);
		if (parts == null) {
			parts = new ArrayList<EditPart>(1);
			elementRegistry.put(elementId, parts);
		}
		// The same part is registered once per id.
		if (!parts.contains(editPart)) {
			parts.add(editPart);
		}
	}

	public void unregisterEditPartForElement(String elementId, EditPart editPart) {
		if (elementId == null) {
			return;
		}
		List<EditPart> parts = elementRegistry.get(elementId);
		if (parts != null) {
			parts.remove(editPart);
			if (parts.isEmpty()) {
				elementRegistry.remove(elementId);
			}
		}
	}

	/**
	 * Suspends (false) or resumes (true) the painting of the diagram; calls nest.
	 */
	public void enableUpdates(boolean enable) {
		if (enable) {
			// The count never drops below zero, so extra enables are ignored. Disable, disable,
			// enable leaves painting suspended; a second enable resumes it and requests a repaint.
			if (updatesDisabled > 0) {
				updatesDisabled--;
			}
		} else {
			updatesDisabled++;
		}
		LightweightSystem system = getLightweightSystem();
		// If the manager is not a ToggleUpdateManager, only the counter changes. It takes effect
		// on a later call.
		if (system != null && system.getUpdateManager() instanceof ToggleUpdateManager) {
			ToggleUpdateManager manager = (ToggleUpdateManager) system.getUpdateManager();
			boolean wasDisabled = manager.disabled;
			manager.disabled = updatesDisabled > 0;
			// An update is requested only on the change from suspended to resumed.
			if (wasDisabled && !manager.disabled) {
				manager.resume();
			}
		}
	}

	public boolean areUpdatesDisabled() {
		return updatesDisabled > 0;
	}

	/**
	 * Keeps the store of the viewer's preferences (zoom, scroll position).
	 */
	public void hookWorkspacePreferenceStore(IPreferenceStore store) {
		this.workspacePreferenceStore = store;
	}

	public IPreferenceStore getWorkspaceViewerPreferenceStore() {
		return workspacePreferenceStore;
	}

	/**
	 * Whether the viewer is building the edit parts of new contents.
	 */
	public boolean isInitializing() {
		return initializing;
	}

	@Override
	public void setContents(Object contents) {
		// The flag is true while the parts of the new contents are built. It is reset in finally,
		// even if building throws.
		initializing = true;
		try {
			super.setContents(contents);
		} finally {
			initializing = false;
		}
	}

	@Override
	public void setContents(EditPart editpart) {
		initializing = true;
		try {
			super.setContents(editpart);
		} finally {
			initializing = false;
		}
	}
}
