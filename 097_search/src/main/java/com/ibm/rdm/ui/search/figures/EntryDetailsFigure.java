/*
 * Renders one search-result entry as a draw2d row with three parts: a thumbnail box, a middle
 * column of properties and a right column of tags. The constructor adds these three children in
 * that order, and EntryLayout depends on that order: it gives the first child a fixed box and
 * splits the remaining width 80/20 between the other two. The middle column holds the title, an
 * optional comment counter, the type, last-modified-by and date cells, attribute groups, path,
 * description, attribute columns and CALM link panels. The folder and tag caches are only read,
 * but createAttributeFigures overwrites the values of the shared attributeDescriptors map.
 * Attribute-group labels open a hover that fills in its values when the mouse enters, and the
 * comment button runs its action from a background Job.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.attribute.style.AttributeGroupStyle;
import com.ibm.rdm.attribute.style.AttributeStyle;
import com.ibm.rdm.attribute.style.AttributeType;
import com.ibm.rdm.attribute.style.EnumerationAttributeStyle;
import com.ibm.rdm.attribute.style.EnumerationLiteralStyle;
import com.ibm.rdm.client.api.User;
import com.ibm.rdm.commenting.ui.CreateDiagramCommentAction;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.multifetch.MultiFetchUtil.MultiFetchSettings.MODE;
import com.ibm.rdm.integration.calm.CalmLinkUtil.CalmFilter;
import com.ibm.rdm.integration.calm.CalmUtil;
import com.ibm.rdm.integration.calm.ui.figures.CalmDashboardDetailsFigure;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.model.Entry.ShortNameListener;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.Tag.Scope;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.actions.IEmailProvider;
import com.ibm.rdm.ui.figures.GroupEntryFigure;
import com.ibm.rdm.ui.figures.GroupFigure;
import com.ibm.rdm.ui.figures.LinkedUserFigure;
import com.ibm.rdm.ui.gef.figures.ToolbarButton;
import com.ibm.rdm.ui.image.ImageProvider;
import com.ibm.rdm.ui.search.RDMSearchUIPlugin;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.utils.SWTFigureHover;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.ButtonModel;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.GridData;
import org.eclipse.draw2d.GridLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.FlowAdapter;
import org.eclipse.draw2d.text.FlowFigure;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

/**
 * Generic attribute group artifact details figure
 */
public class EntryDetailsFigure extends GroupEntryFigure implements IHighlightableEntryFigure {

	/**
	 * Shared descriptor for the attribute-group tooltip font. The font is created through the
	 * resource manager in the constructor (and again in addNotify after a removal) and destroyed
	 * in removeNotify, so create and destroy calls stay paired.
	 */
	private static final FontDescriptor ATTRIBUTE_GROUP_TOOLTIP_FONT = FontDescriptor.createFrom("Courier New", 8, SWT.NORMAL); //$NON-NLS-1$
	/**
	 * A margin of three pixels at the top and bottom, with no margin at the sides.
	 */
	static final Border MARGIN = new MarginBorder(3, 0, 3, 0);

	public enum EntrySource {
		QUERY, FETCH_PROPERTIES
	}
	
	//cached state
	protected Entry entry;
	private Figure leftEntryDetails;
	private ImageFigure icon;
	private Figure docTypesFigure;
	private Figure rightContainer;
	private TextFlow pathValue;
	private Figure imageContainer;
	/**
	 * Stays null unless the editor part is set and the entry was queried in extended-comment mode.
	 */
	private CommentCountFigure summaryLinksFigure;
	
	
	protected boolean selected = false;
	
	/**
	 * -1 means the count is unknown. CommentCountFigure then shows its unknown label and no
	 * tooltip, and commentButtonPressed does not increment the count.
	 */
	private int commentCount = -1;
	private int linksCount = -1;
	private int requirementLinksCount = -1;
	
	/**
	 * Non-null exactly while this figure holds the font from the resource manager. addNotify and
	 * removeNotify test it as an "allocated" flag.
	 */
	private Font attrGroupTooltipFont;
	private GroupBy groupBy;
	private IEditorPart editorPart;
	
	/**
	 * Keyed by the entry's PARENT_FOLDER property value; getFolderPath reads it.
	 */
	private Map<String, FolderTag> folderCache; 
	
	/**
	 * Keyed by tag URI string. Tags missing from this cache are not shown in the right column.
	 */
	private Map<String, Tag> tagCache; 
	
	/**
	 * Maps each column to a value. createAttributeFigures first reads each value as the column's
	 * display name, then replaces it with this entry's attribute value.
	 */
	private Map<ColumnIdentifier, String> attributeDescriptors;
	
	/**
	 * Ordered display names of the columns to show. createAttributeFigures adds one row per name,
	 * in this order.
	 */
	private List<String> columnsVisibility;
	
	private Control control;
	
	/**
	 * Passed unchanged to each CalmDashboardDetailsFigure.
	 */
	private Map<CalmFilter, List<ClientLink>> filteredLinks;
	
	private AttributeGroupsHelper attibuteGroupsHelper;

	/**
	 * Nulling the field after destroyFont means a second removeNotify does not destroy the font
	 * again, and a later addNotify creates it afresh.
	 */
	@Override
	public void removeNotify() {
		if (attrGroupTooltipFont != null) {
			resourceManager.destroyFont(ATTRIBUTE_GROUP_TOOLTIP_FONT);
			attrGroupTooltipFont = null;
		}
		super.removeNotify();
	}

	/**
	 * Because the constructor has already created the font, the first addNotify finds the field
	 * non-null and does not allocate a second time.
	 */
	@Override
	public void addNotify() {
		if (attrGroupTooltipFont == null) {
			attrGroupTooltipFont = resourceManager.createFont(ATTRIBUTE_GROUP_TOOLTIP_FONT);
		}
		super.addNotify();
	}
	
	/**
	 * Callback for an entry whose properties have been fetched. AttributeValuesTooltipFigure
	 * implements it to fill in its value labels.
	 */
	protected interface FetchEntryListener {
		public void handleEntry(Entry fetchedEntry);
	}
	
	/**
	 * Set only through setEntrySource with FETCH_PROPERTIES; otherwise it stays null in this
	 * class.
	 */
	protected Entry fetchedEntry;
	
	protected List<FetchEntryListener> fetchEntryListeners = new ArrayList<FetchEntryListener>();
	
	public EntryDetailsFigure(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, AttributeGroupsHelper attibuteGroupsHelper,
			GroupBy groupBy, ResourceManager resourceManager, IEditorPart editorPart, Map<ColumnIdentifier, String> attributeDescriptors, List<String> columnsVisibility,
			Control control, Map<CalmFilter, List<ClientLink>> filteredLinks) {
		// Delegates with a null hyperlink color.
		this(entry, folderCache, tagCache, attibuteGroupsHelper, groupBy, resourceManager, editorPart, attributeDescriptors, columnsVisibility, control, filteredLinks, null);	
	}
	
	/**
	 * The tooltip font must exist before createLeftEntryDetails runs, because createDocTypesFigure
	 * assigns it to every attribute-group hover. The three add calls must stay in this order,
	 * because EntryLayout addresses children by index 0, 1 and 2.
	 */
	public EntryDetailsFigure(Entry entry, Map<String, FolderTag> folderCache, Map<String, Tag> tagCache, AttributeGroupsHelper attibuteGroupsHelper,
			GroupBy groupBy, ResourceManager resourceManager, IEditorPart editorPart, Map<ColumnIdentifier, String> attributeDescriptors, List<String> columnsVisibility,
			Control control, Map<CalmFilter, List<ClientLink>> filteredLinks, Color hyperlinkColor) {
		super(entry, resourceManager);
		this.entry = entry;
		this.groupBy = groupBy;
		this.editorPart = editorPart;
		this.folderCache = folderCache;
		this.tagCache = tagCache;
		this.attributeDescriptors = attributeDescriptors;
		this.columnsVisibility = columnsVisibility;
		this.control = control;
		this.filteredLinks = filteredLinks;
		this.attibuteGroupsHelper = attibuteGroupsHelper;
		
		attrGroupTooltipFont = resourceManager.createFont(ATTRIBUTE_GROUP_TOOLTIP_FONT);
		
		setLayoutManager(new EntryLayout());
		setOpaque(true);
				
		imageContainer = new Figure();

		// The box is the thumbnail size plus 8 pixels of width and 16 of height, which matches the
		// 4-pixel side and 8-pixel top and bottom margins of the border below. EntryLayout.layout
		// sets this same size.
		imageContainer.setPreferredSize(new Dimension(
				ImageProvider.DEFAULT_THUMB_SIZE.width + 8,
				ImageProvider.DEFAULT_THUMB_SIZE.height + 16));

		imageContainer.setLayoutManager(new BorderLayout());

		imageContainer.setBorder(new CompoundBorder(new MarginBorder(8, 4, 8,
				4), new LineBorder(getColor(EntryThumbnailFigure.IMAGE_BORDER_COLOR), 1)));
		add(imageContainer);
		
		add(createLeftEntryDetails(hyperlinkColor));

		add(createRightEntryDetails());
	}
	
	/**
	 * FETCH_PROPERTIES means the given entry already carries fetched properties, so it is kept as
	 * fetchedEntry. QUERY changes nothing.
	 */
	public void setEntrySource(EntrySource entrySource) {
		if (EntrySource.FETCH_PROPERTIES == entrySource) {
			fetchedEntry = entry;
		}
	}
	
	/**
	 * Builds a vertical stack of a title row and a two-column properties grid. The grid cells are
	 * placed in the order they are added, so the sequence of addProperty calls below decides which
	 * cell each value lands in.
	 */
	protected IFigure createLeftEntryDetails(Color hyperlinkColor) {
		leftEntryDetails = new Figure();
		
		ToolbarLayout entryLayout = new ToolbarLayout();
		entryLayout.setSpacing(1);
		leftEntryDetails.setLayoutManager(entryLayout);
		leftEntryDetails.setBorder(new MarginBorder(2));
		
		final Figure titleAndSummaryLinksFigure = new Figure();
		titleAndSummaryLinksFigure.setLayoutManager(new GridLayout(2, false));
		
		// The title shows "..." until the short name arrives through the listener below.
		final ResourceNameFigure resourceTitle = new ResourceNameFigure(
				"...", getURL(entry), entry, hyperlinkColor); //$NON-NLS-1$
		resourceTitle.setFont(JFaceResources.getDefaultFont());
		
		Figure resourceTitleFigure = new Figure();

		resourceTitleFigure.setLayoutManager(new FlowLayout());
		
		titleAndSummaryLinksFigure.add(resourceTitleFigure, new GridData(GridData.BEGINNING, GridData.END, true, false));
		resourceTitleFigure.add(resourceTitle);
		
		
		
		// When the COMMENT_COUNT property is missing, the count is treated as zero, so the counter
		// shows a number rather than the unknown label.
		if (editorPart != null && 
				entry.getOptimizedQueryMode() == MODE.EXTENDED_COMMENT) {
			
			Integer commentCountProperty = entry.getProperty(ResourceProperties.COMMENT_COUNT);
			if (commentCountProperty == null) {
				commentCountProperty = 0;
			}
			
			if (commentCountProperty != null) {
				summaryLinksFigure = new CommentCountFigure();
				titleAndSummaryLinksFigure.add(summaryLinksFigure, new GridData(GridData.END, GridData.CENTER, false, true));
				commentCount = commentCountProperty.intValue();
				// The CommentCountFigure constructor already ran updateCounters while commentCount
				// was still -1. This second call replaces the unknown label with the real count.
				summaryLinksFigure.updateCounters();
			}
		}
		
		leftEntryDetails.add(titleAndSummaryLinksFigure);
		
		// The name comes back through a callback, so the title is changed inside
		// Display.asyncExec. This keeps the figure update on the display thread.
		entry.getShortName(new ShortNameListener() {
			
			public void shortNameReceived(final String name) {
				Display.getDefault().asyncExec(new Runnable() {
					
					public void run() {
						resourceTitle.setName(name);						
					}
				});
			}
		});
		
		Figure propertiesFigure = new Figure();
		
		final GridLayout gLayout = new GridLayout(2, false);
		gLayout.marginWidth = 0;
		gLayout.verticalSpacing = 2;
		propertiesFigure.setLayoutManager(gLayout);
		
		// left starts as true and is flipped before each return. The first call therefore yields a
		// left-to-right BEGINNING cell, the second a right-to-left END cell, and so on, filling
		// the left grid column and then the right one.
		class AlternatingOrientationProvider {
			
			boolean left = true;
			
			OrientationAndGridData next() {
				left = !left;
				return left ? new OrientationAndGridData(SWT.RIGHT_TO_LEFT, new GridData(GridData.END, GridData.BEGINNING, true, true))
							: new OrientationAndGridData(SWT.LEFT_TO_RIGHT, new GridData(GridData.BEGINNING, GridData.BEGINNING, true, true));
			}
		};
		
		AlternatingOrientationProvider provider = new AlternatingOrientationProvider();
		
		// The type cell is skipped when a subclass turns types off or when rows are already
		// grouped by type.
		if (showTypes() && groupBy != GroupBy.type) {
			OrientationAndGridData orientation = provider.next();
			addProperty(propertiesFigure, RDMUISearchMessages.Type, getType(entry), orientation.orientation, orientation.gridData);
		}
		boolean addedLastModifiedBy = false;
		// && binds tighter than ||. Example with groupBy=type and types shown: there is no type
		// cell, the last-modified-by cell goes left and the date goes right. With noGroup and
		// types shown: type goes left, date goes right, and last-modified-by is placed later by
		// the block below.
		if (groupBy != GroupBy.lastModifiedBy 
				&& (groupBy != GroupBy.noGroup && groupBy !=GroupBy.lastModified || !showTypes())) {
			addedLastModifiedBy = true;
			OrientationAndGridData orientation = provider.next();
			addLastModifiedByProperty(propertiesFigure, orientation.orientation, orientation.gridData);
		}
		OrientationAndGridData orientation = provider.next();
		addProperty(propertiesFigure, RDMUISearchMessages.LastModifiedDate, getModifiedDate(entry), orientation.orientation, orientation.gridData);
		// Grouped by lastModifiedBy without types, the date is the only cell so far and sits on
		// the left. This blank cell fills the right column so the doc types start a new row.
		if (groupBy == GroupBy.lastModifiedBy && !showTypes()) {
			orientation = provider.next();
			addProperty(propertiesFigure, "", "", orientation.orientation, orientation.gridData); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (!addedLastModifiedBy && GroupBy.lastModifiedBy != groupBy) {
			orientation = provider.next();
			addLastModifiedByProperty(propertiesFigure, orientation.orientation, orientation.gridData);			
		}
		// The doc-types figure takes the next cell and uses that cell's alignment.
		// createDocTypesFigure adds nothing and returns null when there are no attribute groups or
		// no project URL.
		orientation = provider.next();
		if (createDocTypesFigure(orientation.gridData, propertiesFigure) == null) {
			orientation = provider.next();
		}
		
		String[] customPropertyNames = getCustomPropertyNames();
		FlowFigure[] customPropertyValues = getCustomPropertyValues();
		// Names and values are parallel arrays, and a null value skips its name. In this class
		// both arrays are empty, so nothing is added here.
		for (int i = 0; i < customPropertyNames.length; i++) {
			if (customPropertyValues[i] == null)
				continue;
			
			GridData gd = new GridData(GridData.END, GridData.BEGINNING, true, false);
			gd.horizontalSpan = 1;		
			addProperty(propertiesFigure, customPropertyNames[i], customPropertyValues[i],
					SWT.LEFT_TO_RIGHT, gd);
		}
		
		// Spanning two columns puts the path on a row of its own, below the alternating cells.
		pathValue = new TextFlow(getFolderPath(entry));
		GridData gd = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		gd.horizontalSpan = 2;
		addProperty(propertiesFigure, RDMUISearchMessages.Path, pathValue, SWT.LEFT_TO_RIGHT, gd);

		//summary text
		FlowPage fPage = new FlowPage();

		// The description row is added only when the DESCRIPTION property exists. Because
		// getDescription trims the text, a description of only spaces still adds an empty row.
		String description = getDescription(entry);
		if (description != null)
		{
			fPage = new FlowPage();
			fPage.setBorder(new MarginBorder(5, 0, 0, 0));
			TextFlow flow = new TextFlow(description);
			flow.setForegroundColor(doGetTextColor());
			fPage.add(flow);

			gd = new GridData(GridData.FILL, GridData.FILL, true, false);
			gd.horizontalSpan = 2;
			propertiesFigure.add(fPage, gd);
		}	
		
		//create Attribute Column figures
		createAttributeFigures(propertiesFigure);	
		
		//create Calm link figures
		createCalmFigures(propertiesFigure);	
		
		leftEntryDetails.add(propertiesFigure);

		return leftEntryDetails;
	}
	
	/**
	 * Adds one full-width panel for each OSLC link type for which CalmUtil reports links in the
	 * entry's project, in enum order.
	 */
	protected void createCalmFigures(Figure parent) {
		
		for(OSLCLinkType linkType : OSLCLinkType.values()){
			if (CalmUtil.getInstance().hasLinksForType(entry.getProject(), linkType)) {
				CalmDashboardDetailsFigure detailsFig = new CalmDashboardDetailsFigure(linkType, entry.getUrl(), filteredLinks, control, resourceManager);
				GridData gd = new GridData(GridData.FILL, GridData.FILL, true, false);
				gd.horizontalSpan = 2;
				parent.add(detailsFig, gd);
			}
		}
		
	};
	
	/**
	 * Works in three passes over attributeDescriptors.keySet(). The first records the display
	 * names and stores the raw attribute values; the second swaps enumeration literal ids for
	 * their display names; the third collects the values. Only values are replaced, never keys, so
	 * the three iterations visit the keys in the same order and propNames and propValues line up
	 * index by index.
	 */
	protected void createAttributeFigures(Figure parent) {	
		
		if(attributeDescriptors == null || attributeDescriptors.size() == 0)
			return;
		
		//get all the attributes for this entry		
		Map<String,Map<String,String>> attributesMap = entry
				.getProperty(ResourceProperties.newAttributesProperty());
			
		Vector<String> propNames = new Vector<String>();	
			
		for(ColumnIdentifier identifier : attributeDescriptors.keySet())
		{
			String stubValue = ""; //$NON-NLS-1$
			if(attributesMap != null)
			{
				// Attribute maps are keyed by namespace followed by "#"; for example, namespace
				// "ns" is looked up as "ns#". A missing map or attribute leaves the value as an
				// empty string.
				Map<String, String> attributes = attributesMap.get(identifier.getNamespace()+"#"); //$NON-NLS-1$
				if (attributes != null) {					
					String attribute = attributes.get(identifier.getId());
					if (attribute != null) {
						stubValue = attribute;
					}
				}	
			}
			propNames.add(attributeDescriptors.get(identifier));
			attributeDescriptors.put(identifier, stubValue);
		}
		
		Project project = getProject(entry);
		Map<String, AttributeGroupStyle> groups = new HashMap<String, AttributeGroupStyle>(); 
		
		for(ColumnIdentifier identifier : attributeDescriptors.keySet()) {			
			AttributeGroupStyle groupStyle;
			
			// Styles are looked up once per namespace during this call. A null style is cached as
			// well, so that namespace is not queried again. An IOException is logged and the raw
			// value is kept.
			if(!groups.keySet().contains(identifier.getNamespace())) {
				try {
					groupStyle = AttributeGroupStyleQueryManager.getInstance().getCachedStyle(identifier.getNamespace(), project);
					groups.put(identifier.getNamespace(), groupStyle);
				} catch (IOException e) {
					RDMPlatform.log(RDMSearchUIPlugin.getPluginId(), e);
					continue;
				}
			}
			
			groupStyle = groups.get(identifier.getNamespace());
				if(groupStyle != null) {
					List<AttributeStyle> styles = groupStyle.getAttributeStyles();
					if(styles != null) {
						// The labeled break stops scanning every style once the stored literal id
						// has been replaced. A value that matches no literal keeps its raw id.
						styleLoop: for(AttributeStyle style : styles) {
							if(style.getId().equals(identifier.getId()) && style.getType() == AttributeType.ENUM) {
								for(EnumerationLiteralStyle els : ((EnumerationAttributeStyle)style).getLiterals()) {
									if(els.getId().equals(attributeDescriptors.get(identifier))) {
										attributeDescriptors.put(identifier, els.getDisplayName());
										break styleLoop;
									}
								}
							}
						}
					}
				}
		}
		Vector<String> propValues = new Vector<String>();
		
		for(ColumnIdentifier identifier : attributeDescriptors.keySet())		
			propValues.add(attributeDescriptors.get(identifier));
		
		// This check runs only when assertions are enabled.
		assert(propValues.size() == propNames.size());
		GridData gd = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
		gd.horizontalSpan = 2;
		// Each visible name is found with indexOf, so if two columns share a display name, both
		// rows use the first column's value.
		for(String name : columnsVisibility){
			int idx = propNames.indexOf(name);
			String value = propValues.get(idx);
			addProperty(parent, name, value,
				SWT.LEFT_TO_RIGHT, gd);
		}

	}
	
	/**
	 * Hook that returns the custom property names, parallel to getCustomPropertyValues.
	 */
	protected String[] getCustomPropertyNames() {
		return new String[]{};
	}
	
	protected FlowFigure[] getCustomPropertyValues() {
		return new FlowFigure[]{};
	}
	
	/**
	 * Hook. Returning false removes the type cell and changes where the last-modified-by cell and
	 * the blank filler are placed.
	 */
	protected boolean showTypes() {
		return true;
	}
	
	/**
	 * Tags with the same scope sort by name, and a PRIVATE tag sorts after a tag of another scope.
	 * TreeSet treats a compare result of 0 as a duplicate, so two tags with the same scope and
	 * name show once.
	 */
	private static Comparator<Tag> tagComparator = new Comparator<Tag>() {
		@Override
		public int compare(Tag o1, Tag o2) {
			if (o1.getScope() == o2.getScope()) {
				return o1.getName().compareTo(o2.getName());
			}
			
			return (Scope.PRIVATE == o1.getScope()) ? 1 : -1;
		}		
	};
	

	/**
	 * Builds a one-column grid of TagFigures in tagComparator order. There are no tags when the
	 * TAGS property is missing, the resource URL is null or does not contain "/rdm/", or a tag URI
	 * is not in tagCache.
	 */
	protected IFigure createRightEntryDetails() {
		rightContainer = new Figure();
		GridLayout manager = new GridLayout(1, true);
		manager.verticalSpacing = 8;
		rightContainer.setLayoutManager(manager);
		rightContainer.setBorder(new MarginBorder(2, 16, 2, 2));
		rightContainer.setBackgroundColor(ColorConstants.red);
		
		Set<Tag> tags = new TreeSet<Tag>(tagComparator);
		List<String> tagsProperty = entry.getProperty(ResourceProperties.TAGS);
		if(tagsProperty != null) {
			Repository repository = RepositoryList.getInstance().findRepositoryForResource(entry.getUrl());
			repository.getUserId();
	
			String url = entry.getResourceUrl();
			if(url != null) {
				for(String tagURI : tagsProperty) {
					int indexOf = url.indexOf("/rdm/"); //$NON-NLS-1$
					if (-1 != indexOf) {
						Tag tag = tagCache.get(tagURI.toString());
						if(tag != null) {				
							tags.add(tag);
						}
					}
				}
			}
		}
		
		
		for(Tag tag : tags) {
			TagFigure figure = new TagFigure(tag, resourceManager);
			figure.setFont(JFaceResources.getDefaultFont());
			rightContainer.add(figure);
		}
		
		return rightContainer;
	}

	/**
	 * Wraps a plain string value in a TextFlow and delegates to the overload below.
	 */
	private Figure addProperty(IFigure container, String propName,
			String propValue, int orientation, Object constraint) {
		return addProperty(container, propName, new TextFlow(propValue),
				orientation, constraint);
	}

	/**
	 * Puts the label and value in one FlowPage with the given orientation and adds it to the
	 * container under the constraint. For right-to-left cells whose value is the text "?" or a
	 * FlowAdapter, the value is added before the label. In every other case the label gets the
	 * colon format, except when the name is empty, so the blank filler cell stays blank.
	 */
	private Figure addProperty(IFigure container, String propName,
			FlowFigure propValueLabel, int orientation, Object constraint) {
		FlowPage propFig = new FlowPage();
		propFig.setOrientation(orientation);
		TextFlow label = new TextFlow(propName);

		label.setForegroundColor(doGetTextColor());
		propValueLabel.setForegroundColor(doGetTextColor());

		if (SWT.RIGHT_TO_LEFT == orientation && propValueLabel instanceof TextFlow && "?".equals(((TextFlow)propValueLabel).getText())) { //$NON-NLS-1$
			((TextFlow)propValueLabel).setText(NLS.bind(RDMUISearchMessages.EntryDetailsFigure_Label_Text_Colon, ((TextFlow)propValueLabel).getText()));
			propFig.add(propValueLabel);
			propFig.add(label);
		} else if (SWT.RIGHT_TO_LEFT == orientation && propValueLabel instanceof FlowAdapter) {
			label.setText(NLS.bind(RDMUISearchMessages.EntryDetailsFigure_Colon_Label_Text, label.getText()));
			propFig.add(propValueLabel);
			propFig.add(label);
		} else {
			String labelText = label.getText();
			if (propName.length() > 0) {
				labelText = NLS.bind(RDMUISearchMessages.EntryDetailsFigure_Label_Text_Colon, label.getText());
			}
			label.setText(labelText);
			propFig.add(label);
			propFig.add(propValueLabel);
		}
		container.add(propFig, constraint);

		return propFig;
	}
	
	/**
	 * Adds a cell with a "Last modified by" label followed by the modifier. The modifier is plain
	 * text when the entry has no project or the project does not know the user id. Otherwise it is
	 * a LinkedUserFigure whose click opens the email action, with the entry's name as subject, but
	 * only if that action is enabled.
	 */
	private Figure addLastModifiedByProperty(IFigure container,
			int orientation, Object constraint) {
			FlowPage propFig = new FlowPage();
			propFig.setOrientation(orientation);
			
			FlowAdapter fAdapter = new FlowAdapter();
			
			fAdapter.setLayoutManager(new FlowLayout(true));
			
			Label label = new Label(RDMUISearchMessages.EntryDetailsFigure_Last_Modified_By_Colon);
			fAdapter.add(label);

			label.setForegroundColor(doGetTextColor());
			
			Project project = ProjectUtil.getInstance().getProject(entry);
			
			if (project == null) {
				label = new Label(entry.getProperty(ResourceProperties.LAST_MODIFIED_BY).getName());
				fAdapter.add(label);

				label.setForegroundColor(doGetTextColor());
			} else {
				final com.ibm.rdm.repository.client.User user = project.getUser(entry.getProperty(ResourceProperties.LAST_MODIFIED_BY).getUserId());
				if (user == null) {
					label = new Label(entry.getProperty(ResourceProperties.LAST_MODIFIED_BY).getName());
					fAdapter.add(label);

					label.setForegroundColor(doGetTextColor());
				} else {
					LinkedUserFigure figure = new LinkedUserFigure(user, resourceManager);
					figure.addActionListener(new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent event) {
							IAction action = getEmailAction(user, getName(getEntry()));
							if (action.isEnabled()) {
								action.run();
							}
						}
					});
					fAdapter.add(figure);
				}
			}
			
			propFig.add(fAdapter);
			container.add(propFig, constraint);
			
			return propFig;
	}
	
	
	/**
	 * Uses the IEmailProvider adapter of the user's repository, sets the subject and adds the user
	 * as a recipient.
	 */
	private IAction getEmailAction(com.ibm.rdm.repository.client.User user, String title) {
		IEmailProvider action = Platform.getAdapterManager().getAdapter(user.getProject().getRepository(), IEmailProvider.class);
		action.setSubject(title);
		action.addToUser(user);
		return action;
	}
	
	protected String getModifiedDate(Entry entry) {
		return entry.getProperty(ResourceProperties.LAST_MODIFIED).toLocaleString();
	}

	/**
	 * Maps the CONTENT_TYPE property to its display name through MimeTypeRegistry.
	 */
	protected String getType(Entry entry) {
		return MimeTypeRegistry.findNameForMimeType(entry.getProperty(ResourceProperties.CONTENT_TYPE));
	}

	protected String getName(Entry entry) {
		return entry.getShortName();
	}

	protected String getDescription(Entry entry) {
		String property = entry.getProperty(ResourceProperties.DESCRIPTION);
		return property == null ? null : property.trim();
	}

	/**
	 * If the parent folder property is missing or not in folderCache, a null folder is passed to
	 * FolderUtil together with the project name.
	 */
	protected String getFolderPath(Entry entry) {
		String property = entry.getProperty(ResourceProperties.PARENT_FOLDER);
		FolderTag parentFolder = property == null ? null : folderCache.get(property);
		return FolderUtil.getFolderPathString(entry.getProjectName(), parentFolder, RDMConstants.FORWARD_SLASH);
	}

	protected String getURL(Entry entry) {
		return entry.getUrl().toString();
	}

	
	protected List getDocTypes(Entry entry) {
		List<String> docTypes = new ArrayList<String>();

		docTypes.add("FEAT");		
		
		return docTypes;
	}

	
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Selecting changes only the background. Deselecting also resets the foreground to the gray
	 * text color and the background to TERM_BACKGROUND.
	 */
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
		if (selected) {
			setBackgroundColor(getColor(GroupFigure.SELECTED_ENTRY_BACKGROUND));
		} else {
			setForegroundColor(doGetTextColor());
			setBackgroundColor(GroupFigure.TERM_BACKGROUND);
		}
	}
	
	/**
	 * The image figure always asks for 32x32 pixels, whatever the image size, and is centered in
	 * the thumbnail box.
	 */
	public void setThumbnailImage(Image image) {
		icon = new ImageFigure(image) {
			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {				
				return new Dimension(32, 32);
			}
		};
		
		icon.setBorder(new MarginBorder(2));
		imageContainer.add(icon, BorderLayout.CENTER);
	}
	
	/**
	 * With a single child, the layout gives it the whole client area. With three children, the
	 * image box gets a fixed size, and the width left after the first child's preferred width is
	 * split 80/20. Example: client width 600 and image width 100 leave 500, so the middle gets
	 * (int)(500*0.8)=400 and the right column gets 100.
	 */
	static class EntryLayout extends AbstractLayout
	{
		private static final double MIDDLE_SECTION_PROPORTION = 0.8;

		@Override
		protected Dimension calculatePreferredSize(IFigure container, int widthHint, int heightHint)
		{
			// The remaining widthHint is split 80/20 in the same way, and each part is reduced by
			// 2 pixels before its child is measured. The result is the largest width and height
			// among the children, not their sum, plus the insets.
			Dimension result = new Dimension();
			
			int containerInsetsWidth = container.getInsets().getWidth();
			
			if (container.getChildren().size() == 1)
			{
				IFigure child1 = (IFigure) container.getChildren().get(0);
				result.union(child1.getPreferredSize(widthHint, heightHint));				
			}
			else		
			{
				IFigure child1 = (IFigure) container.getChildren().get(0);
				IFigure child2 = (IFigure) container.getChildren().get(1);
				IFigure child3 = (IFigure) container.getChildren().get(2);

				int firstChildWidth = child1.getPreferredSize().width;
				int width = widthHint-firstChildWidth;
				int eighty = (int)(width * MIDDLE_SECTION_PROPORTION);
				int twenty = width - eighty;
				
				result.union(child1.getPreferredSize(firstChildWidth-2, heightHint));			
				result.union(child2.getPreferredSize(eighty-2, heightHint));			
				result.union(child3.getPreferredSize(twenty-2, heightHint));
			}
			
			result.expand(containerInsetsWidth, container.getInsets().getHeight());
			return result.union(getBorderPreferredSize(container));
		}

		public void layout(IFigure container)
		{
			Rectangle rect = container.getClientArea();
			int count = container.getChildren().size();
			
			if (count == 1)
			{				
				IFigure child1 = (IFigure) container.getChildren().get(0);
				child1.setBounds(rect);			
			}
			else		
			{
				IFigure child1 = (IFigure) container.getChildren().get(0);
				IFigure child2 = (IFigure) container.getChildren().get(1);
				IFigure child3 = (IFigure) container.getChildren().get(2);
				
				int firstChildWidth = child1.getPreferredSize().width;
				int width = rect.width-firstChildWidth;
				int eighty = (int)(width * MIDDLE_SECTION_PROPORTION);
				int twenty = width-eighty;
				
				// Width and height match the imageContainer's preferred size, while the x offsets
				// of the other two children use the first child's preferred width.
				child1.setBounds(new Rectangle(rect.x, rect.y, ImageProvider.DEFAULT_THUMB_SIZE.width + 8,
						ImageProvider.DEFAULT_THUMB_SIZE.height + 16));
				child2.setBounds(new Rectangle(rect.x + firstChildWidth, rect.y, eighty, rect.height));
				child3.setBounds(new Rectangle(rect.x + firstChildWidth + eighty, rect.y, twenty, rect.height));
				
				child1.setBackgroundColor(ColorConstants.yellow);
			}
		}

		private int getYToCenter(Rectangle rect, IFigure figure, int widthHint)
		{
			return rect.y + (rect.height / 2) - (figure.getPreferredSize(widthHint, -1).height/2);
		}
	}
	
	/**
	 * Builds a cell with a heading and one dark green label per attribute group that has a cached
	 * style; a group whose lookup throws IOException is skipped. The heading is RequirementType
	 * for requirement entries and AttributeGroups otherwise. A BEGINNING alignment makes the flow
	 * left-to-right; any other alignment makes it right-to-left.
	 */
	private IFigure createDocTypesFigure(GridData constraint, Figure parent) {
		Project project = getProject(entry);
		
		List property = (List) entry.getProperty(ResourceProperties.ATTRIBUTE_GROUPS);
		if (property == null || project == null || project.getURL() == null) {
			return null;
		}
		
		docTypesFigure = new Figure();

		ToolbarLayout rightEntryLayout = new ToolbarLayout();
		rightEntryLayout.setSpacing(4);
		docTypesFigure.setLayoutManager(rightEntryLayout);

		FlowPage fPage = new FlowPage();
		fPage.setOrientation(GridData.BEGINNING == constraint.horizontalAlignment ? SWT.LEFT_TO_RIGHT
				: SWT.RIGHT_TO_LEFT);

		// draw the matching doc types
		FlowAdapter flowAdapter = new FlowAdapter();
		flowAdapter.setLayoutManager(new FlowLayout(true));

		String labelString = null;
		// draw the "Type:" label
		
		if (MimeTypeRegistry.REQUIREMENT.getMimeType().equals(entry.getMimeType())) {
			labelString = RDMUISearchMessages.RequirementType;
		} else {
			labelString = RDMUISearchMessages.AttributeGroups;
		}
		
		if (labelString != null) {
			Label matchingResourceLabel = new Label(labelString + ":"); //$NON-NLS-1$
			matchingResourceLabel.setForegroundColor(doGetTextColor());
			flowAdapter.add(matchingResourceLabel);			
		}

		String nextToken;
		for (Object nextObj : property) {
			nextToken = (String) nextObj;
			AttributeGroupStyle style;
			try {
				style = attibuteGroupsHelper.getCachedStyle(nextToken, project);
			
				if (style != null) {
					Figure matchFigure = new Label(style.getDisplayName());
					matchFigure.setForegroundColor(ColorConstants.darkGreen);
					flowAdapter.add(matchFigure);
					final AttributeValuesTooltipFigure toolTipLabel = new AttributeValuesTooltipFigure(matchFigure, style);

					toolTipLabel.setFont(attrGroupTooltipFont);
					// On mouse entry the hover is given this entry so it can fill in its values.
					// Every event is then passed on to this figure's parent, because getParent
					// here belongs to the enclosing EntryDetailsFigure.
					matchFigure.addMouseMotionListener(new MouseMotionListener() {
						@Override
						public void mouseDragged(MouseEvent me) {
							getParent().handleMouseDragged(me);
						}
						@Override
						public void mouseEntered(MouseEvent me) {
							toolTipLabel.handleEntry(entry);
							getParent().handleMouseEntered(me);
						}
						@Override
						public void mouseExited(MouseEvent me) {
							getParent().handleMouseExited(me);
						}
						@Override
						public void mouseHover(MouseEvent me) {
							getParent().handleMouseHover(me);
						}
						@Override
						public void mouseMoved(MouseEvent me) {
							getParent().handleMouseMoved(me);
						}				
					});
				}
			} catch (IOException e) {				
			}			
		}

		fPage.add(flowAdapter);
		docTypesFigure.add(fPage);

		parent.add(docTypesFigure, constraint);
		return docTypesFigure;
	}
	
	private Color doGetTextColor() {
		return ColorConstants.gray;
	}
	
	/**
	 * Returns null when the entry has no project name; otherwise it asks the repository found for
	 * the entry's URL.
	 */
	private Project getProject(Entry entry) {
		String projectName = entry.getProjectName();
		if (projectName == null) {
			return null;
		}

		Repository repository = RepositoryList.getInstance().findRepositoryForResource(entry.getUrl());
		return repository.getProject(projectName);
	}

	/**
	 * A hover showing a two-column SWT grid with one row per attribute of the group: the name,
	 * then a value that reads Loading at first. handleEntry supplies the values. If the composite
	 * does not exist yet, update sets updateOnDisplay, and mouseHovering applies the values later.
	 */
	private class AttributeValuesTooltipFigure extends SWTFigureHover implements FetchEntryListener {

		private AttributeGroupStyle style;
		private List<org.eclipse.swt.widgets.Label> valueLabels = new ArrayList<org.eclipse.swt.widgets.Label>();
		private Font font;
		private Composite composite;
		private boolean updateOnDisplay;
		private Map<String, String> attributes;
		/**
		 * Maps each enumeration attribute id to a map from literal id to display name. init fills
		 * it while the hover is being created.
		 */
		private Map<String, Map<String, String>> attributeIDsToEnumerationDisplayNameMaps = new HashMap<String, Map<String,String>>();

		public AttributeValuesTooltipFigure(IFigure figure, AttributeGroupStyle style) {
			super(figure, EntryDetailsFigure.this.getResourceManager());
			this.style = style;
		}

		/**
		 * Also returns true before createHover has built the composite.
		 */
		public boolean isDisposed(){
			if (composite != null && !composite.isDisposed())
				return false;
			return true;
		}

		public void setFont(Font font) {
			this.font = font;
		}

		@Override
		protected Control createHover(Shell shell) {
			this.composite = new Composite(shell, SWT.NONE);
			org.eclipse.swt.layout.GridLayout gridLayout = new org.eclipse.swt.layout.GridLayout(2, false);
			gridLayout.marginHeight = 0;
			gridLayout.verticalSpacing = 0;
			gridLayout.horizontalSpacing = 0;
			this.composite.setLayout(gridLayout);
			composite.setBackground(ColorConstants.tooltipBackground);
			composite.setForeground(ColorConstants.tooltipForeground);

			// valueLabels are stored in the order of getAttributeStyles(), and update pairs them
			// with their styles by that same index.
			for (Iterator<AttributeStyle> iter = style.getAttributeStyles().iterator(); iter.hasNext();) {
				AttributeStyle aStyle = iter.next();

				String displayName = aStyle.getDisplayName();
				init(aStyle);

				org.eclipse.swt.widgets.Label label = createLabel(composite);
				label.setText(MessageFormat.format(RDMUISearchMessages.EntryDetailsFigure_Label_Text_Colon, displayName));
				label.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.END, org.eclipse.swt.layout.GridData.FILL, false, true));
				label = createLabel(composite);

				label.setText(RDMUIMessages.Loading);
				label.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.BEGINNING, org.eclipse.swt.layout.GridData.FILL, true, true));
				valueLabels.add(label);
			}
			resetShellSize();
			return composite;
		}

		private void init(AttributeStyle aStyle) {
			switch (aStyle.getType().getValue()) {
				// enumeration attributes
				case 0: {
					Map<String, String> literalIDsToDisplayNames = new HashMap<String, String>();
					
					attributeIDsToEnumerationDisplayNameMaps.put(aStyle.getId(), literalIDsToDisplayNames);
					
					for (EnumerationLiteralStyle els : ((EnumerationAttributeStyle)aStyle).getLiterals()) {
						literalIDsToDisplayNames.put(els.getId(), els.getDisplayName());
					}
				}
			}
		}

		private org.eclipse.swt.widgets.Label createLabel(Composite composite) {
			org.eclipse.swt.widgets.Label label = new org.eclipse.swt.widgets.Label(composite, SWT.NONE);
			label.setFont(font);
			label.setBackground(ColorConstants.tooltipBackground);
			label.setForeground(ColorConstants.tooltipForeground); 
			return label;
		}

		/**
		 * Applies an update that was deferred while the composite did not yet exist, and only
		 * once.
		 */
		protected void mouseHovering() {
			if (updateOnDisplay) {
				updateOnDisplay = false;
				update();
			}
		}

		/**
		 * Walks the styles in the same order as createHover, so the i-th value label always
		 * belongs to the i-th style.
		 */
		public void update() {
			if (this.composite != null && !this.composite.isDisposed()) {
				int i = 0;
				for (Iterator<AttributeStyle> iter = style.getAttributeStyles().iterator(); iter.hasNext();) {
					AttributeStyle aStyle = iter.next();

					org.eclipse.swt.widgets.Label valueLabel = valueLabels.get(i++);

					String id = aStyle.getId();
					// Missing attributes show as empty values. A literal id with no display
					// name becomes null text.
					String value = attributes == null ? null : attributes.get(id);
					if (value == null) {
						valueLabel.setText(""); //$NON-NLS-1$
						continue;
					}

					Map<String, String> enumMap = this.attributeIDsToEnumerationDisplayNameMaps.get(id);
					if (enumMap != null) {
						value = enumMap.get(value);
					}

					valueLabel.setText(value);
				}
				resetShellSize();
			} else {
				updateOnDisplay = true;
			}
		}

		/**
		 * Sets the shell to the composite's preferred size plus 16 pixels of width and 8 pixels of
		 * height.
		 */
		private void resetShellSize() {
			Point computeSize = composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			shell.setSize(computeSize.x + 16, computeSize.y + 8);
		}

		/**
		 * Looks up the style's namespace first and then the namespace followed by "#". If the
		 * entry has no attributes map, the previous values are kept. update runs either way.
		 */
		public void handleEntry(Entry fetchedEntry) {
			Map<String, Map<String, String>> attributesMap = fetchedEntry.getProperty(ResourceProperties.newAttributesProperty());
			if (attributesMap != null) {
				String styleNamespace = style.getNamespace();
				attributes = attributesMap.get(styleNamespace);
				if (attributes == null) {
					StringBuffer sb = new StringBuffer();
					sb.append(styleNamespace);
					sb.append('#');
		
					attributes = attributesMap.get(sb.toString());
				}
			}
			update();
		}
	}
	
	/**
	 * The action is built in a Job and run on the UI thread with syncExec, which waits for it to
	 * finish, so commentAdded() can be read afterwards. The count is incremented only when it is
	 * known, and the counter is refreshed later on the UI thread if it is still visible.
	 */
	public void commentButtonPressed(final CommentCountFigure commentCountFigure) {
		new Job("commentButtonPressed") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				final CreateDiagramCommentAction createDiagramCommentAction = new CreateDiagramCommentAction(entry.getUrl(), editorPart);
				
				Display.getDefault().syncExec(new Runnable() {
					
					@Override
					public void run() {
						createDiagramCommentAction.run();
					}
				});
				
				if (createDiagramCommentAction.commentAdded() && commentCount != -1) {
					commentCount++;
					Display.getDefault().asyncExec(new Runnable() {
						
						@Override
						public void run() {
							if (commentCountFigure != null && commentCountFigure.isVisible()) {
								commentCountFigure.updateCounters();
							}
						}
					});
				}
				return new Status(Status.OK, "com.ibm.rdm.ui.search", ""); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}.schedule();
	}
	
	/**
	 * A horizontal strip with a single button whose label and tooltip show the enclosing figure's
	 * commentCount.
	 */
	private class CommentCountFigure extends Figure {
		protected ToolbarButton commentButton;
		protected Image commentImage;

		private Label toolTipLabel;
		
		public CommentCountFigure() {
			ToolbarLayout layout = new ToolbarLayout(true);
			setLayoutManager(layout);
			loadResources();
			add(getCommentButton());
			updateCounters();
		}
		
		private void loadResources() {
			commentImage = resourceManager.createImage(Icons.SHOW_COMMENT_ICON);
		}
		
		/**
		 * Created lazily, once. The tooltip label is kept so that updateCounters can detach it and
		 * attach it again.
		 */
		protected ToolbarButton getCommentButton() {
			if (commentButton == null) {

				commentButton = new ToolbarButton();
				commentButton.setIcon(commentImage);
				commentButton.setUnderline(false);
				
				toolTipLabel = new Label();
				commentButton.setToolTip(toolTipLabel);
				commentButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent event) {
						commentButtonPressed(CommentCountFigure.this);
					}
				});
				
			}

			return commentButton;
		}
		
		/**
		 * When the count is -1, the button shows the unknown label and has no tooltip. Otherwise
		 * it shows the count and a tooltip that names the count.
		 */
		public void updateCounters() {
			if (commentButton != null) {
				commentButton.setLabel(-1 == commentCount ? RDMUISearchMessages.UnknownInParens :
					MessageFormat.format(RDMUISearchMessages.NumberInParens, Integer.toString(commentCount)));
	
				if (-1 == commentCount) {
					commentButton.setToolTip(null);
				} else {
					commentButton.setToolTip(toolTipLabel);
					toolTipLabel.setText(MessageFormat.format(TagUIMessages.SummaryLinksFigure_AddComment, Integer.toString(commentCount)));
				}
			}
		}
		
		protected int getCommentCount() {
			return commentCount;
		}

		/**
		 * Creates the button first if it does not exist yet.
		 */
		public void setCommentButtonModel(ButtonModel model) {
			getCommentButton().setModel(model);
		}
	}
}
