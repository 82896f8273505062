/*
 * Supplies a dynamic menu cascade for saving selected local changes into a change set.
 * setSelection must run before fill, because it stores the local changes that both fill and the
 * item listener use. fill adds one push item per check-in activity for those changes, an optional
 * separator, and a final item for a new activity. A single listener either starts the new-activity
 * action or checks the changes into the activity stored on the clicked item. The shared icon is
 * created lazily and freed in dispose.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesViewLabelProvider;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WarnCommitUser;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class SaveIntoActivityContributionItem extends ContributionItem {

	/**
	 * Together with labelProvider, supplies the text and decorated image of each activity item.
	 */
	ILabelDecorator labelDecorator;
	LocalWorkspaceChangesViewLabelProvider labelProvider;

	/**
	 * Null when the selection was null or held an unsupported element.
	 */
	Collection<ILocalChange> localChanges;
	/**
	 * Recreated on every fill; the listener compares against it by identity.
	 */
	MenuItem newActivityItem;
	/**
	 * Owned by this item, created once on first fill and released in dispose.
	 */
	private Image createChangeSetIcon= null;
	IOperationRunner jobRunner = new JobRunner(true);
	
	public SaveIntoActivityContributionItem(LocalWorkspaceChangesViewLabelProvider labelProvider, ILabelDecorator labelDecorator) {
		super();
		this.labelProvider = labelProvider;
		this.labelDecorator = labelDecorator;
	}
	
	public void setSelection(IStructuredSelection selection) {
		localChanges = getLocalChanges(selection);
	}

	/**
	 * False for both a null and an empty collection.
	 */
	public boolean isNeeded() {
		if (localChanges == null || localChanges.isEmpty())
			return false;
		return true;
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

	/**
	 * True only when every change shares the first change's connection and component item ids. An
	 * empty collection gives true, and callers must ensure localChanges is not null.
	 */
	private boolean shouldEnable() {
		IContextHandle contextHandle = null;
		IComponentHandle component = null;
		for (ILocalChange localChange : localChanges) {
			IContextHandle h = localChange.getConnection();
			IComponentHandle c = localChange.getComponent();
			if (contextHandle == null) {
				contextHandle = h;
			}
			if (component == null) {
				component = c;
			}
			if (!h.sameItemId(contextHandle) || !c.sameItemId(component)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isDirty() {
		return true;
	}
	
	@Override
	public void fill(final Menu menu, int index) {
		// With no supported selection nothing is added. A non-null but empty collection still gets
		// the cascade.
		if (localChanges == null) {
			return;
		}

		MenuItem menuItem = new MenuItem(menu, SWT.CASCADE, index);
		menuItem.setText(Messages.SaveIntoActivityContributionItem_0);
		
		final Shell shell = menu.getShell();
		final String name = Messages.SaveIntoActivityContributionItem_1;
		final Menu subMenu = new Menu(shell, SWT.DROP_DOWN);
		menuItem.setMenu(subMenu);

		if (createChangeSetIcon == null) {
			createChangeSetIcon = ImagePool.CREATE_CHANGE.createImage();
		}

		int i = 0;
		IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
		List activities = ComponentSyncUtil.getCheckInActivities(model, localChanges);

		Listener listener = new Listener() {
			public void handleEvent(Event event) {
				// The new-activity item is recognised by identity; every other item carries its
				// activity as data, set in the loop below.
				MenuItem item = (MenuItem) event.widget;
				if (item == newActivityItem) {
					CommitDilemmaHandler problemHandler= new WarnCommitUser(shell, name);
					SaveIntoNewActivityAction action = new SaveIntoNewActivityAction();
					action.run(shell, localChanges, problemHandler);
					return;
				}
				IOutgoingRemoteActivity activity = (IOutgoingRemoteActivity) item.getData();
				IComponentSyncContext compareChanges = (IComponentSyncContext) activity.getActivitySource().getModel();
				CheckIntoChangeSetAction.run(shell, compareChanges, activity, localChanges);
			}};

		Iterator iter = activities.iterator();
		while (iter.hasNext()) {
			IRemoteActivity activity = (IRemoteActivity) iter.next();
			// Counted only to decide whether a separator is needed.
			i++;
			MenuItem item = new MenuItem(subMenu, SWT.PUSH);
			item.setText(convertToOneLine(LocalWorkspaceChangesViewLabelProvider.getLabel(activity)));
			Image image = labelDecorator.decorateImage(labelProvider.getRegularImage(activity), activity);
			// The decorator may return null, in which case the item has no image.
			if (image != null) {
				item.setImage(image);
			}
			item.setData(activity);
			item.addListener(SWT.Selection, listener);
		}
		// The separator is added only when at least one activity item precedes it.
		if (i > 0) {
			new MenuItem(subMenu, SWT.SEPARATOR);
		}
		newActivityItem = new MenuItem(subMenu, SWT.PUSH);
		newActivityItem.setText(Messages.SaveIntoActivityContributionItem_3);
		// Disabled when the changes span several connections or components.
		newActivityItem.setEnabled(shouldEnable());
		newActivityItem.addListener(SWT.Selection, listener);
		newActivityItem.setImage(createChangeSetIcon);
	}

	private static String convertToOneLine(String string) {
		// Cuts at whichever of CR or LF comes first, so "x\ny\r" gives r=3 and n=1 and returns
		// "x", while "a\r\nb" returns "a". Text without either is returned whole.
		int rIndex = string.indexOf('\r');
		int nIndex = string.indexOf('\n');
		if (rIndex == -1) {
			return nIndex == -1 ? string : string.substring(0, nIndex);
		}
		if (nIndex == -1 || rIndex <= nIndex) {
			return string.substring(0, rIndex);
		}
		return string.substring(0, nIndex);
	}

	@SuppressWarnings("unchecked")
	static Collection getLocalChanges(IStructuredSelection selection) {
		if (selection == null) {
			return null;
		}

		List list = selection.toList();
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			Object elt = iterator.next();
			// any unsupported element makes this operation unsupported
			if (!(elt instanceof IUnresolvedSource)
					&& !(elt instanceof ILocalChange)
					&& !(elt instanceof IUnresolvedItem)
					&& !(elt instanceof IUnresolvedFolder)) {
				return null;
			}
		}

		return ComponentSyncUtil.filter(list, ILocalChange.class)[0];
	}

	@Override
	public void dispose () {
		// Nulling the field lets a later fill create a fresh image.
		if (createChangeSetIcon != null) {
			createChangeSetIcon.dispose();
			createChangeSetIcon= null;
		}
		super.dispose();
	}
	
}
