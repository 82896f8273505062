/*
 * Base action for toolbar buttons that pop up a color chooser for one style id. A part listener
 * fetches the newly active part's StyleProvider adapter; setStyleService moves the style listener
 * onto it and hands it to the ColorGroup. Style change events and provider switches call refresh,
 * which enables the action only while the provider has a writable style for this action's id.
 * showPopup refreshes the recent colors and then opens a ColorShell over the root node that wraps
 * the group.
 */
package com.ibm.rdm.ui.gef.actions;

import com.ibm.rdm.ui.gef.properties.forms.ColorGroup;
import com.ibm.rdm.ui.gef.properties.forms.ColorShell;

import org.eclipse.gef.Disposable;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;

/**
 * Base class for actions which pop up a color selection popup
 */
public class PopupColorAction extends PopupShellAction implements Disposable {

	private ColorGroup colorGroup;
	private RootColorNode root;
	/**
	 * Part activation is the only trigger for switching providers, so the action stays disabled
	 * until a part is activated.
	 */
	protected IPartListener2 partListener = new PartListener2Stub() {
		public void partActivated(IWorkbenchPartReference partRef) {
			IWorkbenchPart part = partRef.getPart(false);
			setStyleService(part.getAdapter(StyleProvider.class));
		}
	};

	private IPartService partService;

	protected StyleListener styleListener = new StyleListener() {
		public void handleStyleChanged(String styleID) {
			// A null id is treated as a change to every style.
			if (styleID == null || styleID.equals(getId()))
				refresh();
		}
	};
	/**
	 * Reference to the current StyleProvider
	 */
	protected StyleProvider styleProvider;

	/**
	 * @param partService
	 * @param colorGroup
	 */
	public PopupColorAction(IPartService partService, ColorGroup colorGroup) {
		this.colorGroup = colorGroup;
		// The root node holds this single group so ColorShell can show it as a tree.
		root = new RootColorNode(null, null);
		root.add(colorGroup);
		setEnabled(false);
		this.partService = partService;
		partService.addPartListener(partListener);
	}

	/**
	 * Dispose of the objects held on to by this object.
	 * 
	 * @see org.eclipse.gef.Disposable#dispose()
	 */
	public void dispose() {
		if (colorGroup != null)
			colorGroup.dispose();
		partService.removePartListener(partListener);
	}

	/**
	 * Enables the action only if the current style is present and writable.
	 */
	void refresh() {
		boolean enablement = true;
		if (styleProvider == null)
			enablement = false;
		else {
			StyleValue style = styleProvider.getStyle(getId());
			enablement = style != null && !style.isReadOnly();
		}
		setEnabled(enablement);
	}

	void setStyleService(StyleProvider service) {
		// Returning early when the provider is unchanged prevents registering the same style
		// listener twice.
		if (styleProvider == service)
			return;
		if (styleProvider != null)
			styleProvider.removeStyleListener(styleListener);
		styleProvider = service;
		if (styleProvider != null)
			styleProvider.addStyleListener(styleListener);
		// Enablement is recalculated first, and then the group is pointed at the new provider,
		// which may be null.
		refresh();
		colorGroup.setStyleProvider(styleProvider);
	}

	/**
	 * @see com.ibm.rdm.ui.gef.actions.PopupShellAction#showPopup(org.eclipse.swt.widgets.Shell,
	 *      org.eclipse.swt.graphics.Point)
	 */
	@Override
	protected Shell showPopup(Shell context, Point where) {
		// Recent colors are reloaded before each popup so choices made elsewhere appear.
		colorGroup.updateRecentColors();
		return ColorShell.popupAt(root, colorGroup, context, where);
	}
}
