/*
 * Shows the plan types of a project area in an editable grid and keeps their plan view settings in
 * a shared model. PlanTypesTransfomer turns a PlanTypesModel into flat view model rows with five
 * property columns. PlanTypesGadgetFactory then builds one cell per column: a status sprite, text
 * cells, and a toolbar with edit and remove actions. EditAction opens a plan views dialog built
 * from the model's plan view map; when it closes, the chosen view ids go into the model's
 * configuration data map through updatePlanView. DeleteAction confirms, searches a REST service
 * for plans that use the type, and then either lists those plans or drops the entry from the
 * model. The static fields carry the open dialog and the model from handle to the close callbacks.
 */
package com.ibm.team.apt.web.process.ui.internal.plantypes;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dom.BrowserEnvironment;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.HTMLTags;
import com.ibm.jdojo.dom.events.KeyboardEvent;
import com.ibm.jdojo.dom.events.MouseEvent;
import com.ibm.jdojo.jazz.ui.Dialog;
import com.ibm.jdojo.jazz.ui.Dialog.DialogParameters;
import com.ibm.jdojo.jazz.ui.StyledBox;
import com.ibm.jdojo.lang.Console;
import com.ibm.jdojo.lang.DojoObject;
import com.ibm.jdojo.lang.IJSFunction;
import com.ibm.jdojo.lang.reflection.Types;
import com.ibm.jdojo.repository.web.rest.TeamRepositoryExceptionData;
import com.ibm.jdojo.repository.web.transport.ServiceResponseHandler;
import com.ibm.jdojo.util.IMappable;
import com.ibm.jdojo.util.JSArray;
import com.ibm.jdojo.util.JSArrays;
import com.ibm.jdojo.util.JSMap;
import com.ibm.jdojo.util.JSStrings;
import com.ibm.jdojo.util.NLS;
import com.ibm.team.apt.api.common.IUIItemHandle;
import com.ibm.team.apt.api.common.planning.IConfigurationElement;
import com.ibm.team.apt.api.common.planning.IPlanType;
import com.ibm.team.apt.web.client.ServiceClient;
import com.ibm.team.apt.web.client.internal.dto.ConfigurationDTO;
import com.ibm.team.apt.web.client.internal.dto.PlanTypeDTO;
import com.ibm.team.apt.web.client.internal.dto.ResultDTO;
import com.ibm.team.apt.web.client.internal.dto.UIItemDTO;
import com.ibm.team.apt.web.process.ui.internal.common.PlanConfigurationCommonDialog;
import com.ibm.team.apt.web.process.ui.internal.common.PlanConfigurationConfirmationDialog;
import com.ibm.team.apt.web.process.ui.internal.common.PlanConfigurationImagePool;
import com.ibm.team.apt.web.process.ui.internal.planning.PlanViewsDialog;
import com.ibm.team.apt.web.process.ui.internal.planning.PlanViewsDialog.IOnCancelHandler;
import com.ibm.team.apt.web.process.ui.internal.planning.PlanViewsDialog.IOnCloseHandler;
import com.ibm.team.apt.web.process.ui.internal.planning.PlanViewsDialog.PlanViewsDialogParameters;
import com.ibm.team.apt.web.process.ui.internal.plantypes.PlanViewsGridViewer.PlanViewDefinition;
import com.ibm.team.rtc.foundation.api.ui.model.ColumnTag;
import com.ibm.team.rtc.foundation.api.ui.model.IColumn;
import com.ibm.team.rtc.foundation.api.ui.model.IColumnList;
import com.ibm.team.rtc.foundation.api.ui.model.IEntryColumn;
import com.ibm.team.rtc.foundation.api.ui.model.IPropertyColumn;
import com.ibm.team.rtc.foundation.api.ui.model.IPropertyColumnList;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModel;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReadFunction;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelTransformer;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdateFunction;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelUpdater;
import com.ibm.team.rtc.foundation.web.ui.actions.AbstractIdAction;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.AbstractGridGadgetFactory;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.CellGadget;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.ColumnHeaderGadget;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.GridRow;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.GridViewer;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.IGridGadgetFactory;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.IKeyboardHandler;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.IMouseClickHandler;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.ToolbarCell;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.ViewEntryGadget;
import com.ibm.team.rtc.foundation.web.ui.util.DialogDefaults;
import com.ibm.team.rtc.foundation.web.ui.util.Sprites;
import com.ibm.team.rtc.foundation.web.ui.util.sprite.ImageSource;

import java.util.ArrayList;
import java.util.List;

public class PlanTypesGridViewer extends DojoObject {

    /**
     * Dialog content created by the most recent EditAction.handle; being static, a new edit
     * replaces the reference held for every row.
     */
    private static PlanViewsDialog fgPlanViewsDialog;
    /**
     * Outer dialog that closeDialog closes; it stays null until the first edit, and closing before
     * then does nothing.
     */
    private static Dialog fgDialog;
    /**
     * Assigned in onCloseDialog just before the selection is applied to it.
     */
    private static PlanTypesModel fgPlanTypesModel;

    /**
     * Result of PlanTypeModelEntry.getType, which derives it from the string custom-type flag; it
     * picks the status sprite and tooltip.
     */
    public static enum PlanTypeType {
        CUSTOM, PREDEFINED
    }

    /**
     * Each constant is both a column id and the property descriptor that addColumn attaches;
     * newCellGadget and PlanTypesLabelCell cast the descriptor back to this enum to decide what to
     * render. STATUS has an empty label, so its header shows no text.
     */
    public enum PlanTypesColumn implements IMappable {
        STATUS(""), NAME("Name"), ID("Identifier"), DESC("Description"), ACTIONS("Actions");

        private final String fLabel;

        PlanTypesColumn(String label) {
            this.fLabel = label;
        }

        /**
         * The id is the constant name, for example "DESC", not the label "Description".
         */
        public String getIdentifier() {

            return name();
        }

        public String getLabel() {
            return fLabel;
        }
    }

    /**
     * Builds a flat grid: each model entry becomes a top-level Content entry tagged with the same
     * column info. inputChanged must run first so fInputModel and fViewModel are set; with a null
     * input, refreshModel builds only the header.
     */
    public static class PlanTypesTransfomer extends DojoObject implements IViewModelTransformer {

        private IViewModel fViewModel;
        private ColumnTag fItemColumnInfo;
        private PlanTypesModel fInputModel;

        public void inputChanged(IViewModel model, Object newInput) {
            fViewModel = model;
            fInputModel = (PlanTypesModel) newInput;
        }

        public void refreshModel(IViewModelUpdater updateAccessor) {
            // The header must be built first because addChildren tags each row with
            // fItemColumnInfo, which doRefreshHeader assigns.
            doRefreshHeader(updateAccessor);
            if (fInputModel != null) {
                for (PlanTypeModelEntry child : fInputModel.getRootElements()) {
                    // An empty path places the entry directly under the Content root, so there is
                    // no nesting.
                    addChildren(new Object[] {}, child, updateAccessor);
                }
            }

        }

        /**
         * Every row gets the same column info, whatever entry is asked about.
         */
        public ColumnTag provideColumnInfo(IViewEntry<?> entry, IViewModelReader readAccessor) {
            return fItemColumnInfo;
        }

        /**
         * Returns the direct children of the Content root; since the rows are flat, that is every
         * row.
         */
        public List<IViewEntry<?>> getElementsToExpandInitially() {
            return fViewModel.readModel(new IViewModelReadFunction<List<IViewEntry<?>>, RuntimeException>() {
                public List<IViewEntry<?>> run(IViewModelReader readAccessor) throws RuntimeException {

                    return readAccessor.getChildren(readAccessor.getRootEntry(IViewModel.Domain.Content));
                }

            });

        }

        /**
         * Creates one property column list, keyed by the entry class name, with five sized
         * columns. It then tags the Content root with that list, so the grid has both the row
         * column info and the header list.
         */
        private void doRefreshHeader(IViewModelUpdater updateAccessor) {
            IEntryColumn rootColumn = updateAccessor.getRootColumn();
            IPropertyColumnList itemColumns = rootColumn.addPropertyColumnList(
                    Types.getName(PlanTypeModelEntry.class), updateAccessor);
            // STATUS is the only column given a maximum width (15px); the other columns pass null
            // for max and differ only in minimum width and weight.
            addColumn(itemColumns, PlanTypesColumn.STATUS, new IColumn.Size(5, IColumn.Unit.px), new IColumn.Size(
                    15, IColumn.Unit.px), 3, updateAccessor);
            addColumn(itemColumns, PlanTypesColumn.NAME, new IColumn.Size(50, IColumn.Unit.px), null, 2, updateAccessor);
            addColumn(itemColumns, PlanTypesColumn.ID, new IColumn.Size(100, IColumn.Unit.px), null, 3, updateAccessor);
            addColumn(itemColumns, PlanTypesColumn.DESC, new IColumn.Size(20, IColumn.Unit.px), null, 0.5,
                    updateAccessor);
            addColumn(itemColumns, PlanTypesColumn.ACTIONS, new IColumn.Size(30, IColumn.Unit.px), null, 1,
                    updateAccessor);
            fItemColumnInfo = new ColumnTag(itemColumns, null);
            updateAccessor.setTag(updateAccessor.getRootEntry(IViewModel.Domain.Content), new ColumnTag(null,
                    new IColumnList[] { itemColumns }));
        }

        /**
         * The enum constant goes in as the property descriptor, and the cell factory later
         * switches on it.
         */
        private void addColumn(IPropertyColumnList columnList, PlanTypesColumn column, IColumn.Size min,
                IColumn.Size max, double weight, IViewModelUpdater updateAccessor) {
            IPropertyColumn result = columnList.addColumn(column.getIdentifier(), column.getLabel(), null,
                    column, updateAccessor);
            result.setSize(min, max, weight, updateAccessor);
        }

        /**
         * Adds one entry at the given path and tags it with the shared row column info; it does
         * not recurse into children.
         */
        private void addChildren(Object[] path, PlanTypeModelEntry element, IViewModelUpdater updateAccessor) {
            updateAccessor.setTag(updateAccessor.addEntry(IViewModel.Domain.Content, path, element), fItemColumnInfo);
        }

    }

    /**
     * Plain data holder that the caller fills and PlanTypeModelEntry copies from. initialValue is
     * not set by the constructor; it is read later through getPlanTypeInitialValueLabel.
     */
    public static class PlanTypesDefinition extends DojoObject {

        public String planDefinitionName;
        public String planDefinitionIdentifier;
        public String initialValue;
        public String planDefinitionIconurl;
        /**
         * Custom-type flag held as a string; the rest of the file tests it against "true" and
         * "false", and addPredefinedPlanView sets it to "true".
         */
        public String planDefinitionCustomType;
        public String planDefinitionDescription;
        public String[] planViews;
        private String fIdentifier;

        /**
         * addPredefinedPlanView reads plan type metadata from it, such as id, label, scheduler,
         * default plan mode and plan checks.
         */
        public IPlanType predefinedItem;
        /**
         * Read by updatePlanView to choose between building a new configuration record and
         * updating an existing one.
         */
        public boolean isCustomTypeUnique;

        public PlanTypesDefinition(String name, String id, String iconurl, String customType, String desc,
                String[] planviews, IPlanType predefineditem, boolean uniqueCustomType) {
            super();
            planDefinitionName = name;
            planDefinitionIdentifier = id;
            planDefinitionIconurl = iconurl;
            planDefinitionCustomType = customType;
            planDefinitionDescription = desc;
            planViews = planviews;
            predefinedItem = predefineditem;
            isCustomTypeUnique = uniqueCustomType;

        }

        public String getIdentifier() {
            return fIdentifier;
        }

    }

    /**
     * One grid row. The constructor copies the definition's fields, so a later change to a
     * definition field (such as planDefinitionCustomType) does not change the entry's own copy.
     * The definition object itself is kept by reference.
     */
    public static class PlanTypeModelEntry extends DojoObject implements IMappable {

        private String fPlantypeName;
        private String fIdentifier;
        /**
         * Package-visible because the actions change it: EditAction sets "true" when the selected
         * views differ from the defaults, and deleteEntry sets "false". This changes the status
         * icon and whether Remove is offered when cells are built again.
         */
        String fCustomType;
        private String fIconurl;
        private String fDescription;
        private PlanTypesDefinition fPlantypeDef;
        private String[] fPlanviews;
        private IPlanType fPredefinedItem;
        private PlanTypeType fImageIcon;
        private boolean fIsUniqueCustomType;
        /**
         * Starts true; deleteEntry clears it, and the EditAction constructor reads it to decide
         * whether the edit action can run.
         */
        boolean fCanEnableEdit = true;

        /**
         * With a null definition, every copied field stays at its default and edit stays enabled.
         */
        public PlanTypeModelEntry(PlanTypesDefinition plantypeDef) {

            if (plantypeDef != null) {

                fPlantypeName = plantypeDef.planDefinitionName;
                fPlantypeDef = plantypeDef;
                fIdentifier = plantypeDef.planDefinitionIdentifier;
                fCustomType = plantypeDef.planDefinitionCustomType;
                fIconurl = plantypeDef.planDefinitionIconurl;
                fDescription = plantypeDef.planDefinitionDescription;
                fPlanviews = plantypeDef.planViews;
                fPredefinedItem = plantypeDef.predefinedItem;
                fIsUniqueCustomType = plantypeDef.isCustomTypeUnique;
            }
        }

        public String getIdentifier() {
            return fIdentifier;
        }

        public String getPlanTypeName() {
            return fPlantypeName;
        }

        /**
         * Reads the kept definition object directly rather than a copied field.
         */
        public String getPlanTypeInitialValueLabel() {
            return fPlantypeDef.initialValue;
        }

        public String getId() {
            return fIdentifier;
        }

        public String getDesc() {
            return fDescription;
        }

        public String getPlanTypeType() {
            return fCustomType;
        }

        /**
         * Compares the stored flag with "true"; "false", null or any other value reports a
         * predefined type.
         */
        public boolean isCustomPlanType() {
            if (fCustomType == "true") {
                return true;
            }
            return false;
        }

        public String getIconUrl() {
            return fIconurl;
        }

        /**
         * Uses the same test as isCustomPlanType and records the result in fImageIcon; a null flag
         * counts as PREDEFINED.
         */
        public PlanTypeType getType() {
            if (fCustomType == "true") {

                fImageIcon = PlanTypeType.CUSTOM;
                return fImageIcon;
            } else {
                fImageIcon = PlanTypeType.PREDEFINED;
                return fImageIcon;
            }
        }
    }

    /**
     * Renders one cell as a div holding an optional icon div followed by a text div. fColumnName
     * holds the text shown, not a column id. For STATUS the caller passes an empty string, so only
     * the sprite is visible.
     */
    public static class PlanTypesLabelCell extends CellGadget {
        private final String fColumnName;
        private final String fImageString;
        private IPropertyColumn fColumn;
        private ImageSource fPlantypeimage;
        private final String fTitle;

        public PlanTypesLabelCell(String columnName, IPropertyColumn column, IViewEntry<? extends IMappable> rowEntry,
                GridViewer viewer, String imageString, ImageSource img, String title) {
            super(column, rowEntry, viewer);

            fColumnName = columnName;
            fColumn = column;
            fImageString = imageString;
            fPlantypeimage = img;
            fTitle = title;
        }

        @Override
        protected void doCreateCellContent(HTMLElement cellContainer) {
            HTMLElement divContainer = (HTMLElement) dojo.create(HTMLTags.DIV, null, cellContainer);

            // Descriptor attached by addColumn; STATUS shows the sprite passed in, with the title
            // as its tooltip.
            if ((PlanTypesColumn) fColumn.getPropertyDescriptor() == PlanTypesColumn.STATUS) {

                HTMLElement imageContainer = (HTMLElement) dojo.create(HTMLTags.DIV, null, divContainer);

                dojo.addClass(imageContainer, Sprites.cssClassName(fPlantypeimage));
                dojo.addClass(imageContainer, "wrappedIndentedLabelIcon");
                imageContainer.title = fTitle;
            }
            // NAME builds its sprite from the entry's icon URI string instead of an ImageSource
            // passed in.
            if ((PlanTypesColumn) fColumn.getPropertyDescriptor() == PlanTypesColumn.NAME) {

                HTMLElement imageContainer = (HTMLElement) dojo.create(HTMLTags.DIV, null, divContainer);
                dojo.addClass(imageContainer, Sprites.cssClassName(ImageSource.fromIconUri(fImageString)));
                dojo.addClass(imageContainer, "wrappedIndentedLabelIcon");
            }

            HTMLElement textContainer = (HTMLElement) dojo.create(HTMLTags.DIV, null, divContainer);

            dojo.addClass(textContainer, "wrappedIndentedLabel");

            textContainer.appendChild(dojo.doc.createTextNode(fColumnName));

            // This class goes on the outer cell container, not the inner div.
            dojo.addClass(cellContainer, "topAlignedCell");
        }
    }

    /**
     * Holds the rows keyed by identifier and the configuration data map that the edit and delete
     * flows write. It also keeps a record map: updated entries accumulate under "edit" and removed
     * entries under KEY_ADD_PLANTYPE. Removal calls the change handler.
     */
    public static class PlanTypesModel extends DojoObject {

        public interface ModelChangeHandler extends IJSFunction {

            void modelChanged();
        }

        public static class PlanTypesModelParams extends DojoObject {

            /**
             * Filled in by the caller before the model is constructed; finallist may be null,
             * which leaves the model empty.
             */
            JSMap<PlanTypesDefinition> finallist;
            JSMap<PlanTypeConfigData> planTypeConfigDataMap;
            ModelChangeHandler modelChangehandler;
            public String projectAreaId;

        }

        /**
         * initializeRootElements checks the definition map key for a duplicate but stores each
         * entry under its own identifier.
         */
        private final JSMap<PlanTypeModelEntry> fRootElements = new JSMap<PlanTypeModelEntry>();
        private JSMap<PlanTypeConfigData> fPlanTypeConfigData = new JSMap<PlanTypeConfigData>();
        public JSMap<PlanTypesDefinition> finalListPlanTypes = new JSMap<PlanTypesDefinition>();
        /**
         * Arrays accumulate across calls and are never cleared here, so updatePlanType returns
         * every update made so far.
         */
        private JSMap<PlanTypeModelEntry[]> fUpdatedRemovedEntries = new JSMap<PlanTypeModelEntry[]>();

        /**
         * Set through setPlanViewsDefinition; EditAction.handle iterates its keys, so it must be
         * set before any row is edited.
         */
        private JSMap<PlanViewDefinition> fPlanViewDefinition;
        public String fProjectAreaId;
        private static final String KEY_EDIT_PLANTYPE = "edit";
        private static final String KEY_ADD_PLANTYPE = "add";
        private ModelChangeHandler fModelChangeHandler;

        /**
         * Both maps are taken by reference, so later writes through the actions are visible to
         * whoever passed them in.
         */
        public PlanTypesModel(PlanTypesModelParams params) {
            super();
            fPlanTypeConfigData = params.planTypeConfigDataMap;
            finalListPlanTypes = params.finallist;
            initializeRootElements(finalListPlanTypes);
            this.fModelChangeHandler = params.modelChangehandler;
            this.fProjectAreaId = params.projectAreaId;
        }

        public PlanTypeModelEntry[] getAllElements() {
            return fRootElements.values();
        }

        /**
         * Copies the map's values into a new array; the entries themselves are shared, not copied.
         */
        public PlanTypeModelEntry[] getRootElements() {
            PlanTypeModelEntry[] values = fRootElements.values();
            List<PlanTypeModelEntry> list = new ArrayList<PlanTypeModelEntry>();
            for (PlanTypeModelEntry entry : values) {

                list.add(entry);
            }
            return list.toArray(new PlanTypeModelEntry[list.size()]);
        }

        public JSMap<PlanTypeConfigData> getPlanTypeConfigurationDataMap() {
            return fPlanTypeConfigData;

        }

        public void setPlanTypeConfigurationDataMap(JSMap<PlanTypeConfigData> updatePlanTypeConfigData) {
            fPlanTypeConfigData = updatePlanTypeConfigData;
        }

        /**
         * Collects matches first and removes them afterwards, so the map is not changed while its
         * values are being walked. Each removal fires the change handler once, and the removed
         * entries are returned.
         */
        public PlanTypeModelEntry[] resetModel(PlanTypeModelEntry remAttr) {
            PlanTypeModelEntry[] entriesToRemove = JSArrays.create();
            for (PlanTypeModelEntry entry : fRootElements.values()) {

                if (entry.getIdentifier() == remAttr.getIdentifier()) {
                    JSArrays.push(entriesToRemove, entry);
                }
            }
            for (PlanTypeModelEntry entryToRemove : entriesToRemove) {
                removePlanType(entryToRemove);
            }
            return entriesToRemove;
        }

        /**
         * Only replaces entries whose identifier is already present; unknown identifiers are
         * skipped. For example, passing entries A and X when only A exists replaces A, appends it
         * to the "edit" list, and ignores X. The returned map is the model's own record map.
         */
        public JSMap<PlanTypeModelEntry[]> updatePlanType(PlanTypeModelEntry[] extendedPlanTypes) {
            PlanTypeModelEntry[] updatedEntries = fUpdatedRemovedEntries.get(KEY_EDIT_PLANTYPE);
            if (updatedEntries == null) { // nothing updated yet
                updatedEntries = JSArrays.create();
            }
            for (PlanTypeModelEntry entry : extendedPlanTypes) {
                if (fRootElements.get(entry.getIdentifier()) != null) {
                    fRootElements.put(entry.getIdentifier(), entry);
                    JSArrays.push(updatedEntries, fRootElements.get(entry.getIdentifier()));
                }
            }
            fUpdatedRemovedEntries.put(KEY_EDIT_PLANTYPE, updatedEntries);
            return fUpdatedRemovedEntries;
        }

        /**
         * Also drops the configuration record with the same id. The change handler fires even when
         * the id was not present, in which case the removed list gets nothing new.
         */
        public void removePlanType(PlanTypeModelEntry entry) {
            String id = entry.getIdentifier();
            PlanTypeModelEntry[] removedEntries = fUpdatedRemovedEntries.get(KEY_ADD_PLANTYPE);
            if (removedEntries == null) { // nothing removed yet
                removedEntries = JSArrays.create();
            }
            if (fRootElements.get(id) != null) {
                if (fPlanTypeConfigData.contains(id)) {
                    fPlanTypeConfigData.remove(id);
                }
                JSArrays.push(removedEntries, fRootElements.get(id));
                fRootElements.remove(id);
            }
            fModelChangeHandler.modelChanged();
            fUpdatedRemovedEntries.put(KEY_ADD_PLANTYPE, removedEntries);
        }

        /**
         * Every entry is editable here, whatever its state.
         */
        public boolean allowEdit(PlanTypeModelEntry entry) {
            return true;
        }

        /**
         * Builds one entry per definition and skips keys that already have an entry.
         */
        private void initializeRootElements(JSMap<PlanTypesDefinition> plantypesList) {

            if (plantypesList != null) {

                for (String key : plantypesList.keys()) {

                    if (fRootElements.get(key) == null) {

                        PlanTypeModelEntry entry = new PlanTypeModelEntry(plantypesList.get(key));
                        fRootElements.put(entry.getIdentifier(), entry);
                    }

                }

            }
        }

        public void setPlanViewsDefinition(JSMap<PlanViewDefinition> planViewDefinition) {
            fPlanViewDefinition = planViewDefinition;
        }

    }

    /**
     * setGridViewer must be called before the grid asks for gadgets, because every gadget is given
     * fGridViewer.
     */
    public static class PlanTypesGadgetFactory extends AbstractGridGadgetFactory {

        private GridViewer fGridViewer;
        private PlanTypesWidget fPlanTypesWidget;

        public PlanTypesGadgetFactory(PlanTypesWidget planTypesWidget) {
            super();
            fPlanTypesWidget = planTypesWidget;
        }

        /**
         * Builds a cell from the column descriptor. STATUS chooses a sprite and tooltip by plan
         * type, the three text columns show entry values, and ACTIONS gets a toolbar. Any other
         * descriptor yields null.
         */
        public CellGadget newCellGadget(IPropertyColumn column, IViewEntry<? extends IMappable> rowEntry) {

            PlanTypeModelEntry modelEntry = (PlanTypeModelEntry) rowEntry.getElement();
            ImageSource img = null;
            switch ((PlanTypesColumn) column.getPropertyDescriptor()) {
            case STATUS:
                img = null;
                String title = "";
                switch (modelEntry.getType()) {
                case CUSTOM:
                    img = PlanConfigurationImagePool.PLANVIEW_CUSTOM;
                    title = "Custom plan type";
                    break;
                case PREDEFINED:
                    img = PlanConfigurationImagePool.PLANVIEW_BUILT_IN;
                    title = "Built-in plan type";
                    break;

                }

                // Empty text, so the status cell shows only the sprite.
                return new PlanTypesLabelCell("", column, rowEntry, fGridViewer, modelEntry.getIconUrl(), img, title);
            case NAME:
                return new PlanTypesLabelCell(modelEntry.getPlanTypeName(), column, rowEntry, fGridViewer,
                        modelEntry.getIconUrl(), null, "");

            case ID:
                return new PlanTypesLabelCell(modelEntry.getId(), column, rowEntry, fGridViewer,
                        modelEntry.getIconUrl(), null, "");
            case DESC:
                return new PlanTypesLabelCell(modelEntry.getDesc(), column, rowEntry, fGridViewer,
                        modelEntry.getIconUrl(), null, "");
            case ACTIONS:
                // Edit is always added; Remove is added only if the entry is custom at the time
                // the cell is built.
                ToolbarCell toolbarCell = new ToolbarCell(column, rowEntry, fGridViewer);
                toolbarCell.addAction(new EditAction(rowEntry));
                if (modelEntry.isCustomPlanType()) {
                    toolbarCell.addAction(new DeleteAction(rowEntry));
                }

                return toolbarCell;

            }
            return null;
        }

        public void setGridViewer(GridViewer gridViewer) {
            fGridViewer = gridViewer;
        }

        public ColumnHeaderGadget newHeaderGadget(IColumn column, IViewEntry<? extends IMappable> viewEntry) {

            return new ColumnHeaderGadget(column, fGridViewer);
        }

        /**
         * Every row is a SelectableRow with the single display class "item".
         */
        public ViewEntryGadget newEntryGadget(IViewEntry<? extends IMappable> rowEntry, IEntryColumn entryColumn,
                IViewModelReader readAccessor) {
            SelectableRow result = new SelectableRow(rowEntry, entryColumn, readAccessor, this, fGridViewer,
                    fPlanTypesWidget);
            String displayClass = "item";

            result.setDisplayClasses(new String[] { displayClass });
            return result;
        }

    }

    /**
     * Row that handles clicks itself. The widget argument is accepted but not stored.
     */
    static protected class SelectableRow extends GridRow implements IMouseClickHandler, IKeyboardHandler {

        public SelectableRow(IViewEntry<? extends IMappable> entry, IEntryColumn entryColumn,
                IViewModelReader readAccessor, IGridGadgetFactory gadgetFactory, GridViewer viewer,
                PlanTypesWidget widget) {
            super(entry, entryColumn, readAccessor, gadgetFactory, viewer);

        }

        /**
         * Single selection with toggle: clicking an unselected row makes it the only selection,
         * and clicking the selected row clears the selection. Returning true marks the click as
         * handled.
         */
        public boolean onMouseClick(MouseEvent event) {

            IViewModel viewModel = fViewEntry.getModel();
            boolean isSelected = viewModel.isSelected(fViewEntry);
            List<IViewEntry<?>> selection = new ArrayList<IViewEntry<?>>();
            if (!isSelected) {

                selection.add(fViewEntry);
            }

            viewModel.setSelectedEntries(selection);

            return true;
        }

        /**
         * Returning false leaves every key press to the grid's default handling.
         */
        public boolean onKeyDown(KeyboardEvent event) {
            return false;
        }

    }

    /**
     * Show-plan-views action for one row. The constructor casts the view model's input to
     * PlanTypesModel, so it only works in grids fed by that model. The model's change handler is
     * captured at construction.
     */
    public static class EditAction extends AbstractIdAction {
        final IViewEntry<? extends IMappable> fRowEntry;
        final PlanTypesModel fModel;
        final PlanTypeModelEntry fModelEntry;
        PlanTypesModel.ModelChangeHandler fModelChangeHandler;

        String fCustomType = null;

        public EditAction(IViewEntry<? extends IMappable> item) {
            super("item.edit", 1);
            fRowEntry = item;
            fModel = (PlanTypesModel) fRowEntry.getModel().getInput();
            fModelEntry = (PlanTypeModelEntry) fRowEntry.getElement();
            fModelChangeHandler = fModel.fModelChangeHandler;

            setName("Show plan views");
            setIcon(PlanConfigurationImagePool.EDIT_VIEW);
            if (fModelEntry.fCanEnableEdit) {
                setCanHandle(true);
            } else {
                setCanHandle(false);
            }
        }

        /**
         * Builds the option list and the preselected defaults, sorts the options, and creates the
         * dialog. On close, it compares the chosen ids with the entry's own plan views and then
         * updates both the model and the row.
         */
        public void handle() {

            // Shared views are left out of a separate list, so the model's map keeps them for
            // later calls and for default lookups.
            JSMap<PlanViewDefinition> allPlanViews = fModel.fPlanViewDefinition;
            JSMap<PlanViewDefinition> planViewsList = new JSMap<PlanViewDefinition>();
            for (String planViewKey : allPlanViews.keys()) {
                PlanViewDefinition planViewDefinition = allPlanViews.get(planViewKey);
                if (planViewDefinition.planModeType.compareTo(PlanViewsGridViewer.PlanViewType.SHARED) != 0) {
                    planViewsList.put(planViewKey, planViewDefinition);
                }
            }

            Option[] defaultViewOptions = JSArrays.create();
            PlanTypeModelEntry selectedModelEntry = (PlanTypeModelEntry) fRowEntry.getElement();
            String[] defaultViews = selectedModelEntry.fPlanviews;
            // Captured as a string when the dialog opens; the onClose handler passes this value on
            // even after it sets the entry's flag to "true".
            fCustomType = selectedModelEntry.fCustomType;

            // A predefined entry takes its defaults from its own plan view ids. A custom entry
            // takes them from the planModes of every configuration record whose id equals the
            // entry identifier, in map key order.
            if (fCustomType == "false") {
                int j = 0;
                for (String planmode : defaultViews) {
                    // Every default id must be in the model's map, or the lookup returns null and
                    // reading .name fails.
                    defaultViewOptions[j++] = new Option(planmode, allPlanViews.get(planmode).name + "(" + planmode
                            + ")");
                }
            } else {
                int j = 0;
                JSMap<PlanTypeConfigData> updatePlanViewEntries = fModel.getPlanTypeConfigurationDataMap();
                if (updatePlanViewEntries != null && updatePlanViewEntries.keys().length > 0) {
                    String[] keys = updatePlanViewEntries.keys();
                    for (String viewid : keys) {
                        if (fModelEntry.fIdentifier == updatePlanViewEntries.get(viewid).id) {
                            PlanTypeConfigData configEntry = updatePlanViewEntries.get(viewid);
                            if (configEntry.planModes != null) {
                                for (ConfigurationDTO planmode : configEntry.planModes) {
                                    defaultViewOptions[j++] = new Option(planmode.id, allPlanViews.get(planmode.id).name
                                            + "(" + planmode.id + ")");

                                }

                            }
                        }

                    }
                }

            }

            // Each option stores the view id as category and "name(id)" as the visible name; for
            // example, a view named V with id v becomes "V(v)".
            Option[] planViewOptions = JSArrays.create();
            int i = 0;
            for (String planid : planViewsList.keys()) {
                PlanViewDefinition planView = planViewsList.get(planid);
                planViewOptions[i++] = new Option(planid, planView.name + "(" + planid + ")");
            }

            // Sorts by visible name; a comparison where either name is null returns -1.
            planViewOptions = JSArrays.sort(planViewOptions, new JSArrays.IComparator<Option>() {

                public int compare(Option left, Option right) {
                    String leftPlanItem = left.name;
                    String rightPlanItem = right.name;

                    if (leftPlanItem != null && rightPlanItem != null) {
                        return leftPlanItem.compareTo(rightPlanItem);
                    }

                    return -1;
                }
            });

            PlanViewsDialogParameters selectionParameters = new PlanViewsDialog.PlanViewsDialogParameters().options(
                    planViewOptions).onCloseHandler(new IOnCloseHandler() {
                // Compares the selection with defaultViews, the entry's plan view ids, even for
                // custom entries. It matches when both are empty, or when the lengths are equal
                // and every selected id is among the defaults. With defaults [a,b], the selection
                // [b,a] matches, while [a] does not.
                public void onClose(String[] selected) {
                    boolean flag = false;
                    if (selected.length == 0 && defaultViews.length == 0) {

                        flag = true;
                    } else if (selected.length == defaultViews.length) {
                        // After the inner loop, flag tells whether this selected id was found; the
                        // first miss ends the outer loop.
                        for (String optionSelected : selected) {
                            for (String defaultSelected : defaultViews) {
                                if (optionSelected == defaultSelected) {
                                    flag = true;
                                    break;
                                }
                                flag = false;
                            }
                            if (!flag) {
                                break;
                            }
                        }
                    } else {
                        flag = false;
                    }

                    // A changed selection notifies the model's listener and marks the entry custom
                    // before the selection is stored.
                    if (!flag) {
                        fModelChangeHandler.modelChanged();
                        fModelEntry.fCustomType = "true";
                    }
                    onCloseDialog(selected, fModel, fModelEntry, fCustomType);

                    // Asks the view model to update this row's entry after the configuration data
                    // has been written.
                    fRowEntry.getModel().updateModel(new IViewModelUpdateFunction<Void, RuntimeException>() {

                        public Void run(IViewModelUpdater updateAccessor) throws RuntimeException {
                            updateAccessor.update(fRowEntry, null);
                            return null;
                        }
                    });

                }
            }).onCancelHandler(new IOnCancelHandler() {

                public void onCancel() {
                    onDialogCancel();
                }
            });
            // Defaults are set as a public field after the builder chain, before the dialog is
            // constructed.
            selectionParameters.defaultoptions = defaultViewOptions;
            fgPlanViewsDialog = new PlanViewsDialog(selectionParameters);

            DialogParameters dialogParams = DialogDefaults.createDefaultDialogParameters();
            dialogParams.primaryTitle = "Plan Views";
            dialogParams.contentNode = fgPlanViewsDialog.domNode;
            dialogParams.width = "48em";

            dialogParams.onClose = new StyledBox.IStyledBoxCallback() {
                public boolean invoke() {

                    return true;

                }
            };

            // The dialog is created with the plan views content as its content node.
            fgDialog = new Dialog(dialogParams);

        }

    }

    /**
     * Closes the dialog first, then keeps the model in the static field and applies the selection
     * to it.
     */
    static void onCloseDialog(String[] selected, PlanTypesModel oldModel, PlanTypeModelEntry modelEntry, String customtype) {
        closeDialog();
        fgPlanTypesModel = oldModel;
        updatePlanView(selected, fgPlanTypesModel, modelEntry, customtype);

    }

    static void onDialogCancel() {
        closeDialog();
    }

    private static void closeDialog() {
        if (fgDialog != null) {

            fgDialog.close(null);
        }
    }

    /**
     * A predefined entry that is not a unique custom type gets a new configuration record built
     * from its plan type definition. Otherwise, the selection replaces planModes on the existing
     * records. For example, a first edit of a built-in type passes "false" and takes the first
     * branch.
     */
    public static void updatePlanView(String[] selected, PlanTypesModel model, PlanTypeModelEntry planModelEntry,
            String customType) {
        JSMap<PlanTypeConfigData> updatePlanViewEntries = model.getPlanTypeConfigurationDataMap();
        if (customType == "false" && !planModelEntry.fIsUniqueCustomType) {

            addPredefinedPlanView(selected, model, planModelEntry, updatePlanViewEntries);
        } else {

            updatePlanViews(selected, model, planModelEntry, updatePlanViewEntries);
        }

    }

    /**
     * For a unique custom type, the entry's predefinedItem is first stored as the record under its
     * identifier. Then one ConfigurationDTO is built per selected id, and each matching record
     * gets that list as planModes. An empty selection gives an empty planModes array.
     */
    public static void updatePlanViews(String[] selected, PlanTypesModel model, PlanTypeModelEntry planModelEntry,
            JSMap<PlanTypeConfigData> updatePlanViewEntries) {
        JSArray<ConfigurationDTO> planmodes = new JSArray<ConfigurationDTO>();
        if (planModelEntry.fIsUniqueCustomType) {
            @SuppressWarnings("unchecked")
            PlanTypeConfigData data = (PlanTypeConfigData) planModelEntry.fPredefinedItem;

            updatePlanViewEntries.put(planModelEntry.fIdentifier, data);
        }

        for (String select : selected) {
            ConfigurationDTO planmodeDto = new ConfigurationDTO();
            planmodeDto.id = select;
            planmodes.push(planmodeDto);
        }
        // Records are matched by their id field, not by map key.
        if (updatePlanViewEntries != null && updatePlanViewEntries.keys().length > 0) {
            String[] keys = updatePlanViewEntries.keys();
            for (String viewid : keys) {
                if (planModelEntry.fIdentifier == updatePlanViewEntries.get(viewid).id) {
                    PlanTypeConfigData configEntry = updatePlanViewEntries.get(viewid);
                    configEntry.planModes = planmodes.toArray();
                    updatePlanViewEntries.get(viewid).planModes = configEntry.planModes;

                }

            }

        }

        model.setPlanTypeConfigurationDataMap(updatePlanViewEntries);
    }

    /**
     * Only the definition whose key equals the entry identifier is changed: it is marked custom,
     * and a new configuration record is built from its plan type with the selected ids as plan
     * modes and plan views. The record is stored under the plan type id.
     */
    public static void addPredefinedPlanView(String[] selected, PlanTypesModel model, PlanTypeModelEntry modelEntry,
            JSMap<PlanTypeConfigData> updatePlanViewEntries) {

        for (String key : model.finalListPlanTypes.keys()) {
            if (modelEntry.fIdentifier == key) {
                PlanTypesDefinition item = model.finalListPlanTypes.get(key);
                item.planDefinitionCustomType = "true";

                @SuppressWarnings("unchecked")
                IPlanType plantype = (IPlanType) item.predefinedItem;
                PlanTypeConfigData planTypeMode = new PlanTypeConfigData();

                planTypeMode.id = plantype.getId();
                planTypeMode.name = plantype.getLabel();
                planTypeMode.deprecated = plantype.getDeprecated();
                planTypeMode.description = item.planDefinitionDescription;
                planTypeMode.iconURL = item.planDefinitionIconurl;
                planTypeMode.customIterationAttribute = plantype.getCustomIterationAttribute();
                planTypeMode.optional = null;
                planTypeMode.planitems = plantype.getPlanitem();
                planTypeMode.planitemsOptional = null;
                if (plantype.getScheduler() != null) {
                    // Keeps the text after the first "/" in the item id: for "abc/def", index is
                    // 3, substring(3) gives "/def", and substring(1) gives "def".
                    int index = plantype.getScheduler().getItemId().indexOf("/");

                    planTypeMode.scheduler = plantype.getScheduler().getItemId().substring(index).substring(1); // get
                                                                                                                // id
                    planTypeMode.schedulerOptional = null;
                }

                int viewIndex = 0;
                planTypeMode.planviews = JSArrays.create();
                planTypeMode.defaultPlanMode = plantype.getDefaultPlanMode().getItemId();
                planTypeMode.defaultPlanModeOptional = null;

                JSArray<ConfigurationDTO> planmodes = new JSArray<ConfigurationDTO>();
                for (String planmode : selected) {
                    ConfigurationDTO planmodeDto = new ConfigurationDTO();
                    planmodeDto.id = planmode;
                    planmodeDto.iconURL = null;
                    planmodeDto.parameters = null;
                    // planModesList is overwritten on each pass, so it ends as the DTO for the
                    // last selected id; planviews gets the same ids in order.
                    planTypeMode.planModesList = planmodeDto;
                    planmodes.push(planmodeDto);
                    planTypeMode.planviews[viewIndex++] = planmode;
                }
                planTypeMode.planModes = planmodes.toArray();

                // Plan checks are copied only when there is at least one. The ids are cut at "/"
                // the same way as the scheduler id, and planCheck ends as the last check.
                if (plantype.getPlanChecks() != null && plantype.getPlanChecks().length > 0) {
                    JSArray<ConfigurationDTO> planchecks = new JSArray<ConfigurationDTO>();
                    for (IUIItemHandle<IConfigurationElement> plancheck : plantype.getPlanChecks()) {

                        ConfigurationDTO planCheckDTO = new ConfigurationDTO();

                        int index = plancheck.getItemId().indexOf("/");

                        planCheckDTO.id = plancheck.getItemId().substring(index).substring(1); // get
                                                                                               // id
                        planTypeMode.planCheckModeOptional = null;
                        planCheckDTO.parameters = null;
                        planTypeMode.planCheck = planCheckDTO;
                        planchecks.push(planCheckDTO);

                    }
                    planTypeMode.planChecks = planchecks.toArray();

                }
                // Appending "" makes the key a string.
                updatePlanViewEntries.put(planTypeMode.id + "", planTypeMode);

            }
        }

        model.setPlanTypeConfigurationDataMap(updatePlanViewEntries);

    }

    /**
     * Remove action. It stays disabled and has no icon for entries whose flag is "false". Removal
     * runs in stages: confirm, then an async plan search, then either an information dialog
     * listing the plans that use the type or removal from the model.
     */
    public static class DeleteAction extends AbstractIdAction {
        final IViewEntry<? extends IMappable> fRowEntry;
        final PlanTypesModel fModel;
        final PlanTypeModelEntry fModelEntry;

        public DeleteAction(IViewEntry<? extends IMappable> item) {
            super("item.delete", 1);
            fRowEntry = item;
            fModel = (PlanTypesModel) fRowEntry.getModel().getInput();
            fModelEntry = (PlanTypeModelEntry) fRowEntry.getElement();

            setName("Remove");

            if (fModelEntry.fCustomType == "false") {
                setCanHandle(false);
            } else {
                setIcon(PlanConfigurationImagePool.REMOVE_ICON);

                setCanHandle(true);

            }

        }

        /**
         * Searches plans by using the plan type id as the keyword, including archived plans,
         * backlogs and plan types, and asks for up to 100 results starting at index 0. The success
         * callback continues with lisOfPlans; a failure is only logged, so nothing is removed.
         */
        public void searchPlans(String planTypeId) {

            ServiceResponseHandler.IServiceResponseCallback<ResultDTO> onSuccess = new ServiceResponseHandler.IServiceResponseCallback<ResultDTO>() {
                public void invoke(ResultDTO result) {

                    lisOfPlans(result.referencedItems);
                }

            };

            ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData> onFailure = new ServiceResponseHandler.IServiceResponseCallback<TeamRepositoryExceptionData>() {

                public void invoke(TeamRepositoryExceptionData result) {
                    Console.log(result);
                }

            };

            ServiceResponseHandler<ResultDTO> handler = new ServiceResponseHandler<ResultDTO>(onSuccess, onFailure);
            ServiceClient fServiceClient = new ServiceClient();

            SearchParams searchParams = new SearchParams();
            searchParams.projectAreaId = fModel.fProjectAreaId;
            searchParams.keywords = planTypeId;
            searchParams.relationshipType = "";
            searchParams.relatedItemId = "";
            searchParams.currentOnly = false;
            searchParams.showArchived = true;
            searchParams.includeBacklog = true;
            searchParams.includePlanTypes = true;
            searchParams.startIndex = 0;
            searchParams.maxResults = 100;
            searchParams.token = "";

            fServiceClient.invokeService(handler, "com.ibm.team.apt.internal.service.rest.IPlanRestService",
                    "getPlanSearchResults2", searchParams);
        }

        public void handle() {

            String message = JSStrings
                    .substitute(
                            "Do you want to remove the plan type '${0}' ?. "
                                    + "Note that this plan type hides a more general plan type which will reappear after removal.",
                            new String[] { this.fModelEntry.fPlantypeName });
            // Nothing happens if the user cancels the browser confirm.
            if (BrowserEnvironment.window.confirm(message)) {
                searchPlans(fModelEntry.fIdentifier);
            }

        }

        /**
         * Collects the label of each referencing plan; a null result counts as no plans, so
         * removal goes ahead.
         */
        public void lisOfPlans(UIItemDTO[] result) {

            JSArray<String> plansList = new JSArray<String>();
            if (result != null) {
                for (UIItemDTO dto : result) {

                    plansList.push(dto.label);
                }
            }

            removePlantype(plansList);

        }

        private void removePlantype(JSArray<String> planLabels) {

            // When any plan uses the type, the dialog only informs the user: Cancel is hidden and
            // OK does nothing, so the entry stays.
            if (planLabels != null && planLabels.length > 0) {
                PlanConfigurationConfirmationDialog.PlanConfigurationConfirmationDialogParams params = new PlanConfigurationConfirmationDialog.PlanConfigurationConfirmationDialogParams();
                params.detailMessage = NLS.bind(
                        "The plan type definition '${0}' is referenced by the following plan(s).",
                        this.fModelEntry.fPlantypeName, new Object[] {});
                JSArray<String> confirmationMessages = new JSArray<String>();
                confirmationMessages.pushArray(planLabels);

                params.listDetailMessages = confirmationMessages.toArray();

                params.primaryTitle = NLS.bind("Remove '${0}'", this.fModelEntry.fPlantypeName, new Object[] {});
                params.description = "Could not remove plan type definition because it is still referenced by existing plans.";
                params.center = true;
                params.width = "40%";
                params.showCancel = false;
                params.okCallBack = new PlanConfigurationCommonDialog.IPlanConfigurationDialogCallback() {
                    public void invoke() {
                    }

                };
                PlanConfigurationConfirmationDialog dialog = new PlanConfigurationConfirmationDialog(params);
                dialog.show();
            } else {
                deleteEntry();
            }
        }

        /**
         * Inside one model update, it marks the entry predefined, disables its edit action, and
         * updates the row. It then removes the entry from the model, which also drops its
         * configuration record and fires the change handler.
         */
        private void deleteEntry() {
            fRowEntry.getModel().updateModel(new IViewModelUpdateFunction<Void, RuntimeException>() {
                public Void run(IViewModelUpdater updateAccessor) throws RuntimeException {

                    fModelEntry.fCustomType = "false";
                    fModelEntry.fCanEnableEdit = false;
                    updateAccessor.update(fRowEntry, null);
                    fModel.removePlanType(fModelEntry);
                    return null;
                }
            });
        }
    }

    /**
     * Request object filled in searchPlans and passed to invokeService; includeTeamLoad is left at
     * its default.
     */
    static class SearchParams {
        public String projectAreaId;
        public String keywords;
        public String relationshipType;
        public String relatedItemId;
        public boolean currentOnly;
        public boolean includeBacklog;
        public boolean includePlanTypes;
        public boolean showArchived;
        public int startIndex;
        public int maxResults;
        public boolean includeTeamLoad;
        public String token;
    }

    /**
     * Configuration record keyed by plan type id in the model's map. addPredefinedPlanView fills
     * it, updatePlanViews replaces its planModes, and EditAction reads planModes as dialog
     * defaults.
     */
    public static class PlanTypeConfigData extends PlanTypeDTO {
        public String optional;
        public String planitems;
        public String planitemsOptional;
        public ConfigurationDTO planModesList;
        public String description;
        public String customIterationAttribute;
        public String defaultPlanModeOptional;
        public String planCheckModeOptional;
        public String schedulerOptional;
        public String[] planviews;
        public ConfigurationDTO[] planModes;
        public ConfigurationDTO[] planChecks;
        public ConfigurationDTO[] schedulerChecks;
        public ConfigurationDTO planCheck;
        public ConfigurationDTO schedulerDTO;

    }

    /**
     * Dialog option: category holds the plan view id and name the display text "name(id)".
     */
    public static class Option {
        public String category;
        public String name;

        public Option(String category, String name) {
            this.category = category;
            this.name = name;
        }

    }
}
