package com.ibm.rdm.ba.glossary.ui.figures;

import com.ibm.rdm.ba.glossary.ui.Messages;
import com.ibm.rdm.ba.glossary.ui.util.GlossaryColorConstants;
import com.ibm.rdm.ba.infra.ui.figures.ConstrainedToolbarLayout;
import com.ibm.rdm.ba.term.Term;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.swt.graphics.Color;

/**
 * A {@link Figure} for displaying the various elements of the bottom
 * section of a glossary term.
 * 
 *
 */
public class GlossaryReadOnlyTermBottomFigure extends Figure {

	/**
	 * Horizontal gap in pixels between the two columns of the unexpanded layout.
	 */
	private static final int LINKS_SEPERATION = 20;
	private Color labelFontColor;
	private TermLinksLabel relatedTermsFigure;
	private Term term;
	private TermLinksLabel synonymFigure;
	private Label acronymsLabel;

	/**
	 * Creates a new {@link GlossaryReadOnlyTermBottomFigure}.
	 * 
	 * @param parentFigure The parent {@link ReadOnlyTermFigure} of this figure.
	 */
	public GlossaryReadOnlyTermBottomFigure(ReadOnlyTermFigure parentFigure) {
		// The term is read once here, so a later refresh() rebuilds from this same object;
		// refresh(Term) is the path that takes new values.
		this.term = parentFigure.getParentTermFigure().getTerm();
		this.labelFontColor = GlossaryColorConstants.DETAIL_LABEL_TEXT_FOREGROUND;
		createFigures();		
	}

	/*
	 * Create the acronym details.  Used in both expanded and unexpanded
	 * modes.
	 */
	private Figure createAcronymFigure() {
		Figure acronymnFigure = new Figure();
		ToolbarLayout tbl2 = new ToolbarLayout(true);
		tbl2.setStretchMinorAxis(true);
		tbl2.setSpacing(3);
		acronymnFigure.setLayoutManager(tbl2);

		final Label acronymnTitleLabel = new Label();
		String acroLabel = Messages.Acronym_Label + ":";
		acronymnTitleLabel.setText(acroLabel);
		acronymnTitleLabel.setForegroundColor(labelFontColor);
		acronymnFigure.add(acronymnTitleLabel);

		acronymsLabel = new Label();
		acronymsLabel.setForegroundColor(GlossaryColorConstants.LIST_ITEM_TEXT_FOREGROUND);
		// A null abbreviation shows the "none" text instead of an empty label.
		if (term.getAbbreviation() != null) {
			acronymsLabel.setText(term.getAbbreviation());
		} else {
			acronymsLabel.setText(Messages.NONE_LABEL);
		}

		acronymnFigure.add(acronymsLabel);
		return acronymnFigure;
	}
	
	/**
	 * Stacks related terms, acronym and synonyms in one vertical column with 5 pixels between
	 * rows.
	 */
	private void createExpandedFigure() {
		ToolbarLayout toolbarLayout = new ToolbarLayout();
		toolbarLayout.setSpacing(5);
		setLayoutManager(toolbarLayout);
		
		add(createRelatedTermsFigure());
		add(createAcronymFigure());
		add(createSynonymFigure());
	}

	/**
	 * Only the unexpanded two-column layout is built, both at construction and on refresh().
	 */
	private void createFigures() {
		createUnexpandedFigure();		
	}

	private Figure createRelatedTermsFigure() {
		relatedTermsFigure = new TermLinksLabel(Messages.RelatedTerms_Label + ":");
		relatedTermsFigure.setForegroundColor(labelFontColor);
		relatedTermsFigure.setUnderLine(false);
		relatedTermsFigure.setLinks(term.getRelatedTerms());
		relatedTermsFigure.setExpanded(false);
		
		// consume mouse events so the parent figure does not handle them.
		relatedTermsFigure.addMoreMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				me.consume();
			}
			
			public void mouseReleased(MouseEvent me) {
				me.consume();
			}
		});
		return relatedTermsFigure;
	}

	private Figure createSynonymFigure() {
		synonymFigure = new TermLinksLabel(Messages.SynonymsLabel + ":");
		synonymFigure.setForegroundColor(labelFontColor);
		synonymFigure.setUnderLine(false);
		synonymFigure.setLinks(term.getSynonyms());
		synonymFigure.setExpanded(false);
		// The 16-pixel left margin indents the synonyms column.
		synonymFigure.setBorder(new MarginBorder(0,16,0,0));

		// consume mouse events so the parent figure does not handle them.
		synonymFigure.addMoreMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				me.consume();
			}
			
			public void mouseReleased(MouseEvent me) {
				me.consume();
			}
		});
		return synonymFigure;
	}

	/**
	 * Lays the section out as two columns that share the width equally, with LINKS_SEPERATION
	 * between them and a 10-pixel top margin.
	 */
	private void createUnexpandedFigure() {
		ConstrainedToolbarLayout horizontalLayout = new ConstrainedToolbarLayout(true);
		horizontalLayout.setSpacing(LINKS_SEPERATION);		
		setLayoutManager(horizontalLayout);
		
		setBorder(new MarginBorder(10,0,0,0));
				
		// two columns of equal weight in a constrained layout.
		Figure columnOne = new Figure();
		ToolbarLayout toolbarLayout = new ToolbarLayout();
		toolbarLayout.setStretchMinorAxis(true);
		toolbarLayout.setSpacing(5);
		columnOne.setLayoutManager(toolbarLayout);		
		
		columnOne.add(createRelatedTermsFigure());
		columnOne.add(createAcronymFigure());
		// Equal weights of 1.0 give each column half of the width the constrained layout has left.
		add(columnOne, 1.0);
		
		Figure columnTwo = new Figure();	
		toolbarLayout = new ToolbarLayout();
		toolbarLayout.setSpacing(5);
		columnTwo.setLayoutManager(toolbarLayout);		
		columnTwo.add(createSynonymFigure());
		add(columnTwo, 1.0);
	}
	
	/**
	 * Remove all the figures from this {@link Figure} and create them again.
	 */
	public void refresh() {
		// Children are removed first so that the rebuild does not add a second copy of every row;
		// the label fields are then pointed at the new figures.
		removeAll();
		createFigures();
	}	
	
	/**
	 * Refresh all figures of the bottom panel with the updated <code>term</code>
	 * 
	 * @param term - the updated term
	 */
	public void refresh(Term term) {
		// Updates the existing labels in place without rebuilding, so the figures created earlier
		// must still exist.
		relatedTermsFigure.setLinks(term.getRelatedTerms());
		synonymFigure.setLinks(term.getSynonyms());
		// Unlike createAcronymFigure, this passes the abbreviation through as it is, with no
		// "none" fallback for null.
		acronymsLabel.setText(term.getAbbreviation());
	}		
}
