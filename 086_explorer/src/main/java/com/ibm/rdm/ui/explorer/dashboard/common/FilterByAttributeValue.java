/*
 * Implements a dashboard filter that narrows an artifact list by attribute group or by a single
 * attribute value, on top of FilterByAttribute. The hidden area offers a row of group links;
 * picking a group shows that group's attribute links in a stacked area, and picking an attribute
 * shows a text, enum or date editor in a second stacked area. filter() turns the current selection
 * into an AttributeFilter or AttributeGroupFilter and stores it in one of two maps keyed by style,
 * and applyFilter copies both maps into the criteria. The maps drive the applied-filter rows, the
 * attribute links hidden for filters already in use, and both the memento and SavedFilter
 * persistence. Memento restore runs in SetupFiltersJob, which waits until
 * initializeAttributeGroups has set the initialized flag before resolving saved keys against the
 * loaded groups.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dialogs.AttributeDateRangeControl;
import com.ibm.rdm.ui.explorer.dialogs.AttributeEnumControl;
import com.ibm.rdm.ui.explorer.dialogs.AttributeTextControl;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;
import com.ibm.rdm.ui.explorer.model.SavedFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IMemento;

@SuppressWarnings("restriction")
public class FilterByAttributeValue extends FilterByAttribute
{

    /**
     * Memento names: one parent child per filter kind holds one child per applied filter; the
     * attribute and group parents are looked up by these names in restoreState and
     * SetupFiltersJob.
     */
    private static final String MEM_ATTRIBUTE_FILTER_CHILD = "filterAttribute"; //$NON-NLS-1$
    private static final String MEM_ATTRIBUTE_FILTER_KEY = "filterAttributeKey"; //$NON-NLS-1$
    private static final String MEM_ATTRIBUTE_FILTER_VALUE1 = "filterAttributeValue1"; //$NON-NLS-1$
    private static final String MEM_ATTRIBUTE_FILTER_VALUE2 = "filterAttributeValue2"; //$NON-NLS-1$
    private static final String MEM_ATTRIBUTE_FILTER = "filterAttribute"; //$NON-NLS-1$

    private static final String MEM_ATTRIBUTE_GROUP_FILTER_CHILD = "filterAttributeGroup"; //$NON-NLS-1$
    private static final String MEM_ATTRIBUTE_GROUP_FILTER_KEY = "filterAttributeGroupKey"; //$NON-NLS-1$
    private static final String MEM_ATTRIBUTE_GROUP_FILTER = "filterAttributeGroup"; //$NON-NLS-1$

    private Composite mainComposite;
    private Composite groupsComposite;
    private Composite attributesComposite;
    private Composite valuesComposite;
    private StackLayout attributeLayout;
    private StackLayout valueLayout;
    private Composite appliedComposite;
    private Map<Link, AttributeGroupStyle> groupLinksMap;
    private Map<Link, AttributeStyle> attributeLinksMap;
    private Map<AttributeGroupStyle, Composite> groupCompositesMap;
    private Map<AttributeType, Composite> attributeCompositesMap;
    private AttributeGroupStyle selectedGroup;
    private AttributeStyle selectedAttribute;
    /**
     * Applied filters keyed by style, so choosing the same attribute or group again replaces the
     * earlier filter rather than adding a second one.
     */
    private Map<AttributeStyle, AttributeFilter> appliedFilters;
    private Map<AttributeGroupStyle, AttributeGroupFilter> appliedGroupFilters;
    private Color linkSelectedColor;
    private MouseListener groupListener;
    private MouseListener attributeListener;
    private List<AttributeGroupStyle> attributeGroups;
    private SetupFiltersJob setupJob;
    /**
     * Set once initializeAttributeGroups has built links from real group data; SetupFiltersJob
     * polls it from a background thread, hence the synchronized accessors.
     */
    private boolean initialized = false;

    private AttributeTextControl textAttrCtrl;
    private AttributeEnumControl enumAttrCtrl;
    private AttributeDateRangeControl dateAttrCtrl;
    private Label loadingAttributeByValueStatus;

    /**
     * createAttributeDrawers reads groupsComposite, mainComposite, the link maps and
     * appliedFilters, which are created in setHiddenContent, so that method must already have run
     * before this point.
     */
    public FilterByAttributeValue(CustomSectionContainer csc, Image filterImage, String filterName,
            AbstractArtifactsPage artifactsContainer, List<AttributeGroupStyle> groups)
    {
        super(csc, filterImage, filterName, artifactsContainer);
        attributeGroups = groups;
        createAttributeDrawers();
    }

    @Override
    protected boolean applyFilter(ArtifactsPageFilterCriteria criteria)
    {
        // With one attribute filter and no group filters, attributeFilters gets a one-item list
        // and attributeGroupFilters an empty list, because the second check reuses the combined
        // flag; the result is true.
        boolean nonEmptyFilters = !appliedFilters.isEmpty();
        if (nonEmptyFilters)
        {
            criteria.attributeFilters = new LinkedList<AttributeFilter>(appliedFilters.values());
        }
        nonEmptyFilters |= !appliedGroupFilters.isEmpty();
        if (nonEmptyFilters)
        {
            criteria.attributeGroupFilters = new LinkedList<AttributeGroupFilter>(appliedGroupFilters.values());
        }
        visibleContent.pack(true);
        container.layout();
        container.getParent().layout();
        return nonEmptyFilters;
    }

    @Override
    public void clearFilter(DashboardFilter filter)
    {
        // Group filters are matched on their key (the group namespace), the value their
        // DashboardFilter was built with; removing inside the loop is followed at once by break,
        // so the iterator is never advanced after the change.
        for (AttributeGroupStyle style : appliedGroupFilters.keySet())
        {
            AttributeGroupFilter gFilter = appliedGroupFilters.get(style);
            if (filter.getId().equals(gFilter.getKey()))
            {
                appliedGroupFilters.remove(style);
                break;
            }
        }
        // Attribute filters are matched on the id fixed at construction; the attribute's link is
        // shown again so it can be picked anew.
        for (AttributeStyle style : appliedFilters.keySet())
        {
            AttributeFilter aFilter = appliedFilters.get(style);
            if (filter.getId().equals(aFilter.getId()))
            {
                appliedFilters.remove(style);
                setAttributeVisibility(style, true);
                break;
            }
        }
        // Clearing the group selection also clears the attribute selection and collapses both
        // stacked areas.
        setSelectedGroup(null);
        validateLabel.setText(""); //$NON-NLS-1$
        artifacts.reloadArtifactsList();
        setAppliedFilters();
    }

    @Override
    protected void finishFilter(boolean refreshArtifacts)
    {
        super.finishFilter(refreshArtifacts);
        removeFilter.setVisible(false);
    }

    @Override
    protected boolean filter()
    {
        // An attribute selection takes precedence over a group selection; with neither, a
        // validation message is shown and false is returned.
        boolean retVal = getSelectedAttribute() != null;
        if (retVal)
        {
            appliedFilters.put(getSelectedAttribute(), getFilterValue(getSelectedAttribute()));
            // The link of an applied attribute is hidden so the same attribute is not offered
            // twice while its filter is active.
            setAttributeVisibility(getSelectedAttribute(), false);
            setSelectedGroup(null);
            validateLabel.setText(""); //$NON-NLS-1$
            setAppliedFilters();
        }
        else if (getSelectedGroup() != null)
        {
            retVal = true;
            appliedGroupFilters.put(getSelectedGroup(), getFilterValue(getSelectedGroup()));
            setSelectedGroup(null);
            validateLabel.setText(""); //$NON-NLS-1$
            setAppliedFilters();
        }
        else
        {
            validateLabel.setText(ExplorerMessages.FilterImplementationState_FilterSelectionRequired);
        }
        validateLabel.getParent().layout();
        return retVal;
    }

    protected AttributeGroupFilter getFilterValue(AttributeGroupStyle style)
    {
        return new AttributeGroupFilter(style);
    }

    protected AttributeFilter getFilterValue(AttributeStyle style)
    {

        // Each type is paired with the editor that setSelectedAttribute brought to the top for it;
        // a type not listed here yields null.
        switch (style.getType())
        {
            case ENUM:
                // Enum filters store the display text as value1 and the selected id as value2,
                // which AttributeFilter.getValue(true) returns for enums.
                return new AttributeFilter(style, enumAttrCtrl.getDisplayValue(), enumAttrCtrl.getSelectedId());
            case STRING:
            case INTEGER:
            case BOOLEAN:
            case DECIMAL:
            case FLOAT:
            case URI:
                // When validValueForType returns null, numeric types fall back to "0" and BOOLEAN
                // to "false", while STRING and URI keep the null value.
                String processedValue = AttributeUtil.getInstance().validValueForType(textAttrCtrl.getValue(),
                    style.getType().getLiteral());
                if (processedValue == null)
                {
                    switch (style.getType())
                    {
                        case INTEGER:
                        case DECIMAL:
                        case FLOAT:
                            processedValue = new Integer(0).toString();
                            break;
                        case BOOLEAN:
                            processedValue = Boolean.FALSE.toString();
                            break;
                        default:
                            //nothing
                            break;
                    }
                }
                return new AttributeFilter(style, processedValue);
            case DATE:
                // A set range uses the two-value constructor, which marks a DATE filter as a
                // range; otherwise a single-value filter holds the from value in both slots.
                if (dateAttrCtrl.rangeSet())
                {
                    return new AttributeFilter(style, dateAttrCtrl.getFromString(), dateAttrCtrl.getToString());
                }
                else
                {
                    return new AttributeFilter(style, dateAttrCtrl.getFromString());
                }

        }
        return null;
    }

    @Override
    public List<DashboardFilter> getDashboardFilters()
    {
        // Group filters come first, then attribute filters; order inside each part follows HashMap
        // iteration and is not fixed.
        List<DashboardFilter> filters = new ArrayList<DashboardFilter>();
        for (AttributeGroupFilter attributeGroupFilter : appliedGroupFilters.values())
        {
            filters.add(attributeGroupFilter.getDashboardFilter());
        }
        for (AttributeFilter attributeFilter : appliedFilters.values())
        {
            filters.add(attributeFilter.getDashboardFilter());
        }
        return filters;
    }

    @Override
    protected void resetFilter()
    {
        if (selectedGroup != null)
        {
            setSelectedGroup(null);
            validateLabel.setText(""); //$NON-NLS-1$
        }

        // setAppliedFilters then finds both maps empty, so it hides the applied area and, through
        // setAttributeVisibility(null, true), shows every attribute link again.
        appliedGroupFilters.clear();
        appliedFilters.clear();
        setAppliedFilters();
        container.layout();
        container.getParent().layout();
    }

    @Override
    protected void restoreState(IMemento rootMem)
    {
        // Either map may be absent if this runs before setHiddenContent, so it is created here;
        // otherwise it is emptied so restored state replaces earlier state.
        if (appliedFilters == null)
        {
            appliedFilters = new HashMap<AttributeStyle, AttributeFilter>();
        }
        else
        {
            appliedFilters.clear();
        }
        if (appliedGroupFilters == null)
        {
            appliedGroupFilters = new HashMap<AttributeGroupStyle, AttributeGroupFilter>();
        }
        else
        {
            appliedGroupFilters.clear();
        }

        // The job is only scheduled when at least one filter kind was saved; it is delayed by 100
        // ms and then waits for attribute groups, since saved keys can only be resolved against
        // loaded styles.
        IMemento memento = rootMem.getChild(MEM_ATTRIBUTE_FILTER);
        if (memento == null)
        {
            memento = rootMem.getChild(MEM_ATTRIBUTE_GROUP_FILTER);
        }
        if (memento != null)
        {
            setupJob = new SetupFiltersJob(rootMem);
            setupJob.schedule(100);
        }
    }

    @Override
    public void restoreState(SavedFilter savedQuery)
    {
        if (appliedFilters == null)
        {
            appliedFilters = new HashMap<AttributeStyle, AttributeFilter>();
        }
        else
        {
            appliedFilters.clear();
        }
        if (appliedGroupFilters == null)
        {
            appliedGroupFilters = new HashMap<AttributeGroupStyle, AttributeGroupFilter>();
        }
        else
        {
            appliedGroupFilters.clear();
        }

        // Saved objects are reused directly and keyed by their own style, so no lookup against the
        // current attribute groups is needed here.
        List<AttributeGroupFilter> gFilters = savedQuery.getAttributeGroupFilters();
        if (gFilters != null)
        {
            for (AttributeGroupFilter filter : gFilters)
            {
                appliedGroupFilters.put(filter.getStyle(), filter);
            }
        }

        List<AttributeFilter> filters = savedQuery.getAttributeFilters();
        if (filters != null)
        {
            for (AttributeFilter filter : filters)
            {
                appliedFilters.put(filter.getStyle(), filter);
            }
        }

        setAppliedFilters();

        ((GridData) hiddenContent.getLayoutData()).exclude = true;
        hiddenContent.setVisible(false);
        resetMiddleCompositeHeight();
        artifacts.refreshFilterSections();
        setContentFocus();
    }

    @Override
    protected void saveState(IMemento selectionMem)
    {
        if (appliedGroupFilters != null && !appliedGroupFilters.isEmpty())
        {
            // Groups are saved by namespace and attributes by key, the same fields SetupFiltersJob
            // matches against when restoring.
            IMemento memento = selectionMem.createChild(MEM_ATTRIBUTE_GROUP_FILTER);
            for (AttributeGroupFilter filter : appliedGroupFilters.values())
            {
                IMemento filterChild = memento.createChild(MEM_ATTRIBUTE_GROUP_FILTER_CHILD);
                filterChild.putString(MEM_ATTRIBUTE_GROUP_FILTER_KEY, filter.getStyle().getNamespace());
            }
        }
        if (appliedFilters != null && !appliedFilters.isEmpty())
        {
            IMemento memento = selectionMem.createChild(MEM_ATTRIBUTE_FILTER);
            for (AttributeFilter filter : appliedFilters.values())
            {
                IMemento filterChild = memento.createChild(MEM_ATTRIBUTE_FILTER_CHILD);
                filterChild.putString(MEM_ATTRIBUTE_FILTER_KEY, filter.getStyle().getKey());
                // For a single-value filter value2 holds the same string as value1; restoring uses
                // the two-value constructor, so a DATE filter comes back marked as a range but
                // still displays one value, since its two ends are equal.
                filterChild.putString(MEM_ATTRIBUTE_FILTER_VALUE1, filter.getValue1());
                filterChild.putString(MEM_ATTRIBUTE_FILTER_VALUE2, filter.getValue2());
            }
        }
    }

    @Override
    protected void saveState(SavedFilter savedQuery)
    {
        for (AttributeGroupFilter filter : appliedGroupFilters.values())
        {
            savedQuery.addAttributeGroupFilter(filter);
        }
        for (AttributeFilter filter : appliedFilters.values())
        {
            savedQuery.addAttributeFilter(filter);
        }
    }

    @Override
    protected void setContentFocus()
    {
        // Only re-lays out the group links; no widget is given keyboard focus.
        groupsComposite.layout(true);
    }

    @Override
    protected void setHiddenContent()
    {
        // Choosing a group also clears any attribute selection inside setSelectedGroup, then
        // resizes the middle area and the page's filter sections.
        groupListener = new MouseAdapter()
        {
            public void mouseUp(MouseEvent e)
            {
                if (e.widget instanceof Link)
                {
                    Link link = (Link) e.widget;
                    if (groupLinksMap.containsKey(link))
                    {
                        setSelectedGroup(groupLinksMap.get(link));
                        resetMiddleCompositeHeight();
                        artifacts.refreshFilterSections();
                    }
                }
            }
        };

        // Choosing an attribute brings up the matching value editor; the link must be in
        // attributeLinksMap, so links of other kinds are ignored.
        attributeListener = new MouseAdapter()
        {
            public void mouseUp(MouseEvent e)
            {
                if (e.widget instanceof Link)
                {
                    Link link = (Link) e.widget;
                    if (attributeLinksMap.containsKey(link))
                    {
                        setSelectedAttribute(attributeLinksMap.get(link));
                        resetMiddleCompositeHeight();
                        artifacts.refreshFilterSections();
                    }
                }
            }
        };

        groupLinksMap = new HashMap<Link, AttributeGroupStyle>();
        attributeLinksMap = new HashMap<Link, AttributeStyle>();
        groupCompositesMap = new HashMap<AttributeGroupStyle, Composite>();
        attributeCompositesMap = new HashMap<AttributeType, Composite>();

        // Created only if missing so that filters restored before the UI was built are kept.
        if (appliedGroupFilters == null)
        {
            appliedGroupFilters = new HashMap<AttributeGroupStyle, AttributeGroupFilter>();
        }
        if (appliedFilters == null)
        {
            appliedFilters = new HashMap<AttributeStyle, AttributeFilter>();
        }

        linkSelectedColor = localResourceManager.createColor(new RGB(216, 223, 241));

        mainComposite = new Composite(hiddenContent, SWT.NONE);
        mainComposite.setBackground(hiddenContent.getBackground());
        mainComposite.setBackgroundMode(SWT.INHERIT_DEFAULT);
        GridLayout gl = new GridLayout(1, true);
        gl.marginBottom = 0;
        mainComposite.setLayout(gl);
        mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Width is forced to that of the filter title label plus the remove button, so the row of
        // group links wraps within the header width instead of widening the section.
        groupsComposite = new Composite(mainComposite, SWT.NONE)
        {
            public Point computeSize(int wHint, int hHint, boolean changed)
            {
                return super.computeSize(filterStringLabel.getSize().x + removeFilter.getSize().x, hHint,
                    changed);
            }
        };
        groupsComposite.setBackground(hiddenContent.getBackground());
        RowLayout layout = new RowLayout();
        layout.spacing = 1;
        layout.marginBottom = 0;
        groupsComposite.setLayout(layout);
    }

    /**
     * Rebuilds the applied-filter list from scratch each call: old rows are disposed, one row per
     * filter is added, and each row's remove icon edits the maps directly.
     */
    private void setAppliedFilters()
    {
        for (Control control : appliedComposite.getChildren())
        {
            control.dispose();
        }

        GridData gd = (GridData) visibleContent.getLayoutData();
        // The applied area is excluded from layout as well as hidden when no filter of either kind
        // exists, so it leaves no gap.
        gd.exclude = appliedFilters.isEmpty() && appliedGroupFilters.isEmpty();
        visibleContent.setVisible(!gd.exclude);

        if (!appliedFilters.isEmpty())
        {
            for (final AttributeStyle filterAttribute : appliedFilters.keySet())
            {
                final Composite filterComp = new Composite(appliedComposite, SWT.NONE);
                filterComp.setBackground(ColorConstants.white);
                GridLayout layout = new GridLayout(2, false);
                layout.marginHeight = 1;
                layout.verticalSpacing = 0;
                filterComp.setLayout(layout);
                filterComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

                Label label = new Label(filterComp, SWT.NONE);
                label.setBackground(ColorConstants.white);
                String txt = appliedFilters.get(filterAttribute).toString();
                // Long texts are cut to fit the row, and the full text stays available as the
                // tooltip.
                label.setText(calculateLabelText(label, txt));
                label.setToolTipText(txt);
                label.setForeground(ColorConstants.lightGray);
                label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));
                final Label imgLabel = new Label(filterComp, SWT.NONE);
                imgLabel.setBackground(ColorConstants.white);
                imgLabel.setImage(removeFilterImage);
                imgLabel.setCursor(Cursors.HAND);
                imgLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
                imgLabel.addMouseTrackListener(new MouseTrackAdapter()
                {
                    public void mouseEnter(MouseEvent e)
                    {
                        imgLabel.setImage(removeFilterHoverImage);
                    }

                    public void mouseExit(MouseEvent e)
                    {
                        imgLabel.setImage(removeFilterImage);
                    }
                });
                imgLabel.addMouseListener(new MouseAdapter()
                {
                    public void mouseUp(MouseEvent e)
                    {
                        // Removes this one filter without rebuilding the list; visibility of the
                        // applied area is rechecked only when the attribute map has just become
                        // empty.
                        appliedFilters.remove(filterAttribute);
                        filterComp.dispose();
                        if (appliedFilters.isEmpty())
                        {
                            GridData gd = (GridData) visibleContent.getLayoutData();
                            gd.exclude = appliedFilters.isEmpty() && appliedGroupFilters.isEmpty();
                            visibleContent.setVisible(!gd.exclude);
                        }
                        setAttributeVisibility(filterAttribute, true);
                        // The attribute's group composite is re-laid out so the link shown again
                        // takes its place in the row.
                        Composite c = groupCompositesMap.get(filterAttribute.getGroup());
                        if (c != null)
                        {
                            c.layout();
                        }
                        visibleContent.pack(true);
                        container.layout();
                        artifacts.reloadArtifactsList();
                    }
                });
                setAttributeVisibility(filterAttribute, false);
            }
        }
        else
        {
            // With no attribute filters, every attribute link is made visible again.
            setAttributeVisibility(null, true);
        }
        for (final AttributeGroupStyle filterAttributeGroup : appliedGroupFilters.keySet())
        {
            final Composite filterComp = new Composite(appliedComposite, SWT.NONE);
            filterComp.setBackground(ColorConstants.white);
            GridLayout layout = new GridLayout(2, false);
            layout.marginHeight = 1;
            layout.verticalSpacing = 0;
            filterComp.setLayout(layout);
            filterComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));

            Label label = new Label(filterComp, SWT.NONE);
            label.setBackground(ColorConstants.white);
            String txt = appliedGroupFilters.get(filterAttributeGroup).toString();
            label.setText(calculateLabelText(label, txt));
            label.setToolTipText(txt);
            label.setForeground(ColorConstants.lightGray);
            label.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, false));

            final Label imgLabel = new Label(filterComp, SWT.NONE);
            imgLabel.setBackground(ColorConstants.white);
            imgLabel.setImage(removeFilterImage);
            imgLabel.setCursor(Cursors.HAND);
            imgLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false));
            imgLabel.addMouseTrackListener(new MouseTrackAdapter()
            {
                public void mouseEnter(MouseEvent e)
                {
                    imgLabel.setImage(removeFilterHoverImage);
                }

                public void mouseExit(MouseEvent e)
                {
                    imgLabel.setImage(removeFilterImage);
                }
            });
            imgLabel.addMouseListener(new MouseAdapter()
            {
                public void mouseUp(MouseEvent e)
                {
                    appliedGroupFilters.remove(filterAttributeGroup);
                    filterComp.dispose();
                    if (appliedGroupFilters.isEmpty())
                    {
                        GridData gd = (GridData) visibleContent.getLayoutData();
                        gd.exclude = appliedFilters.isEmpty() && appliedGroupFilters.isEmpty();
                        visibleContent.setVisible(!gd.exclude);
                    }
                    // Group filters hide no links, so removing one only re-lays out that group's
                    // composite and reloads the artifacts.
                    Composite c = groupCompositesMap.get(filterAttributeGroup);
                    if (c != null)
                    {
                        c.layout();
                    }
                    visibleContent.pack(true);
                    container.layout();
                    artifacts.reloadArtifactsList();
                }
            });
        }

        visibleContent.pack(true);
        container.layout();
        container.getParent().layout();
    }

    private void setAttributeVisibility(AttributeStyle theAttribute, boolean visible)
    {
        // A null attribute acts on every link; otherwise the loop stops at the first link whose
        // style equals the given one.
        for (Link link : attributeLinksMap.keySet())
        {
            AttributeStyle style = attributeLinksMap.get(link);

            if (theAttribute == null || theAttribute.equals(style))
            {
                // Setting RowData.exclude along with visibility makes a hidden link give up its
                // space in the row instead of leaving a blank.
                Object ld = link.getLayoutData();
                if (ld instanceof RowData)
                {
                    ((RowData) ld).exclude = !visible;
                }
                link.setVisible(visible);

                if (theAttribute != null)
                {
                    break;
                }
            }
        }
    }

    private void addAttribute(AttributeStyle attribute, AttributeGroupStyle group)
    {
        // One composite per group is created on first use inside attributesComposite, whose
        // StackLayout shows one group's composite at a time.
        Composite composite = groupCompositesMap.get(group);
        if (composite == null)
        {
            composite = new Composite(attributesComposite, SWT.NONE);
            RowLayout layout = new RowLayout();
            layout.spacing = 1;
            layout.marginBottom = 0;
            composite.setLayout(layout);

            groupCompositesMap.put(group, composite);
        }
        // Links are keyed back to their style so the shared attributeListener can tell which
        // attribute was clicked.
        Link link = createLink(composite, attribute.getDisplayName().concat(";"), attributeListener); //$NON-NLS-1$
        link.setLayoutData(new RowData());
        attributeLinksMap.put(link, attribute);
    }

    private void addValueFilters()
    {
        // One text editor serves six simple types; setSelectedAttribute sets the type on it, and
        // the type-to-composite map picks which editor the value StackLayout shows.
        Composite textComposite = new Composite(valuesComposite, SWT.NONE);
        GridLayout layout = new GridLayout(1, true);
        layout.marginBottom = 0;
        textComposite.setLayout(layout);
        textAttrCtrl = new AttributeTextControl(textComposite);
        textAttrCtrl.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        attributeCompositesMap.put(AttributeType.STRING, textComposite);
        attributeCompositesMap.put(AttributeType.BOOLEAN, textComposite);
        attributeCompositesMap.put(AttributeType.DECIMAL, textComposite);
        attributeCompositesMap.put(AttributeType.FLOAT, textComposite);
        attributeCompositesMap.put(AttributeType.INTEGER, textComposite);
        attributeCompositesMap.put(AttributeType.URI, textComposite);

        Composite dateComposite = new Composite(valuesComposite, SWT.NONE);
        layout = new GridLayout(3, true);
        layout.marginBottom = 0;
        dateComposite.setLayout(layout);
        dateAttrCtrl = new AttributeDateRangeControl(dateComposite);
        attributeCompositesMap.put(AttributeType.DATE, dateComposite);

        Composite enumComposite = new Composite(valuesComposite, SWT.NONE);
        layout = new GridLayout(1, true);
        layout.marginBottom = 0;
        enumComposite.setLayout(layout);
        enumAttrCtrl = new AttributeEnumControl(enumComposite);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
        enumAttrCtrl.getControl().setLayoutData(gd);
        attributeCompositesMap.put(AttributeType.ENUM, enumComposite);
    }

    private Link createLink(Composite composite, String text, MouseListener listener)
    {
        // NO_FOCUS keeps link clicks from taking keyboard focus; each link gets the hover listener
        // plus the shared group or attribute listener.
        Link link = new Link(composite, SWT.NO_FOCUS);
        link.setText(text);
        link.setForeground(AbstractArtifactsPage.FOLDER_TREE_FOREGROUND);
        link.addMouseTrackListener(new ReqComposerLinkHoverListener(link));
        link.addMouseListener(listener);
        return link;
    }

    public AttributeGroupStyle getSelectedGroup()
    {
        return selectedGroup;
    }

    public void setSelectedGroup(AttributeGroupStyle selectedGroup)
    {
        this.selectedGroup = selectedGroup;
        for (Link link : groupLinksMap.keySet())
        {
            // Only the link of the chosen group is highlighted; passing null clears every
            // highlight.
            link.setBackground(groupLinksMap.get(link).equals(selectedGroup) ? linkSelectedColor : null);
        }
        // No composite is stored under a null group, so a null selection leaves no top control and
        // the attributes area computes a height of zero.
        attributeLayout.topControl = groupCompositesMap.get(selectedGroup);
        // Changing group always drops the attribute selection, so a stale value editor is never
        // left showing.
        setSelectedAttribute(null);
        attributesComposite.pack(true);

        attributesComposite.layout();
        layout();
    }

    public AttributeStyle getSelectedAttribute()
    {
        return selectedAttribute;
    }

    public void setSelectedAttribute(AttributeStyle selectedAttribute)
    {
        this.selectedAttribute = selectedAttribute;
        for (Link link : attributeLinksMap.keySet())
        {
            link.setBackground(attributeLinksMap.get(link).equals(selectedAttribute) ? linkSelectedColor : null);
        }
        if (selectedAttribute != null)
        {
            // DATE needs no reset here, its editor is simply brought to the top; any type outside
            // these cases keeps its editor unchanged.
            switch (selectedAttribute.getType())
            {
                case ENUM:
                    enumAttrCtrl.resetAttributeStyle(selectedAttribute);
                    break;
                case STRING:
                case INTEGER:
                case BOOLEAN:
                case DECIMAL:
                case FLOAT:
                case URI:
                    textAttrCtrl.setType(selectedAttribute.getType());
                    break;
            }
            valueLayout.topControl = attributeCompositesMap.get(selectedAttribute.getType());
        }
        // With a null attribute the top control stays, but valuesComposite's computeSize reports
        // zero height, which collapses the area.
        valuesComposite.pack(true);
        valuesComposite.layout();
        layout();
    }

    @Override
    public void dispose()
    {
        // Cancels a pending or running restore job so it does not touch widgets after they are
        // disposed.
        if (setupJob != null)
        {
            setupJob.cancel();
        }
        super.dispose();
    }

    private void showLoadingStatus(boolean show)
    {
        if (show)
        {
            // The label sits in appliedComposite; the applied area is forced visible so the
            // loading text shows even when no filter is applied yet.
            loadingAttributeByValueStatus = new Label(appliedComposite, SWT.HORIZONTAL);
            loadingAttributeByValueStatus.setBackground(hiddenContent.getBackground());
            loadingAttributeByValueStatus.setText(RDMUIMessages.Loading);
            GridData gd = (GridData) visibleContent.getLayoutData();
            gd.exclude = false;
            visibleContent.setVisible(show);
            visibleContent.pack(true);
            container.layout();
            container.getParent().layout();
        }
        else
        {
            // The later setAppliedFilters call disposes all children of appliedComposite anyway;
            // this covers a hide without that rebuild.
            if (loadingAttributeByValueStatus != null)
            {
                loadingAttributeByValueStatus.dispose();
            }
        }
    }

    /**
     * Background job that restores memento filters once attribute groups are known; every widget
     * and map change is sent to the UI thread with syncExec.
     */
    private class SetupFiltersJob extends Job
    {

        private IMemento rootMemento;

        public SetupFiltersJob(IMemento memento)
        {
            super(RDMUIMessages.Loading);
            this.rootMemento = memento;
        }

        private void showLoading(final Boolean show)
        {
            // syncExec blocks the job until the UI thread has shown the label, so the status
            // appears before the wait starts.
            Display.getDefault().syncExec(new Runnable()
            {
                public void run()
                {
                    showLoadingStatus(show);
                }
            });
        }

        private void restoreFromMemento()
        {
            Display.getDefault().syncExec(new Runnable()
            {
                public void run()
                {
                    // Attribute filters are restored before group filters; the list is then
                    // rebuilt and the artifacts reloaded in the same UI-thread run.
                    IMemento memento = rootMemento.getChild(MEM_ATTRIBUTE_FILTER);
                    if (memento != null)
                    {
                        restoreAttributeFilters(memento);
                    }

                    memento = rootMemento.getChild(MEM_ATTRIBUTE_GROUP_FILTER);
                    if (memento != null)
                    {
                        restoreAttributeGroupFilters(memento);
                    }

                    showLoadingStatus(false);
                    setAppliedFilters();
                    artifacts.reloadArtifactsList();
                }

                private void restoreAttributeGroupFilters(IMemento memento)
                {
                    // Every group whose namespace equals the saved key gets a filter; keys
                    // matching no group are skipped.
                    for (IMemento child : memento.getChildren(MEM_ATTRIBUTE_GROUP_FILTER_CHILD))
                    {
                        String key = child.getString(MEM_ATTRIBUTE_GROUP_FILTER_KEY);
                        for (AttributeGroupStyle group : attributeGroups)
                        {
                            if (group.getNamespace().equals(key))
                            {
                                appliedGroupFilters.put(group, new AttributeGroupFilter(group));
                            }
                        }
                    }
                }

                private void restoreAttributeFilters(IMemento memento)
                {
                    for (IMemento child : memento.getChildren(MEM_ATTRIBUTE_FILTER_CHILD))
                    {
                        String key = child.getString(MEM_ATTRIBUTE_FILTER_KEY);
                        String value1 = child.getString(MEM_ATTRIBUTE_FILTER_VALUE1);
                        String value2 = child.getString(MEM_ATTRIBUTE_FILTER_VALUE2);
                        AttributeStyle style = null;
                        // The break leaves only the inner loop, so scanning continues through
                        // later groups and the last group holding a matching key wins; an unknown
                        // key adds no filter.
                        for (AttributeGroupStyle group : attributeGroups)
                        {
                            for (AttributeStyle candidate : group.getAttributeStyles())
                            {
                                if (candidate.getKey().equals(key))
                                {
                                    style = candidate;
                                    break;
                                }
                            }
                        }

                        if (style != null)
                        {
                            appliedFilters.put(style, new AttributeFilter(style, value1, value2));
                        }
                    }
                }
            });

        }

        @Override
        protected IStatus run(IProgressMonitor monitor)
        {
            showLoading(true);
            // Polls every 100 ms until initializeAttributeGroups has run; an interrupt is logged
            // and the job ends as cancelled without restoring.
            while (!isInitialized())
            {
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), e);
                    return Status.CANCEL_STATUS;
                }

            }
            restoreFromMemento();

            return Status.OK_STATUS;
        }

    };

    /**
     * A single attribute condition: value1 and value2 hold either a date range's two ends, an
     * enum's display text and id, or the same single value twice.
     */
    public static class AttributeFilter
    {
        private AttributeStyle style;
        private String name;
        private boolean dateRangeFilter;
        private String value1;
        private String value2;
        private String id;
        private DashboardFilter dashboardFilter;

        private AttributeFilter(AttributeStyle style)
        {
            this.style = style;
            this.name = style.getDisplayName();
        }

        public AttributeFilter(AttributeStyle style, String value1, String value2)
        {
            this(style);
            // Only a DATE style is marked as a range; for an enum the two values are the display
            // text and the id.
            dateRangeFilter = style.getType() == AttributeType.DATE;
            this.value1 = value1;
            this.value2 = value2;
            // The id is fixed from toString at construction, e.g. name "Status" with value "Open"
            // gives "Status:" followed by RDMConstants.SPACE and "Open"; clearFilter matches on
            // it.
            id = toString();
        }

        public AttributeFilter(AttributeStyle style, String value)
        {
            this(style);
            dateRangeFilter = false;
            this.value1 = this.value2 = value;
            id = toString();
        }

        public String getName()
        {
            return name;
        }

        public boolean isDateRangeFilter()
        {
            return dateRangeFilter;
        }

        public String getValue(boolean useIdForEnum)
        {
            // For enums, true selects the stored id (value2); every other case returns value1.
            return style.getType() == AttributeType.ENUM && useIdForEnum ? value2 : value1;
        }

        public String getValue1()
        {
            return value1;
        }

        public String getValue2()
        {
            return value2;
        }

        public AttributeStyle getStyle()
        {
            return style;
        }

        public String toString()
        {
            String displayValue = getDisplayValue();
            return name.concat(":").concat(RDMConstants.SPACE).concat(displayValue == null ? "" : displayValue); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /*
         * For a date range filter whose two values differ, both ends are shown as "value1 - value2";
         * otherwise only value1 is shown.
         */
        protected String getDisplayValue()
        {
            if (dateRangeFilter && !value1.equals(value2))
            {
                return value1.concat(" - ").concat(value2); //$NON-NLS-1$
            }
            return value1;
        }

        public DashboardFilter getDashboardFilter()
        {
            // Built once and then cached, so later changes to the display value would not reach
            // the dashboard entry.
            if (dashboardFilter == null)
            {
                dashboardFilter = new DashboardFilter(name, id, getDisplayValue());
            }
            return dashboardFilter;
        }

        public String getId()
        {
            return id;
        }
    }

    /**
     * Condition that an artifact belongs to an attribute group, identified by the group's
     * namespace.
     */
    public static class AttributeGroupFilter
    {
        private AttributeGroupStyle style;
        private String name;
        private String key;
        private DashboardFilter dashboardFilter;

        public AttributeGroupFilter(AttributeGroupStyle style)
        {
            this.style = style;
            this.name = style.getDisplayName();
            // The namespace is the key saved in the memento, given to the DashboardFilter, and
            // matched in clearFilter.
            this.key = style.getNamespace();
        }

        public String getName()
        {
            return name;
        }

        public AttributeGroupStyle getStyle()
        {
            return style;
        }

        protected String getDisplayValue()
        {
            return name;
        }

        public DashboardFilter getDashboardFilter()
        {
            if (dashboardFilter == null)
            {
                // All group filters share the same title; the key and group name tell them apart.
                dashboardFilter = new DashboardFilter(RDMUIMessages.DocumentTypesSelectionPage_page_title, key,
                    getDisplayValue());
            }
            return dashboardFilter;
        }

        public String getKey()
        {
            return key;
        }

        public String toString()
        {
            return RDMUIMessages.DocumentTypesSelectionPage_page_title.concat(":").concat(RDMConstants.SPACE) //$NON-NLS-1$
                    .concat(getDisplayValue());
        }
    }

    public void initializeAttributeGroups(List<AttributeGroupStyle> attributeGroups)
    {
        // On a reload, old group composites with their attribute links and all group links are
        // disposed and the maps cleared, so no link stays mapped to a disposed widget.
        if (this.attributeGroups != null && this.attributeGroups.size() > 0)
        {
            // clear old data
            for (AttributeGroupStyle groupStyle : this.attributeGroups)
            {
                Composite c = groupCompositesMap.get(groupStyle);
                if (c != null && !c.isDisposed())
                {
                    for (Control control : c.getChildren())
                    {
                        control.dispose();
                    }
                    c.dispose();
                }
            }

            for (Control control : groupsComposite.getChildren())
            {
                control.dispose();
            }
            groupCompositesMap.clear();
            attributeLinksMap.clear();
            groupLinksMap.clear();
        }
        this.attributeGroups =attributeGroups;
        // create fresh data
        for (AttributeGroupStyle groupStyle : attributeGroups)
        {
            Link link = createLink(groupsComposite, groupStyle.getDisplayName().concat(";"), groupListener); //$NON-NLS-1$
            link.setLayoutData(new RowData());
            groupLinksMap.put(link, groupStyle);

            for (AttributeStyle attributeStyle : groupStyle.getAttributeStyles())
            {
                addAttribute(attributeStyle, groupStyle);
            }
            // Runs after each group's links are added, so an applied attribute's link is hidden as
            // soon as it exists.
            for (AttributeStyle attribute : appliedFilters.keySet())
            {
                setAttributeVisibility(attribute, false);
            }
        }
        // Releases a waiting SetupFiltersJob, which can now resolve saved keys against the groups
        // set just above.
        setInitialized();
    }

    private void createAttributeDrawers()
    {
        for (AttributeGroupStyle groupStyle : attributeGroups)
        {
            Link link = createLink(groupsComposite, groupStyle.getDisplayName().concat(";"), groupListener); //$NON-NLS-1$
            link.setLayoutData(new RowData());
            groupLinksMap.put(link, groupStyle);
            for (AttributeStyle attribute : appliedFilters.keySet())
            {
                setAttributeVisibility(attribute, false);
            }
        }

        // Both stacked areas report zero height while nothing is selected at their level, so they
        // collapse without being hidden.
        attributesComposite = new Composite(mainComposite, SWT.NONE)
        {
            public Point computeSize(int wHint, int hHint, boolean changed)
            {
                Point computedSize = super.computeSize(filterStringLabel.getSize().x + removeFilter.getSize().x, hHint,
                    changed);
                if (getSelectedGroup() == null)
                {
                    computedSize.y = 0;
                }
                return computedSize;
            }
        };
        valuesComposite = new Composite(mainComposite, SWT.NONE)
        {
            public Point computeSize(int wHint, int hHint, boolean changed)
            {
                Point computedSize = super.computeSize(filterStringLabel.getSize().x + removeFilter.getSize().x, hHint,
                    changed);
                if (getSelectedAttribute() == null)
                {
                    computedSize.y = 0;
                }
                return computedSize;
            }
        };

        // Attribute composites are added before the StackLayout is set; none is shown until a
        // group is picked.
        for (AttributeGroupStyle groupStyle : attributeGroups)
        {
            for (AttributeStyle attributeStyle : groupStyle.getAttributeStyles())
            {
                addAttribute(attributeStyle, groupStyle);
            }
        }

        attributeLayout = new StackLayout();
        attributesComposite.setLayout(attributeLayout);
        valueLayout = new StackLayout();
        valuesComposite.setLayout(valueLayout);

        // Draws a separator line above each area that is showing: the attribute links, the value
        // editor, and the applied filters when any row exists.
        mainComposite.addPaintListener(new PaintListener()
        {
            public void paintControl(PaintEvent e)
            {
                if (attributeLayout.topControl != null)
                {
                    Point point = attributesComposite.getLocation();
                    int width = attributesComposite.getSize().x;
                    Color color = localResourceManager.createColor(new RGB(183, 198, 239));
                    e.gc.setForeground(color);
                    e.gc.drawLine(point.x, point.y - 1, width, point.y - 1);
                }
                if (valueLayout.topControl != null)
                {
                    Point point = valuesComposite.getLocation();
                    int width = valuesComposite.getSize().x;
                    Color color = localResourceManager.createColor(new RGB(183, 198, 239));
                    e.gc.setForeground(color);
                    e.gc.drawLine(point.x, point.y - 1, width, point.y - 1);
                }
                if (appliedComposite.getChildren().length > 0)
                {
                    Point point = visibleContent.getLocation();
                    int width = attributesComposite.getSize().x;
                    Color color = localResourceManager.createColor(new RGB(183, 198, 239));
                    e.gc.setForeground(color);
                    e.gc.drawLine(point.x + 7, point.y - 16, width, point.y - 16);
                }
            }
        });

        // Must exist before addValueFilters and setAppliedFilters run, since setAppliedFilters
        // adds its rows here.
        appliedComposite = new Composite(visibleContent, SWT.NONE);
        appliedComposite.setBackground(ColorConstants.white);
        GridLayout layout = new GridLayout(1, true);
        layout.marginHeight = 0;
        layout.verticalSpacing = 0;
        appliedComposite.setLayout(layout);
        appliedComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        addValueFilters();
        setAppliedFilters();
    }

    /**
     * Written on the UI thread and read by SetupFiltersJob; synchronization makes the write
     * visible to the job's thread.
     */
    private synchronized void setInitialized()
    {
        initialized = true;
    }

    private synchronized boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Shortens the text with a trailing "..." so that it fits the width available
     * in the applied filters box.
     * @param label
     * @param name
     * @return
     */
    private String calculateLabelText(Label label, String name)
    {
        // The compound assignment truncates: 170 - 0.15 * 170 = 144.5, stored as 144 pixels.
        int parentWidth = 160 + 10;
        parentWidth -= (0.15 * parentWidth);
        // get the size of the string
        GC gc = new GC(getShell());
        gc.setFont(label.getFont());
        String displayName = name;
        int i = 1;
        // Each pass drops one more character from the original text and appends "..." until the
        // measured width is below the limit; the GC is disposed afterwards because it holds a
        // native resource.
        while (gc.textExtent(displayName).x >= parentWidth)
        {
            displayName = name.substring(0, name.length() - (i++)).concat("..."); //$NON-NLS-1$
        }
        gc.dispose();
        return displayName;
    }
}
