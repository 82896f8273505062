package com.ibm.team.scm.web.ui.internal.widgets;

import com.ibm.jdojo.base.dojo;
import com.ibm.jdojo.dijit._Templated;
import com.ibm.jdojo.dom.HTMLElement;
import com.ibm.jdojo.jazz.ui.tree.AbstractItem;
import com.ibm.jdojo.lang.JSConstants;
import com.ibm.jdojo.lang.annotations.InitializeInPrototype;
import com.ibm.jdojo.lang.annotations.Inline;
import com.ibm.jdojo.lang.annotations.Overload;
import com.ibm.team.scm.web.client.util;

/**
 * The simplest tree item. It wraps the given DOM elements in a table row.
 */
public class TableItem extends AbstractItem implements _Templated {

    @InitializeInPrototype
    private String templateString = "<tr dojoAttachPoint='treeTableItem'>"; //$NON-NLS-1$

    protected HTMLElement treeTableItem;

    private String itemType;

    private String itemId;

    /**
     * Create a new instance of this class.
     * 
     * @param paramObject
     */
    public TableItem(AbstractItemParameters paramObject) {
        super(paramObject);
    }

    @Override
    public void postCreate() {
        super.postCreate();
        // Marks the row so that clicking to expand does not select its text.
        dojo.addClass(this.treeTableItem, "unselectable"); //$NON-NLS-1$
    }

    /**
     * Create a new instance of this class with the given dom node as content.
     * 
     * @param content
     *            The root dom node for this item
     * 
     * @return The TableItem with the given content as the root of the item.
     */
    @Overload
    public static TableItem createTableItem(HTMLElement content) {
        // VOID leaves the type and id undefined rather than null.
        return createTableItem(content, (String) JSConstants.VOID, (String) JSConstants.VOID);
    }

    @Overload
    public static TableItem createTableItem(HTMLElement content, String itemType) {
        return createTableItem(content, itemType, (String) JSConstants.VOID);
    }

    public static TableItem createTableItem(HTMLElement content, String itemType, String itemId) {
        TableItem item = new TableItem(null);
        item.setItemType(itemType);
        item.setItemId(itemId);
        item.addHTMLElement(content);
        return item;
    }

    protected void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return this.itemType;
    }

    public String getItemId() {
        return this.itemId;
    }

    /**
     * Hook for subclasses to refresh the item. The default implementation is a noop.
     */
    protected void update() {
        // Default noop
    }

    protected void addHTMLElement(HTMLElement... elements) {
        for (HTMLElement element : elements) {
            dojo.place(element, this.treeTableItem);
        }
    }

    protected void removeHTMLElement(HTMLElement element) {
        // The element must be a direct child of the row, and its contents are cleared after it is
        // detached.
        this.treeTableItem.removeChild(element);
        dojo.empty(element);
    }

    /**
     * Expands or collapses this item, resizing the tree's columns if the tree width changed.
     * 
     * @param expanded
     *            True to expand; false to collapse.
     */
    @Override
    public void setExpanded(boolean expanded) {
        // Resizes columns only when toggling changed the tree's client width, which avoids
        // needless relayout. The else branch can never run, because its condition equals the first
        // one.
        if (expanded != this.isExpanded()) {
            int beforeClientWidth = this.getTreeWidth();
            super.setExpanded(expanded);
            if (beforeClientWidth != this.getTreeWidth()) {
                this.resizeColumns(null);
            }
        } else if (expanded != this.isExpanded()) {
            super.setExpanded(expanded);
        }
    }

    /**
     * A no-op when the item has no tree yet or the tree has no resizeColumns function, so it is
     * safe to call before the item is attached.
     */
    @Inline(
            "#{expression}.tree && typeof #{expression}.tree.resizeColumns === 'function' && #{expression}.tree.resizeColumns(${node})")
    protected native void resizeColumns(HTMLElement node);

    /**
     * Returns 0 when the item is not in a tree, so an item attached during expansion counts as a
     * width change.
     */
    protected int getTreeWidth() {
        int width = 0;
        if (util.hasValue(this.tree)) {
            HTMLElement treeNode = this.tree.domNode;
            width = treeNode.clientWidth;
        }
        return width;
    }
}
