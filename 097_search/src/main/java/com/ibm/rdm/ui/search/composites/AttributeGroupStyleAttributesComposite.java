/*
 * Builds one check box and one value editor for each attribute of an attribute group style, and
 * turns the checked ones into query parameters. create makes a Group titled with the group's
 * display name. For each attribute it adds a check box plus an editor chosen by type: a read-only
 * combo, a text-and-calendar control, or a plain text field. Check boxes and editors go into the
 * inherited buttonList and controlList at matching indices, and every editor starts disabled.
 * toAttributeParameters reads those pairs back and converts each editor's text into the form the
 * query expects.
 */
package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.repository.client.query.model.parameters.QueryParameter;
import com.ibm.rdm.repository.client.query.model.parameters.ResourceParameters;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.dialogs.SelectDateDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class AttributeGroupStyleAttributesComposite extends AttributesComposite {

	private AttributeGroupStyle styleEntry;
	

	private AttributeGroupStyleAttributesComposite(Composite parent, int style) {
		super(parent, style);
	}
	
	public static AttributesComposite create(Composite parent, final AdvancedQueryComposite queryControlsComposite, int style, AttributeGroupStyle entry)
	{
		final AttributeGroupStyleAttributesComposite result = new AttributeGroupStyleAttributesComposite(parent, style);
		result.styleEntry = entry;
		final Group group = new Group(result, SWT.NONE);
		group.setText(entry.getDisplayName());
		group.setLayout(new GridLayout(2, false));
		group.setBackground(QueryControlsComposite.CLR_BG);
		
		// Each pass adds exactly one button and one control, which keeps the two lists aligned by
		// index for toAttributeParameters.
		for (AttributeStyle aStyle: entry.getAttributeStyles()) {

			Button button = new Button(group, SWT.CHECK);
			button.setData(aStyle);
			button.setText(aStyle.getDisplayName());
			// The composite itself listens to every check box.
			button.addSelectionListener(result);
			button.setBackground(QueryControlsComposite.CLR_BG);
			result.buttonList.add(button);

			Control widget;
			AttributesComposite.AttributeControl aControl;
			switch (aStyle.getType().getValue()) {
			case 0: // enumeration
				final Combo combo = new Combo(group, SWT.READ_ONLY | SWT.BORDER);
				combo.setItems(getLiterals((EnumerationAttributeStyle) aStyle));
				widget = combo;
				aControl = new ComboAttributeControl(combo);
				result.controlList.add(aControl);
				break;
			case 2: // date
				DateControl dateControl = DateControl.create(group, queryControlsComposite.getResourceManager());
				widget = dateControl.composite;
				aControl = dateControl;
				result.controlList.add(dateControl);
				break;
			default:
				Text text = new Text(group, SWT.BORDER);
				widget = text;
				aControl = new TextAttributeControl(text);
				result.controlList.add(aControl);
			}
			GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			widget.setLayoutData(gd);
			aControl.setEnabled(false);
			// Traversal keys on each editor are sent to the advanced query composite.
			widget.addTraverseListener(queryControlsComposite);
		}			
		return result;
		
	}
	
	/**
	 * Editor for date attributes: a read-only text field filled from a date dialog, plus a
	 * calendar button. Only the button is enabled or focused, because the text cannot be typed
	 * into.
	 */
	private static class DateControl implements AttributesComposite.AttributeControl
	{
		private Text text;
		private Button button;
		private Composite composite;
		
		public DateControl(Composite composite, Text text, Button button){
			this.composite = composite;
			this.text = text;
			this.button = button;
		}

		public void clear() {
			text.setText(""); //$NON-NLS-1$
		}

		public String getText() {
			return text.getText();
		}

		public void setEnabled(boolean b) {
			button.setEnabled(b);
		}

		public void setFocus() {
			button.setFocus();
		}
		
		/**
		 * The composite has two columns and zero margins, so the text and button sit together in
		 * the group's second column like a single editor.
		 */
		static DateControl create(final Composite parent, ResourceManager resourceManager)
		{
			final Composite composite = new Composite(parent, SWT.NONE);
			composite.setBackground(QueryControlsComposite.CLR_BG);
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			composite.setLayout(layout);
			final Text text = new Text(composite, SWT.READ_ONLY	| SWT.BORDER);
			text.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
			Button button = new Button(composite, SWT.PUSH);
			button.setImage(resourceManager.createImage(Icons.CALENDAR));
			button.addSelectionListener(new SelectionAdapter() {

				public void widgetSelected(SelectionEvent e) {
					SelectDateDialog selectDateDialog = new SelectDateDialog(parent.getShell(), SelectDateDialog.Type.DATE);
					int retCode = selectDateDialog.open();
					if (retCode == Window.OK) {
						// The chosen date is written as M/dd/yyyy, the pattern that
						// getAttributeValueText parses back.
						text.setText(new SimpleDateFormat("M/dd/yyyy").format(selectDateDialog.getSelectedDate())); //$NON-NLS-1$
					}
				}
			});
			button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
			return new DateControl(composite, text, button);
		}		
	}

		
	/**
	 * An empty item goes first so the combo can show no value, and getAttributeValueText maps that
	 * empty text to a null value.
	 */
	private static String[] getLiterals(EnumerationAttributeStyle style) {
		List<String> result = new ArrayList<String>();
		result.add(""); //$NON-NLS-1$
		for (EnumerationLiteralStyle els : style.getLiterals()) {
			result.add(els.getDisplayName());
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Empty text gives null. Enumeration text is matched against each literal's display name and
	 * that literal's id is returned, while types other than enumeration and date pass through
	 * unchanged. Date text is reparsed from M/dd/yyyy into yyyy-MM-dd, and a parse failure is
	 * logged and gives null.
	 */
	private String getAttributeValueText(AttributeStyle aStyle, String text) {
		if (text.length() == 0) return null;
		switch (aStyle.getType().getValue()) {
		case 0: // enumeration
			EnumerationAttributeStyle e = (EnumerationAttributeStyle)aStyle;
			for (EnumerationLiteralStyle els : e.getLiterals()) {
				if (text.equals(els.getDisplayName()))
					return els.getId();
			}
			break;
		case 2: // date
			break;
		default:
			return text;
		}
		try {
			// The M pattern accepts a one- or two-digit month when parsing, while the output pads
			// both month and day to two digits.
			return new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("M/dd/yyyy").parse(text));
		} catch (ParseException e) {
			RDMPlatform.log("com.ibm.rdm.ui.search", e); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Only checked rows contribute, and each one reads the control at the same index as its
	 * button. URI attributes use the URI parameter factory. All other types use the general
	 * factory, whose last argument is false for boolean and integer types and true otherwise.
	 */
	public Collection<QueryParameter> toAttributeParameters() {
		List<QueryParameter> result = new ArrayList<QueryParameter>();
		for (int i=0; i< buttonList.size(); i++) {
			Button button = buttonList.get(i);
			if (button.getSelection()){
				AttributeControl control = controlList.get(i);
				AttributeStyle aStyle = (AttributeStyle)button.getData();
				String typeName = AttributeGroupStyleQueryManager.getInstance().getTypeName(aStyle.getType());
				if (typeName == null) typeName = "*"; //$NON-NLS-1$
				
				String text = control.getText();

				if (AttributeType.URI == aStyle.getType()) {
					result.add(ResourceParameters.newURIAttributeParameter(
							aStyle.getGroup().getNamespace(), 
							aStyle.getId(),
							getAttributeValueText(aStyle, text)));
				} else {
					result.add(ResourceParameters.newAttributeParameter(
							aStyle.getGroup().getNamespace(),
							aStyle.getId(),
							getAttributeValueText(aStyle, text), 
							((AttributeType.BOOLEAN != aStyle.getType()) && (AttributeType.INTEGER != aStyle.getType()))));
				}
			}
		}
		return result;
	}

	
}
