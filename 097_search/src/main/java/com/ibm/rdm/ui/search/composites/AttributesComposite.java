/*
 * Abstract base for panels that pair check buttons with input controls by position: a subclass
 * adds a button and its control to buttonList and controlList at the same index. It also registers
 * this composite as the button's selection listener. widgetSelected then uses that shared index to
 * enable, clear or focus the matching control. Each control, whether a Text or a Combo, is wrapped
 * in an AttributeControl so this logic treats both the same way.
 */
package com.ibm.rdm.ui.search.composites;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public abstract class AttributesComposite extends Composite implements SelectionListener {
	/**
	 * Abstraction for all controls which query parameters are build from.
	 */
	protected interface AttributeControl {
		/**
		 * clears the controls value
		 */
		public void clear();
		/**
		 * @param enabled
		 */
		public void setEnabled(boolean enabled);
		/**
		 * @return value of the controls text
		 */
		public String getText();
		/**
		 * sets input focus to control
		 */
		public void setFocus();
	}

	/**
	 * Parallel to controlList: the button at index i governs the control at index i, so both lists
	 * must always be added to together and in the same order.
	 */
	protected List<Button> buttonList;
	protected List<AttributeControl> controlList;

	/**
	 * Adapts a single Text widget to AttributeControl; clear() empties it by setting an empty
	 * string.
	 */
	protected static class TextAttributeControl implements AttributeControl {
		private Text text;

		TextAttributeControl(Text text) {
			this.text = text;
		}
		public void clear() {
			text.setText("");
		}
		public void setEnabled(boolean enabled) {
			text.setEnabled(enabled);
		}
		public String getText() {
			return text.getText();
		}
		public void setFocus() {
			text.setFocus();
		}
	}

	/**
	 * Adapts a Combo to AttributeControl; clear() resets only the shown text, not the list of
	 * items.
	 */
	protected static class ComboAttributeControl implements AttributeControl {
		private Combo combo;

		ComboAttributeControl(Combo combo) {
			this.combo = combo;
		}
		public void clear() {
			combo.setText("");
		}
		public void setEnabled(boolean enabled) {
			combo.setEnabled(enabled);
		}
		public String getText() {
			return combo.getText();
		}
		public void setFocus() {
			combo.setFocus();
		}
	}

	protected AttributesComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(new FillLayout());
		setBackground(QueryControlsComposite.CLR_BG);
		buttonList = new ArrayList<Button>();
		controlList = new ArrayList<AttributeControl>();
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/**
	 * Finds the button's index in buttonList; a source that is not in the list gives -1 and is
	 * ignored.
	 */
	public void widgetSelected(SelectionEvent e) {
		int buttonIndex = buttonList.indexOf(e.getSource());
		if (-1 != buttonIndex) {
			boolean selection = buttonList.get(buttonIndex).getSelection();

			// Unchecking first clears the paired control and then disables it, so a deselected
			// attribute keeps no stale value; checking enables it and moves focus to it.
			if (!selection) {
				controlList.get(buttonIndex).clear();
			}
			controlList.get(buttonIndex).setEnabled(selection);
			if (selection) {
				controlList.get(buttonIndex).setFocus();
			}
		}
	}
}
