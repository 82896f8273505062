/*
 * Extends the attribute text entry for date values by placing a calendar button next to the text.
 * Choosing a date in the dialog formats it as a medium date string. That string is written through
 * the same command path, then the text is refreshed and the editor closed, without using the cell
 * editor.
 */
package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.attribute.Attribute;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.dialogs.SelectDateDialog;
import com.ibm.rdm.ui.forms.figures.TextValue;

import java.text.DateFormat;
import java.text.ParseException;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Button;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.resource.ResourceManager;

/**
 * A text entry for a date attribute value
 */
public class DateAttributeEntry extends AttributeTextEntry {
	private Button button;

	/**
	 * @param op
	 *            the op
	 * @param attributeStyle
	 *            the attributeStyle
	 * @param attribute
	 *            the attribute
	 * @param resourceManager
	 *            the resource manager
	 */
	protected DateAttributeEntry(AttributeGroupOperation op,
			AttributeStyle attributeStyle, Attribute attribute,
			ResourceManager resourceManager) {
		super(op, attributeStyle, attribute, resourceManager);
	}

	@Override
	protected IFigure primCreateFigure(final TextValue content) {
		IFigure textAndButton = new Figure();
		// Two columns: the text fills and grows, while the button column takes no spare width.
		textAndButton.setLayoutManager(new GridLayout(2, false));
		textAndButton.add(content, new GridData(GridData.FILL, GridData.FILL, true, true));
		/* Adds a calendar button that opens a date picker */
		if (enabled) {
			button = new Button(resourceManager.createImage(Icons.CALENDAR));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					SelectDateDialog selectDateDialog = new SelectDateDialog(
							null, SelectDateDialog.Type.DATE);
					String value = content.getValue();
					// The current text is parsed with the default-locale medium format. Text not
					// in that form, such as empty text, throws ParseException, which is ignored,
					// so the dialog keeps its own initial date.
					if (null != value) {
						try {
							selectDateDialog.setInitialDate(DateFormat
									.getDateInstance(DateFormat.MEDIUM).parse(
											value));
						} catch (ParseException e) {
						}
					}

					// Only a return code of 0 writes the date; any other result leaves the model
					// untouched.
					if (selectDateDialog.open() == 0) {
						// Formatting with the same medium format used for parsing lets the stored
						// text be read back into the dialog next time.
						Command command = doCreateCommand(DateFormat
								.getDateInstance(DateFormat.MEDIUM).format(
										selectDateDialog.getSelectedDate()));
						CommandStack cs = op.getCommandStack();
						cs.execute(command);
						updatePresentation();
						bringDown();
					}
				}
			});
			textAndButton.add(button, new GridData(GridData.FILL, GridData.FILL, false,
					true));
		}
		return textAndButton;
	}
}
