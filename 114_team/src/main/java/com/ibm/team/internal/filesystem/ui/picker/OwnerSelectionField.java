/*
 * Provides a combo box for choosing an owner: the logged-in user, another contributor, a team or
 * project area, or an optional "any" entry. The constructor flags decide which menu actions and
 * special entries appear. Each choice is an ItemId that is fetched from the repository on a
 * background runner, then posted to the UI thread with Display.asyncExec and shown in the combo.
 * Menu actions first pass through runLoggedIn, so the user is asked to log in before a picker
 * opens. Because of this, getSelection reflects a pick only after its queued fetch has completed.
 */
package com.ibm.team.internal.filesystem.ui.picker;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.ui.wrapper.ContributorWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.RepositoryUtils;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.TeamAreaHierarchyException;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.menus.IActionExt;
import com.ibm.team.repository.rcp.ui.internal.menus.MenuExt;
import com.ibm.team.repository.rcp.ui.internal.menus.PushAction;
import com.ibm.team.repository.rcp.ui.internal.viewers.ComboWithActions;
import com.ibm.team.repository.rcp.ui.internal.viewers.DelegatingLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.EmptySetWithListeners;
import com.ibm.team.repository.rcp.ui.labelproviders.LabelProviders;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Assists in asking the user to select an owner,
 * which can be a:
 * <ul>
 * <li> The logged-In user
 * <li> A team area
 * <li> Any user
 * <li> (the special "any" node)
 * </ul>
 * 
 */
public class OwnerSelectionField {

	/**
	 * Bit flags that are ORed together for the constructor; FLAG_PROJECT_AREA only widens the team
	 * area picker and adds no menu entry of its own.
	 */
	public static final int FLAG_USER = 1;
	public static final int FLAG_TEAM_AREA = 2;
	public static final int FLAG_PROJECT_AREA = 8;
	public static final int FLAG_INCLUDE_ANY_NODE = 4;
	
	private int flags;
	private IOperationRunner runner;
	private ComboWithActions<Object, Object> combo;
	private ITeamRepository repo;
	/**
	 * A localized string added to the combo as a special value. setSelection and selectTheAnyNode
	 * recognise it by this same reference.
	 */
	private static String ANY_NODE = Messages.OwnerSelectionField_0;
	
	
	public OwnerSelectionField(Composite parent, WidgetFactoryContext context, ITeamRepository repo, int flags) {
		this.flags = flags;
		IActionExt otherUserAction = new PushAction(Messages.OwnerSelectionField_1, new Runnable() {
			public void run() {
				otherUserPressed();
			}
		});
		IActionExt meAction = new PushAction(Messages.OwnerSelectionField_2, new Runnable() {
			public void run() {
				meButtonPressed();
			}
		});
		IActionExt teamAreaAction = new PushAction(Messages.OwnerSelectionField_3, new Runnable() {
			public void run() {
				otherTeamAreaButtonPressed();
			}
		});
		runner = context.getBackgroundOperationRunner();
		combo = new ComboWithActions<Object, Object>(parent);
		MenuExt menu = new MenuExt();
		// With FLAG_USER the user gets both the "me" and "other user" actions. FLAG_TEAM_AREA is
		// checked separately, so both groups can appear together.
		if ((flags & FLAG_USER) != 0) {
			menu.add(meAction);
			menu.add(otherUserAction);
		} if ((flags & FLAG_TEAM_AREA) != 0) {
			menu.add(teamAreaAction);
		}
		combo.setMenu(menu);
		if ((flags & FLAG_INCLUDE_ANY_NODE) != 0) {
			combo.addSpecialValue(ANY_NODE);
		}
		// Adds the development line name to the base label of a team area, for example "name
		// (line)", when that name can be resolved.
		combo.setLabelProvider(new DelegatingLabelProvider(LabelProviders.create(combo.getKnownElements())) {
			@Override
			public void updateLabel(ViewerLabel label, Object element) {
				super.updateLabel(label, element);
				if (element instanceof ITeamArea) {
					ITeamArea ta = (ITeamArea) element;
					String name = ta.getName();
					String developmentLineName = getDevelopmentLineName(ta);
					if (developmentLineName != null) {
						label.setText(NLS.bind(Messages.OwnerSelectionField_8, name, developmentLineName));
					}
				}
			}

			// Reads only items already in the item manager's shared cache and never fetches, so it
			// is cheap during labelling. It returns null, keeping the plain name, if the
			// repository is logged out or in an error state, if the project area or development
			// line is not cached, or if the area is a root or the hierarchy lookup throws.
			private String getDevelopmentLineName(ITeamArea teamArea) {
				IProjectAreaHandle projectAreaHandle = teamArea.getProjectArea();
				ITeamRepository repo = (ITeamRepository) teamArea.getOrigin();
				if (repo == null || !repo.loggedIn() || repo.getErrorState() != 0) {
					return null;
				}
				IProjectArea projectArea= (IProjectArea)repo.itemManager().getSharedItemIfKnown(projectAreaHandle);
				if (projectArea == null) {
					return null;
				}
				ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
				ITeamAreaHandle parentTeamAreaHandle;
				try {
					parentTeamAreaHandle = hierarchy.getParent((ITeamAreaHandle)teamArea.getItemHandle());
				} catch (TeamAreaHierarchyException e) {
					parentTeamAreaHandle = null;
				}
				if (parentTeamAreaHandle == null) {
					// Root node has no parent, it has no development line
					return null;
				}
				IDevelopmentLineHandle devLineHandle = hierarchy.getDevelopmentLine(teamArea);
				if (devLineHandle != null) {
					IDevelopmentLine devLine = (IDevelopmentLine) repo.itemManager().getSharedItemIfKnown(devLineHandle);
					if (devLine != null) {
						return devLine.getLabel();
					}
				}
				return null;
			}
		});
		setRepository(repo);
	}

	public void setRepository(ITeamRepository repo) {
		// Enablement is updated even when the repository is unchanged, so passing null always
		// disables the combo.
		combo.setEnabled(repo != null);
		if (this.repo == repo) {
			return;
		}
		this.repo = repo;
		// A new repository gets an empty input, so elements loaded from the previous repository
		// are not kept.
		combo.setInput(EmptySetWithListeners.<Object>createInstance());
	}

	protected void otherTeamAreaButtonPressed() {
		final ITeamRepository repository = getRepository();
		runLoggedIn(new Runnable() {
			public void run() {
				// The picker offers project areas only when FLAG_PROJECT_AREA is set. For example,
				// flags 2 gives 2 & 8 == 0, which allows team areas only; flags 10 allows project
				// areas too.
				boolean teamAreasOnly = (flags & FLAG_PROJECT_AREA) == 0;
				IProcessArea result = TeamAreaPicker.selectProcessArea(getShell(), repository, teamAreasOnly, false);
				if (result != null) {
					selectArea(new ItemId<IProcessArea>(result));
				}
			}
		});
	}
	
	protected void meButtonPressed() {
		final ITeamRepository repository = getRepository();
		runLoggedIn(new Runnable() {
			public void run() {
				// The contributor is wrapped because getSelection unwraps ContributorWrapper and
				// the label provider renders it.
				ContributorWrapper cw = new ContributorWrapper(repository, repository.loggedInContributor());
				combo.setSelectedElement(cw);
			}
		});
	}
	
	protected void otherUserPressed() {
		// The display is captured here, on the thread handling the menu action, because the
		// background fetch later posts its result back through it.
		final Display display = Display.getCurrent();
		final ITeamRepository repository = getRepository();
		runLoggedIn(new Runnable() {
			public void run() {
				try {
				ItemId<IContributor> contributor = ContributorPicker.pickContributor(UIContext.createShellContext(getShell()), Messages.OwnerSelectionField_4, Messages.OwnerSelectionField_5, repository, Collections.<IContributor>emptyList());
					selectContributor(display, repository, contributor);
				} catch (OperationCanceledException e) {
					return;
				}
			}
		});
	}
	
	private void selectArea(final ItemId<? extends IProcessArea> result) {
		final ITeamRepository repo = getRepository();
		if (repo == null) {
			return;
		}
		// Captured on the calling thread. The repository operation below runs on the runner, where
		// it cannot safely touch the combo, so it hands the fetched item back through this
		// display.
		final Display display = Display.getCurrent();
		runner.enqueue(Messages.OwnerSelectionField_6, new RepositoryOperation() {
			@Override
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
				// fetchCurrent fetches the latest state of the item, so the combo shows a full
				// IProcessArea rather than the bare id held in result.
				final IProcessArea fetched = RepoFetcher.fetchCurrent(repo, result, monitor);
				display.asyncExec(new Runnable() {
					public void run() {
						combo.setSelectedElement(fetched);
					}
				});
			}
		});
	}

	/**
	 * The repository is passed in rather than read from the field, so the contributor is fetched
	 * from the repository in use when the request started.
	 */
	private void selectContributor(final Display display, final ITeamRepository repo, final ItemId<IContributor> contributor) {
		if (repo == null) {
			return;
		}
		runner.enqueue(Messages.OwnerSelectionField_7, new RepositoryOperation() {
			@Override
			public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException, OperationFailedException {
				final IContributor fetched = RepoFetcher.fetchCurrent(repo, contributor, monitor);
				display.asyncExec(new Runnable() {
					public void run() {
						ContributorWrapper cw = new ContributorWrapper(repo, fetched);
						combo.setSelectedElement(cw);
					}
				});
			}
		});
	}
	
	protected Shell getShell() {
		return combo.getControl().getShell();
	}

	/**
	 * When no repository is set, the runnable is skipped and nothing happens.
	 */
	private void runLoggedIn(Runnable runnable) {
		UIContext context = UIContext.createShellContext(getShell());
		ITeamRepository repository = getRepository();
		if (repository == null) {
			return;
		}
		RepositoryUtils.loggedInDo(context, repository, runnable);
	}
	
	private ITeamRepository getRepository() {
		return repo;
	}
	
	/**
	 * @return the currently selected item, or null
	 */
	public ItemId<? extends IAuditable> getSelection() {
		// A contributor is held as a ContributorWrapper and must be unwrapped. Other auditable
		// handles convert directly. The any node string, or no selection, returns null.
		Object selectedElement = combo.getSelectedElement();
		if (selectedElement instanceof ContributorWrapper) {
			return ItemId.create(((ContributorWrapper) selectedElement).getContributor());
		} else if (selectedElement instanceof IAuditableHandle) {
			return ItemId.create((IAuditableHandle) selectedElement);
		} else {
			return null;
		}
	}

	public Control getControl() {
		return combo.getControl();
	}

	public void selectTheAnyNode() {
		combo.selectSpecialValue(ANY_NODE);
	}

	public void setSelection(ItemId<? extends IAuditable> ownedBy) {
		// A null id clears the choice. When the any node exists it is selected instead, so "no
		// owner" and "any" share one representation.
		if (ownedBy.isNull()) {
			if ((flags & FLAG_INCLUDE_ANY_NODE) != 0) {
				combo.setSelectedElement(ANY_NODE);
			} else {
				combo.setSelectedElement(null);
			}
		} else if (ownedBy.getItemType() == IContributor.ITEM_TYPE) {
			selectContributor(Display.getCurrent(), getRepository(), (ItemId<IContributor>)ownedBy);
		} else {
			selectArea((ItemId<? extends IProcessArea>)ownedBy);
		}
	}

	public ISelectionProvider getSelectionProvider() {
		return combo.getSelectionProvider();
	}

}
