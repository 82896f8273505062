package com.ibm.rdm.ba.term.ui.figures;

import com.ibm.rdm.ba.glossary.ui.GlossaryUIFormPlugin;
import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.figures.AbstractTermFigure;
import com.ibm.rdm.ba.glossary.ui.figures.EMFTextBoxFigure;
import com.ibm.rdm.ba.glossary.ui.figures.RelatedTermsListener;
import com.ibm.rdm.ba.glossary.ui.figures.SynonymsListener;
import com.ibm.rdm.ba.glossary.ui.figures.TermLinksLabel;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryColorConstants;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermPackage;
import com.ibm.rdm.ba.term.ui.parts.ITermEditPart;
import com.ibm.rdm.ba.term.ui.util.TermUtil;
import com.ibm.rdm.ba.ui.diagram.commands.SetStructuralFeatureCommand;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.ba.ui.diagram.figures.ITextBoxListener;
import com.ibm.rdm.ba.ui.diagram.util.EMFTextDirectEditManager;
import com.ibm.rdm.ba.ui.figures.ButtonWithContextMenu;
import com.ibm.rdm.ba.ui.figures.FixedOneLineBorder;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.contexts.ActionService;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.figures.ToolbarButton;
import com.ibm.rdm.ui.utils.EditorUtil;

import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 *  TermFigure is responsible for rendering the different
 *  UI widgets in a Term Glossary diagram. There is one Figure
 *  per Term Glossary.
 */

public class TermFigure extends AbstractTermFigure {
	// The edit part of the glossary for which this is the figure
	protected ITermEditPart parentEditPart;

	protected ButtonWithContextMenu termStatusMenu;
	// This text displays the description of the glossary 
    protected EMFTextBoxFigure descriptionTextBoxFigure;
	// The acronym text box
	protected EMFTextBoxFigure acronymTextBox;
	
	
	// Figure that contains the related terms link list
	protected Figure relatedTermsFigure;
	// The arrow icon for the related terms link list
	protected ToolbarButton relatedTermsArrow;
	// The arrow icon for the synonyms link list
	protected ToolbarButton synonymsArrow;
	// Figure that contains the synonyms link list
	protected Figure synonymsFigure;


	// The synonyms link list
	protected TermLinksLabel synonymDisplay;
	// The related terms link list
	protected TermLinksLabel relatedTermsDisplay;
	
	protected Image separatorImage;
	
	// constants
	private static final int BOTTOM_LAYOUT_SPACING = 100;
	private static final int TEXT_BOX_WIDTH = 200;

	// Toolbar button that wraps the entire related terms portion 
	// Used in nested mode
	protected ToolbarButton relatedTermsButton;
	// Toolbar button that wraps the entire synonyms portion
	// Used in nested mode
	protected ToolbarButton synonymsButton;
	
	protected boolean showDefaultEditor = false;
	
	private IFigure editTermButtonFigure; 

	ActionService service;

	// Whether the term's resource may be edited
	private boolean isEditable;

	// Whether the status action listeners have been registered
	private boolean actionListenersAdded;

	// The status currently shown in the status menu
	protected Status status;
	
	protected TermFigure() {
		
	}
	
	public TermFigure(ITermEditPart editor) {
		
		this.parentEditPart = editor;
		
		// set up the editable boolean
		isEditable = EditorUtil.calculateEditable(getTerm().eResource().getURI());
		
		EditPartViewer viewer = parentEditPart.getViewer();
		UIContext uiContext = GraphicalViewerContext.contextFor(viewer);
		if (uiContext != null) {
			service = (ActionService)uiContext.getService(ActionService.class);
		}
		
		
		// Register an adapter to keep the figure in sync with the term.
		getTerm().eAdapters().add(new AdapterImpl(){
			// Touch notifications mean a set that left the value unchanged, so they are skipped
			// and the figure is not redrawn for nothing.
			public void notifyChanged(Notification msg) {
				if (msg.isTouch()) 
					return;
				
				if (msg.getFeature() == TermPackage.Literals.TERM__STATUS) {
					// The status menu follows the model, whatever the change came from: the menu
					// actions, an undo or a redo all end up here.
					Status status = (Status)msg.getNewValue();
					// show the same status in model and the UI.
					TermFigure.this.setTermStatus(status);
				} else if (msg.getFeature() == TermPackage.Literals.TERM__RELATED_TERMS ||
						msg.getFeature() == TermPackage.Literals.TERM__SYNONYMS) {
					updateLinks();
				}
				else if (msg.getFeature() == TermPackage.Literals.TERM__ABBREVIATION) {
					// Passing false here seems to update the shown text without raising the
					// listener, which would issue another command. A null abbreviation is shown as
					// an empty box.
					acronymTextBox.setText((getTerm().getAbbreviation() == null ? "" : getTerm().getAbbreviation()), false); //$NON-NLS-1$
				}
				else if (msg.getFeature() == TermPackage.Literals.TERM__DEFINITION) {
					String def = ElementDescriptionHelper.toString(getTerm().getDefinition());
					// An empty definition shows the default prompt text, so an empty box is never
					// left on screen.
					descriptionTextBoxFigure.setText(def.length() == 0 ? Messages.Default_Definition_Text : def, false); 
				}
			}
			
		});
		
		// This must run after parentEditPart is set and the adapter is registered, since every
		// builder below reads the term through getTerm().
		initialize();
	}
	
	protected void initialize() {

		setForegroundColor(GlossaryColorConstants.SEPARATION_STROKE);
		
		ToolbarLayout toolBarLayout = new ToolbarLayout();
		toolBarLayout.setSpacing(5);
		this.setLayoutManager(toolBarLayout);
		
		this.setBorder(new MarginBorder(8,8,8,8));
		
		setOpaque(true);
		
		// The images have to be loaded before createTerm, because the status menu and the arrow
		// buttons take their icons from them.
		loadResources();
		
		createTerm();
		
		setBackgroundColor(GlossaryColorConstants.FORM_BACKGROUND);
		
		// Listeners are added last, since they attach to acronymTextBox, descriptionTextBoxFigure
		// and the link labels, which createTerm builds.
		addListeners();
     }

	 protected void addListeners(){
		 
		 if (!actionListenersAdded) {
		 actionListenersAdded = true;
		// Add property change listener for the draft action
		 IAction draftAction = service.findAction("com.ibm.rdm.glossary.draft"); //$NON-NLS-1$
		 draftAction.addPropertyChangeListener(new IPropertyChangeListener() {
				
				public void propertyChange(PropertyChangeEvent event) {
					
					// In a read-only resource the user is told that editing is not allowed, and no
					// command is run.
					if (!isEditable) {
						EditorUtil.notifyEditNotAllowed();
						return;
					}
					
					Status status = Status.DRAFT;
					// If the term already has this status, no command is pushed, so nothing
					// useless reaches the undo stack.
					if(status.equals(getTerm().getStatus())) return;
					// The status is changed through the command stack so it can be undone. The
					// model adapter then updates the menu through setTermStatus.
					SetStructuralFeatureCommand cmd = new SetStructuralFeatureCommand(Messages.TermFigure_1,getTerm(), TermPackage.Literals.TERM__STATUS, status);
					parentEditPart.getViewer().getEditDomain().getCommandStack().execute(cmd); 
				}
			});
         
		 // Add property change listener for the published action
		 IAction publishedAction = service.findAction("com.ibm.rdm.glossary.published"); //$NON-NLS-1$
		 publishedAction.addPropertyChangeListener(new IPropertyChangeListener() {
				
				public void propertyChange(PropertyChangeEvent event) {
					if (!isEditable) {
						EditorUtil.notifyEditNotAllowed();
						return;
					}
					Status status = Status.PUBLISHED;
					// Same guard as the draft action: nothing is pushed if the status is
					// unchanged.
					if(status.equals(getTerm().getStatus())) return;
					SetStructuralFeatureCommand cmd = new SetStructuralFeatureCommand(Messages.TermFigure_1,getTerm(), TermPackage.Literals.TERM__STATUS, status);
					parentEditPart.getViewer().getEditDomain().getCommandStack().execute(cmd); 
				}
			});
         
		 // Add property change listener for the deprecated action
		 IAction deprecatedAction = service.findAction("com.ibm.rdm.glossary.deprecated"); //$NON-NLS-1$
		 deprecatedAction.addPropertyChangeListener(new IPropertyChangeListener() {
				
				public void propertyChange(PropertyChangeEvent event) {
					if (!isEditable) {
						EditorUtil.notifyEditNotAllowed();
						return;
					}
					
					Status status = Status.DEPRECATED;
					// Same guard as the draft action: nothing is pushed if the status is
					// unchanged.
					if(status.equals(getTerm().getStatus())) return;
					SetStructuralFeatureCommand cmd = new SetStructuralFeatureCommand(Messages.TermFigure_1,getTerm(), TermPackage.Literals.TERM__STATUS, status);
					parentEditPart.getViewer().getEditDomain().getCommandStack().execute(cmd); 
				}
			});
		 }
         
		 //Manage the acronymTextBox
		 acronymTextBox.setTextColor(GlossaryColorConstants.LIST_ITEM_TEXT_FOREGROUND); 		 
		 
		 acronymTextBox.addTextBoxListener(new ITextBoxListener()
		 {
			public void textBoxBroughtDown(String text){
					  			 
				// On a read-only term the typed text is dropped without a message, unlike the
				// status actions.
				if (!isEditable) {
					return;
				}
				
		    // If the abbreviation is null, any text, even "", differs from it and is written.
		    if(text.equals(getTerm().getAbbreviation())) return;
			
		    SetStructuralFeatureCommand cmd = new SetStructuralFeatureCommand(Messages.TermFigure_3,getTerm(), TermPackage.Literals.TERM__ABBREVIATION, text);
		    parentEditPart.getViewer().getEditDomain().getCommandStack().execute(cmd); 	
			}
		 });

		//add a new listener to the related terms link list for when the right arrow is clicked   
		relatedTermsDisplay.addMoreMouseListener(new MouseListener.Stub(){
			public void mousePressed(MouseEvent me) {
				me.consume();
			}
			public void mouseReleased(MouseEvent me){
				me.consume();
				// The whole figure is rebuilt from the current term. This also replaces the fields
				// that hold the child figures.
				removeAll(); 
				// The new children are added without calling loadResources again. The listeners
				// are added again to the rebuilt text boxes and link labels.
				createTerm();
				addListeners();
			}
		});

		//add a new listener to the synonyms link list for when the right arrow is clicked   
		synonymDisplay.addMoreMouseListener(new MouseListener.Stub(){
			public void mousePressed(MouseEvent me) {
				me.consume();
			}
			public void mouseReleased(MouseEvent me){
				me.consume();
				// Same rebuild as for related terms, with the listeners added again.
				removeAll();
				createTerm();
				addListeners();
			}
		});

		//description text changed
		 descriptionTextBoxFigure.addTextBoxListener(
					  new ITextBoxListener()
					  {
						  public void textBoxBroughtDown(String text){
							  
								if (!isEditable) {
									return;
								}
								
						     // The text is compared against the definition as a string, not
						     // against the description. An unchanged definition therefore skips
						     // both writes.
						     if(text.equals(ElementDescriptionHelper.toString(getTerm().getDefinition())))return;
						     // The default prompt text is not stored while the definition is empty.
						     if(text.equals(Messages.Default_Definition_Text) && ElementDescriptionHelper.toString(getTerm().getDefinition()).length() == 0)return;
						     
						     // set the "definition" attribute of the term
						     SetStructuralFeatureCommand definitionEditCommand = new SetStructuralFeatureCommand(Messages.TermFigure_4,getTerm(), TermPackage.Literals.TERM__DEFINITION, ElementDescriptionHelper.toBody(text));
						     
						     
						     // set the "description" attribute of the term to the same value
						     SetStructuralFeatureCommand descEditCommand = new SetStructuralFeatureCommand(Messages.TermFigure_EditDescriptionCmdLabel,getTerm(), BasePackage.Literals.ELEMENT__DESCRIPTION, ElementDescriptionHelper.toBody(text));
						     
						     
						     
						     // Description and definition are set in one compound command, so a
						     // single undo puts both back together.
						     CompoundCommand cmd = new CompoundCommand();
						     cmd.add(descEditCommand);
						     cmd.add(definitionEditCommand);
						     
							 parentEditPart.getViewer().getEditDomain().getCommandStack().execute(cmd); 	
						  }
					  }
				);
	 }
	 
	 /**
	  *  Create the figure that displays all the UI elements
	  *  present in a term 
	  */
	public void createTerm(){
		
		//Create the figure that contains the top area with the status menu
        add(createTermHeader(), BorderLayout.TOP);
		
		//Create the figure that contains the middle area with the text box for description
        add(createTermBody(), BorderLayout.CENTER);
		
		//Create the figure that will hold the related terms, acronym and synonyms figures
        editTermButtonFigure = createEditTermBottom();
		// The bottom figure is also kept in editTermButtonFigure. The other two areas are not
		// kept.
		add(editTermButtonFigure, BorderLayout.BOTTOM);
	}
	
	
	protected RectangleFigure createEditTermBottom() {
		
		RectangleFigure  bottomContentsFigure = new RectangleFigure ();
		bottomContentsFigure.setBackgroundColor(GlossaryColorConstants.FORM_BACKGROUND);
		
		ToolbarLayout toolbarLayout = new ToolbarLayout();
		bottomContentsFigure.setLayoutManager(toolbarLayout);
		
		// The top line separates the bottom area from the description above it. The 9-pixel margin
		// keeps the content away from that line.
		CompoundBorder cBorder = new CompoundBorder(
				new FixedOneLineBorder(GlossaryColorConstants.SEPARATION_STROKE, 1, PositionConstants.TOP),
				new MarginBorder(9, 0, 0, 0));
		bottomContentsFigure.setBorder(cBorder);

		RectangleFigure  bottomFigure = new RectangleFigure ();
		bottomFigure.setBackgroundColor(GlossaryColorConstants.FORM_BACKGROUND);

		ToolbarLayout toolbarLayout_bottom = new ToolbarLayout(true);
		// There is a 100-pixel gap between the related terms/acronym column and the synonyms
		// column.
		toolbarLayout_bottom.setSpacing(BOTTOM_LAYOUT_SPACING);
		
		bottomFigure.setLayoutManager(toolbarLayout_bottom);

		IFigure firstColumn = createFirstColumn();
		IFigure secondColumn = createSecondColumn();
		
		bottomFigure.add(firstColumn);
		bottomFigure.add(secondColumn);
		
		bottomFigure.setOutline(false);
		bottomContentsFigure.add(bottomFigure);
		bottomContentsFigure.setOutline(false);
				
		return bottomContentsFigure;
		
	}
	

	private Figure createSynonymsFigure() {
		synonymsFigure = new Figure();		
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(5);
		synonymsFigure.setLayoutManager(toolbarLayout);
		synonymsFigure.setBorder(new MarginBorder(0, 0, 0, 0));
		
		// synonyms text
		Label synonymsLabel = new Label(Messages.SynonymsLabel + ":"); //$NON-NLS-1$
		synonymsLabel.setForegroundColor(GlossaryColorConstants.DETAIL_LABEL_TEXT_FOREGROUND); 
		synonymsLabel.setBackgroundColor(GlossaryColorConstants.FORM_BACKGROUND);
		
		synonymsFigure.add(synonymsLabel);
		
		// right arrow icon
		synonymsArrow = new ToolbarButton();
		synonymsArrow.setIcon(arrowImage);
		// The arrow and the wrapping button each get their own SynonymsListener, both bound to
		// synonymsFigure.
		synonymsArrow.addActionListener(new SynonymsListener(synonymsArrow, parentEditPart, synonymsFigure));
		synonymsFigure.add(synonymsArrow);
		
		// The links are read once here. Later changes come in through updateLinks or updateTerm.
		synonymDisplay = new TermLinksLabel(null);
		synonymDisplay.setLinks(getTerm().getSynonyms());
		synonymDisplay.setExpanded(true);
		synonymsFigure.add(synonymDisplay);
		
		// this is in case we need toolbar button for nested mode
		synonymsButton = new ToolbarButton();
		// synonymsFigure is placed inside the button, and the button is what goes into the layout,
		// not the bare figure.
		synonymsButton.appendFigure(synonymsFigure);
		synonymsButton.addActionListener(new SynonymsListener(synonymsButton, parentEditPart, synonymsFigure));
		
		// What is returned is the wrapping button, not synonymsFigure, though the method is typed
		// as Figure.
		return synonymsButton;
	}

	/**
	 * This method creates a Figure for the acronym
	 * 
	 * @return {@link Figure} with a horizontal {@link ToolbarLayout} holding the
	 * acronym {@link Label} followed by the acronym text box figure.
	 */
	protected Figure createAcronymFigure() {
		
		Figure acronymFigure = new Figure();
		acronymFigure.setBorder(new MarginBorder(0, 0, 10, 0));
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setStretchMinorAxis(true);
		toolbarLayout.setSpacing(5);
		acronymFigure.setLayoutManager(toolbarLayout);
		
		// the acronym figure contains the acronym label and
		// the acronym text box figure
		Label acronymLabel = new Label(Messages.Acronym_Label + ":"); //$NON-NLS-1$
		// Under a ToolbarLayout the BorderLayout constraints have no effect. The children are laid
		// out in the order they are added.
		acronymFigure.add(acronymLabel,BorderLayout.LEFT);
		acronymLabel.setForegroundColor(GlossaryColorConstants.DETAIL_LABEL_TEXT_FOREGROUND);
		
		acronymTextBox = new EMFTextBoxFigure(4);
		acronymTextBox.associateGraphicalEditPart(this.parentEditPart);
		acronymTextBox.setOutline(true);
		if (getTerm().getAbbreviation() != null)
			acronymTextBox.setText(getTerm().getAbbreviation());
		else 
			acronymTextBox.setText(""); //$NON-NLS-1$
		// The acronym box is 200 by 20 pixels. That is TEXT_BOX_WIDTH wide, whatever width the
		// column gives it.
		acronymTextBox.setPreferredSize(TEXT_BOX_WIDTH, 20);
		
        acronymFigure.add(acronymTextBox,BorderLayout.CENTER);
        return acronymFigure;
	}

	/**
	 * This method creates the second column for the bottom area 
	 */
	protected IFigure createSecondColumn() {
		Figure secondColumn = new Figure();
		
		
		ToolbarLayout toolbarLayout = new ToolbarLayout();
		toolbarLayout.setSpacing(16);
		
		toolbarLayout.setStretchMinorAxis(true);
		
		secondColumn.setLayoutManager(toolbarLayout);
		
		// the second column contains the synonyms figure
	    secondColumn.add(createSynonymsFigure());
		return secondColumn;
	}
	
	/**
	 * This method creates a Figure for the related terms
	 * 
	 * @return {@link ToolbarButton} wrapping a figure with a horizontal {@link ToolbarLayout}
	 * that holds the related terms {@link Label}, the arrow button used to display a dialog
	 * with the related terms, and the related terms display figure.
	 */
	protected Figure createRelatedTermsFigure() {
		relatedTermsFigure = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(5);
		relatedTermsFigure.setLayoutManager(toolbarLayout);
		
		relatedTermsFigure.setBorder(new MarginBorder(0, 0, 0, 0));
		
		// related terms text
		Label relatedTermsLabel = new Label(Messages.RelatedTerms_Label + ":"); //$NON-NLS-1$
		relatedTermsLabel.setForegroundColor(GlossaryColorConstants.DETAIL_LABEL_TEXT_FOREGROUND);
		relatedTermsLabel.setBackgroundColor(GlossaryColorConstants.FORM_BACKGROUND);
		
		relatedTermsFigure.add(relatedTermsLabel);
		
		// right arrow icon
		relatedTermsArrow = new ToolbarButton();
		relatedTermsArrow.setIcon(arrowImage);
		// The arrow and the wrapping button each get their own RelatedTermsListener on
		// relatedTermsFigure.
		relatedTermsArrow.addActionListener(new RelatedTermsListener(relatedTermsArrow, parentEditPart, relatedTermsFigure));
		
		relatedTermsFigure.add(relatedTermsArrow);
		
		
		relatedTermsDisplay = new TermLinksLabel(null);
		relatedTermsDisplay.setLinks(getTerm().getRelatedTerms());
		relatedTermsDisplay.setExpanded(true);
		relatedTermsFigure.add(relatedTermsDisplay);
		
		// this is in case we need toolbar button for nested mode
		relatedTermsButton = new ToolbarButton();
		relatedTermsButton.appendFigure(relatedTermsFigure);
		relatedTermsButton.addActionListener(new RelatedTermsListener(relatedTermsButton, parentEditPart, relatedTermsFigure));

		
		// This returns the wrapping button. relatedTermsFigure is reached only through the field.
		return relatedTermsButton;
	}

	/**
	 * This method creates the first column for the bottom area 
	 */
	protected IFigure createFirstColumn() {
		Figure firstColumn = new Figure();
		
		ToolbarLayout toolbarLayout = new ToolbarLayout();
		toolbarLayout.setSpacing(16);
		
		toolbarLayout.setStretchMinorAxis(true);
		
		firstColumn.setLayoutManager(toolbarLayout);
		
		// the first column contains the related terms figure 
	    firstColumn.add(createRelatedTermsFigure());
		
	    // .. and the acronymTextBox figure
	    firstColumn.add(createAcronymFigure());
	    
		return firstColumn;
	}
	
	/**
	 * This method loads the default resources for the Term Figure
	 */
	protected void loadResources(){
	    
		// All images come from this manager and are freed together in removeNotify. They must not
		// be used after the figure is removed.
		termsFigureResourceManager = new LocalResourceManager(JFaceResources.getResources());
		publishedImage = termsFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault() ,"icons/","published")); //$NON-NLS-1$ //$NON-NLS-2$
		draftImage = termsFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault() ,"icons/","draft")); //$NON-NLS-1$ //$NON-NLS-2$
		deprecatedImage = termsFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault() ,"icons/","deprecated")); //$NON-NLS-1$ //$NON-NLS-2$
		arrowImage = termsFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault() ,"icons/","GlossaryArrow")); //$NON-NLS-1$ //$NON-NLS-2$
		separatorImage = termsFigureResourceManager.createImage(GlossaryUtil.loadImage(GlossaryUIFormPlugin.getDefault() ,"icons/","Seperator")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// The figure is disposed after super.removeNotify. If the figure is added again after
		// removal, its images are already freed.
		termsFigureResourceManager.dispose();
	}

	/**
	 * This is used for the description figure 
	 */
	protected IFigure createTermBody(){
		Figure bodyFigure = new Figure();		
		bodyFigure.setLayoutManager(new ToolbarLayout());
		
		descriptionTextBoxFigure = new EMFTextBoxFigure(66);
		descriptionTextBoxFigure.associateGraphicalEditPart(parentEditPart);
		// A non-null definition that turns out empty leaves the box blank here. reloadFromTerm and
		// the adapter show the default text in that case.
		if (getTerm().getDefinition() != null){
			String def = ElementDescriptionHelper.toString(getTerm().getDefinition()); 
			if (def.length() >0 )descriptionTextBoxFigure.setText(def);
		}else{
			descriptionTextBoxFigure.setText(Messages.Default_Definition_Text);
		}
		descriptionTextBoxFigure.getTextFlow().setForegroundColor(GlossaryColorConstants.DEFINITION_TEXT_FOREGROUND);
		descriptionTextBoxFigure.setOutline(true);
		descriptionTextBoxFigure.setRequestFocusEnabled(true);
		bodyFigure.add(descriptionTextBoxFigure);
		
		return bodyFigure;
	}

	/**
	 * 
	 * @return {@link Figure}
	 */
	public Figure createTermHeader(){
		Figure topFigure = new Figure();
		topFigure.setBackgroundColor(GlossaryColorConstants.FORM_BACKGROUND);	
		
		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setHorizontalSpacing(5);
		topFigure.setLayoutManager(borderLayout);

		topFigure.add(createDraftSaveCancelFigure(),BorderLayout.RIGHT);
		
		return topFigure;
	}
	
	/**
	 * This will create the term status menu
	 */
	protected void createStatusMenu(){
		termStatusMenu = new TermStatusMenu(parentEditPart);
	}
	
	/**
	 * @return {@link Figure}
	 * 
	 * This method creates the figure holding the term status menu and a separator
	 */
	public Figure createDraftSaveCancelFigure() {
		
		Figure draftSaveCancelFigure = new Figure();
		draftSaveCancelFigure.setOpaque(true);
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(5);
		draftSaveCancelFigure.setLayoutManager(toolbarLayout);
		
		// this creates the small menu bar on the extreme top right
		// of the diagram.
		createStatusMenu();
		// The status menu must exist before setTermStatus, which writes to termStatusMenu.
		setTermStatus(getTerm().getStatus());
		
		Label arrowLabel = new Label();
		arrowLabel.setIcon(arrowImage);
		
		// The arrow is appended after the icon and label are set, so it follows the status text.
		termStatusMenu.appendFigure(arrowLabel);
		termStatusMenu.setUnderline(false);
		
		Label tooltipLabel = new Label(Messages.EditTermMiniForm_statusMenuTooltip);
		tooltipLabel.setBorder(new MarginBorder(1, 2, 1, 2));
		termStatusMenu.setToolTip(tooltipLabel);
		
		draftSaveCancelFigure.add(termStatusMenu);
		draftSaveCancelFigure.add(createSeparatorFigure()); 
		return draftSaveCancelFigure;
	}
	
	/**
	 * This method sets the image and label for the term status toolbar button 
	 */
	protected void setTermStatus(Status status) {

		this.status = status;
		// A null status throws here. Any status other than draft or deprecated is shown as
		// published.
		if(status.equals(Status.DRAFT)){
			termStatusMenu.setIcon(draftImage);
			termStatusMenu.setLabel(Messages.DRAFT_LABEL);
		}else if(status.equals(Status.DEPRECATED)){
			termStatusMenu.setIcon(deprecatedImage);
			termStatusMenu.setLabel(Messages.DEPRECATED_LABEL);
		}else{
			termStatusMenu.setIcon(publishedImage);
			termStatusMenu.setLabel(Messages.PUBLISHED_LABEL);
		}
		
	}
	
	/**
	 * @return {@link Figure}
	 */
	protected Figure createSeparatorFigure(){
		Figure seperatorFigure = new Figure();
		seperatorFigure.setBorder(new MarginBorder(0, 0, 0, 0));

		StackLayout stackLayout = new StackLayout();
		seperatorFigure.setLayoutManager(stackLayout); 

		Label seperatorLabel = new Label();
	    seperatorLabel.setIcon(separatorImage);
	    
	    seperatorFigure.add(seperatorLabel);

		return seperatorFigure;
		
	}
	
	public void saveTerm(){
	
		// Any text edit that is still open is closed first, so its value is stored in the term
		// before the resource is written.
		EMFTextDirectEditManager.bringDownInstance();
   		try{
   		    // save the term resource
   			TermUtil.getInstance().saveResource(getTerm().eResource(), null);
   		}catch(Exception e){
   			// A failed save is logged under this plugin's bundle name and is not passed on to the
   			// caller.
   			RDMPlatform.log(GlossaryUIFormPlugin.getDefault().getBundle().getSymbolicName(), e);
   		}
	}
	
	public void reloadFromTerm() {
		String def = ElementDescriptionHelper.toString(getTerm().getDefinition());
		// Unlike the adapter, this setText call has no false argument, so it may go through the
		// text box listeners.
		descriptionTextBoxFigure.setText(def.length() == 0 ? Messages.Default_Definition_Text : def);
    	acronymTextBox.setText(getTerm().getAbbreviation() == null ? "" : getTerm().getAbbreviation()); //$NON-NLS-1$
 	}
	protected Term getTerm() {
		return parentEditPart.getTerm();
	}
	public void setSelected(boolean isSelected){
	}
	
	public void showDetails(boolean showDetails){
	}
	
	public void updateLinks() {
		Term t = getTerm();
		
		this.synonymDisplay.setLinks(t.getSynonyms());
		this.relatedTermsDisplay.setLinks(t.getRelatedTerms());
		
	}
	
	public void showDefinition(boolean showDefinition){
	}
	
	public void showStatus(boolean showStatus){
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		// showDefaultEditor only follows visibility. It is not read anywhere in this class.
		showDefaultEditor = visible;
	}

	public void updateTerm() {
		Term term = getTerm();
		// If the term is null, the links are left as they are. updateLinks has no such check.
		if (term != null) {
			this.relatedTermsDisplay.setLinks(getTerm().getRelatedTerms());
			this.synonymDisplay.setLinks(getTerm().getSynonyms());
		}
	}
	public void setColorBackground(Color color) {
		setBackgroundColor(color);
	}
	public EMFTextBoxFigure getDescriptionTextBoxFigure() {
		return descriptionTextBoxFigure;
	}
}
