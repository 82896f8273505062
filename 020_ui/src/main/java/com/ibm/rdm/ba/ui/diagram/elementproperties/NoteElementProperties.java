/*
 * Supplies properties for note elements, whose drag feedback is a half-transparent note figure of
 * fixed size. The size is 100 by 56 device pixels converted to logical units, and it is also
 * reported as the intersection size, with no label added. When the create request carries a
 * PreferencesHint with a preference store, the figure takes its fill and line colours from the
 * note appearance preferences. Otherwise it keeps NoteFigure's own colours. No minimum size is
 * given.
 */
package com.ibm.rdm.ba.ui.diagram.elementproperties;

import com.ibm.rdm.ba.infra.ui.figures.NoteFigure;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.l10n.DiagramColorRegistry;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.RGB;

public class NoteElementProperties extends AbstractElementProperties {

	/**
	 * Pixel sizes are converted once, at class load, into HiMetric logical units.
	 */
	private static final int LP100 = HiMetricMapMode.INSTANCE.DPtoLP(100);
	private static final int LP56 = HiMetricMapMode.INSTANCE.DPtoLP(56);
	private static final int LP14 = HiMetricMapMode.INSTANCE.DPtoLP(14);
	private static final int LP5 = HiMetricMapMode.INSTANCE.DPtoLP(5);
	
	public NoteElementProperties(){
		
	}
	
	@Override
	protected void createFeedbackFigure(String hint, CreateRequest request) {
		// Insets run top, left, bottom, right, so the right side gets 14 pixels and the other
		// sides get 5.
		Insets innerInsets = new Insets(LP5,LP5,LP5,LP14);
		Dimension size = getFeedbackSize(hint, request);
		NoteFigure noteFigure = new NoteFigure(size.width, size.height, innerInsets){
			public void paint(Graphics g){
				// The old alpha is restored after painting so that figures drawn later with the
				// same Graphics are not left translucent.
				int oldAlpha = g.getAlpha();
				g.setAlpha(IElementProperties.FEEDBACK_ALPHA);
				super.paint(g);
				g.setAlpha(oldAlpha);	
			}
		};
		noteFigure.setSize(size);
		
		lastShape = noteFigure;
		
		// The hint is optional extended data; without it, or without a store, the colour steps are
		// skipped.
		PreferencesHint extendedHint = (PreferencesHint)request.getExtendedData().get(PreferencesHint.class);
		if(extendedHint != null){
			IPreferenceStore ps = (IPreferenceStore)extendedHint.getPreferenceStore();
			
			if(ps != null){
				RGB fillRGB = PreferenceConverter.getColor(ps, "Appearance.noteFillColor");
				noteFigure.setBackgroundColor(DiagramColorRegistry.getInstance().getColor(fillRGB));
				RGB lineRGB = PreferenceConverter.getColor(ps, "Appearance.noteLineColor");
				noteFigure.setForegroundColor(DiagramColorRegistry.getInstance().getColor(lineRGB));
			}
		}
	}

	protected Dimension getFeedbackSize(String hint, CreateRequest request) {
		return new Dimension(LP100, LP56);
	}

	public Dimension getMinimumSize() {
		return null;
	}
	
	@Override
	public Dimension getIntersectionSize(String hint, CreateRequest request) {
		
		return getFeedbackSize(hint, request);
	}

}
