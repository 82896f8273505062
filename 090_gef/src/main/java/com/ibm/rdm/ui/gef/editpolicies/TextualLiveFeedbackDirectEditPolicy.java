/*
 * Previews the cell editor's value live on a TextFigure during direct editing and restores the
 * earlier text on revert. The first showCurrentEditValue call saves the figure's text in
 * originalString; revertOldEditValue puts it back and clears the field, so the next edit captures
 * the text afresh.
 */
package com.ibm.rdm.ui.gef.editpolicies;

import com.ibm.rdm.ui.gef.figures.TextFigure;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.jface.viewers.CellEditor;

public class TextualLiveFeedbackDirectEditPolicy extends TextualElementDirectEditPolicy {
	
	private String originalString;
	private TextFigure fig;
	
	public TextualLiveFeedbackDirectEditPolicy(EStructuralFeature feature) {
		this(feature, null);
	}
	
	public TextualLiveFeedbackDirectEditPolicy(EStructuralFeature feature, TextFigure fig) {
		super(feature);
		this.fig = fig;
	}
	
	/**
	 * Uses the figure given to the constructor when there is one, otherwise casts the host figure
	 * to TextFigure.
	 */
	@Override
	protected TextFigure getHostFigure() {
		if (fig != null) {
			return fig;
		}
		return (TextFigure)super.getHostFigure();
	}

	@Override
	protected void revertOldEditValue(DirectEditRequest request) {
		if (originalString != null) {
			TextFigure label = getHostFigure();
			label.setText(originalString);
			originalString = null;
		}
	}

	/** 
	 * @see DirectEditPolicy#showCurrentEditValue(DirectEditRequest)
	 */
	protected void showCurrentEditValue(DirectEditRequest request) {
		TextFigure label = getHostFigure();
		
		if (originalString == null) {
			originalString = label.getText();
		}
		
		String text = originalString;
		
		CellEditor cellEditor = request.getCellEditor();
		 
		// While the editor reports an error, the saved original text stays shown instead of the
		// editor's value.
		if (cellEditor.getErrorMessage() == null) {
			text = cellEditor.getValue().toString();
		}
		 
		if (text.length() == 0 || text == null) {
			text = " "; //$NON-NLS-1$
		}
		
		label.setText(text);
	}

	
}
