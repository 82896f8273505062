/*
 * Builds an editable draw2d view of a glossary term with three sections: a header holding the name
 * box and a status menu, a definition box, and a bottom section with related terms, synonyms and
 * the acronym. When a text box is brought down, its text is written straight back to the term. An
 * EMF adapter on the term pushes status and link changes back into the figure. The bottom section
 * has two shapes, chosen by isExpanded. Toggling it clears every child and rebuilds all three
 * sections through createTerm, which replaces the text-box and link fields each time.
 */
package com.ibm.rdm.ba.glossary.ui.ga.figures;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.figures.EMFTextBoxFigure;
import com.ibm.rdm.ba.glossary.ui.figures.RelatedTermsListener;
import com.ibm.rdm.ba.glossary.ui.figures.SynonymsListener;
import com.ibm.rdm.ba.glossary.ui.figures.TermLinksLabel;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryColorConstants;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryUtil;
import com.ibm.rdm.ba.term.Status;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.term.TermPackage;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.ba.ui.diagram.figures.ITextBoxListener;
import com.ibm.rdm.ba.ui.figures.FixedOneLineBorder;
import com.ibm.rdm.ui.gef.figures.ToolbarButton;

import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.TitleBarBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontMetrics;

/**
 * Figure showing a term with editable name, definition and acronym.
 */
public class EditableTermFigure extends Figure {

	/**
	 * Shared 5-pixel top and bottom margin, reused by the header and bottom sections and as the
	 * outer layer of the definition body's compound border.
	 */
	private final Border border = new MarginBorder(5, 0, 5, 0);
	private final GraphicalEditPart parentEditPart;
	private final Term term;
	private StatusMenu statusMenu;
	private EMFTextBoxFigure termNameTextBox;
	private EMFTextBoxFigure descriptionTextBoxFigure;
	private EMFTextBoxFigure acronymTextBox;
	/**
	 * False lays out the bottom section as two side-by-side columns; true stacks related terms,
	 * synonyms and acronym in one rounded column. Both link labels are also given this value.
	 */
	private boolean isExpanded = false;
	private  Figure relatedTermsFigure;
	private ToolbarButton relatedTermsArrow;
	private ToolbarButton synonymsArrow;
	private Figure synonymsFigure;
	private TermLinksLabel synonymDisplay;
	private TermLinksLabel relatedTermsDisplay;
	/**
	 * Kept so that addNotify and removeNotify attach and detach the same adapter instance.
	 */
	private AdapterImpl termAdapter;
	
	/**
	 * Gap between the two columns in the non-expanded bottom layout.
	 */
	private static final int BOTTOM_LAYOUT_SPACING = 100;
	private static final int TEXT_BOX_WIDTH = 200;
	
	public EditableTermFigure(Term term, GraphicalEditPart parent) {
		this.parentEditPart = parent;
		this.term = term;
		
		// Registered before createTerm runs. Its handler reaches statusMenu and the link labels,
		// which exist only once createTerm has built them.
		term.eAdapters().add(termAdapter = new AdapterImpl() {
			@Override
			public void notifyChanged(Notification msg) {
				super.notifyChanged(msg);
				// The feature is compared by reference against the generated literals; changes to
				// any other feature are ignored.
				if(msg.getFeature() == TermPackage.Literals.TERM__STATUS) {
					Status status = (Status) msg.getNewValue();
					setTermStatus(status);
				} else if(msg.getFeature() == TermPackage.Literals.TERM__RELATED_TERMS ||
						  msg.getFeature() == TermPackage.Literals.TERM__SYNONYMS) {
					updateLinks();
				} 
			}
		});

		BorderLayout borderLayout = new BorderLayout();
		setLayoutManager(borderLayout);
		setOpaque(true);
		setBorder(new FixedOneLineBorder(GlossaryColorConstants.SEPARATION_STROKE, 1, 8));
		createTerm();
		setBackgroundColor(ColorConstants.menuBackground);
		setForegroundColor(GlossaryColorConstants.SEPARATION_STROKE);
	}
	
	/**
	 * Adds the three sections to BorderLayout slots. Callers that rebuild call removeAll first, as
	 * the toggle handlers and setShowFullTerm do; otherwise the old figures would stay as
	 * children.
	 */
	public void createTerm() {
		add(createTermHeader(),BorderLayout.TOP);
		add(createTermBody(),BorderLayout.CENTER);
		add(createEditTermBottom(),BorderLayout.BOTTOM);
	}

	private IFigure createEditTermBottom() {

		// With isExpanded false the result is a horizontal pair of columns: related terms over
		// acronym on the left, synonyms on the right.
		if (!isExpanded) {
			Figure bottomFigure = new Figure();
			bottomFigure.setBorder(border);
			ToolbarLayout toolbarLayout = new ToolbarLayout(true);
			toolbarLayout.setSpacing(BOTTOM_LAYOUT_SPACING);
			bottomFigure.setLayoutManager(toolbarLayout);

			bottomFigure.add(createFirstColumn());
			bottomFigure.add(createSecondColumn());
			return bottomFigure;
		} else {
			// Expanded form puts the same three rows in a single vertical stack inside a rounded
			// rectangle.
			RoundedRectangle bottomFigure = new RoundedRectangle();

			bottomFigure.setBorder(border);
			

			ToolbarLayout toolbarLayout = new ToolbarLayout();
			toolbarLayout.setSpacing(BOTTOM_LAYOUT_SPACING);
			toolbarLayout.setSpacing(5);
			bottomFigure.setLayoutManager(toolbarLayout);

			bottomFigure.add(createRelatedTermsFigure());
			bottomFigure.add(createSynonymsFigure());
			bottomFigure.add(createAcroynymFigure());
			return bottomFigure;
		}
	}
	
	private Figure createSynonymsFigure() {
		synonymsFigure = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(5);
		synonymsFigure.setLayoutManager(toolbarLayout);
		Label synonymsLabel = new Label(Messages.SynonymsLabel + ":");
		synonymsLabel.setForegroundColor(GlossaryColorConstants.DETAIL_LABEL_TEXT_FOREGROUND);
		synonymsFigure.add(synonymsLabel);
		
		synonymsArrow = new ToolbarButton();
		synonymsArrow.setIcon(Images.arrowImage);
		// The listener gets the arrow button, the edit part and this synonyms row; the row object
		// is replaced on every rebuild.
		synonymsArrow.addActionListener(new SynonymsListener(synonymsArrow, parentEditPart, synonymsFigure));
		synonymsFigure.add(synonymsArrow);
		
		// Shows the term's current synonyms; updateLinks later refreshes this same label when the
		// term's synonyms change.
		synonymDisplay = new TermLinksLabel(null);
		synonymDisplay.setLinks(term.getSynonyms());
		synonymDisplay.setExpanded(isExpanded);
		synonymDisplay.addMoreMouseListener(new MouseListener.Stub() {

			// Both press and release are consumed, which marks the event as handled for later
			// listeners on the dispatch path.
			public void mousePressed(MouseEvent me) {
				me.consume();
			}

			public void mouseReleased(MouseEvent me) {
				me.consume();
				// Flips the layout, then rebuilds every section. For example, a click in
				// two-column form sets isExpanded to true, and the bottom becomes the single
				// rounded column. The new text boxes take their text from the term again.
				isExpanded = !isExpanded;
				removeAll();
				createTerm();
			}
		});
		synonymsFigure.add(synonymDisplay);
		return synonymsFigure;
	}

	private Figure createAcroynymFigure() {
		Figure acronymFigure = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(5);
		acronymFigure.setLayoutManager(toolbarLayout);
		Label acronymLabel = new Label(Messages.Acronym_Label+":");
		acronymLabel.setForegroundColor(GlossaryColorConstants.DETAIL_LABEL_TEXT_FOREGROUND);
		acronymFigure.add(acronymLabel);

		acronymTextBox = new EMFTextBoxFigure(SWT.SINGLE);
		acronymTextBox.associateGraphicalEditPart(parentEditPart);
		acronymTextBox.setOutline(true);
		// A null abbreviation shows as an empty box.
		acronymTextBox.setText(getTerm().getAbbreviation() != null ? getTerm().getAbbreviation() : "");
		
		acronymTextBox.setPreferredSize(TEXT_BOX_WIDTH, 20); 
		acronymTextBox.setTextColor(GlossaryColorConstants.LIST_ITEM_TEXT_FOREGROUND);
		// Writes whatever text the box returns when brought down, including an empty string.
		acronymTextBox.addTextBoxListener( new ITextBoxListener() {

			public void textBoxBroughtDown(String text) {
				getTerm().setAbbreviation(text);
			}
			
		});
	
		acronymFigure.add(acronymTextBox);
		return acronymFigure;
	}

	private IFigure createSecondColumn() {
		Figure secondColumn = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout();
		toolbarLayout.setSpacing(10);
		secondColumn.setLayoutManager(toolbarLayout);
		secondColumn.add(createSynonymsFigure());
		
		return secondColumn;
	}

	private Figure createRelatedTermsFigure() {
		relatedTermsFigure = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(5);
		relatedTermsFigure.setLayoutManager(toolbarLayout);
		Label relatedTermsLabel = new Label(Messages.RelatedTerms_Label + ":");
		relatedTermsLabel.setForegroundColor(GlossaryColorConstants.DETAIL_LABEL_TEXT_FOREGROUND);
		relatedTermsFigure.add(relatedTermsLabel);

		relatedTermsArrow = new ToolbarButton();
		relatedTermsArrow.setIcon(Images.arrowImage);
		relatedTermsArrow.addActionListener(new RelatedTermsListener(relatedTermsArrow, parentEditPart, relatedTermsFigure));
		relatedTermsFigure.add(relatedTermsArrow);
		
		relatedTermsDisplay = new TermLinksLabel(null);
		relatedTermsDisplay.setLinks(term.getRelatedTerms());
		relatedTermsDisplay.setExpanded(isExpanded);
		relatedTermsDisplay.addMoreMouseListener( new MouseListener.Stub() {

			public void mousePressed(MouseEvent me) {
				me.consume();
			}
			
			// Same toggle as on the synonyms link, so either link switches the whole figure
			// between its two layouts.
			public void mouseReleased(MouseEvent me) {
				me.consume();
				isExpanded = !isExpanded;
				removeAll();
				createTerm();
			}
		});
		relatedTermsFigure.add(relatedTermsDisplay);
		
		return relatedTermsFigure;
	}

	private IFigure createFirstColumn() {
		Figure firstColumn = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout();
		toolbarLayout.setSpacing(10);
		firstColumn.setLayoutManager(toolbarLayout);
		
		firstColumn.add(createRelatedTermsFigure());
		firstColumn.add(createAcroynymFigure());
		return firstColumn;
	}

	private IFigure createTermBody() {
		Figure bodyFigure  = new Figure();
		bodyFigure.setLayoutManager(new ToolbarLayout());
		TitleBarBorder titleBorder = new TitleBarBorder(Messages.Definition_Label);
		titleBorder.setTextColor(GlossaryColorConstants.DETAIL_LABEL_TEXT_FOREGROUND);
		titleBorder.setBackgroundColor(ColorConstants.menuBackground);
		CompoundBorder cBorder = new CompoundBorder(titleBorder, new MarginBorder(2,0,0,0));
		CompoundBorder cBorder2 = new CompoundBorder(border, cBorder); 
		bodyFigure.setBorder(cBorder2);
		
		descriptionTextBoxFigure = new EMFTextBoxFigure(SWT.MULTI|SWT.WRAP);
		descriptionTextBoxFigure.associateGraphicalEditPart(parentEditPart);
		descriptionTextBoxFigure.setPreferredSize(-1, 100);
		descriptionTextBoxFigure.getTextFlow().setPreferredSize(-1, 100);
		// There are three cases. A null definition shows the default prompt. A definition that
		// renders to an empty string leaves the box text unset. Otherwise the rendered text is
		// shown.
		if(term.getDefinition() != null) {

			String def = ElementDescriptionHelper.toString(term.getDefinition());
			if(def.length() >  0 ) {
				descriptionTextBoxFigure.setText(def);
			}
		} else {
			descriptionTextBoxFigure.setText(Messages.Default_Definition_Text);
		}
		descriptionTextBoxFigure.getTextFlow().setForegroundColor(GlossaryColorConstants.DEFINITION_TEXT_FOREGROUND);
		descriptionTextBoxFigure.setOutline(true);
		descriptionTextBoxFigure.addTextBoxListener( new ITextBoxListener() {

			public void textBoxBroughtDown(String text) {
				// The default prompt text is not stored while the definition is empty.
				if(text.equals(Messages.Default_Definition_Text) && ElementDescriptionHelper.toString(getTerm().getDefinition()).length() == 0)return;
				// The full text goes to the definition, while the description gets a shortened
				// copy. For a 1000-character entry, the definition keeps all 1000 characters and
				// the description the first 800.
				getTerm().setDefinition(ElementDescriptionHelper.toBody(text));
				// the description holds at most the first 800 characters of the definition
				if(text.length() > 800) {
					text = text.substring(0, 800);
				}
				getTerm().setDescription(ElementDescriptionHelper.toBody(text));
			}
			
		});
		bodyFigure.add(descriptionTextBoxFigure);
		return bodyFigure;
	}

	
	public Figure createTermHeader() {
		Figure topFigure = new Figure();
		topFigure.setBorder(border);
		topFigure.setBackgroundColor(ColorConstants.menuBackground);
		BorderLayout borderLayout = new BorderLayout();
		borderLayout.setHorizontalSpacing(5);
		topFigure.setLayoutManager(borderLayout);
		termNameTextBox = new EMFTextBoxFigure(SWT.SINGLE);
		termNameTextBox.setFont(JFaceResources.getBannerFont());
		FontMetrics metrics = FigureUtilities.getFontMetrics(JFaceResources.getBannerFont());
		// The height fits one line of the banner font plus the text flow's top and bottom insets;
		// a 20-pixel font with insets of 2 and 2 gives 24.
		int size = metrics.getHeight() + termNameTextBox.getTextFlow().getInsets().getHeight();
		termNameTextBox.associateGraphicalEditPart(parentEditPart);
		termNameTextBox.setPreferredSize(350, size);
		// A term that GlossaryUtil reports as new shows the default name prompt instead of its
		// stored name.
		if (!GlossaryUtil.isNewTerm(term)) {
			termNameTextBox.setText(term.getName());
		} else {
			termNameTextBox.setText(Messages.Default_Name_Text);
		}
		

		termNameTextBox.setOutline(true);
		termNameTextBox.getTextFlow().setForegroundColor(GlossaryColorConstants.TERM_NAME_TEXT_FOREGROUND);
		termNameTextBox.addTextBoxListener(new ITextBoxListener() {

			public void textBoxBroughtDown(String text) {
				getTerm().setName(text);
			}
		});
		
		Label nameLabel = new Label(Messages.Term_Name_Label);
		nameLabel.setForegroundColor(GlossaryColorConstants.DETAIL_LABEL_TEXT_FOREGROUND);
		topFigure.add(nameLabel, BorderLayout.LEFT);
		topFigure.add(termNameTextBox, BorderLayout.CENTER);
		topFigure.add(createDraftSaveCancelFigure(), BorderLayout.RIGHT);

		return topFigure;
	}

	/**
	 * Creates the figure holding the term status menu.
	 * @return the figure containing the status menu
	 */
	public Figure createDraftSaveCancelFigure() {
		Figure draftSaveCancelFigure = new Figure();
		draftSaveCancelFigure.setOpaque(true);
		ToolbarLayout toolbarLayout = new ToolbarLayout(true);
		toolbarLayout.setSpacing(5);
		draftSaveCancelFigure.setLayoutManager(toolbarLayout);

		statusMenu = new StatusMenu(parentEditPart, term);
		// Must follow the assignment above, since setTermStatus reads statusMenu. It sets the
		// initial label and icon from the term's current status.
		setTermStatus(term.getStatus());
		Label arrowLabel = new Label();
		arrowLabel.setIcon(Images.arrowImage);
		statusMenu.appendFigure(arrowLabel);
		draftSaveCancelFigure.add(statusMenu);
		
		return draftSaveCancelFigure;
	}

	/**
	 * Called at build time and from the term adapter. Images holds icons only for published, draft
	 * and deprecated, so the map lookup returns null for any other status.
	 */
	private void setTermStatus(Status status) {
		statusMenu.setLabel(Messages.getStatusLabel(status));
		statusMenu.setIcon(Images.getStatusImage(status));
	}
	
	public Term getTerm() {
		return term;
	}

	@Override
	public void addNotify() {
		// The constructor already adds the adapter, so the contains check keeps it from being
		// registered twice on first display. After removeNotify it is added again when the figure
		// is shown again.
		if (!term.eAdapters().contains(termAdapter)) {
			term.eAdapters().add(termAdapter);
		}
		super.addNotify();
	}

	@Override
	public void removeNotify() {
		term.eAdapters().remove(termAdapter);
		super.removeNotify();
	}
	/**
	 * Inverts its argument: true sets isExpanded to false and gives the two-column bottom, while
	 * false gives the single stacked column. Either way everything is rebuilt.
	 */
	public void setShowFullTerm(boolean showFullTerm) {
		isExpanded = !showFullTerm;
		removeAll();
		createTerm();
	}
	/**
	 * Refreshes the labels from the most recent build; these are the ones currently shown, because
	 * each rebuild replaces both fields.
	 */
	public void updateLinks() {
		synonymDisplay.setLinks(term.getSynonyms());
		relatedTermsDisplay.setLinks(term.getRelatedTerms());
	}
}
