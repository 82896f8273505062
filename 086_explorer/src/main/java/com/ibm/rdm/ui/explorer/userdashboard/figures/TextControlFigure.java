/*
 * Places a native SWT Text widget over this figure's area and keeps it there by moving the widget
 * whenever the figure moves, an ancestor moves or a layout finishes. Pressing Enter passes the
 * typed text and the repository to SearchUtil. When the figure leaves the tree the widget is
 * disposed and its text kept, and when it returns a new widget is built with that text; dispose
 * removes the listeners and the widget for good.
 */
package com.ibm.rdm.ui.explorer.userdashboard.figures;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.utils.SearchUtil;

import org.eclipse.draw2d.AncestorListener;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LayoutListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TextControlFigure extends Figure {
	private Text text;
	private Repository repo;
	private Composite parent;
	/**
	 * Holds the typed text while no widget exists; starts empty.
	 */
	private String storedValue;
	

	private KeyListener keyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			// the Enter key starts the search
			if (e.character == '\r') {
				performSearch();
			}
		}
	};
	private AncestorListener ancestorListener;
	private FigureListener figureListener;
	private LayoutListener layoutListener;

	
	public TextControlFigure(Composite composite, Repository repo) {
		storedValue = new String();
		parent = composite;
		this.repo = repo;
		text = createText(composite);
		ancestorListener = new AncestorListener.Stub() {
			public void ancestorMoved(IFigure ancestor) {
				relocateText();
			}

			public void ancestorRemoved(IFigure ancestor) {
				if (!text.isDisposed()){
					storedValue = text.getText();
					parent.getParent().setFocus();
					text.dispose();
					text = null;
				}

			}

			public void ancestorAdded(IFigure ancestor) {
				// A null widget means a removal happened earlier, so a new one is built on the
				// same composite with the saved text.
				if (text == null){
					text = createText(parent);
					text.setText(storedValue);
					text.setFocus();
				}
			};
		};
		addAncestorListener(ancestorListener);
		
		figureListener = new FigureListener() {
			public void figureMoved(IFigure source) {
				relocateText();
			}
		};
		addFigureListener(figureListener);

		layoutListener = new LayoutListener.Stub() {
			@Override
			public void postLayout(IFigure container) {
				relocateText();
			}
		};
		addLayoutListener(layoutListener);
	}

	protected Text createText(Composite composite) {
		Text text = new Text(composite, SWT.NONE);
		text.addKeyListener(keyListener);
		return text;
	}

	protected void performSearch() {
		SearchUtil.performSearchFromWorkbench(repo, text.getText());
	}

	public void dispose() {
		removeAncestorListener(ancestorListener);
		removeLayoutListener(layoutListener);
		removeFigureListener(figureListener);
		if (text != null){
			text.dispose();
		}
	}

	private void relocateText() {
		Rectangle rect = getBounds().getCopy();
		// Converts figure coordinates to those of the viewer's control, where the widget is
		// positioned.
		translateToAbsolute(rect);
		text.setBounds(rect.x, rect.y, rect.width, rect.height);
	}

	@Override
	public Dimension getPreferredSize(int width, int height) {
		if (!text.isDisposed()) {
			// Height comes from the widget's own size computation; width is returned as the hint
			// given.
			int controlHeight = text.computeSize(width, height).y;
			return new Dimension(width, controlHeight);
		}
		return super.getPreferredSize(width, height);
	}
}
