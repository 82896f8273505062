/*
 * Runs a BooleanStyleAction against a provider that holds one style value and records the last
 * value set. The test checks that a style whose value is null is switched on as Boolean.TRUE.
 */
package com.ibm.rdm.ui.gef.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.junit.jupiter.api.Test;

class BooleanStyleActionTest {

	static final String BOLD = "bold";

	/** Provider holding one style value and recording the last value set. */
	static class OneStyleProvider implements StyleProvider {
		StyleValue style;
		Object lastSet;

		OneStyleProvider(StyleValue style) {
			this.style = style;
		}

		/**
		 * Answers the same value for any style id.
		 */
		public StyleValue getStyle(String styleID) {
			return style;
		}

		public void setStyle(String styleID, Object value) {
			lastSet = value;
		}

		/**
		 * No command or command stack is supplied; the test relies on run reaching setStyle, the
		 * only place lastSet is recorded.
		 */
		public Command getSetStyleCommand(String styleID, Object value) {
			return null;
		}

		public void addStyleListener(StyleListener styleListener) {
		}

		public void removeStyleListener(StyleListener styleListener) {
		}

		public CommandStack getCommandStack() {
			return null;
		}
	}

	@Test
	void unsetStyleIsSwitchedOn() {
		OneStyleProvider provider = new OneStyleProvider(new StyleValue(null));
		BooleanStyleAction action = new BooleanStyleAction(BOLD, provider);

		action.run();

		assertEquals(Boolean.TRUE, provider.lastSet);
	}
}
