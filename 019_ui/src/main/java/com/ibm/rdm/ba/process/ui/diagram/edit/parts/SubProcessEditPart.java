package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.process.ui.diagram.edit.policies.CallActivityDropURIsEditPolicy;
import com.ibm.rdm.ba.process.ui.diagram.figures.TaskFigure;
import com.ibm.rdm.ba.process.ui.linking.SubprocessLinksHelper;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Sub-process (call activity) node: a task shape with the collapsed sub-process marker (a boxed
 * plus) at the bottom. Dropping a process on it links the activity to that process, and its
 * called process counts among its links.
 */
public class SubProcessEditPart extends TaskEditPart {

	/**
	 * The figure of a sub-process: a task figure with a small boxed plus centered at its bottom.
	 */
	public static class SubProcessFigure extends TaskFigure {

		/**
		 * Sizes are given in device pixels (11 and 4) and converted to the logical units of the
		 * HiMetric map mode.
		 */
		private static final int MARKER_SIZE = HiMetricMapMode.INSTANCE.DPtoLP(11);

		private static final int MARKER_MARGIN = HiMetricMapMode.INSTANCE.DPtoLP(4);

		@Override
		public void paintFigure(Graphics graphics) {
			super.paintFigure(graphics);
			Rectangle bounds = getBounds();
			// The marker is centered horizontally and sits the margin above the bottom. For bounds
			// x 0, width 100, bottom 60 in units where size is 11 and margin 4: x = (100 - 11) / 2
			// = 44, y = 60 - 11 - 4 = 45.
			Rectangle marker = new Rectangle(bounds.x + (bounds.width - MARKER_SIZE) / 2,
					bounds.bottom() - MARKER_SIZE - MARKER_MARGIN, MARKER_SIZE, MARKER_SIZE);
			// Saving and restoring the state keeps the colour change out of later painting.
			graphics.pushState();
			graphics.setForegroundColor(getForegroundColor());
			graphics.drawRectangle(marker);
			// The plus arms stop a quarter of the marker size inside the box.
			int inset = MARKER_SIZE / 4;
			graphics.drawLine(marker.x + inset, marker.y + MARKER_SIZE / 2, marker.right() - inset, marker.y + MARKER_SIZE / 2);
			graphics.drawLine(marker.x + MARKER_SIZE / 2, marker.y + inset, marker.x + MARKER_SIZE / 2, marker.bottom() - inset);
			graphics.popState();
		}
	}

	public SubProcessEditPart(View view) {
		super(view);
	}

	@Override
	protected Object getPropertiesKey() {
		// The minimum size comes from the call activity properties, not the task's.
		return Bpmn20Package.Literals.CALL_ACTIVITY;
	}

	@Override
	protected TaskFigure createTaskFigure() {
		return new SubProcessFigure();
	}

	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy("drop_uris_role", new CallActivityDropURIsEditPolicy()); //$NON-NLS-1$
	}

	@Override
	public Object getAdapter(Class key) {
		// The links helper is offered only while the view has a semantic element. It is made once
		// and kept in linksHelper.
		if (AbstractLinksHelper.class.equals(key) && resolveSemanticElement() != null) {
			if (linksHelper == null) {
				linksHelper = new SubprocessLinksHelper(this);
			}
			return linksHelper;
		}
		return super.getAdapter(key);
	}
}
