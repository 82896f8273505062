/*
 * Wraps a single given figure as a tooltip, but builds nothing until loadFigure runs. loadFigure
 * puts that figure in a zero-margin grid that fills the whole area, gives it a small margin and
 * turns off focus, once only. TooltipLabel is a separate helper that shows a gray header followed
 * by a value label.
 */
package com.ibm.rdm.ui.gef.utils;

import com.ibm.rdm.core.util.RDMConstants;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.swt.widgets.Shell;

public class RRCSingleFigureTooltipFigure extends Figure implements RRCTooltipHelper.IRRCToolTip {

	protected class TooltipLabel extends Figure {
		Label valueLabel;
		/**
		 * The header gets a trailing space so the value label does not run into it.
		 */
		protected TooltipLabel(String header, String value) {
			setBorder(new MarginBorder(0, 2, 0, 0));

			FlowLayout layout = new FlowLayout();
			setLayoutManager(layout);

			Label title = new Label(header+RDMConstants.SPACE);
			title.setLabelAlignment(PositionConstants.LEFT);
			title.setForegroundColor(ColorConstants.gray);
			add(title);

			valueLabel = new Label(value);
			valueLabel.setLabelAlignment(PositionConstants.LEFT);
			add(valueLabel);
		}

		public void setValue(String value) {
			if (valueLabel == null)
				return;
			valueLabel.setText(value);
		}
	}

	private IFigure figure;

	/**
	 * Set by loadFigure so that later calls do not add the wrapped figure or set the layout again.
	 */
	protected boolean loaded = false;

	public RRCSingleFigureTooltipFigure(IFigure figure) {
		super();
		this.figure = figure;
	}

	/**
	 * Must run before the tooltip shows any content, since the constructor only stores the figure.
	 */
	public void loadFigure(Shell shell) {
		if( loaded )
			return;
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayoutManager(gridLayout);
		add(figure, new GridData(GridData.FILL_BOTH));

		figure.setBorder(new MarginBorder(2, 0, 1, 2));

		setRequestFocusEnabled(false);
		setFocusTraversable(false);
		loaded = true;
	}

}
