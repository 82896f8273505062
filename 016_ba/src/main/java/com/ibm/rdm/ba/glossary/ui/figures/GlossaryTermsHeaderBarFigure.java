/*
 * Builds the toolbar strip shown above the glossary's term list and wires its buttons to the
 * editor passed in. The constructor loads every icon first, picks a background by whether the
 * editor's resource is a revision, then lays out one horizontal row in the left region of a
 * BorderLayout. Add-term creates a term in the editor's model. Add-existing opens a search dialog,
 * adds the picked terms to the glossary on the server and refreshes the terms viewer. Edit-term
 * switches selected term figures to edit mode, and Show and Sort open menus backed by the editor's
 * ActionRegistry; the show and add buttons are kept as fields so callers can enable or disable
 * them later.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.client.api.GlossaryClient;
import com.ibm.rdm.ba.glossary.client.api.TermEntry;
import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.ga.dialog.SearchTermsDialog;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryColorConstants;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.ui.util.TermUtil;
import com.ibm.rdm.ba.ui.figures.ButtonWithContextMenu;
import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.actions.AbstractLinksOutgoingHelper;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.gef.figures.ToolbarButton;
import com.ibm.rdm.ui.history.VersionColors;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class GlossaryTermsHeaderBarFigure extends RoundedRectangle 
{
    /**
     * Fixed height, in pixels, reported as the minimum height whatever the preferred height is.
     */
    private final static int FILTER_HEIGHT = 20;
    
    /**
     * Edit part hosting this figure; its viewer supplies the shell for the search dialog, and it
     * is handed to the Show and Sort menus.
     */
    private final GraphicalEditPart parentEditPart; 
    
    /**
     * Every Image field below is created through this manager in loadResources.
     */
    private LocalResourceManager headerFigureResourceManager;
    private Image showIconImage;
    private Image arrowImage;
    private Image alphaImage;
    
    private final EMFGlossaryEditor glossaryEditor;
    private Image addTermImage;
    private Image editTermImage;
    private Image addTermDisabledImage;
    private ToolbarButton addTermButton;
    private ToolbarButton addExistingTermButton;
    private ButtonWithContextMenu showMenu;
    private Image disabledShowIconImage;
    private Image addExistingTermImage;

    
    public GlossaryTermsHeaderBarFigure(GraphicalEditPart parent, EMFGlossaryEditor editor) 
    {
        // Must run before createShowSortFigure below, because the buttons read the image fields
        // and would otherwise get null icons.
        this.loadResources();
        
        this.parentEditPart = parent;
        this.glossaryEditor = editor;
        
        this.setFill(true);
        this.setOutline(false);
        this.setForegroundColor(new Color(null, 193, 209, 237));
        Resource resource = glossaryEditor.getResource();
		// A revision URI gets the version-pane colour so a past version looks different from the
		// live glossary; a non-revision URI or no resource at all falls back to the normal toolbar
		// colour.
		if (resource != null)
        {
        	String uri = resource.getURI().toString();
        	if (ResourceUtil.isRevision(uri))
        	{
        	    this.setBackgroundColor(VersionColors.VERSIONPANENONHOVER);
        	}
        	else
        	{
        	    this.setBackgroundColor(GlossaryColorConstants.TOOLBAR_BACKGROUND);
        	}
        }
        else
        {
            this.setBackgroundColor(GlossaryColorConstants.TOOLBAR_BACKGROUND);
        }
        // A zero corner size draws square corners despite the RoundedRectangle base.
        this.setCornerDimensions(new Dimension(0, 0));
        this.setLineWidth(1);
        this.setOpaque(true);
        
        BorderLayout borderLayout = new BorderLayout();
        this.setLayoutManager(borderLayout);
        
        // Only the left region of the BorderLayout is filled, so the buttons sit against the left
        // edge.
        this.add(this.createShowSortFigure(), BorderLayout.LEFT);
    }
    
    /**
     * Keeps the preferred width but pins the height to FILTER_HEIGHT, e.g. a preferred size of
     * 400x26 gives a minimum of 400x20; the width and height hints are ignored.
     */
    public Dimension getMinimumSize(int w, int h)
    {
        Dimension d = this.getPreferredSize();
        d.height = FILTER_HEIGHT;
        return d;
    }

    private void loadResources()
    {
        // Layered on the shared JFace registry, so the images created here belong to this manager.
        this.headerFigureResourceManager = new LocalResourceManager(JFaceResources.getResources());
        
        // icons
        this.showIconImage = this.headerFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(), "icons/full/etool16/", "show_details"));
        // Enabled icons come from etool16 and disabled variants of the same name from dtool16; the
        // disabled show icon is applied in setShowButtonEnabled.
        this.disabledShowIconImage = this.headerFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(), "icons/full/dtool16/", "show_details"));
        this.arrowImage = this.headerFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(), "icons/", "GlossaryArrow"));
        this.alphaImage = this.headerFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(), "icons/full/etool16/", "sort"));
        this.addTermImage = this.headerFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(), "icons/full/etool16/", "add-term"));
        this.addExistingTermImage = this.headerFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(), "icons/full/obj16/", "glossary-term"));
        this.addTermDisabledImage = this.headerFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(), "icons/full/dtool16/", "add-term"));
        this.editTermImage = this.headerFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault(), "icons/full/etool16/", "edit"));
    }

    private IFigure createShowSortFigure()
    {
        Figure showSortFigure = new Figure();
        // Horizontal row with 5 pixels between children, which appear left to right in the order
        // added: add, add existing, edit, Show, Sort.
        ToolbarLayout toolbarLayout = new ToolbarLayout(true);
        toolbarLayout.setSpacing(5);
        showSortFigure.setLayoutManager(toolbarLayout);
        
        this.addTermButton = new ToolbarButton();
        this.addTermButton.setIcon(this.addTermImage);
        this.addTermButton.setDisabledIcon(this.addTermDisabledImage);
        this.addTermButton.setLabel(Messages.ADD_TERM_LABEL);
        this.addTermButton.addActionListener(new ActionListener()
        {
          public void actionPerformed(
              ActionEvent event)
          {
              // Passes null as the first argument and reads the editor's model and terms viewer at
              // click time rather than at construction.
              GlossaryUtil.createNewTerm(null, glossaryEditor.getGlossaryModel(), glossaryEditor.getTermsViewer());
          }
        });
        showSortFigure.add(this.addTermButton);
        
        this.addExistingTermButton = new ToolbarButton();
        this.addExistingTermButton.setIcon(this.addExistingTermImage);
        this.addExistingTermButton.setLabel(Messages.ADD_EXISTING_TERM_LABEL);
        this.addExistingTermButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent event)
            {
            	// Stops before any dialog opens when the glossary resource may not be edited.
            	if (!EditorUtil.calculateEditable(glossaryEditor.getGlossaryModel().eResource().getURI()))
            	{
            		EditorUtil.notifyEditNotAllowed();
            		return;
            	}
                try
                {
                    String glossaryURLString = glossaryEditor.getGlossaryModel().eResource().getURI().toString();
                    // The glossary URI string is the dialog's context and, below, the URL for the
                    // client calls; multiple selection is allowed.
                    SearchTermsDialog dialog = new SearchTermsDialog(parentEditPart.getViewer().getControl().getShell(), null, glossaryURLString);
                    dialog.setSingleSelection(false);
                    dialog.setTitle(Messages.ADD_EXISTING_TERM_LABEL);
                    dialog.setModal(true);
                    
                	// A URI that is not a valid URL throws here and lands in the IOException
                	// catch, which only logs.
                	URL glossaryURL = new URL(glossaryURLString);


                	// Get all of the terms from the glossary
                	List<String> entries = GlossaryClient.getGlossaryTerms(glossaryURL.toString());

                	// The term URI list fetched above becomes the viewer's new contents; selected
                	// terms are appended to it, and it is shown only if something was picked.
                	boolean contentChanged = false;
                	ResourceSet resourceSet = glossaryEditor.getGlossaryModel().eResource().getResourceSet(); 
                	if (dialog.open() == Dialog.OK)
                    {
	                	// The user selected one or more term entries
	                	List<TermEntry> selected = dialog.getSelectedEntries();
	                	// Each selected entry is added to the server glossary one at a time,
	                	// looking up the repository for the glossary URL on every pass; a
	                	// cancelled dialog or an empty selection leaves contentChanged false, so
	                	// nothing is refreshed.
	                	for (final TermEntry selection : selected) 
	                	{
	                		contentChanged = true;
	    	                // Add the selected term entry to the glossary
	                		IRequirementsRepository requirementsRepository = GlossaryUtil.getRequirementsRepository(glossaryURL);
	    	                GlossaryClient.addTermToGlossary(requirementsRepository, glossaryURLString, selection.getResourceURI());

	                		// Loads the term into the glossary model's resource set (the true flag
	                		// loads on demand) and takes its first root object as the Term; its
	                		// URI joins the list only when that object is non-null.
	                		Resource res = resourceSet.getResource(URI.createURI(selection.getResourceURI()), true);
	                		Term term = (Term) res.getContents().get(0);
	                		if (term != null)
	    	                {
	    	                	entries.add(selection.getResourceURI());
	    	                }
	                	}
                    }
                	if (contentChanged)
                	{	
                		// Update the viewer and notify the links helper
                		EditPartViewer viewer = glossaryEditor.getTermsViewer();
	                    // Replaces the viewer contents with the full URI list, so existing and
	                    // newly added terms are redrawn together.
	                    viewer.setContents(entries);
	                    
	                    
	    				// The links helper is found through the editor part of the viewer's edit
	    				// domain and told that links changed; if that editor part has no such
	    				// adapter, this step is skipped.
	    				AbstractLinksOutgoingHelper helper = ((DefaultEditDomain)viewer.getEditDomain()).getEditorPart().getAdapter(AbstractLinksOutgoingHelper.class);
                		if (helper != null)
                		{
                			helper.linksChanged();
                		}
                	}
                }
                catch (IOException e)
                {
                    RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e);
                }
            }
        });

        showSortFigure.add(this.addExistingTermButton);
        
        ToolbarButton editTermButton = new ToolbarButton();
        editTermButton.setIcon(this.editTermImage);
        editTermButton.setLabel(Messages.EDIT_TERM_BUTTON);
        editTermButton.addActionListener(new ActionListener()
        {

            public void actionPerformed(ActionEvent event)
            {
                // Collects the selected term parts that have a term; if any of them is read-only
                // the method returns before changing anything, so one read-only term blocks
                // editing of the whole selection.
                List<EditPart> selectedParts = glossaryEditor.getTermsViewer().getSelectedEditParts();
                List<GlossaryTermEditPart> list = new ArrayList<GlossaryTermEditPart>();
                for (EditPart selectedPart : selectedParts)
                {
                    if (selectedPart instanceof GlossaryTermEditPart)
                    {
                    	GlossaryTermEditPart gtep =  (GlossaryTermEditPart) selectedPart;
                    	if (gtep.getTerm() != null)
                    	{
                        	if (TermUtil.calculateIsReadOnly(gtep.getTerm().eResource().getURI()))
                        	{
                        		EditorUtil.notifyEditNotAllowed();
                        		return;
                        	}
                    		list.add(gtep);
                    	}
                    	
                    }
                }
            	// Each collected part that has a figure is switched to edit mode, and the Show
            	// menu is disabled while editing; with no qualifying selection nothing happens.
            	for (GlossaryTermEditPart gtep : list)
            	{
            		if (gtep.getFigure() != null)
            		{
            			((GlossaryTermFigure) gtep.getFigure()).setEditable(true);
            	        setShowButtonEnabled(false);
            		}
            	}
            }

        });
        showSortFigure.add(editTermButton);

        
        // One ActionRegistry, taken from the editor's adapter, is shared by the Show and Sort
        // menus.
        ActionRegistry registry = (ActionRegistry) this.glossaryEditor.getAdapter(ActionRegistry.class);
        this.showMenu = new ShowMenu(this.parentEditPart, registry);
        this.showMenu.setIcon(this.showIconImage);
        this.showMenu.setLabel(Messages.SHOW_LABEL);
        // Each menu gets its own arrow Label because a draw2d figure can have only one parent.
        Label arrowIcon = new Label();
        arrowIcon.setIcon(this.arrowImage);
        this.showMenu.appendFigure(arrowIcon);
        showSortFigure.add(this.showMenu);
        
        ButtonWithContextMenu sortMenu = new SortMenu(this.parentEditPart, registry);
        sortMenu.setIcon(this.alphaImage);
        sortMenu.setLabel(Messages.SORT_LABEL);
        arrowIcon = new Label();
        arrowIcon.setIcon(this.arrowImage);
        sortMenu.appendFigure(arrowIcon);
        showSortFigure.add(sortMenu);
        
        return showSortFigure;
    }
    
    public void addShowMenuListener()
    {
    }
    
    /**
     * Sets the disabled icon on every call, whatever b is, so the greyed icon is in place whenever
     * the menu is disabled.
     */
    public void setShowButtonEnabled(boolean b)
    {
        this.showMenu.setEnabled(b);
        this.showMenu.setDisabledIcon(this.disabledShowIconImage);
    }
    /**
     * Only the new-term button is affected; the add-existing and edit buttons keep their state.
     */
    public void setAddButtonEnabled(boolean b)
    {
    	this.addTermButton.setEnabled(b);
    }
}
