/*
 * Builds a preferences page for the history view, with an entry-count text field, a radio group
 * for the double-click action and a check box for searching intermediate change sets. All three
 * read their starting values from the preferences node of the part's working copy and write each
 * edit straight back into it. A preference listener pushes outside changes to "count" and
 * "doubleclickaction" back into the widgets. Only the count field is validated, and its status is
 * shown as the site's message. The listener added in the constructor is removed in dispose.
 */
package com.ibm.team.internal.filesystem.ui.views.history;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.common.IChangeListener;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.databinding.CombinedStatus;
import com.ibm.team.repository.rcp.ui.internal.databinding.DatabindingUtil;
import com.ibm.team.repository.rcp.ui.internal.databinding.ValidatorStatus;
import com.ibm.team.repository.rcp.ui.internal.menus.CheckAction;
import com.ibm.team.repository.rcp.ui.internal.menus.RadioAction;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.ToolkitUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.WritableValue;
import com.ibm.team.repository.rcp.ui.parts.AbstractEditorPart;
import com.ibm.team.repository.rcp.ui.parts.IControlSite;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.MnemonicGenerator;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.repository.rcp.ui.workingcopy.IPreferencesWorkingCopy;
import com.ibm.team.repository.rcp.ui.workingcopy.IWorkingCopy;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.databinding.swt.SWTObservables;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

@SuppressWarnings("restriction")
public class HistoryPreferencesPart extends AbstractEditorPart {

	/**
	 * Entry count as decimal text; the key filter, validator and modify listener all act on it.
	 */
	private Text value;
	/**
	 * Holds the radio choice: 1 for compare with previous, 0 for open selected, 2 for compare with
	 * local.
	 */
	private WritableValue<Integer> openActionType;
	/**
	 * Read only once, to set the check box's first state.
	 */
	private WritableValue<Boolean> searchIntermediateChangeSets;
	/**
	 * Taken from the working copy in the constructor; every listener in this class reads and
	 * writes this one node.
	 */
	protected IEclipsePreferences prefs;
	private IEclipsePreferences.IPreferenceChangeListener preferenceChangeListener = new IEclipsePreferences.IPreferenceChangeListener() {
		public void preferenceChange(IEclipsePreferences.PreferenceChangeEvent event) {
			// Empty or non-numeric text counts as 0 here. The text is replaced only when it
			// differs, so the modify listener, which also writes only on a difference, does not
			// start a loop.
			if(event.getKey().equals("count")) { //$NON-NLS-1$
				int newValue = prefs.getInt("count", 100); //$NON-NLS-1$
				int intValue;
				try {
					intValue = Integer.parseInt(value.getText());
				} catch (NumberFormatException e) {
					intValue = 0;
				}
				if(newValue != intValue) {
					value.setText(newValue + ""); //$NON-NLS-1$
				}
			}
			if(event.getKey().equals("doubleclickaction")) { //$NON-NLS-1$
				openActionType.setValue(new Integer(prefs.getInt("doubleclickaction", 0))); //$NON-NLS-1$
			}
		}
	};

	/**
	 * Combines the count validator's status; bound to the site's message at the end of the
	 * constructor.
	 */
	private CombinedStatus validationStatus = new CombinedStatus();;

	public HistoryPreferencesPart(IControlSite site, Object input) {
		super(site, input);

		WidgetFactoryContext context = site.getContext();
		final MnemonicGenerator mg = site.getMnemonicGenerator();
		site.getNameable().setName(Messages.HistoryPreferencesPart_partTitle);
		site.getNameable().setContentDescription(Messages.HistoryPreferencesPart_partDescription);

		// The cast assumes the input yields a preferences working copy; any other working copy
		// throws ClassCastException.
		IPreferencesWorkingCopy workingCopy = (IPreferencesWorkingCopy) getWorkingCopy();
		this.prefs = workingCopy.getPreferences();
		prefs.addPreferenceChangeListener(preferenceChangeListener);

		Composite parent = site.getParent();
		WidgetToolkit toolkit = site.getToolkit();
		Composite lastEntriesGroup = toolkit.createComposite(parent);
		toolkit.createLabel(lastEntriesGroup, mg.generate(Messages.HistoryPreferencesPart_entriesToShowLabel));
		value = toolkit.createText(lastEntriesGroup, prefs.getInt("count", 100) + "", SWT.BORDER); //$NON-NLS-1$ //$NON-NLS-2$
		// Accept only digits and control characters
		value.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// Characters below 32 (backspace, escape, carriage return, newline) pass so
				// editing keys still work. The minus sign and other symbols are blocked, so typed
				// text is unsigned.
				e.doit = (Character.isDigit(e.character) || e.character == SWT.CR || e.character == SWT.ESC || e.character == '\n' || e.character == SWT.BS || e.character < 32);
			}
			public void keyReleased(KeyEvent e) {			}
		});
		// Ten digits can still exceed Integer.MAX_VALUE: "9999999999" fails parseInt and is
		// reported by the validator's parse-failure branch.
		value.setTextLimit(10);
		ValidatorStatus valueValidator = new ValidatorStatus(SWTObservables.observeText(value, SWT.Modify));
		valueValidator.addValidator(new IValidator() {
			@Override
			public IStatus validate(Object value) {
				String text = (String) value;
				int intValue;
				// An empty field gives an error status with no icon, before parsing is tried.
				if(text.length() == 0) {
					return DatabindingUtil.createNoIconMessage(IStatus.ERROR, Messages.HistoryPreferencesPart_missingEntriesToShowErrorMessage);
				}
				try {
					intValue = Integer.parseInt(text);
				} catch (NumberFormatException e) {
					return StatusUtil.newStatus(this, NLS.bind(Messages.HistoryPreferencesPart_tooManyEntriesErrorMessage, text));
				}
				// Zero and over 300 are checked separately: 0 gets its own message, and 301 gets
				// only a warning status.
				if(intValue == 0) {
					return StatusUtil.newStatus(this, Messages.HistoryPreferencesPart_notEnoughEntriesErrorMessage);
				}
				if(intValue > 300) {
					return StatusUtil.newStatus(this, IStatus.WARNING, Messages.HistoryPreferencesPart_excessiveEntriesSelectedWarning);
				}
				return Status.OK_STATUS;
			}
		});
		validationStatus.addStatus(valueValidator);
		// Writes the parsed count on every edit. Text that does not parse, including empty text,
		// is stored as 0. Example: typing "50" when prefs hold 100 stores 50; the preference
		// listener then finds the text already reads 50 and leaves it alone.
		value.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				String text = value.getText();
				int intValue;
				try {
					intValue = Integer.parseInt(text);
				} catch (NumberFormatException e1) {
					intValue = 0;
				}
				if(prefs.getInt("count", 0) != intValue) { //$NON-NLS-1$
					prefs.putInt("count", intValue); //$NON-NLS-1$
				}
			}
		});

		GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(lastEntriesGroup);

		// Starts at 1 (compare with previous) when the key is absent, while the preference
		// listener falls back to 0.
		openActionType = new WritableValue(new Integer(prefs.getInt("doubleclickaction", 1))); //$NON-NLS-1$
		Group openActionsGroup = new Group(parent, SWT.NONE);
		openActionsGroup.setText(Messages.HistoryPreferencesPart_doubleClickGroup);
		SWTUtil.matchBackground(openActionsGroup);
		ToolkitUtil.createButton(context, openActionsGroup, new RadioAction(Messages.HistoryPreferencesPart_compareWithPreviousRadio, new Integer(1), openActionType));
		ToolkitUtil.createButton(context, openActionsGroup, new RadioAction(Messages.HistoryPreferencesPart_openSelectedRadio, new Integer(0), openActionType));
		ToolkitUtil.createButton(context, openActionsGroup, new RadioAction(Messages.HistoryPreferencesPart_compareWithLocalRadio, new Integer(2), openActionType));
		// Each radio selection is stored at once as the integer held by the chosen RadioAction.
		openActionType.addListener(new IChangeListener() {
			public void changed(Object source, Object property) {
				prefs.putInt("doubleclickaction", ((Integer)openActionType.getValue()).intValue()); //$NON-NLS-1$
			}
		});
		GridLayoutFactory.fillDefaults().numColumns(1).margins(LayoutConstants.getMargins()).generateLayout(openActionsGroup);

		searchIntermediateChangeSets = new WritableValue(new Boolean(prefs.getBoolean("searchIntermediateChangeSet", false))); //$NON-NLS-1$
		
		CheckAction searchIntermediateAction = new CheckAction(Messages.HistoryPreferencesPart_searchIntermediateChangeSetsButton);
		ToolkitUtil.createButton(context, parent, searchIntermediateAction);
		// The listener reads the selection from the event's source action, not from
		// searchIntermediateChangeSets, which never changes after construction.
		searchIntermediateAction.addChangeListener(new IChangeListener() {

			public void changed(Object source, Object property) {
				CheckAction action = (CheckAction) source;
				prefs.putBoolean("searchIntermediateChangeSet", action.getSelection()); //$NON-NLS-1$
			}
		});
		searchIntermediateAction.setSelected(searchIntermediateChangeSets.getValue());
		
		GridLayoutFactory.fillDefaults().numColumns(1).generateLayout(parent);

		DatabindingUtil.bindMessage(site, validationStatus);
	}

	@Override
	protected void dispose() {
		// Unregisters the listener so later preference changes no longer reach this part's widgets
		// after it is gone; touching a disposed Text would throw.
		prefs.removePreferenceChangeListener(preferenceChangeListener);
		super.dispose();
	}

	@Override
	public IWorkingCopy getWorkingCopy() {
		return super.getWorkingCopy();
	}
}
