package com.ibm.rdm.ui.presentations;

import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.presentations.figures.DashboardButton;
import com.ibm.rdm.ui.presentations.widgets.DashboardMenuPopupInformationControl;
import com.ibm.rdm.ui.presentations.widgets.ReqComposerCTabFolder;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.e4.ui.internal.workbench.swt.AbstractPartRenderer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.renderers.swt.StackRenderer;
import org.eclipse.e4.ui.workbench.renderers.swt.WorkbenchRendererFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The client's presentation factory (com.ibm.rdm.ui.presentationFactory) in the form the workbench
 * runs: the factory of its renderers, which the application names before the workbench starts.
 * The stacks of the editor area are {@link ReqComposerCTabFolder}s that show the dashboard button
 * at the left end of their tab row; the button opens the dashboard menu (search, the users'
 * dashboards, their projects, the project navigator). Every other part is rendered as the
 * workbench renders it.
 */
public class ReqComposerPresentationFactory extends WorkbenchRendererFactory {

	/** The factory as the application names it to the workbench. */
	public static final String URI = "bundleclass://com.ibm.rdm.ui/" + ReqComposerPresentationFactory.class.getName(); //$NON-NLS-1$

	/** The tag the workbench gives the stacks of the editor area. */
	private static final String EDITOR_STACK = "EditorStack"; //$NON-NLS-1$

	// the dashboard button's looks (gradient bands in pixels from its top): blue at rest, orange
	// under the mouse, dark blue while its menu is open
	private static final Color[] INACTIVE_GRADIENT = { new Color(93, 122, 159), new Color(61, 99, 152),
			new Color(75, 118, 172), new Color(61, 100, 156) };
	/**
	 * Each intervals array has one entry fewer than its colors: one band between each pair of
	 * colors. Every look spans 30 pixels: inactive 10+5+15, hover 11+1+18, active 30.
	 */
	private static final int[] INACTIVE_INTERVALS = { 10, 5, 15 };
	private static final Color[] HOVER_GRADIENT = { new Color(248, 191, 88), new Color(245, 174, 66),
			new Color(243, 167, 52), new Color(248, 219, 114) };
	private static final int[] HOVER_INTERVALS = { 11, 1, 18 };
	private static final Color[] ACTIVE_GRADIENT = { new Color(37, 79, 148), new Color(61, 99, 152) };
	private static final int[] ACTIVE_INTERVALS = { 30 };
	private static final Color INACTIVE_BORDER = new Color(122, 147, 179);
	private static final Color HOVER_BORDER = new Color(218, 57, 3);
	private static final Color ACTIVE_BORDER = new Color(37, 79, 148);

	private StackRenderer stackRenderer;

	@Override
	public AbstractPartRenderer getRenderer(MUIElement uiElement, Object parent) {
		if (uiElement instanceof MPartStack) {
			// A single stack renderer serves every stack. It is created on first use and
			// initialized once.
			if (stackRenderer == null) {
				stackRenderer = new ReqComposerStackRenderer();
				initRenderer(stackRenderer);
			}
			return stackRenderer;
		}
		// Every element other than a stack uses the workbench's own renderer.
		return super.getRenderer(uiElement, parent);
	}

	/**
	 * Renders the stacks as the workbench does, those of the editor area in a ReqComposerCTabFolder
	 * with the dashboard button.
	 */
	static class ReqComposerStackRenderer extends StackRenderer {

		@Override
		public Object createWidget(MUIElement element, Object parent) {
			// Only editor-area stacks with a Composite parent get the custom folder. All other
			// stacks go to the standard stack renderer.
			if (!(element instanceof MPartStack) || !(parent instanceof Composite)
					|| !element.getTags().contains(EDITOR_STACK)) {
				return super.createWidget(element, parent);
			}
			if (element.getElementId() == null || element.getElementId().length() == 0) {
				// A stack without an id gets one made from its hash code, for example
				// PartStack@1b6d3586.
				element.setElementId("PartStack@" + Integer.toHexString(element.hashCode())); //$NON-NLS-1$
			}
			int style = getStyleOverride(element);
			// A style override of -1 means no override, and the folder then gets a plain border.
			ReqComposerCTabFolder folder = new ReqComposerCTabFolder((Composite) parent, style == -1 ? SWT.BORDER : style);
			// Tabs keep at least 15 characters of their title, and unselected tabs also show a
			// close button.
			folder.setMinimumCharacters(15);
			folder.setUnselectedCloseVisible(true);
			bindWidget(element, folder);
			addViewMenu(folder);
			// SWT.FILL lets the button take the space at the left end of the tab row.
			folder.setTopLeft(createDashboardButton(folder), SWT.FILL);
			return folder;
		}

		/**
		 * The top-right corner the workbench gives a stack: a part's tool bar and its view menu
		 * (shown by adjustTopRight when the selected part has them).
		 */
		private void addViewMenu(CTabFolder folder) {
			Composite corner = new Composite(folder, SWT.NONE);
			RowLayout layout = new RowLayout();
			// There are no margins or spacing, so the corner is no larger than its tool bars.
			layout.spacing = layout.marginBottom = layout.marginTop = layout.marginRight = layout.marginLeft = 0;
			corner.setLayout(layout);
			folder.setTopRight(corner, SWT.RIGHT | SWT.WRAP);
			// Stays hidden until the selected part has a tool bar or a view menu.
			corner.setVisible(false);
			ToolBar menuBar = new ToolBar(corner, SWT.FLAT | SWT.RIGHT);
			// StackRenderer finds the view menu under TAG_VIEW_MENU, so both the tool bar and the
			// folder carry that tag.
			menuBar.setData(TAG_VIEW_MENU);
			folder.setData(TAG_VIEW_MENU, menuBar);
			RowData data = new RowData();
			// Excluded from the row layout, so the hidden menu bar takes no space.
			data.exclude = true;
			menuBar.setLayoutData(data);
			menuBar.setVisible(false);
			ToolItem menuItem = new ToolItem(menuBar, SWT.PUSH);
			menuItem.setImage(getImageFromURI("platform:/plugin/org.eclipse.e4.ui.workbench.renderers.swt/icons/full/elcl16/view_menu.png")); //$NON-NLS-1$
			// Pressing the item shows the view menu of the selected part.
			menuItem.addListener(SWT.Selection, event -> showMenu((ToolItem) event.widget));
			// Packed so the corner has a size before it is first shown.
			corner.pack();
		}

		/** The dashboard button, in a canvas of the folder, and its menu. */
		private FigureCanvas createDashboardButton(CTabFolder folder) {
			FigureCanvas canvas = new FigureCanvas(folder, SWT.DOUBLE_BUFFERED);
			// Uses the folder's background, so the canvas blends into the tab row.
			canvas.setBackground(folder.getBackground());
			// The images are tied to the canvas and are disposed with it.
			LocalResourceManager images = new LocalResourceManager(JFaceResources.getResources(), canvas);
			DashboardButton button = new DashboardButton(canvas, RDMUIMessages.DashboardMenuPopupInformationControl_5);
			button.setBorderColors(ACTIVE_BORDER, INACTIVE_BORDER, HOVER_BORDER);
			button.setIconImages(images.createImage(Icons.DASHBOARD_DOWN_ARROW_ACTIVE),
					images.createImage(Icons.DASHBOARD_DOWN_ARROW_INACTIVE), images.createImage(Icons.DASHBOARD_DOWN_ARROW_HOVER));
			button.setGradients(ACTIVE_GRADIENT, ACTIVE_INTERVALS, INACTIVE_GRADIENT, INACTIVE_INTERVALS, HOVER_GRADIENT,
					HOVER_INTERVALS, true);
			// The popup is parented to the folder's shell.
			button.setPopupDialog(new DashboardMenuPopupInformationControl(folder.getShell(), button));
			canvas.setContents(button);
			return canvas;
		}
	}
}
