/*
 * Draws the clickable header strip of a review section: a row with an optional twistie image plus
 * whatever a subclass adds, then a white and a border-colored one-pixel separator. A single click
 * anywhere on it except on buttons asks the parent ReviewSection to toggle, and setExpanded swaps
 * the twistie image to match. forceRefresh discards all children and rebuilds them through the
 * same createContents path, so subclass content must be buildable more than once.
 */
package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.ColorConstants;
import com.ibm.rdm.review.ui.Icons;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Banner of a review section. Subclasses fill the banner by implementing
 * createContents(Composite).
 */
public abstract class ReviewSectionBanner extends Composite {

	private ClientSideReview review;
	private ResourceManager manager;

	// twistie
	private Label expansionLabel;
	/**
	 * Starts false, so the first twistie shows the expand image; createTwistie reads it again on
	 * each rebuild.
	 */
	private boolean expanded;
	private boolean expandable;
	private boolean editable;

	/**
	 * A count of 1 keeps the second press of a double-click (count 2) from toggling the section
	 * back.
	 */
	protected MouseListener expandListener = new MouseAdapter() {
		@Override
		public void mouseDown(MouseEvent e) {
			if (e.count == 1)// single-click toggles
				((ReviewSection) getParent()).toggleSelected();
		}
	};

	public ReviewSectionBanner(ReviewSection parent, ClientSideReview review, ResourceManager manager,
			boolean editable, boolean expandable) {
		// The overridable background method and createContents(Composite) both run inside this
		// constructor, before any subclass constructor body, so overrides may rely only on the
		// fields set here.
		super(parent, SWT.NONE);
		this.review = review;
		this.manager = manager;
		this.editable = editable;
		this.expandable = expandable;
		setBackground(doGetBackGroundColor());

		GridLayout layout = new GridLayout();
		layout.marginHeight = layout.marginWidth = layout.verticalSpacing = 0;
		setLayout(layout);
		createContents();
		addMouseListener(expandListener);
	}

	protected void createContents() {
		Composite composite = new Composite(this, SWT.NONE);
		composite.setBackground(getBackground());
		RowLayout rowLayout = new RowLayout();
		rowLayout.wrap = false;
		rowLayout.center = true;
		rowLayout.marginHeight = rowLayout.marginWidth = 0;
		composite.setLayout(rowLayout);

		if (needsTwistie())
			createTwistie(composite);

		createContents(composite);

		// The separators are direct children of the banner, so the GridLayout stacks them below
		// the row, and they get no expand listener.
		new ReviewSeparator(this, getResourceManager().createColor(ColorConstants.WHITE), 1);
		new ReviewSeparator(this, getResourceManager().createColor(ColorConstants.SECTION_BANNER_BORDER), 1);
		hookExpandListener(composite);
	}

	/**
	 * Recursive: each composite gets the listener and then its children do; Buttons are skipped so
	 * pressing an action button never also toggles the section.
	 */
	private void hookExpandListener(Composite parent) {
		parent.addMouseListener(expandListener);
		for (Control control : parent.getChildren()) {
			if (control instanceof Button)
				continue;
			if (control instanceof Composite)
				hookExpandListener((Composite) control);
			else
				control.addMouseListener(expandListener);
		}
	}

	protected abstract void createContents(Composite parent);

	protected boolean needsTwistie() {
		return expandable;
	}

	protected ResourceManager getResourceManager() {
		return manager;
	}

	protected ClientSideReview getReview() {
		return review;
	}

	protected void createSeparator(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setImage(getResourceManager().createImage(Icons.DIVIDER));
		label.setBackground(getBackground());
	}

	protected Color doGetBackGroundColor() {
		return getResourceManager().createColor(ColorConstants.SECTION_BANNER_BG);
	}

	/**
	 * Only records the flag and swaps the image; no layout or redraw happens here.
	 */
	protected void setExpanded(boolean expanded) {
		this.expanded = expanded;
		// A banner that can't collapse has no twistie to update.
		if (expansionLabel == null)
			return;
		if (expanded)
			expansionLabel.setImage(getResourceManager().createImage(Icons.BANNER_COLLAPSE));
		else
			expansionLabel.setImage(getResourceManager().createImage(Icons.BANNER_EXPAND));
	}

	protected void createTwistie(Composite parent) {
		expansionLabel = new Label(parent, SWT.NONE);
		if (expanded)
			expansionLabel.setImage(getResourceManager().createImage(Icons.BANNER_COLLAPSE));
		else
			expansionLabel.setImage(getResourceManager().createImage(Icons.BANNER_EXPAND));
		expansionLabel.setBackground(parent.getBackground());
	}

	/**
	 * Empty by default; subclasses override it to react to a changed review property.
	 */
	protected void notifyReviewChanged(Object feature) {

	}

	protected interface ActionDelegate {
		void performAction();
	}

	/**
	 * Lays its content out in two columns with a 5-pixel left gap and, like the banner, calls its
	 * abstract createContents from the constructor, before subclass fields are set.
	 */
	protected abstract class ReviewActionSection extends Composite {

		protected ReviewActionSection(Composite parent) {
			super(parent, SWT.NONE);
			setBackground(parent.getBackground());
			GridLayout layout = new GridLayout(2, false);
			layout.verticalSpacing = 0;
			layout.marginHeight = 0;
			layout.marginRight = 0;
			layout.marginLeft = 5; // gap from separator
			setLayout(layout);
			createContents();
		}

		protected abstract void createContents();

		/**
		 * The resource manager creates and owns the image; the delegate runs on each selection,
		 * and the cell fills horizontally without grabbing extra space.
		 */
		protected Button createButton(Composite parent, String text, ImageDescriptor image, final ActionDelegate action) {
			Button button = new Button(parent, SWT.PUSH);
			button.setText(text);
			button.setImage(getResourceManager().createImage(image));
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					action.performAction();
				}
			});
			button.setLayoutData(new GridData(SWT.FILL, SWT.NONE, false, false));
			return button;
		}

		protected void notifyReviewChanged(Object feature) {
		}

	}

	/**
	 * Uses only the first FontData, adds the bold bit to its style and lets the resource manager
	 * create and own the result.
	 */
	protected Font getBoldFont(Font font) {
		FontData fontArray = font.getFontData()[0];
		fontArray.setStyle(fontArray.getStyle() | SWT.BOLD);
		return getResourceManager().createFont(FontDescriptor.createFrom(fontArray));
	}

	/**
	 * Forcibly refresh this section banner by disposing and recreating its
	 * contents.
	 */
	protected void forceRefresh() {
		if (isDisposed())
			return;

		// Disposes every child, including the row, twistie and separators; the listener the
		// constructor added to the banner itself survives.
		Control[] children = getChildren();
		for (int i = 0; i < children.length; i++) {
			children[i].dispose();
		}
		// Redraw stays off so half-built contents aren't painted; layout() then sizes the new
		// children.
		setRedraw(false);
		createContents();
		setRedraw(true);
		layout();
	}

	protected boolean isEditable() {
		return editable;
	}

	protected boolean isExpandable() {
		return expandable;
	}

	protected boolean isExpanded() {
		return expanded;
	}

}
