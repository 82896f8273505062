/*
 * Builds a preference page with grid style, color and spacing controls, and supplies static
 * helpers that turn the stored combo indexes into drawing values. addFields lays out rows in five
 * columns, each row being a label plus two controls that span two columns each, and each editor is
 * bound to a "Global.grid..." key through addField. The color combo and the RGB picker stay in
 * step through one ColorChangedListener: picking a preset copies its RGB into the picker, and
 * editing the picker switches the combo to custom. initDefaults seeds the same keys, and the
 * static getters map stored indexes to SWT line styles, colors and spacing units.
 */
package com.ibm.rdm.ba.ui.diagram.preferences;

import com.ibm.rdm.ba.infra.ui.preferences.AbstractPreferencePage;
import com.ibm.rdm.ba.infra.ui.preferences.ComboFieldEditor;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.ba.ui.util.FloatFieldEditor;
import com.ibm.rdm.core.util.RDMConstants;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.ColorSelector;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

public class GridPreferencePage extends AbstractPreferencePage {

    /**
     * Combo positions for line styles. prepopulateLineStyles adds items at these indexes and
     * getGridStyle maps them back, so all three must change together.
     */
    public static final int INDEX_SOLID = 0;
    public static final int INDEX_DASH = 1;
    public static final int INDEX_DOT = 2;
    public static final int INDEX_DASHDOT = 3;
    public static final int INDEX_DASHDOTDOT = 4;

    /**
     * Combo positions for grid colors. INDEX_CUSTOM means the RGB stored under Global.gridRGBColor
     * is used instead of a preset. DEFAULT_COLOR_INDEX is the grey preset, used for defaults and
     * as the fallback RGB.
     */
    public static final int INDEX_CUSTOM = 0;
    public static final int INDEX_GREY = 1;
    public static final int INDEX_BLACK = 2;
    public static final int INDEX_BLUE = 3;
    public static final int DEFAULT_COLOR_INDEX = INDEX_GREY;

    /**
     * Combo positions for spacing units, consumed by getGridSizeInStdGridUnits.
     */
    public static final int INDEX_MM = 0;
    public static final int INDEX_CM = 1;
    public static final int INDEX_INCH = 2;

    private BooleanFieldEditor showGrid = null;
    private ComboFieldEditor styleFieldEditor;
    private ComboFieldEditor colorFieldEditor;
    private ColorFieldEditor colorPickFieldEditor;
    private FloatFieldEditor gridSpacingFieldEditor;
    private ComboFieldEditor spacingUnitFieldEditor;

    @Override
    protected void addFields(Composite parent) {
        Group gridGroup = new Group(parent, SWT.NONE);
        gridGroup.setLayout(new GridLayout());
        gridGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        gridGroup.setText(Messages.GridPreferencePage_gridGroup);

        Composite gridComposite = new Composite(gridGroup, SWT.NONE);
        // There are five equal columns, and each row is a label in one column plus two composites
        // spanning two columns each. Every create*Controls method must therefore fill exactly five
        // cells, or later rows shift.
        GridLayout gridLayout = new GridLayout(5, true);
        gridComposite.setLayout(gridLayout);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridComposite.setLayoutData(gridData);

        createGridStyleControls(gridComposite);
        createGridColorControls(gridComposite);
        createGridSpacingControls(gridComposite);
    }

    /**
     * Places the show-grid checkbox in its own composite spanning all five columns, so it takes a
     * full row rather than one cell.
     */
    protected void createGridCheck(Composite parent) {
        Composite checkComp = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        checkComp.setLayout(gridLayout);
        GridData gridData = new GridData();
        gridData.horizontalSpan = 5;
        checkComp.setLayoutData(gridData);

        showGrid = new BooleanFieldEditor("Global.showGrid", Messages.GridRulerPreferencePage_showGrid_check, checkComp);
        addField(showGrid);
    }

    protected void createGridStyleControls(Composite parent) {

        // label
        Label colorLabel = new Label(parent, SWT.NONE);
        colorLabel.setText(Messages.GridPreferencePage_gridStyle);

        // combo
        Composite lineStyleComp = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        lineStyleComp.setLayout(gridLayout);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        lineStyleComp.setLayoutData(gridData);

        // load combo
        styleFieldEditor = new ComboFieldEditor("Global.gridStyle", "", lineStyleComp, 1, false,
                0, 0, true);
        // Items are added after the editor is built, at positions matching the INDEX_* constants
        // that the stored value refers to.
        prepopulateLineStyles(styleFieldEditor.getComboControl());
        addField(styleFieldEditor);

        // extra (empty) composite
        Composite lineStyleExtraComp = new Composite(parent, SWT.NONE);
        // This empty filler spans the last two columns so the five-column row is complete.
        lineStyleExtraComp.setLayout(new GridLayout());
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        lineStyleExtraComp.setLayoutData(gridData);
    }

    protected void createGridColorControls(Composite parent) {

        // label
        Label colorLabel = new Label(parent, SWT.NONE);
        colorLabel.setText(Messages.GridPreferencePage_gridColor);

        // combo
        Composite colorComp = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout();
        colorComp.setLayout(gridLayout);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        colorComp.setLayoutData(gridData);

        // load combo
        colorFieldEditor = new ComboFieldEditor("Global.gridColor", "", colorComp, 1, false,
                0, 0, true);
        prepopulateColors(colorFieldEditor.getComboControl());
        addField(colorFieldEditor);
        // The combo shares colorChangedListener with the picker below, so choosing a preset
        // updates the picker's RGB.
        colorFieldEditor.getComboControl().addSelectionListener(colorChangedListener);

        // color picker
        Composite displayColorComp = new Composite(parent, SWT.NONE);
        gridLayout = new GridLayout();
        displayColorComp.setLayout(gridLayout);
        gridData = new GridData();
        gridData.horizontalSpan = 2;
        displayColorComp.setLayoutData(gridData);

        colorPickFieldEditor = new ColorFieldEditor("Global.gridRGBColor", "", displayColorComp);
        addField(colorPickFieldEditor);

        // set initial color pick state
        int prefColor = getPreferenceStore().getInt("Global.gridColor");
        // The picker is seeded by hand from the stored color index. For custom, the stored RGB
        // string is parsed, falling back to the grey preset's RGB if it cannot be read. Otherwise
        // the preset's RGB is shown; for example, index 2 shows black.
        if (prefColor == GridPreferencePage.INDEX_CUSTOM) {
            colorPickFieldEditor.getColorSelector().setColorValue(StringConverter.asRGB(
                    getPreferenceStore().getString("Global.gridRGBColor"), // from preferences
                    getGridColor(DEFAULT_COLOR_INDEX).getRGB())); // default if unspecified
        } else {
            RGB color = getGridColor(prefColor).getRGB();
            colorPickFieldEditor.getColorSelector().setColorValue(color);
        }

        // listen to changes
        colorPickFieldEditor.getColorSelector().addListener(colorChangedListener);
    }

    protected void createGridSpacingControls(Composite parent) {

        // label
        Label spaceLabel = new Label(parent, SWT.NONE);
        spaceLabel.setText(Messages.GridRulerPreferencePage_gridSpacing_label_units);

        // spacing
        Composite spaceComp = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, true);
        spaceComp.setLayout(gridLayout);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.horizontalSpan = 2;
        spaceComp.setLayoutData(gridData);

        gridSpacingFieldEditor = new FloatFieldEditor("Global.gridSpacing", "", spaceComp);
        // Spacing accepts 0.1 to 100 in the chosen unit with at most two decimals. The unit itself
        // is stored separately under Global.gridSpacingUnit.
        gridSpacingFieldEditor.setValidRange(0.1f, 100.0f);
        gridSpacingFieldEditor.setMaxDecimals(2); // support 2 decimal places
        gridSpacingFieldEditor.setValidateStrategy(0);
        addField(gridSpacingFieldEditor);

        // units
        Composite unitComp = new Composite(parent, SWT.NONE);
        gridLayout = new GridLayout(2, true);
        unitComp.setLayout(gridLayout);
        gridData = new GridData();
        gridData.horizontalSpan = 2;
        unitComp.setLayoutData(gridData);

        // load combo
        spacingUnitFieldEditor = new ComboFieldEditor("Global.gridSpacingUnit", "", unitComp, 1, false,
                0, 0, true);
        prepopulateUnits(spacingUnitFieldEditor.getComboControl());
        addField(spacingUnitFieldEditor);
    }

    protected void prepopulateLineStyles(Combo combo) {
        combo.add(Messages.GridPreferencePage_gridStyle_Solid, INDEX_SOLID);
        combo.add(Messages.GridPreferencePage_gridStyle_Dash, INDEX_DASH);
        combo.add(Messages.GridPreferencePage_gridStyle_Dot, INDEX_DOT);
        combo.add(Messages.GridPreferencePage_gridStyle_DashDot, INDEX_DASHDOT);
        combo.add(Messages.GridPreferencePage_gridStyle_DashDotDot, INDEX_DASHDOTDOT);
    }

    protected void prepopulateColors(Combo combo) {
        combo.add(Messages.GridPreferencePage_gridColor_Custom, INDEX_CUSTOM);
        combo.add(Messages.GridPreferencePage_gridColor_Grey, INDEX_GREY);
        combo.add(Messages.GridPreferencePage_gridColor_Black, INDEX_BLACK);
        combo.add(Messages.GridPreferencePage_gridColor_Blue, INDEX_BLUE);
    }

    protected void prepopulateUnits(Combo combo) {
        combo.add(Messages.GridPreferencePage_gridColor_unit_milimeters, INDEX_MM);
        combo.add(Messages.GridPreferencePage_gridColor_unit_centimeters, INDEX_CM);
        combo.add(Messages.GridPreferencePage_gridColor_unit_inches, INDEX_INCH);
    }

    /**
     * Maps a stored style index to an SWT line style constant. INDEX_SOLID and any unknown index
     * give SWT.LINE_SOLID.
     */
    public static int getGridStyle(int index) {
        switch (index) {
            case GridPreferencePage.INDEX_DASH:
                return SWT.LINE_DASH;
            case GridPreferencePage.INDEX_DOT:
                return SWT.LINE_DOT;
            case GridPreferencePage.INDEX_DASHDOT:
                return SWT.LINE_DASHDOT;
            case GridPreferencePage.INDEX_DASHDOTDOT:
                return SWT.LINE_DASHDOTDOT;
            case GridPreferencePage.INDEX_SOLID:
            default:
                return SWT.LINE_SOLID;
        }
    }

    /**
     * Maps a color index to a Color. Grey is built fresh as RGB 230,230,230 with no device, and
     * black and blue come from draw2d ColorConstants. INDEX_CUSTOM and unknown indexes fall
     * through to light gray, so a caller handling custom must read Global.gridRGBColor itself.
     */
    public static Color getGridColor(int index) {
        switch (index) {
            case GridPreferencePage.INDEX_GREY:
                return new Color(null, 230, 230, 230);
            case GridPreferencePage.INDEX_BLACK:
                return ColorConstants.black;
            case GridPreferencePage.INDEX_BLUE:
                return ColorConstants.lightBlue;
            default:
                return ColorConstants.lightGray;
        }
    }

    /**
     * Converts spacing to whole standard grid units at 100 per millimetre, which gives 1000 per
     * centimetre and 2540 per inch. For example, the default 16 mm gives 1600 and 1.5 inch gives
     * 3810. The cast truncates, so 0.01 inch (25.4) gives 25, and an unknown unit index simply
     * truncates the value.
     */
    public static int getGridSizeInStdGridUnits(float value, int unitIndex) {
        switch (unitIndex) {
            case GridPreferencePage.INDEX_MM:
                return (int) (value * 100f);
            case GridPreferencePage.INDEX_CM:
                return (int) (value * 1000f);
            case GridPreferencePage.INDEX_INCH:
                return (int) (value * 2540f);
            default:
                return (int) value;
        }
    }

    @Override
    protected void initHelp() {
    }

    /**
     * Registers defaults for every key the page edits: grid hidden, solid style, the grey preset,
     * 16 as spacing and millimetres as the unit. The grey preset's RGB is also stored as red,
     * green and blue joined with RDMConstants.COMMA, the form createGridColorControls reads back
     * for a custom color.
     */
    public static void initDefaults(IPreferenceStore preferenceStore) {
        preferenceStore.setDefault("Global.showGrid", false);
        preferenceStore.setDefault("Global.gridStyle", 0);
        preferenceStore.setDefault("Global.gridColor", DEFAULT_COLOR_INDEX);
        RGB rgb = getGridColor(DEFAULT_COLOR_INDEX).getRGB();
        String rgbString = new StringBuilder().append(rgb.red).append(RDMConstants.COMMA)
            .append(rgb.green).append(RDMConstants.COMMA)
            .append(rgb.blue).toString();
        preferenceStore.setDefault("Global.gridRGBColor", rgbString);
        preferenceStore.setDefault("Global.gridSpacing", 16);
        preferenceStore.setDefault("Global.gridSpacingUnit", GridPreferencePage.INDEX_MM);
    }

    /**
     * One listener instance serves both the color combo, through selection events, and the color
     * picker, through property changes.
     */
    ColorChangedListener colorChangedListener = new ColorChangedListener();

    /**
     * Keeps the combo and the picker consistent in both directions. Each handler checks the event
     * source against this page's own control, so events from other sources are ignored.
     */
    protected class ColorChangedListener implements SelectionListener, IPropertyChangeListener {

        public void widgetDefaultSelected(SelectionEvent e) {
            // A default selection, such as Enter in the combo, is handled like a normal selection.
            widgetSelected(e);
        }

        public void widgetSelected(SelectionEvent e) {
            if (e.getSource() instanceof Combo &&
                    colorFieldEditor.getComboControl().equals(e.getSource())) {
                // Choosing custom leaves the picker's current RGB as the starting custom color,
                // while any preset overwrites the picker with that preset's RGB.
                if (colorFieldEditor.getComboControl().getSelectionIndex() != INDEX_CUSTOM) {
                    Color color = GridPreferencePage
                            .getGridColor(colorFieldEditor.getComboControl().getSelectionIndex());
                    colorPickFieldEditor.getColorSelector()
                            .setColorValue(color.getRGB());
                }
            }
        }

        public void propertyChange(PropertyChangeEvent event) {
            if (event.getSource() instanceof ColorSelector &&
                    colorPickFieldEditor.getColorSelector().equals(event.getSource())) {
                // Any color chosen in the picker marks the combo as custom, so the stored index
                // then points at Global.gridRGBColor.
                colorFieldEditor.getComboControl().select(INDEX_CUSTOM);
            }
        }
    }
}
