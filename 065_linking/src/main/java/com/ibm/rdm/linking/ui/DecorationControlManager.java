/*
 * Shows an information control for a DecorationTargetHelper. setDecorationPart hands one helper
 * both to this manager and to its creator, so the control comes from the helper's createControl.
 * computeInformation then asks that helper for the subject area at the reference location.
 */
package com.ibm.rdm.linking.ui;

import com.ibm.rdm.linking.actions.DecorationTargetHelper;

import org.eclipse.jface.text.AbstractInformationControlManager;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

public class DecorationControlManager extends AbstractInformationControlManager {
	
	private static class DynamicControlCreator implements IInformationControlCreator {

		private DecorationTargetHelper decorationTargetPart;

		public IInformationControl createInformationControl(Shell parent) {
			return decorationTargetPart.createControl(parent);
		}

		public void setPart(DecorationTargetHelper part) {
			decorationTargetPart = part;
		}		
	}
	
	private Point referenceLoc;
	private DecorationTargetHelper decorationTarget;

	public DecorationControlManager() {
		super(new DynamicControlCreator());
		// Requests 80 by 10 characters as the minimum size and sets no maximum.
		setSizeConstraints(80, 10, true, false);
	}

	protected void computeInformation() {
		if (decorationTarget != null){
			setInformation(decorationTarget, decorationTarget.getSubjectArea(referenceLoc));
		} else {
			// If no helper has been set, no information and no area are supplied.
			setInformation(null, null);
		}
	}	
	
	public void setDecorationPart(DecorationTargetHelper part) {
		// The assert is checked only when assertions are enabled. A null helper would make the
		// creator fail when it builds the control.
		assert (part != null);
		decorationTarget = part;
		((DynamicControlCreator)fInformationControlCreator).setPart(part);
	}

	public void setReferenceLocation(Point reference) {
		referenceLoc = reference;
	}

	
}
