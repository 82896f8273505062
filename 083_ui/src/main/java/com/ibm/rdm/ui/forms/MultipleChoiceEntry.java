/*
 * An entry whose content is a MultipleChoiceValue. Selection events from the figure select the
 * entry and replace the command for the choice involved. In non-group mode each choice keeps its
 * own command keyed by that choice; in group mode one command stored under the null key stands for
 * the whole selection. Commands run at once and join the compound command when one is adapted.
 * updatePresentation reads state back through getSelected or getSelectedChoice.
 */
package com.ibm.rdm.ui.forms;

import com.ibm.rdm.ui.forms.figures.ChoiceSelectionListener;
import com.ibm.rdm.ui.forms.figures.LeftEntryFigure;
import com.ibm.rdm.ui.forms.figures.MultipleChoiceValue;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.commands.Command;

public abstract class MultipleChoiceEntry<Choice> extends Entry<MultipleChoiceValue<Choice>> {

	/**
	 * Created on the first update and dropped on release.
	 */
	private Map<Choice, Command> commands;
	/**
	 * When true, the choices form one selection: there is a single command slot, and refresh uses
	 * selectChoice.
	 */
	private final boolean isGroup;


	public MultipleChoiceEntry(String name) {
		this(name, false);
	}
	
	public MultipleChoiceEntry(String name, boolean isGroup) {
		super(name);
		this.isGroup = isGroup;
	}
	
	/**
	 * Subclass must override to provide the command for a changed choice.
	 */
	protected Command createCommand(Choice choice, boolean value) {
		throw new RuntimeException("Subclass must override to provide command"); //$NON-NLS-1$
	}

	/**
	 * The listener routes selection changes into updateCommand and default selections into
	 * handleDefaultSelection.
	 */
	protected final MultipleChoiceValue<Choice> createContent() {
		MultipleChoiceValue<Choice> multipleChoice = createMultipleChoice();
		multipleChoice.addChoiceSelectionListener(new ChoiceSelectionListener<Choice>() {
			public void defaultSelection(Choice choice) {
				handleDefaultSelection(choice);
			}

			public void selectionChanged(Choice choice, boolean selected) {
				handleSelectionChanged(choice, selected);
			}
		});
		return multipleChoice;
	}
	
	protected abstract MultipleChoiceValue<Choice> createMultipleChoice();

	protected IFigure createPresentation() {
		setContent(createContent());
		return new LeftEntryFigure(getName(), getContent());
	}

	/**
	 * Used by updatePresentation in non-group mode; subclasses override it to report each choice's
	 * state.
	 */
	protected boolean getSelected(Choice choice) {
		return false;
	}
	
	/**
	 * Used by updatePresentation in group mode; a null result is passed straight to selectChoice.
	 */
	protected Choice getSelectedChoice() {
		return null;
	}
	
	protected void handleDefaultSelection(Choice choice) {
		// by default do nothing
	}

	protected void handleSelectionChanged(Choice choice, boolean selected) {
		doSelect();
		updateCommand(choice, selected);
	}
	
	protected boolean isGroup() {
		return isGroup;
	}

	protected void release() {
		super.release();
		commands = null;
		
	}
	
	/**
	 * In non-group mode, toggling A and then B keeps two commands, while toggling A again undoes
	 * A's earlier command before executing the new one. In group mode, choosing A and then B
	 * undoes A's command, so only B's command remains.
	 */
	protected void updateCommand(Choice choice, boolean selected) {
		PropertiesCompoundCommand compoundCommand = getAdapter(PropertiesCompoundCommand.class);
		Choice key = isGroup ? null : choice;

		Command command = null;
		if (commands != null) {
			command = commands.remove(key);
		}
		if (command != null) {
			command.undo();
			if (compoundCommand != null) {
				compoundCommand.remove(command);
			}
		}
		command = createCommand(choice, selected);
		// createCommand must return a command here; the default implementation throws.
		command.execute();
		if (compoundCommand != null) {
			compoundCommand.add(command);
		}
		if (commands == null) {
			commands = new HashMap<Choice, Command>();
		}
		commands.put(key, command);
	}

	protected void updatePresentation() {
		// Non-group mode sets each choice's chosen flag; group mode selects a single choice.
		MultipleChoiceValue<Choice> content = (MultipleChoiceValue) getContent();
		if (!isGroup) {
			for (Choice choice : content.getChoices()) {
				content.setChosen(choice, getSelected(choice));
			}
		}
		else {
			content.selectChoice(getSelectedChoice());
		}
	}

}
