package com.ibm.rdm.ba.infra.ui.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Operations on notation views.
 */
public final class ViewUtil {

	private ViewUtil() {
	}

	/**
	 * Moves a persisted child of the container to the given index (which is kept within the list).
	 */
	@SuppressWarnings("unchecked")
	public static void repositionChildAt(View containerView, View child, int index) {
		EList<Object> children = containerView.getPersistedChildren();
		int current = children.indexOf(child);
		if (current < 0) {
			return;
		}
		// Out-of-range indexes are clamped: -1 or below goes first, past the end goes last. With 5
		// children, index 9 gives 4.
		int target = Math.max(0, Math.min(index, children.size() - 1));
		if (target != current) {
			// EList.move takes the new position first, then the old one.
			children.move(target, current);
		}
	}

	/**
	 * Removes the view from its container, with the edges attached to it or to any of its
	 * children.
	 */
	public static void destroy(View view) {
		if (view == null) {
			return;
		}
		List<Edge> edges = new ArrayList<Edge>();
		collectEdges(view, edges);
		// Covers edges of the view's descendants too. When the view is itself an edge, it is
		// skipped here and detached below.
		for (Edge edge : edges) {
			if (edge != view) {
				// Both ends are detached before removal, so the end views' edge lists drop it.
				edge.setSource(null);
				edge.setTarget(null);
				EcoreUtil.remove(edge);
			}
		}
		if (view instanceof Edge) {
			((Edge) view).setSource(null);
			((Edge) view).setTarget(null);
		}
		EcoreUtil.remove(view);
	}

	private static void collectEdges(View view, List<Edge> edges) {
		for (Object edge : view.getSourceEdges()) {
			// Skips an edge already added when it links two views of the same subtree.
			if (!edges.contains(edge)) {
				edges.add((Edge) edge);
			}
		}
		for (Object edge : view.getTargetEdges()) {
			if (!edges.contains(edge)) {
				edges.add((Edge) edge);
			}
		}
		for (Object child : view.getChildren()) {
			collectEdges((View) child, edges);
		}
	}
}
