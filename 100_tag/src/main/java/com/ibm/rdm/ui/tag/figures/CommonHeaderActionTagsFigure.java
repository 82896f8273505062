/*
 * Shows a resource's tags as a row of clickable tag figures next to a select-tags button. Tags are
 * loaded by a background Job, or changed through addTags, updateTag and removeTags. Each of these
 * paths ends in doUpdateLabel, which rebuilds the row on the UI thread. Tags that do not fit in
 * the available width are gathered into the tooltip of a trailing "..." label, wrapped into lines
 * of at most MORE_TIP_LINE_LENGTH characters.
 */
package com.ibm.rdm.ui.tag.figures;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.gef.figures.ActionButton;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.actions.SelectTagsAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

public class CommonHeaderActionTagsFigure extends CommonHeaderLabelFigure {

	/**
	 * Character budget for each line of the overflow tooltip.
	 */
	private static final int MORE_TIP_LINE_LENGTH = 50;

	protected List<Tag> tags = new ArrayList<Tag>();

	protected List<ActionableTagFigure> figs = new ArrayList<ActionableTagFigure>();

	protected SelectTagsAction action;

	private Label moreLabel = new Label("..."); //$NON-NLS-1$

	private StringBuffer moreTipBuffer = new StringBuffer();

	/**
	 * Pixel width still free for tag figures during one doUpdateLabel pass; addTagFigure reduces
	 * it as it places tags.
	 */
	private int remainingSpace;

	/**
	 * Set once the first tag fails to fit; every later tag in that pass then goes to the tooltip,
	 * even if it is narrow.
	 */
	private boolean needsExtend;

	/**
	 * Characters left on the current tooltip line; it is never reset between passes.
	 */
	private int moreTipLineLengthRemaining = MORE_TIP_LINE_LENGTH;

	public CommonHeaderActionTagsFigure(Entry resource, GraphicalEditPart parent) {
		super(resource, parent);

		// Resizing the viewer control changes the available width, so the row is rebuilt.
		parent.getViewer().getControl().addControlListener(
				new ControlListener() {

					public void controlMoved(ControlEvent e) {}

					public void controlResized(ControlEvent e) {
						doUpdateLabel();
					}
				});
	}

	protected void createSections() {
		super.createSections();
		// The plain text label built by the superclass is taken out, because tags are shown as
		// individual figures instead.
		remove(label);
	}

	protected void createIconFigure() {
		action = new SelectTagsAction(resource, tags);
		action.addPropertyChangeListener(new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				// Only the action's "result" property carries a new tag selection; the list is
				// re-sorted before it is redrawn.
				if ("result".equals(event.getProperty())) { //$NON-NLS-1$
					tags = action.getCurrentTags();
					Collections.sort(tags, TagUtil.tagScopeCountNameComparator);
					doUpdateLabel();
				}

			}

		});
		icon = new ActionButton(action, rsrcMgr);
		icon.setCursor(Cursors.HAND);
		// Stays disabled until the first doUpdateLabel pass hands the action the current tags and
		// enables it.
		icon.setEnabled(false);
	}

	/**
	 * Fetches tags off the UI thread; the job itself touches no widgets, because doUpdateLabel
	 * posts the rebuild to the display thread.
	 */
	public void updateLabel() {

		// Loading label
		label.setText(TagUIMessages.CommonHeaderTagsFigure_Loading);
		updateToolTip(TagUIMessages.CommonHeaderTagsFigure_Loading);

		// Run job
		Job job = new Job(TagUIMessages.CommonHeaderTagsFigure_Update_Tags_Label) {

			protected IStatus run(IProgressMonitor monitor) {
				tags = TagUtil.getInstance().getTagsForResource(project, resource);

				doUpdateLabel();

				return Status.OK_STATUS;
			}
		};
		job.schedule();
	}

	public void addTags(List<Tag> tagList) {
		for (Tag tag : tagList) {
			// Duplicates are detected with equals, so a tag already present is not added twice.
			if (!tags.contains(tag))
				tags.add(tag);
		}
		doUpdateLabel();
	}
	
	public void updateTag(Tag tag) {
		for (Tag t : tags) {
			// Tags are matched by URL string, so a tag object with changed fields replaces the
			// stale entry. The break is required: continuing the for-each loop after the list has
			// been modified would throw ConcurrentModificationException.
			if (t.getURL().toString().equals(tag.getURL().toString())) {
				tags.remove(t);
				tags.add(tag);
				doUpdateLabel();
				break;
			}
		}
	}

	public void removeTags(List<Tag> tagList) {
		for (Tag tag : tagList) {
			tags.remove(tag);
		}
		doUpdateLabel();
	}

	/**
	 * Always rebuilds the whole row: old figures and the "..." label are removed first, then every
	 * sorted tag is placed again.
	 */
	protected void doUpdateLabel() {

		// Run
		Display.getDefault().asyncExec(new Runnable() {

			public void run() {
				// Setup label
				GC gc = null;

				try {
					for (IFigure fig : figs) {
						remove(fig);
					}
					figs.clear();
					if (getChildren().contains(moreLabel))
						remove(moreLabel);

					needsExtend = false; // True if tag does not fit inside
											// bounds of figure, start paging at
											// that point.
					gc = new GC(parent.getViewer().getControl().getShell());
					gc.setFont(moreLabel.getFont());
					// Only half the parent's width is used, less the width of "..." and a
					// 200-pixel reserve. Example: width 1000 with a 12-pixel "..." gives 500 - 212
					// = 288 pixels.
					remainingSpace = parent.getFigure().getSize().width / 2
							- (gc.textExtent(moreLabel.getText()).x + 200); // 200
																			// extra
																			// to
																			// fill
																			// space

					// Reset the hover tool tip
					moreTipBuffer.delete(0, moreTipBuffer.length());

					// Clear the old "Loading..."
					if (!getChildren().isEmpty()
							&& getChildren().contains(label))
						remove(label);

					// Sorting on every pass keeps the order stable after adds and replacements,
					// which append to the end of the list.
					Collections.sort(tags, TagUtil.tagScopeCountNameComparator);

					for (Tag tag : tags) {
						addTagFigure(tag, gc);
					}

					if (needsExtend) {
						Label toolTip = new Label(moreTipBuffer.toString());
						toolTip.setBorder(new MarginBorder(1, 2, 1, 1));
						moreLabel.setToolTip(toolTip);
						add(moreLabel);
					}

					// Action
					if (action != null) {
						action.setCurrentTags(tags);
						action.setEnabled(true);
					}
				} finally {
					// The GC holds a native handle, so it is disposed even if building the figures
					// throws.
					if (gc != null)
						gc.dispose();
				}
			}

		});
	}

	private void addTagFigure(Tag tag, GC gc) {

		ActionableTagFigure temp = new ContextEnabledTagFigure(tag, parent);

		// A tag is placed only while no earlier tag in this pass has overflowed and its figure
		// width fits. The space is then reduced by its measured text width.
		if (!needsExtend && temp.getBounds().width <= remainingSpace) {
			// Can comfortably fit inside label
			gc.setFont(temp.getFont());
			remainingSpace -= gc.textExtent(temp.label.getText()).x;
			temp.setOpaque(false);
			add(temp);

			figs.add(temp);
		} else {
			needsExtend = true;
			String text = temp.label.getText() + ";  "; //$NON-NLS-1$
			String trailOff = "...;  "; //$NON-NLS-1$
			// Three wrapping cases, each limited to 50 characters. A long entry, for example a
			// 60-character tag plus ";  " making 63, gets its own line: its first 44 characters
			// followed by "...;  " fill exactly 50. An entry longer than what is left on the line
			// starts a new line. Any other entry is appended to the current line.
			if (text.length() > MORE_TIP_LINE_LENGTH) {
				// Brand new line for this tag
				if (moreTipLineLengthRemaining != MORE_TIP_LINE_LENGTH) // Not
																		// if
																		// first
																		// line
					moreTipBuffer.append(System.getProperty("line.separator")); //$NON-NLS-1$
				moreTipBuffer.append(text.substring(0, MORE_TIP_LINE_LENGTH
						- trailOff.length()));
				moreTipBuffer.append(trailOff);
				moreTipLineLengthRemaining = 0;
			} else if (text.length() > moreTipLineLengthRemaining) {
				moreTipBuffer.append(System.getProperty("line.separator")); //$NON-NLS-1$
				moreTipBuffer.append(text);
				moreTipLineLengthRemaining = MORE_TIP_LINE_LENGTH
						- text.length();
			} else {
				moreTipBuffer.append(text);
				moreTipLineLengthRemaining -= text.length();
			}
		}
	}

	public List<Tag> getTags() {
		return tags;
	}
}
