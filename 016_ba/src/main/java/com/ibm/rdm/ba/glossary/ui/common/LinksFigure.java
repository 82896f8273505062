/*
 * Horizontal Draw2d toolbar holding a subclass-supplied comment button, a links button, a
 * requirement-links button and an optional version-history button. Link counts come from the
 * loaded Term when it is present and not a proxy; otherwise they come from the edit part's
 * TermEntry model. The links and requirements buttons open a popup below the links button, and
 * disposing the popup refreshes the labels. For a non-editable glossary term, disposal also saves
 * the term's resource when it is editable, then unloads it and drops it from the resource set.
 * Icons are static and shared by every instance.
 */
package com.ibm.rdm.ba.glossary.ui.common;

import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.linking.ui.GlossaryLinksHelper;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryColorConstants;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.ui.parts.TermEditPart;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.linking.actions.AbstractLinksHelper;
import com.ibm.rdm.linking.requirements.ui.IRequirementSource;
import com.ibm.rdm.linking.ui.ManageLinksControl;
import com.ibm.rdm.repository.client.query.CommentsCollectionUtil;
import com.ibm.rdm.repository.client.query.TermEntry;
import com.ibm.rdm.repository.client.query.TermLinkObject;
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
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.GraphicalEditPart;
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
 * Displays the links, requirement links, comment and version button.
 */
public abstract class LinksFigure extends Figure {

	/**
	 * Supplies the shell and canvas for the popups and the adapters for the link helpers; its
	 * model is read as a TermEntry unless it is a TermEditPart.
	 */
	public final GraphicalEditPart parentEditPart;
	private ToolbarButton linksButton;
	private ToolbarButton requirementButton;
	protected ToolbarButton commentButton;
	/**
	 * The static images are created once by loadResources and shared by all figures.
	 */
	private static Image linkImage;
	private static Image requirementImage;
	protected static Image commentImage;
	protected static Image versionImage;
	private static LocalResourceManager figureResourceManager;
	/**
	 * Foreground for the count labels; the constructor switches it to the form highlight colour
	 * for editable terms before any button is built.
	 */
	protected Color commentCountColor = GlossaryColorConstants.HIGHLIGHT_TEXT_FOREGROUND;
	/**
	 * When true, closing a popup only refreshes labels and skips the save-and-unload step.
	 */
	private final boolean isEditableTerm;

	/**
	 * May be null or a proxy; getTerm reloads it from termEntry's URL in either case.
	 */
	protected Term term;

	/**
	 * Stays null when the edit part is a TermEditPart, so getTerm then needs a usable term.
	 */
	protected TermEntry termEntry;

	private final ResourceSet resourceSet;
	
	public LinksFigure(GraphicalEditPart editPart, Term term, boolean isEditableTerm, ResourceSet resourceSet) {
		parentEditPart = editPart;
		// Any other edit part must have a TermEntry model, or this cast throws ClassCastException.
		if (!(parentEditPart instanceof TermEditPart))
			termEntry=(TermEntry)parentEditPart.getModel();
		
		this.term=term;
		this.resourceSet = resourceSet;
		
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		setLayoutManager(toolbarLayout);
		// Must run before the buttons are created, because they read the static images.
		loadResources();
		this.isEditableTerm = isEditableTerm;
		
		if(isEditableTerm){
			commentCountColor =  GlossaryColorConstants.FORM_HIGHLIGHT_TEXT_FOREGROUND;
		}
		// Add order fixes the left-to-right order: comments, links, requirements, then version
		// history.
		add(getCommentButton());
		add(getLinksButton());
		
		add(getRequirementButton());
		// Called twice, so a subclass should return the same figure each time; null leaves the
		// button out.
		if(getVersionHistoryButton()!=null){
			add(getVersionHistoryButton());
		}
	}

	protected abstract ToolbarButton getVersionHistoryButton();

	protected Term getTerm() {
		if (term == null || term.eIsProxy()){
			// Loads the term's resource by URL and takes its first root object as the Term;
			// termEntry must be non-null here.
			Resource res = getResourceSet().getResource(URI.createURI(termEntry.getUrl().toString()), true);
			term=(Term)res.getContents().get(0);				
		}		
		return term;
	}

	private void loadResources()
	{	
		// The static null check means the resource manager and the four icons are created only by
		// the first figure constructed.
		if(figureResourceManager == null)
		{
			figureResourceManager = new LocalResourceManager(JFaceResources.getResources());
			linkImage = figureResourceManager.createImage(GlossaryUtil.loadImage(
					GlossaryUIFormPlugin.getDefault(),"icons/full/etool16/","show_links"));
			requirementImage = figureResourceManager.createImage(GlossaryUtil.loadImage(
					GlossaryUIFormPlugin.getDefault(),"icons/full/etool16/","show_requirements"));
			commentImage = figureResourceManager.createImage(GlossaryUtil.loadImage(
					GlossaryUIFormPlugin.getDefault(),"icons/full/etool16/","show_comments"));
			versionImage = figureResourceManager.createImage(GlossaryUtil.loadImage(
					GlossaryUIFormPlugin.getDefault(),"icons/full/etool16/","show_version"));
			
		}
	}

	protected ToolbarButton getLinksButton() {
		// Created on the first call, which the constructor makes, so every later call returns the
		// same button.
		if(linksButton == null)
		{					
			linksButton = new ToolbarButton();			
			linksButton.setIcon(linkImage);
			Label tooltipLabel = new Label(Messages.LINKS_BUTTON_TOOLTIP);
			tooltipLabel.setBorder(new MarginBorder(1, 2, 1, 2));
			linksButton.setToolTip(tooltipLabel);							
			linksButton.setUnderline(false);
			linksButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getLinksCount()));			
			linksButton.getButtonLabel().setForegroundColor(commentCountColor);
			linksButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {															
					ManageLinksControl fControl = new ManageLinksControl(parentEditPart.getViewer().getControl().getShell());	
					// Fall back to the glossary helper when the edit part provides none
					Object helper = parentEditPart.getAdapter(AbstractLinksHelper.class);
			    	if(helper == null){
			    		helper = new GlossaryLinksHelper(parentEditPart);
			    	}
			        fControl.setInput(helper);
			    	
					// Places the popup 5 pixels below the links button. For example, a button at
					// y=10 with height 20 gives y=35, which is then made absolute within the
					// figure and converted to display coordinates of the canvas.
					org.eclipse.draw2d.geometry.Point point = linksButton.getLocation();
					point.y += linksButton.getSize().height + 5;
					parentEditPart.getFigure().translateToAbsolute(point);
					Canvas canvas = (Canvas)parentEditPart.getViewer().getControl();
					org.eclipse.swt.graphics.Point layoutPT= canvas.toDisplay(point.x, point.y); 
					fControl.setLocation(layoutPT);
					fControl.setSize(525, 130);	
					fControl.setVisible(true);
					fControl.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent e) {
							// Re-resolves the term, which reloads it when an earlier unload left
							// it as a proxy.
							term=getTerm();
							linksButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getLinksCount()));	
							// Only glossary term parts that are not editable do this, saving first
							// if EditorUtil reports the URI as editable.
							if(parentEditPart instanceof GlossaryTermEditPart && !isEditableTerm){
								if(EditorUtil.calculateEditable(term.eResource().getURI())){
									try {
										// No save options are passed; an IOException is logged,
										// and the unload below still runs.
										term.eResource().save(null);
									} catch (IOException e1) {
										RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e1);
									}
								}
								Resource res = term.eResource();
								// EMF unload turns the term into a proxy, so the next getTerm
								// loads a fresh copy from termEntry's URL.
								res.unload();
								getResourceSet().getResources().remove(res);
							}

						}
					});

				}
		
			});
		}
		return linksButton;
	}

	protected abstract IFigure getCommentButton();
	
	protected ToolbarButton getRequirementButton() {
		if(requirementButton == null)
		{					
			requirementButton = new ToolbarButton();			
			requirementButton.setIcon(requirementImage);
			Label tooltipLabel = new Label(Messages.REQUIREMENTS_BUTTON_TOOLTIP);
			tooltipLabel.setBorder(new MarginBorder(1, 2, 1, 2));
			requirementButton.setToolTip(tooltipLabel);							
			requirementButton.setUnderline(false);
			requirementButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getRequirementLinksCount()));			
			requirementButton.getButtonLabel().setForegroundColor(commentCountColor);
			requirementButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {															
				    // Assumes the edit part adapts to IRequirementSource; a null adapter would
				    // throw here.
				    IRequirementSource source = parentEditPart.getAdapter(IRequirementSource.class);
					AbstractLinksHelper helper = source.getAbstractLinksHelper();
					IInformationControl fControl = helper.createControl(parentEditPart.getViewer().getControl().getShell());
			        ((IInformationControlExtension2)fControl).setInput(helper);

			        // Anchored to the links button as well, so this popup opens at the same spot
			        // as the links popup.
			        org.eclipse.draw2d.geometry.Point point = linksButton.getLocation();
				   	point.x+=0;
					point.y += linksButton.getSize().height + 5;
					
					parentEditPart.getFigure().translateToAbsolute(point);
					Canvas canvas = (Canvas)parentEditPart.getViewer().getControl();
					org.eclipse.swt.graphics.Point layoutPT= canvas.toDisplay(point.x, point.y); 
					fControl.setLocation(layoutPT);
					fControl.setSize(525, 130);	
					fControl.setVisible(true);
					fControl.addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent e) {
							term=getTerm();
							// Both labels are refreshed because requirement links are subtracted
							// from the plain links count.
							requirementButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getRequirementLinksCount() ));
							linksButton.setLabel(NLS.bind(Messages.BRACKETED_LINKS_COUNT, getLinksCount()));
							if(parentEditPart instanceof GlossaryTermEditPart && !isEditableTerm){
								if(EditorUtil.calculateEditable(term.eResource().getURI())){
									try {
										term.eResource().save(null);
									} catch (IOException e1) {
										RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e1);
									}
								}
								Resource res = term.eResource();
								res.unload();
								getResourceSet().getResources().remove(res);
							}
						}
					});
												
				}
		
			});
		}
		return requirementButton;
	}

	/**
	 * Counts every link except requirement links. For example, 5 links with 2 whose relation is
	 * "reqArtifact" give 3. It reads the Term when loaded, otherwise termEntry, and gives 0 when
	 * neither is available.
	 */
	protected int getLinksCount() {
		int count = 0;
		if(term!=null && !term.eIsProxy())
			count = term.getLinks().size()-getRequirementLinksCount();
		else
			if(termEntry!=null && termEntry.getLinks() != null)
				count=termEntry.getLinks().size()-getRequirementLinksCount();
		return count;
	}

	protected int getRequirementLinksCount() {
		int count = 0;
		// The source choice matches getLinksCount, so the subtraction there uses the same list.
		if(term!=null && !term.eIsProxy()){
			for (Link link : term.getLinks()){
				if ("reqArtifact".equals(link.getRelation()))
					count ++;
			}
		}
			else
				if(termEntry!=null && termEntry.getLinks() != null){
					for (TermLinkObject link : termEntry.getLinks()) {
						if ("reqArtifact".equals(link.getRel()))
							count ++;
					}
				}
		return count;
	}
	/**
	 * Counts comments on the term's resource URL whose location id equals the term's id. It uses
	 * the field directly, so a null term gives 0; a null comment list or a malformed URL also
	 * gives 0, and the bad URL is logged.
	 */
	protected int getCommentCount() {
		int count = 0;
		if(term != null)
		{
			try {
				URL termUrl = new URL(term.eResource().getURI().toString());
				List<CommentEntry> entries = CommentsCollectionUtil.getInstance().getCommentsForURL(termUrl, true);
				if (entries == null)
					return 0;
				for (CommentEntry commentEntry : entries) {
					String s = commentEntry.getContent().getComment().getLocationId();
					// Comments on other elements of the same resource have other location ids and
					// are skipped.
					if (s != null && s.equals(term.getId())){
						count ++;
					}
				}
			} catch (MalformedURLException e) {
				RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e);
			}
			
		}
		return count;
	}

	protected ResourceSet getResourceSet() {
		return resourceSet;
	}

}
