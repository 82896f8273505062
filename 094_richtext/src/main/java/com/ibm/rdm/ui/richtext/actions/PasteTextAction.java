/*
 * Pastes the clipboard at the caret, or over the selection, as one undoable command. run reads the
 * plain text, rich text and HTML formats, then doRun removes any selected range first. It then
 * builds edits from rich text if present, otherwise from HTML, and falls back to plain text when
 * neither gives edits; the edits are appended to the same command. getHtmlElements keeps its HTML
 * conversion in the converter field until run clears it. The action is enabled only when the
 * selection is wholly outside tables or inside one table cell, and the clipboard holds a supported
 * format.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.icu.util.StringTokenizer;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.gef.text.AppendableCommandStack;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.richtext.model.UnorderedList;
import com.ibm.rdm.richtext.model.util.RichTextCopier;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.RichTextTransfer;
import com.ibm.rdm.ui.richtext.commands.AppendableEditCommand;
import com.ibm.rdm.ui.richtext.commands.ChangeImageString;
import com.ibm.rdm.ui.richtext.commands.ChangeString;
import com.ibm.rdm.ui.richtext.commands.CopyContents;
import com.ibm.rdm.ui.richtext.commands.InsertNodes;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.RemoveNode;
import com.ibm.rdm.ui.richtext.commands.RemoveRange2;
import com.ibm.rdm.ui.richtext.commands.SplitNodes;
import com.ibm.rdm.ui.richtext.editparts.TableDataPart;
import com.ibm.rdm.ui.richtext.html.HTMLConverter;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * An action for pasting clipboard contents into the rich text editor. Rich text contents are
 * inserted as copied nodes, HTML contents are converted into blocks, and plain text is broken
 * apart at line separators into new paragraphs (tabs are replaced by spaces).
 * 
 */
public class PasteTextAction extends SelectionRangeAction {

	/**
	 * Constructor. 
	 * 
	 * @param part the workbench part containing this action.
	 */
	public PasteTextAction(IWorkbenchPart part) {
		super(part);
	}
	
	/**
	 * True only when the caret offset is 0 and no leaf before this one lies in the same containing
	 * block. For example, offset 0 in the second run of a paragraph gives false, because the first
	 * run shares that block.
	 */
	protected boolean beginningOfBlock(SelectionRange range, FlowLeaf leaf) {
		boolean result = range.begin.offset == 0;
		if (result) {
			FlowLeaf node = leaf.getPrecedingLeafNode(false, false);
			result = (node == null || node.getContainingBlock() != leaf.getContainingBlock());
		}
		return result;
	}
	
	/**
	 * Both checks run on every evaluation, so the clipboard is opened each time enablement is
	 * computed.
	 */
	protected boolean calculateEnabled() {
		if (this.isValidSelectionRange() && this.hasValidTransfer()) {
			return true;
		}
		
		return false;
	}

	private boolean isValidSelectionRange() {
		if (getSelectionRange()==null)
			return false;
		else{
			// Each end of the range maps to its enclosing table cell part, or to null when it is
			// outside any table; the checks below rely on this.
			TableDataPart beginTableDataPart = TableUtil.getTableDataPart(getSelectionRange().begin.part);
			TableDataPart endTableDataPart = TableUtil.getTableDataPart(getSelectionRange().end.part);
			//if selrange contains tabledatapart, it has to be a single node
			if ((beginTableDataPart != null) && (endTableDataPart != null) ){
					// Both ends in the same cell are accepted; ends in two different cells are
					// rejected.
					if (beginTableDataPart == endTableDataPart)
						return true;
				else
					return false;
			}
			//if no tabledatapart, it is ok 
			if ((beginTableDataPart == null) && (endTableDataPart == null) ){
				return true;
			}
		}
		// Reached only when exactly one end lies inside a table cell.
		return false;
	}

	/**
	 * Mirrors beginningOfBlock. It is true when the range's begin offset equals the leaf's size
	 * and no following leaf shares the block.
	 */
	protected boolean endOfBlock(SelectionRange range, FlowLeaf leaf) {
		boolean result = range.begin.offset == leaf.size();
		if (result) {
			FlowLeaf node = leaf.getFollowingLeafNode(false, false);
			result = (node == null || node.getContainingBlock() != leaf.getContainingBlock());
		}
		return result;
	}
	
	/**
	 * The new container has the given EClass and holds one text run. The resulting location is the
	 * end of that run, so the caret lands after the inserted line.
	 */
	private MiniEdit getNewParagraphEdit(FlowContainer container, int index, String text, 
			EClass newContainerType) {
		TextRun run = RichtextFactory.eINSTANCE.createTextRun();
		run.setText(text);
		FlowContainer para = (FlowContainer) EcoreUtil.create(newContainerType);
		para.getChildren().add(run);
		MiniEdit edit = new InsertNodes(container, index, para);
		edit.setResultingLocaiton(new ModelLocation(run, run.size()));
		return edit;		
	}

	/**
	 * Inserts copies made by createCopier rather than the clipboard's own nodes. The children of
	 * the copied full block are the nodes that get inserted.
	 */
	protected MiniEdit[] getObjectInsertionEdits(CopyContents contents, SelectionRange range) {
		List<MiniEdit> edits = new ArrayList<MiniEdit>();
		EcoreUtil.Copier copier = createCopier(contents);
		
		FlowLeaf currentLeaf = (FlowLeaf) range.begin.part.getModel();
		FlowContainer currentBlock = currentLeaf.getContainingBlock();
		
		FlowContainer fullblock = (FlowContainer) copier.copy(contents.getFullBlock());
		FlowType[] copiedNodes = 
				fullblock.getChildren().toArray(new FlowType[fullblock.getChildren().size()]);
		
		// Content from within a single block is placed inline in the current block. Any other
		// content becomes new blocks under the nearest Body or TableData.
		if (contents.isIntraBlock()) {
			int index = 0;
			if (beginningOfBlock(range, currentLeaf)) {
				//copy begins at beginning of current block	
			}
			else if (!endOfBlock(range, currentLeaf)) {
				//copy begins in the middle - we'll need to split the block		
				FlowType temp = currentLeaf;
				// Climbs from the leaf to the direct child of currentBlock, so the index counts
				// that block's children and not nested containers. If the leaf sits in a child at
				// position 2, the copies go in at 3, just after the first half of the split.
				while (temp.getParent() != currentBlock) {
					temp = temp.getParent();
				}
				index = currentBlock.getChildren().indexOf(temp) + 1;
				// Splits at the caret offset up to currentBlock, so the inserted nodes fall
				// between the two halves.
				edits.add(new SplitNodes(currentLeaf, range.begin.offset, currentBlock));
			}
			else {
				//copy begins at end of current block
				index = currentBlock.getChildren().size();
			}
			edits.add(new InsertNodes(currentBlock, index, copiedNodes));
		}
		else {		
			//add new blocks
			// if the current block is not empty, add new blocks as siblings.
			// if it's empty, it is replaced by the new blocks.
			FlowContainer body = currentBlock.getParent();
			// Climbs until the parent is a Body or TableData, so currentBlock becomes the
			// top-level block that holds the caret, such as a whole list.
			while (!(body instanceof Body || body instanceof TableData)) {
				currentBlock = body;
				body = body.getParent();
			}
			int index = body.getChildren().indexOf(currentBlock);			
			// A non-empty block is split at the caret and the new blocks go after its first half.
			// An empty block is removed, and the new blocks take its old index.
			if (!currentBlock.isEmpty()) {
				edits.add(new SplitNodes(currentLeaf, range.begin.offset, body));
				index = index + 1;	
			}
			else {
				edits.add(new RemoveNode(currentBlock));
			}
			// A list or table is inserted as the copied container itself rather than its children,
			// which keeps its structure.
			if (fullblock instanceof UnorderedList || fullblock instanceof Table)
				copiedNodes = new FlowType[]{fullblock}; //copy the full list or table
			edits.add(new InsertNodes(body, index, copiedNodes));
		}
		return edits.toArray(new MiniEdit[edits.size()]);
	}
	
	
	/**
	 * Returns null when the HTML conversion gives no blocks, and doRun then falls back to plain
	 * text. The placement of the new blocks follows the block case of getObjectInsertionEdits.
	 */
	protected MiniEdit[] getHtmlEdits(String htmlContents, SelectionRange range) {
		List<BlockEntity> list = getHtmlElements();
		if (list.size()>0)
		{
			List<MiniEdit> edits = new ArrayList<MiniEdit>();
		
			FlowLeaf currentLeaf = (FlowLeaf) range.begin.part.getModel();
			FlowContainer currentBlock = currentLeaf.getContainingBlock();
					
			FlowContainer body = currentBlock.getParent();
			while (!(body instanceof Body || body instanceof TableData)) {
				currentBlock = body;
				body = body.getParent();
			}
			int index = body.getChildren().indexOf(currentBlock);			
			if (!currentBlock.isEmpty()) {
				edits.add(new SplitNodes(currentLeaf, range.begin.offset, body));
				index = index + 1;	
			}
			else {
				edits.add(new RemoveNode(currentBlock));
			}
			
			FlowType[] array = new FlowType[list.size()];
			list.toArray(array);
			
			edits.add(new InsertNodes(body, index, array));
	
			return edits.toArray(new MiniEdit[edits.size()]);
		}
		
		return null;	
	}

	// cache the html conversion in case we want to check whether html is valid type
	// and then do the paste
	private HTMLConverter converter;
	
	/**
	 * Reads the clipboard only when no converter is cached. When the clipboard has no HTML it
	 * returns an empty list and caches nothing, so the next call reads the clipboard again. The
	 * clipboard is disposed in the finally block even if conversion throws.
	 */
	protected List<BlockEntity> getHtmlElements(){
		if (converter==null)
		{
			Clipboard cb = new Clipboard(null);
			try {
				String htmlContents = (String) cb.getContents(HTMLTransfer.getInstance());
				if (htmlContents==null)
					return new ArrayList<BlockEntity>();
				
				converter = new HTMLConverter(htmlContents);
			}
			finally {
				cb.dispose();
			}
		}
		
		return converter.getResults();
	}
	
	/**
	 * Each tab becomes eight spaces, and the text is split on the platform line separator. The
	 * first line merges into the caret's leaf, and each later line becomes a new sibling block of
	 * the same class.
	 */
	protected MiniEdit[] getTextEdits(String contents, SelectionRange range) {
		List<MiniEdit> edits = new ArrayList<MiniEdit>();
		
		contents = contents.replaceAll("\t", "        "); //$NON-NLS-1$ //$NON-NLS-2$
		String separator = System.getProperty("line.separator");  //$NON-NLS-1$
		StringTokenizer tokenizer = new StringTokenizer(contents, separator);
		
		FlowLeaf leaf = (FlowLeaf) range.begin.part.getModel();
		FlowContainer block = leaf.getContainingBlock().wrap();
		FlowContainer blockParent = block.getParent();
		// New blocks go at the position just after the caret's block within its parent.
		int index = blockParent.getChildren().indexOf(block) + 1;
		int offset = range.begin.offset;
		
		// Text that starts with a separator skips the merge, so its first line becomes a new
		// block. The offset then advances past the merged text: with the caret at 3 and a first
		// line "abc", the split below happens at 6.
		if (tokenizer.hasMoreTokens() && !contents.startsWith(separator)) {
			String token = tokenizer.nextToken();
			// A text run is edited in place; any other leaf kind gets its string edit through
			// ChangeImageString.
			if (leaf instanceof TextRun) {
				edits.add(new ChangeString((TextRun) leaf, token, offset, false));
			}
			else {
				edits.add(new ChangeImageString(leaf, token, offset, false));
			}
			offset += token.length();
		}

		// The split happens only when the contents contain a separator and the caret is not at the
		// end of its block. endOfBlock is checked against the range's original begin offset.
		if (contents.indexOf(separator) >= 0 && !endOfBlock(range, leaf)) {
			//split the current block
			edits.add(new SplitNodes(leaf, offset, blockParent));
		}
		
		// Each remaining line becomes a new block in order, and index advances so the blocks stay
		// in sequence.
		while (tokenizer.hasMoreTokens()) {
			String nextToken = tokenizer.nextToken();
			assert(nextToken != null);
			edits.add(getNewParagraphEdit(blockParent, index, nextToken, block.eClass()));
			index++;
		}
		
		// For "a", separator, "b", separator: "a" is merged, "b" becomes a block, and this adds
		// one empty block so the final line break is kept.
		if (contents.endsWith(separator)) {
			// to avoid losing any carriage returns...
			edits.add(getNewParagraphEdit(blockParent, index, "", block.eClass()));
		}
		
		return edits.toArray(new MiniEdit[edits.size()]);
	}

	/**
	 * True when any of the plain text, HTML or rich text formats is on the clipboard. The finally
	 * block disposes the clipboard even though the method returns from inside try.
	 */
	protected boolean hasValidTransfer() {
		Clipboard cb = new Clipboard(null);
		try {
			return cb.getContents(TextTransfer.getInstance()) != null || 
					cb.getContents(HTMLTransfer.getInstance()) != null || 
					cb.getContents(RichTextTransfer.getInstance()) != null;
		}
		finally {
			cb.dispose();
		}
	}
	
	/**
	 * Registers under the workbench's standard paste id, using the shared paste icons for the
	 * enabled and disabled states.
	 */
	@Override
	protected void init() {
		setText(Messages.PasteTextAction_Paste_Text);
		setToolTipText(Messages.PasteTextAction_Paste_Tip);
		setId(ActionFactory.PASTE.getId());	
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
		setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
	}

	public void run() {
		// All three formats are read, and the clipboard is disposed before any edit is built.
		Clipboard cb = new Clipboard(null);
		String contents = (String) cb.getContents(TextTransfer.getInstance());
		Object contents2 = cb.getContents(RichTextTransfer.getInstance());
		Object htmlContents = cb.getContents(HTMLTransfer.getInstance());
		cb.dispose();
		// Returns without pasting when the plain text is null or empty and there is no HTML, even
		// if rich text is present.
		if (contents == null || contents.length() == 0)
		{
			if (htmlContents==null)
				return;
		}

		try
		{
			doRun(contents, (CopyContents)contents2,htmlContents);
		}finally
		{
			// Clearing the cache in finally makes the next paste convert fresh HTML, even when
			// this paste throws.
			converter=null;
		}
	}
	
	/**
	 * Builds one command for the whole paste, so the removal of the selection and the insertion
	 * share one undo step.
	 */
	public void doRun(String contents,CopyContents contents2, Object htmlContents){
		
		SelectionRange range = getSelectionRange();
		
		// we may need to remove the selection prior to pasting into it
		AppendableEditCommand cmd = new AppendableEditCommand(Messages.PasteTextAction_Paste_Tip);	
		cmd.setUndoRange(range);
		boolean commandExecuted = false;
		
		// A non-empty selection is removed and executed first, so the caret range can be read
		// again afterwards.
		if (!range.isEmpty()) {
			RemoveRange2 remove = new RemoveRange2((FlowLeaf)range.begin.part.getModel(), 
					range.begin.offset, 
					(FlowLeaf)range.end.part.getModel(), 
					range.end.offset);
			cmd.appendEdit(remove);

			// When the removal cannot execute, the paste is abandoned before anything changes.
			if (!cmd.canExecute())
				return;
			execute(cmd);
			commandExecuted = true;
			
			// Need to update caret location after command execution
			range = getSelectionRange();
			assert(range.isEmpty());
		}

		MiniEdit[] edits = null;
		// Rich text takes priority over HTML, and HTML over plain text. Plain text is also used
		// when the HTML conversion gives null.
		if (contents2 != null) {
			edits = getObjectInsertionEdits(contents2, range);
		}
		else if (htmlContents!=null)
		{
			edits = getHtmlEdits((String)htmlContents, range);
		}
		if (edits == null && contents != null) {
			edits = getTextEdits(contents, range);
		}
		
		// When no format gives edits, the action beeps and logs a warning instead of changing the
		// model.
		if (edits == null) {
			Display.getDefault().beep();
			RDMPlatform.log("com.ibm.rdm.ui.richtext", Messages.PasteTextAction_Clipboard_Content_Not_Pasted, null, IStatus.WARNING);  //$NON-NLS-1$
			return;
		}
		
		for (int i=0; i<edits.length; i++) {
			cmd.appendEdit(edits[i]);
		}
		
		// When the removal already executed this command, the edits added later are run through
		// the appendable stack's executePending instead of executing the command a second time.
		if (!commandExecuted) {
			execute(cmd);
		}else
		{
			AppendableCommandStack stack = (AppendableCommandStack)getCommandStack();
			stack.executePending(cmd);
		}
		
	}

	/**
	 * Always returns a RichTextCopier; the contents argument is not consulted here.
	 */
	protected EcoreUtil.Copier createCopier(CopyContents contents) {
		return new RichTextCopier();
	}
}
