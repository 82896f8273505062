/*
 * A property-form group that lets the user pick a color for one style of the current selection and
 * previews each pick live as an undoable command. The recent and enumerated entries report picks
 * through a shared listener, and the picker entry calls applyValue directly. applyValue undoes the
 * previous preview, executes a set-style command obtained from the StyleProvider and refreshes the
 * entries from the resulting style. While previewing, a FreezableState command stack has its dirty
 * state frozen. commit re-executes the last command with the dirty state unfrozen and stores the
 * color in preferences, while cancel undoes it. setStyleProvider must be called before any value
 * is applied, committed or cancelled.
 */
package com.ibm.rdm.ui.gef.properties.forms;

import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.ui.forms.Group;
import com.ibm.rdm.ui.forms.figures.ChoiceSelectionListener;
import com.ibm.rdm.ui.gef.actions.RootColorNode;
import com.ibm.rdm.ui.gef.actions.StyleProvider;
import com.ibm.rdm.ui.gef.actions.StyleValue;
import com.ibm.rdm.ui.gef.editmodel.FreezableState;

import org.eclipse.draw2d.MarginBorder;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.graphics.RGB;

public class ColorGroup extends Group {
	
	private NoColorEntry noColorEntry;
	private ColorPickerEntry colorPicker;
	private EnumColorEntry enumeratedColors1;
	private EnumColorEntry enumeratedColors2;
	private RecentColorEntry recentColors;
	private RGBColorPickerEntry rgbEntry;
	/**
	 * The command last executed as a preview; it is undone before the next preview and cleared by
	 * undoLastCommand and on deactivation.
	 */
	private Command lastCommand;
	private String styleID;
	private StyleProvider styleProvider;
	/**
	 * True when the last applied value was the default (null) selection, so commit does not store
	 * it as a recent color.
	 */
	private boolean wasAutomatic = false;
	private ChoiceSelectionListener choiceSelectionListener;
	
	public ColorGroup(String styleID) {
		this.styleID = styleID;
		
		// Built first because addRecentColors and addEnumeratedColors register it on their
		// entries; only a new selection is applied, but the popup is closed either way.
		choiceSelectionListener = new ChoiceSelectionListener() {
			public void selectionChanged(Object choice, boolean newSelection) {
				if (newSelection) {
					applyValue((RGB)choice);
				}
				deactivatePopupShell();
			}
		};
		
		addRecentColors();
		addEnumeratedColors();
		noColorEntry = new NoColorEntry(styleID);
		NoColorEntrySection noColorEntrySection = new NoColorEntrySection(noColorEntry);
		add(noColorEntrySection);
		this.add(colorPicker = new ColorPickerEntry());

		rgbEntry = new RGBColorPickerEntry();
		add(rgbEntry);
		
		getPresentation().setBorder(new MarginBorder(10, 6, 0, 2));
	}
	
	public void dispose(){
		if(recentColors!=null)
			recentColors.dispose();
		if(enumeratedColors1!=null)
			enumeratedColors1.dispose();
		if(enumeratedColors2!=null)
			enumeratedColors2.dispose();
		if(colorPicker!=null)
			colorPicker.dispose();
	}
	

	private void addEnumeratedColors(){
		enumeratedColors1 = new EnumColorEntry(styleID, null, CommonColorValues.GENERAL_COLORS_1);
		enumeratedColors2 = new EnumColorEntry(styleID, null, CommonColorValues.GENERAL_COLORS_2);
		EnumeratedColorSection enumeratedColorSection= new EnumeratedColorSection(enumeratedColors1);
		enumeratedColorSection.add(enumeratedColors2);
		add(enumeratedColorSection);
		enumeratedColors1.addChoiceSelectionListener(choiceSelectionListener);
		enumeratedColors2.addChoiceSelectionListener(choiceSelectionListener);
	}
	
	private void addRecentColors(){
		recentColors = new RecentColorEntry(styleID, null);
		add(new RecentColorSection(recentColors));
		recentColors.addChoiceSelectionListener(choiceSelectionListener);
	}

	//Deactivates the shell if the direct parent is the RootColorNode
	protected void deactivatePopupShell() {
		Object parent = getParent();
		if(parent instanceof RootColorNode) {
			((RootColorNode)parent).deactivateShell();
		}
	}
	
	/**
	 * Execute a command that corresponds to the selection
	 * 
	 * @param selection Null indicates a default selection, any other non-null value an RGB object.
	 */
	public void applyValue(RGB selection) {
		RGBColor color = null;
		if(selection!=null){
			color = new RGBColor(selection.red, selection.green, selection.blue);
			wasAutomatic=false;
		} else {
			wasAutomatic=true;
		}
		// Undo the previous preview first so a series of picks leaves one command on the stack
		// rather than one per pick.
		if(lastCommand!=null)
			undoLastCommand();
		
		// A null color asks the provider for the default style; if the provider returns no command
		// or one that cannot run, nothing is executed but the entries are still refreshed.
		Command command = styleProvider.getSetStyleCommand(styleID, color);
		if ((command != null) && (command.canExecute())) {
			
			// Freeze the dirty state value so it won't change until we are explicitly done
			if (styleProvider.getCommandStack() instanceof FreezableState) {
				FreezableState stack = (FreezableState) styleProvider.getCommandStack();
				stack.freezeDirtyState();
			}
			
			// Invoke the command, save a reference to enable undoing
			styleProvider.getCommandStack().execute(command);
			lastCommand = command;
		}
		updatePresentation();
	}

	protected boolean calculateVisibility() {
		return true;
	}
	
	protected void doDeactivate() {
		super.doDeactivate();
		
		// Forget the preview so a later applyValue does not undo a command from an earlier
		// session.
		lastCommand = null;
	}

	public void setStyleProvider(StyleProvider style){
		styleProvider = style;
	}
	
	protected void updatePresentation() {
		if (styleProvider == null) {
			return;
		}
		
		updateRecentColors();
		StyleValue value = styleProvider.getStyle(styleID);

		colorPicker.showValue(value);
		enumeratedColors1.showValue(value);
		enumeratedColors2.showValue(value);
		noColorEntry.showValue(value);
		recentColors.showValue(value);
		rgbEntry.showValue(value);
		
	}


	/**
	 * Does nothing unless a preview command was applied.
	 */
	public void commit() {
		
		// Make sure we have a command to execute
		if (lastCommand != null) {
			
			// Unfreeze the dirty state and force the command to execute again
			if (styleProvider.getCommandStack() instanceof FreezableState) {
				// Undoing and then redoing after unfreezing makes the stack see the command run
				// again, so the dirty state now reflects it; with a plain stack the command simply
				// stays executed.
				undoLastCommand();
				FreezableState stack = (FreezableState) styleProvider.getCommandStack();
				stack.unfreezeDirtyState();
				styleProvider.getCommandStack().redo();
			}
			
			//Update Preferences and Recent Colors List
			StyleValue value = styleProvider.getStyle(styleID);
			RGB retValue = getRGBFromStyleValue(value);
			// Default selections are not recorded in preferences or the recent list.
			if(retValue!=null && !wasAutomatic){
				ColorPreferences.saveRGB(retValue);
				updateRecentColors();
			}
		}
	}

	public void updateRecentColors() {
		recentColors.updateColors();
	}

	/**
	 * Converts a style value holding an RGBColor or a packed Integer into an RGB, and returns null
	 * for null or any other type. The Integer keeps red in bits 0-7, green in bits 8-15 and blue
	 * in bits 16-23, so 0x123456 gives red 0x56 (86), green 0x34 (52) and blue 0x12 (18).
	 */
	public static RGB getRGBFromStyleValue(StyleValue value) {
		RGB retValue = null;
		
		if ((value != null) && (value.getValue() instanceof RGBColor)) {
			RGBColor color = (RGBColor) value.getValue();
			retValue = new RGB(color.red, color.green, color.blue);
		} else if ((value != null) && (value.getValue() instanceof Integer)) {
			int i = ((Integer) value.getValue()).intValue();
			retValue = new RGB(i & 0xFF, (i & 0xFF00) >> 8, (i & 0xFF0000) >> 16);
		} else {
			retValue = null;
		}
		
		return retValue;
	}

	public void cancel() {
		// Removes the preview if there is one and lets the dirty state change again.
		undoLastCommand();
		
		// Unfreeze the dirty state value
		if (styleProvider.getCommandStack() instanceof FreezableState) {
			FreezableState stack = (FreezableState) styleProvider.getCommandStack();
			stack.unfreezeDirtyState();
		}
	}
	
	protected void undoLastCommand() {
		if (lastCommand != null) {
			CommandStack stack = styleProvider.getCommandStack();
			// Undo only when the top undo command is this preview, so a command executed in
			// between is left alone; lastCommand is cleared in either case.
			if (stack.canUndo() && stack.getUndoCommand().equals(lastCommand)) {
				stack.undo();
			}
			lastCommand = null;
		}
	}
	
	@Override
	protected <T> T getAdapter(Class<T> key) {
		// Lets callers find this group through the adapter lookup by passing ColorGroup.class as
		// the key.
		if (key == ColorGroup.class) {
			return (T) this;
		}
		
		return super.getAdapter(key);
	}
}
