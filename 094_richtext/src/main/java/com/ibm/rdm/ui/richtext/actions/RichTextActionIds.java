/*
 * Holds the string ids and icons that the rich text actions share. The ids tie together the
 * actions registered by RichTextActionFactory, the retarget placeholders, the toolbars and the
 * context menu, which all look actions up by these values; each id string here is distinct. Icons
 * load in two ways: createFromFile resolves a path relative to this interface's package on the
 * classpath, while createFromURL fields locate a file from the root of the RichTextPlugin bundle.
 * The string ids are constant variables, so reading them does not initialize the interface.
 * Reading any icon does initialize it, and that runs every icon initializer, including the bundle
 * lookups.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.ui.richtext.RichTextPlugin;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;

public interface RichTextActionIds 
{
    /**
     * contributeIndentItems looks this id up to put the table item on the toolbar.
     */
    public static final String INSERT_TABLE = "com.ibm.rdm.richtext.add.table";

    /**
     * RichTextContextMenu looks up the four add ids and the two remove ids, and shows each action
     * only if it is registered and enabled.
     */
    public static final String ADD_ROW_BEFORE = "com.ibm.rdm.richtext.add.row.before";

    public static final String ADD_ROW_AFTER = "com.ibm.rdm.richtext.add.row.after";

    public static final String ADD_COLUMN_BEFORE = "com.ibm.rdm.richtext.add.column.before";

    public static final String ADD_COLUMN_AFTER = "com.ibm.rdm.richtext.add.column.after";

    public static final String REMOVE_ROW = "com.ibm.rdm.richtext.remove.row";

    public static final String REMOVE_COLUMN = "com.ibm.rdm.richtext.remove.column";
    
    public static final String SPELL_CHECK = "com.ibm.rdm.richtext.spelling";
    
    /**
     * Unlike most ids here, the two style ids sit under com.ibm.rdm.style rather than
     * com.ibm.rdm.richtext. Strike-through also serves as the action definition id of its retarget
     * action.
     */
    public static final String STYLE_STRIKE_THROUGH = "com.ibm.rdm.style.strike";
    
    public static final String STYLE_BLOCK = "com.ibm.rdm.richtext.block.style";
    
    public static final String STYLE_REMOVE_STYLE = "com.ibm.rdm.style.removeStyle";
    
    /**
     * LINK_CREATE and CREATE_LINK have nearly identical names but different values, so they cannot
     * be swapped for each other.
     */
    public static final String LINK_CREATE = "com.ibm.rdm.richtext.link_create";
    
    public static final String CREATE_LINK = "com.ibm.rdm.richtext.link";
    
    public static final String EDIT_LINK = "com.ibm.rdm.richtext.editlink";
    
    public static final String REMOVE_LINK = "com.ibm.rdm.richtext.unlink";
    
    public static final String LINK_GROUP = "com.ibm.rdm.linking";
    
    public static final String CHANGE_BLOCK_TYPE = "com.ibm.rdm.richtext.changeBlock";
    
    public static final String CYCLE_THROUGH_BLOCK_TYPES = "com.ibm.rdm.richtext.cycleBlocks";
    
    /**
     * INDENT, OUTDENT and BULLETED_LIST are also passed straight in as retarget ids in
     * RichTextActionFactory. Changing a value here therefore changes which registered action that
     * retarget pairs with.
     */
    public static final String INDENT = "com.ibm.rdm.richtext.indent";
    
    public static final String OUTDENT = "com.ibm.rdm.richtext.outdent";
    
    public static final String BULLETED_LIST = "com.ibm.rdm.richtext.bullet";
    
    public static final String NUMBERED_LIST = "com.ibm.rdm.richtext.numberedList";
    
    public static final String VIEW_TAGS = "com.ibm.rdm.richtext.tags";
    
    public static final String ALIGN_LEFT = "com.ibm.rdm.richtext.left";
    
    public static final String ALIGN_CENTER = "com.ibm.rdm.richtext.center";
    
    public static final String ALIGN_RIGHT = "com.ibm.rdm.richtext.right";
    
    /**
     * INSERT_IMAGE and OPEN use the com.ibm.rdm.ui.richtext prefix. OPEN has the same value as the
     * context menu's private GROUP_OPEN group name, but the menu uses one as an action id and the
     * other as a group name.
     */
    public static final String INSERT_IMAGE = "com.ibm.rdm.ui.richtext.insertimage";
    
    public static final String OPEN = "com.ibm.rdm.ui.richtext.open";
    
    /**
     * Resolved relative to this interface's package, so the icons folder must sit beside the class
     * on the classpath, not at the bundle root.
     */
    public static final ImageDescriptor ICON_SPELL_CHECK = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/spell-check.gif");

    public static final ImageDescriptor ICON_ADD_TO_DICT = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/add-dictionary.gif");

    public static final ImageDescriptor ICON_INDENT = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/indent.gif");
    
    /**
     * The ICON_DISABLED_ fields are separate images for the greyed-out state, and only some
     * commands have one: numbered list and the alignments, for instance, do not.
     */
    public static final ImageDescriptor ICON_DISABLED_INDENT = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/disabled_indent.gif");
    
    public static final ImageDescriptor ICON_OUTDENT = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/outdent.gif");
    
    public static final ImageDescriptor ICON_DISABLED_OUTDENT = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/disabled_outdent.gif");

    public static final ImageDescriptor ICON_HYPERLINK = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/hyperlink.gif");
    
    public static final ImageDescriptor ICON_DISABLED_HYPERLINK = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/disabled_hyperlink.gif");

    public static final ImageDescriptor ICON_REMOVE_LINK = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/unlink.gif");
    
    public static final ImageDescriptor ICON_DISABLED_REMOVE_LINK = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/disabled_unlink.gif");
    
    public static final ImageDescriptor ICON_BULLETED_LIST = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/bullet_list.gif");
    
    public static final ImageDescriptor ICON_NUMBERED_LIST = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/orderedList.gif");
    
    public static final ImageDescriptor ICON_DISABLED_BULLETED_LIST = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/disabled_bullet_list.gif");
    
    public static final ImageDescriptor ICON_IMAGE_NOT_FOUND = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/image_not_found.gif");
    
    public static final ImageDescriptor ICON_WIZ_BAN = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/new_richtext_wizban.png");
    
    public static final ImageDescriptor ICON_ALIGN_LEFT = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/align_left.gif");
    
    public static final ImageDescriptor ICON_ALIGN_CENTER = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/align_center.gif");
    
    public static final ImageDescriptor ICON_ALIGN_RIGHT = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/align_right.gif");
    
    /**
     * RichTextActionFactory sets this icon on the strike-through retarget action.
     */
    public static final ImageDescriptor ICON_STRIKE_THROUGH = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/strikethrough.gif");
    
    public static final ImageDescriptor ICON_INSERT_TABLE = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/InsertTableAction.png");
    
	/**
	 * From here most icons are found with FileLocator in the plugin bundle, using paths from the
	 * bundle root. FileLocator.find returns null when the path is absent. Each initializer
	 * dereferences RichTextPlugin.getDefault(), so it must return the plugin instance by the time
	 * any icon field is first read.
	 */
	public static final ImageDescriptor ICON_INSERT_ROW_BEFORE_ENABLED =
		ImageDescriptor.createFromURL(FileLocator.find(RichTextPlugin.getDefault().getBundle(), new Path("icons/etool16/add-row.gif"), null)); //$NON-NLS-1$
	public static final ImageDescriptor ICON_INSERT_ROW_AFTER_ENABLED =
		ImageDescriptor.createFromURL(FileLocator.find(RichTextPlugin.getDefault().getBundle(), new Path("icons/etool16/add-row-after.gif"), null)); //$NON-NLS-1$
	public static final ImageDescriptor ICON_INSERT_COLUMN_BEFORE_ENABLED =
		ImageDescriptor.createFromURL(FileLocator.find(RichTextPlugin.getDefault().getBundle(), new Path("icons/etool16/add-column.gif"), null)); //$NON-NLS-1$
	public static final ImageDescriptor ICON_INSERT_COLUMN_AFTER_ENABLED =
		ImageDescriptor.createFromURL(FileLocator.find(RichTextPlugin.getDefault().getBundle(), new Path("icons/etool16/add-column-after.gif"), null)); //$NON-NLS-1$
	public static final ImageDescriptor ICON_REMOVE_ROW_ENABLED =
		ImageDescriptor.createFromURL(FileLocator.find(RichTextPlugin.getDefault().getBundle(), new Path("icons/etool16/delete-row.gif"), null)); //$NON-NLS-1$
	public static final ImageDescriptor ICON_REMOVE_COLUMN_ENABLED =
		ImageDescriptor.createFromURL(FileLocator.find(RichTextPlugin.getDefault().getBundle(), new Path("icons/etool16/delete-column.gif"), null)); //$NON-NLS-1$
	/**
	 * The move and resize table icons, like the radio images below, come from the dgm folder
	 * rather than etool16.
	 */
	public static final ImageDescriptor ICON_MOVE_TABLE =
		ImageDescriptor.createFromURL(FileLocator.find(RichTextPlugin.getDefault().getBundle(), new Path("icons/dgm/move-table.gif"), null)); //$NON-NLS-1$
	public static final ImageDescriptor ICON_RESIZE_TABLE =
		ImageDescriptor.createFromURL(FileLocator.find(RichTextPlugin.getDefault().getBundle(), new Path("icons/dgm/resize-table.gif"), null)); //$NON-NLS-1$
	
	/**
	 * Enabled and disabled insert-image icons come from the etool16 and dtool16 folders
	 * respectively, under the same file name.
	 */
	public static final ImageDescriptor ICON_INSERT_IMAGE =
		ImageDescriptor.createFromURL(FileLocator.find(RichTextPlugin.getDefault().getBundle(), new Path("icons/etool16/insert_image.gif"), null)); //$NON-NLS-1$
	public static final ImageDescriptor ICON_DISABLED_INSERT_IMAGE =
		ImageDescriptor.createFromURL(FileLocator.find(RichTextPlugin.getDefault().getBundle(), new Path("icons/dtool16/insert_image.gif"), null)); //$NON-NLS-1$
	/**
	 * This icon is loaded with createFromFile among bundle lookups, so its path resolves relative
	 * to the package, not from the bundle root like its neighbours.
	 */
	public static final ImageDescriptor ICON_REMOVE_STYLE = ImageDescriptor.createFromFile(RichTextActionIds.class, "icons/remove-style.gif");
	public static final ImageDescriptor ICON_RADIO_SELECTED =
		ImageDescriptor.createFromURL(FileLocator.find(RichTextPlugin.getDefault().getBundle(), new Path("icons/dgm/radio_selected.png"), null)); //$NON-NLS-1$
	public static final ImageDescriptor ICON_RADIO_UNSELECTED =
		ImageDescriptor.createFromURL(FileLocator.find(RichTextPlugin.getDefault().getBundle(), new Path("icons/dgm/radio.png"), null)); //$NON-NLS-1$
}
