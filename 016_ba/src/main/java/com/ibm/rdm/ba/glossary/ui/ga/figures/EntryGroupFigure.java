/*
 * Draws a filled rounded box for one entry group. A header names the group's first entry and its
 * decoded path, and below it sits a content figure that callers fill through getDescriptionFigure.
 * The header button hides or shows that content figure and swaps its icon to match. The content
 * figure restripes its children's backgrounds on every add or remove, so the colours keep
 * alternating.
 */
package com.ibm.rdm.ba.glossary.ui.ga.figures;

import com.ibm.rdm.ba.glossary.ui.util.GlossaryColorConstants;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.repository.client.query.EntryGroup;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.ui.gef.figures.ToolbarButton;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.SchemeBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.URI;

/**
 * Figure showing a group of entries under a collapsible header.
 */
public class EntryGroupFigure extends RoundedRectangle {

	private EntryGroup group;
	/**
	 * Every child must be a TermFigure, since the restriping casts each one.
	 */
	protected IFigure descriptionFigure;

	public EntryGroupFigure(EntryGroup group) {
		this.group = group;
		setOutline(false);
		setForegroundColor(GlossaryColorConstants.TERM_NAME_TEXT_FOREGROUND);
		setBackgroundColor(ColorConstants.menuBackground);
		setFill(true);
		setCornerDimensions(new Dimension(2,2));
		setLineWidth(1);
		createFigure();
	}

	private IFigure createDescriptionFigure() {
		descriptionFigure = new Figure() {
			@Override
			public void add(IFigure figure, Object constraint, int index) {
				super.add(figure, constraint, index);
				updateTermBackgrounds();
			}

			@Override
			public void remove(IFigure figure) {
				super.remove(figure);
				updateTermBackgrounds();
			}

			private void updateTermBackgrounds() {
				// Index parity picks the colour: children 0, 1 and 2 get term, alternate, term.
				// After child 1 is removed, the old child 2 moves to index 1 and turns alternate.
				// Selected children keep their current colour.
				for (int i = 0; i < getChildren().size(); i++) {
					TermFigure child = (TermFigure) getChildren().get(i);
					if (!child.isSelected()) {
						if (i % 2 == 0) {
							child
									.setBackgroundColor(GlossaryColorConstants.TERM_BACKGROUND);
						} else {
							child
									.setBackgroundColor(GlossaryColorConstants.ALTERNATE_TERM_BACKGROUND);
						}
					}
				}
			}
		};

		ToolbarLayout layout = new ToolbarLayout();
		descriptionFigure.setLayoutManager(layout);
		return descriptionFigure;
	}

	public IFigure getDescriptionFigure() {
		return descriptionFigure;
	}

	private IFigure createHeader() {

		IFigure headerFigure = new Figure();

		headerFigure.setLayoutManager(new BorderLayout());

		final ToolbarButton button = new ToolbarButton();
		button.setIcon(Images.expandedImage);

		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The flip starts from the current visibility, which begins visible and so matches
				// the initial expanded icon.
				boolean visible = !descriptionFigure.isVisible();

				descriptionFigure.setVisible(visible);

				button.setIcon(visible ? Images.expandedImage
						: Images.collapsedImage);
			}

		});
		headerFigure.add(button, BorderLayout.LEFT);

		// Reads only the first entry, so the group needs at least one entry, and that entry's name
		// property must be non-null for toString.
		String name = group.getEntries().get(0).getProperty(
				ResourceProperties.NAME).toString();
		
		String pathStr = URI.decode(group.getEntries().get(0).getPath().toString());
		
		// The name is followed by the decoded path in parentheses, joined with RDMConstants' space
		// and parenthesis constants. The tooltip shows the path alone.
		Label label = new Label(name+RDMConstants.SPACE+RDMConstants.OPEN_PAREN+RDMConstants.SPACE+pathStr+RDMConstants.SPACE+RDMConstants.CLOSE_PAREN+RDMConstants.SPACE);
		label.setTextAlignment(PositionConstants.CENTER);
		
		label.setToolTip(new Label(pathStr));
		headerFigure.add(label, BorderLayout.CENTER);

		headerFigure
				.setBorder(new SchemeBorder(SchemeBorder.SCHEMES.ETCHED));

		return headerFigure;
	}

	private void createFigure() {

		BorderLayout borderLayout = new BorderLayout();
		// 25 pixels between side-by-side regions and none between the header and the content.
		borderLayout.setHorizontalSpacing(25);
		borderLayout.setVerticalSpacing(0);
		setOpaque(true);
		setLayoutManager(borderLayout);
		add(createHeader(), BorderLayout.TOP);
		add(createDescriptionFigure(), BorderLayout.CENTER);

	}

}
