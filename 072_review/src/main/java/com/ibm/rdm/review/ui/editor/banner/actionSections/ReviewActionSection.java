/*
 * Forms the base composite for a banner row of review actions: it holds the review and a resource
 * manager, makes push buttons that pass each click on to an ActionDelegate, and lays them out in a
 * horizontal row. Subclasses supply the buttons in doCreateContents, which runs when
 * createContents is called.
 */
package com.ibm.rdm.review.ui.editor.banner.actionSections;

import com.ibm.rdm.review.model.ClientSideReview;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public abstract class ReviewActionSection extends Composite {

	/**
	 * Protected so that subclasses can read the review state that decides whether their buttons
	 * are enabled.
	 */
	protected ClientSideReview review;
	
	/**
	 * Supplies the images for the buttons; images made through a JFace ResourceManager belong to
	 * that manager.
	 */
	private ResourceManager resourceManager;
	
	/**
	 * Callback that a button runs when it is selected; it keeps SWT event handling out of the
	 * subclasses.
	 */
	protected static interface ActionDelegate {
		void performAction();
	}
	
	
	
	public ReviewActionSection(Composite parent, int style, ClientSideReview review, ResourceManager resourceManager) {
		super(parent, style);
		this.review = review;
		this.resourceManager = resourceManager;
		// The section takes its parent's background so that it blends into the banner.
		setBackground(parent.getBackground());
	}
	
	
	public void createContents() {
		// The subclass creates the buttons first, and the row layout is then set with 3 pixels
		// between them.
		doCreateContents();
		RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.spacing = 3;
		setLayout(layout);
	}
	
	protected ClientSideReview getReview() {
		return review;
	}
	
	protected abstract void doCreateContents();
	
	/**
	 * Hook that does nothing here; the feature argument is not used.
	 */
	public void refresh(Object feature) {
		
	}
	
	protected Button createButton(String text, ImageDescriptor icon, final ActionDelegate actionDelegate) {
		Button result = new Button(this, SWT.PUSH);
		result.setBackground(getBackground());
		result.setText(text);		
		// The icon descriptor becomes an image through the resource manager, so the image's
		// lifetime follows that manager and not the button.
		result.setImage(resourceManager.createImage(icon));		
		
		result.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				actionDelegate.performAction();
			}
		});
		
		return result;
	}	

}
