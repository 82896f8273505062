package com.ibm.rdm.ui.richtext.editparts;

import com.ibm.rdm.draw2d.text.InlineFlow;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.figures.ExFlowPage;
import com.ibm.rdm.ui.richtext.Messages;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.SWT;

/**
 * Hyperlink edit part; a Ctrl+click opens the href, and the figure's tooltip shows the href
 * followed by a footer.
 */
public class AnchorEditPart extends
		InlineContainerPart<com.ibm.rdm.richtext.model.Anchor> {

	/**
	 * A reference to the {@link Messages#AnchorEditPart_Ctrl_Click} string for
	 * easy access.
	 * 
	 */
	public static final String TOOLTIP_FOOTER = Messages.AnchorEditPart_Ctrl_Click;

	public AnchorEditPart(EObject model) {
		super(model);
	}

	@Override
	protected IFigure createFigure() {
		return createFigure(true);
	}

	/**
	 * Creates a figure for this edit part. Allows option to prevent mouse
	 * listener from being added to the figure.
	 * 
	 * @param addMouseListener whether to add the ctrl-click mouse listener
	 * @return created figure.
	 */
	protected IFigure createFigure(boolean addMouseListener) {
		IFigure fig = createFig();
		if (addMouseListener) {
			fig.addMouseListener(new MouseListener.Stub(){
				public void mousePressed(MouseEvent me) {
					// A Ctrl+button-1 press is consumed so that it does not start a selection or
					// drag; the open happens on release.
					if (me.button == 1 && me.getState() == SWT.CONTROL)
						me.consume();
				}
				
				public void mouseReleased(MouseEvent me) {
					// The state on release still includes BUTTON1; the test needs exactly Ctrl
					// plus button 1, with no other modifiers.
					if (me.getState() == (SWT.CONTROL | SWT.BUTTON1)) {
						performOpen();
						me.consume();
					}
				}
			});
		}
		return fig;
	}

	protected static IFigure createFig() {
		final InlineFlow flow = new InlineFlow();
		flow.setForegroundColor(ColorConstants.blue);
		ExFlowPage tooltip = new ExFlowPage();
		tooltip.setBorder(new MarginBorder(1, 2, 1, 2));
		flow.setToolTip(tooltip);
		flow.addMouseMotionListener(new MouseMotionListener.Stub() {
			// This flag tracks whether this figure has set the hand cursor, so the cursor is reset
			// only when this figure changed it.
			boolean showingLink = false;

			private void hideLink() {
				if (showingLink) {
					// We have to use null and not Cursors.ARROW because null is
					// a sentinel value that tells SWT to use globals cursor,
					// otherwise child widgets might have a different cursor.
					flow.setCursor(null);
					showingLink = false;
				}
			}

			public void mouseEntered(MouseEvent me) {
				mouseMoved(me);
			}

			public void mouseExited(MouseEvent me) {
				hideLink();
			}

			public void mouseMoved(MouseEvent me) {
				// The hand cursor appears only while Ctrl alone is held over the figure.
				if (me.getState() == SWT.CONTROL && flow.containsPoint(me.getLocation()))
					showLink();
				else
					hideLink();
			}

			private void showLink() {
				showingLink = true;
				flow.setCursor(Cursors.HAND);
			}
		});
		return flow;
	}

	@Override
	protected String getDebugText() {
		return "a"; //$NON-NLS-1$
	}

	protected void performOpen() {
		// The wait cursor is set while the editor opens; null afterwards goes back to the default
		// cursor.
		getViewer().setCursor(Cursors.WAIT);
		URI normalize = getModel().eResource()
				.getResourceSet().getURIConverter().normalize(getModel().getHref());
		EditorInputHelper.openEditor(normalize);
		getViewer().setCursor(null);
	}

	public final static void refreshVisuals(IFigure figure, Anchor model) {
		// The tooltip text is updated only when it is the ExFlowPage that createFig made.
		if (figure.getToolTip() != null && figure.getToolTip() instanceof ExFlowPage) {
			((ExFlowPage)figure.getToolTip()).setText(model.getHref()+TOOLTIP_FOOTER);
		}
	}
	
	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		refreshVisuals(getFigure(), getModel());
	}

}
