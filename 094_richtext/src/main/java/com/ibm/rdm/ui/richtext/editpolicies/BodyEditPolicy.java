/*
 * Turns text-editing requests on a document body or table cell into undoable commands built from
 * small model edits, and draws a red caret line while a file is dragged over the text. Backspace,
 * delete, typing, newline and line-break handlers each read the caret's model leaf, pick one edit,
 * such as removing text, removing a node, merging blocks or inserting nodes, and wrap it in an
 * appendable or non-appending command. Backspace and delete append to the previous command carried
 * by the request, and typing does so when that command is appendable, so a run of keystrokes
 * undoes as one step. Indent and outdent act on every innermost block of a cross-block selection,
 * or on the caret's wrapped block otherwise. File drops and drag feedback both resolve the mouse
 * point through findDropLocation, and the feedback line is held in a field between show and erase
 * calls.
 */
package com.ibm.rdm.ui.richtext.editpolicies;

import com.ibm.rdm.draw2d.text.CaretInfo;
import com.ibm.rdm.gef.text.CaretRequest;
import com.ibm.rdm.gef.text.SearchResult;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.gef.text.TextRequest;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Heading;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.LineBreak;
import com.ibm.rdm.richtext.model.ListEntity;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.ModelLocation;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.gef.requests.ExRequestConstants;
import com.ibm.rdm.ui.gef.requests.URLDropRequest;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.commands.AppendableEditCommand;
import com.ibm.rdm.ui.richtext.commands.ApplyStyle;
import com.ibm.rdm.ui.richtext.commands.BackspaceMergeEdit;
import com.ibm.rdm.ui.richtext.commands.ChangeImageString;
import com.ibm.rdm.ui.richtext.commands.ChangeString;
import com.ibm.rdm.ui.richtext.commands.IndentBlock;
import com.ibm.rdm.ui.richtext.commands.IndentListItem;
import com.ibm.rdm.ui.richtext.commands.InsertAnchor;
import com.ibm.rdm.ui.richtext.commands.InsertImage;
import com.ibm.rdm.ui.richtext.commands.InsertNodes;
import com.ibm.rdm.ui.richtext.commands.InsertObject;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.NewLineMiniEdit;
import com.ibm.rdm.ui.richtext.commands.NonAppendingEditCommand;
import com.ibm.rdm.ui.richtext.commands.OutdentBlock;
import com.ibm.rdm.ui.richtext.commands.RemoveNode;
import com.ibm.rdm.ui.richtext.commands.RemoveRange2;
import com.ibm.rdm.ui.richtext.commands.RemoveText;
import com.ibm.rdm.ui.richtext.editparts.ImageTypePart;
import com.ibm.rdm.ui.richtext.editparts.LineBreakPart;
import com.ibm.rdm.ui.richtext.editparts.TablePart;
import com.ibm.rdm.ui.richtext.editparts.TextRunPart;
import com.ibm.rdm.ui.richtext.util.TableUtil;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.DND;
import org.eclipse.ui.PlatformUI;

/**
 * Text editing policy applied to the body of documents and the cells for tables
 */
public class BodyEditPolicy extends BlockEditPolicy {

	/**
	 * Key used to locate this edit policy
	 */
	public static final String KEY = "textEditing"; //$NON-NLS-1$

	/**
	 * Red vertical line drawn at the drop caret; null while no drag feedback is shown, created on
	 * the first show and cleared again on erase.
	 */
	private Polyline feedbackFigure;
	
	/**
	 * Detaches the line from its parent figure and nulls the field, so the next show creates and
	 * adds a fresh one; does nothing when no line is shown.
	 */
	protected void eraseDropTargetFeedback(URLDropRequest request) {
		if(feedbackFigure != null){
			feedbackFigure.getParent().remove(feedbackFigure);
			feedbackFigure = null;
		}
	}
	
	/**
	 * Only file-drop requests have feedback here; every other request type is ignored.
	 */
	public void eraseTargetFeedback(Request request) {
		if(request.getType() == ExRequestConstants.REQ_FILE_DROP){
			eraseDropTargetFeedback((URLDropRequest)request);
		}
	}
	
	/**
	 * Resolves a viewer point to a text location, or null when the edit part found there is not a
	 * text part (for example a table wrapper); both the drop command and the feedback treat null
	 * as no valid target.
	 */
	protected SearchResult findDropLocation(Point location){
		// find the inner most child
		EditPart part = getHost().getViewer().findObjectAtExcluding(location, Collections.EMPTY_LIST, new EditPartViewer.Conditional(){
			// Only selectable edit parts qualify as the part under the point.
			public boolean evaluate(EditPart editpart){
				return editpart.isSelectable();			
			}
		});
		// beware of table wrappers...
		if(part instanceof TextEditPart){
			SearchResult result = new SearchResult();
			CaretRequest crequest = new CaretRequest();
			crequest.setType(CaretRequest.LOCATION);
			crequest.setLocation(location);
			// The caret request asks the text part for the location nearest the point, searching
			// forward.
			crequest.isForward = true;
			((TextEditPart)part).getTextLocation(crequest, result);
			return result;
		}
		return null;
	}
	
	/**
	 * Not expected in the body policy: with assertions enabled this fails, otherwise null means no
	 * command.
	 */
	protected Command forwardToParent(TextRequest request) {
		assert false; // we shouldn't need this in the bodyEP
		return null;
	}

	/**
	 * Never returns a command; its only effect is rewriting the anchor selection range stored in
	 * the request. When the range begins at the very end of a leaf inside a link and the next leaf
	 * is outside any link in the same block, begin moves to offset 0 of that next leaf. Example: a
	 * linked run of length 5 with begin at offset 5, followed by a plain run, gives begin = (plain
	 * run, 0).
	 */
	@Override
	protected Command getAdjustSelectionRangeAnchor(Request request) {
		SelectionRange range = (SelectionRange)request.getExtendedData().get(TextRequest.DATA_SELECTION_RANGE_ANCHOR);
		if(range.begin.offset == range.begin.part.getLength()) {
			// if we are at the end of the node and that node has an anchor then 
			// we need to move to the next node when that node does not have an anchor.
			Anchor anchor = BodyEditPolicy.findAnchor(range.begin.part);
			// The leaf is not inside a link, so the range is left as it is.
			if(anchor==null) {
				return null;
			}
			
			TextEditPart nextTxt = range.begin.part.getFollowingLeafNode(false, false);
			// Requiring the same containing block keeps the anchor from jumping into another
			// paragraph or cell.
			if(nextTxt!=null && findAnchor(nextTxt)==null && nextTxt.getContainingBlock()==range.begin.part.getContainingBlock()) {
				// found text and its safe to move to it without changing block space...
				TextLocation loc = new TextLocation(nextTxt, 0);
				// A collapsed range stays collapsed at the new spot; a non-empty range keeps its
				// end and only moves begin.
				if(range.isEmpty()) {
					range = new SelectionRange(loc, loc, range.isForward, range.trailing);
				} else {
					range = new SelectionRange(loc, range.end, range.isForward, range.trailing);
				}
				request.getExtendedData().put(TextRequest.DATA_SELECTION_RANGE_ANCHOR, range);
			}
		}
		return null;
	}
	
	/*
	 * Returns the anchor, if any,  for this text edit part.  If there is no anchor this method returns null.
	 */
	protected static Anchor findAnchor(TextEditPart part) {
		// bubble up to find a link for the edit part (may have none, one, or many)
		FlowType container = (FlowType)part.getModel();
		// Climbs the model parent chain until an Anchor or the root is reached, so the nearest
		// enclosing link is returned, or null at the root.
		while(container != null && !(container instanceof Anchor)) {
			container = container.getParent();
		}
		return (Anchor)container;	
	}
	
	/**
	 * Handles backspace at a collapsed caret. At offset 0 it acts on the preceding leaf: a leaf in
	 * another block triggers a block merge or table removal in a separate, non-appending command;
	 * a text run loses its last character; an image or line break is removed. Inside a leaf it
	 * removes the image or line break at offset 1, or the character before the caret in a run.
	 * Returns null when no edit applies, such as offset 0 with no preceding leaf.
	 */
	@Override
	protected Command getBackspaceCommand(TextRequest request) {
		SelectionRange range = request.getSelectionRange();
		assert range.isEmpty();

		TextLocation loc = range.getCaretLocation();
		FlowLeaf node = (FlowLeaf)loc.part.getModel();

		int offset = loc.offset;
		MiniEdit edit = null;
		if(offset==0){				
			TextEditPart part = loc.part.getPrecedingLeafNode(false, false);
			// A null preceding part (caret at the very start) matches none of the branches and
			// leaves edit null.
			if(part != null && part.getContainingBlock() != loc.part.getContainingBlock()){
				// joining two containers, this is very specialized.  We need to move
				// the contents up to a common block parent.  If there is none, then
				// we need to merge
				NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.BodyEditPolicy_Merge);
				TablePart table = TableUtil.getTable(part);
				// If the preceding leaf sits in a table the caret is not in, backspace removes
				// that whole table instead of merging into a cell.
				if( table != null && TableUtil.getTable(loc.part) != table ) {
					edit = new RemoveNode((FlowType)table.getModel());
				} else {
					// Merge edit: the preceding leaf's block is passed first and the caret's block
					// second, with the caret location.
					edit = new BackspaceMergeEdit(((FlowType)part.getModel()).getContainingBlock(),(((FlowType)loc.part.getModel()).getContainingBlock()),loc);
				}
				cmd.appendEdit(edit);
				cmd.setUndoRange(range);
				return cmd;
			} else if(part instanceof TextRunPart){				
				// Offset is reset to the preceding run's length, so for a run of length 4 the
				// range 3..4, its last character, is removed.
				offset = part.getLength();
				edit = new RemoveText((TextRun)part.getModel(),offset-1,offset);
			} else if(part instanceof ImageTypePart || part instanceof LineBreakPart){
				FlowLeaf leaf = (FlowLeaf)part.getModel();				
				edit = getRemoveNodeEdit(leaf,true);
			}
		} else if(offset==1 && (node instanceof ImageType || node instanceof LineBreak)){
			edit = getRemoveNodeEdit(node,true);			
		} else if(node instanceof TextRun){
			edit = new RemoveText((TextRun)node,offset-1,offset);
		}

		if(edit == null){
			return null;
		}
		// we should already have a compound command started, if not start one,
		// make sure that the next command accumulates with it
		AppendableEditCommand command = (AppendableEditCommand)request.getPreviousCommand();
		if(command == null){
			command = new AppendableEditCommand(Messages.BodyEditPolicy_Backspace);
			command.setUndoRange(range);
		}		
		command.appendEdit(edit);			
		return command;
	}

	/**
	 * Typing or overwriting at a collapsed caret: text runs get a ChangeString, any other leaf a
	 * ChangeImageString, both at the caret offset, with overwrite true only for REQ_OVERWRITE.
	 * When the request has no text, the command is still returned but gains no edit.
	 */
	@Override
	protected Command getChangeTextCommand(TextRequest request) {
		SelectionRange range = request.getSelectionRange();
		assert range.isEmpty();
		
		AppendableEditCommand cmd = null;
		// Unlike backspace and delete, a previous command that is not appendable is ignored here
		// and a new one is started.
		if(request.getPreviousCommand() instanceof AppendableEditCommand) cmd = (AppendableEditCommand) request.getPreviousCommand();
		if(cmd==null) {
			cmd = new AppendableEditCommand(Messages.BodyEditPolicy_Typing);
			cmd.setUndoRange(range);
		}
		
		if(request.getText()!=null) {
			MiniEdit edit = null;
			FlowLeaf begin = (FlowLeaf)range.begin.part.getModel(); 
			if(begin instanceof TextRun) {
				edit = new ChangeString((TextRun)begin, request.getText(), range.begin.offset,request.getType()==TextRequest.REQ_OVERWRITE);
			} else {
				edit = new ChangeImageString(begin, request.getText(), range.begin.offset,request.getType()==TextRequest.REQ_OVERWRITE);
			}
			cmd.appendEdit(edit);
		}			
		return cmd;
	}

	/**
	 * Forward delete, mirroring backspace: at the end of a leaf it acts on the following leaf
	 * (merge, table removal, first character of a run, or an image or line break node); otherwise
	 * it removes an image or line break at offset 0, or the character after the caret in a run.
	 */
	@Override
	protected Command getDeleteCommand(TextRequest request) {
		SelectionRange range = request.getSelectionRange();
		assert range.isEmpty();
		TextLocation loc = range.getCaretLocation();
		FlowLeaf node = (FlowLeaf)loc.part.getModel();

		int offset = loc.offset;
		MiniEdit edit = null;
		if(offset==loc.part.getLength()){				
			// deleting the next node.
			TextEditPart part = loc.part.getFollowingLeafNode(false, false);
			// A null following part (caret at the very end) matches no branch and yields no
			// command.
			if(part != null && part.getContainingBlock() != loc.part.getContainingBlock()){				
				// joining nodes, first look for a apecific block to do this.  this only makes sense
				// if we are merging common parents
				
				NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.BodyEditPolicy_Merg);
				TablePart table = TableUtil.getTable(part);
				if( table != null && TableUtil.getTable(loc.part) != table ) {
					edit = new RemoveNode((FlowType)table.getModel());
				} else {
					// Same merge edit as backspace, again with the earlier block first: here that
					// is the caret's block, then the following leaf's block.
					edit = new BackspaceMergeEdit(((FlowType)loc.part.getModel()).getContainingBlock(),(((FlowType)part.getModel()).getContainingBlock()),loc);
				}				
				cmd.appendEdit(edit);
				cmd.setUndoRange(range);
				return cmd;
			} else if(part instanceof TextRunPart){				
				// Removes range 0..1 of the next run, its first character.
				edit = new RemoveText((TextRun)part.getModel(),0,1);
			} else if(part instanceof ImageTypePart || part instanceof LineBreakPart){
				FlowLeaf leaf = (FlowLeaf)part.getModel();
				edit = getRemoveNodeEdit(leaf,false);
			}

		} else if(offset==0 && (node instanceof ImageType || node instanceof LineBreak)){
			edit = getRemoveNodeEdit(node,false);			
		} else if(node instanceof TextRun){
			// Removes the single character after the caret, e.g. offset 2 gives range 2..3.
			edit = new RemoveText((TextRun)node,offset,offset+1);
		}

		if(edit == null){
			return null;
		}
		
		// Consecutive deletes accumulate in the previous command, as for backspace.
		AppendableEditCommand command = (AppendableEditCommand)request.getPreviousCommand();
		if(command == null){
			command = new AppendableEditCommand(Messages.BodyEditPolicy_Delete);
			command.setUndoRange(range);
		}
		command.appendEdit(edit);							
		return command;
	}

	/**
	 * Drops a file at the text location under the mouse. With no text there the drop detail is set
	 * to DROP_NONE and null is returned. Image content types insert an image referring to the
	 * dropped URL; anything else inserts a link at the drop offset, with begin and end both at
	 * that offset and the name from getName.
	 */
	@Override
	protected Command getDropFileCommand(URLDropRequest request) {
		SearchResult result = findDropLocation(request.getLocation());
		if(result == null || result.location == null){
			request.setDetail(DND.DROP_NONE);
			return null;
		}
		SelectionRange range = new SelectionRange(result.location,result.location,true,result.trailing);
		
		NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.BodyEditPolicy_Drop_File);
		cmd.setUndoRange(range);
		MiniEdit edit = null;

		FlowLeaf begin = (FlowLeaf)result.location.part.getModel(); 		
		
		String contentType = request.getFirstContentType();
		if(contentType.startsWith("image/")) { //$NON-NLS-1$
			edit = new InsertImage(begin,result.location.offset,URI.createURI(request.getFirstURL().toString()));
		} else {
			// prevent nested links
			if(ApplyStyle.hasStyle(begin, RichtextPackage.Literals.ANCHOR)) {
				// A link cannot be created inside an existing link, so the user is warned and an
				// unexecutable command is returned instead of null.
				MessageDialog.openWarning(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages.BodyEditPolicy_Link_Creation, Messages.BodyEditPolicy_Cannot_Create_Link_In_Link);
				return UnexecutableCommand.INSTANCE;
			}
			edit = new InsertAnchor(begin,result.location.offset,begin,result.location.offset,URI.createURI(request.getFirstURL().toString()),getName(request.getFirstURL()),null);
		}
		cmd.appendEdit(edit);
		
		return cmd;
	}

	/**
	 * Indents the selection. For a cross-block range each innermost block is normalized through
	 * wrap, leaves using their containing block; list items get IndentListItem, other blocks
	 * IndentBlock, and only edits whose canApply is true are added, so null means none could
	 * indent. A single-block range indents the caret's wrapped block without a canApply check.
	 */
	@Override
	protected Command getIndentCommand(TextRequest request) {
		SelectionRange range = request.getSelectionRange();
		if(range.isCrossBlock()) {
			NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.BodyEditPolicy_Indent);
			cmd.setUndoRange(range);
			MiniEdit edit = null;
			Set<TextEditPart> block = range.getInnermostBlocks();				
			for(TextEditPart part : block) {
				FlowType type = (FlowType)part.getModel();
				
				if(type instanceof FlowContainer) {
					type = ((FlowContainer)type).wrap();
				} else if(! (type instanceof ListItem)) {
					type = type.getContainingBlock().wrap();
				}
				if(type instanceof ListItem) {					
					edit = new IndentListItem((ListItem)type);
				} else {				
					edit = new IndentBlock((FlowContainer)type);				
				}
				if(edit.canApply()) {
					cmd.appendEdit(edit);
				}
			}			
			if(cmd.doesContainEdits()) return cmd;
			return null;
		}
		TextLocation pos = range.getCaretLocation();
		FlowType node = (FlowType)pos.part.getModel();
		
		FlowContainer container = node.getContainingBlock();
		container = container.wrap();
		MiniEdit edit = null;
		if(container instanceof ListItem) {
			edit = new IndentListItem((ListItem)container);			
		} else {
			edit = new IndentBlock(container);
		}
		NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.BodyEditPolicy_Indent);
		cmd.appendEdit(edit);
		cmd.setUndoRange(range);
		return cmd;
	}

	/**
	 * No name is computed, so dropped links get a null name; a subclass can override this to
	 * supply one.
	 */
	protected String getName(URL url) {
		// no name is computed for the url
		return null;
	}
	
	/**
	 * Enter key at a collapsed caret. An empty list item that is the last child of its parent is
	 * outdented instead of split; Enter at the end of a heading with no later leaf in that heading
	 * inserts a new paragraph after it; every other case splits the content at the caret with
	 * NewLineMiniEdit.
	 */
	@Override
	protected Command getNewlineCommand(TextRequest request) {
		SelectionRange range = request.getSelectionRange();
		assert range.isEmpty();
		TextLocation loc = range.getCaretLocation();
		FlowType node = (FlowType)loc.part.getModel();

		FlowContainer container = node.getContainingBlock().wrap();
		
		// The wrapped containing block must not be the body itself, since its parent's children
		// are read next.
		assert !(container instanceof Body);
		
		NonAppendingEditCommand command = new NonAppendingEditCommand(Messages.BodyEditPolicy_New_Line);
		command.setUndoRange(range);
		
		List<FlowType> children = container.getParent().getChildren();
		
		// The item must be empty and the last sibling; an empty item in the middle of a list is
		// split normally.
		if(container instanceof ListItem && container.isEmpty() && children.get(children.size()-1) == container ) {				
			FlowContainer upto = container.getContainingBlock();				
			// Appends one OutdentBlock for the same item per consecutive ListEntity found while
			// walking up through getContainingBlock, stopping at the first block that is not a
			// ListEntity.
			while(upto instanceof ListEntity) {
				command.appendEdit(new OutdentBlock(container));
				upto = upto.getContainingBlock();
			}
		} else {
			MiniEdit edit = null;
			if(container instanceof Heading && loc.offset == loc.part.getLength() ) {
				// typing enter at end of heading - always new para
				FlowLeaf follow = node.getFollowingLeafNode(false,false);
				// A new paragraph is inserted only when no following leaf lies in this heading;
				// otherwise the heading is split as normal.
				if(follow ==null || follow.getContainingBlock() != container) {
					// Index just after the heading among its siblings, so the new paragraph
					// follows it directly.
					int index = children.indexOf(container)+1;
					Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
					// The new paragraph takes the heading's alignment.
					para.setAlignment(((Heading)container).getAlignment());
					command.appendEdit(new InsertNodes(container.getParent(),index,para));
					
					return command; // no other edit to add
				}
			}
			
			// else perform normal behavior
			FlowContainer upto = container.getContainingBlock();
			
			// Splits the leaf at the caret offset, with the split bounded by the container's own
			// containing block.
			edit = new NewLineMiniEdit(node,loc.offset, upto);
			
			
			command.appendEdit(edit);
		}
		
		return command;
	}

	/**
	 * Inserts a line-break node at the caret offset using an anonymous InsertObject that creates a
	 * LineBreak. Its doIt copies the resulting location into the starting location after the
	 * insert, so both recorded locations point at where the insert left the caret.
	 */
	@Override
	protected Command getLinebreakCommand(TextRequest request) {
		SelectionRange range = request.getSelectionRange();
		assert range.isEmpty();
		
		TextLocation location = range.getCaretLocation();
		FlowLeaf node = (FlowLeaf) location.part.getModel();
		NonAppendingEditCommand command = new NonAppendingEditCommand(Messages.BodyEditPolicy_Line_Break);
		command.setUndoRange(range);
		InsertObject edit = new InsertObject(node,location.offset) {
			
			@Override
			protected FlowType createInsertionObject() {
				return RichtextFactory.eINSTANCE.createLineBreak();
			}
			
			@Override
			protected void doIt() {
				super.doIt();
				// make sure that we move to the correct location
				startingLocation = resultingLocation;
			}
		};
		command.appendEdit(edit);
		return command;
	}

	/**
	 * Outdents the selection with the same block normalization as indent, but every block gets
	 * OutdentBlock. Cross-block selections keep only applicable edits and return null if none
	 * apply; a single block is outdented without a canApply check.
	 */
	@Override
	protected Command getOutdentCommand(TextRequest request) {
		SelectionRange range = request.getSelectionRange();
		if(range.isCrossBlock()) {
			NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.BodyEditPolicy_Indent);
			cmd.setUndoRange(range);
			MiniEdit edit = null;
			Set<TextEditPart> block = range.getInnermostBlocks();				
			for(TextEditPart part : block) {
				FlowType type = (FlowType) part.getModel();
				
				if(type instanceof FlowContainer) {
					type = ((FlowContainer)type).wrap();
				} else if(! (type instanceof ListItem)) {
					type = type.getContainingBlock().wrap();
				}
				edit = new OutdentBlock((FlowContainer)type);
				if(edit.canApply()) {
					cmd.appendEdit(edit);
				}
			}			
			if(cmd.doesContainEdits()) return cmd;
			return null;
		}
		TextLocation pos = range.getCaretLocation();
		FlowType node = (FlowType)pos.part.getModel();
		
		FlowContainer container = node.getContainingBlock();
		container = container.wrap();
		NonAppendingEditCommand cmd = new NonAppendingEditCommand(Messages.BodyEditPolicy_Indent);
		cmd.appendEdit(new OutdentBlock(container));
		cmd.setUndoRange(range);
		return cmd;		
	}

	/**
	 * Builds a node-removal edit and picks where the caret lands: the end of the preceding leaf
	 * when going backwards, or the start of the following leaf when going forwards. If no leaf
	 * exists in that direction, the other direction is used and the flag is flipped so the offset
	 * matches that side; e.g. backspacing over an image at the document start lands at offset 0 of
	 * the next leaf. With no leaf on either side the location stays null.
	 */
	private MiniEdit getRemoveNodeEdit(FlowLeaf node,boolean isBackwards){
		RemoveNode edit = new RemoveNode(node);
				
		FlowLeaf leaf = isBackwards ? node.getPrecedingLeafNode(false,true) :  node.getFollowingLeafNode(false,true);
		if(leaf == null){
			leaf = isBackwards ? node.getFollowingLeafNode(false,true) : node.getPrecedingLeafNode(false,true)	;
			isBackwards = !isBackwards;
		}		
		ModelLocation loc = null;
		if(leaf != null){						 	 
			loc = new ModelLocation(leaf,isBackwards ? leaf.size() : 0);			
		}
		edit.setResultingLocaiton(loc);
		return edit;
	}

	/**
	 * Removes a non-empty selection from the begin leaf and offset to the end leaf and offset in
	 * one edit. It always starts a new command and ignores any previous one.
	 */
	@Override
	protected Command getRemoveRangeCommand(TextRequest request) {
		SelectionRange range = request.getSelectionRange();
		assert !range.isEmpty();
		
		AppendableEditCommand cmd = new AppendableEditCommand(Messages.BodyEditPolicy_Remove_Text);
		RemoveRange2 edit = new RemoveRange2((FlowLeaf)range.begin.part.getModel(),range.begin.offset,(FlowLeaf)range.end.part.getModel(),range.end.offset);
		cmd.appendEdit(edit);
		cmd.setUndoRange(range);
		return cmd;
	}

	/**
	 * Draws the drop caret as a vertical red line. The line is created and added to the feedback
	 * layer once, then reused on later moves. Returns silently when there is no text location or
	 * caret placement, leaving any existing line where it was.
	 */
	protected void showDropTargetFeedback(URLDropRequest request) {
		SearchResult result = findDropLocation(request.getLocation());
		if(result == null || result.location == null){
			return;
		}
		TextLocation location = result.location;
		CaretInfo carat = location.part.getCaretPlacement(location.offset, result.trailing);
		if(carat!=null) {
			if(feedbackFigure == null){
				feedbackFigure = new Polyline();
				feedbackFigure.setForegroundColor(ColorConstants.red);
				addFeedback(feedbackFigure);
			}
			// Converts the caret geometry into the feedback figure's coordinates before the points
			// are set.
			feedbackFigure.translateToRelative(carat);
			feedbackFigure.removeAllPoints();
			// Two points from the caret's top to its bottom, e.g. x 40, y 10, height 14 gives
			// (40,10) to (40,24).
			feedbackFigure.setPoints(new PointList(new int[]{carat.getX(),carat.getY(),carat.getX(),carat.getY()+carat.getHeight()}));			
		}
	}
	
	/**
	 * As with erase, only file drops show feedback here.
	 */
	public void showTargetFeedback(Request request) {
		if(request.getType() == ExRequestConstants.REQ_FILE_DROP){
			showDropTargetFeedback((URLDropRequest)request);
		}
	}
}
