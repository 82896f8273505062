package com.ibm.rdm.ui.explorer.userdashboard;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.userdashboard.figures.GettingStartedFigure;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;

/**
 * The user dashboard: the home page of one repository (its URL is the editor's input), with the
 * user's projects, recent artifacts and comments. Without a repository for the input (no
 * repository defined yet) it shows how to get started.
 */
public class UserDashboard extends EditorPart {

	public static final String ID = "com.ibm.rdm.ui.explorer.userdashboard.UserDashboard"; //$NON-NLS-1$

	/**
	 * What the dashboard shows for its repository.
	 */
	public interface UserDashboardContents {

		void setFocus();

		void dispose();

		void refresh();
	}

	private Repository repository;
	private UserDashboardContents currentContents;
	private Composite parent;
	private ResourceManager localResourceManager;

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		URI uri = EditorInputHelper.getURI(input);
		// A missing URI, or one no known repository matches, leaves repository null, which selects
		// the getting started page.
		if (uri != null) {
			repository = RepositoryList.getInstance().findRepository(uri.toString());
		}
	}

	public void createPartControl(Composite parent) {
		this.parent = parent;
		GridLayout layout = new GridLayout();
		// No margins or spacing, so the single child fills the editor.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		parent.setLayout(layout);

		// On the getting started page currentContents stays null, so refresh does nothing and
		// setFocus goes to parent.
		if (repository != null) {
			currentContents = new UserDashboardPage(parent, this);
		} else {
			createGettingStartedContents(parent);
		}
		refreshTabTitle();
		PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, RDMUIExplorerPlugin.getPluginId() + ".home0100"); //$NON-NLS-1$
	}

	/**
	 * The getting started page, shown when no repository belongs to the input.
	 */
	private void createGettingStartedContents(Composite parent) {
		// Tied to parent: the colours and fonts it creates are freed when parent is disposed, so
		// dispose does not free them.
		localResourceManager = new LocalResourceManager(JFaceResources.getResources(), parent);
		FigureCanvas canvas = new FigureCanvas(parent, SWT.DOUBLE_BUFFERED);
		canvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		canvas.setBackground(ColorConstants.white);
		Figure contents = new Figure();
		contents.setLayoutManager(new FlowLayout());
		contents.setBorder(new MarginBorder(20));
		contents.add(new GettingStartedFigure(localResourceManager, canvas, this));
		canvas.setContents(contents);
	}

	public void refreshTabTitle() {
		// Without a repository the tab keeps the name the editor was given.
		if (repository != null) {
			setPartName(repository.getName());
			setTitleToolTip(repository.getUrl().toString());
		}
	}

	/**
	 * The dashboard's repository; null on the getting started page.
	 */
	public Repository getRepository() {
		return repository;
	}

	/**
	 * Reloads what the dashboard shows.
	 */
	public void refresh() {
		if (currentContents != null) {
			currentContents.refresh();
		}
	}

	public void setFocus() {
		if (currentContents != null) {
			currentContents.setFocus();
		} else if (parent != null) {
			parent.setFocus();
		}
	}

	public void dispose() {
		if (currentContents != null) {
			currentContents.dispose();
		}
		super.dispose();
	}

	public void doSave(IProgressMonitor monitor) {
		// nothing to save
	}

	public void doSaveAs() {
		// nothing to save
	}

	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}
}
