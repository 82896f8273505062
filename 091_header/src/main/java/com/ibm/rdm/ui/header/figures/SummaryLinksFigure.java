/*
 * Draws a horizontal row of three count buttons for an artifact header (comments, links and
 * requirements), each with a drop-down menu that is rebuilt every time it is asked for. Counts
 * come from an ISummaryLinksFigureInput and are read in background jobs, then posted to the
 * display thread to set each button's label and tooltip. The constructor registers the figure as a
 * listener on whichever comments, links and requirements sidebar sections the editor adapts to,
 * and removeNotify unregisters them, so a sidebar change refreshes the matching counter. The
 * resource URI, URL and repository Resource are worked out lazily and cached for the links menu.
 */
package com.ibm.rdm.ui.header.figures;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.commenting.ui.CommentSidebarComposite;
import com.ibm.rdm.commenting.ui.CommentsSidebarSection;
import com.ibm.rdm.commenting.ui.CreateDiagramCommentAction;
import com.ibm.rdm.commenting.ui.ShowDiagramCommentsAction;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.AbstractLinkSidebarSectionProvider;
import com.ibm.rdm.linking.LinkSidebarSectionProviderUtil;
import com.ibm.rdm.linking.actions.CreateArtifactLinkAction;
import com.ibm.rdm.linking.actions.CreateArtifactRequirementAction;
import com.ibm.rdm.linking.actions.ShowDiagramLinksAction;
import com.ibm.rdm.linking.actions.ShowDiagramRequirementsAction;
import com.ibm.rdm.linking.ui.LinksSidebarSection;
import com.ibm.rdm.linking.ui.RequirementsSidebarSection;
import com.ibm.rdm.platform.ui.sidebar.ISidebarSectionListener;
import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.ResourceImpl;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.gef.figures.ButtonWithContextMenu;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.rdm.ui.tag.TagUIMessages;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;

/**
 * This figure shows the number of links and requirements that an artifact 
 * has, as well as the contents of a context-sensitive drop-down menu
 * exposing the appropriate actions.
 *
 */
public class SummaryLinksFigure extends Figure  implements ISidebarSectionListener {
    /** The links button. */
    private ButtonWithContextMenu linksButton;
    
	/**  The requirement button. */
	private ButtonWithContextMenu requirementButton;
	
	/**
	 * Created lazily by getCommentButton and null until then; updateCommentsCounter does nothing
	 * while it is null.
	 */
	protected ButtonWithContextMenu commentButton;
    
    /** The smaller, underscored links image icon. */
    private org.eclipse.swt.graphics.Image linkImage;
    
	/** The smaller, underscored requirement image icon. */
	private org.eclipse.swt.graphics.Image requirementImage;
	/**
	 * Created in loadResources by figureResourceManager, so it is valid only after the constructor
	 * has called loadResources.
	 */
	protected org.eclipse.swt.graphics.Image commentImage;
	
	/** The header edit part to which this figure belongs. */
	protected HeaderEditPart<?> headerPart;

	/**
	 * Owns the three button icons and is also handed to the link sidebar providers when the links
	 * menu is built.
	 */
	protected LocalResourceManager figureResourceManager;

	/**
	 * Supplies the editor part used for adapters and actions, and the three counts shown on the
	 * buttons.
	 */
	protected ISummaryLinksFigureInput input;
	
	/**
	 * Cached by getResourceURI; while no URI can be found it stays null and the lookup is repeated
	 * on every call.
	 */
	private URI resourceURI;
	
	/**
	 * Cached by getResourceURL; it stays null if the URI is missing or is not a valid
	 * java.net.URL.
	 */
	private URL resourceURL;

	/**
	 * Built and given its properties once by getResource, then reused.
	 */
	private Resource resource;
	
	
	/**
	 * Instantiates a new summary links figure.
	 *
	 * @param editorPart the editor part
	 * @param ele the ele
	 * @param headerPart the header part
	 */
	public SummaryLinksFigure(IEditorPart editorPart, Element ele, HeaderEditPart<?> headerPart){
		// Wraps the editor part and element in an EditorSummaryLinksFigureInput and delegates to
		// the input-based constructor.
		this(new EditorSummaryLinksFigureInput(editorPart,ele), headerPart);
	}
	
	public SummaryLinksFigure(ISummaryLinksFigureInput input, HeaderEditPart<?> headerPart) {
		this.input = input;
		this.headerPart = headerPart;
		// The true argument makes the layout horizontal, so the buttons sit side by side in the
		// order addButtons adds them.
		ToolbarLayout layout = new ToolbarLayout(true);
		setLayoutManager(layout);
		// Must come before addButtons, because each button takes its icon from the images loaded
		// here.
		loadResources();
		addButtons();
		// The input must supply a non-null editor part here, since getAdapter is called on it
		// without a check.
		IEditorPart editor = input.getEditPart();
		
		// Each of the three sidebar sections is optional; a section the editor does not provide is
		// simply not listened to.
		SidebarSection section = (SidebarSection)editor.getAdapter(CommentsSidebarSection.class);
		if (section != null){
			section.addSidebarContentCompositeListener(this);
		}
		
	    section = (SidebarSection)editor.getAdapter(LinksSidebarSection.class);
		if (section != null){
			section.addSidebarContentCompositeListener(this);
		}
		
	    section = (SidebarSection)editor.getAdapter(RequirementsSidebarSection.class);
		if (section != null){
			section.addSidebarContentCompositeListener(this);
		}
		// The buttons already exist at this point, so each update call schedules its job instead
		// of returning early.
		updateCounters();
	}

	/**
	 * Unregisters from the same three sidebar section types the constructor registered with,
	 * asking the editor for them again.
	 */
	public void removeNotify() {
		super.removeNotify();
		SidebarSection section = (SidebarSection)input.getEditPart().getAdapter(CommentsSidebarSection.class);
		if (section != null){
			section.removeSidebarContentCompositeListener(this);
		}
		section = (SidebarSection)input.getEditPart().getAdapter(LinksSidebarSection.class);
		if (section != null){
			section.removeSidebarContentCompositeListener(this);
		}
		
	    section = (SidebarSection)input.getEditPart().getAdapter(RequirementsSidebarSection.class);
		if (section != null){
			section.removeSidebarContentCompositeListener(this);
		}
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.draw2d.Figure#getMinimumSize(int, int)
	 */
	public Dimension getMinimumSize(int w, int h){
		// Reporting the preferred size as the minimum stops a layout from squeezing the buttons
		// below the width of their count labels.
		return getPreferredSize();
	}
	
	

	/**
	 * Load resources used by this drop-down menu.
	 */
	private void loadResources() {
		// Images created through this manager are tracked by it, on top of the shared JFace
		// resource registry.
		figureResourceManager = new LocalResourceManager(JFaceResources.getResources());
		linkImage = figureResourceManager.createImage(Icons.SHOW_LINKS_ICON);
		requirementImage = figureResourceManager.createImage(Icons.SHOW_REQUIREMENTS_ICON);
		commentImage = figureResourceManager.createImage(Icons.SHOW_COMMENT_ICON);
	}
	
	/**
	 * Returns null for any editor input that is not a URIEditorInput, which leaves getResourceURI
	 * with no URI.
	 */
	private URIEditorInput getURIEditorInput(IEditorPart part) {
		IEditorInput editorInput = part.getEditorInput();
		if (editorInput instanceof URIEditorInput) {
			return (URIEditorInput)editorInput;
		}
		return  null;
	}
	
	/**
	 * Prefers the URI the editor input adapts to and falls back to its own getURI; the result is
	 * cached only when it is non-null.
	 */
	protected URI getResourceURI() {
		if (this.resourceURI == null) {
			if (input.getEditPart() != null) {
				URIEditorInput uriEditorInput = getURIEditorInput(input.getEditPart());
				if (uriEditorInput != null) {
					this.resourceURI = uriEditorInput.getAdapter(URI.class);
					if (this.resourceURI == null) {
						this.resourceURI = uriEditorInput.getURI();
					}
				}
			}
		}
		return this.resourceURI;
	}
	
	/**
	 * Converts the EMF URI to a java.net.URL through its string form; a malformed URL is logged
	 * and null is returned, and the conversion is tried again on the next call.
	 */
	protected URL getResourceURL() {
		if (this.resourceURL == null) {
			URI uri = getResourceURI();
			if (uri != null) {
				try {
					this.resourceURL = new URL(uri.toString());
				}
				catch (MalformedURLException e) {
					RDMPlatform.log("com.ibm.rdm.ui.header", e);  //$NON-NLS-1$
				}
			}
		}
		return this.resourceURL;
	}

	/**
	 * Builds the ResourceImpl from getResourceURL, which may be null, and calls fetchProperties2
	 * with an empty query property array before caching it; this runs on the calling thread the
	 * first time the links menu is built.
	 */
	protected Resource getResource() {
		if (this.resource == null) {
			this.resource = new ResourceImpl(getResourceURL());
			this.resource.fetchProperties2(null, new QueryProperty[0]);
		}
		return this.resource;
	}

	/**
	 * Adds the buttons to the layout figure.
	 */
	protected void addButtons() {
		// The order of adding sets the left-to-right order: comments, links, requirements.
		add(getCommentButton());
		add(getLinksButton());
		add(getRequirementButton());
	}
	
	protected ButtonWithContextMenu getCommentButton() {
		if (commentButton == null) {
			// getMenuManager builds a new menu on every call, so the highlight entry's checked
			// state reflects the current highlight state each time.
			commentButton = new ButtonWithContextMenu((GraphicalEditPart)headerPart) {
				protected org.eclipse.jface.action.MenuManager getMenuManager() {
					MenuManager menuManager = new MenuManager();
					
					final ShowDiagramCommentsAction highlightDiagramAction = new ShowDiagramCommentsAction(input.getEditPart()); 
					highlightDiagramAction.setText(TagUIMessages.SummaryLinksFigure_HighlightAllComments); 
					highlightDiagramAction.setChecked(highlightDiagramAction.isHighlighted());
					highlightDiagramAction.setImageDescriptor(com.ibm.rdm.commenting.ui.Icons.HIGHLIGH_COMMENT);
					menuManager.add(highlightDiagramAction);
					
					// After creating the comment, the comments sidebar is made visible if the
					// editor provides one.
					CreateDiagramCommentAction createDiagramCommentAction = new CreateDiagramCommentAction(headerPart.getURL(), input.getEditPart()) {
						public void run() {
							super.run();
							CommentsSidebarSection sidebar = input.getEditPart().getAdapter(CommentsSidebarSection.class);
							if (sidebar != null) {
								sidebar.makeVisible();
							}
						}
					};
					createDiagramCommentAction.setText(TagUIMessages.SummaryLinksFigure_AddCommentToArtifact); 	
					createDiagramCommentAction.setImageDescriptor(com.ibm.rdm.commenting.ui.Icons.ADD_COMMENT);
					menuManager.add(createDiagramCommentAction);
					
					return menuManager;
				}				
			};
			commentButton.setIcon(commentImage);
			commentButton.setUnderline(false);

			// Clicking the button also re-reads the comment count.
			commentButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					updateCommentsCounter();
				}
			});
		}
		return commentButton;
	}
	
	protected IFigure getCommentPopup(){
		return null;
	}
	
	/**
	 * Unlike the links and requirements counters, this job starts after a 1000 ms delay and first
	 * waits for any comment-populating jobs, so the count is read after the sidebar has fetched
	 * its data.
	 */
	public void updateCommentsCounter() {
		// if the button hasn't been created yet, don't bother scheduling the job
		if(commentButton != null) {
			Job job = new Job("Get Comment Count") { //$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {
					// join on the family to block on the job that is populating that cache (if any)
					// The affect of this is that the counter will update after the data is fetched
					// for the sidebar
					try {
						// Cancellation and interruption are ignored, and the count is read anyway.
						Job.getJobManager().join(CommentSidebarComposite.FAMILY_POPULATE_COMMENTS_JOB, monitor);
					} catch (OperationCanceledException e) {
					} catch (InterruptedException e) {
					}
					final int commentCount = getCommentCount();
					// The count is read on the job thread, but the label and tooltip changes are
					// posted to the display thread, because SWT-backed figures must be changed on
					// that thread.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							// For example, a count of 3 gives the label "(3)", and a count of -1
							// gives "(?)".
							commentButton.setLabel('(' + toCountString(commentCount) + ')');
							// The singular message is used only for exactly 1; 0 and -1 both use
							// the plural template.
							if(commentCount == 1) {
								Label label = new Label(NLS.bind(TagUIMessages.SummaryLinksFigure_AddCommentSingular,commentCount));
								label.setBorder(new MarginBorder(2));
								commentButton.setToolTip(label);
							} else {
								Label label = new Label(NLS.bind(TagUIMessages.SummaryLinksFigure_AddComment,commentCount));
								label.setBorder(new MarginBorder(2));
								commentButton.setToolTip(label);
							}
						}
					});
					return Status.OK_STATUS;
				}
			};
			job.schedule(1000);
		}
	}
	
	/** update the label to show the links #
	 * This method indirects into a background thread.
	 */
	public void updateLinksCounter() {
		// if the button hasn't been created yet, don't bother scheduling the job
		if(linksButton != null) {
			// Runs without a delay and without joining any job family, so the count is read as
			// soon as the job runs.
			Job job = new Job("Get Links Count") {//$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {
					final int linksCount = getLinksCount();
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							linksButton.setLabel('(' + toCountString(linksCount) + ')');
							if(linksCount == 1) {
								Label label = new Label(NLS.bind(TagUIMessages.SummaryLinksFigure_LinkArtifactsSingular,linksCount));
								label.setBorder(new MarginBorder(2));
								linksButton.setToolTip(label);
							} else {
								Label label = new Label(NLS.bind(TagUIMessages.SummaryLinksFigure_LinkArtifacts,linksCount));
								label.setBorder(new MarginBorder(2));
								linksButton.setToolTip(label);
							}
						}
					});
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		}
	}

	/**
	 * Update the number of requirements displayed on this figure. <br/>
	 * This method indirects into a background thread.
	 */
	public void updateRequirementsCounter() {
		// if the button hasn't been created yet, don't bother scheduling the job
		if(requirementButton != null) {
			// Same pattern as the links counter, with the requirements count and its messages.
			Job job = new Job("Get Requirement Count") { //$NON-NLS-1$
				protected IStatus run(IProgressMonitor monitor) {
					final int requirementsCount = getRequirementLinksCount();
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							requirementButton.setLabel('(' + toCountString(requirementsCount) + ')');
							if(requirementsCount == 1) {
								Label label = new Label(NLS.bind(TagUIMessages.SummaryLinksFigure_ShowRequirementSingular,requirementsCount));
								label.setBorder(new MarginBorder(2));
								requirementButton.setToolTip(label);
							} else {
								Label label = new Label(NLS.bind(TagUIMessages.SummaryLinksFigure_ShowRequirement,requirementsCount));
								label.setBorder(new MarginBorder(2));
								requirementButton.setToolTip(label);
							}
						}
					});
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		}
	}
	/**
	 * Schedules three independent jobs, which may finish in any order.
	 */
	public void updateCounters() {
		updateCommentsCounter();
		updateLinksCounter();
		updateRequirementsCounter();
	}


	/**
	 * -1 means the count is unknown and is shown as "?"; every other value, including other
	 * negatives, is printed as a number.
	 */
	private String toCountString(int count) {
		return (-1 == count) ? "?" : Integer.toString(count); //$NON-NLS-1$
	}

	/**
	 * Gets the links button.
	 *
	 * @return the links button
	 */
	protected ButtonWithContextMenu getLinksButton() {
		if (linksButton == null) {
			// The menu holds the highlight toggle, the create-link action, and then the actions
			// contributed by link sidebar section providers; providers are consulted only when the
			// editor provides a LinksSidebarSection, and that path calls getResourceURL and
			// getResource.
			linksButton = new ButtonWithContextMenu((GraphicalEditPart)headerPart) {
				@Override
				protected MenuManager getMenuManager() {
					MenuManager menuManager = new MenuManager();
					
					ShowDiagramLinksAction highlightDiagramAction = new ShowDiagramLinksAction(input.getEditPart());
					highlightDiagramAction.setText(TagUIMessages.SummaryLinksFigure_HighlightAllLinks); 
					highlightDiagramAction.setChecked(highlightDiagramAction.isHighlighted());
					highlightDiagramAction.setImageDescriptor(com.ibm.rdm.linking.ui.Icons.HIGHLIGHT_LINKS);
					menuManager.add(highlightDiagramAction);
					
					CreateArtifactLinkAction createArtifactLinkAction = new CreateArtifactLinkAction(input.getEditPart());
					createArtifactLinkAction.setText(TagUIMessages.SummaryLinksFigure_AddLinkToArtifact); 
					createArtifactLinkAction.setImageDescriptor(com.ibm.rdm.linking.ui.Icons.CREATE_ARTIFACT_LINK);
					menuManager.add(createArtifactLinkAction);
					
					LinksSidebarSection section = input.getEditPart().getAdapter(LinksSidebarSection.class);

					if (section != null) {
						for (AbstractLinkSidebarSectionProvider provider : 
								LinkSidebarSectionProviderUtil.getProviders(
										section.getContent(), 
										getResourceURL(), 
										getResource().getMimeType(),
										figureResourceManager)) {
							// Only actions that are enabled when the menu is built are added;
							// disabled ones are left out rather than shown greyed.
							for (IAction action : provider.getContributedActions()) {
								if (action.isEnabled()) {
									menuManager.add(action);
								}
							}
						}
					}
				
					return menuManager;
				}
			};
			linksButton.setIcon(linkImage);
			linksButton.setUnderline(false);

			linksButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					updateLinksCounter();
				}
			});
		}

		return linksButton;
	}


	/**
	 * Gets the requirement button.
	 *
	 * @return the requirement button
	 */
	protected ButtonWithContextMenu getRequirementButton() {
		if (requirementButton == null) {
			// The requirements menu has just the highlight toggle and the create-requirement
			// action, with no provider contributions.
			requirementButton = new ButtonWithContextMenu((GraphicalEditPart)headerPart) {
				@Override
				protected MenuManager getMenuManager() {
					MenuManager menuManager = new MenuManager();
					
					ShowDiagramRequirementsAction highlightDiagramAction = new ShowDiagramRequirementsAction(input.getEditPart());
					highlightDiagramAction.setText(TagUIMessages.SummaryLinksFigure_HighlightAllRequirements); 
					highlightDiagramAction.setChecked(highlightDiagramAction.isHighlighted());
					highlightDiagramAction.setImageDescriptor(com.ibm.rdm.linking.ui.Icons.HIGHLIGHT_LINKS);
					menuManager.add(highlightDiagramAction);
					
					CreateArtifactRequirementAction createArtifactRequirementAction = new CreateArtifactRequirementAction(input.getEditPart());
					createArtifactRequirementAction.setText(TagUIMessages.SummaryLinksFigure_AddRequirementToArtifact); 
					createArtifactRequirementAction.setImageDescriptor(com.ibm.rdm.linking.ui.Icons.CREATE_ARTIFACT_REQ);
					menuManager.add(createArtifactRequirementAction);
					
					return menuManager;
				}				
			};
	
			requirementButton.setIcon(requirementImage); 
			requirementButton.setUnderline(false);
			
	
			requirementButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					updateRequirementsCounter();
				}
			});
		}

		return requirementButton;
	}
	
	/**
	 * These three getters forward to the input and are called from the counter jobs, so the input
	 * is queried off the display thread.
	 */
	protected int getLinksCount() {
		return input.getLinksCount();
	}
	
	protected int getRequirementLinksCount() {
		return input.getRequirementLinksCount();
	}
	protected int getCommentCount() {
		return input.getCommentCount();
	}

	/**
	 * Creates the comment button first if needed, then replaces its button model.
	 */
	public void setCommentButtonModel(ButtonModel model) {
		getCommentButton().setModel(model);
	}

	/**
	 * Chooses which counter to refresh by the type of section that changed; the obj argument is
	 * not used, and sections of any other type are ignored.
	 */
	public void sidebarUpdated(SidebarSection composite, Object obj) {
		if(composite instanceof RequirementsSidebarSection) {
			updateRequirementsCounter();
		} else if (composite instanceof CommentsSidebarSection) {
			updateCommentsCounter();
		} else if (composite instanceof LinksSidebarSection) {
			updateLinksCounter();
		}
	}
}
