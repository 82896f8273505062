package com.ibm.rdm.ui.forms.figures;

import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Animation;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutAnimator;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Animates layout changes like {@link LayoutAnimator}, but moves the children along a parabolic
 * curve: they start slowly, speed up, and slow down again as they reach their new bounds.
 */
public class ParabolicAnimator extends LayoutAnimator {

	/**
	 * Saved states are kept by Animation under this animator as key, so one shared instance can
	 * serve every container.
	 */
	public static final ParabolicAnimator INSTANCE = new ParabolicAnimator();

	protected ParabolicAnimator() {
	}

	/**
	 * Maps linear animation progress (0 to 1) onto the parabolic curve: two half parabolas that
	 * meet at the middle, so 0, 0.5 and 1 map onto themselves.
	 */
	static float ease(float progress) {
		if (progress <= 0)
			return 0;
		if (progress >= 1)
			return 1;
		// Both halves have slope 2 at 0.5, so the curve has no kink there. For example, 0.25 maps
		// to 0.125 and 0.75 maps to 0.875.
		if (progress < 0.5f)
			return 2 * progress * progress;
		float rest = 1 - progress;
		return 1 - 2 * rest * rest;
	}

	/**
	 * Places each child between its recorded start and end bounds for the current progress.
	 * Children without recorded bounds are left alone.
	 */
	@SuppressWarnings("unchecked")
	protected boolean playback(IFigure container) {
		Map<IFigure, Rectangle> initial = (Map<IFigure, Rectangle>) Animation.getInitialState(this, container);
		Map<IFigure, Rectangle> ending = (Map<IFigure, Rectangle>) Animation.getFinalState(this, container);
		// Returning false leaves the container to its layout manager when no animation is saved
		// for it.
		if (initial == null)
			return false;
		float progress = ease(Animation.getProgress());
		List children = container.getChildren();
		for (int i = 0; i < children.size(); i++) {
			IFigure child = (IFigure) children.get(i);
			Rectangle from = initial.get(child);
			Rectangle to = ending.get(child);
			// A child added or removed during the change is missing from one of the states, so it
			// keeps its bounds.
			if (from == null || to == null)
				continue;
			child.setBounds(interpolate(from, to, progress));
		}
		return true;
	}

	static Rectangle interpolate(Rectangle from, Rectangle to, float progress) {
		float rest = 1 - progress;
		// Each field is rounded separately. A progress of 0 gives from and 1 gives to; for
		// example, x from 10 to 30 at 0.5 gives 20.
		return new Rectangle(
				Math.round(progress * to.x + rest * from.x),
				Math.round(progress * to.y + rest * from.y),
				Math.round(progress * to.width + rest * from.width),
				Math.round(progress * to.height + rest * from.height));
	}
}
