/*
 * Builds a horizontal row of draw2d toolbar buttons for one glossary term. Each button is labelled
 * with a bracketed count: comments on the term, links that are not requirement links, and
 * requirement links, plus an optional extra button that subclasses may supply. The constructor
 * loads the shared images, creates the buttons through lazy getters and looks up the editor's
 * ActionRegistry last. The links and requirement buttons open popup controls below the links
 * button; when a popup is disposed, the counts are recomputed and, for a term outside the editable
 * form whose resource is editable, the term's resource is saved.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.Glossary;
import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.linking.ui.GlossaryLinksHelper;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryColorConstants;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.commenting.ui.EditCommentAction;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.ui.ManageLinksControl;
import com.ibm.rdm.repository.client.query.CommentsCollectionUtil;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.ui.gef.figures.ToolbarButton;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Canvas;

/**
 * Row of toolbar buttons for a glossary term: comment, links and requirement
 * buttons, plus an optional version history button supplied by subclasses.
 */
public class GlossaryTermLinksRightFigure extends Figure {
	
	/**
	 * Supplies the term, the viewer used for selection and shell lookup, and the figure used to
	 * translate button coordinates to absolute ones.
	 */
	public GlossaryTermEditPart parentEditPart;
	private ToolbarButton linksButton;
	private ToolbarButton requirementButton;
	protected ToolbarButton commentButton;

	/**
	 * Static images are shared by every instance and are created once, on the first construction,
	 * through figureResourceManager.
	 */
	private static Image linkImage;
	private static Image requirementImage;
	protected static Image commentImage;
	protected static Image versionImage;
	private static LocalResourceManager figureResourceManager;

	/**
	 * Foreground colour of all three count labels; the constructor switches it to the form colour
	 * for editable terms before any button exists.
	 */
	protected Color commentCountColor = GlossaryColorConstants.HIGHLIGHT_TEXT_FOREGROUND;
	
	/**
	 * Also decides whether a popup's dispose listener saves the term's resource.
	 */
	private final boolean isEditableTerm;
	private final ResourceSet resourceSet;
	ActionRegistry registry;

	public GlossaryTermLinksRightFigure(GlossaryTermEditPart parent, Term term, boolean isEditableTerm, ResourceSet resourceSet) {
		this.parentEditPart = parent;
		this.resourceSet = resourceSet;
		ToolbarLayout layout = new ToolbarLayout(true);
		setLayoutManager(layout);
	
		// Must run before the button getters, because each button copies its icon from the static
		// images when it is created.
		loadResources();
		
		this.isEditableTerm = isEditableTerm;
		// Set before the buttons are built, since each getter reads commentCountColor only once,
		// at creation.
		if ( isEditableTerm ) commentCountColor = GlossaryColorConstants.FORM_HIGHLIGHT_TEXT_FOREGROUND;
		add(getCommentButton());
		add(getLinksButton());
		add(getRequirementButton());
		// The hook is called twice here, so an override should return the same button on each
		// call.
		if  (getVersionHistoryButton() != null) add(getVersionHistoryButton());
		// Assigned after the buttons are built; the comment button reads registry only when
		// clicked, so it is set by then.
		registry = ((DefaultEditDomain)parentEditPart.getViewer().getEditDomain()).getEditorPart().getAdapter(ActionRegistry.class);
	}
	
	private void loadResources() {
		// The null check on the static manager makes the images load once per class; later
		// instances reuse them.
		if (figureResourceManager == null) {
			figureResourceManager = new LocalResourceManager(JFaceResources.getResources());
			linkImage = figureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(), "icons/full/etool16/", "show_links")); //$NON-NLS-1$ //$NON-NLS-2$
			requirementImage = figureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(), "icons/full/etool16/", "show_requirements")); //$NON-NLS-1$ //$NON-NLS-2$
			commentImage = figureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(), "icons/full/etool16/", "show_comments")); //$NON-NLS-1$ //$NON-NLS-2$
			versionImage = figureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(), "icons/full/etool16/", "show_version")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	protected ToolbarButton getVersionHistoryButton() {
		return null;
	}
	
	/**
	 * Creates the comment button on the first call and returns the same figure afterwards.
	 */
	protected IFigure getCommentButton() {
		if (commentButton == null) {
			commentButton = new ToolbarButton();
			commentButton.setIcon(commentImage);
			commentButton.setUnderline(false);
			Label tooltipLabel = new Label(Messages.COMMENT_BUTTON_TOOLTIP);
			tooltipLabel.setBorder(new MarginBorder(1,2,1,2));
			commentButton.setToolTip(tooltipLabel);
			commentButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getCommentCount()));
			commentButton.getButtonLabel().setForegroundColor(commentCountColor);
			commentButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Selects this term in the viewer first, so the action looked up by ID runs
					// with this term as the selection.
					parentEditPart.getViewer().select(parentEditPart);
					IAction action = registry.getAction(EditCommentAction.ID); 
					if (action != null) {
						action.run();
						// The label is recounted only if the action was found and run.
						commentButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getCommentCount()));
					}
				}
			});
		}
		return commentButton;
	}
	
	/**
	 * Counts the comments on the whole glossary whose location id equals this term's resource URI
	 * string; for entries with ids A, T and T, where T is the term's URI, the result is 2. Returns
	 * 0 when the term or its resource is null, when no entry list comes back, or when the URL is
	 * malformed (which is logged).
	 */
	protected int getCommentCount() {
		int count=0;
		Term term = parentEditPart.getTerm();
		if (term != null && term.eResource()!=null) {
			try {
				String locationID = term.eResource().getURI().toString();
				// The glossary URL comes from the editor part's Element adapter, cast to Glossary.
				URL glossaryURL = new URL(((Glossary)((DefaultEditDomain)parentEditPart.getViewer().getEditDomain()).getEditorPart().getAdapter(Element.class)).eResource().getURI().toString());
				List<CommentEntry> entries = CommentsCollectionUtil.getInstance().getCommentsForURL(glossaryURL, true);
				if (entries == null)
					return 0;
				for (CommentEntry commentEntry : entries) {
					String s = commentEntry.getContent().getComment().getLocationId();
					// Entries with a null location id are skipped.
					if (s != null && s.equals(locationID))
						count++;				
				}
			} catch (MalformedURLException e) {
				RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e);
			}
		}
		return count;
	}
	
	/**
	 * The term argument is not used; only the requirement and link labels are recomputed, not the
	 * comment label.
	 */
	public void refresh(Term term){
		getRequirementButton().setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getRequirementLinksCount()));
		getLinksButton().setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getLinksCount()));
	
	}
	
	public void refresh(){
		getRequirementButton().setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getRequirementLinksCount()));
		getLinksButton().setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getLinksCount()));
		// Uses the field directly; the constructor has already created the comment button.
		commentButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getCommentCount()));
		
	}
	
	
	/**
	 * Creates the links button on the first call; clicking it opens a ManageLinksControl popup for
	 * the term.
	 */
	protected ToolbarButton getLinksButton() {
		if (linksButton == null) {
			linksButton = new ToolbarButton();
			linksButton.setIcon(linkImage);
			Label tooltipLabel = new Label(Messages.LINKS_BUTTON_TOOLTIP);
			tooltipLabel.setBorder(new MarginBorder(1,2,1,2));
			linksButton.setToolTip(tooltipLabel);
			linksButton.setUnderline(false);
			linksButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getLinksCount()));
			linksButton.getButtonLabel().setForegroundColor(commentCountColor);
			linksButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					ManageLinksControl linksControl = new ManageLinksControl(parentEditPart.getViewer().getControl().getShell());
					Object obj = parentEditPart.getAdapter(AbstractLinksHelper.class);
					// Prefers the edit part's own links helper and falls back to a
					// GlossaryLinksHelper for this part.
					linksControl.setInput(obj==null? new GlossaryLinksHelper(parentEditPart):obj);
					//compute the absolute coordinates of the button that we want to display 
					//the control below.
					Point pt = linksButton.getLocation();
					// Places the popup 5 pixels below the button: a button at y=10 with height 20
					// gives y=35 in figure coordinates. That point is then made absolute and
					// converted to screen coordinates through the canvas.
					pt.y += linksButton.getSize().height+5;
					parentEditPart.getFigure().translateToAbsolute(pt);
					// Assumes the viewer's control is a Canvas, since toDisplay is needed to
					// convert to screen coordinates.
					Canvas canvas = (Canvas)parentEditPart.getViewer().getControl();
					org.eclipse.swt.graphics.Point point = canvas.toDisplay(pt.x, pt.y);
					linksControl.setLocation(point);
					// The popup has a fixed size of 525 by 130.
					linksControl.setSize(525, 130);
					linksControl.setVisible(true);
					linksControl.addDisposeListener(new DisposeListener() {

						public void widgetDisposed(DisposeEvent e) {
							Term term = getTerm();
							if (term != null) {
								linksButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getLinksCount()));
								// Links edited from a term that is not in the editable form are
								// saved straight to its resource, but only when that resource's
								// URI is judged editable; an IOException is logged, not thrown.
								if(!isEditableTerm && EditorUtil.calculateEditable(term.eResource().getURI())) 
									try {
										term.eResource().save(null);
									} catch (IOException e1) {
										RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e1);
									}
							}
						}
						
					});
				}
			});
		}
		return linksButton;
	}

	/**
	 * The links count - i.e. all the links of that exist in the term except
	 * for requirement links. 
	 */
	protected int getLinksCount() {
		
		// With no term, both link counts are 0.
		Term term = getTerm();
		if (term == null) return 0; 
		
		EList<Link> links = term.getLinks();
		// Total links minus requirement links: five links, two of them "reqArtifact", gives 3.
		return links.size() - getRequirementLinksCount(links);
	}
	/**
	 * Counts links whose relation is exactly "reqArtifact"; a null relation does not match,
	 * because equals is called on the literal.
	 */
	private int getRequirementLinksCount( EList<Link> links) {			
		int count = 0;
		for (Link link: links){
			if ("reqArtifact".equals(link.getRelation())) count++; //$NON-NLS-1$
		}		
		return count;
	}
	
	/**
	 * Standalone method to return the number of requirement links
	 * for this term.
	 */
	protected int getRequirementLinksCount(){		
		Term term = getTerm();
		if (term == null) return 0; 
		
		EList<Link> links = term.getLinks();
		// Uses the same relation test as getLinksCount, so the two counts always add up to the
		// total number of links.
		return getRequirementLinksCount(links);
	}	

	/**
	 * Creates the requirement button on the first call; clicking it opens the control built by the
	 * term's requirement links helper.
	 */
	protected ToolbarButton getRequirementButton() {
		if (requirementButton == null) {
			requirementButton = new ToolbarButton();
			requirementButton.setIcon(requirementImage);
			Label tooltipLabel = new Label(Messages.REQUIREMENTS_BUTTON_TOOLTIP);
			tooltipLabel.setBorder(new MarginBorder(1,2,1,2));
			requirementButton.setToolTip(tooltipLabel );
			requirementButton.setUnderline(false);
			requirementButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getRequirementLinksCount()));
			requirementButton.getButtonLabel().setForegroundColor(commentCountColor);
			requirementButton.addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent event) {
					IInformationControl linksControl;
					// Expects the edit part to adapt to IRequirementSource; its helper both
					// creates the control and is its input.
					IRequirementSource source = (IRequirementSource)parentEditPart.getAdapter(IRequirementSource.class);
					AbstractLinksHelper helper = source.getAbstractLinksHelper();
					linksControl = helper.createControl(parentEditPart.getViewer().getControl().getShell());
					
					((IInformationControlExtension2)linksControl).setInput(helper);
					

					// Positioned from the links button's location and height, so it opens in the
					// same place as the links popup.
					Point pt = linksButton.getLocation();
					pt.x += 0;
					pt.y += linksButton.getSize().height+5;
					parentEditPart.getFigure().translateToAbsolute(pt);
					Canvas canvas = (Canvas)parentEditPart.getViewer().getControl();
					org.eclipse.swt.graphics.Point point = canvas.toDisplay(pt.x, pt.y);
					linksControl.setLocation(point);
					linksControl.setSize(525, 130);
					linksControl.setVisible(true);
					// Closing the popup refreshes both the requirement and link labels, because
					// requirement links also count toward the total links.
					linksControl.addDisposeListener(new DisposeListener() {

						public void widgetDisposed(DisposeEvent e) {
							Term term = getTerm();
							if (term != null) {
								//requirement count
								requirementButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getRequirementLinksCount()));
								//link count
								linksButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getLinksCount()));
								
								// Same save rule as the links popup: only for a term outside the
								// editable form whose resource is editable.
								if(!isEditableTerm && EditorUtil.calculateEditable(term.eResource().getURI())) 
									try {
										term.eResource().save(null);
									} catch (IOException e1) {
										RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e1);
									}
							}
						}						
					});
				}
			});
		}
		return requirementButton;
	}

	/**
	 * Gives subclasses the resource set passed to the constructor.
	 */
	protected ResourceSet getResourceSet() {
		return resourceSet;
	}
		
	/**
	 * Reads the term from the edit part on every call, so counts always follow the part's current
	 * term.
	 */
	protected Term getTerm() {
		return parentEditPart.getTerm();
	}

}
