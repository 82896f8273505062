package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;

import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.common.util.URI;

public class InsertAnchor extends ChangeRecordingEdit {

	private FlowType begin;
	private FlowType end;
	private int startingOffset;
	private int endingOffset;
	private URI url;
	private String text;
	private FlowContainer ancestor;
	private String rel;

	public InsertAnchor(FlowLeaf begin, int beginOffset, FlowLeaf end, int endOffset, URI url, String text, String rel) {
		assert (begin.getContainingBlock() == end.getContainingBlock());
		this.begin = begin;
		this.end = end;
		this.startingOffset = beginOffset;
		this.endingOffset = endOffset;
		this.url = url;
		this.text = text;
		this.rel = rel;
		
		ancestor = RemoveRange.findCommonAncestor(begin, end);
	}

	@Override
	protected void doIt() {
		Anchor anchor = RichtextFactory.eINSTANCE.createAnchor();
		anchor.setHref(url);
		if (rel != null) {
			anchor.setRel(rel);
		}
		
		// special case, we have one textrun with no select, the text being the anchor
		if (begin == end) {
			if (startingOffset == endingOffset) {
				TextRun run = RichtextFactory.eINSTANCE.createTextRun();
				// blank insert a link to the anchor, taken from text replaced or url if none selected
				if (text == null) {
					// With no text given, the link shows its decoded URL.
					text = URI.decode(url.toString());
				}
				run.setText(text);
				anchor.getChildren().add(run);
				
				// is this startingOffset 0, smart handle it
				if (startingOffset != 0) {
					// The run is split at the caret so the link can go between the two halves; at
					// offset 0 no split is needed.
					begin = begin.split(startingOffset, begin.getParent());
				}
				
				List<FlowType> siblings = begin.getParent().getChildren();	// should be a ModelMixedContainer
				int index = siblings.indexOf(begin);
				siblings.add(index, anchor);
				
				// empty run after the anchor so that the insertion point is not in the link
				run = RichtextFactory.eINSTANCE.createTextRun();
				siblings.add(index + 1, run);
				resultingLocation = new ModelLocation(run, 0);
				return;
			}
			
			// smart handle the case where this is the entire text run (container)
			if ((startingOffset == 0) && (endingOffset == end.size())) {
				List children = begin.getParent().getChildren();
				int index = children.indexOf(begin);
				children.add(index, anchor);
				
				//href, select the text that becomes the anchor
				if (text != null) {
					TextRun run = RichtextFactory.eINSTANCE.createTextRun();
					run.setText(text);
					anchor.getChildren().add(run);
					// The old run, now at index + 1 after the anchor was inserted, is removed
					// because text replaces it.
					children.remove(index + 1);
				}
				else {
					anchor.getChildren().add(begin);	// implicit move when we add to a new parent
				}
				
				TextRun run = RichtextFactory.eINSTANCE.createTextRun();
				children.add(index + 1, run);
				resultingLocation = new ModelLocation(run, 0);
				
				return;
			}
		}
		
		// The end is split before the begin so the begin split cannot move the ending offset.
		end = end.split(endingOffset, ancestor);
		resultingLocation = new ModelLocation(end, 0);
		
		
		begin = begin.split(startingOffset, ancestor);
		List children = begin.getParent().getChildren();
		int index1 = children.indexOf(begin);
		children.add(index1, anchor);
		
		// if we're not replacing text, move the container
		if (null == text) {
			int index2 = children.indexOf(end);
			// Everything between the two split points is moved under the anchor.
			anchor.getChildren().addAll((Collection) children.subList(index1 + 1, index2));
		}
		else {
			// replace the text of the range
			TextRun run = RichtextFactory.eINSTANCE.createTextRun();
			run.setText(text);
			anchor.getChildren().add(run);
			int index2 = children.indexOf(end);
			// The selected range is dropped and only the new text run stays in the link.
			children.removeAll((Collection) children.subList(index1 + 1, index2));
		}
	}

	@Override
	public boolean canApply() {
		if (url != null) {
			return true;
		}
		
		return false;
	}

	@Override
	protected Notifier getChangeTarget() {
		return ancestor;
	}
}
