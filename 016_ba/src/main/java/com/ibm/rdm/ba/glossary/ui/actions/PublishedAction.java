/*
 * Toolbar action with the published icon that does no work itself. Running it fires a property
 * change named by its published id with null values, so listeners key on the name only.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.util.PropertyChangeEvent;

	public class PublishedAction extends Action {
	
	public PublishedAction() {
		// The image is loaded from the plug-in's icons folder under the name published.
		super(Messages.PUBLISHED_LABEL, GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(),
				"icons/", "published")); //$NON-NLS-1$ //$NON-NLS-2$;
	}
		public String getId() {
			return GlossaryActionIds.PUBLISHED;
		}

		public void run() {
			firePropertyChange(new PropertyChangeEvent(this, getId(), null, null));
		}
	}
