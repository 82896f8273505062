/*
 * Base popup used as a JFace information control: it is created at construction, sized and placed
 * from the cursor, and shown or hidden through setVisible. The shell is white with a two-tone
 * border painted inside a 6-pixel margin, and the content area is a form layout with a
 * right-aligned status label pinned to the bottom for subclasses to build above. Fonts are made
 * through a local resource manager that create() sets up before the dialog is built and close()
 * disposes. Subclasses supply dialog settings and the status text.
 */
package com.ibm.rdm.ui.widget;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlExtension;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class PopupInformationControl extends PopupDialog implements
		IInformationControl, IInformationControlExtension,
		IInformationControlExtension2 {

	protected static final Color COLOR_POPUP_BG = ColorConstants.white;
	protected static final Color COLOR_CONTROL_BG = ColorConstants.white;
	/**
	 * Created without a device, once per class, and shared by every popup.
	 */
	protected static final Color COLOR_POPUP_FG = new Color(null, 102, 102,
			102);
	protected static final Color COLOR_POPUP_BORDER = new Color(null, 168, 201,
			229);
	protected static final Color COLOR_POPUP_BACKGROUND = new Color(null, 211,
			228, 242);
	protected static final Color COLOR_INFO_FG = new Color(null, 102, 102, 102);

	protected Label infoLabel;
	protected ResourceManager resourceManager;

	public PopupInformationControl(Shell parent) {
		// Borderless shell with no title or info text.
		this(parent, SWT.NO_TRIM, true, true, false, true, null, null);
	}

	public PopupInformationControl(Shell parent, int shellStyle,
			boolean takeFocusOnOpen, boolean persistBounds,
			boolean showDialogMenu, boolean showPersistAction,
			String titleText, String infoText) {
		// persistBounds is passed for both the size and the location persistence flags.
		super(parent, shellStyle, takeFocusOnOpen, persistBounds, persistBounds,
				showDialogMenu, showPersistAction, titleText, infoText);
		// Building immediately means the shell exists as soon as the constructor returns.
		create();
	}

	public void addDisposeListener(DisposeListener listener) {
		getShell().addDisposeListener(listener);
	}

	public void addFocusListener(FocusListener listener) {
		getShell().addFocusListener(listener);
	}

	public boolean close() {
		resourceManager.dispose();
		return super.close();
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);

		shell.setBackground(ColorConstants.white);

		shell
			.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {

					// For a 340x120 shell, the outer line covers 0,0 to 337,117 and the inner
					// 2-pixel line covers 2,2 to 336,116.
					Point size = shell.getSize();

					e.gc.setForeground(COLOR_POPUP_BACKGROUND);
					e.gc.drawRectangle(0, 0, size.x - 3, size.y - 3);
					e.gc.setForeground(COLOR_POPUP_BORDER);
					e.gc.setLineWidth(2);
					e.gc.drawRectangle(2, 2, size.x - 6, size.y - 6);
				}
			});

		// The 6-pixel margins keep child controls inside the painted border.
		GridLayoutFactory.fillDefaults().margins(6, 6).applyTo(shell);
	}

	protected Control createDialogArea(Composite parent) {

		final Composite composite = new Composite(parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		composite.setLayout(layout);

		FormData fd = new FormData();
		// Right-aligned and attached to the bottom, left and right edges; subclasses attach
		// content above it.
		infoLabel = new Label(composite, SWT.RIGHT);
		infoLabel.setText(getStatusFieldText());
		infoLabel.setForeground(COLOR_INFO_FG);
		fd = new FormData();
		fd.left = new FormAttachment(0);
		fd.bottom = new FormAttachment(100);
		fd.right = new FormAttachment(100);
		infoLabel.setLayoutData(fd);

		return composite;
	}

	protected Control createContents(Composite parent) {
		Control control = super.createContents(parent);

		Font font = getTitleFont();
		FontData[] fontDatas = font.getFontData();
		for (int i = 0; i < fontDatas.length; i++) {
			// Resizes the title font data to a 10-point, fixed face and uses it as the shell font;
			// the font is owned by the resource manager.
			fontDatas[i].setHeight(10);
			fontDatas[i].setName("Arial");
		}
		getShell().setFont(resourceManager.createFont(FontDescriptor.createFrom(fontDatas)));

		font = JFaceResources.getDialogFont();
		fontDatas = font.getFontData();
		for (int i = 0; i < fontDatas.length; i++) {
			// The info label uses the dialog font reduced to 7 points.
			fontDatas[i].setHeight(7);
		}
		infoLabel.setFont(resourceManager.createFont(FontDescriptor.createFrom(fontDatas)));

		return control;
	}

	protected Point getDefaultSize() {
		return new Point(340, 120);
	}

	protected Color getBackground() {
		return COLOR_POPUP_BG;
	}

	public void create() {
		// Must exist before super.create(), because building the contents creates fonts through
		// it.
		resourceManager = new LocalResourceManager(JFaceResources.getResources());
		super.create();

		// Applied after creation so the colours reach the built contents.
		setBackgroundColor(COLOR_POPUP_BG);
		setForegroundColor(COLOR_POPUP_FG);
	}

	/**
	 * Reports the current shell size as the hint.
	 */
	public Point computeSizeHint() {
		return getShell().getSize();
	}

	public final void dispose() {
		close();
	}

	protected abstract IDialogSettings getDialogSettings();

	protected Point getInitialLocation(Point initialSize) {
		return initialSize;
	}

	protected abstract String getStatusFieldText();

	protected Font getTitleFont() {
		Font shellFont = getShell().getFont();
		// Uses only the first font data entry, keeping its name and style at 9 points.
		FontData data = shellFont.getFontData()[0];
		
		FontData newData = new FontData(data.getName(), 9, data.getStyle());
		FontDescriptor fontdesc = FontDescriptor.createFrom(newData);
		if (newData != null) {
			fontdesc = FontDescriptor.createFrom(newData);
			try {
				return resourceManager.createFont(fontdesc);
			}
			catch (DeviceResourceException e) {
				// Callers receive null when the font cannot be allocated.
				return null;
			}
		}
		return null;
	}

	public void removeDisposeListener(DisposeListener listener) {
		getShell().removeDisposeListener(listener);
	}

	public void removeFocusListener(FocusListener listener) {
		getShell().removeFocusListener(listener);
	}

	public void setBackgroundColor(Color background) {
		applyBackgroundColor(background, getContents());
	}

	public void setFocus() {
		getShell().forceFocus();
		
	}

	public void setForegroundColor(Color foreground) {
		applyForegroundColor(foreground, getContents());
	}

	public void setInformation(String information) {
		throw new UnsupportedOperationException();
	}

	public void setLocation(Point location) {
		// we don't need the location passed in, we'll determine where to
		// show the control from the current cursor position
		Point initialLocation = Display.getDefault().getCursorLocation();
		getShell().setLocation(initialLocation);
	}

	public void setSize(int width, int height) {
		// When bounds are persisted and settings exist, the stored size wins over the requested
		// one.
		if (!getPersistSize() || getDialogSettings() == null) {
			getShell().setSize(width, height);
		}
	}

	public void setSizeConstraints(int maxWidth, int maxHeight) {
		
	}

	public void setVisible(boolean visible) {
		if (visible) {
			open();
		} else {
			// Hiding saves the bounds and hides the shell instead of closing it.
			saveDialogBounds(getShell());
			getShell().setVisible(false);
		}
	}

	/**
	 * Hook for subclasses, called with the new text on each edit; empty here.
	 */
	protected void handleTextModified(String text) {
		
	}
}
