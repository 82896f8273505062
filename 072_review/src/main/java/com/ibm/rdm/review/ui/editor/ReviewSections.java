/*
 * Builds the stack of review sections and runs them as an accordion. createContent adds a
 * participant section first when the review is past Draft and the current user may participate. It
 * then always adds a manage section, the collection variant when the review has a collection.
 * currentlyOpen remembers the open section across rebuilds, and expansionStateChanging either
 * collapses the other sections or opens a neighbor. A STATUS change rebuilds everything before the
 * sections are notified.
 */
package com.ibm.rdm.review.ui.editor;

import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.model.ReviewListener;
import com.ibm.rdm.review.model.ReviewProperties;
import com.ibm.rdm.review.ui.editor.collection.ManageCollectionReviewSection;
import com.ibm.rdm.review.ui.util.ReviewUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;

public class ReviewSections extends Composite implements IExpansionListener {
	
	private ReviewEditor editor;
	private List<ReviewSection> sections;
	private ClientSideReview review;
	private boolean editable;
	
	private SectionID currentlyOpen;

	public ReviewSections(Composite parent, ReviewEditor editor, ClientSideReview review, boolean editable) {
		super(parent, SWT.NONE);
		this.editor = editor;
		this.review = review;
		
		this.editable = editable;
		
		sections = new ArrayList<ReviewSection>();
		
		setLayout(new ReviewLayout());
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		createContent();
	}
	
	/**
	 * The editor the sections belong to; their banners and contents run its save and revision
	 * loading.
	 */
	public ReviewEditor getEditor() {
		return editor;
	}

	private void createContent() {
		// Becomes true only when a participant section exists, and is passed on to the manage
		// section.
		boolean expandable = false; 
		ClientSideReviewStatus status = review.getStatus();
		if (ClientSideReviewStatus.Draft != status && ReviewUtil.isCurrentUserParticipant(review)){
			boolean canParticpate = ReviewUtil.canUserParticpateInReview(review);
			if (canParticpate){
				ParticipantReviewSection section = new ParticipantReviewSection(this, review, canParticpate, editor.getResourceManager());
				section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				sections.add(section);
				section.addExapndListener(this);
				// On the first build nothing is open yet, so the participant section opens; on a
				// rebuild the remembered section wins.
				if (currentlyOpen == null){
					section.setExpanded(true);
					currentlyOpen = SectionID.PARTICPATE;
				}
				else {
					section.setExpanded(section.getSectionID() == currentlyOpen);
				}
				expandable = true;
			}
		}
		
		ManageReviewSection section = null;
		if (review.getReviewInfo().getCollection() != null){
			section = new ManageCollectionReviewSection(this, review, editable, editor.getResourceManager(), expandable);
		}
		else {
			section = new ManageReviewSection(this, review, editable, editor.getResourceManager(), expandable);
		}
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		section.addExapndListener(this);
		
		// Example: with a participant section and currentlyOpen PARTICPATE, the manage section
		// stays collapsed; without one, expandable is false, so the manage section is forced open
		// whatever was remembered.
		if (currentlyOpen == null || !expandable)
			currentlyOpen = section.getSectionID(); // the first manage is open by default 
								// so set this flag
		section.setExpanded(currentlyOpen == section.getSectionID());
        sections.add(section);
        
        layout();
        
        PlatformUI
		.getWorkbench()
		.getHelpSystem()
		.setHelp(this, "com.ibm.rdm.review.ui.review0100");//$NON-NLS-1$
        
	}
	
	public ReviewListener reviewListener = new ReviewListener(){

		public void reviewChanged(Object property) {
			// Status can change who may participate, so the set is rebuilt first and the
			// notification then reaches the new sections.
			if (property == ReviewProperties.STATUS)
				forceRefresh();
			notifySectionsReviewChanged(property);
		}
	};

	private void notifySectionsReviewChanged(Object property) {
		for (ReviewSection section : sections) {
			section.notifyReviewChanged(property);
		}
	}
	
	protected void forceRefresh() {
		getParent().setRedraw(false);

		Control[] children = getChildren();
		// Emptied because createContent refills it; currentlyOpen is not reset, so the previously
		// open section reopens.
		sections.clear();
		for (int i = 0; i < children.length; i++) {
			children[i].dispose();
		}

		setLayout(new ReviewLayout());
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createContent();

		getParent().setRedraw(true);
	}
	
	/**
	 * layout(true) flushes cached sizes so the collapsed sections shrink.
	 */
	protected void collapseSections(ReviewSection exception) {
		currentlyOpen = exception.getSectionID();
		for (ReviewSection section : sections)
			if (!exception.equals(section)){				
				section.setExpanded(false);
			}
		layout(true);
	}

	/**
	 * Section heights changed, so the enclosing parent lays out again.
	 */
	public void expansionStateChanged(ExpansionEvent e) {
		getParent().layout();
	}

	/**
	 * e.getState() is the requested new state. Collapse requests for a section that isn't
	 * currentlyOpen are ignored. Example with [participant, manage]: collapsing the open manage
	 * section, the last index, opens index 0; collapsing the open participant section opens index
	 * 1.
	 */
	public void expansionStateChanging(ExpansionEvent e) {
		if (sections.size() == 1)
			return;// cant collapse since only one section!
		ReviewSection changedSection = (ReviewSection) e.getSource();
		// don't allow changes in collapse status if not already open
		if (!e.getState() && changedSection.getSectionID() != currentlyOpen)
			return;
		if (e.getState())
			collapseSections((ReviewSection) e.getSource());
		else {
			// open the next section in the list
			int index = sections.indexOf(changedSection);
			if (index == 0 && sections.size() == 1)
				return;// can't open opposite if there is only one section
			if (index == sections.size() - 1)
				index--; // go back not forward
			else
				index++;
			ReviewSection section = sections.get(index);
			section.setExpanded(true);
		}
	}
}
