/*
 * Header for the collection comparison editor, whose model is a Repository rather than a
 * collection. The constructor turns off the summary, promoted-attribute and information figures.
 * The description, edit policy, menu contribution and direct edit hooks are overridden to return
 * null or do nothing. The header therefore shows a fixed title with the compare icon, supplies a
 * refresh button and adds a toolbar separator. OpenUserDashboardAction opens the compare editor on
 * a repository's URL, but addUserDashboardActions adds no actions to the menu.
 */
package com.ibm.rdm.collection.ui.editparts;

import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.gef.figures.ActionButton;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.header.figures.HeaderFigure;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

public class CompareHeaderEditPart<T extends Repository> extends HeaderEditPart<T>
{
	public CompareHeaderEditPart(Repository repository)
	{
		super(false);
		this.setModel(repository);
		showSummaryFigure = false;
		showPromotedAttributes = false;
		showInformationFigure = false;
	}
	
	class OpenUserDashboardAction extends Action{
		
		private Repository repo;
		
		public OpenUserDashboardAction(Repository repo) {
			this.repo = repo;
			// The label joins the repository name and its URL with a colon; for a repository named
			// "Main" it starts with "Main: ".
			String text = repo.getName() + ": " + repo.getUrl().toString(); //$NON-NLS-1$
			setText(text);
			setImageDescriptor(com.ibm.rdm.ui.explorer.icons.Icons.USER_DASHBOARD);
		}
		
		@Override
		public void run() {
			
	   		// Converts the repository URL to an EMF URI and opens it in the compare editor on the
	   		// active page. MATCH_INPUT makes an editor already open on the same input be reused
	   		// instead of opening a second one. A PartInitException is swallowed, so a failed open
	   		// leaves the workbench as it was.
	   		URI uri = URI.createURI(repo.getUrl().toString());
			IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			IEditorInput input = new URIEditorInput(uri);
			try
			{
				page.openEditor(input,"com.ibm.rdm.collection.ui.editor.CompareEditor",true,IWorkbenchPage.MATCH_INPUT); //$NON-NLS-1$
			}
			catch(PartInitException e)
			{
				// editor could not be opened; ignored
			}
		}
	}

	protected void addUserDashboardActions(MenuManager menuManager) {
	}
	
	@Override
	protected IFigure createRefreshFigure() {
		return new ActionButton(createRefreshAction(), getViewer().getResourceManager());
	}
	
	@Override
	protected IFigure createFigure()
	{
		HeaderFigure figure = newHeaderFigure();
		figure.setIcon( decorateIcon( getIconImage() ) );
		// In this class getDescriptionEditPart returns null, so the whole description branch is
		// skipped.
		AbstractGraphicalEditPart abstractGraphicalEditPart = getDescriptionEditPart();
		if (abstractGraphicalEditPart != null) 
		{
			IFigure descriptionImage = abstractGraphicalEditPart.getFigure();
			if (descriptionImage != null) 
			{
				if (isRevision())
				{
					getDescriptionEditPart().removeEditPolicy(EditPolicy.DIRECT_EDIT_ROLE);
				}

				descriptionImage.setBorder(new MarginBorder(0,7,0,0));
				figure.addBottomCenter(descriptionImage);
			}
		}
	
		// Both flags are cleared in the constructor, so these figures are added only if a flag is
		// set back to true before the figure is built.
		if(showSummaryFigure && !isRevision()) {
			figure.addTopRight(getSummaryFigure());			
		}
		if(showInformationFigure && !isRevision()) {
			this.informationFigure = getInformationFigure();			
			figure.addTopRight(informationFigure);			
		}
		createMenuContribution();
		
		titleFigure = figure.getTitleFigure();
		
		figure.addTopCenter(titleFigure);
		

		if (isRevision())
		{
			// Revision headers get an extra label, drawn in the title's foreground color, through
			// the header customization.
			headerCustomization.createRevisionLabel(figure, titleFigure.getForegroundColor(), getViewer().getResourceManager(), getRevisionText());	
		}

		// The separator image is created through the viewer's resource manager and padded by 5
		// pixels on the left and right.
		IFigure separator = new ImageFigure(getViewer().getResourceManager().createImage(Icons.TOOLBAR_SEPARATOR));
		separator.setBorder(new MarginBorder(0,5,0,5));
		figure.addTopRight(separator);
		
		Label urlFigure = new Label(ExplorerMessages.UserDashboardHeaderEditPart_Name_Paren_URL){
			
			public Dimension getMinimumSize(int w, int h)
			{
				return getPreferredSize();
			}
		};
		
		
		return figure;
	}
	
	protected void createEditPolicies()
	{
		
	}
	
	@Override
	protected void createMenuContribution()
	{
		
	}
	
	@Override
	protected ImageDescriptor getHeaderImageDescriptor()
	{
		return com.ibm.rdm.collection.ui.Icons.COLLECTION_COMPARE;
	}


	@Override
	protected Entry getResource() {
		return null;
	}

	protected String getTitleText()
	{
		return CollectionUIMessages.Compare_Collection_Versions;
	}

	/**
	 * Returns the same fixed URL on every call, independent of the repository model.
	 */
	public URL getURL()
	{
		try
		{
			return new URL("https://what.com");

		} catch (MalformedURLException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	protected void performDirectEdit(Request request)
	{
		
	}
	
	@Override
	protected boolean canRenameArtifact() {
		return false;
	}
	
	protected AbstractGraphicalEditPart getDescriptionEditPart()
	{
		return null;
	}

	@Override
	protected MenuManager getMenuManager() {
		// Built once; the user dashboard hook runs only on that first creation and adds nothing in
		// this class.
		if(menuManager == null){
			menuManager = new MenuManager();
		
			addUserDashboardActions(menuManager);
			
		}
		return menuManager;
	}
	
	
	@Override
	public void removeNotify() {
		super.removeNotify();
	}
	
	
}
