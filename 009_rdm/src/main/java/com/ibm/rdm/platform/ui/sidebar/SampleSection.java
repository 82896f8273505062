/*
 * Demonstrates a sidebar section holding a toolbar with Add and Remove buttons above a tree. Each
 * change to the tree runs inside runWithLayout, which holds off the sidebar layout. revalidate
 * then lays out the tree's deferred ancestors so the accordion can resize the section.
 */
package com.ibm.rdm.platform.ui.sidebar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class SampleSection extends SidebarSection {

	protected void addItem() {
		runWithLayout(new Runnable() {
			public void run() {
				TreeItem item = new TreeItem(tree, SWT.NONE);
				// The count already includes the new item, so the first one is labelled Item 1.
				item.setText("Item " + tree.getItemCount()); //$NON-NLS-1$
				new TreeItem(item, SWT.NONE).setText("Child 1"); //$NON-NLS-1$
				new TreeItem(item, SWT.NONE).setText("Child 2"); //$NON-NLS-1$
				revalidate(tree);
			}
		});
	}

	private ToolBar toolbar;
	
	@Override
	protected void createContent(Composite parent) {
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);
		
		toolbar = new ToolBar(parent, SWT.BORDER);
		toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		{
			ToolItem item = new ToolItem(toolbar, SWT.NONE);
			item.setText("Add"); //$NON-NLS-1$
			item.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					addItem();
				}
			});
		}
		{
			ToolItem item = new ToolItem(toolbar, SWT.NONE);
			item.setText("Remove"); //$NON-NLS-1$
			item.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					removeItem();
				}
			});
		}
		
		tree = new Tree(parent, SWT.MULTI);
		tree.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Expanding or collapsing changes the tree's height, so the sidebar must be laid out
		// again.
		tree.addTreeListener(new TreeListener() {
			public void treeCollapsed(TreeEvent e) {
				layoutTree();
			}
			public void treeExpanded(TreeEvent e) {
				layoutTree();
			}
		});
		// Runs before createContent returns; this works because the enclosing section composite
		// already exists when createContent is called.
		addItem();
	}

	private void layoutTree() {
		runWithLayout(new Runnable() {
			public void run() {
				revalidate(tree);
			}
		});
	}

	protected void removeItem() {
		// An empty tree has nothing to remove; otherwise the first top-level item goes, together
		// with its children.
		if (tree.getItemCount() == 0) {
			return;
		}
		runWithLayout(new Runnable() {
			public void run() {
				tree.getItem(0).dispose();
				revalidate(tree);
			}
		});
	}

	private Tree tree;

}
