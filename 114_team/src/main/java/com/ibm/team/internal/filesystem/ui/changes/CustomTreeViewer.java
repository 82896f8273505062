/*
 * Renders tree labels that carry inline style and icon markers by owner-drawing each row with one
 * shared SWT TextLayout. Callers build label text with the static markup helpers, which wrap
 * segments in markers such as "%1\r\n". The inner label provider gets that text from a
 * DecoratingLabelProvider, and the Parser splits it into plain text, per-segment TextStyles and
 * icon placeholder positions. measure and paint then size and draw the layout. The styles array,
 * icon images, TextLayout and Parser are shared by every row, so each measure or paint reparses
 * the text before using them. init must be called once after construction to install the label
 * provider and owner drawing.
 */
package com.ibm.team.internal.filesystem.ui.changes;

import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.filesystem.ui.changes.configuration.LocalConfiguration;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;

public class CustomTreeViewer extends TreeViewer {

	/**
	 * Label provider that delegates text and images to the wrapped DecoratingLabelProvider but
	 * draws that text itself, so markers in the text become colors, fonts and inline icons instead
	 * of literal characters.
	 */
	private final class LocalWorkspaceOwnerDrawLabelProvider extends
			OwnerDrawLabelProvider implements ILabelProvider {

		DecoratingLabelProvider dlp;
		
		public LocalWorkspaceOwnerDrawLabelProvider(DecoratingLabelProvider dlp) {
			this.dlp = dlp;
			// The listener field is initialized before this constructor body runs, so it is
			// non-null here.
			this.dlp.addListener(nestedLabelProviderListener);
		}

		@Override
		public void dispose() {
			this.dlp.removeListener(nestedLabelProviderListener);
			super.dispose();
		}
		
		public DecoratingLabelProvider getDecoratingLabelProvider() {
			return this.dlp;
		}
		
		@Override
		protected void measure(Event event, Object element) {
			if (element == null) {
				return;
			}
			String text = dlp.getText(element);
			if (text == null) {
				StatusUtil.log(this, "PC Label provider returns null for element " +  element);
				return;
			}
			// Parsing fills the shared textLayout, whose bounds then give the row size.
			FormatData fd = new FormatData();
			fd.textLayout = textLayout;
			fd.text = text;
			
			parser.format(fd);
			Rectangle bounds = textLayout.getBounds();
			// Adds ICON_WIDTH for the main image drawn left of the text, plus a 2-pixel margin: a
			// 100x16 layout gives a 127x18 cell.
			event.width = bounds.width + 2 + ICON_WIDTH;
			event.height = bounds.height + 2;
		}

		@Override
		protected void paint(Event event, Object element) {
			if (element == null) {
				return;
			}
			// Rebuilds the styles only if the tree font changed since the last build. The Parser
			// holds the same styles array, so replacing its entries is enough.
			updateStyles(false);

			String text = dlp.getText(element);
			if (text == null) {
				StatusUtil.log(this, "PC Label provider returns null for element " +  element);
				return;
			}
			// Selection coloring applies only while the tree has focus. In that case the gc is
			// passed, so format recolors every segment with the gc's current foreground and keeps
			// font and strikeout.
			boolean selected = (event.detail & SWT.SELECTED) != 0 && getTree().isFocusControl();
			FormatData fd = new FormatData();
			fd.textLayout = textLayout;
			fd.text = text;
			fd.gc = selected ? event.gc : null;
			parser.format(fd);
			Image image = dlp.getImage(element);
			if (image != null) {
				int x = event.x;
				// Centers the image vertically: a 20-pixel row with a 16-pixel image puts it 2
				// pixels below the row top.
				int y = event.y + (event.height - (image.getBounds().height)) / 2;
				event.gc.drawImage(image, x, y);
				if (event.item != null) {
					Rectangle bounds = image.getBounds();
					bounds = new Rectangle(x, y, bounds.width, bounds.height);
					// Stores the image's drawn rectangle on the item under this key, where other
					// code can read it to hit-test the main image.
					event.item.setData(CUSTOM_TREE_ITEM_MAIN_IMAGE_BOUNDS, bounds);
				}
			}
			// Text starts ICON_WIDTH pixels right of the row start, which leaves the main image
			// its column.
			textLayout.draw(event.gc, event.x + ICON_WIDTH, event.y + (event.height - (textLayout.getBounds().height)) / 2);
			// Relies on the format call above having refilled iconInfos for this element. Each
			// icon is drawn over its placeholder character, whose width format reserved through
			// GlyphMetrics.
			for (IconInfo info : parser.getIconInfos()) {
				Point location = textLayout.getLocation(info.offset, false);
				event.gc.drawImage(info.icon, event.x + location.x + ICON_WIDTH, event.y + (event.height - (info.icon.getBounds().height)) / 2);
			}
		}

		@Override
		protected void erase(Event event, Object element) {
			if (element == null) {
				return;
			}
			GC gc = event.gc;
			if (configuration != null) {
				Color background = configuration.getBackgroundColor(element);
				if (background != null) {
					Rectangle area = getTree().getClientArea();
					int columnCount = getTree().getColumnCount();
					// The fill happens only in the last column, or when there are no columns. It
					// reaches from the cell to the right edge of the client area, so the color
					// spans the rest of the row.
					if (event.index == columnCount - 1 || columnCount == 0) {
						int width = area.x + area.width - event.x;
						if (width > 0) {
							// Adds that span to the gc's current clip so the fill is not confined
							// to the cell; the region is disposed once applied.
							Region region = new Region();
							gc.getClipping(region);
							region.add(event.x, event.y, width, event.height);
							gc.setClipping(region);
							region.dispose();
						}
						gc.setBackground(background);
						gc.fillRectangle(event.x, event.y, width, event.height);
					}
				}
			}
			// Clearing the foreground bit keeps the tree from drawing the item's text and image
			// itself, leaving that to paint.
			event.detail &= ~SWT.FOREGROUND;
		}

		@Override
		public void update(ViewerCell cell) {
			super.update(cell);
			Object element = cell.getElement();
			// Gives the cell plain text with markers removed and line breaks turned into spaces.
			cell.setText(convertToSingleLine(removeMarkup(dlp.getText(element))));
		}

		@Override
		public Image getImage(Object element) {
			return dlp.getImage(element);
		}

		@Override
		public String getText(Object element) {
			return dlp.getText(element);
		}
		
		/**
		 * Re-fires the wrapped provider's change events with this provider as the source and the
		 * same elements. Listeners registered on this provider, such as the viewer, then refresh
		 * the affected rows.
		 */
		private ILabelProviderListener nestedLabelProviderListener = new ILabelProviderListener() {
			public void labelProviderChanged(LabelProviderChangedEvent event) {
				LabelProviderChangedEvent clonedEvent = new LabelProviderChangedEvent(
						LocalWorkspaceOwnerDrawLabelProvider.this, event.getElements());
				fireLabelProviderChanged(clonedEvent);
			}
		};
	}

	/**
	 * Eleven styles indexed by marker number: 0 is plain, and 1 to 10 match markupName through
	 * markupDecorations. updateStyles rebuilds them in place.
	 */
	TextStyle[] styles;
	TextLayout textLayout;
	ColorRegistry colorRegistry;
	Parser parser;
	LocalConfiguration configuration;
	Font defaultFont; // a cached value of the font in the tree, used to detect when the font in the tree is changed by the user
	/**
	 * Six icons indexed by icon marker number, created in createIcons and shared with the Parser.
	 */
	Image[] icons;
	private ResourceManager resources;
	LocalWorkspaceOwnerDrawLabelProvider odlp;
	IPropertyChangeListener colorRegistryListener;
	
	/**
	 * Horizontal space reserved left of the text for the element's main image.
	 */
	static final int ICON_WIDTH = 25;
	
	public static final String CUSTOM_TREE_ITEM_MAIN_IMAGE_BOUNDS = "com.ibm.team.internal.filesystem.ui.changes.CustomTreeViewer.TREE_ITEM_MAIN_IMAGE_BOUNDS";
	
	public CustomTreeViewer(Tree tree) {
		super(tree);
		Display display = tree.getDisplay();
		// Fonts created through this manager are owned by the tree and released with it.
		this.resources = new LocalResourceManager(JFaceResources.getResources(), tree);
		this.colorRegistry = UiPlugin.getDefault().getColorRegistry();
		textLayout = new TextLayout(display);
		
		colorRegistryListener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String property = e.getProperty();
				// Only a change to one of these five registry colors forces a style rebuild and a
				// repaint.
				if (property.equals("com.ibm.team.internal.filesystem.ui.ColorDefinitions.PENDING_CHANGES_CONFLICT_DESCRIPTION_COLOR") || 
					property.equals("com.ibm.team.internal.filesystem.ui.ColorDefinitions.PENDING_CHANGES_DATE_COLOR") ||
					property.equals("com.ibm.team.internal.filesystem.ui.ColorDefinitions.PENDING_CHANGES_CONTRIBUTOR_NAME_COLOR") ||
					property.equals("com.ibm.team.internal.filesystem.ui.ColorDefinitions.PENDING_CHANGES_LOCKED_BY_OTHER_COLOR") ||
					property.equals("com.ibm.team.internal.filesystem.ui.ColorDefinitions.PENDING_CHANGES_LOCKED_BY_ME_COLOR")) {
					updateStyles(true);
					tree.redraw();
				}
			}
		};
		JFaceResources.getColorRegistry().addListener(colorRegistryListener);
		
		// Filled before the Parser is built, because the Parser sizes its marker table from
		// styles.length and its icon table from icons.length.
		styles = new TextStyle[11];
		updateStyles(true);
		
		createIcons();
		parser = new Parser(styles, icons);
		
		// Releases the layout, listener, providers and icons together with the tree. init must
		// have run before disposal, because odlp is dereferenced here.
		tree.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
		        JFaceResources.getColorRegistry().removeListener(colorRegistryListener);
				textLayout.dispose();
				// The wrapped provider is fetched before odlp is disposed and is disposed after
				// it, so odlp can still remove its listener from it.
				DecoratingLabelProvider dlp = odlp.getDecoratingLabelProvider();
				odlp.dispose();
				dlp.dispose();
				disposeIcons();
			}
		});
	}
	
	/**
	 * Installs the owner-draw label provider; a second call throws IllegalStateException.
	 */
	public void init(DecoratingLabelProvider decoratingLabelProvider) {
		if (odlp != null) {
			throw new IllegalStateException();
		}
		odlp = new LocalWorkspaceOwnerDrawLabelProvider(decoratingLabelProvider);
		setLabelProvider(odlp);
		// Hooks measure, erase and paint events on this viewer's tree so the provider's overrides
		// run.
		LocalWorkspaceOwnerDrawLabelProvider.setUpOwnerDraw(this);
	}
	
	private void createIcons() {
		// The array index is the number in the icon marker: markupIconIncomingChange emits icon0
		// for index 0, markupIconOutgoingChangeNone emits icon4 for index 4, and so on.
		icons = new Image[6];
		icons[0] = ImagePool.INCOMING_CHANGE_ICON.createImage();
		icons[1] = ImagePool.INCOMING_CHANGE_DISABLED_ICON.createImage();
		icons[2] = ImagePool.OUTGOING_CHANGE_ICON.createImage();
		icons[3] = ImagePool.OUTGOING_CHANGE_DISABLED_ICON.createImage();
		icons[4] = ImagePool.OUTGOING_CHANGE_NONE_ICON.createImage();
		icons[5] = ImagePool.INCOMING_CHANGE_NONE_ICON.createImage();
	}
	
	private void disposeIcons() {
		for (Image icon : icons) {
			icon.dispose();
		}
	}
	
	/**
	 * Update the styles for the text based on the current styles of the tree. If
	 * the tree is not in a state that requires an update and force is <code>false</code>
	 * then <code>false</code> is returned.
	 * 
	 * @return <code>true</code> if the styles were updated.
	 */
	private boolean updateStyles(boolean force) {
		Tree tree = getTree();
		Font font = tree.getFont();
		// Without force, nothing is rebuilt while the tree font is the one the styles were last
		// built from.
		if (!force && font.equals(defaultFont)) {
			return false;
		}
		Display display = tree.getDisplay();
		
		// Italic and bold variants are derived from the tree font; the resource manager keeps them
		// until the tree is disposed.
		FontDescriptor d = FontDescriptor.createFrom(font);
		d = d.setStyle(SWT.ITALIC);
		Font italicFont = resources.createFont(d);

		d = FontDescriptor.createFrom(font);
		d = d.setStyle(SWT.BOLD);
		Font boldFont = resources.createFont(d);
		
		// The index matches the marker number. For example, markupDate wraps text in %2 markers,
		// so that text takes styles[2], the date color in the tree font.
		styles[0] = new TextStyle(font, display.getSystemColor(SWT.COLOR_LIST_FOREGROUND), null);
		styles[1] = new TextStyle(font, JFaceResources.getColorRegistry().get("com.ibm.team.internal.filesystem.ui.ColorDefinitions.PENDING_CHANGES_CONTRIBUTOR_NAME_COLOR"), null);
		styles[2] = new TextStyle(font, JFaceResources.getColorRegistry().get("com.ibm.team.internal.filesystem.ui.ColorDefinitions.PENDING_CHANGES_DATE_COLOR"), null);
		styles[3] = new TextStyle(italicFont, JFaceResources.getColorRegistry().get("com.ibm.team.internal.filesystem.ui.ColorDefinitions.PENDING_CHANGES_DATE_COLOR"), null);
		styles[4] = new TextStyle(italicFont, display.getSystemColor(SWT.COLOR_LIST_FOREGROUND), null);
		styles[5] = new TextStyle(font, JFaceResources.getColorRegistry().get("com.ibm.team.internal.filesystem.ui.ColorDefinitions.PENDING_CHANGES_CONFLICT_DESCRIPTION_COLOR"), null);
		styles[6] = new TextStyle(font, JFaceResources.getColorRegistry().get("com.ibm.team.internal.filesystem.ui.ColorDefinitions.PENDING_CHANGES_LOCKED_BY_OTHER_COLOR"), null);
		styles[7] = new TextStyle(font, JFaceResources.getColorRegistry().get("com.ibm.team.internal.filesystem.ui.ColorDefinitions.PENDING_CHANGES_LOCKED_BY_ME_COLOR"), null);
		styles[8] = new TextStyle(font, JFaceResources.getColorRegistry().get("com.ibm.team.internal.filesystem.ui.ColorDefinitions.PENDING_CHANGES_DATE_COLOR"), null);
		// Style 8 reuses the date color and adds strikeout. format keeps this flag even when it
		// recolors a selected row.
		styles[8].strikeout = true;
		styles[9] = new TextStyle(boldFont, display.getSystemColor(SWT.COLOR_LIST_FOREGROUND), null);
		styles[10] = new TextStyle(font, JFaceResources.getColorRegistry().get("DECORATIONS_COLOR"), null);
		
		defaultFont = font;
		return true;
	}
	
	public void setLocalConfiguration(LocalConfiguration configuration) {
		this.configuration = configuration;
	}
	
	@Override
	protected void handleOpen(SelectionEvent event) {
		Control c = getControl();
		// If the control is gone or nothing is selected, the open goes ahead without the item
		// check.
		if (c != null && !c.isDisposed()) {
			Item[] items = getSelection(getControl());
			if (items.length > 0) {
				Object newItem = items[0];
				// Only open when the event comes from the currently selected item, so that
				// a missed click on the expand icon does not open the element.
				if (newItem != event.item) return;
			}
		}
		super.handleOpen(event);
	}

	/**
	 * Replaces each CR and each LF with a space, so a CRLF pair becomes two spaces.
	 */
	static String convertToSingleLine(String string) {
		return string.replace('\r', ' ').replace('\n', ' ');
	}
	
	/**
	 * Inputs for one format call: the layout to fill, the marked-up text, and a gc that is
	 * non-null only when the text should take the gc's foreground color.
	 */
	class FormatData {
		TextLayout textLayout;
		String text;
		GC gc;
		int[] imageOffsets;
		int[] imageIds;
	}

	/**
	 * Placement of one inline icon: the image, and the offset of its placeholder character in the
	 * parsed plain text.
	 */
	class IconInfo {
		Image icon;
		int offset;
	}
	
	/**
	 * Turns marked-up text into plain text, parallel lists of segments and styles, and a list of
	 * icon placements. Each parse clears and reuses these lists, so results hold only until the
	 * next parse.
	 */
	class Parser {
		TextStyle[] styles;
		List<String> contents;
		List<TextStyle> contentStyles;
		String[] types;
		String userText;
		Image[] icons;
		String[] iconTypes;

		List<IconInfo> iconInfos;
		
		public Parser(TextStyle[] styles, Image[] icons) {
			this.styles = styles;
			this.icons = icons;
			contents = new ArrayList<String>();
			contentStyles = new ArrayList<TextStyle>();
			types = new String[styles.length];
			iconTypes = new String[icons.length];
			for (int i = 0; i < types.length; i++) {
				// The marker for style i is a percent sign, the number, then CRLF. %1 cannot match
				// the start of %10, since the character after the 1 differs.
				types[i] = "%" + i + "\r\n";
			}
			for (int i = 0; i < iconTypes.length; i++) {
				iconTypes[i] = "%icon" + i + "\r\n";
			}
			iconInfos = new ArrayList<IconInfo>();
		}

		TextStyle[] getContentStyle() {
			return contentStyles.toArray(new TextStyle[contentStyles.size()]);
		}

		String[] getContent(){
			return contents.toArray(new String[contents.size()]);
		}
		
		IconInfo[] getIconInfos() {
			return iconInfos.toArray(new IconInfo[iconInfos.size()]);
		}
		
		/**
		 * Decides from the first recognized marker only, returning whether the same marker occurs
		 * again after it. A percent sign that starts no marker is skipped, and null gives false.
		 */
		boolean hasMarkup(String string){
			if (string == null) return false;
			int nextStart = -1;
			while (true) {
				nextStart = string.indexOf('%', nextStart + 1);
				if (nextStart == -1) break;
				int type = getType(string, nextStart);
				int iconType = getIconType(string, nextStart);
				if (type == -1 && iconType == -1) continue;
				if (type != -1) {
					return string.indexOf(types[type], nextStart + types[type].length()) != -1;
				} else {
					return string.indexOf(iconTypes[iconType], nextStart + iconTypes[iconType].length()) != -1;
				}
			}
			return false;
		}
		
		/**
		 * Replaces multi-line string by a single line string and
		 * applies the given styles to the text layout
		 */	
		void format(FormatData fd){
			parseContent(fd.text);
			int offset = 0;
			// The whole plain text is set first. Styles are then applied range by range, walking
			// the segments in order with a running offset.
			textLayout.setText(userText);
			Iterator<String> contentI = contents.iterator();
			Iterator<TextStyle> stylesI = contentStyles.iterator();
			for (int i=0; i<contents.size(); i++){
				String string = contentI.next();
				int newOffset = offset + string.length();
				TextStyle style = stylesI.next();
				if (fd.gc != null) {
					boolean strikeout = style.strikeout;
					style = new TextStyle(style.font, fd.gc.getForeground(), null);
					style.strikeout = strikeout;
				}
				textLayout.setStyle(style, offset, newOffset);
				offset = newOffset;
			}
			for (IconInfo info: iconInfos) {
				TextStyle style = new TextStyle(null, null, null);
				Rectangle bounds = info.icon.getBounds();
				
				// reserve room for the icon at its placeholder character
				FontMetrics metrics = textLayout.getLineMetrics(0);
				// Ascent and descent come from the first line so the icon glyph fits the line
				// height. The advance equals the icon width, which makes room at the single
				// placeholder character.
				style.metrics = new GlyphMetrics(metrics.getAscent(), metrics.getDescent(), bounds.width);
				textLayout.setStyle(style, info.offset, info.offset);
			}
		}
		
		int getType(String string, int start){
			if (start == -1) return -1;
			for (int i=0; i<types.length; i++){
				if (string.startsWith(types[i], start)) return i;
			}
			return -1;
		}

		int getIconType(String string, int start){
			if (start == -1) return -1;
			for (int i=0; i<iconTypes.length; i++){
				if (string.startsWith(iconTypes[i], start)) return i;
			}
			return -1;
		}
		
		void parseContent(String string){
			contents.clear();
			contentStyles.clear();
			iconInfos.clear();
			int nextStart = -1;
			userText = "";
			while (true){
				nextStart = string.indexOf('%', nextStart+1);
				if(nextStart == -1) break;
				int type = getType(string, nextStart);
				int iconType = getIconType(string, nextStart);
				// A percent sign that starts no style marker either becomes an icon placeholder or
				// is skipped.
				if (type == -1) {
					if (iconType != -1) {
						IconInfo info = new IconInfo();
						info.icon = icons[iconType];
						// The remaining string begins right after the text already in userText, so
						// adding userText's length gives the placeholder's offset in the final
						// plain text: "ab%icon0\r\nc" yields offset 2.
						info.offset = userText.length() + nextStart;
						iconInfos.add(info);
						// Replaces the marker with one object replacement character and restarts
						// scanning from the beginning of the remaining string.
						string = string.substring(0, nextStart) + (char)0xFFFC + string.substring(nextStart + iconTypes[iconType].length());
						nextStart = -1;
					}
					continue;
				}
				// Example: in "x%1\r\nBob%1\r\n y" the marker is at 1 and its closing marker at 8.
				// This adds "x" with style 0 and "Bob" with style 1 and keeps " y", which the tail
				// step adds with style 0, giving "xBob y".
				int end = string.indexOf(types[type],nextStart+types[type].length());
				// With no closing marker, parsing stops. The rest, opening marker included, is
				// added below as plain text with its CRLF turned into spaces.
				if (end == -1) break;
				// Text before the marker is added with the plain style 0; a marker at position 0
				// has no such text.
				if (nextStart != 0){
					String currentString = convertToSingleLine(string.substring(0, nextStart));
					userText += currentString;
					contents.add(currentString);
					contentStyles.add(styles[0]);
				}
				String currentString = convertToSingleLine(string.substring(nextStart + types[type].length(), end));
				userText += currentString;
				contents.add(currentString);
				contentStyles.add(styles[type]);
				// Drops the consumed text and the closing marker; scanning restarts at the start
				// of the shorter string.
				string = string.substring(end + types[type].length());
				nextStart = -1;
			}
			// Leftover text after the last marker, or the whole text when there is no marker, uses
			// style 0. An empty remainder adds no segment.
			if (string.length() != 0){
				string = convertToSingleLine(string);
				userText += string;
				contents.add(string);
				contentStyles.add(styles[0]);
			}
		}
	}

	/**
	 * Wraps the string in matching %1 markers when doit is true and returns it unchanged
	 * otherwise. The style helpers below differ only in marker number.
	 */
	public static String markupName(String string, boolean doit){
		return doit ? "%1\r\n" + string + "%1\r\n" : string;
	}
	public static String markupDate(String string, boolean doit){
		return doit ? "%2\r\n" + string + "%2\r\n" : string;
	}
	public static String markupSpecial(String string, boolean doit){
		return doit ? "%3\r\n" + string + "%3\r\n" : string;
	}
	public static String markupBusy(String string, boolean doit){
		return doit ? "%4\r\n" + string + "%4\r\n" : string;
	}
	public static String markupConflict(String string, boolean doit){
		return doit ? "%5\r\n" + string + "%5\r\n" : string;
	}
	public static String markupLockedByOther(String string, boolean doit){
		return doit ? "%6\r\n" + string + "%6\r\n" : string;
	}
	public static String markupLockedByMe(String string, boolean doit){
		return doit ? "%7\r\n" + string + "%7\r\n" : string;
	}
	public static String markupGrayStrikeout(String string, boolean doit){
		return doit ? "%8\r\n" + string + "%8\r\n" : string;
	}
	public static String markupBold(String string, boolean doit){
		return doit ? "%9\r\n" + string + "%9\r\n" : string;
	}
	public static String markupDecorations(String string, boolean doit) {
		return doit ? "%10\r\n" + string + "%10\r\n" : string;
	}
	/**
	 * Returns a single icon marker, or an empty string when doit is false. Icon markers take no
	 * closing marker.
	 */
	public static String markupIconIncomingChange(boolean doit){
		return doit ? "%icon0\r\n" : "";
	}
	public static String markupIconIncomingChangeDisabled(boolean doit){
		return doit ? "%icon1\r\n" : "";
	}
	public static String markupIconIncomingChangeNone(boolean doit){
		return doit ? "%icon5\r\n" : "";
	}
	public static String markupIconOutgoingChange(boolean doit){
		return doit ? "%icon2\r\n" : "";
	}
	public static String markupIconOutgoingChangeDisabled(boolean doit){
		return doit ? "%icon3\r\n" : "";
	}
	public static String markupIconOutgoingChangeNone(boolean doit){
		return doit ? "%icon4\r\n" : "";
	}
	/**
	 * Removes the markers for styles 1 through 8 by replacing each with the empty string; null
	 * gives an empty string.
	 */
	public static String removeMarkup(String string){
		String markupclear = "";
		if (string == null) return markupclear;
		return string.replace("%1\r\n",markupclear).replace("%2\r\n",markupclear).replace("%3\r\n",markupclear).replace("%4\r\n",markupclear).replace("%5\r\n",markupclear).replace("%6\r\n",markupclear).replace("%7\r\n",markupclear).replace("%8\r\n",markupclear);
	}
}
