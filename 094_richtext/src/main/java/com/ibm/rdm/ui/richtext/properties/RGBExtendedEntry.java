/*
 * Text entry for the background color of selected table cells, with a hyperlink that opens a color
 * chooser page. Typed text is parsed as red, green and blue numbers, and chooser picks arrive as
 * SWT RGB values; both become an RGBColor and then a NonAppendingEditCommand with one
 * SetCellBackgroundColor edit per selected cell. lastColor holds the latest color, feeds the
 * chooser's style provider and is saved to the color preferences on release. A part listener
 * disposes the color group once the owning editor closes.
 */
package com.ibm.rdm.ui.richtext.properties;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.ui.forms.CellEditorEntry;
import com.ibm.rdm.ui.forms.Node;
import com.ibm.rdm.ui.forms.Page;
import com.ibm.rdm.ui.forms.PageBook;
import com.ibm.rdm.ui.forms.PropertiesCompoundCommand;
import com.ibm.rdm.ui.forms.TextCellEditorEntry;
import com.ibm.rdm.ui.forms.figures.EntryFigure;
import com.ibm.rdm.ui.forms.figures.GroupFigure;
import com.ibm.rdm.ui.forms.figures.HyperlinkValue;
import com.ibm.rdm.ui.gef.actions.PartListener2Stub;
import com.ibm.rdm.ui.gef.actions.StyleListener;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.actions.StyleValue;
import com.ibm.rdm.ui.gef.properties.forms.ColorGroup;
import com.ibm.rdm.ui.gef.properties.forms.ColorPreferences;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.SetCellBackgroundColor;
import com.ibm.rdm.ui.richtext.editparts.TableDataPart;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.KeyEvent;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;

public class RGBExtendedEntry extends TextCellEditorEntry {
	
	/**
	 * Three digit runs separated by commas with optional whitespace, such as "12, 200,3"; the 0 to
	 * 255 range is checked later in parseValue.
	 */
	private static final String MATCH_RGB = "[0-9]+\\s*\\,\\s*[0-9]+\\s*\\,\\s*[0-9]+"; //$NON-NLS-1$

	private static final String MATCH_0_TO_999 = "[0-9]+"; //$NON-NLS-1$

	private ColorGroup colorGroup;

	private HyperlinkValue hyperlink;

	private Page page;

	private EAttribute styleAttribute;

	private String styleID;

	/**
	 * The last style value that was "committed" as part of a style change.
	 */
	private Object lastColor;

	private StyleProvider styleProvider;
	
	public RGBExtendedEntry( IAdaptable context, String name, String styleID, EAttribute styleAttribute) {
		super(name);
		this.styleID = styleID;
		this.styleAttribute = styleAttribute;
		page = new Page(Messages.RGBExtendedEntry_ColorChooser);
		page.add(colorGroup = new PropertyColorGroup(styleID));
		styleProvider = new RichtextStyleProvider();
		// we change the page when we get an edit part so if the editor goes
		// away and we still have the page, get rid of it,
		final IEditorPart editor = context.getAdapter(IEditorPart.class);
		// The context must adapt to an IEditorPart, whose site's workbench page receives the close
		// listener.
		final IWorkbenchPage workbenchPage = editor.getSite().getPage();
		workbenchPage.addPartListener(
				new PartListener2Stub(){

					public void partClosed(IWorkbenchPartReference partRef) {
						// Only the editor captured here matters; the listener unregisters itself
						// before disposing the color group.
						if (partRef.getPart(false) != editor) {
							return;
						}
						workbenchPage.removePartListener(this);
						if (getColorGroup() != null) {
							getColorGroup().dispose();
						}
					}});

	}

	/**
	 * @see com.ibm.rdm.ui.forms.CellEditorEntry#createCommand(java.lang.Object)
	 */
	protected Command createCommand( Object argValue) {
		// Typed strings that fail to parse become null, and lastColor is updated even then; value
		// must end as an RGBColor or null for the cast below.
		Object value = argValue;
		if (value instanceof RGB) {
			RGB rgb = (RGB) value;
			value = new RGBColor(rgb.red, rgb.green, rgb.blue);
		} else if (value instanceof String) {
			value = parseValue((String)value);
		} 
		lastColor = value;
		return constructCommand((RGBColor)value);
	}

	protected Command createCommand(String text) {
		return null;
	}

	/**
	 * @see com.ibm.rdm.ui.forms.Node#createPresentation()
	 */
	protected IFigure createPresentation() {
		setContent(createContent());
		hyperlink = new HyperlinkValue(isReadOnly());
		hyperlink.addActionListener(new ActionListener() {
			public void actionPerformed( ActionEvent event ) {
				navigateLink();
			}

		});
		// Content fills the center of a BorderLayout with the link at its right edge, wrapped in
		// an EntryFigure labelled with the entry name.
		GroupFigure groupFigure = new GroupFigure();
		groupFigure.setLayoutManager(new BorderLayout());
		groupFigure.add(getContent(), BorderLayout.CENTER);
		groupFigure.add(hyperlink, BorderLayout.RIGHT);
		return new EntryFigure(getName(), groupFigure);
	}
	
	protected ColorGroup getColorGroup() {
		return colorGroup;
	}
	
	protected void handleKeyEvent( KeyEvent ke ) {
		// Right arrow opens the color chooser instead of reaching the inherited key handling.
		switch (ke.keycode) {
		case SWT.ARROW_RIGHT:
			navigateLink();
			break;
		default:
			super.handleKeyEvent(ke);
		}
		
	}
	
	/**
	 * @see com.ibm.rdm.ui.forms.Entry#navigateLink()
	 */
	protected void navigateLink() {
		// The style provider is attached before the page is pushed, so the color group reads
		// lastColor and builds its commands through this entry.
		if (isReadOnly())
			return;
		bringDown();
		doSelect();
		colorGroup.setStyleProvider(styleProvider);
		PageBook pagebook = getAdapter(PageBook.class);
		pagebook.pushPage(page);
	}

	/**
	 * @see com.ibm.rdm.ui.forms.CellEditorEntry#parseValue(String)
	 */
	protected Object parseValue( String text ) {
		// Example: "  255,0 , 10 " is trimmed, matches and yields RGBColor(255, 0, 10); "256,0,0"
		// matches but fails the range check, is logged and returns null; text that does not match
		// returns null without logging.
		text = text.trim();
		if (text.matches(MATCH_RGB)) {
			try {
			String[] c = text.split(RDMConstants.COMMA);
			int r = Integer.parseInt(c[0].trim());
			int g = Integer.parseInt(c[1].trim());
			int b = Integer.parseInt(c[2].trim());
			if (r > 255 || r < 0 || g > 255 || g < 0 || b > 255 || b < 0) {
				throw new IllegalArgumentException(Messages.RGBExtendedEntry_IllegalRGBValue );
			}
			return new RGBColor(r, g, b);
			}catch (NumberFormatException ex){
			    RDMPlatform.log("com.ibm.rdm.ui.richtext", ex); //$NON-NLS-1$
	            updatePresentation();
	            return null;
			}
			catch (IllegalArgumentException exception){
			    RDMPlatform.log("com.ibm.rdm.ui.richtext", exception); //$NON-NLS-1$
			    return null;
			}
		} 
		return null;
	}

	/**
	 * saves the last committed color to the color preferences
	 * 
	 * @see com.ibm.rdm.ui.forms.TextCellEditorEntry#release()
	 */
	protected void release() {
		// lastColor is cleared before the inherited release so the same color is not saved twice.
		if (lastColor instanceof RGBColor) {
			RGBColor rgbColor =	(RGBColor)lastColor;
			RGB rgb = new RGB(rgbColor.red, rgbColor.green, rgbColor.blue);
			ColorPreferences.saveRGB(rgb);
		}
		lastColor = null;
		super.release();
	}

	/**
	 * For example RGBColor(255, 0, 10) becomes "255, 0, 10".
	 */
	private String rgbColorToString( RGBColor color ) {
		if (color == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(color.red);
		buffer.append(", "); //$NON-NLS-1$
		buffer.append(color.green);
		buffer.append(", "); //$NON-NLS-1$
		buffer.append(color.blue);
		return buffer.toString();
	}
	/**
	 * @see com.ibm.rdm.ui.forms.Node#updatePresentation()
	 */
	protected void updatePresentation() {
		// Shows only the first selected cell's background; an attribute that eIsSet reports unset
		// shows as an empty string.
		TableDataPart cell = getFirstTableData();
		if (cell == null) {
			return;
		}
		if (cell.getModel().eIsSet(RichtextPackage.Literals.TABLE_DATA__BACKGROUND_COLOR)) {
			RGBColor rgb = cell.getModel().getBackgroundColor();
			String value = this.rgbColorToString(rgb); 
			getContent().setValue(value);
		} else {
			getContent().setValue(""); //$NON-NLS-1$
		}
	}

	protected class PropertyColorGroup extends ColorGroup {

		protected PropertyColorGroup( String styleID) {
			super(styleID);
		}

		/**
		 * @see com.ibm.rdm.ui.forms.Node#cancel()
		 */
		public void cancel() {
			throw new UnsupportedOperationException();
		}

		/**
		 * @see com.ibm.rdm.ui.forms.Node#commit()
		 */
		public void commit() {
			throw new UnsupportedOperationException();
		}

		@Override
		protected boolean calculateVisibility() {
			if (super.calculateVisibility()
					&& getFirstTableData() != null
				    && getLastTableData() != null) {
				return true;
			}
			return false;
		}

		public void applyValue( RGB value ) {
			// updateCommand is inherited; a resulting command joins the sheet's shared
			// PropertiesCompoundCommand instead of executing, and the text is then refreshed from
			// the first cell.
			RGBExtendedEntry.this.updateCommand(value);
			if (RGBExtendedEntry.this.getCommand() != null) {
				PropertiesCompoundCommand compound = getAdapter(PropertiesCompoundCommand.class);
				compound.add(RGBExtendedEntry.this.getCommand());

			}
			updatePresentation();
		}

	}

	/**
	 * 
	 * the style provider is the interface that the color group shares its information
	 * with in order to store information.  It is used to provide undo/redo history as
	 * well as to save style information with color values
	 * 
	 *
	 */
	protected class RichtextStyleProvider implements StyleProvider {

		public void addStyleListener( StyleListener listener ) {
			// objects don't change so there is no need for listeners
		}

		
		public CommandStack getCommandStack() {
			return RGBExtendedEntry.this.getAdapter(CommandStack.class);
		}
		
		public Command getSetStyleCommand( String styleID, Object value ) {
			return constructCommand((RGBColor)value);
		}

		public StyleValue getStyle( String styleID ) {
			return new StyleValue(lastColor);
		}

		public void removeStyleListener( StyleListener listener ) {
			// objects don't change so there is no need for listeners
		}

		/**
		 * Unlike applyValue, this executes at once on the adapted CommandStack.
		 */
		public void setStyle( String styleID, Object value ) {
			Command cmd = constructCommand((RGBColor)value);
			getCommandStack().execute(cmd);
		}

	}
	// create a command that sets the background color of all the selected table cells
	private Command constructCommand( RGBColor rgb ) {
		// Both selection ends must resolve to table data parts, since the single-cell branch
		// dereferences firstCell.
		TableDataPart firstCell = getFirstTableData();
		TableDataPart lastCell = getLastTableData();

		NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.RGBExtendedEntry_SetTableCellBackgroundColor);
		// The same part at both ends means one cell, skipping the TableUtil.getCellsBetween walk;
		// both branches take the current selection as undo range.
		if (firstCell == lastCell) {
			SetCellBackgroundColor edit = new SetCellBackgroundColor(firstCell.getModel(), rgb);
			cmd.appendEdit(edit);
			cmd.setUndoRange(getSelectionRange());
			return cmd;
		}
		List<TableData> tableDatas = getSelectedTableData();
		for (TableData cell: tableDatas) {
			SetCellBackgroundColor edit = new SetCellBackgroundColor(cell, rgb);
			cmd.appendEdit(edit);
		}
		cmd.setUndoRange(getSelectionRange());
		return cmd;

	}
	protected TableDataPart getFirstTableData() {
		SelectionRange range = getSelectionRange();
		if (range != null) {
			return TableUtil.getTableDataPart(range.begin.part);
		} 
		return null;
	}
	protected TableDataPart getLastTableData() {
		SelectionRange range = getSelectionRange();
		if (range != null) {
			return TableUtil.getTableDataPart(range.end.part);
		} 
		return null;
	}
	/**
	 * Maps the parts from TableUtil.getCellsBetween to their TableData models, in the order
	 * returned.
	 */
	protected List<TableData> getSelectedTableData() {
		TableDataPart firstTableDataPart = getFirstTableData();
		TableDataPart lastTableDataPart = getLastTableData();
		List<TableDataPart> selectedCells = TableUtil.getCellsBetween(firstTableDataPart, lastTableDataPart);
		List<TableData> tableDataCells  = new LinkedList<TableData>();
		for(TableDataPart cell : selectedCells){
			tableDataCells.add(cell.getModel());
		}
		return tableDataCells;
	}
	protected SelectionRange getSelectionRange() {
		IStructuredSelection selection = getSelection();
		Object selectedElement = selection.getFirstElement();
		if (selectedElement instanceof SelectionRange) {
			return (SelectionRange) selectedElement;
		} 
		return null;
	}
}
