/*
 * Draws a horizontal draw2d toolbar strip with these controls, from left to right: a sort/group
 * button with a popup menu, an optional column-customize button, table/thumbnail radio buttons, an
 * optional report button and highlight toggles, with separator images between the groups. Clicks
 * in menus and buttons update the figure's current sort, group and display state. Each change is
 * broadcast as an ArtifactControlListEvent to the registered listeners through notifyListeners.
 * Colors and images are created on first use through the edit part viewer's ResourceManager and
 * then cached in maps keyed by RGB or descriptor. The sort menu's items are built from the column,
 * group-name and relevance fields when its contribution items fill the menu, so those setters must
 * be called before the menu is shown.
 */
package com.ibm.rdm.ui.search.figures;

import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.DisplayMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.GroupBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.HighlightMode;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.SortBy;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent.Type;
import com.ibm.rdm.ui.search.icons.Icons;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.utils.ReportingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ArtifactListControlsFigure extends Figure {

	/**
	 * Fixed palette: BORDER_COLOR2 fills hovered or selected buttons, and GRADIENT_COLOR_2 is the
	 * background end of the strip's vertical gradient.
	 */
	private static final RGB BORDER_COLOR = new RGB(172, 168, 154);
	private static final RGB BORDER_COLOR2 = new RGB(225, 223, 217);
	private static final RGB GRADIENT_COLOR = new RGB(204, 201, 190);
	private static final RGB GRADIENT_COLOR_2 = new RGB(246, 245, 237);
	/**
	 * Receives every event passed to notifyListeners, in the order of registration; duplicates are
	 * not filtered, so a listener added twice gets each event twice.
	 */
	private List<IArtifactListControlFigureListener> listeners = new ArrayList<IArtifactListControlFigureListener>();
	private GraphicalEditPart editPart;
	/**
	 * Current sort; menu items match it with equals, and switchSortBy may flip its ascending flag
	 * in place on this same object.
	 */
	private SortBy sortBy;
	private GroupBy groupBy;
	private DisplayMode displayMode;
	/**
	 * Column identifier to display name; a name of the form "Group:Label" is filed under the
	 * submenu of the group name that precedes the colon.
	 */
	private Map<ColumnIdentifier,String> attributeColumns;
	/**
	 * Must be non-null whenever attributeColumns is non-empty, because the menu fill loop iterates
	 * it without a null check.
	 */
	private String[] attributeGroupNames;
	/**
	 * Taken from the edit part's viewer in the constructor; the constructor's own resourceManager
	 * argument is not used.
	 */
	private ResourceManager resourceManager;
	private Map<RGB,Color> colors = new HashMap<RGB, Color>();
	/**
	 * Creates each color once per RGB through the resource manager and reuses it on later paints,
	 * so painting does not allocate a new Color each time.
	 */
	private Color getColor(RGB rgb) {
		Color color = colors.get(rgb);
		if (color == null) {
			color = resourceManager.createColor(rgb);
			colors.put(rgb, color);
		}
		return color;
	}
	/**
	 * Image cache keyed by descriptor, filled by getImage in the same way as the color cache.
	 */
	private Map<ImageDescriptor,Image> images = new HashMap<ImageDescriptor,Image>();
	private Map<ColumnIdentifier, String> customColumns;
	/**
	 * Decides whether the "relevance" sort item appears; it starts false until
	 * setCanSortByRelevance is called.
	 */
	private boolean canSortByRelevance;
	/**
	 * Kept as fields so that setDisplayMode can resynchronize the radio pair; both are always set
	 * because the constructor always builds the view-style buttons.
	 */
	private ImageButton tableBtn;
	private ImageButton tnListBtn;
	
	private Image getImage(ImageDescriptor imageDesc) {
		Image image = images.get(imageDesc);
		if (image == null) {
			image = resourceManager.createImage(imageDesc);
			images.put(imageDesc, image);
		}
		return image;
	}
	
	@Override
	public void removeNotify() {
		super.removeNotify();
	}
	
	public ArtifactListControlsFigure(final SortBy sortBy, final GroupBy groupBy, DisplayMode displayMode, ResourceManager resourceManager, GraphicalEditPart editPart, boolean showCustomizeOptions) {
		this(sortBy, groupBy, displayMode, resourceManager, editPart, showCustomizeOptions, false);
	}
	
	/**
	 * Children are added in display order because ToolbarLayout(true) lays them out horizontally;
	 * a separator precedes each group after the sort button. editPart must be non-null and have a
	 * viewer.
	 */
	public ArtifactListControlsFigure(final SortBy sortBy, final GroupBy groupBy, DisplayMode displayMode, ResourceManager resourceManager, GraphicalEditPart editPart, boolean showCustomizeOptions, boolean showReportingControl) {
		this.editPart = editPart;
		this.sortBy = sortBy;
		this.groupBy = groupBy;
		this.displayMode = displayMode;
		this.resourceManager = editPart.getViewer().getResourceManager();
		
		setOpaque(false);
		ToolbarLayout layoutManager = new ToolbarLayout(true);
		layoutManager.setMinorAlignment(0);
		layoutManager.setSpacing(2);
		setLayoutManager(layoutManager);
		setBorder(new MarginBorder(2,0,2,0));
		
		createSortAndFilterButtonsFigure();
		if (showCustomizeOptions) {
			createSeperator(4,5);
			createCustomizeColumnsButtonFigure();
		}
		createSeperator(4,5);
		createViewStyleButtonsFigure(displayMode);
		
		if (showReportingControl) {
			createSeperator(4,5);
			createReportingControlFigure();
		}
		
		// This runs inside the constructor, so an override in a subclass sees that subclass's own
		// fields still unset. An empty result adds neither the separator nor any highlight
		// buttons.
		HighlightButtonInfo[] highlightButtonInfos = getHighlightButtonInfos();
		if (highlightButtonInfos.length != 0) {
			createSeperator(6,3);
			createHighlightButtonsFigure(highlightButtonInfos);
		}
	}
	
	@Override
	protected void paintFigure(Graphics graphics) {
		graphics.setForegroundColor(ColorConstants.white);
		graphics.setBackgroundColor(getColor(GRADIENT_COLOR_2));
		// Extend the gradient past the figure's bounds
		Rectangle bounds = getBounds();
		// The vertical gradient runs from white to GRADIENT_COLOR_2; for bounds y=10, height=20 it
		// fills from y=5 with height 30.
		graphics.fillGradient(bounds.x, bounds.y-5, bounds.width, bounds.height+10, true);
		super.paintFigure(graphics);
	}
	
	/**
	 * Inherits its popup menu behavior from the gef ButtonWithContextMenu of the same name, and
	 * adds a rounded hover fill driven by its own motion listener.
	 */
	private class ButtonWithContextMenu extends com.ibm.rdm.ui.gef.figures.ButtonWithContextMenu implements MouseMotionListener {
		private boolean hovering;
		public ButtonWithContextMenu(GraphicalEditPart parentEditPart, ImageDescriptor icon) {
			super(parentEditPart);
			setIcon(getImage(icon));
			setToolTip(createTooltip(RDMUISearchMessages.alControlsSortGroupTooltip));
			setBorder(new MarginBorder(2));
			setRolloverEnabled(false);
			addMouseMotionListener(this);
		}
		/**
		 * The menu holds the built-in sort items, then custom-column and attribute-column sort
		 * items, then a separator and the grouping items. Every sort entry is a SortMenuItem radio
		 * item checked against the current sort.
		 */
		protected MenuManager getMenuManager() {
			MenuManager menuManager = new MenuManager();
			menuManager.add(new ContributionItem() {
				public void fill(Menu menu, int index) {
					if(canSortByRelevance) {
						new SortMenuItem(menu, RDMUISearchMessages.sortByRelevance, SortBy.relevance);
					}
					new SortMenuItem(menu, RDMUISearchMessages.sortAlphabetically, SortBy.name);
					
					// The type and last-modified-by sort items are left out while the list is
					// grouped by that same key.
					if (createTypeControls() && GroupBy.type!=groupBy) {
						new SortMenuItem(menu, RDMUISearchMessages.sortByType, SortBy.type);
					}
					if (GroupBy.lastModifiedBy!=groupBy) {
						new SortMenuItem(menu, RDMUISearchMessages.sortByLastModifiedBy, SortBy.lastModifiedBy);
					}
					new SortMenuItem(menu, RDMUISearchMessages.sortByLastModifiedDate, SortBy.lastModified);
				};
			});
			addCustomColumns(menuManager);
			addCustomAttributeColumns(menuManager);
			menuManager.add(new Separator());
			menuManager.add(new ContributionItem() {
				public void fill(Menu menu, int index) {
					new GroupMenuItem(menu, RDMUISearchMessages.noGrouping, GroupBy.noGroup);
					if (createTypeControls()) {
						new GroupMenuItem(menu, RDMUISearchMessages.groupByType, GroupBy.type);
					}
					new GroupMenuItem(menu, RDMUISearchMessages.groupByLastModifiedBy, GroupBy.lastModifiedBy);
					new GroupMenuItem(menu, RDMUISearchMessages.groupByLastModified, GroupBy.lastModified);
				}
			});
			return menuManager;
		}
		
		protected void addCustomColumns(MenuManager menuManager) {
			menuManager.add(new ContributionItem() {
				public void fill(Menu menu, int index) {
					// A null or empty map adds no items, so the menu goes straight from the
					// built-in sorts to the separator.
					if (customColumns==null || customColumns.size()==0) {
						return;
					}
					for (ColumnIdentifier column : customColumns.keySet()) {
						String columnName = customColumns.get(column);
						new SortMenuItem(menu, columnName, new SortBy(column));
					}
				}
			});
		}
		
		protected void addCustomAttributeColumns(MenuManager menuManager) {
			menuManager.add(new ContributionItem() {
				public void fill(Menu menu, int index) {
					if (attributeColumns==null || attributeColumns.size()==0) {
						return;
					}
					
					Map<String,MenuItem> groups = new HashMap<String, MenuItem>();
					// A cascade submenu is created for every group name, even when no column is
					// later routed into it.
					for (String groupName : attributeGroupNames) {
						MenuItem subMenu = new MenuItem(menu, SWT.CASCADE);
						subMenu.setMenu(new Menu(menu));
						subMenu.setText(groupName);
						if (subMenu.getMenu() != null) {
							groups.put(groupName, subMenu);
						}
					}
						
					// Each column goes into the submenu matching its name prefix, or into the top
					// menu when none matches.
					for (ColumnIdentifier column : attributeColumns.keySet()) {
						String columnName = attributeColumns.get(column);
						Menu menuToAddTo = getMenuToAddTo(groups, columnName, menu);
						
						new SortMenuItem(menuToAddTo, columnName, new SortBy(column));
					}
				}
			});
		}
		
		/**
		 * A column belongs to a group when its name starts with the group name and its first colon
		 * sits right after it. With group "Priority", "Priority:Level" has indexOf(':')=8, which
		 * equals the length, so it goes to that submenu. "PriorityX:Level" (colon at 9) and
		 * "Priority" (no colon, -1) fall back to the top menu.
		 */
		private Menu getMenuToAddTo(Map<String, MenuItem> subMenus, String columnName, Menu fallback) {
			if (subMenus==null || subMenus.size()==0)
				return fallback;
			for (String groupName : subMenus.keySet()) {
				if(columnName.startsWith(groupName) && columnName.indexOf(':') == groupName.length()) {
					return subMenus.get(groupName).getMenu();
				}
			}
			return fallback;
		}
		
		public void paint(Graphics graphics) {
			// The hover fill is drawn before super.paint so that the icon lands on top of it.
			if (hovering) {
				Rectangle bounds = getBounds().getCopy(); 
				graphics.setBackgroundColor(getColor(BORDER_COLOR2));
				graphics.fillRoundRectangle(bounds, 2, 2);
			}
			super.paint(graphics);
		}

		public void mouseDragged(MouseEvent me) {
		}
		/**
		 * Hovering only changes the background fill; repaint makes the change visible at once.
		 */
		public void mouseEntered(MouseEvent me) {
			hovering = true;
			repaint();
		}
		public void mouseExited(MouseEvent me) {
			hovering = false;
			repaint();
		}
		public void mouseHover(MouseEvent me) {
		}
		public void mouseMoved(MouseEvent me) {
		}
	}
	
	private void createSortAndFilterButtonsFigure() {
		final ButtonWithContextMenu sortButton = 
			new ButtonWithContextMenu(editPart, Icons.SORT);
		
		add(sortButton);
	}

	private IFigure createTooltip(String string) {
		Label label = new Label(string);
		label.setBorder(new MarginBorder(2));
		return label;
	}
	
	/**
	 * Wraps one SWT radio menu item and turns its selection into a switchSortBy call on the outer
	 * figure.
	 */
	private class SortMenuItem implements SelectionListener {
		private MenuItem menuItem;
		private SortBy sortBy;
		
		public SortMenuItem(Menu menu, String string, SortBy sortBy) {
			this.sortBy = sortBy;
			menuItem = new MenuItem(menu, SWT.RADIO);
			menuItem.setText(string);
			menuItem.addSelectionListener(this);
			// The outer sortBy must be non-null here, since equals is called on it; the qualified
			// name is needed because this class's own sortBy field shadows it.
			menuItem.setSelection(ArtifactListControlsFigure.this.sortBy.equals(sortBy));
		}
		
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);
		}

		public void widgetSelected(SelectionEvent e) {
			// SWT also sends a selection event to the radio item being unchecked, so only the
			// newly checked item acts.
			if (menuItem.getSelection()) {
				// Picking the sort that is already current reverses its direction instead of
				// reselecting it.
				ArtifactListControlsFigure.this.switchSortBy(sortBy);
			}
		}
	}
	
	private class GroupMenuItem implements SelectionListener {
		private MenuItem menuItem;
		private GroupBy groupBy;
		
		public GroupMenuItem(Menu menu, String string, GroupBy groupBy) {
			this.groupBy = groupBy;
			menuItem = new MenuItem(menu, SWT.RADIO);
			menuItem.setText(string);
			menuItem.addSelectionListener(this);
			// Groupings are compared by identity, unlike the equals check used for sort items.
			menuItem.setSelection(ArtifactListControlsFigure.this.groupBy == groupBy);
		}
		
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);
		}

		public void widgetSelected(SelectionEvent e) {
			if (menuItem.getSelection()) {
				ArtifactListControlsFigure.this.setGroupBy(groupBy);
			}
		}
	}
	
	
	/**
	 * The two radio ImageButtons are nested in a figure with a 1-pixel margin, which is in turn
	 * wrapped in another horizontal figure.
	 */
	private void createViewStyleButtonsFigure(DisplayMode displayMode) {
		Figure viewButtonsFig = new Figure();
		viewButtonsFig.setLayoutManager(new ToolbarLayout(true));
		Figure buttonsFigure = new Figure();
		buttonsFigure.setLayoutManager(new ToolbarLayout(true));
		buttonsFigure.setBorder(new MarginBorder(1));
		
		tableBtn = new ImageButton(getImage(Icons.DISPLAY_TABLE), SWT.RADIO);
		tableBtn.addListener(new ImageButtonSelectionListener() {
			public void imageButtonSelected() {
				notifyListeners(new ArtifactControlListEvent(Type.displayMode, DisplayMode.table));
			}
			public void imageButtonDeselected() {
			}
		});
		// setSelected(true) fires this button's listener, but the figure has no outer listeners
		// yet during construction, so no event leaves the figure.
		tableBtn.setSelected(DisplayMode.table==displayMode);
		tableBtn.setToolTip(createTooltip(RDMUISearchMessages.alControlsTableViewTooltip));
		buttonsFigure.add(tableBtn);
		
		tnListBtn = new ImageButton(getImage(Icons.DISPLAY_THUMBNAIL_LIST), SWT.RADIO);
		tnListBtn.addListener(new ImageButtonSelectionListener() {
			public void imageButtonSelected() {
				notifyListeners(new ArtifactControlListEvent(Type.displayMode, DisplayMode.thumbnailList));
			}
			public void imageButtonDeselected() {
			}
		});
		tnListBtn.setSelected(DisplayMode.thumbnailList==displayMode);
		tnListBtn.setToolTip(createTooltip(RDMUISearchMessages.alControlsThumbnailsListViewTooltip));
		buttonsFigure.add(tnListBtn);
		
		// The shared array lets mousePressed deselect the other button when one is chosen.
		ImageButton[] buttonGroup = new ImageButton[]{tableBtn,tnListBtn};
		tableBtn.buttonGroup = buttonGroup;
		tnListBtn.buttonGroup = buttonGroup;
		
		viewButtonsFig.add(buttonsFigure);
		
		add(viewButtonsFig);
	}
	
	private void createCustomizeColumnsButtonFigure() {

		ImageButton cstColsBtn = new ImageButton(getImage(Icons.CUSTOMIZE_COLUMNS),SWT.PUSH);
		cstColsBtn.setToolTip(new Label(RDMUISearchMessages.ArtifactListControlsFigure_ConfigureColumnProps));
		cstColsBtn.addListener(new ImageButtonSelectionListener() {
			public void imageButtonSelected() {
				// The customize event carries no payload.
				notifyListeners(new ArtifactControlListEvent(Type.customize, null));
			}	
			public void imageButtonDeselected() {
			}
		});
		add(cstColsBtn);
	}

	private void createReportingControlFigure() {
		// The enabled state is read from ReportingUtil only here; when it is false, the stacked
		// disabled image is shown and clicks are ignored.
		final ImageButton reportingBtn = new ImageButton(getImage(Icons.REPORTING_ENABLED),
				getImage(Icons.REPORTING_DISABLED), SWT.PUSH, ReportingUtil.reportingFunctionEnabled());
		reportingBtn.setToolTip(new Label(RDMUISearchMessages.generateReportTooltip));
		reportingBtn.addListener(new ImageButtonSelectionListener() {
			public void imageButtonSelected() {
				// The event carries the button itself as its payload.
				notifyListeners(new ArtifactControlListEvent(Type.reporting, reportingBtn));
			}
			public void imageButtonDeselected() {
			}
		});
		add(reportingBtn);		
	}

	/**
	 * Describes one highlight toggle: its icon, its tooltip text, and the listener that turns
	 * select and deselect into events.
	 */
	protected static class HighlightButtonInfo {
		ImageDescriptor icon;
		ImageButtonSelectionListener selectionListener;
		String toolTip;
		public HighlightButtonInfo(ImageDescriptor icon, String toolTip, ImageButtonSelectionListener selectionListener) {
			this.icon = icon;
			this.toolTip = toolTip;
			this.selectionListener = selectionListener;
		}
	}
	
	/**
	 * Each toggle sends Boolean.TRUE when switched on and Boolean.FALSE when switched off, for
	 * recent artifacts and recent comments respectively.
	 */
	protected HighlightButtonInfo[] getHighlightButtonInfos() {
		return new HighlightButtonInfo[] {
				new HighlightButtonInfo(Icons.HIGHLIGHT_MODIFIED, RDMUISearchMessages.alControlsHighlightModifiedTooltip, 
						new ImageButtonSelectionListener() {
							public void imageButtonSelected() {
								notifyListeners(new ArtifactControlListEvent(Type.highlight, HighlightMode.recentArtifacts, Boolean.TRUE));
							}
							public void imageButtonDeselected() {
								notifyListeners(new ArtifactControlListEvent(Type.highlight, HighlightMode.recentArtifacts, Boolean.FALSE));
							}
						}
					),
				new HighlightButtonInfo(Icons.HIGHLIGHT_COMMENTED, RDMUISearchMessages.alControlsHighlightCommentedTooltip,
						new ImageButtonSelectionListener() {
							public void imageButtonSelected() {
								notifyListeners(new ArtifactControlListEvent(Type.highlight, HighlightMode.recentComments, Boolean.TRUE));
							}
							public void imageButtonDeselected() {
								notifyListeners(new ArtifactControlListEvent(Type.highlight, HighlightMode.recentComments, Boolean.FALSE));
							}
						}
					)
		};
	}
	
	private void createHighlightButtonsFigure(HighlightButtonInfo[] infos) {
		
		for (HighlightButtonInfo info : infos) {
			// These toggles get no buttonGroup, so each one switches on and off independently of
			// the others.
			ImageButton highlightBtn = new ImageButton(getImage(info.icon),SWT.TOGGLE);
			highlightBtn.addListener(info.selectionListener);
			highlightBtn.setToolTip(createTooltip(info.toolTip));
			add(highlightBtn);
		}
	}
	
	/**
	 * A separator is the toolbar separator image with the given left and right margins in pixels.
	 */
	private void createSeperator(int leftMargin, int rightMargin) {
		ImageFigure figure = new ImageFigure(getImage(Icons.TOOLBAR_SEPERATOR));
		figure.setBorder(new MarginBorder(0, leftMargin, 0, rightMargin));
		add(figure);
	}
	
	/**
	 * A clickable image whose behavior comes from SWT style bits: PUSH fires and then releases,
	 * RADIO stays selected and clears its group, and TOGGLE flips on each press. A StackLayout
	 * overlays an optional disabled image on top of the enabled one.
	 */
	private class ImageButton extends Figure implements MouseListener {
		
		boolean selected;
		boolean hovering;
		boolean enabled;
		Image enabledImage;
		Image disabledImage;
		ImageButton[] buttonGroup;
		List<ImageButtonSelectionListener> listeners = new ArrayList<ImageButtonSelectionListener>();

		ImageButton(Image image, int style) {
			this(image,null, style, true);
		}
		
		ImageButton(Image enabledImage, Image disabledImage, int style, boolean enabled) {
			this.enabledImage = enabledImage;
			this.disabledImage = disabledImage;
			
			setLayoutManager(new StackLayout());
			setBorder(new MarginBorder(2));
			ImageFigure enabledFigure = new ImageFigure(enabledImage);
			add(enabledFigure);
			if (disabledImage!=null) {
				ImageFigure disabledFigure = new ImageFigure(disabledImage);
				add(disabledFigure);
			}
			// setEnabled shows whichever of the two stacked images matches the state, so both
			// children must be added before it is called.
			setEnabled(enabled);
			addMouseListener(this);
			setOpaque(false);
			
			this.style = style;
		}

		public void mouseDoubleClicked(MouseEvent me) {}
		/**
		 * Presses on a disabled button are ignored. A PUSH press calls setSelected(true) and then
		 * setSelected(false), so listeners get a selected event followed by a deselected one and
		 * the highlight does not stay. Pressing an already selected RADIO button still calls
		 * setSelected(true), so its listener fires again without a repaint.
		 */
		public void mousePressed(MouseEvent me) {
			if (isEnabled()) {
				if (selected && (style & SWT.TOGGLE) != 0) { // if in toggle mode and button is selected, deselect it
					setSelected(false);
				}
				else if (!selected || (style & SWT.TOGGLE) == 0) { // if button is not selected or not in toggle mode, select it
					setSelected(true);
					if (buttonGroup != null) {
						for (ImageButton btn : buttonGroup) {
							if (btn != this) {
								btn.setSelected(false);
							}
						}
					}
					if ((style & SWT.PUSH) != 0) {
						setSelected(false);
					}
				}
			}
		}
		/**
		 * Listeners fire on every call, even when the state is unchanged; the XOR limits the
		 * repaint to calls that actually flip the state.
		 */
		private void setSelected(boolean b) {
			if(isEnabled()) {
				boolean repaint = selected ^ b;
				selected = b;
				
				if (selected) {
					for (ImageButtonSelectionListener l : listeners) {
						l.imageButtonSelected();
					}
				}
				else {
					for (ImageButtonSelectionListener l : listeners) {
						l.imageButtonDeselected();
					}
				}
				if (repaint) {
					repaint();
				}
			}
		}
		public void mouseReleased(MouseEvent me) {
			
		}
		@Override
		protected void paintBorder(Graphics graphics) {
			super.paintBorder(graphics);
		}
		
		@Override
		protected void paintFigure(Graphics graphics) {
			Rectangle bounds = getBounds().getCopy(); 
			// A disabled button never gets the hover or selected fill.
			if (isEnabled() && (selected || hovering)) {
				graphics.setBackgroundColor(getColor(BORDER_COLOR2));
				graphics.fillRoundRectangle(bounds, 2, 2);
			}
			super.paintFigure(graphics);
		}		
		
		@Override
		public void setEnabled(boolean enabled) {
			// Only a button built with a disabled image has two children; for that button, exactly
			// one of the two images is visible at a time.
			boolean repaint = isEnabled() ^ enabled;
			if (getChildren().size() == 2) {
				((IFigure)getChildren().get(0)).setVisible(enabled);
				((IFigure)getChildren().get(1)).setVisible(!enabled);
			}
			super.setEnabled(enabled);
			if (repaint) {
				repaint();
			}
		}
		
		void addListener(ImageButtonSelectionListener l) {
			listeners.add(l);
		}

		/**
		 * Overrides draw2d Figure's entry and exit hooks directly without calling super.
		 */
		public void handleMouseEntered(MouseEvent event) {
			hovering = true;
			repaint();
		}
		public void handleMouseExited(MouseEvent event) {
			hovering = false;
			repaint();
		}

		/**
		 * SWT style bits, tested with masks in mousePressed.
		 */
		private int style;
	}
	
	private interface ImageButtonSelectionListener {
		void imageButtonSelected();
		void imageButtonDeselected();
	}
	
	
	private void notifyListeners(ArtifactControlListEvent e) {
		for (IArtifactListControlFigureListener l : listeners) {
			l.handleEvent(e);
		}
	}
	
	public void addArtifactListControlFigureListener(IArtifactListControlFigureListener l) {
		listeners.add(l);
	}

	/**
	 * Replaces the sort and fires a sort event even when the value is unchanged.
	 */
	public void setSortBy(SortBy sortBy) {
		this.sortBy = sortBy;
		notifyListeners(new ArtifactControlListEvent(Type.sort, this.sortBy));
	}

	/**
	 * The same column reverses the current object's ascending flag and drops the argument, so
	 * choosing "name" again turns name-ascending into name-descending. A different column replaces
	 * the sort and keeps the argument's own direction.
	 */
	public void switchSortBy(SortBy sortBy) {
		if (this.sortBy!=null && this.sortBy.equals(sortBy)) {
			this.sortBy.setAscending(!this.sortBy.isAscending()); 
		}
		else {
			this.sortBy = sortBy;
		}
		notifyListeners(new ArtifactControlListEvent(Type.sort, this.sortBy));
	}
	
	/**
	 * Listeners first get this direct event, then a second displayMode event when the matching
	 * button's setSelected(true) runs its listener; deselecting the other button sends nothing.
	 */
	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
		notifyListeners(new ArtifactControlListEvent(Type.displayMode, displayMode));
		tableBtn.setSelected(DisplayMode.table==displayMode);
		tableBtn.repaint();
		tnListBtn.setSelected(DisplayMode.thumbnailList==displayMode);
		tnListBtn.repaint();
	}

	/**
	 * This does nothing when the grouping is unchanged. If the new grouping uses the current sort
	 * key, the sort resets to name and one combined event is sent. For example, sort
	 * lastModifiedBy followed by group lastModifiedBy gives sort name and a groupAndSort event.
	 * lastModified is excepted and keeps a group-only event.
	 */
	public void setGroupBy(GroupBy groupBy) {
		if (this.groupBy != groupBy) {
			this.groupBy = groupBy;
			if (GroupBy.lastModified!=groupBy && groupBy==toGroupBy(sortBy)) {
				sortBy = SortBy.name;
				notifyListeners(new ArtifactControlListEvent(Type.groupAndSort, groupBy, sortBy));
			}
			else {
				notifyListeners(new ArtifactControlListEvent(Type.group, groupBy));
			}
		}
	}
	/**
	 * Matches by identity against the SortBy constants; name, relevance, custom columns and any
	 * non-identical equal instance all map to null.
	 */
	private GroupBy toGroupBy(SortBy sortBy) {
		if (SortBy.type == sortBy)
			return GroupBy.type;
		else if (SortBy.lastModifiedBy == sortBy)
			return GroupBy.lastModifiedBy;
		else if (SortBy.lastModified == sortBy)
			return GroupBy.lastModified;
		else
			return null;
	}
	/**
	 * Decides whether the "type" sort and group menu items are offered.
	 */
	protected boolean createTypeControls() {
		return true;
	}
	
	public boolean canSortByRelevance() {
		return canSortByRelevance;
	}
	
	public void setCanSortByRelevance(boolean b) {
		this.canSortByRelevance = b;
		// Turning relevance off while sorting by relevance falls back to name and fires a sort
		// event.
		if(!canSortByRelevance && SortBy.relevance == sortBy) {
			setSortBy(SortBy.name);
		}
	}

	/**
	 * Only the map reference is stored; it is read when the sort menu fills, so later changes to
	 * the same map show up in the menu.
	 */
	public void setAttributeColumns(Map<ColumnIdentifier,String> columnsMap) {
		this.attributeColumns = columnsMap;
	}
	
	public void setCustomColumns(Map<ColumnIdentifier,String> customColumns) {
		this.customColumns = customColumns;
	}
	
	public void setAttributeGroupNames(String[] names) {
		attributeGroupNames = names;
	}
	
	public boolean isSortAscending() {
		// A null sort counts as ascending.
		if(sortBy != null && !sortBy.isAscending()) {
			return false;
		}
		return true;
	}
	
	public ColumnIdentifier getSortColumn() {
		// sortBy must be non-null here; the result is a new identifier built from its three
		// fields.
		return new ColumnIdentifier(sortBy.getNamespace(), sortBy.getFieldName(), sortBy.getFieldType());
	}
}
