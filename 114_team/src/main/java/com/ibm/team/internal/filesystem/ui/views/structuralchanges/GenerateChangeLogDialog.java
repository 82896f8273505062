/*
 * Shows a modal dialog that gathers the options for generating a change log, prefilled from an
 * instance-scope preference node, and turns the user's choices into a
 * GenerateChangeLogDialogResult when OK is pressed. The constructor opens the preference node.
 * createDialogArea and createAdvancedOptions then build the widgets through helper factories,
 * which read each initial value from that node and record the widget in a key map. Checkboxes
 * nested under a parent checkbox are recorded in a dependency map, so their enablement follows the
 * parent. The OK button is driven by a combined status built from the output-target part and the
 * date format field. okPressed reads every widget into a ChangeLogCustomizer and a
 * BaseChangeLogEntryVisitor, writes the same keys back to the preference node, and leaves the
 * result for getResult.
 */
package com.ibm.team.internal.filesystem.ui.views.structuralchanges;

import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.snapshot.FlowType;
import com.ibm.team.filesystem.ide.ui.internal.dialogs.ClipboardOrFilePart;
import com.ibm.team.filesystem.rcp.core.internal.changelog.BaseChangeLogEntryVisitor;
import com.ibm.team.filesystem.rcp.core.internal.changelog.ChangeLogCustomizer;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.internal.databinding.CombinedStatus;
import com.ibm.team.repository.rcp.ui.internal.databinding.DatabindingUtil;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.bindings.TriggerSequence;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.LayoutConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.keys.IBindingService;
import org.osgi.service.prefs.Preferences;

/**
 * Dialog to confirm non-default options for generating the change log.
 */
public class GenerateChangeLogDialog extends TitleAreaDialog {
    /**
     * Keys under which each checkbox, text field and the combo are stored in the preference node;
     * they are read when widgets are created and written in okPressed, so renaming one drops the
     * user's saved choice.
     */
    private static final String PREF_TYPE_COMPONENTS = "selected_type_components"; //$NON-NLS-1$
    private static final String PREF_TYPE_BASELINES = "selected_type_baselines"; //$NON-NLS-1$
    private static final String PREF_TYPE_CHANGESETS = "selected_type_changesets"; //$NON-NLS-1$
    private static final String PREF_TYPE_WORKITEMS = "selected_type_workitesm"; //$NON-NLS-1$
    private static final String PREF_TYPE_FILESYSTEM = "selected_type_filesystem"; //$NON-NLS-1$
    private static final String PREF_HIDE_EMPTY_DIRECTIONS = "selected_hide_empty_direction"; //$NON-NLS-1$
    private static final String PREF_HIDE_UNCHANGED_COMPONENTS = "selected_hide_unchanged_components"; //$NON-NLS-1$
    private static final String PREF_APPEARANCE_BL_CONTRIB = "selected_show_bl_contrib"; //$NON-NLS-1$
    private static final String PREF_APPEARANCE_BL_DATE = "selected_show_bl_date"; //$NON-NLS-1$
    private static final String PREF_APPEARANCE_CS_CONTRIB = "selected_show_cs_contrib"; //$NON-NLS-1$
    private static final String PREF_APPEARANCE_CS_DATE = "selected_show_cs_date"; //$NON-NLS-1$
    private static final String PREF_APPEARANCE_CS_WORKITEMS = "selected_show_cs_workitems"; //$NON-NLS-1$
    private static final String PREF_REROOT = "selected_reroot"; //$NON-NLS-1$
    private static final String PREF_TEMPLATE_NAME = "text_template_name"; //$NON-NLS-1$
    /**
     * Contributor template used when no saved value exists; the brace tokens match the tokens
     * offered by the name content assist below.
     */
    private static final String DEFAULT_CONTRIB_FORMAT = "{name} <{email}>"; //$NON-NLS-1$
    private static final String CONTRIB_FORMAT_USER_ID = "{userid}"; //$NON-NLS-1$
    private static final String CONTRIB_FORMAT_NAME = "{name}"; //$NON-NLS-1$
    private static final String CONTRIB_FORMAT_EMAIL = "{email}"; //$NON-NLS-1$
    private static final String CONTRIB_FORMAT_ITEM_ID = "{itemid}"; //$NON-NLS-1$
    private static final String PREF_TEMPLATE_DATE = "text_template_date"; //$NON-NLS-1$
    /**
     * Date pattern used when no saved value exists; it must be a valid SimpleDateFormat pattern or
     * the OK button starts disabled.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd"; //$NON-NLS-1$
    private static final String DATE_FORMAT_0 = "yyyy/MM/dd"; //$NON-NLS-1$
	private static final String DATE_FORMAT_1 = "dd/MM/yyyy"; //$NON-NLS-1$
	private static final String DATE_FORMAT_2 = "EEE, MMM d, ''yy"; //$NON-NLS-1$
	/**
	 * Labels shown in the reroot combo; index i here corresponds to index i in REROOT_VALUES, so
	 * both arrays must keep the same length and order.
	 */
	private static final String[] REROOT_STRINGS = new String[] {
        Messages.GenerateChangeLogDialog_REROOT_DISABLED,
        Messages.GenerateChangeLogDialog_REROOT_ROOT,
        Messages.GenerateChangeLogDialog_REROOT_DIRECTION,
        Messages.GenerateChangeLogDialog_REROOT_COMPONENTS,
        Messages.GenerateChangeLogDialog_REROOT_BASELINES
    };
    /**
     * Stored value that means no rerooting; getRerootValue turns it into null for the customizer.
     */
    private static final String REROOT_VALUE_DEFAULT = "(nothing)"; //$NON-NLS-1$
    /**
     * Values saved to preferences and passed to the customizer, matched by index to
     * REROOT_STRINGS; for example, selecting the third label stores and passes
     * "clentry_direction".
     */
    private static final String [] REROOT_VALUES = new String[] {
        REROOT_VALUE_DEFAULT,
        "clentry_root", //$NON-NLS-1$
        "clentry_direction", //$NON-NLS-1$
        "clentry_component", //$NON-NLS-1$
        "clentry_baseline" //$NON-NLS-1$
    };
    
    /**
     * Maps a parent checkbox to the checkboxes enabled only while it is selected; only
     * createIndentedButton adds entries, so only the baselines and change sets checkboxes ever
     * become keys.
     */
    private HashMap<Button, List<Button>> buttonDependencies = new HashMap<Button, List<Button>>();
    /**
     * Every checkbox made by createRootButton or createIndentedButton, keyed by its preference
     * key, so okPressed can save all of them in one loop.
     */
    private HashMap<String, Button> buttonPrefKeys = new HashMap<String, Button>();
    /**
     * Template text fields keyed by preference key, filled by createTemplateText and saved in
     * okPressed.
     */
    private HashMap<String, Text> textPrefKeys = new HashMap<String, Text>();

    private Button includeComponents;
    private Button includeChangeSets;
    private Button includeBaselines;
    private Button includeFilesystem;
    private Button includeWorkItems;
    
    private Button showChangeSetsContrib;
    private Button showChangeSetsCreationDate;
    private Button showChangeSetsWorkItems;

    private Button showFlowIncoming;
    private Button showFlowOutgoing;
    private Button showFlowBoth;
    private Button filterEmptyDirections;
    private Button filterUnchangedComponents;
    
    private Button showBaselinesContrib;
    private Button showBaselinesCreationDate;
    private Combo formatWorkitemParent;
    
    private Text templateName;
    private DateFormatPart templateDate;
    
    /**
     * Aggregates the validation statuses of the output-target part and the date format field;
     * create() binds it to the OK button and the title area message.
     */
    private CombinedStatus validationStatus = new CombinedStatus();

	/**
	 * Preference node for this dialog class, opened in the constructor before any widget reads its
	 * initial value from it.
	 */
	private Preferences prefs;

	private ControlDecoration templateNameDecoration;

	private ControlDecoration templateDateDecoration;

    /**
     * Stays null until okPressed runs, so a caller gets null after Cancel or after closing the
     * window.
     */
    private GenerateChangeLogDialogResult result;
    
    private ClipboardOrFilePart clipboardOrFilePart;

	/**
	 * Supplies the flow direction that preselects one of the direction radio buttons.
	 */
	private final GenerateChangeLogDialogInput input;
    
    //Input class for Dialog box
    public static class GenerateChangeLogDialogInput {
    	/**
    	 * May match none of the three direction radio buttons, in which case none starts selected
    	 * and getFlowType falls back to Both.
    	 */
    	private final FlowType suggestedFlowType;
		/**
		 * @param suggestedFlowType the flow type that will be initially used by the dialog
		 */
		public GenerateChangeLogDialogInput(FlowType suggestedFlowType) {
			this.suggestedFlowType = suggestedFlowType;
		}

		/**
		 * @return the suggestedFlowType
		 */
		public FlowType getSuggestedFlowType() {
			return suggestedFlowType;
		}
    	
    }
    
    //Holds the results of the dialog box
	@SuppressWarnings("visibility")
    public static class GenerateChangeLogDialogResult {
        private ChangeLogCustomizer customizer;
        private BaseChangeLogEntryVisitor visitor;
		private ClipboardOrFilePart.ClipboardOrFileResult clipboardOrFile;
        
		/**
		 * Bundles what okPressed built: the customizer decides which elements and directions go
		 * into the log, the visitor decides how entries are formatted, and the clipboard-or-file
		 * result says where the output goes.
		 */
		@SuppressWarnings("hiding")
		public GenerateChangeLogDialogResult(ChangeLogCustomizer customizer, BaseChangeLogEntryVisitor visitor, ClipboardOrFilePart.ClipboardOrFileResult clipboardOrFile) {
            this.customizer = customizer;
            this.visitor = visitor;
            this.clipboardOrFile = clipboardOrFile;
        }
		
		 public ChangeLogCustomizer getCustomizer() {
			 return customizer;
        }
		 public BaseChangeLogEntryVisitor getVisitor() {
            return visitor;
        }
		 public ClipboardOrFilePart.ClipboardOrFileResult getClipboardOrFile() {
			 return clipboardOrFile;
        }
    }
    
    
    /**
     * Wraps a text field whose contents are checked as a SimpleDateFormat pattern after each edit,
     * exposing the outcome as an observable status that the dialog adds to its combined status.
     */
    static class DateFormatPart {
        /**
         * Starts as OK so a freshly created field does not block the dialog before the first edit.
         */
        private WritableValue validationStatus;
        Text text;
        /**
         * SWT raises the verify event before the new text is stored, so the check is posted to the
         * display to run a short time later. The disposed test covers the dialog closing before
         * the timer fires.
         */
        public DateFormatPart(Composite composite, int style) {
            text = new Text(composite, style);
            text.addVerifyListener(new VerifyListener() {
                @Override
                public void verifyText(VerifyEvent e) {
                    // validate once the edit has been applied to the control
                    Display.getCurrent().timerExec(10, new Runnable() {
                        @Override
                        public void run() {
                            if (!text.isDisposed()) {
                                DateFormatPart.this.verifyText(text.getText());
                            }
                        }
                    });
                }
            });
            
            validationStatus = new WritableValue();
            validationStatus.setValue(Status.OK_STATUS);
        }
        
        /**
         * Checks the pattern by constructing a SimpleDateFormat and catching the
         * IllegalArgumentException it throws for bad patterns. For example, "yyyy/MM/dd" yields
         * OK, while "yyyy/qq" fails on the unknown letter q and yields an error status whose
         * message names the pattern. An empty string is accepted.
         */
        final void verifyText(String format) {
            try {
                new SimpleDateFormat(format);
                validationStatus.setValue(Status.OK_STATUS);
            } catch (IllegalArgumentException e) {
                validationStatus.setValue(FileSystemStatusUtil.getStatusFor(IStatus.ERROR,NLS.bind(Messages.GenerateChangeLogDialog_INVALID_DATE_FORMAT, format), e));
            }
        }

        public Text getControl() {
            return text;
        }

        /**
         * The dialog adds this observable to its combined status, so an error here disables OK
         * until the pattern parses again.
         */
        public IObservableValue getValidationStatus() {
            return validationStatus;
        }
        
    }

    /**
     * Opens the preference node here because widget creation in createDialogArea reads initial
     * values from it.
     */
    public GenerateChangeLogDialog(Shell shell, GenerateChangeLogDialogInput input) {
        super(shell);
        this.input = input;
        this.prefs = getInstanceScope();
    }

	/**
	 * The OK button exists only after super.create() has built the button bar, so the binding has
	 * to follow that call. From then on the combined status enables or disables OK and drives the
	 * title area message, with the heading text used when nothing is wrong.
	 */
	@Override
	public void create() {
		super.create();
		setTitle(Messages.CopyChangeLogDialog_HEADING_TITLE);
		
		
		DatabindingUtil.bindMessage(this,getButton(IDialogConstants.OK_ID), validationStatus, Messages.CopyChangeLogDialog_HEADING_TEXT);
	}

	/**
	 * Uses a child node named after this class's full name under the plug-in's instance-scope
	 * node, so each dialog class keeps its own set of keys.
	 */
	private Preferences getInstanceScope() {
		return new InstanceScope().getNode("com.ibm.team.filesystem.ide.ui").node(getClass().getName()); //$NON-NLS-1$
	}
	
    /**
     * Builds the content inside a vertically scrolling composite. On top is the output-target
     * part, then the element type group, then a collapsible advanced section. Enablement is synced
     * and validation sources are registered only after every widget exists, because both read
     * fields that createAdvancedOptions assigns.
     */
    @Override
	protected Control createDialogArea(Composite parent) {
        Composite dialogArea = (Composite)super.createDialogArea(parent);
        // Expanding in both directions with a minimum size lets the content fill the visible area
        // while a scrollbar appears only when the content is taller than the client area.
        final ScrolledComposite scroll = new ScrolledComposite(dialogArea, SWT.V_SCROLL);
        final Composite composite = new Composite(scroll, SWT.NONE);
        scroll.setExpandVertical(true);
        scroll.setExpandHorizontal(true);
        scroll.setContent(composite);

        
        GridLayoutFactory layoutFactory = GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins());
        GridDataFactory.fillDefaults().grab(true, true).applyTo(scroll);
        // Recomputes the minimum size whenever the viewport changes, so content wrapped to the new
        // width keeps a correct scroll height.
        scroll.addControlListener(new ControlAdapter() {
        	public void controlResized(ControlEvent e) {
        		resizeForScroll(scroll, composite);
        	}
        });

        
        // Configures the output-target part with a preference subnode of its own and with file
        // filters for change log files and all files, each filter paired with a display name.
        this.clipboardOrFilePart = new ClipboardOrFilePart(new ClipboardOrFilePart.ClipboardOrFilePartInput(null, Messages.ClipboardOrFilePart_FILE, Messages.BrowsableFilenameField_0, 
        		            prefs.node("clipboardOrFile"), true, new String[] { //$NON-NLS-1$
        					"*.changelog", "*.*"}, //$NON-NLS-1$ //$NON-NLS-2$
                                                    new String[] {Messages.GenerateChangeLogDialog_CHANGE_LOG_FILE_NAME, Messages.CreatePatchPart_12}));
        		
        this.clipboardOrFilePart.create(composite,WidgetFactoryContext.forDialogBox());
        
        // Only widgetSelected is acted on: toggling a top-level type checkbox re-enables or
        // disables its indented options.
        SelectionListener rootSelectionListener = new SelectionListener() {
            @Override
			public void widgetDefaultSelected(SelectionEvent e) {
            }
            
            @Override
			public void widgetSelected(SelectionEvent e) {
                updateEnablement((Button)e.widget);
            }
        };
        
        // Each indented option is created right after its parent checkbox so it appears beneath it
        // and is registered as that parent's dependent.
        Group groupType = new Group(composite, SWT.NONE);
        groupType.setText(Messages.CopyChangeLogDialog_TYPE_GROUP_HEADING);
        this.includeComponents = createRootButton(groupType, Messages.CopyChangeLogDialog_TYPE_COMPONENTS, PREF_TYPE_COMPONENTS, true, rootSelectionListener);
        this.includeBaselines = createRootButton(groupType, Messages.CopyChangeLogDialog_TYPE_BASELINES, PREF_TYPE_BASELINES, true, rootSelectionListener);
        this.showBaselinesContrib = createIndentedButton(groupType, Messages.CopyChangeLogDialog_SHOW_BASELINE_CREATOR, PREF_APPEARANCE_BL_CONTRIB,false, includeBaselines);
        this.showBaselinesCreationDate = createIndentedButton(groupType, Messages.CopyChangeLogDialog_SHOW_BASELINE_CREATION_DATE, PREF_APPEARANCE_BL_DATE,false, includeBaselines);
        this.includeChangeSets = createRootButton(groupType, Messages.CopyChangeLogDialog_TYPE_CHANGESETS, PREF_TYPE_CHANGESETS, true, rootSelectionListener);
        this.showChangeSetsContrib = createIndentedButton(groupType, Messages.CopyChangeLogDialog_SHOW_CHANGESET_CREATOR, PREF_APPEARANCE_CS_CONTRIB,false, includeChangeSets);
        this.showChangeSetsCreationDate = createIndentedButton(groupType, Messages.CopyChangeLogDialog_SHOW_CHANGESET_CREATION_DATE, PREF_APPEARANCE_CS_DATE,false, includeChangeSets);
        this.showChangeSetsWorkItems = createIndentedButton(groupType, Messages.GenerateChangeLogDialog_SHOW_CHANGESET_WORKITEMS, PREF_APPEARANCE_CS_WORKITEMS,false, includeChangeSets);
        this.includeWorkItems = createRootButton(groupType, Messages.CopyChangeLogDialog_TYPE_WORKITEMS, PREF_TYPE_WORKITEMS, true, rootSelectionListener);
        // Unlike the other element types, file system paths are off unless the user saved them as
        // on.
        this.includeFilesystem = createRootButton(groupType, Messages.CopyChangeLogDialog_TYPE_FILESYSTEM, PREF_TYPE_FILESYSTEM, false, rootSelectionListener);
        layoutFactory.generateLayout(groupType);

        
        // The advanced section starts collapsed. Expanding or collapsing it changes the content
        // height, so the listener recomputes the scroll size.
        WidgetToolkit toolkit = WidgetFactoryContext.forDialogBox().getToolkit();
        ExpandableComposite advancedOptions = toolkit.createExpandableComposite(composite, ExpandableComposite.TWISTIE);
        advancedOptions.setText(Messages.LoadAsWizardPage_AdvancedOptions);
        GridDataFactory.defaultsFor(advancedOptions).grab(true, false).align(SWT.FILL, SWT.FILL).applyTo(advancedOptions);
        advancedOptions.addExpansionListener(new ExpansionAdapter(){
           public void expansionStateChanged(ExpansionEvent e) {
               resizeForScroll(scroll, composite);
           }
        });
        
        Composite advancedOptionsArea = new Composite(advancedOptions, SWT.NONE);
        advancedOptions.setClient(advancedOptionsArea);
        
        createAdvancedOptions(advancedOptionsArea);
        
        // Applies the dialog font before the layouts are generated, since the generated layouts
        // size themselves from the controls' current fonts.
        applyDialogFont(parent);
        
        layoutFactory.generateLayout(advancedOptionsArea);        
        layoutFactory.generateLayout(composite);
        // Sets the initial enablement of the indented options from the saved state of their parent
        // checkboxes, which the listener alone would only do after a click.
        updateEnablement();

        // templateDate is assigned inside createAdvancedOptions, so this registration must stay
        // after that call.
        validationStatus.addStatus(clipboardOrFilePart.getValidationStatus());
        validationStatus.addStatus(templateDate.getValidationStatus());
        
        // Links the dialog area to its context help topic.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.ibm.team.filesystem.ide.ui.dialog_generatechangelog"); //$NON-NLS-1$
        return dialogArea;
    }

    
    /**
     * Measures the content at the viewport's current width with free height, so wrapped content
     * reports its real height before the scroll minimum is set.
     */
    private void resizeForScroll(ScrolledComposite scroll, Composite composite) {
		Rectangle r = scroll.getClientArea();
		// This is the absolute minimum size and will end up using big space
		Point size = composite.computeSize(r.width, SWT.DEFAULT);
		// the size of the scroll composite seems off by a few pixels
		scroll.setMinSize(size.x, size.y-5);
	}

	/**
	 * Creates three groups: filters, appearance (reroot combo, contributor and date templates with
	 * content assist), and flow direction. The filter checkboxes have no dependents, and the
	 * direction radios are not saved to preferences but follow the dialog input each time.
	 */
	private void createAdvancedOptions(Composite advancedOptionsArea) {
		Group groupFilter = new Group(advancedOptionsArea, SWT.NONE);
        groupFilter.setText(Messages.GenerateChangeLogDialog_FILTER_GROUP);
        
        // A null listener means these checkboxes never trigger updateEnablement; they are still
        // registered for saving through buttonPrefKeys.
        this.filterEmptyDirections = createRootButton(groupFilter, Messages.GenerateChangeLogDialog_HIDE_EMPTY_DIRECTIONS, PREF_HIDE_EMPTY_DIRECTIONS, false, null);
        this.filterUnchangedComponents = createRootButton(groupFilter, Messages.GenerateChangeLogDialog_HIDE_UNCHANGED_COMPONENTS, PREF_HIDE_UNCHANGED_COMPONENTS, false, null);

        GridDataFactory.fillDefaults().grab(true, true).applyTo(groupFilter);
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).generateLayout(groupFilter);

        Group groupAppearance = new Group(advancedOptionsArea, SWT.NONE);
        groupAppearance.setText(Messages.CopyChangeLogDialog_FORMATTING_GROUP);

        // The combo is read-only, so the only possible values come from REROOT_STRINGS.
        createLabel(groupAppearance, Messages.GenerateChangeLogDialog_LABEL_REROOT);
        this.formatWorkitemParent = new Combo(groupAppearance, SWT.READ_ONLY);
        this.formatWorkitemParent.setItems(REROOT_STRINGS);
        // Must run after setItems, because it selects by index.
        setRerootDefault();
        
        createLabel(groupAppearance, Messages.CopyChangeLogDialog_LABEL_NAME_TEMPLATE);
        this.templateName = new Text(groupAppearance, SWT.BORDER);
        createTemplateText(templateName, PREF_TEMPLATE_NAME, DEFAULT_CONTRIB_FORMAT);
        // The content-assist hint icon is shown only while the field is active, via the Activate
        // and Deactivate listener below.
        templateNameDecoration = new ControlDecoration(templateName, SWT.TOP | SWT.LEFT);
        templateNameDecoration.hide();
        
        Listener nameListener = new Listener() {
            @Override
			public void handleEvent(final Event event) {
            	if (event.type == SWT.Activate) {
            		templateNameDecoration.show();
            	}
            	if (event.type == SWT.Deactivate) {
                	templateNameDecoration.hide();
            	}
            }           
        };
        templateName.addListener(SWT.Activate, nameListener);
        templateName.addListener(SWT.Deactivate, nameListener);
        
        // The hint text names the key bound to the standard content-assist command when one
        // exists; with no binding, a generic message is used.
        String contentMessage = Messages.GenerateChangeLogDialog_CONTENT_ASSIST_ICON_0;
        IBindingService bindingService = (IBindingService) PlatformUI.getWorkbench().getAdapter(IBindingService.class);
        TriggerSequence[] activeBindings = bindingService.getActiveBindingsFor("org.eclipse.ui.edit.text.contentAssist.proposals"); //$NON-NLS-1$
        if (activeBindings.length != 0) {
            contentMessage = NLS.bind(Messages.GenerateChangeLogDialog_CONTENT_ASSIST_ICON_1, activeBindings[0].format());
        }
        templateNameDecoration.setDescriptionText(contentMessage);
        templateNameDecoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL).getImage());
       
        // Uses the first trigger of the first active binding when it is a plain KeyStroke.
        // Otherwise, for example with no binding or a multi-stroke sequence, it falls back to a
        // fixed MOD1-based keystroke, so both proposal adapters always have an activation key.
        KeyStroke keyStroke;
        if (activeBindings.length != 0 && activeBindings[0].getTriggers().length > 0 && activeBindings[0].getTriggers()[0] instanceof KeyStroke) {
            keyStroke = (KeyStroke) activeBindings[0].getTriggers()[0];
        } else {
            keyStroke = KeyStroke.getInstance(SWT.MOD1, 32);
        }
        
        // Name proposals use the adapter's default acceptance style, which inserts a token at the
        // caret and keeps the user's surrounding text, so tokens such as {name} and {email} can be
        // combined.
        IContentProposalProvider nameTemplateProposalProvider = getNameTemplateProposalProvider(getContribFormatValues());
        final ContentProposalAdapter nameContentProposalAdapter = new ContentProposalAdapter(templateName,
                new TextContentAdapter(), nameTemplateProposalProvider, keyStroke, null);
        nameContentProposalAdapter.setPopupSize(new Point(150, 65));

        createLabel(groupAppearance, Messages.CopyChangeLogDialog_LABEL_DATE_TEMPLATE);
        // Created through DateFormatPart so edits are validated; createTemplateText then fills in
        // the saved or default pattern.
        this.templateDate = new DateFormatPart(groupAppearance, SWT.BORDER);
        createTemplateText(templateDate.getControl(), PREF_TEMPLATE_DATE, DEFAULT_DATE_FORMAT);
        
        templateDateDecoration = new ControlDecoration(templateDate.getControl(), SWT.TOP | SWT.LEFT);
        templateDateDecoration.hide();
        
        Listener dateListener = new Listener() {
            @Override
			public void handleEvent(final Event event) {
            	if (event.type == SWT.Activate) {	
            		templateDateDecoration.show();
            	}           
            	if (event.type == SWT.Deactivate) {
            		templateDateDecoration.hide();
            	}
            }
        };
        templateDate.getControl().addListener(SWT.Activate, dateListener);
        templateDate.getControl().addListener(SWT.Deactivate, dateListener);

        // The date field reuses the same hint text as the name field, since both open with the
        // same keystroke.
        String contentMessageforDateTemplate = contentMessage;
        templateDateDecoration.setDescriptionText(contentMessageforDateTemplate);
        templateDateDecoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_CONTENT_PROPOSAL).getImage());
        
        // Replace mode swaps the whole field for the chosen pattern, because date patterns are
        // picked whole rather than assembled from tokens.
        IContentProposalProvider dateTemplateProposalProvider = getDateTemplateProposalProvider(getDateFormatValues());
        ContentProposalAdapter dateContentProposalAdapter = new ContentProposalAdapter(templateDate.getControl(),
                new TextContentAdapter(), dateTemplateProposalProvider, keyStroke, null);
        dateContentProposalAdapter.setPopupSize(new Point(225, 50));
        dateContentProposalAdapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);

        GridDataFactory.fillDefaults().grab(true, true).applyTo(groupAppearance);
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).numColumns(2).generateLayout(groupAppearance);
        
        Group groupDirection = new Group(advancedOptionsArea, SWT.NONE);
        groupDirection.setText(Messages.GenerateChangeLogDialog_DIRECTION_GROUP);

        // At most one radio is selected from the input's flow type. The three radios share a
        // group, so SWT keeps them mutually exclusive after user clicks.
        this.showFlowIncoming = createRadioButton(groupDirection, Messages.GenerateChangeLogDialog_DIRECTION_INCOMING, input.getSuggestedFlowType() == FlowType.Incoming);
        this.showFlowOutgoing = createRadioButton(groupDirection, Messages.GenerateChangeLogDialog_DIRECTION_OUTGOING, input.getSuggestedFlowType() == FlowType.Outgoing);
        this.showFlowBoth = createRadioButton(groupDirection, Messages.GenerateChangeLogDialog_DIRECTION_BOTH, input.getSuggestedFlowType() == FlowType.Both);

        GridDataFactory.fillDefaults().grab(true, true).applyTo(groupDirection);
        GridLayoutFactory.fillDefaults().margins(LayoutConstants.getMargins()).numColumns(3).generateLayout(groupDirection);
	}

	/**
	 * SWT.SHADOW_IN is passed as the label style; the label only carries text for the next control
	 * in a two-column grid.
	 */
	private void createLabel(Group parent, String text) {
        Label label = new Label(parent, SWT.SHADOW_IN);
        label.setText(text);
    }

	/**
	 * Selects the combo entry whose stored value matches the saved preference. When nothing
	 * matches, the combo is left without a selection, and getRerootIndex later treats that as
	 * index 0.
	 */
	private void setRerootDefault() {
        String value = prefs.get(PREF_REROOT, REROOT_VALUE_DEFAULT);
        for (int i = 0; i < REROOT_VALUES.length; i++) {
            if (REROOT_VALUES[i].equals(value)) {
                formatWorkitemParent.select(i);
                return;
            }
        }
        
    }

	/**
	 * Direction radios are not added to buttonPrefKeys, so their state is never saved and comes
	 * only from the dialog input.
	 */
	private Button createRadioButton(Group groupDirection, String text, boolean isSelected) {
        Button button = new Button(groupDirection, SWT.RADIO);
        button.setText(text);
        button.setSelection(isSelected);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.horizontalIndent = LayoutConstants.getMargins().x*2;
        button.setLayoutData(data);
        return button;
    }

	/**
	 * Reads the saved text or the default, turning a null into an empty string, and registers the
	 * field so okPressed saves it under the same key.
	 */
	private Text createTemplateText(Text control, String prefKey, String defaultValue) {
        String text = prefs.get(prefKey, defaultValue);
        control.setText(text == null ? "" : text); //$NON-NLS-1$
        textPrefKeys.put(prefKey, control);
        return control;
    }

	/**
	 * Creates a top-level checkbox whose state comes from the saved preference, attaches the
	 * listener only when one is given, and registers it for saving.
	 */
	private Button createRootButton(Group groupType, String text, String prefKey, boolean defaultValue, SelectionListener listener) {
        Button button = new Button(groupType, SWT.CHECK);
        button.setText(text);        
        button.setSelection(prefs.getBoolean(prefKey, defaultValue));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        button.setLayoutData(data);
        if (listener != null)
            button.addSelectionListener(listener);
        buttonPrefKeys.put(prefKey, button);
        return button;
    }

	/**
	 * Creates a checkbox indented by twice the standard horizontal margin and adds it to its
	 * parent's dependent list, creating that list on the first dependent. Enablement is set later
	 * by updateEnablement, not here.
	 */
	private Button createIndentedButton(Group parent,
            String text, String prefKey, boolean defaultValue, Button dependsOn) {
        Button button = new Button(parent, SWT.CHECK);
        button.setText(text);
        button.setSelection(prefs.getBoolean(prefKey, defaultValue));
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
        data.horizontalIndent = LayoutConstants.getMargins().x*2;
        button.setLayoutData(data);
       
        List<Button> depList = buttonDependencies.get(dependsOn);
        if (depList == null) {
            depList = new LinkedList<Button>();
            buttonDependencies.put(dependsOn, depList);
        }
        depList.add(button);
        buttonPrefKeys.put(prefKey, button);
        return button;
    }

    /**
     * Ignores the requested style and always uses a close box, a title and application modality in
     * the default orientation. The style has no resize flag, so the shell cannot be resized.
     */
    @Override
	protected void setShellStyle(int newShellStyle) {
        super.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.APPLICATION_MODAL
                | getDefaultOrientation());
    }

    @Override
	protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(Messages.CopyChangeLogDialog_DIALOG_TITLE);
    }

    /**
     * Walks every parent checkbox that has dependents; other checkboxes need no sync.
     */
    private void updateEnablement() {
        for(Button b : buttonDependencies.keySet()) {
            updateEnablement(b);
        }
    }
    
    /**
     * Enables each dependent exactly when the parent is checked. A checkbox with no dependents,
     * such as the components checkbox, returns at once.
     */
    private void updateEnablement(Button item) {
        List<Button> toToggle = buttonDependencies.get(item);
        if (toToggle == null) {
            return;
        }
        for(Button dependent : toToggle) {
            dependent.setEnabled(item.getSelection());
        }
    }

    /**
     * Valid only after the dialog closed through OK; otherwise it returns null.
     */
    public GenerateChangeLogDialogResult getResult() {
        return result;
    }

    /**
     * Builds the result before calling super.okPressed, because that call closes the dialog and
     * disposes the widgets read here.
     */
    @Override
	protected void okPressed() {
        ChangeLogCustomizer customizer = new ChangeLogCustomizer();
        // The direction is included in the output only when Both is chosen. The single work items
        // checkbox controls both work items and OSLC links, and the reroot depth is null when the
        // combo shows the default entry.
        customizer
            .setFlowsToInclude(getFlowType())
            .setIncludeDirection(showFlowBoth.getSelection())
            .setIncludeComponents(includeComponents.getSelection())
            .setIncludePaths(includeFilesystem.getSelection())
            .setIncludeChangeSets(includeChangeSets.getSelection())
            .setIncludeWorkItems(includeWorkItems.getSelection())
            .setIncludeOslcLinks(includeWorkItems.getSelection())
            .setIncludeBaselines(includeBaselines.getSelection())
            .setPruneEmptyDirections(filterEmptyDirections.getSelection())
            .setPruneUnchangedComponents(filterUnchangedComponents.getSelection())
            .setWorkItemRerootDepth(getRerootValue());
        
        // Reads the appearance checkboxes and both template fields while the widgets are still
        // alive.
        BaseChangeLogEntryVisitor visitor = createChangeLogVisitor();
        
        // Saves the output-target part's own choices before its result is taken and the dialog
        // closes.
        clipboardOrFilePart.savePreferences();

        result = new GenerateChangeLogDialogResult(customizer, visitor, clipboardOrFilePart.getResult());
        
        // Writes back every registered checkbox and template under the keys they were loaded from,
        // so the next dialog starts with these values.
        for(Map.Entry<String, Button> pair : buttonPrefKeys.entrySet()) {
            prefs.putBoolean(pair.getKey(), pair.getValue().getSelection());
        }
        for(Map.Entry<String, Text> pair : textPrefKeys.entrySet()) {
            prefs.put(pair.getKey(), pair.getValue().getText());
        }
        // Saves the stored value rather than the shown label, so changing the visible text does
        // not break saved preferences.
        prefs.put(PREF_REROOT, REROOT_VALUES[getRerootIndex()]);

        // Closes the dialog with the OK return code once the result and preferences are in place.
        super.okPressed();
    }

    /**
     * Maps a combo with no selection (-1) to index 0, so indexing REROOT_VALUES is always in
     * range.
     */
    private int getRerootIndex() {
        int i = formatWorkitemParent.getSelectionIndex();
        if (i == -1) {
            i = 0;
        }
        return i;
    }

    /**
     * Returns null for the default entry and the stored value otherwise. For example, index 0
     * gives null and index 4 gives "clentry_baseline".
     */
    private String getRerootValue() {
        int i = getRerootIndex();
        if (REROOT_VALUE_DEFAULT.equals(REROOT_VALUES[i])) {
            return null;
        }
        return REROOT_VALUES[i];
    }

    /**
     * Checks Incoming, then Outgoing. If neither is selected, including when Both is chosen or no
     * radio is selected, it returns Both.
     */
    private FlowType getFlowType() {
        if (showFlowIncoming.getSelection()) {
            return FlowType.Incoming;
        }
        if (showFlowOutgoing.getSelection()) {
            return FlowType.Outgoing;
        }
        return FlowType.Both;
    }

    /**
     * Copies the appearance options into a new visitor. The contributor and date templates are
     * passed as raw text, so the date text is whatever passed DateFormatPart's check when OK was
     * enabled.
     */
    private BaseChangeLogEntryVisitor createChangeLogVisitor() {
        BaseChangeLogEntryVisitor visitor = new BaseChangeLogEntryVisitor();
        visitor.setShowBaselineCreator(showBaselinesContrib.getSelection());
        visitor.setShowBaselineCreationDate(showBaselinesCreationDate.getSelection());
        visitor.setShowChangeSetCreator(showChangeSetsContrib.getSelection());
        visitor.setShowChangeSetCreationDate(showChangeSetsCreationDate.getSelection());
        visitor.setShowChangeSetWorkItems(showChangeSetsWorkItems.getSelection());
        // The work items checkbox also sets OSLC link display, mirroring what okPressed does for
        // the customizer.
        visitor.setShowChangeSetOslcLink(showChangeSetsWorkItems.getSelection());
        visitor.setContributorFormat(templateName.getText());
        visitor.setDateFormat(templateDate.getControl().getText());
        return visitor;
    }
    
    /**
     * Builds a new array on every call, holding the contributor tokens the name content assist
     * offers.
     */
    private static String[] getContribFormatValues() {
    	return new String[] {
    			CONTRIB_FORMAT_USER_ID,
    			CONTRIB_FORMAT_NAME,
    			CONTRIB_FORMAT_EMAIL,
    			CONTRIB_FORMAT_ITEM_ID
    	};
    }

    
    /**
     * Date patterns offered by the date content assist; each one matches a case in the label
     * switch of getDateTemplateProposalProvider.
     */
    private static String[] getDateFormatValues() {
    	return new String[] {
    			DATE_FORMAT_0,
    			DATE_FORMAT_1,
    			DATE_FORMAT_2
    	};
    }
    
    /**
     * The provider ignores the typed contents and caret position and returns a proposal for every
     * token each time, in array order.
     */
    private IContentProposalProvider getNameTemplateProposalProvider(final String[] nameTemplateProposals) {
        return new IContentProposalProvider() {
            
            @Override
			public IContentProposal[] getProposals(String contents, int position) {
                // Builds the proposal list from scratch on each request, so it always has one
                // entry per supplied token.
                List<IContentProposal> proposals = new ArrayList<IContentProposal>(nameTemplateProposals.length);
                for (String nameProposal : nameTemplateProposals) {
                	proposals.add(newNameTemplateProposal(nameProposal));
                }
                return proposals.toArray(new IContentProposal[proposals.size()]);
            }

            // Each proposal inserts its token and leaves the caret just past it; it has no
            // description, and its label pairs the token with a localized explanation.
            private IContentProposal newNameTemplateProposal(final String proposal) {
            return new IContentProposal() {
                   
                    @Override
					public String getContent() {
                        return proposal;
                    }
                   
                    @Override
					public int getCursorPosition() {
                        // Returning the proposal length places the caret right after the inserted
                        // token, ready for the next one.
                        return proposal.length();
                    }

                    @Override
					public String getDescription() {
                   
                        return null;
                    }

                    // Tokens that match none of the four known constants are shown as the raw
                    // token.
                    @Override
					public String getLabel() {
                    	String  label = proposal;
                    	if (proposal.equals(CONTRIB_FORMAT_USER_ID)){
                    		label = NLS.bind(Messages.GenerateChangeLogDialog_CONTENT_ASSIST_NAME_LABEL, CONTRIB_FORMAT_USER_ID, Messages.GenerateChangeLogDialog_CONTENT_ASSIST_NAME_0);
                    	}
                    	else if (proposal.equals(CONTRIB_FORMAT_NAME)){
                    		label = NLS.bind(Messages.GenerateChangeLogDialog_CONTENT_ASSIST_NAME_LABEL, CONTRIB_FORMAT_NAME, Messages.GenerateChangeLogDialog_CONTENT_ASSIST_NAME_1);
                    	}
                    	else if (proposal.equals(CONTRIB_FORMAT_EMAIL)){
                    		label = NLS.bind(Messages.GenerateChangeLogDialog_CONTENT_ASSIST_NAME_LABEL, CONTRIB_FORMAT_EMAIL, Messages.GenerateChangeLogDialog_CONTENT_ASSIST_NAME_2);
                    	}
                    	else if (proposal.equals(CONTRIB_FORMAT_ITEM_ID)){
                    		label = NLS.bind(Messages.GenerateChangeLogDialog_CONTENT_ASSIST_NAME_LABEL, CONTRIB_FORMAT_ITEM_ID, Messages.GenerateChangeLogDialog_CONTENT_ASSIST_NAME_3);
                    	}
                        return label;
                    }
                };
            }
        };
    }

    
    /**
     * Works like the name provider but for date patterns, and is used in replace mode so a chosen
     * pattern becomes the whole field.
     */
    private IContentProposalProvider getDateTemplateProposalProvider(final String[] dateTemplateProposals) {
        return new IContentProposalProvider() {
            
            @Override
			public IContentProposal[] getProposals(String contents, int position) {
                // As with name proposals, the typed text does not filter the list; every pattern
                // is offered each time.
                List<IContentProposal> proposals = new ArrayList<IContentProposal>(dateTemplateProposals.length);
                for (String nameProposal : dateTemplateProposals) {
                	proposals.add(newDateTemplateProposal(nameProposal));
                }
                return proposals.toArray(new IContentProposal[proposals.size()]);
            }

            // Each date proposal puts its pattern in the field and leaves the caret at its end.
            private IContentProposal newDateTemplateProposal(final String proposal) {
            return new IContentProposal() {
                   
                    @Override
					public String getContent() {
                        return proposal;
                    }
                   
                    @Override
					public int getCursorPosition() {
                        // After replacement the caret sits at the end of the pattern, which is now
                        // the whole field.
                        return proposal.length();
                    }

                    @Override
					public String getDescription() {
                   
                        return null;
                    }

                    // Pairs each known pattern with its localized description; a pattern not
                    // matched here is shown as is.
                    @Override
					public String getLabel() {
                    	String  label = proposal;
                    	if (proposal.equals(DATE_FORMAT_0)){
                    		label = NLS.bind(Messages.GenerateChangeLogDialog_CONTENT_ASSIST_DATE_LABEL,DATE_FORMAT_0, Messages.GenerateChangeLogDialog_CONTENT_ASSIST_DATE_0);
                    	}
                    	else if (proposal.equals(DATE_FORMAT_1)){
                    		label = NLS.bind(Messages.GenerateChangeLogDialog_CONTENT_ASSIST_DATE_LABEL,DATE_FORMAT_1, Messages.GenerateChangeLogDialog_CONTENT_ASSIST_DATE_1);
                    	}
                    	else if (proposal.equals(DATE_FORMAT_2)){
                    		label = NLS.bind(Messages.GenerateChangeLogDialog_CONTENT_ASSIST_DATE_LABEL,DATE_FORMAT_2, Messages.GenerateChangeLogDialog_CONTENT_ASSIST_DATE_2);
                    	}
                    	return label;
                    }
                };
            }
        };
    }


}
