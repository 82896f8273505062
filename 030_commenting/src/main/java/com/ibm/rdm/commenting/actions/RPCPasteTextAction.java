/*
 * Pastes rich-text content after turning images in a copy of it into links.
 * getObjectInsertionEdits copies the pasted block, runs removeImages on the copy, and returns
 * MiniEdit steps that split or remove the block at the caret and then insert the copied nodes,
 * either among the Body's children or inside the caret's block.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.UnorderedList;
import com.ibm.rdm.richtext.model.util.RichTextCopier;
import com.ibm.rdm.ui.richtext.actions.PasteTextAction;
import com.ibm.rdm.ui.richtext.commands.CopyContents;
import com.ibm.rdm.ui.richtext.commands.InsertNodes;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.RemoveNode;
import com.ibm.rdm.ui.richtext.commands.SplitNodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.ui.IWorkbenchPart;

/**
 * A paste action which replaces images in the pasted content with links to them. <br>
 */
public class RPCPasteTextAction extends PasteTextAction implements ISelectionChangedListener {

    /**
     * Create a new instance for the specified editor.
     * 
     * @param part
     *            the workbench part associated with this action
     */
    public RPCPasteTextAction(IWorkbenchPart part) {
        super(part);
    }

    protected MiniEdit[] getObjectInsertionEdits(CopyContents contents, SelectionRange range) {
        List<MiniEdit> edits = new ArrayList<MiniEdit>();
        // Create a copy of the copied contents, so we don't modify anything in the clipboard or
        // the original document
        EcoreUtil.Copier copier = new RichTextCopier();
        FlowLeaf currentLeaf = (FlowLeaf) range.begin.part.getModel();
        FlowContainer currentBlock = currentLeaf.getContainingBlock();

        FlowContainer fullblock = (FlowContainer) copier.copy(contents.getFullBlock());
        removeImages(fullblock);
        FlowType[] copiedNodes = fullblock.getChildren().toArray(new FlowType[fullblock.getChildren().size()]);
        if (!contents.isIntraBlock()) {
            int index = -1;
            FlowContainer body = currentBlock.getParent();
            // need to break out of any lists that you are currently in
            while (!(body instanceof Body)) {
                // Each step moves up one level until currentBlock is a direct child of the Body,
                // so the index below counts among the Body's children.
                currentBlock = body;
                body = currentBlock.getParent();
            }
            index = body.getChildren().indexOf(currentBlock);

            // if the current body isn't empty, then you need to split it
            if (!currentBlock.isEmpty()) {
                // SplitNodes cuts the block at the caret offset; the first half keeps its index,
                // so the pasted nodes go right after it, e.g. a block at index 2 gives insertion
                // at 3.
                edits.add(new SplitNodes(currentLeaf, range.begin.offset, body));
                index++;
            } else {
                // get rid of the existing block
                edits.add(new RemoveNode(currentBlock));
            }
            if (fullblock instanceof UnorderedList) {
                // A pasted unordered list is inserted as a single node, keeping its list wrapper
                // instead of its bare items.
                copiedNodes = new FlowType[] { fullblock };
            }

            edits.add(new InsertNodes(body, index, copiedNodes));
        } else {
            int index = -1;
            // For content from inside one block: a caret at the block start inserts at 0, a caret
            // at the block end appends, otherwise the block is split and the nodes go after the
            // child holding the caret.
            if (beginningOfBlock(range, currentLeaf)) {
                index = 0;
            } else if (!endOfBlock(range, currentLeaf)) {
                FlowType temp = currentLeaf;
                // Climbs to the ancestor of the leaf that is a direct child of currentBlock; if
                // that ancestor is child 1, insertion happens at 2.
                while (temp.getParent() != currentBlock) {
                    temp = (FlowType) temp.getParent();
                }
                index = currentBlock.getChildren().indexOf(temp);
                index++;
                edits.add(new SplitNodes(currentLeaf, range.begin.offset, currentBlock));
            } else {
                index = currentBlock.getChildren().size();
            }
            edits.add(new InsertNodes(currentBlock, index, copiedNodes));
        }
        return edits.toArray(new MiniEdit[edits.size()]);
    }

    /**
     * Recursively swaps each ImageType child for an Anchor that takes the image's URI as href and
     * text and the image's id. Anchors are keyed by the image's position before any removal, then
     * put back once iteration ends.
     */
    private void removeImages(FlowContainer container) {
        Iterator<FlowType> i = container.getChildren().iterator();
        int index = 0;
        Map<Integer, FlowType> typesToAdd = new HashMap<Integer, FlowType>();
        while (i.hasNext()) {
            FlowType n = i.next();
            if (n instanceof ImageType) {
                ImageType img = (ImageType) n;
                Anchor anchor = RichtextFactory.eINSTANCE.createAnchor();
                anchor.setHref(img.getUri());
                anchor.setId(img.getId());
                TextRun run = RichtextFactory.eINSTANCE.createTextRun();
                run.setText(img.getUri().toString());
                anchor.getChildren().add(run);
                typesToAdd.put(index, anchor);
                // Removing through the iterator lets the loop go on over the same list.
                i.remove();
            } else if (n instanceof FlowContainer) {
                removeImages((FlowContainer) n);
            }
            index++;
        }
        Iterator<Integer> ints = typesToAdd.keySet().iterator();
        while (ints.hasNext()) {
            Integer in = ints.next();
            try {
                container.getChildren().add(in, typesToAdd.get(in));
            } catch (IndexOutOfBoundsException e) {
                // An index past the end of the shortened list throws, and the anchor is placed one
                // slot earlier instead.
                container.getChildren().add(in - 1, typesToAdd.get(in));
            }
        }

    }

    @Override
    public void run() {
        Clipboard cb = new Clipboard(null);
        cb.getContents(ImageTransfer.getInstance());

        // The clipboard holds native resources, so it is disposed before the inherited paste runs.
        cb.dispose();
        super.run();

    }

    /**
     * Refresh based on the selection.
     * 
     * @param event
     * @see org.eclipse.jface.viewers.ISelectionChangedListener#selectionChanged(org.eclipse.jface.viewers.SelectionChangedEvent)
     */
    public void selectionChanged(SelectionChangedEvent event) {
        update();
    }
}
