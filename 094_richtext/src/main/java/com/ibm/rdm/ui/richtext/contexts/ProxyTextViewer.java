package com.ibm.rdm.ui.richtext.contexts;

import com.ibm.rdm.draw2d.text.CaretInfo;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.ui.richtext.Messages;

import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalViewer;

/**
 * A text viewer whose canvas lies over a proxy figure in a parent viewer and is as large as its
 * content, so it never scrolls itself: to bring the caret into view the parent viewer is scrolled
 * instead.
 */
public class ProxyTextViewer extends GraphicalTextViewer {

	private final GraphicalViewer parentViewer;

	private final IFigure proxyFigure;

	public ProxyTextViewer(GraphicalViewer parentViewer, IFigure proxyFigure) {
		this.parentViewer = parentViewer;
		this.proxyFigure = proxyFigure;
	}

	/**
	 * Scrolls the parent viewer so that the caret, at its place inside the proxy figure, is in
	 * view.
	 */
	protected void revealCaret() {
		// Fails fast when the viewer is used before its proxy figure or parent canvas is set up.
		if (proxyFigure == null)
			throw new IllegalStateException(Messages.ProxyTextViewer_Figure_Not_Set);
		if (!(parentViewer.getControl() instanceof FigureCanvas))
			throw new IllegalStateException(Messages.ProxyTextViewer_Control_Not_Created);
		CaretInfo info = getCaretInfo();
		if (info == null)
			return;
		// The caret rectangle is in the parent canvas's coordinates: the proxy's translated
		// bounds, offset by the caret's place within them.
		Rectangle caret = proxyFigure.getBounds().getCopy();
		proxyFigure.translateToAbsolute(caret);
		caret.x += info.getX();
		caret.y += info.getY();
		// The caret is one pixel wide and as tall as its line.
		caret.width = 1;
		caret.height = info.getHeight();
		FigureCanvas canvas = (FigureCanvas) parentViewer.getControl();
		org.eclipse.swt.graphics.Rectangle client = canvas.getClientArea();
		Point view = canvas.getViewport().getViewLocation();
		int y = view.y;
		// Scrolls only as far as needed. A caret 10 pixels above the top moves the view up 10, and
		// one ending 15 pixels below the client area moves it down 15.
		if (caret.y < 0)
			y += caret.y;
		else if (caret.bottom() > client.height)
			y += caret.bottom() - client.height;
		// No scroll happens when the caret is already in view.
		if (y != view.y)
			canvas.scrollToY(y);
	}
}
