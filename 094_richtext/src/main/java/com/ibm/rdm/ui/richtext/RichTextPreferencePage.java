/*
 * Builds a workbench preference page with a spell-checking section and a font section for
 * paragraph and heading text. The spelling checkbox, option checkboxes, dictionary radios and
 * combo all share one SPPSelectionListener; it keeps the dependent controls enabled or disabled
 * and re-validates the chosen locale. Font edits are staged in the static ListFontBox: each change
 * is stored under the entry's key plus a tag and its index is marked dirty. Apply or OK then
 * copies dirty entries into the global font registry and preference store. Cancel drops the dirty
 * marks, so the tagged entries are no longer read.
 */
package com.ibm.rdm.ui.richtext;

import com.ibm.rcp.textanalyzer.TextAnalyzerFactory;
import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.richtext.model.Heading1;
import com.ibm.rdm.richtext.model.Heading2;
import com.ibm.rdm.richtext.model.Heading3;
import com.ibm.rdm.richtext.model.Heading4;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.ui.richtext.fonts.FontPreferences;
import com.ibm.rdm.ui.richtext.spelling.SpellCheckPreferences;
import com.ibm.rdm.ui.richtext.spelling.SpellCheckUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference Page for Rich Text
 */
public class RichTextPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	/**
	 * Preference Page Id
	 */
	public static final String ID = "com.ibm.rdm.ui.text_editor"; //$NON-NLS-1$

	/**
	 * Base indent for Spelling page controls
	 */
	private static final int INDENT = 24;

	private Button enableCheck;
	private Button uppercaseCheck;
	private Button numberCheck;
	private Button platformRadio;
	private Button dictionaryRadio;
	private Combo dictionaryCombo;
	/**
	 * Maps a locale display name to its dictionary code; the combo shows its keys, and
	 * getSelectedLocaleCode and performApply read the code back from the combo text. It is built
	 * lazily by buildMap.
	 */
	private Map<String, String> dictionaryMap = null;
	/**
	 * Single listener shared by every spell-check control; it must exist before createOptionsGroup
	 * and createDictionaryGroup attach it.
	 */
	private SPPSelectionListener sppListener;
	private Label previewText = null;
	/**
	 * Font currently set on the preview label; kept so it can be disposed before the next one
	 * replaces it.
	 */
	private Font previewLabelFont = null;

	// font preference keys, in the order shown in the font list
	public static final String[] KEYS = new String[] {
		FontPreferences.getFontPrefID(Paragraph.class),
		FontPreferences.getFontPrefID(Heading1.class),
		FontPreferences.getFontPrefID(Heading2.class),
		FontPreferences.getFontPrefID(Heading3.class),
		FontPreferences.getFontPrefID(Heading4.class)
	};

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}

	private void buildMap() {
		// get list of supported locales
		SpellChecker sc = TextAnalyzerFactory.getSpellCheckerInstance();
		// Only the codes are needed, so the checker instance is disposed right after the query.
		String[] codes = sc.getSupportedLocales();
		sc.dispose();

		dictionaryMap = new HashMap<String, String>();
		// add dictionaries to a map that maps from description to code
		for (String code : codes) {
			// Codes the utility rejects are skipped, so the combo offers only dictionaries that
			// validateSettings would accept. Two codes with the same display name collapse into
			// one entry, and the later code wins.
			if (SpellCheckUtil.isLocaleSupported(code)) {
				Locale locale = SpellCheckUtil.localeFor(code);
				dictionaryMap.put(locale.getDisplayName(), code);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.preference.PreferencePage#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		comp.setLayout(new GridLayout());
		// Spelling comes first because createSpellingSection creates the shared listener and calls
		// handleSelectionChanged, which touches every spell-check control.
		createSpellingSection(comp);
		// add some space
		new Label(comp, SWT.NONE);
		createFontSection(comp);

		return comp;
	}

	private void createDictionaryGroup(Composite parent) {
		
		if(dictionaryMap == null)
		{
			buildMap();
		}

		Group dictionaryGroup = new Group(parent, SWT.SHADOW_ETCHED_IN);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalIndent = INDENT;
		dictionaryGroup.setLayoutData(data);
		dictionaryGroup.setLayout(new RowLayout(SWT.HORIZONTAL));
		dictionaryGroup.setText(Messages.RichTextPreferencePage_DictionaryGroup_Text);

		Composite radioComposite = new Composite(dictionaryGroup, SWT.NONE);
		radioComposite.setLayout(new RowLayout(SWT.VERTICAL));

		// Platform radio
		platformRadio = new Button(radioComposite, SWT.RADIO);
		platformRadio
				.setText(Messages.RichTextPreferencePage_Platform_Text);
		platformRadio
				.setToolTipText(Messages.RichTextPreferencePage_Platform_Tip);
		// Dictionary radio
		dictionaryRadio = new Button(radioComposite, SWT.RADIO);
		dictionaryRadio
				.setText(Messages.RichTextPreferencePage_ChooseDictionary_Text);
		dictionaryRadio
				.setToolTipText(Messages.RichTextPreferencePage_ChooseDictionary_Tip);

		Composite comboComposite = new Composite(dictionaryGroup, SWT.NONE);
		comboComposite.setLayout(new RowLayout(SWT.VERTICAL));

		// bit of indent
		new Label(comboComposite, SWT.NONE);
		dictionaryCombo = new Combo(comboComposite, SWT.DROP_DOWN
				| SWT.READ_ONLY);
		dictionaryCombo.setVisibleItemCount(10);
		
		// The deselected radio of a pair also receives a selection event in SWT, so switching
		// radios reaches handleSelectionChanged for both buttons.
		dictionaryRadio.addSelectionListener(sppListener);
		platformRadio.addSelectionListener(sppListener);
		dictionaryCombo.addSelectionListener(sppListener);

		// add dictionaries
		ArrayList<String> descriptions = new ArrayList<String>();
		descriptions.addAll(dictionaryMap.keySet());
		// Sorting makes combo positions match list positions, so the indexOf below gives a valid
		// combo index.
		Collections.sort(descriptions);
		// add the actual descriptions
		for (String desc : descriptions) {
			dictionaryCombo.add(desc);
		}

		String pref = SpellCheckPreferences.getInstance().getString(
				"com.ibm.rdm.ui.richtext.spelling.dictionaryname"); //$NON-NLS-1$
		// has a dictionary name been specified
		if ("".equals(pref)) //$NON-NLS-1$
		{
			platformRadio.setSelection(true);
		} else {
			dictionaryRadio.setSelection(true);
		}

		dictionaryCombo.setEnabled(dictionaryRadio.getSelection());

		// What dictionary are we using? Set the combo to that.
		// Initialized the display to the first entry in list
		int selectionIndex = 0;
		Locale locale = SpellCheckUtil.getSpellcheckLocale();
		String displayName = locale.getDisplayName();
		selectionIndex = descriptions.indexOf(displayName);
		// A locale with no entry gets an extra item only when a dictionary was named explicitly.
		// Example: with three described locales, the new item is added at combo position 3, and
		// after the put the map size is 4, so 4 - 1 = 3 selects it. With the platform option the
		// first entry is shown instead.
		if (selectionIndex < 0) {
			if (!"".equals(pref)) //$NON-NLS-1$
			{
				dictionaryCombo.add(Messages.RichTextPreferencePage_Unknown);
				dictionaryMap.put(Messages.RichTextPreferencePage_Unknown,
						locale.getLanguage() + '_' + locale.getCountry());
				selectionIndex = dictionaryMap.size() - 1;
			} else {
				selectionIndex = 0;
			}
		}

		dictionaryCombo.select(selectionIndex);

	}

	/**
	 * Create the font list
	 * 
	 * @param composite
	 */
	private void createFontList(final Composite composite) {

		// The staging registry and list labels are loaded only while no list exists; static state
		// lets them survive beyond this call.
		if (ListFontBox.realBox == null) {
			ListFontBox.setCurrentFontsFromThePreferences();
			ListFontBox.currentFontNames = ListFontBox.getCurrentFontNames();
		}

		Composite fontGroup = new Composite(composite, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		fontGroup.setLayoutData(data);
		fontGroup.setLayout(new RowLayout(SWT.HORIZONTAL));

		Composite lefthand = new Composite(fontGroup, SWT.NONE);
		GridLayout layout = new GridLayout(1, true);
		layout.marginWidth = 0;
		lefthand.setLayout(layout);

		// The constructor assigns the static realBox and fills it, so the layout data below can be
		// applied to it directly.
		ListFontBox.createListFontBox(lefthand, SWT.BORDER | SWT.V_SCROLL
				| SWT.H_SCROLL | SWT.MULTI);
		GridData gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
		gd.widthHint = 220;
		gd.heightHint = 50;
		ListFontBox.realBox.setLayoutData(gd);

		Composite righthand = new Composite(fontGroup, SWT.NONE);
		righthand.setLayout(new RowLayout(SWT.VERTICAL | SWT.RIGHT));

		Button system = new Button(righthand, SWT.PUSH);
		system.setText(Messages.RichTextPreferencePage_RevertToDefault);
		Button change = new Button(righthand, SWT.PUSH);
		change.setText(Messages.RichTextPreferencePage_Change);
		change.setToolTipText(Messages.RichTextPreferencePage_ToolTip1);

		system.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				ListFontBox.replaceSelectedFontWithDefaultFont();
				updateLabelTextFont();
			}
		});
		change.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Without a selection there is no key to seed the dialog, so the button does
				// nothing.
				if (ListFontBox.realBox.getSelectionCount() == 0)
					return;
				FontDialog fontDialog = new FontDialog(composite.getShell(),
						SWT.DIALOG_TRIM);
				fontDialog.setText(Messages.RichTextPreferencePage_Fonts);
				// The dialog starts from the committed font under the untagged key, not any
				// pending edit. The chosen font is then applied to every selected entry.
				fontDialog
						.setFontList(ListFontBox.localFontReg
								.getFontData(KEYS[ListFontBox.realBox
										.getSelectionIndex()]));
				FontData fontData = fontDialog.open();
				if (fontData != null) {
					ListFontBox.changeSelectedFont(new Font(Display
							.getCurrent(), fontData));
					updateLabelTextFont();
				}
			}
		});

	}

	private void createFontPreview(final Composite fontGroup) {

		Composite fontPreviewComposite = new Composite(fontGroup, SWT.NONE);

		GridLayout layout = new GridLayout(1, true);
		layout.marginBottom = 10;
		fontPreviewComposite.setLayout(layout);

		fontPreviewComposite.setLayoutData(new GridData(SWT.LEFT,
				SWT.TOP, true, false));

		Label previewFont = new Label(fontPreviewComposite, SWT.NONE);
		previewFont.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true,
				false));
		previewFont.setFont(JFaceResources.getBannerFont());
		previewFont.setText(Messages.RichTextPreferencePage_PreviewFont);

		previewText = new Label(fontPreviewComposite, SWT.SHADOW_OUT);
		previewText.setAlignment(SWT.LEFT);
		GridData d = new GridData(SWT.LEFT, SWT.TOP, true, false);
		previewText.setLayoutData(d);
		previewText
				.setText(Messages.RichTextPreferencePage_PreviewText);
		// Requires realBox to exist already, which is why createFontSection builds the list before
		// the preview.
		updateLabelTextFont();

		ListFontBox.realBox.addListener(SWT.Selection, new Listener() {

			public void handleEvent(Event event) {
				updateLabelTextFont();
			}
		});

	}

	/**
	 * Create the font section of the page.
	 * 
	 * @param parent
	 */
	private void createFontSection(Composite parent) {
		// title
		Label label = new Label(parent, SWT.NONE);
		label.setFont(JFaceResources.getBannerFont());
		label.setText(Messages.RichTextPreferencePage_Fonts);

		// separator
		label = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		createFontList(parent);
		createFontPreview(parent);
	}

	private void createOptionsGroup(Composite parent) {
		Group optionsGroup = new Group(parent, SWT.NONE);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalIndent = INDENT;
		optionsGroup.setLayoutData(data);
		optionsGroup.setLayout(new RowLayout(SWT.VERTICAL));
		optionsGroup.setText(Messages.RichTextPreferencePage_OptionsGroup_Text);

		uppercaseCheck = new Button(optionsGroup, SWT.CHECK);
		uppercaseCheck
				.setText(Messages.RichTextPreferencePage_IgnoreUppercase_Text);
		uppercaseCheck
				.setToolTipText(Messages.RichTextPreferencePage_IgnoreUppercase_Tip);

		numberCheck = new Button(optionsGroup, SWT.CHECK);
		numberCheck.setText(Messages.RichTextPreferencePage_IgnoreFile_Text);
		numberCheck.setToolTipText(Messages.RichTextPreferencePage_IgnoreFile_Tip);
		
		numberCheck.addSelectionListener(sppListener);
		uppercaseCheck.addSelectionListener(sppListener);

		// load dialog
		uppercaseCheck
				.setSelection(SpellCheckPreferences.getInstance().getBoolean(2));
		numberCheck
		.setSelection(SpellCheckPreferences.getInstance().getBoolean(1));
	}

	/**
	 * Creates the Spell Check preference section
	 * 
	 * @param parent
	 */
	private void createSpellingSection(Composite parent) {
		// title
		Label label = new Label(parent, SWT.NONE);
		label.setFont(JFaceResources.getBannerFont());
		label.setText(Messages.RichTextPreferencePage_Spelling);

		// separator
		label = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		enableCheck = new Button(parent, SWT.CHECK);
		enableCheck.setText(Messages.RichTextPreferencePage_Enable_Text);
		enableCheck.setToolTipText(Messages.RichTextPreferencePage_Enable_Tip);
		enableCheck.setSelection(SpellCheckPreferences.getInstance().getBoolean(
				"com.ibm.rdm.ui.richtext.spelling.enable")); //$NON-NLS-1$
		// Created before the option and dictionary groups because both attach this instance to
		// their controls.
		sppListener = new SPPSelectionListener();
		enableCheck.addSelectionListener(sppListener);
		enableCheck.setLayoutData(new GridData());

		createOptionsGroup(parent);

		createDictionaryGroup(parent);

		// Sets the initial enablement of all dependent controls from the loaded checkbox state and
		// runs the first validation; all controls must exist by now.
		handleSelectionChanged(enableCheck);
	}

	private String getSelectedLocaleCode() {
		if (platformRadio.getSelection()) {
			return SpellCheckUtil.getPlatformLocaleCode();
		}

		// May return null when the combo text is not a key of dictionaryMap; validateSettings and
		// performApply both receive that value.
		return dictionaryMap.get(dictionaryCombo.getText());
	}

	/**
	 * Makes the enabled state of a control dependent on the enablement of
	 * spellcheck.
	 * 
	 * @param source
	 */
	private void handleSelectionChanged(Button source) {
		boolean selected = source.getSelection();
		if (source == enableCheck) {
			uppercaseCheck.setEnabled(selected);
			numberCheck.setEnabled(selected);
			platformRadio.setEnabled(selected);
			dictionaryRadio.setEnabled(selected);
			// The combo is enabled only when spell checking is on and a specific dictionary is
			// chosen.
			dictionaryCombo.setEnabled(selected && dictionaryRadio.getSelection());
		} else if (source == dictionaryRadio) {
			dictionaryCombo.setEnabled(selected);
		}
		// Every change to these controls re-validates, including platform-radio changes that alter
		// no enablement.
		validateSettings();
	}

	protected void performApply() {
		// Pushes staged fonts to the global registry and preference store before the spelling
		// values are saved.
		ListFontBox.applyAllDirtyFonts();

		String dictionary = platformRadio.getSelection() ? "" //$NON-NLS-1$
				: dictionaryMap.get(dictionaryCombo.getText());
		// A combo text with no map entry falls back to the default dictionary name from this
		// page's preference store.
		if (dictionary == null) // fall back to the default dictionary
		{
			dictionary = getPreferenceStore()
					.getDefaultString(
							"com.ibm.rdm.ui.richtext.spelling.dictionaryname"); //$NON-NLS-1$
		}

		SpellCheckPreferences.getInstance().setValues(
				"com.ibm.rdm.ui.richtext.spelling.dictionaryname", //$NON-NLS-1$
				dictionary, "com.ibm.rdm.ui.richtext.spelling.enable", //$NON-NLS-1$
				enableCheck.getSelection(),
				SpellCheckPreferences.PREF_IGNORE_WORD_IN_UPPERCASE,
				uppercaseCheck.getSelection(),
				SpellCheckPreferences.PREF_IGNORE_WORD_WITH_NUMBER,
				numberCheck.getSelection());
	}

	public boolean performCancel() {
		// Pending tagged fonts stay in the local registry, but getLocalFontData reads them only
		// for dirty indices, so clearing the list discards them.
		ListFontBox.clearDirtyFontNames();
		return true;
	}

	@Override
	protected void performDefaults() {

		// Stages all five default fonts; they are written only on a later apply or OK.
		ListFontBox.restoreDefaultFonts();

		// restore spellcheck defaults
		String dictionary = SpellCheckPreferences.getInstance()
				.getDefaultString("com.ibm.rdm.ui.richtext.spelling.dictionaryname"); //$NON-NLS-1$
		int index = 0;
		if (dictionary.equals("")) { //$NON-NLS-1$
			platformRadio.setSelection(true);
		} else {
			platformRadio.setSelection(false);
			Locale locale = SpellCheckUtil.localeFor(dictionary);
			index = (Arrays.asList(dictionaryCombo.getItems())).indexOf(locale
					.getDisplayName());
			// Same fallback as createDictionaryGroup: the extra item's combo position equals the
			// map size minus one once it is added.
			if (index < 0) { // not found
				dictionaryCombo.add(Messages.RichTextPreferencePage_Unknown);
				dictionaryMap.put(Messages.RichTextPreferencePage_Unknown,
						locale.getLanguage() + '_' + locale.getCountry());
				index = dictionaryMap.size() - 1;
			}

		}
		// The radios are set directly because setSelection does not notify listeners, so the
		// enablement below is recomputed by hand.
		dictionaryRadio.setSelection(!platformRadio.getSelection());
		dictionaryCombo.select(index);

		enableCheck
				.setSelection(SpellCheckPreferences.getInstance()
						.getDefaultBoolean(
								"com.ibm.rdm.ui.richtext.spelling.enable")); //$NON-NLS-1$
		uppercaseCheck
				.setSelection(SpellCheckPreferences.getInstance()
						.getDefaultBoolean(
								SpellCheckPreferences.PREF_IGNORE_WORD_IN_UPPERCASE));
		numberCheck
		.setSelection(SpellCheckPreferences.getInstance()
				.getDefaultBoolean(
						SpellCheckPreferences.PREF_IGNORE_WORD_WITH_NUMBER));
		boolean enabled = enableCheck.getSelection();
		dictionaryRadio.setEnabled(enabled);
		platformRadio.setEnabled(enabled);
		dictionaryCombo.setEnabled(enabled && dictionaryRadio.getSelection());
		uppercaseCheck.setEnabled(enabled);
		numberCheck.setEnabled(enabled);
		
		validateSettings();

		super.performDefaults();
	}

	public boolean performOk() {
		performApply();
		return true;
	}

	private void updateLabelTextFont() {

		// The preview follows a font only when exactly one list entry is selected; otherwise it
		// keeps its current font.
		if (ListFontBox.realBox.getSelectionCount() == 1) {
			if (previewLabelFont != null) {
				// The previous font is disposed before replacement so each preview font is
				// released once it is no longer shown.
				previewLabelFont.dispose();
			}
			Point size = previewText.getSize();
			previewText.setFont(previewLabelFont = new Font(Display
					.getCurrent(), ListFontBox.getLocalFontData(
					ListFontBox.realBox.getSelectionIndex())));
			Point newSize = previewText.computeSize(SWT.DEFAULT, SWT.DEFAULT,
					true);
			// The shell grows only when the new text needs more room in either dimension; it never
			// shrinks here, so a smaller font keeps the old size.
			if (newSize.x > size.x || newSize.y > size.y) {
				GridData gd = (GridData) previewText.getLayoutData();
				gd.heightHint = newSize.y;
				gd.widthHint = newSize.x;
				getShell().setSize(
						getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
			}

			getShell().layout(true, true);
		}

	}

	private void validateSettings() {
		String selectedLocaleCode = getSelectedLocaleCode();
		// The page is valid when spell checking is off or the chosen locale is supported. While it
		// is invalid, the error names the locale's display name.
		setValid(!enableCheck.getSelection()
				|| SpellCheckUtil.isLocaleSupported(selectedLocaleCode));
		
		if (isValid()) {
			setErrorMessage(null);
		} else {
			setErrorMessage(NLS.bind(Messages.RichTextPreferencePage_Platform_Error, SpellCheckUtil
					.localeFor(selectedLocaleCode).getDisplayName()));
		}
	}

	/**
	 * Static holder for the font list widget and its staging state, indexed in KEYS order: 0 is
	 * paragraph and 1 to 4 are headings.
	 */
	private static class ListFontBox {

		private static final String[] HEADINGS = { Messages.RichTextPreferencePage_H0,
				Messages.RichTextPreferencePage_H1, Messages.RichTextPreferencePage_H2,
				Messages.RichTextPreferencePage_H3, Messages.RichTextPreferencePage_H4 };

		private static List realBox = null;
		private static FontRegistry localFontReg = null;
		private static String[] currentFontNames = null;
		/**
		 * Indices of entries with a pending tagged font. An index can appear more than once,
		 * because each change adds it again.
		 */
		private static LinkedList<Integer> dirtyFontNames = new LinkedList<Integer>();

		private final static String FONT_PT = "pt)"; //$NON-NLS-1$
		private final static String NEW_TAG = "new"; //$NON-NLS-1$

		private ListFontBox(Composite parent, int style) {
			realBox = new List(parent, style);
			// realBox is assigned before population, because populateDialogList returns early
			// while it is null.
			populateDialogList();
		}

		public static ListFontBox createListFontBox(Composite parent, int style) {
			return new ListFontBox(parent, style);
		}

		private static void addItemToDirtyList(int index) {
			dirtyFontNames.add(Integer.valueOf(index));
		}

		public static void applyAllDirtyFonts() {
			for (Integer i : dirtyFontNames) {
				setGlobalFont(i);
				// The applied label becomes the current name for this index; repeats in the dirty
				// list just repeat the same copy.
				currentFontNames[i] = realBox.getItem(i);
			}
			dirtyFontNames.clear();
		}

		public static void changeSelectedFont(Font font) {

			int[] selected = realBox.getSelectionIndices();
			for (int i = 0; i < selected.length; i++) {
				setLocalFontData(font.getFontData(), selected[i]);
				updateItem(font.getFontData(), selected[i]);
			}
		}

		public static void clearDirtyFontNames() {
			dirtyFontNames.clear();
		}

		/**
		 * Each label is the heading, then in parentheses the font name, the style text from
		 * toStringStyle, the height and "pt)". A height of 12, for example, ends the label with
		 * "12pt)".
		 */
		private static String[] getCurrentFontNames() {
			
			// font names to be displayed in the preference page
			String[] names = new String[KEYS.length];
			
			FontData[] fontData = (FontData[]) null;
			int i = 0;
			
			for (i = 0; i < KEYS.length; i++) {

				fontData = getLocalFontData(i);
				names[i] = HEADINGS[i] + ' ' + '(' + fontData[0].getName()
						+ ',' + ' ' + toStringStyle(fontData[0].getStyle())
						+ fontData[0].getHeight() + FONT_PT;

			}

			return names;
		}

		public static String getHeadingForIndex(int index) {
			String ret = null;
			if (index == -1) {
				if (realBox.getSelectionCount() != 1)
					return null;
				ret = realBox.getSelection()[0];
			} else {
				ret = realBox.getItem(index);
			}
			// Only the first nine characters of the item are kept as its heading. A prefix
			// containing the H0 label is replaced by that full label, whatever its length.
			ret = ret.substring(0, 9);
			if (ret.contains(Messages.RichTextPreferencePage_H0)) {
				ret = Messages.RichTextPreferencePage_H0;
			}
			return ret;
		}

		// font data from the local registry; the pending (not yet applied)
		// font if the entry was changed
		public static FontData[] getLocalFontData(int index) {
			String key = null;
			// Works on the boxed Integer list by equals, so a dirty index reads its staged font
			// under the tagged key.
			if (dirtyFontNames.contains(index)) {
				key = KEYS[index] + NEW_TAG;
			} else {
				key = KEYS[index];
			}

			return localFontReg.getFontData(key);
		}

		public static FontRegistry getLocalFontReg() {
			return localFontReg;
		}

		public static void populateDialogList() {
			if(realBox == null) {
				return;
			}
			int i = 0;
			// Adds items in pairs and then the last one; for the five KEYS, indices 0–1 and 2–3
			// come from the loop and 4 from the final add.
			for (i = 0; i < currentFontNames.length - 1; i += 2) {
				realBox.add(currentFontNames[i]);
				realBox.add(currentFontNames[i + 1]);
			}
			realBox.add(currentFontNames[currentFontNames.length - 1]);

			// Selecting the first entry gives the preview and the Change button a target from the
			// start.
			if (realBox.getSelectionCount() == 0) {
				realBox.setSelection(0);
			}
		}

		public static void replaceSelectedFontWithDefaultFont() {
			// nothing selected
			if (realBox.getSelectionCount() == 0)
				return;
			FontData[] defaultFont = (FontData[]) null;
			int[] selectedFonts = realBox.getSelectionIndices();
			for (int i = 0; i < selectedFonts.length; i++) {

				// Positions map to defaults in KEYS order; each chosen default is staged and shown
				// in the list label.
				switch (selectedFonts[i]) {
				case 0:
					defaultFont = FontPreferences.BODY_FONT.getFontData();
					break;
				case 1:
					defaultFont = FontPreferences.HEADING1_FONT.getFontData();
					break;
				case 2:
					defaultFont = FontPreferences.HEADING2_FONT.getFontData();
					break;
				case 3:
					defaultFont = FontPreferences.HEADING3_FONT.getFontData();
					break;
				case 4:
					defaultFont = FontPreferences.HEADING4_FONT.getFontData();
					break;
				}

				setLocalFontData(defaultFont, selectedFonts[i]);
				updateItem(defaultFont, selectedFonts[i]);
			}
		}

		public static void restoreDefaultFonts() {
			// The range is inclusive, so all five entries are selected before they are reset.
			realBox.setSelection(0, 4);
			replaceSelectedFontWithDefaultFont();
		}

		public static void restoreOriginalFontsInLocalRegistry() {
			setLocalFontData(FontPreferences.BODY_FONT.getFontData(),
					0);
			setLocalFontData(FontPreferences.HEADING1_FONT.getFontData(),
					1);
			setLocalFontData(FontPreferences.HEADING2_FONT.getFontData(),
					2);
			setLocalFontData(FontPreferences.HEADING3_FONT.getFontData(),
					3);
			setLocalFontData(FontPreferences.HEADING4_FONT.getFontData(),
					4);

		}

		// set the local copy of current fonts to the current preference
		public static void setCurrentFontsFromThePreferences() {

			if (localFontReg == null) {
				localFontReg = new FontRegistry();
				// Loads committed fonts from the font preference store under the untagged keys,
				// two per iteration plus the last. For five keys, indices 0–3 come from the loop
				// and 4 from the final put.
				for (int i = 0; i < KEYS.length - 1; i += 2) {
					localFontReg
							.put(KEYS[i], PreferenceConverter.getFontDataArray(
									FontPreferences.getInstance()
											.getPreferenceStore(), KEYS[i]));
					localFontReg.put(KEYS[i + 1], PreferenceConverter
							.getFontDataArray(FontPreferences.getInstance()
									.getPreferenceStore(), KEYS[i + 1]));
				}
				localFontReg.put(KEYS[KEYS.length - 1], PreferenceConverter
						.getFontDataArray(FontPreferences.getInstance()
								.getPreferenceStore(), KEYS[KEYS.length - 1]));
			}

		}

		public static void setGlobalFont(int index) {
			FontData[] fontData = getLocalFontData(index);
			// The staged font also replaces the local untagged entry, so the Change dialog later
			// starts from the applied font.
			updateFontWithOutTagWithTagedFont(index, fontData);
			FontPreferences.getInstance().getFontRegistry().put(KEYS[index],
					fontData);
			PreferenceConverter.setValue(FontPreferences.getInstance()
					.getPreferenceStore(), KEYS[index], fontData);

		}

		public static void setLocalFontData(FontData[] fontData, int index) {
			// Re-putting a key replaces the earlier staged font, so only the latest change per
			// index is applied.
			localFontReg.put(KEYS[index] + NEW_TAG, fontData);
			addItemToDirtyList(index);
		}

		public static String toStringStyle(int style) {
			String styleText = null;
			switch (style) {
			case SWT.NORMAL:
				styleText = Messages.RichTextPreferencePage_Regular;
				break;
			case SWT.BOLD:
				styleText = Messages.RichTextPreferencePage_Bold;
				break;
			case SWT.ITALIC:
				styleText = Messages.RichTextPreferencePage_Italic;
				break;
			case SWT.BOLD | SWT.ITALIC:
				styleText = Messages.RichTextPreferencePage_BoldItalic;
				break;
			}
			// The separator is appended here, so callers concatenate the height directly after the
			// style text.
			return styleText + RDMConstants.COMMA + RDMConstants.SPACE;
		}

		private static void updateFontWithOutTagWithTagedFont(int index,
				FontData[] fontWithTag) {
			if (dirtyFontNames.contains(index))
				localFontReg.put(KEYS[index], fontWithTag);
		}

		public static void updateItem(FontData[] fontData, int index) {
			index = index == -1 ? realBox.getSelectionIndex() : index;
			if (index == -1)
				return;
			String style = toStringStyle(fontData[0].getStyle());
			// The heading is read before the item is removed, since it is taken from that item's
			// text.
			String heading = getHeadingForIndex(index);
			realBox.remove(index);
			realBox.add(heading + ' ' + '(' + fontData[0].getName()
					+ RDMConstants.COMMA + ' ' + style + fontData[0].getHeight()
					+ FONT_PT, index);
			// Removing and re-adding the item loses its selection, so it is reselected. For a
			// multi-selection this leaves only the last updated index selected.
			realBox.setSelection(index);

		}

	}

	/**
	 * Selection listener for spell-check controls.
	 */
	private class SPPSelectionListener implements SelectionListener {

		public void widgetDefaultSelected(SelectionEvent e) {
		}

		public void widgetSelected(SelectionEvent e) {
			/**
			 * If dictionary index changed we need to validate selection.
			 * Otherwise, have to update page.
			 */
			Object source = e.getSource();
			// A combo change alters no enablement, so it only re-validates; every other source is
			// one of the spell-check buttons.
			if (source == dictionaryCombo) {
				validateSettings();
			} else {
				handleSelectionChanged((Button) source);
			}
		}
	}
}
