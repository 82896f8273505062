/*
 * Extends the review page for collection reviews. When the collection has a project snapshot, it
 * adds a note group under the formal and informal radio buttons, and the note's text follows
 * whichever button is selected. Without a snapshot, the page looks like the base page.
 */
package com.ibm.rdm.review.ui.wizards;

import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.review.ui.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

public class NewCollectionReviewWizardPage extends NewReviewWizardPage {

	private ArtifactCollection collection;	

	public NewCollectionReviewWizardPage(ArtifactCollection collection) { 
		super();
		this.collection = collection;
	}
	
	protected Composite createReviewTypeContent(Composite parent) {

		final Composite composite = super.createReviewTypeContent(parent);
		// Without a snapshot there is nothing to explain, so the base content is returned
		// unchanged.
		if (collection.getProjectSnapshot() == null) return composite;

		// The empty label fills a grid cell ahead of the group.
		new Label(composite, SWT.NONE);
		Group group = new Group(composite, SWT.NONE);
		group.setText(Messages.NewCollectionReviewWizardPage_Not);
		group.setLayout(new GridLayout());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true, 2, -1);
		group.setLayoutData(gd);
		// The note starts with the formal text because the base page selects the formal button by
		// default.
		final Label description = new Label(group, SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);

		// The number of characters can vary depending on the language, but by default
		// we start with the textwidth being set to a fraction of the shells space.
		// We only need to do this if the project has a snapshot and we allow users to select
		// Informal reviews.
		description.setText(getFormalCollectionText());
		// For example, a shell client area 800 pixels wide gives a hint of 200 pixels, and the
		// wrapped label breaks its lines at that width.
		gd.widthHint = getShell().getClientArea().width/4;
		description.setLayoutData(gd);
		// SWT fires selection events on a radio button both when it is selected and when it is
		// deselected, so each listener checks getSelection. This way only the button that became
		// selected sets the text.
		getFormalButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (getFormalButton().getSelection())
					description.setText(getFormalCollectionText());
			}
		});

		// Relaying out the composite when the shell loses focus lets the wrapped note take up its
		// new text length.
		getShell().addListener(SWT.FocusOut, new Listener(){
			public void handleEvent(Event event) {
				composite.layout();
			}
		});

		getInformalButton().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (getInformalButton().getSelection())
					description.setText(getInformalCollectionText());
			}
		});
		return composite;
	}

	/**
	 * Protected, so a subclass can supply different formal and informal note texts.
	 */
	protected String getFormalCollectionText() {
		return Messages.NewCollectionReviewWizardPage_Formal_Collection_Note;
	}

	protected String getInformalCollectionText() {
		return Messages.NewCollectionReviewWizardPage_Informal_Collection_Note;
	}
}
