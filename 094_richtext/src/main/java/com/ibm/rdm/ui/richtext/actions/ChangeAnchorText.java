/*
 * Swaps all of an anchor's children for a single new text run that holds the given text, as an
 * edit that can be applied and rolled back.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;

import java.util.ArrayList;
import java.util.List;

public class ChangeAnchorText extends MiniEdit {
	
	
	private Anchor anchor;
	private String text;
	private TextRun newRun;
	private List<FlowType> children;

	
	public ChangeAnchorText(Anchor anchor, String text) {
		assert text != null;
		this.anchor = anchor;
		this.text = text;
	}

	

	
	public void apply() {
		// Only the first apply builds the run and snapshots the old children, so an apply after
		// rollback reuses the same run and the same snapshot.
		if(newRun == null) {
			newRun = RichtextFactory.eINSTANCE.createTextRun();
			newRun.setText(text);
			children = new ArrayList<FlowType>(anchor.getChildren());
			resultingLocation = new ModelLocation(newRun, newRun.size());
		}
		anchor.getChildren().clear();
		anchor.getChildren().add(newRun);
	}

	public boolean canApply() {
		return true;
	}

	

	/**
	 * Requires an earlier apply, which fills the children snapshot that is put back here.
	 */
	public void rollback() {
		anchor.getChildren().clear();
		anchor.getChildren().addAll(children);
	}

}
