/*
 * Builds the cells, rows and column headers for a grid that edits a plan mode's configuration.
 * Every gadget is built with the shared fViewer, so setGridViewer needs to have been called before
 * any factory method runs; rankingMode and getPlanMode also read the edit data from that viewer's
 * view model input. newCellGadget picks a gadget from the type of value wrapped in the row element
 * and from the column (Master, Content or Action), and falls back to an empty cell when no case
 * matches. newEntryGadget wraps each row in ConfigurationElementRow, which adds CSS classes and
 * hover handling, and newHeaderGadget gives the Content column a header that warns when the
 * configured column widths do not total 100.
 */
package com.ibm.team.apt.web.ui.internal.editor.config;

import com.ibm.jdojo.base.ConnectHandle;
import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.dom.HTMLTags;
import com.ibm.jdojo.dom.Node;
import com.ibm.jdojo.jazz.ui.HoverPopup;
import com.ibm.jdojo.util.IMappable;
import com.ibm.jdojo.util.JSNumbers;
import com.ibm.team.apt.api.client.IPlanItem;
import com.ibm.team.apt.api.client.IResolvedPlan;
import com.ibm.team.apt.api.common.planning.Bars;
import com.ibm.team.apt.api.common.planning.IColorizeDescription;
import com.ibm.team.apt.api.common.planning.IColumnDescription;
import com.ibm.team.apt.api.common.planning.IConfigurationElement;
import com.ibm.team.apt.api.common.planning.IFilterDescription;
import com.ibm.team.apt.api.common.planning.ISortModeDescription;
import com.ibm.team.apt.api.common.planning.IViewModeDescription;
import com.ibm.team.apt.shared.client.internal.RankingMode;
import com.ibm.team.apt.shared.ui.internal.viewmodes.ScrumBoardViewConfiguration;
import com.ibm.team.apt.web.ui.internal.util.MappableObject;
import com.ibm.team.apt.web.ui.internal.view.plan.PlanImagePool;
import com.ibm.team.rtc.foundation.api.ui.actions.IAction;
import com.ibm.team.rtc.foundation.api.ui.model.IColumn;
import com.ibm.team.rtc.foundation.api.ui.model.IEntryColumn;
import com.ibm.team.rtc.foundation.api.ui.model.IPropertyColumn;
import com.ibm.team.rtc.foundation.api.ui.model.IViewEntry;
import com.ibm.team.rtc.foundation.api.ui.model.IViewModelReader;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.AbstractGridGadgetFactory;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.CellGadget;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.ColumnHeaderGadget;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.EmptyCell;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.GridRow;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.GridViewer;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.IGridGadgetFactory;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.ToolbarCell;
import com.ibm.team.rtc.foundation.web.ui.gridviewer.ViewEntryGadget;
import com.ibm.team.rtc.foundation.web.ui.util.Sprites;

/**
 * A factory for plan mode configuration gadgets.
 * 
 */
public class PlanModeGadgetFactory extends AbstractGridGadgetFactory implements IGridGadgetFactory {
    
    /**
     * Parameter key read from a filter description; when its value is "true", a quick query filter
     * does not get an expression filter cell and falls through to the later, more general Content
     * tests.
     */
    private static final String IS_PRE_DEFINED_FILTER = "isPreDefinedFilter"; //$NON-NLS-1$

    /**
     * Shared viewer that is handed to every gadget and queried for the edit data; it is assigned
     * only through setGridViewer.
     */
    protected GridViewer fViewer;

    /**
     * Rows holding an IColumnDescription, an IAction or any other value take separate branches,
     * and within each branch the column picks the gadget. For example, a column description row in
     * the Action column gets a toolbar with two move actions and a remove action. Any element or
     * column combination that no branch returns for ends at the EmptyCell at the bottom.
     */
    public CellGadget newCellGadget(final IPropertyColumn column, final IViewEntry<? extends IMappable> rowEntry) {
        // Returns an instance of CellGadget for rowEntry-column cell.

        final PlanModeTransformer.Columns descriptor = (PlanModeTransformer.Columns) column.getPropertyDescriptor();
        final IMappable element = rowEntry.getElement();
        Object value;
        if (element instanceof MappableObject) {
            value = ((MappableObject) element).value;

            if (value instanceof IColumnDescription) {
                IColumnDescription columnDesc = (IColumnDescription) value;
                switch (descriptor) {
                    case Master:
                        // The accumulated time column is recognised when the attribute's item id
                        // contains the accumulated time id anywhere, not only when the two are
                        // equal.
                        if (columnDesc.getAttribute().getItemId().indexOf(IPlanItem.ACCUMULATED_TIME.getId()) != -1) {
                            return new AccumulatedTimeColumnGadget(column, rowEntry, fViewer);
                        }
                        return new ColumnGadget(column, rowEntry, fViewer);
                    case Content:
                        return new ColumnWidthInputCell(column, rowEntry, fViewer);
                    case Action:
                        ToolbarCell toolbarCell = new ToolbarCell(column, rowEntry, fViewer);
                        toolbarCell.addDisplayClasses("toolbar"); //$NON-NLS-1$
                        // The same column description gets two move actions that differ only in
                        // their boolean argument, followed by a remove action.
                        toolbarCell.addAction(new MoveConfigurationElementAction(fViewer, columnDesc, false));
                        toolbarCell.addAction(new MoveConfigurationElementAction(fViewer, columnDesc, true));
                        toolbarCell.addAction(new RemoveColumnAction(fViewer, columnDesc));
                        return toolbarCell;
                    // Other columns fall out of the switch to the empty cell.
                    default:
                }
            } else if (value instanceof IAction) {
                // Action rows get a gadget only in the Action column; their Master and Content
                // cells are empty.
                switch (descriptor) {
                    case Action:
                        return new ActionGadget(column, rowEntry, fViewer);
                    default:
                }
            }
            else {
                // All remaining values, such as view modes, filters, sort modes, colorizers and
                // bars, take this branch.
                switch (descriptor) {
                    case Master:
                        return new MasterCell(column, rowEntry, fViewer);
                    case Content:
                        // Content tests run in order and the first match wins, so the specific
                        // implementation name checks come before the generic IConfigurationElement
                        // test, which would otherwise claim values that match both.
                        if (value instanceof IViewModeDescription && ((IViewModeDescription) value).getImplementationName()=="com.ibm.team.apt.shared.ui.internal.structure.TreeViewMode") //$NON-NLS-1$
                            return new TreeViewCell(column, rowEntry, fViewer);
                        // A Kanban view mode without the new board configuration gets a
                        // KanbanViewCell, while a taskboard view mode, or a Kanban view mode with
                        // the new board configuration, gets a ScrumBoardViewCell.
                        if (value instanceof IViewModeDescription && (((IViewModeDescription) value).getImplementationName()=="com.ibm.team.apt.shared.ui.internal.viewmodes.KanbanViewMode" || ((IViewModeDescription) value).getImplementationName()=="com.ibm.team.apt.shared.ui.internal.structure.TaskboardViewMode")) { //$NON-NLS-1$ //$NON-NLS-2$
                            if(!ScrumBoardViewConfiguration.isNewBoardConfiguration((IViewModeDescription) value) && "com.ibm.team.apt.shared.ui.internal.viewmodes.KanbanViewMode"==((IViewModeDescription) value).getImplementationName()) //$NON-NLS-1$
                                return new KanbanViewCell(column, rowEntry, fViewer);
                            else
                                return new ScrumBoardViewCell(column, rowEntry, fViewer);
                        }
                        // Only a quick query filter that is not flagged as predefined gets the
                        // expression editor; a predefined one continues to the checks below.
                        if (value instanceof IFilterDescription && ((IFilterDescription) value).getImplementationName()=="com.ibm.team.apt.shared.ui.internal.filter.QuickQueryFilter" //$NON-NLS-1$
                                && !"true".equals(((IFilterDescription) value).getParameter(IS_PRE_DEFINED_FILTER))) //$NON-NLS-1$
                            return new ExpressionFilterCell(column, rowEntry, fViewer);
                        // The new ranking sorter always gets a rank cell.
                        if (value instanceof ISortModeDescription && ((ISortModeDescription) value).getImplementationName() == "com.ibm.team.apt.shared.ui.internal.sorting.NewRankingPlanItemSorter") //$NON-NLS-1$
                            return new NewRankCell(column, rowEntry, fViewer);
                        // The older ranking sorter gets the same rank cell only when the plan's
                        // ranking mode is explicit ranking; otherwise it continues to the generic
                        // configuration element cell.
                        if (value instanceof ISortModeDescription && ((ISortModeDescription) value).getImplementationName() == "com.ibm.team.apt.shared.ui.internal.sortmode.RankingPlanItemSorter" && RankingMode.isExplicitRanking(rankingMode())) //$NON-NLS-1$
                            return new NewRankCell(column, rowEntry, fViewer);
                        if (value instanceof IConfigurationElement)
                            return new ConfigurationElementCell(column, rowEntry, fViewer);
                        if (value instanceof IColorizeDescription)
                            return new ColorizeCell(column, rowEntry, fViewer);
                        if (value instanceof Bars)
                            return new BarsCell(column, rowEntry, fViewer);
                        // Content values that match none of the tests leave the switch and get an
                        // empty cell.
                        break;
                    case Action:
                        ToolbarCell toolbarCell = new ToolbarCell(column, rowEntry, fViewer);
                        toolbarCell.addDisplayClasses("toolbar"); //$NON-NLS-1$
                        // Every value in this branch, whatever its type, gets the same single
                        // remove action in the Action column.
                        toolbarCell.addAction(new RemoveConfigurationElementAction(fViewer, value));
                        return toolbarCell;
                    default:
                }
            }
        }
        return new EmptyCell(column, fViewer);
    }

    /**
     * Reads the ranking mode from the plan record of the plan model adapted to IResolvedPlan. It
     * relies on the viewer's input being a PlanModeEditData whose plan model supports that
     * adapter.
     */
    private String rankingMode() {
        PlanModeConfigWidget.PlanModeEditData data = (PlanModeConfigWidget.PlanModeEditData) fViewer.getViewModel().getInput();
        return ((IResolvedPlan) data.planModel.getAdapter(IResolvedPlan.class)).getPlanRecord().getRankingMode();
    }

    /**
     * Passes this factory and the shared viewer to the row gadget.
     */
    public ViewEntryGadget newEntryGadget(final IViewEntry<? extends IMappable> rowEntry, final IEntryColumn entryColumn, IViewModelReader readAccessor) {
        return new ConfigurationElementRow(rowEntry, entryColumn, readAccessor, this, fViewer);
    }

    /**
     * Row gadget for the configuration grid that adds styling classes and limits hover
     * highlighting to editable rows.
     */
    public static class ConfigurationElementRow extends GridRow {

        public ConfigurationElementRow(IViewEntry<? extends IMappable> entry, IEntryColumn entryColumn,
                IViewModelReader readAccessor, IGridGadgetFactory gadgetFactory, GridViewer viewer) {
            super(entry, entryColumn, readAccessor, gadgetFactory, viewer);
        }

        @Override
        protected HTMLElement doCreateContent() {
            HTMLElement result = super.doCreateContent();
            dojo.addClass(result, "com-ibm-team-apt-web-ui-internal-editor-config-ConfigurationElementRow"); //$NON-NLS-1$
            dojo.addClass(result, "row"); //$NON-NLS-1$
            IMappable element = (IMappable) fViewEntry.getElement();
            if (element instanceof MappableObject) {
                Object value = ((MappableObject) element).value;
                // Rows that wrap an action do not get the "configuration" class, so they can be
                // styled apart from configuration element rows.
                if (!(value instanceof IAction)) {
                    dojo.addClass(result, "configuration"); //$NON-NLS-1$
                }
            }
            return result;
        }

        @Override
        public boolean onMouseEnter(final HTMLElement event) {
            // When the row is editable and the given element lies inside this row's node, the row
            // turns on its own hover and reports the event as handled; in every other case the
            // default GridRow handling runs.
            if (!isReadOnly() && dojo.isDescendant(event, fGadgetNode)) {
                setHover(true, true);
                return true;
            }
            return super.onMouseEnter(event);
        }

        @Override
        public boolean onMouseLeave(final HTMLElement event) {
            // Mirrors onMouseEnter, turning the hover off under the same conditions.
            if (!isReadOnly() && dojo.isDescendant(event, fGadgetNode)) {
                setHover(false, true);
                return true;
            }
            return super.onMouseLeave(event);
        }

    }

    /**
     * Needs to be called before any gadget is created, because every factory method passes fViewer
     * on.
     */
    public void setGridViewer(GridViewer gridViewer) {
        this.fViewer = gridViewer;
    }

 
    public ColumnHeaderGadget newHeaderGadget(IColumn column, IViewEntry<? extends IMappable> viewEntry) {
        // The Content column is found by comparing the column id with the enum constant's name.
        if (column.getId() == PlanModeTransformer.Columns.Content.name()) {
            return new WidthHeaderGadget(column, fViewer);
        }
        return new ColumnHeaderGadget(column, fViewer);
    }

    /**
     * Header gadget for the Content column that shows an info icon with a popup when the widths of
     * the plan mode's columns do not total 100.
     */
    static class WidthHeaderGadget extends ColumnHeaderGadget {

        /**
         * Handle that is disconnected in doDestroy.
         */
        ConnectHandle fConnectHandle;
        /**
         * Stays null unless the width warning was shown, which is why doDestroy checks it first.
         */
        private HoverPopup fHoverPopup;

        public WidthHeaderGadget(IColumn column, GridViewer viewer) {
            super(column, viewer);
        }

        @Override
        protected HTMLElement doCreate() {
            final String classNames = "column " + fViewer.getColumnClassName(fColumn);//$NON-NLS-1$
            HTMLElement result = (HTMLElement) dojo.create(HTMLTags.TD, new HTMLElement.HTMLElementAttrs().className(classNames));
            doCreateCellContent(result);
            ResolvedPlanMode planMode = getPlanMode();
            final IColumnDescription[] columns = planMode.getConfigurationElements(IColumnDescription.class);
            // Each column's width string is parsed and summed. For example, widths "40", "30" and
            // "20" add up to 90, so the warning is shown.
            final int[] widths = new int[columns.length];
            int totalWidth = 0;
            for (int i = 0; i < columns.length; i++) {
                widths[i] = JSNumbers.parseInt(columns[i].getWidth());
                totalWidth += widths[i];
            }
            // column widths are percentages and are expected to add up to 100
            if (totalWidth != 100) {
                HTMLElement fWarning = Sprites.create(PlanImagePool.INFO, new HTMLElement.HTMLElementAttrs().className("warning")); //$NON-NLS-1$
                HoverPopup.HoverPopupConstructorParameters params = new HoverPopup.HoverPopupConstructorParameters();
                params.around = new Node[] { fWarning };
                // Copies the running total into a final local so the anonymous content builder can
                // read it.
                final int finalTotalWidth = totalWidth;
                params.createContents = new CreateContentsClass() {

                    public HTMLElement createContent() {
                        String warningNLS;
                        // A total above 100 shows the "exceeds" message, and any other total other
                        // than 100 shows the "below" message.
                        if (finalTotalWidth > 100) {
                            warningNLS = Messages.getString("PlanModeGadgetFactory.width_exceeds_100.message"); //$NON-NLS-1$
                        } else {
                            warningNLS = Messages.getString("PlanModeGadgetFactory.width_below_100.message"); //$NON-NLS-1$
                        }
                        HTMLElement result = (HTMLElement) dojo.create(HTMLTags.DIV, new HTMLElement.HTMLElementAttrs().className("detailedMessage")); //$NON-NLS-1$
                        dojo.addClass(result, "titleBarMessage"); //$NON-NLS-1$
                        dojo.addClass(result, "width-warning"); //$NON-NLS-1$
                        dojo.setText(result, warningNLS);

                        HTMLElement details = (HTMLElement) dojo.create(HTMLTags.DIV, new HTMLElement.HTMLElementAttrs().className("detailedMessage")); //$NON-NLS-1$
                        dojo.addClass(details, "widthDetails"); //$NON-NLS-1$

                        // The left column holds the percentages and the right column holds the
                        // labels. For the 90 example, the first row pairs 90% with the expected
                        // total text, and then 40%, 30% and 20% each sit beside their column's
                        // attribute id.
                        HTMLElement column1 = (HTMLElement) dojo.create(HTMLTags.DIV, new HTMLElement.HTMLElementAttrs().className("detailsColumn1"), details); //$NON-NLS-1$
                        HTMLElement column2 = (HTMLElement) dojo.create(HTMLTags.DIV, new HTMLElement.HTMLElementAttrs().className("detailsColumn2"), details); //$NON-NLS-1$

                        dojo.create(HTMLTags.DIV, new HTMLElement.HTMLElementAttrs().innerHTML(Integer.toString(finalTotalWidth) + "%"), column1); //$NON-NLS-1$
                        dojo.create(HTMLTags.DIV, new HTMLElement.HTMLElementAttrs().innerHTML(Messages.getString("PlanModeGadgetFactory.expected_total")), column2); //$NON-NLS-1$
                        for (int i = 0; i < columns.length; i++) {
                            dojo.create(HTMLTags.DIV, new HTMLElement.HTMLElementAttrs().innerHTML(Integer.toString(widths[i]) + "%"), column1); //$NON-NLS-1$
                            dojo.create(HTMLTags.DIV, new HTMLElement.HTMLElementAttrs().innerHTML(columns[i].getAttribute().getItemId()), column2);
                        }

                        // Appends the details after the message text inside the popup's root
                        // element.
                        dojo.place(details, result, dojo.Position.last);
                        return result;
                    }
                };
                // The popup is anchored to the warning icon and opens to its right.
                params.orientation = HoverPopup.Orientation.RIGHT;
                fHoverPopup = new HoverPopup(params);
                // The icon is appended after the existing content of the header's label container.
                dojo.place(fWarning, fLabelContainer, dojo.Position.last);
            }
            return result;
        }

        @Override
        protected void doDestroy() {
            // The popup exists only when the warning was built in doCreate.
            if (fHoverPopup != null)
                fHoverPopup.destroy(false);
            dojo.disconnect(fConnectHandle);
            super.doDestroy();
        }

        /**
         * Returns the plan mode held by the edit data, which is the viewer's current input.
         */
        final ResolvedPlanMode getPlanMode() {
            PlanModeConfigWidget.PlanModeEditData data = (PlanModeConfigWidget.PlanModeEditData) fViewer.getViewModel().getInput();
            return data.planMode;
        }

    }

}
