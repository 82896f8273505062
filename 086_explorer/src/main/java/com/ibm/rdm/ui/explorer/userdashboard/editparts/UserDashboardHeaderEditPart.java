/*
 * Header part of a user dashboard page, built on the generic header with its summary, promoted
 * attributes and information figures switched off. Its figure adds a label with the repository's
 * name and URL under the title. Its refresh button calls the page's refresh. The title menu holds
 * one entry for each other known repository, and each entry opens that repository's dashboard in
 * the active workbench page. Hooks for renaming, direct editing, the description and the menu
 * contribution are turned into no-ops or null, because a repository has no artifact behind it.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardPage;
import com.ibm.rdm.ui.gef.figures.ActionButton;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.figures.HeaderFigure;

import java.net.URL;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * The header of a user dashboard: the repository's name and URL, a button that reloads the
 * dashboard, and a menu that opens the dashboards of the other repositories.
 */
public class UserDashboardHeaderEditPart extends HeaderEditPart<Repository> {

	private Repository repository;
	private UserDashboardPage page;

	public UserDashboardHeaderEditPart(Repository repository, UserDashboardPage page) {
		// The constructor sets the header's display flags after the super call, so they take
		// effect only if the figure is built later, as GEF does when it asks for the figure.
		super(false);
		this.repository = repository;
		this.page = page;
		setModel(repository);
		showSummaryFigure = false;
		showPromotedAttributes = false;
		showInformationFigure = false;
	}

	/**
	 * Opens the dashboard of a repository.
	 */
	class OpenUserDashboardAction extends Action {

		private Repository repo;

		public OpenUserDashboardAction(Repository repo) {
			this.repo = repo;
			// The menu text uses the same name-and-URL pattern as the label under the title.
			setText(NLS.bind(ExplorerMessages.UserDashboardHeaderEditPart_Name_Paren_URL, repo.getName(),
					repo.getUrl().toString()));
			setImageDescriptor(Icons.USER_DASHBOARD);
		}

		@Override
		public void run() {
			// The repository URL becomes the editor input, the same kind of URI that
			// UserDashboard.init resolves back to a repository.
			URI uri = URI.createURI(repo.getUrl().toString());
			IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			try {
				// MATCH_INPUT makes the page activate a dashboard that is already open on the same
				// URL instead of opening a second one; with true, the editor is also activated.
				workbenchPage.openEditor(new URIEditorInput(uri), UserDashboard.ID, true, IWorkbenchPage.MATCH_INPUT);
			} catch (PartInitException e) {
				// the dashboard could not be opened
			}
		}
	}

	/**
	 * Reloads what the dashboard shows.
	 */
	class RefreshDashboardAction extends Action {

		RefreshDashboardAction() {
			super(ExplorerMessages.UserDashboardHeaderEditPart_2, Icons.REFRESH);
			setToolTipText(ExplorerMessages.UserDashboardHeaderEditPart_2);
		}

		@Override
		public void run() {
			// The whole page reloads, not just this header.
			page.refresh();
		}
	}

	@Override
	protected IFigure createRefreshFigure() {
		// The refresh control is an ActionButton that runs RefreshDashboardAction when pressed.
		return new ActionButton(new RefreshDashboardAction(), getViewer().getResourceManager());
	}

	@Override
	protected IFigure createFigure() {
		HeaderFigure figure = (HeaderFigure) super.createFigure();
		// The label repeats the name beside the URL, with a small left margin so it lines up under
		// the title.
		Label urlFigure = new Label(NLS.bind(ExplorerMessages.UserDashboardHeaderEditPart_Name_Paren_URL,
				repository.getName(), repository.getUrl().toString()));
		urlFigure.setBorder(new MarginBorder(0, 7, 0, 0));
		urlFigure.setLabelAlignment(Label.LEFT);
		figure.addBottomCenter(urlFigure);
		return figure;
	}

	/**
	 * The menu of the title: the dashboards of the other repositories.
	 */
	@Override
	protected MenuManager getMenuManager() {
		// The menu is built on the first call and reused afterwards, so it lists the repositories
		// known at that moment.
		if (menuManager == null) {
			menuManager = new MenuManager();
			for (Repository repo : RepositoryList.getInstance().getRepositories()) {
				// The comparison is by identity, so only this dashboard's own repository object is
				// left out.
				if (repo != repository) {
					menuManager.add(new OpenUserDashboardAction(repo));
				}
			}
		}
		return menuManager;
	}

	@Override
	protected IEditorPart getEditorPart() {
		// Header actions resolve their editor through the page's dashboard.
		return page.getUserDashboard();
	}

	@Override
	protected ImageDescriptor getHeaderImageDescriptor() {
		return Icons.USER_DASHBOARD;
	}

	/**
	 * A repository is no resource of its own.
	 */
	@Override
	protected Entry getResource() {
		// Returning null means the header has no artifact entry behind it.
		return null;
	}

	@Override
	protected String getTitleText() {
		return repository.getName();
	}

	@Override
	public URL getURL() {
		return repository.getUrl();
	}

	@Override
	protected AbstractGraphicalEditPart getDescriptionEditPart() {
		// Returning null means the header shows no description part.
		return null;
	}

	@Override
	protected void createMenuContribution() {
	}

	@Override
	protected boolean canRenameArtifact() {
		// The title cannot be renamed; a repository's name is not edited here.
		return false;
	}

	@Override
	protected void performDirectEdit(Request request) {
	}

	@Override
	protected void createEditPolicies() {
	}
}
