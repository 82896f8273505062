package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil.CalmFilter;
import com.ibm.rdm.integration.calm.ui.figures.CalmDashboardColumnFigure;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.actions.IEmailProvider;
import com.ibm.rdm.ui.figures.GroupEntryFigure;
import com.ibm.rdm.ui.figures.LinkedUserFigure;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.FlowAdapter;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;

/**
 * Figure that displays an entry as a row of columns
 *
 */
public class EntryFigure extends GroupEntryFigure implements IHighlightableEntryFigure{
    private static final int COLUMN_SPACING = 10;
    private ImageFigure imageFigure;
    /**
     * Pairs a column figure with its sort key and column identifier
     *
     */
    public static class FigurendSortBy
    {
        IFigure figure;
        SortBy sortBy;
        ColumnIdentifier identifier;
        public FigurendSortBy(IFigure figure, SortBy sortBy, ColumnIdentifier identifier){
            this.figure = figure;
            this.sortBy = sortBy;
            this.identifier = identifier;
        }
        /**
         * return the identifier associated with the column
         */
        public ColumnIdentifier getIdentifier() {
            return this.identifier;
        }
    }

    protected List<FigurendSortBy> figures = new ArrayList<FigurendSortBy>();
    private Map<String, FolderTag> folderCache;
    private Map<String, Tag> tagCache;
    private Map<ColumnIdentifier,String> baseColumnIdentifiers;
    /**
     * stored column offsets
     */
    int [] customOffsets;

    public EntryFigure(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, GroupBy groupBy, ResourceManager rManager) {
    	 this(entry, folderCache, tagCache, groupBy, rManager, null,null);
    }

    public EntryFigure(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, GroupBy groupBy, ResourceManager rManager, Color hyperlinkColor,
            Map<ColumnIdentifier,String> baseColumnIdentifiers) {
        super(entry, rManager);
        this.baseColumnIdentifiers = baseColumnIdentifiers;
        this.folderCache = folderCache;
        this.tagCache = tagCache;
        this.setOpaque(true);
        EntryLayout entryLayout = new EntryLayout();
        setLayoutManager(entryLayout);
        setForegroundColor(doGetTextColor());

        //The Resource Name Column
        IFigure name = (entry==null) ? createFlowPage(getName(entry)) : new ResourceNameFigure(getName(entry), entry.getUrl().toString(), entry,hyperlinkColor);
        add(name);
        figures.add(new FigurendSortBy(name, SortBy.name,
                new ColumnIdentifier(SortBy.name.getFieldName(), AttributeType.STRING)));

        //The Resource Type column
        if (showType() && GroupBy.type != groupBy) {
            IFigure type = createFlowPage(getType(entry));
            add(type);
            figures.add(new FigurendSortBy(type, SortBy.type,
                    new ColumnIdentifier(SortBy.type.getFieldName(), AttributeType.STRING)));
        }

        //The modified by column
        if (GroupBy.lastModifiedBy != groupBy && showLasModifiedBy()) {
            addModifiedBy(this);
        }

        //The modified date column
        if (showLastModifiedDate()) {
            IFigure modifiedDate = createFlowPage(getModifiedDate(entry));
            add(modifiedDate);
            figures.add(new FigurendSortBy(modifiedDate, SortBy.lastModified,
                    new ColumnIdentifier(SortBy.lastModified.getFieldName(), AttributeType.DATE)));
        }

        //Add columns for specific fields in the entry.  By default, just RRCID
        Map<String,IFigure> customColumns = getCustomColumns();
        // Custom columns are added in the map's iteration order. The default implementation uses a
        // LinkedHashMap, so insertion order is kept.
        for (String key : customColumns.keySet()) {
            IFigure figure = customColumns.get(key);
            //Use an empty figure when no figure was provided for the column
            if (figure==null)
                figure = new FlowPage();
            add(figure);
            ColumnIdentifier identifier = new ColumnIdentifier(key,getTypeForCustomColumn(key));
            figures.add(new FigurendSortBy(figure, new SortBy(identifier), identifier));
        }

    }

    public EntryFigure(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, GroupBy groupBy, ResourceManager rManager,
            Map<ColumnIdentifier, String> attributeDescriptors, Map<ColumnIdentifier, DashboardColumn> calmDescriptors,
            Map<CalmFilter, List<ClientLink>> filteredLinks, Control control, Color hyperlinkColor,
            AttributeGroupsHelper attributeGroupsHelper, Map<ColumnIdentifier,String> baseColumnIdentifiers) {
        this(entry, folderCache, tagCache, groupBy, rManager, hyperlinkColor,baseColumnIdentifiers);

        //CALM dashboard columns
        if (null != calmDescriptors)
        {
            Iterator<ColumnIdentifier> iterator = calmDescriptors.keySet().iterator();
            while (iterator.hasNext()) {

                ColumnIdentifier identifier = iterator.next();
                DashboardColumn column = calmDescriptors.get(identifier);
                IFigure stub = null;
                if (column.isVisible()) {
                    // valueOf throws if the column's CALM type is not an OSLCLinkType constant
                    // name.
                    OSLCLinkType linkType = OSLCLinkType.valueOf(column.getCalmType());
                    stub = new CalmDashboardColumnFigure(linkType, entry.getUrl(), filteredLinks, control, resourceManager);
                } else
                    stub = createFlowPage("");
                add(stub);
                figures.add(new FigurendSortBy(stub, new SortBy(identifier), identifier));
            }
        }

        //attributes columns

        if ( null == attributeDescriptors || attributeDescriptors.size()==0) {
            return;
        }

        //replace the descriptor values with the entry's attribute values,
        //enums and dates are converted afterwards. Get the namespace map
        Map<String, Map<String, String>>  attributesMap = entry.getProperty(ResourceProperties.newAttributesProperty());
        Iterator<ColumnIdentifier> iterator = attributeDescriptors.keySet().iterator();
        while (iterator.hasNext()) {
            ColumnIdentifier identifier = iterator.next();
            String stubValue = ""; //$NON-NLS-1$
            if (attributesMap != null) {
                Map<String, String> attributes = attributesMap.get(identifier.getNamespace() + "#"); //$NON-NLS-1$
                if (attributes != null) {
                    String attribute = attributes.get(identifier.getId());
                    if (attribute != null) {
                        stubValue = attribute;
                    }
                }
            }
            // The caller's map is changed in place. Each descriptor value becomes this entry's raw
            // value, or "" when it is missing. Putting to an existing key does not change the
            // keys, so iterating at the same time is allowed.
            attributeDescriptors.put(identifier, stubValue); //overwrite the map with realvalue
       }

        //now can fix the enum / dates
        //Get the attributes for the namespaces that we're displaying
        Project project = getProject(entry);
        if (project!=null) {
            Map<String, AttributeGroupStyle> groups = new HashMap<String, AttributeGroupStyle>();
            iterator = attributeDescriptors.keySet().iterator();
            while (iterator.hasNext()) {
                ColumnIdentifier identifier = iterator.next();
                // Each namespace's style is fetched at most once per figure. When the fetch fails
                // with IOException, the error is logged and no style is stored, so the next
                // attribute in that namespace tries again.
                if (!groups.keySet().contains(identifier.getNamespace())) {
                    try {
                        AttributeGroupStyle groupStyle = attributeGroupsHelper.getCachedStyle(identifier.getNamespace(), project);
                        groups.put(identifier.getNamespace(), groupStyle);
                    } catch (IOException e) {
                        RDMPlatform.log(RDMSearchUIPlugin.getPluginId(), e);
                    }
                }
                AttributeGroupStyle groupStyle = groups.get(identifier.getNamespace());
                if (groupStyle!=null) {
                    List<AttributeStyle> styles = groupStyle.getAttributeStyles();
                    if (styles!=null) {
                        styleLoop:
                        for (AttributeStyle style:styles) {
                            if (style.getId().equals(identifier.getId()) &&
                                    style.getType() == AttributeType.ENUM) {
                                EnumerationAttributeStyle eas = (EnumerationAttributeStyle)style;
                                Iterator<EnumerationLiteralStyle> i = eas.getLiterals().iterator();
                                while (i.hasNext()) {
                                    EnumerationLiteralStyle els = i.next();
                                    // The raw value is compared to the literal ids. If nothing
                                    // matches, the raw id is shown as it is.
                                    if (els.getId().equals(attributeDescriptors.get(identifier))) {
                                        attributeDescriptors.put(identifier, els.getDisplayName());
                                        // The break leaves the whole style scan as soon as a
                                        // literal matches. If no literal matches, the scan goes on
                                        // to the next style.
                                        break styleLoop;
                                    }
                                }

                            } else if (style.getId().equals(identifier.getId()) && style.getType() == AttributeType.DATE) {
                                String value = attributeDescriptors.get(identifier);
                                value = AttributeUtil.formatPersistedDate(value);
                                // When a persisted date cannot be formatted, the raw stored string
                                // is kept.
                                if (value!=null) {
                                    attributeDescriptors.put(identifier, value);
                                }
                            }
                        }
                    }
                }
            }
        }


        iterator = attributeDescriptors.keySet().iterator();
        while (iterator.hasNext()) {
            ColumnIdentifier identifier = iterator.next();
            IFigure stub = createFlowPage(attributeDescriptors.get(identifier));
            add(stub);
            figures.add(new FigurendSortBy(stub, new SortBy(identifier), identifier));
        }
    }

    /**
     * Get the current entry's project
     */
    public static Project getProject(Entry entry) {
        String projectName = entry.getProjectName();
        if (projectName==null) {
            return null;
        }
        // Only the project name is checked for null. The repository returned by this lookup is
        // used without a check.
        Repository repository = RepositoryList.getInstance().findRepositoryForResource(entry.getUrl());
        return repository.getProject(projectName);
    }

    /**
     * A convenience method, which can override in subclasses to change the top
     * margin
     */
    protected int doGetTopMargin() {
        return 5;
    }

    /**
     * A convenience method, which can override in subclasses to change the
     * bottom margin
     */
    protected int doGetBottomMargin() {
        return 3;
    }
    /**
     * Creates a wrapping text figure, showing "?" for null text
     */
    protected static IFigure createFlowPage(String text) {
        FlowPage fPage = new FlowPage();
        // A single-line paragraph layout is used. A null text shows as "?".
        TextFlow tFlow = new TextFlow(text==null ? "?" : text);  //$NON-NLS-1$
        tFlow.setLayoutManager(new ParagraphTextLayout(tFlow,1));
        fPage.add(tFlow);
        return fPage;
    }

    /**
     * A convenience method, which calls the method subclasses can override
     */
    private int getFirstColumnOffset() {
        // The image offset counts only after setTypeImage has created the image figure.
        return doGetFirstColumnOffset() + ( imageFigure == null ? 0 : doGetImageFigureOffset() );
    }

    /**
     * A method to provide an hook to subclasses to customize the indentation of
     * the artifact image
     */
    protected int doGetImageFigureOffset() {
        return 0;
    }

    /**
     * A convenience method, which can override in subclasses to change the
     * first column indentation
     */
    protected int doGetFirstColumnOffset() {
        return 25;
    }

    /**
     * a method can override in subclasses to change the name column indentation
     */
    protected int getNameOffset()
    {
        return 0;
    }
    /**
     * Allow sub-classes to change the default text color
     */
    protected Color doGetTextColor() {
        return ColorConstants.gray;
    }

    /**
     * Subclasses can create and return figures for use as custom columns</p>Default
     * implementation adds a column for the RRC ID
     */
    protected Map<String,IFigure> getCustomColumns() {
        Map<String,IFigure> customFigs = new LinkedHashMap<String,IFigure>(1);
        // The RRC ID column is shown when the base columns allow it. It can still map to null,
        // which the constructor replaces with an empty page.
        if (showColumn(new ColumnIdentifier(SortBy.rrcID.getFieldName(),SortBy.rrcID.getFieldType()))){
            IFigure figureForRRCID = getFigureForRRCID(entry);
            customFigs.put(SortBy.rrcID.getFieldName(), figureForRRCID);
        }
        return customFigs;
    }

    /**
     * The type used by the model for the custom column with the given id
     */
    protected AttributeType getTypeForCustomColumn(String key) {
        if (SortBy.rrcID.getFieldName().equals(key))
            return SortBy.rrcID.getFieldType();
        else
            return AttributeType.STRING;
    }

    /**
     * Allow subclasses to change the showing of the type column
     */
    protected boolean showType() {
        return showColumn( new ColumnIdentifier(SortBy.type.getFieldName(),AttributeType.STRING));
    }

    /**
     * Allow subclasses to change the showing of the modified column
     */
    protected boolean showLasModifiedBy() {
        return showColumn( new ColumnIdentifier(SortBy.lastModifiedBy.getFieldName(),AttributeType.STRING));
    }

    /**
     * Allow subclasses to change the showing of the modified date
     */
    protected boolean showLastModifiedDate() {
    	return showColumn( new ColumnIdentifier(SortBy.lastModified.getFieldName(),AttributeType.DATE));
    }

    /**
     *Allow sub-classes to change the last modified by column
     */
    protected void addModifiedBy(org.eclipse.draw2d.Figure container) {
        Project project = ProjectUtil.getInstance().getProject(entry);
        if (project == null) {
            addModifiedByLabel(container);
            return;
        }

        // Without a project or a matching user, the plain-text label is used instead of a linked
        // user figure.
        final User user = project.getUser(getModifiedby(entry));
        if (user == null){
            addModifiedByLabel(container);
            return;
        }

        LinkedUserFigure linkedUserFigure = new LinkedUserFigure(user,resourceManager);
        linkedUserFigure.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                // The email action is created only when the link is activated. It is run only if
                // it is enabled.
                IAction act = getEmailAction(user, getName(getEntry()));
                if (act.isEnabled())
                    act.run();
            }
        });
        FlowPage modifiedBy = new FlowPage();
        FlowAdapter fAdapter = new FlowAdapter();
        fAdapter.setLayoutManager(new FlowLayout(true));
        fAdapter.add(linkedUserFigure);
        modifiedBy.add(fAdapter);
        add(modifiedBy);
        figures.add(new FigurendSortBy(modifiedBy, SortBy.lastModifiedBy,
                new ColumnIdentifier(SortBy.lastModifiedBy.getFieldName(), AttributeType.STRING)));;

    }

    private IAction getEmailAction(User user, String title) {
        IEmailProvider action = Platform.getAdapterManager().getAdapter( user.getProject().getRepository(), IEmailProvider.class);
        action.setSubject(title);
        action.addToUser(user);
        return action;
    }

    protected void addModifiedByLabel(org.eclipse.draw2d.Figure container) {
        IFigure modifiedBy = createFlowPage(getModifiedby(entry));
        container.add(modifiedBy);
        figures.add(new FigurendSortBy(modifiedBy, SortBy.lastModifiedBy,
                new ColumnIdentifier(SortBy.lastModifiedBy.getFieldName(), AttributeType.STRING)));
    }

    protected int getYForChild(Rectangle clientArea, IFigure figure, int widthHint, boolean centeredTopAlign) {
        if ( centeredTopAlign )
            return (doGetTopMargin() - doGetBottomMargin()) + clientArea.y; //center the top alignment relative to the bottom margin
        else
            return doGetTopMargin() + clientArea.y;
    }

    /**
     *Allow sub-classes to change the Type column
     */
    protected String getType(Entry entry) {
        return MimeTypeRegistry.findNameForMimeType(entry.getProperty(ResourceProperties.CONTENT_TYPE));
    }


    /**
     * Allow sub-classes to change the modified date column
     */
    protected String getModifiedDate(Entry entry) {
        Date property = entry.getProperty(ResourceProperties.LAST_MODIFIED);
        // toLocaleString formats the date with the JVM's default locale. A missing date shows as
        // "?".
        return property==null ? "?" : property.toLocaleString(); //$NON-NLS-1$
    }

    /**
     * Allow sub-classes to change the modified by column
     */
    protected String getModifiedby(Entry entry) {
        com.ibm.rdm.client.api.User user = entry
                .getProperty(ResourceProperties.LAST_MODIFIED_BY);
        String userUrl = null;
        if (user != null) {
            userUrl = user.getUserId();
        }
        return userUrl;
    }

    /**
     * Allow sub-classes to change the name column
     */
    protected String getName(Entry entry) {
        return entry.getShortName();
    }

    /**
     * <p>
     * Lays out entry components in columns, allowing the name to be indented
     * </p>
     *
     */
    class EntryLayout extends AbstractLayout {

        protected Dimension calculatePreferredSize(IFigure container, int widthHint, int heightHint) {
            Dimension result = new Dimension();
            // When widthHint is positive, the width handed to getColumnOffsets includes
            // doGetAvailableWidthAdjustment(), so subclasses can widen or narrow the space shared
            // among the columns. With no positive hint, offsets stays null and each child is asked
            // for its unconstrained preferred width.
            int offsets[] =  widthHint>0 ? getColumnOffsets(widthHint+doGetAvailableWidthAdjustment()) : null;
            Iterator<FigurendSortBy> iterator = figures.iterator();
            int i = 0;

            /** first figure */
            IFigure firstFigure = iterator.next().figure;
            // The first column also gives up the first-column offset along with COLUMN_SPACING.
            // Math.max(-1, ...) keeps a very narrow column from passing a negative hint other than
            // -1. For example, offsets[0]=60 with the default offset of 25 gives a hint of
            // 60-10-25=25.
            Dimension firstFigurePreferredSize = firstFigure.getPreferredSize(offsets == null ? -1 : Math.max(-1, offsets[i] - COLUMN_SPACING - getFirstColumnOffset()), heightHint);

            if ( null != offsets)
                result.width += offsets[i++];
            result.height = Math.max(result.height, firstFigurePreferredSize.height);

            if ( imageFigure != null ) {
                Dimension imagePreferredSize = imageFigure.getPreferredSize( -1, heightHint);
                //vertically center the image
                if ( firstFigurePreferredSize.height + doGetBottomMargin() + doGetTopMargin() < imagePreferredSize.height )
                    result.union(imagePreferredSize);
            }

            /** second figure onward */
            while (iterator.hasNext()) {
                IFigure child = iterator.next().figure;
                Dimension childSize = child.getPreferredSize(offsets==null ? -1 : Math.max(-1, offsets[i] - COLUMN_SPACING), heightHint);

                if ( null != offsets)
                    result.width += offsets[i++];

                result.height = Math.max(result.height, childSize.height);
            }

            // Insets are added before the margins. The border's preferred height is only a lower
            // bound on the height, while its preferred width is always added.
            result.expand(container.getInsets().getWidth(), container.getInsets().getHeight());
            Dimension borderSize = getBorderPreferredSize(container);
            result.width += borderSize.width;
            result.height = Math.max(result.height, borderSize.height);

            result.height += doGetBottomMargin() + doGetTopMargin();
            return result;
        }

        @Override
        public void layout(IFigure container) {
            Rectangle rect = container.getClientArea();

            int count = container.getChildren().size();
            // A figure with a single child is laid out as one indented cell with no column
            // offsets. The multi-column branch is taken even when there are no children, and it
            // assumes figures is non-empty.
            if (count!=1) {
                // This runs every time the figure is laid out. When customOffsets is set, its
                // array is used unchanged and the client width is ignored.
                int offsets[] =  getColumnOffsets(rect.width+doGetAvailableWidthAdjustment());
                Iterator<FigurendSortBy> iterator = figures.iterator();
                int width;

                /** first figure */
                FigurendSortBy first = iterator.next();
                IFigure firstFigure = first.figure;
                boolean firstHasImage = hasImage(first.identifier);
                // The image is placed in the first column only if that column allows an image. If
                // it does not, the image is placed later beside the first column that does allow
                // one.
                if (firstHasImage && imageFigure!=null) {
                    Dimension imageFigurePreferredSize = imageFigure.getPreferredSize();
                    imageFigure.setBounds(new Rectangle( rect.x + doGetImageFigureOffset() +
                            (isName(first.identifier) ? getNameOffset() : 0 ),
                            getYForChild(rect, imageFigure,imageFigurePreferredSize.width, true),
                            imageFigurePreferredSize.width,
                            imageFigurePreferredSize.height ));
                }

                width = offsets[0];

                // The spacing is removed only from columns wider than COLUMN_SPACING, so narrow
                // columns never drop below zero from spacing alone. The first-column offset is
                // still subtracted unconditionally, so width can go negative here.
                if ( width > COLUMN_SPACING)
                    width -= COLUMN_SPACING;
                width -= getFirstColumnOffset();

                // The first figure is shifted by the first-column offset only when it can carry an
                // image. Even so, its width loses that offset either way.
                int offset = firstHasImage ? getFirstColumnOffset() : 0;
                if (isName(first.identifier)) {
                    offset += getNameOffset();
                }

                firstFigure.setBounds(new Rectangle(rect.x +  offset, getYForChild(rect, firstFigure, width, false), width, rect.height));


                /** second figure onward */
                int total = offsets[0];
                int i=1;
                while (iterator.hasNext()) {
                    FigurendSortBy figure = iterator.next();
                    IFigure fig = figure.figure;


                    width = offsets[i];
                    if ( width > COLUMN_SPACING)
                        width -= COLUMN_SPACING;

                    int imageOffset = 0;
                    // This block runs only when the first column did not take the image. The
                    // image's width is set to 0 when its column has no width, which hides it in a
                    // collapsed column.
                    if  (imageFigure!=null && !firstHasImage &&
                            hasImage(figure.identifier)) {
                        imageOffset = getFirstColumnOffset() +  doGetImageFigureOffset();
                        Dimension imageFigurePreferredSize = imageFigure.getPreferredSize();
                        imageFigure.setBounds(new Rectangle( rect.x + total +
                                (isName(figure.identifier) ? getNameOffset() : 0 ),
                              getYForChild(rect, imageFigure,imageFigurePreferredSize.width, true),
                              width==0 ? 0 : imageFigurePreferredSize.width,
                              imageFigurePreferredSize.height ));
                    }
                    // The name column is always indented by the image area, even when no image is
                    // shown, so names stay aligned across rows with and without images.
                    if (isName(figure.identifier))
                        imageOffset = getFirstColumnOffset() + doGetImageFigureOffset();

                    width -= imageOffset;
                    // The width is clamped to zero because subtracting the image offset can make
                    // it negative in narrow columns.
                    width = Math.max(width,0);

                    offset = 0;
                    if (isName(figure.identifier)) {
                        offset = getNameOffset();
                    }
                    fig.setBounds(new Rectangle(rect.x + total + imageOffset + offset, getYForChild(rect,fig,width,false), width, rect.height));

                    total += offsets[i];
                    i++;
                }

            }
            else {
                IFigure child = (IFigure) container.getChildren().get(0);
                // The single child spans the whole width minus the first-column offset, and its
                // height is reduced by both margins.
                child.setBounds(new Rectangle(getFirstColumnOffset()+rect.x, rect.y + doGetTopMargin(), rect.width-getFirstColumnOffset(), (rect.height)-doGetBottomMargin()-doGetTopMargin()));
            }
        }


        /**
         * determines the column layout offsets of the columns for the given width
         * @param width
         */
        private int[] getColumnOffsets(int width) {
            // customOffsets wins over any computed split. setCustomOffsets only accepts arrays
            // whose length equals the column count at the time it is called.
            if (customOffsets != null && customOffsets.length>0)
                return customOffsets;
            int numFigures = figures.size();
            int offsets[];
            switch (numFigures) {
                // These are the fixed proportions for up to five columns. Casting truncates each
                // value, so the parts can add up to slightly less than width. For example,
                // width=101 with three columns gives 45, 25 and 30, which totals 100.
                case 1 : offsets = new int[]{width}; break;
                case 2 : offsets = new int[]{ (int)(width * 0.6), (int)(width * 0.4) }; break;
                case 3 : offsets = new int[]{ (int)(width * 0.45), (int)(width * 0.25), (int)(width * 0.3) }; break;
                case 4 : offsets = new int[]{ (int)(width * 0.4), (int)(width * 0.2), (int)(width * 0.2), (int)(width * 0.2) }; break;
                case 5 : offsets = new int[]{ (int)(width * 0.4), (int)(width * 0.15), (int)(width * 0.15), (int)(width * 0.15), (int)(width * 0.15) }; break;
                // With six or more columns, the first gets 45% and the rest share 55% equally. For
                // example, with 6 columns and width=1000, the result is 450 followed by five
                // columns of 110 each.
                default :
                    offsets = new int[numFigures];
                    offsets[0] = (int)(width * 0.45);
                    for (int i=1; i<numFigures; i++) {
                        offsets[i] =  (int)(width * (0.55/(numFigures-1)));
                    }
                    break;
            }

            return offsets;
        }



    }
    /**
     * Determine whether the passed column supports having an image associated
     * with it - subclasses can override to return true for other fields
     * @param columnId
     */
    protected boolean hasImage(ColumnIdentifier columnId) {
        return isName(columnId);
    }

    /**
     * Determine whether the passed column is the name column (need to allow
     * clients to override in case they change the id
     * @param columnId
     */
    protected boolean isName(ColumnIdentifier columnId) {
        // Only columns with an empty namespace count as the name column, so an attribute with the
        // same id in another namespace does not.
        if (SortBy.name.getFieldName().equals(columnId.getId()) && "".equals(columnId.getNamespace()) )
            return true;
        else
            return false;
    }

    /**
     * Allow subclasses to externally set the type image
     * @param image
     */
    public void setTypeImage(Image image) {
        imageFigure = new ImageFigure(image);
        imageFigure.setBorder(new MarginBorder(2,2,0,0));
        // The image is inserted as child 0. This changes the child count used by layout, but not
        // the figures list, so a one-column row with an image takes the multi-column branch.
        add(imageFigure,0);
    }



    /**
     * A convienience method for subclasses to adjust the column width if adding figures
     */
    protected int doGetAvailableWidthAdjustment() {
        return 0;
    }

    /**
     * Allow subclasses to change their color
     */
    @Override
    protected Color doGetForegroundColor() {
        return doGetTextColor();
    }

    /**
     * Provide callers (such as this figure's parent container ) the ability to set the width of the columns
     * @param offsets - must equal the number of columns if provided
     */
    public void setCustomOffsets(int[] offsets) {
        // Arrays of the wrong length are silently ignored, and the previous value is kept. Passing
        // null clears the custom offsets, so widths go back to being proportional.
        if ( null != offsets && offsets.length != figures.size())
            return;
        this.customOffsets = offsets;
    }

    /**
     * Allow clients to know the column widths if already set
     */
    public int []  getCustomOffsets() {
        return this.customOffsets;
    }

    /**
     * Re-order the columns to reflect the passed in mapping
     * @param columnsOrder -  map of ColumnIdentifer to an new order of this column
     */
    public void reorderColumns(Map<ColumnIdentifier, Integer> columnsOrder) {
        if (columnsOrder==null || columnsOrder.size()==0)
            return;
        boolean orderChanged=false;
        //Array indexed by the new column order, columns without an order are dropped
        FigurendSortBy [] reOrderedFigures = new FigurendSortBy[figures.size()+1];
        for (int i=0;i < figures.size();i++) {
            Integer order = columnsOrder.get(figures.get(i).identifier);
            if (order != null) {
                // order is compared to i after Integer unboxing. A column that keeps its index
                // still has to be placed into the array.
                if (order != i) {
                    orderChanged = true;
                    int colOrder = order;
                    if (colOrder < reOrderedFigures.length) {
                        reOrderedFigures[colOrder] = figures.get(i);
                    }
                } else
                    reOrderedFigures[i] = figures.get(i); // if order not changed still need to set
            }
        }
        // The list is replaced only when some column moved. If every mapped column kept its place,
        // unmapped columns stay as they were. Once a reorder happens, columns missing from the map
        // are dropped.
        if (orderChanged) {
            //Now have to take out nulls!
            ArrayList<FigurendSortBy> newOrderedFigures = new ArrayList<FigurendSortBy>(reOrderedFigures.length);
            for (int i=0;i < reOrderedFigures.length;i++) {
                if (reOrderedFigures[i] != null)
                    newOrderedFigures.add(reOrderedFigures[i]);
            }
            // figures is replaced, but the children stay in the order they were added. Only the
            // layout and getOrderedChildren follow the new order.
            figures = newOrderedFigures;
        }


    }

    /**
     * Call can use this to get the ordered list of sub-componennts
     * @return - the column figures in column order
     */
    public List<IFigure> getOrderedChildren() {
        // The list follows the column order in figures, which can differ from getChildren() after
        // reorderColumns or setTypeImage.
        List<IFigure> orderedChildren = new ArrayList<IFigure>(figures.size());
        for (FigurendSortBy figure: figures) {
            orderedChildren.add(figure.figure);
        }

        return orderedChildren;
    }

    /**
     * Return a figure containing the RRCID for the given entry, or null if it has none
     * @param entry
     */
    private static IFigure getFigureForRRCID(Entry entry) {
        Integer property = entry.getProperty(ResourceProperties.RRCID);
        if (property!=null)
            return (createFlowPage(property.toString()));
        else
            return null;
    }

    /**
     * Return true if this column is one that we should show
     * @param identifier
     */
    protected boolean showColumn(ColumnIdentifier identifier) {
        // When there is no base column map, or it is empty, every column is shown. Otherwise a
        // column is shown only when its identifier maps to a non-null value.
        if (baseColumnIdentifiers==null || baseColumnIdentifiers.isEmpty())
            return true;
        if (baseColumnIdentifiers.get(identifier)!=null)
            return true;
        else
            return false;
    }

}
