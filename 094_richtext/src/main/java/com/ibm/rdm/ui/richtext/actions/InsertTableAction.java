/*
 * Shows a drop-down popup under a toolbar item where the user picks a table size on a grid of
 * cells, then inserts a table of that size at the caret. runWithEvent opens the popup; the inner
 * GridFigure tracks the pointer to resize its grid, rescale its cells and update the shared label.
 * A mouse release schedules doInsertTable, which hides the popup and executes one undoable
 * InsertBlock command at the start of the selection. The popup shell and four derived colors are
 * fields shared by painting and dispose.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.impl.TableImpl;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.InsertBlock;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;

import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.UpdateListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Pattern;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IWorkbenchPart;

public class InsertTableAction extends SelectionRangeAction {
	
	/**
	 * The current popup; showPopup replaces it and dispose releases it.
	 */
	Shell shell;
	/**
	 * Derived colors created once in the constructor; this action owns them, so dispose must
	 * release them.
	 */
	Color mixColors;
	Color grad1Color1;
	Color grad1Color2;
	Color grad2Color;

	/**
	 * Applies the icon, id and label to any given action, so another action can share this
	 * appearance.
	 */
	static final void init(IAction action){
		action.setImageDescriptor( RichTextActionIds.ICON_INSERT_TABLE);
		action.setId( "com.ibm.rdm.richtext.add.table");
		action.setText( Messages.InsertTableAction_InsertTable);
	}

	public InsertTableAction(IAdaptable part) {
		super((IWorkbenchPart) part);
		init(this);
		
	    mixColors = FigureUtilities.mixColors(ColorConstants.button, ColorConstants.buttonDarkest, 0.95);
	    grad1Color1 = FigureUtilities.mixColors(ColorConstants.menuBackgroundSelected, ColorConstants.listBackground, 0.75);
	    grad1Color2 = FigureUtilities.mixColors(ColorConstants.menuBackgroundSelected, ColorConstants.listBackground, 0.9);
	    grad2Color = FigureUtilities.mixColors(ColorConstants.menuBackgroundSelected, ColorConstants.listForeground, 0.8);
	}

	/**
	 * Releases the popup and each color, skipping any that is null.
	 */
	public void dispose() {
		super.dispose();
		if (shell != null) {
			shell.dispose();
		}
		if (mixColors != null)
			mixColors.dispose();
		
		if (grad1Color1 != null)
			grad1Color1.dispose();
		
		if (grad1Color2 != null)
			grad1Color2.dispose();
		if (grad2Color != null)
			grad2Color.dispose();

	}

	/**
	 * Enabled only for a caret (an empty range), because the table is inserted at a single
	 * location.
	 */
	protected boolean calculateEnabled()
	{
		if (getSelectionRange() != null && getSelectionRange().isEmpty())
			return true;
		else
			return false;
		
	}


	/**
	 * Hides the popup rather than disposing it, then inserts at the begin location of the
	 * selection, which is also recorded as the undo range.
	 */
	protected void doInsertTable(Dimension size) {
		shell.setVisible(false);
		NonAppendingEditCommand command = new NonAppendingEditCommand(Messages.InsertTableAction_InsertTable);
		TextLocation location = getSelectionRange().begin;
		ModelLocation where = new ModelLocation((FlowType) location.part.getModel(), location.offset);
		command.appendEdit(new InsertBlock(where, TableImpl.create(size.width, size.height)));
		command.setUndoRange(getSelectionRange());
		getCommandStack().execute(command);
	}


	/**
	 * Requires the event to come from a ToolItem, because the widget is cast to one to place the
	 * popup.
	 */
	public void runWithEvent(Event event) {
		showPopup((ToolItem) event.widget);
	}

	/**
	 * Places the popup at the lower-left corner of the tool item, converted from toolbar to
	 * display coordinates.
	 */
	void showPopup(ToolItem item) {
		Shell context = item.getParent().getShell();
		ToolBar toolbar = item.getParent();
		int relX = item.getBounds().x;
		int relY = item.getBounds().y + item.getBounds().height;
		showPopup(context, toolbar.toDisplay(relX, relY));
	}

	Shell showPopup(Shell context, Point where) {
		// Disposing any earlier popup keeps at most one open per action.
		if (shell != null) {
			shell.dispose();
		}
		// style bits for a trimless tool popup
		shell = new Shell(context, 278540);
		shell.setLayout(new FillLayout());
		FigureCanvas canvas = new FigureCanvas(shell, 537920256);
		canvas.setScrollBarVisibility(FigureCanvas.NEVER);
		canvas.setBackground(mixColors);
		
		// Repacking on every validation lets the shell follow the grid's preferred size as the
		// pointer moves.
		canvas.getLightweightSystem().getUpdateManager().addUpdateListener(new UpdateListener() {
			public void notifyPainting(Rectangle damage, Map dirtyRegions) {}
			public void notifyValidating() {
				shell.pack();
			}
		});
		
	    Figure contents = new Figure();
	    contents.setLayoutManager(new ToolbarLayout());
	    contents.setBorder(new CompoundBorder(new LineBorder(), new MarginBorder(1)));

	    // The same label sits above the grid and is rewritten by GridFigure with the chosen
	    // dimensions.
	    Label label = new Label(Messages.InsertTableAction_CancelAction);
	    Clickable cancel = new Clickable(label);
	    cancel.setRequestFocusEnabled(false);
	    cancel.setFocusTraversable(false);
		contents.add(cancel);
		contents.add(new GridFigure(label));
		
		canvas.setContents(contents);
		
		// close the popup when it loses focus
		Listener listener = new Listener() {
			// Deactivation closes the popup; on Close the Deactivate listener is removed so the
			// close does not run it again, and a disposed shell is ignored.
			public void handleEvent(Event event) {
				if (shell.isDisposed())
					return;
				switch(event.type) {
					case SWT.Close:
						shell.removeListener(SWT.Deactivate, this);
						break;
					case SWT.Deactivate:
						shell.close();
						break;
					default:
						break;
				}
			}
		};
		shell.addListener(SWT.Deactivate, listener);
		shell.addListener(SWT.Close, listener);
		
		// Packing before setting the location and opening sizes the shell from the grid's
		// preferred size.
		shell.pack();
		shell.setLocation(where);
		shell.open();
		return shell;
	}
	
	/**
	 * Grid preview whose gridDimension holds the chosen columns (width) and rows (height),
	 * starting at 3 by 3, with cell sizes that change with the pointer.
	 */
	class GridFigure extends Figure {

		/**
		 * Cell height is kept between H_MIN and H_MAX and falls linearly over DELTA_Y pixels of
		 * pointer travel below Y_MIN.
		 */
		private final static int H_MAX = 24;
		private final static int H_MIN = 16;
		private final static int DELTA_H = H_MAX - H_MIN;
		private final static int Y_MIN = 96;
		private final static int DELTA_Y = 288;

		float cellWidth;
		float cellHeight;
		Dimension gridDimension;
		Label label;
		
		GridFigure(Label label) {
			cellHeight = H_MAX;
	    	cellWidth = 30;
			this.gridDimension = new Dimension(3, 3);
			this.label = label;
			
		    addMouseMotionListener(new MouseMotionListener.Stub() {
				public void mouseMoved(MouseEvent me) {
					sizeGridTo(me.getLocation());
				}
				public void mouseDragged(MouseEvent me) {
					mouseMoved(me);
				}
			});
			// The press is consumed; on release the insert is posted with asyncExec so it runs
			// after the current mouse event has been handled.
			addMouseListener(new MouseListener.Stub() {
				public void mousePressed(MouseEvent me) {
					me.consume();
				}
				public void mouseReleased(MouseEvent me) {
					Display.getCurrent().asyncExec(new Runnable() {
						public void run() {
							doInsertTable(gridDimension);
						}
					});
				}
			});

			
		}

		/**
		 * One spare row and column are shown beyond the selection, at least 4 by 4; with 3 by 3
		 * chosen and 30 by 24 cells that gives 120 by 96.
		 */
		public Dimension getPreferredSize(int wHint, int hHint) {
			int w = Math.max(4, gridDimension.width + 1);
			int h = Math.max(4, gridDimension.height + 1);

			return new Dimension((int) (cellWidth * w), (int) (cellHeight * h));
		}
		
		/**
		 * Each cell is drawn as an outer rounded rectangle and an inner one inset by a pixel;
		 * chosen cells use the selection color outside and gradient1 inside, the others gradient2
		 * outside and the button color inside. Both patterns are created per paint and disposed at
		 * its end.
		 */
		protected void paintFigure(Graphics g) {
			Insets crop = new Insets(1,1,2,2);

			g.translate(getClientArea().getLocation());
			final Pattern gradient1 = new Pattern(null, 0, 0, cellWidth, cellHeight, 
					grad1Color1, grad1Color2);
			final Pattern gradient2 = new Pattern(null, 0, 0, cellWidth, cellHeight, 
					grad2Color, 160 , grad2Color, 160);
			g.setBackgroundColor(ColorConstants.menuBackgroundSelected);
			int rowCount = Math.max(4, gridDimension.height + 1);
			int colCount = Math.max(4, gridDimension.width + 1);
			
			g.setAntialias( SWT.ON );
			
			for (int row = 0; row < rowCount; row++) {
				for (int col = 0; col < colCount; col++) {
					int left = (int) (col * cellWidth);
					int right = (int) ((col + 1) * cellWidth);
					int top = (int) (row * cellHeight);
					int bottom = (int) ((row + 1) * cellHeight);
					// Cropping leaves a small gap between neighbouring cells.
					Rectangle r = new Rectangle(0, 0, right - left, bottom - top).crop(crop);
					// Translating to the cell origin and back after drawing lets each cell be
					// drawn at 0,0.
					g.translate(left, top);
					boolean filled = col < gridDimension.width && row < gridDimension.height;
					if (filled) {
						g.setBackgroundColor(ColorConstants.menuBackgroundSelected);
					} else {
						g.setBackgroundPattern(gradient2);
					}
					g.fillRoundRectangle(r, 4, 4);
					if (filled) {
						g.setBackgroundPattern(gradient1);
					} else {
						g.setBackgroundColor( ColorConstants.button);
					}
					g.fillRoundRectangle(r.translate(1,1).resize(-2,-2), 4, 4);
					g.translate(-left, -top);
				}
			}
			gradient1.dispose();
			gradient2.dispose();
		}
		
		void sizeGridTo(final org.eclipse.draw2d.geometry.Point p) {
			// Converts the pointer to figure-relative coordinates before sizing.
			p.translate(getLocation().negate());
			// cells shrink as the pointer moves further right / down
			float rawWidth = 34f - (((float) p.x) / 30f);
			
			// For example, p.x of 300 gives rawWidth 24, so cellWidth 24 and width ceil(12.5) =
			// 13; p.y of 96 gives rawHeight 24, so height ceil(96/24) = 4.
			float rawHeight = (H_MIN + DELTA_H) - ((float) (p.y - Y_MIN) * (float) DELTA_H / (float) DELTA_Y);
			
			cellWidth = Math.min(30f, Math.max(20f, rawWidth));
			cellHeight = Math.min(Math.max(rawHeight, H_MIN), H_MAX);
			gridDimension.width = Math.max(1, (int) Math.ceil(p.x / cellWidth));
			gridDimension.height = Math.max(1, (int) Math.ceil(p.y / cellHeight));
			
			// Only when the raw size was not clamped is the cell size recomputed from the count,
			// so 13 columns give 1020/43, about 23.7, and 4 rows give 960/40 = 24.
			if (rawWidth == cellWidth)
				cellWidth = 1020f / (30 + gridDimension.width);
			
			if (rawHeight == cellHeight)
				cellHeight = 960f / (36f + gridDimension.height);
			// The label receives rows first, then columns.
			label.setText(NLS.bind(Messages.InsertTableAction_TableDimensions, gridDimension.height, gridDimension.width));
			repaint();
			// Revalidating triggers the canvas update listener, which repacks the shell to the new
			// size.
			revalidate();
		}
	}

}
