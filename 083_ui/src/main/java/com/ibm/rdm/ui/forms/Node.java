package com.ibm.rdm.ui.forms;

import com.ibm.rdm.ui.forms.figures.Selectable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.Animation;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.KeyEvent;
import org.eclipse.draw2d.KeyListener;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.part.EditorPart;

/**
 * A node in the UI hierarchy.  
 *
 */
public abstract class Node {
	/**
	 * Drives keyboard and wheel navigation over one subtree; the root bounds the search so it
	 * never climbs past its owner.
	 */
	protected static class SelectionManager {
		
		/**
		 * INTO descends into a node's children, OUTOF walks on to following siblings and then
		 * ancestors, NONE picks one from the direction.
		 */
		enum Search { INTO, NONE, OUTOF };

		Node current;

		Node root;

		public SelectionManager(Node root) {
			this.root = root;
		}
		
		public Node getSelection() {
			return current;
		}

		private boolean isPreOrderSelectable(Node node) {
			if (node.isSelectable() && node instanceof Section)
				return true;
			
			return false;
		}
		
		/**
		 * Returns the next visible selectable node from current in the given direction, or null
		 * when none is left below root. Sections match on entry going forward and on exit going
		 * backward, so they come before their entries either way.
		 */
		private Node search(Node current, boolean isForward, Search search) {
			if (!current.isVisible())
				return null;
			
			if (isPreOrderSelectable(current)) {
				// A selectable section is returned before its children when moving forward, and
				// only after leaving its children when moving backward.
				if (isForward && search == Search.INTO || !isForward && search == Search.OUTOF)
					return current;
			} else
			if (search == Search.INTO) {
				if (current.isSelectable())
					return current;
			}
				
			if (search == Search.NONE)
				search = isForward ? Search.INTO : Search.OUTOF;

			if (search == Search.INTO) {
				List<Node> children = current.getChildren();
				for (int i = isForward ? 0 : children.size() - 1; i >= 0 && i < children.size();
						i = isForward ? i + 1 : i - 1) {
					Node result = search(children.get(i), isForward, Search.INTO);
					if (result != null)
						return result;
				}
				
				// No child matched, so continue with the siblings that follow this node.
				return search(current, isForward, Search.OUTOF);
			} else
			if (search == Search.OUTOF) {
				Node parent = current.parent;
				if (parent == null)
					return null;
				
				List<Node> children = parent.getChildren();
				int start = children.indexOf(current);
				
				for (int i = isForward ? start + 1 : start - 1; i >= 0 && i < children.size();
						i = isForward ? i + 1 : i - 1) {
					Node result = search(children.get(i), isForward, Search.INTO);
					if (result != null)
						return result;
				}
				
				// Stops at root so the search never leaves the subtree this manager owns.
				if (current.parent != root)
					return search(current.parent, isForward, Search.OUTOF); 
			}
			
			return null;
		}

		public void selectNext() {
			Node select = search(current, true, Search.NONE);
			if (select != null) {
				// Start animation
				final boolean run = Animation.markBegin();
				setSelection(select);
				// Run animation
				if(run) Animation.run(120);
			}
		}

		/**
		 * Backward search starts with OUTOF so the current node's own children are skipped. A
		 * selectable section first tries NONE, which walks into its children from the last one.
		 */
		public void selectPrevous() {
			Node select = null;
			if (isPreOrderSelectable(current))
				select = search(current, false, Search.NONE);
			
			if (select == null)
				select = search(current, false, Search.OUTOF);
			
			if (select != null) {
				// Start animation
				final boolean run = Animation.markBegin();
				setSelection(select);
				// Run animation
				if(run) Animation.run(120);
			}
		}

		/**
		 * Falls back to the first selectable node under root when nothing is selected or the
		 * selection became hidden.
		 */
		public void setFocus() {
			if (current == null || !current.isVisible())
				setSelection(search(root, true, Search.INTO));
			
			if (current != null)
				current.setFocus();
		}
		
		/**
		 * A non-selectable node is replaced by its first selectable descendant in forward order,
		 * which may be null and then clears the selection.
		 */
		public void setSelection(Node node) {
			if (current == node)
				return;
			
			if (node != null && !node.isSelectable())
				node = search(node, true, Search.INTO);
			
			if (current != null) {
				current.setSelected(false);
				current = null;
			}
			
			current = node;
			
			if (current != null)
				current.setSelected(true);
		}
	}

	/**
	 * Each node optionally has a presentation (which must be provided by
	 * implementors in createPresentation()). Changing active triggers
	 * doActivate() and doDeactivate(). Changing visible changes the visibility
	 * of the figure; when the node is active, doing so also triggers
	 * setActive(visible) on the children.
	 * <p>
	 * If no adapter has been added for a particular class, nodes look up
	 * the hierarchy to the root.
	 */
	boolean active;

	List<Node> children = new ArrayList<Node>();

	private IFigure content;

	private IFigure presentation;

	boolean visible;

	String name;

	String[] tags;

	Node parent;

	/**
	 * Components owned by this node that children might need.
	 */
	private Map<Class, Object> adapters = new HashMap<Class, Object>();

	protected Node(String name) {
		this.name = name;
	}

	/**
	 * Adds the specified node as a child.
	 */
	public void add(Node child) {
		// The parent must be set before activation so adapter lookups from the child reach this
		// node.
		child.setParent(this);
		children.add(child);
		// Child figures are attached at once only if this node's figure exists; otherwise
		// getPresentation attaches them all later.
		if (presentation != null)
			addPresentation(child.getPresentation());

		// Only an active and visible parent activates new children, which matches setVisible.
		if (visible && active)
			child.setActive(true);
	}

	/**
	 * Adds the specified presentation.
	 */
	protected void addPresentation(IFigure figure) {
		getContentPane().add(figure);
	}

	/**
	 * Returns the body of this node.
	 */
	protected IFigure getContentPane() {
		return getPresentation();
	}

	/**
	 * Calculates the intended visibility. For example, when nodes depend on
	 * user selection, this function should be consulted.
	 */
	protected boolean calculateVisibility() {
		return true;
	}

	/**
	 * Implement the sublcassing method, creating the actual figures to host the
	 * widgets.
	 */
	protected abstract IFigure createPresentation();

	/**
	 * Called once the node has become active; updates the visibility and the
	 * presentation.
	 */
	protected void doActivate() {
		Assert.isTrue(active);
		update();
	}

	protected void doDeactivate() {
		Assert.isTrue(!active);
	}

	/**
	 * Sets the current selection to this node.
	 */
	protected void doSelect() {
		if (isVisible())
			getAdapter(SelectionManager.class).setSelection(this);
	}

	boolean searchLocally(String regex) {
		// Null or empty input never matches. Tags are compared with startsWith on a lowercased
		// query, so a tag that has capitals matches no query.
		if (regex == null || regex.length() == 0)
			return false;

		regex = regex.toLowerCase();

		if (tags != null) {
			for (String tag : tags)
				if (tag.startsWith(regex))
					return true;

			return false;
		}

		return false;
	}

	/**
	 * Once this node matches, a null query is passed down, so descendants are unhighlighted and
	 * report no match. For example, a matching section clears the highlight on every entry inside
	 * it.
	 */
	public boolean searchBy(String regex) {
		boolean result = searchLocally(regex);
		setHighlight(result);
		if (result)
			regex = null;

		for (Node child : children)
			result |= child.searchBy(regex);

		return result;
	}

	void setHighlight(boolean highlight) {}

	/**
	 * Returns an adapter of the specified type, requesting it from the parents
	 * successively up to the root.
	 */
	protected <T> T getAdapter(Class<T> adapterType) {
		// The map is checked first, so a local adapter hides one of the same type higher up.
		// Returns null when the root has none.
		T result = (T) adapters.get(adapterType);
		if (result != null)
			return result;

		if (parent != null)
			return parent.getAdapter(adapterType);

		return null;
	}

	protected List<Node> getChildren() {
		return children;
	}

	/**
	 * Returns the content figure set through setContent().
	 */
	protected IFigure getContent() {
		return content;
	}

	/**
	 * Returns the name for this node.
	 */
	public String getName() {
		return name;
	}

	protected Node getParent() {
		return parent;
	}

	public IFigure getPresentation() {
		// Created lazily once; children added before this point are attached here.
		if (presentation == null) {
			presentation = createPresentation();
			for (Node child : children)
				addPresentation(child.getPresentation());

			hookPresentation(presentation);
		}

		return presentation;
	}

	protected ResourceManager getResources() {
		return getAdapter(ResourceManager.class);
	}

	protected Section getSection() {
		if (parent != null)
			return parent.getSection();

		return null;
	}

	protected IStructuredSelection getSelection() {
		EditorPart ep = getAdapter(EditorPart.class);
		// Requires an EditorPart adapter somewhere up the chain.
		ISelectionProvider sp = ep.getSite().getSelectionProvider();
		return (IStructuredSelection) sp.getSelection();
	}

	protected void handleKeyEvent(KeyEvent ke) {
		// Up and down arrows are handled here; any other key bubbles to the parent.
		switch (ke.keycode) {
		case SWT.ARROW_UP:
			getAdapter(SelectionManager.class).selectPrevous();
			return;

		case SWT.ARROW_DOWN:
			getAdapter(SelectionManager.class).selectNext();
			return;
		}

		if (parent != null)
			parent.handleKeyEvent(ke);
	}

	/**
	 * Called with the new content before it is replaced.
	 */
	protected void hookContent(IFigure content) {}

	/**
	 * Listen and forward the proper events.
	 */
	protected void hookPresentation(IFigure presentation) {
		presentation.setFocusTraversable(true);
		presentation.setRequestFocusEnabled(true);
		presentation.addMouseListener(new MouseListener.Stub() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (isSelectable())
					doSelect();
			}
		});
		
		presentation.addKeyListener(new KeyListener.Stub() {
			@Override
			public void keyPressed(KeyEvent ke) {
				handleKeyEvent(ke);
			}
		});
	}

	protected boolean isSelectable() {
		return false;
	}

	public boolean isVisible() {
		return visible;
	}

	public void putAdapter(Class type, Object adapter) {
		adapters.put(type, adapter);
	}

	/**
	 * Releases this node and its descendants.
	 */
	protected void release() {
		for (Node child : children)
			child.release();
	}

	/**
	 * Removes the specified node from the list of children.
	 */
	public void remove(Node child) {
		// Deactivates first so doDeactivate runs while the child is still attached.
		if (child.active)
			child.setActive(false);

		if (presentation != null && child.presentation != null)
			getContentPane().remove(child.presentation);

		children.remove(child);
		child.setParent(null);
	}

	public void removeAll() {
		// Iterates backward because remove shrinks the list.
		for (int i = children.size() - 1; i >= 0; i--)
			remove(children.get(i));
	}

	void reveal() {
		if (parent != null)
			parent.reveal(this, getPresentation().getBounds().getCopy());
	}

	/**
	 * On entry, region is coordinates relative to our parent's client area; not
	 * our own client area.
	 */
	void reveal(Node child, Rectangle region) {
		if (parent == null)
			return;

		parent.reveal(this, region);
	}

	public void setActive(boolean value) {
		// The state must actually change; calling twice with the same value fails the assertion.
		Assert.isTrue(value ^ active);

		// The node is hidden before it goes inactive, so its children are deactivated while this
		// node is still active.
		if (!value)
			setVisible(false);

		active = value;
		if (value)
			doActivate();
		else
			doDeactivate();
	}

	protected void setContent(IFigure content) {
		hookContent(content);
		this.content = content;
	}

	public void setFocus() {
		getPresentation().requestFocus();
		reveal();
	}

	void setParent(Node node) {
		parent = node;
	}

	public void setSelected(boolean value) {
		// Only a visible node may be selected.
		Assert.isTrue(!value || visible);

		if (getPresentation() instanceof Selectable)
			((Selectable) getPresentation()).setSelected(value);

		if (value)
			setFocus();
	}

	/**
	 * Tags are used for searching.
	 */
	public void setTags(String... tags) {
		this.tags = tags;
	}

	/**
	 * Sets the visibility of the presentation. If the visibility changes and
	 * the node is active, the children are activated when visible and
	 * deactivated otherwise.
	 */
	public void setVisible(boolean value) {
		// The figure is updated even when the flag is unchanged. Children follow the visibility
		// only while this node is active.
		getPresentation().setVisible(value);
		if (visible == value)
			return;

		visible = value;

		if (active) {
			for (Node child : children)
				child.setActive(visible);

			return;
		}
	}

	/**
	 * Sets the visibility to the calculated visibility. If the node is then
	 * visible, updatePresentation is invoked.
	 */
	protected void update() {
		// Visibility is recalculated on every activation; updatePresentation runs only when
		// visible.
		setVisible(calculateVisibility());
		if (visible)
			updatePresentation();
	}

	/**
	 * Hook for subclasses to refresh the presentation while visible.
	 */
	protected void updatePresentation() {}
}
