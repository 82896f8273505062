/*
 * Acts as the GEF controller for a note on the flow visualization diagram. It builds a NoteFigure,
 * installs policies for in-place text editing, the component and node-connection roles and a
 * layout role, and keeps the figure in step with the Note model. Model change notifications arrive
 * in refresh(Observable, Object), which uses the property id carried in the argument to pick one
 * targeted refresh. registerVisuals applies every property once. Both ends of every connection
 * attach to one shared anchor.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.editparts;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.SetPropertyCommand;
import com.ibm.team.internal.filesystem.ui.views.flowvis.commands.UpdateArg;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editpolicies.NoteComponentEditPolicy;
import com.ibm.team.internal.filesystem.ui.views.flowvis.editpolicies.NoteGraphicalEditPolicy;
import com.ibm.team.internal.filesystem.ui.views.flowvis.figures.NoteFigure;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.FlowVisNode;
import com.ibm.team.internal.filesystem.ui.views.flowvis.model.Note;

import java.util.List;
import java.util.Observable;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.editpolicies.LayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.accessibility.AccessibleEvent;

public class NoteEditPart extends FlowVisEditPart<Note,NoteFigure> implements NodeEditPart {
		
	/**
	 * Handed to the figure and the graphical node policy, and used for every color and font lookup
	 * below.
	 */
	private ResourceManager fResourceManager;
	private AccessibleEditPart fAccessibleEditPart;

	public NoteEditPart(ResourceManager resourceManager) {
		fResourceManager=resourceManager;
    }

	public ResourceManager getResourceManager() {
		return fResourceManager;
	}
	
	protected IFigure createFigure() {
		return new NoteFigure(fResourceManager);
	}

	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new DirectEditPolicy() {
			protected Command getDirectEditCommand(DirectEditRequest request) {
				// One command sets the text and also carries a CONSTRAINT update holding the
				// figure's current bounds, so the size the note reached during the live preview is
				// stored with the text.
				String text=(String) request.getCellEditor().getValue();
				NoteEditPart noteEditPart=(NoteEditPart) getHost();
				Note note=noteEditPart.getModel2();
				SetPropertyCommand command=new SetPropertyCommand(note, Note.PropertyId.TEXT, text, Messages.NoteEditPart_0);
				command.add(new UpdateArg(note,Note.PropertyId.CONSTRAINT,noteEditPart.getFigure().getBounds()));
				return command;
			}

            // Live preview while typing: the figure's text is changed directly, without a command,
            // and its layout constraint is adjusted so the note can grow to fit.
            protected void showCurrentEditValue(DirectEditRequest request) {
    			String value=(String) request.getCellEditor().getValue();
            	NoteEditPart noteEditPart=(NoteEditPart) getHost();
    			NoteFigure noteFigure=noteEditPart.getFigure2();
    			noteFigure.setText(value);
    			Rectangle bounds=noteEditPart.getModel2().getConstraint();
    			int figureWidth=noteFigure.getBounds().width;
    			Dimension preferredSize = noteFigure.getPreferredSize(figureWidth, -1);
    			// A negative stored width is replaced by the figure's actual width, so the
    			// preferred size above was measured against a real width.
    			if (bounds.width<0) {
    				bounds.width=figureWidth;
    			}
    			// If the stored height is too small for the wrapped text, the height becomes -1
    			// and the constraint is reapplied. For example, with a stored height of 40 and a
    			// preferred height of 60, the layout receives height -1.
    			if (bounds.height<preferredSize.height) {
    				bounds.height=-1;
    				noteFigure.getParent().setConstraint(noteFigure, bounds);
    			}
    			// Runs the pending layout and repaint at once, so each keystroke shows up in the
    			// figure immediately.
    			noteFigure.getUpdateManager().performUpdate();
            }
		});
		installEditPolicy(EditPolicy.COMPONENT_ROLE, new NoteComponentEditPolicy());
		installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new NoteGraphicalEditPolicy(fResourceManager));
		// Child policies and moves are not supported. A create request on the note is answered by
		// a command that only starts direct editing of the note text.
		installEditPolicy(EditPolicy.LAYOUT_ROLE, new LayoutEditPolicy() {

			protected EditPolicy createChildEditPolicy(EditPart child) {
				return null;
			}

			protected Command getCreateCommand(CreateRequest request) {
				return new Command() {
					public void execute() {
						NoteEditPart.this.performRequest(new DirectEditRequest());
					}
				};
			}

			protected Command getMoveChildrenCommand(Request request) {
				return null;
			}
		});
	}

	public void performRequest(Request req) {
		// Direct edit opens an editor seeded with the figure's current text. Every other request
		// type goes to the superclass.
		if (req.getType() == RequestConstants.REQ_DIRECT_EDIT) {
			new AbstractDirectEditManager(this) {
				protected String getText() {
					return ((NoteEditPart)getEditPart()).getFigure2().getText();
				}
			}.show();
		} else {
			super.performRequest(req);
		}
	}

	public void refresh(Observable o,final Object arg) {
		// Note ids are checked first. A FlowVisNode id is handled only when no Note id was found.
		// Ids with no matching case do nothing, and arguments with neither kind go to the
		// superclass.
		Note.PropertyId id = getArg(Note.PropertyId.class, arg);
		FlowVisNode.PropertyId id2 = getArg(FlowVisNode.PropertyId.class, arg);
		if (id!=null) {
			switch (id) {
			case CONSTRAINT:
				refreshConstraint();
				break;
			case TEXT:
				refreshText();
				break;
			case OPAQUE:
				refreshOpaque();
				break;				
			case BACKGROUND_COLOR:
				refreshBackground();
				break;				
			case BORDER:
				refreshBorder();
				break;				
			case BORDER_COLOR:
				refreshForeground();
				break;				
			case FONT:
				refreshFont();
				break;				
			case FONT_COLOR:
				refreshFontColor();
				break;				
			}
		} else if (id2!=null) {
			switch (id2) {
			case INCOMING:
				refreshTargetConnections();
				break;
			case OUTGOING:
				refreshSourceConnections();
				break;
			}
		} else {
			super.refresh(o, arg);
		}
	}

	/**
	 * Pushes every model property to the figure, so a new part starts with the same state that the
	 * individual refresh calls maintain later.
	 */
	protected void registerVisuals() {
		super.registerVisuals();
		refreshText();
		refreshConstraint();
		refreshBackground();
		refreshBorder();
		refreshForeground();
		refreshFont();
		refreshFontColor();
		refreshOpaque();
	}

	private void refreshBackground() {
		NoteFigure noteFigure=getFigure2();
		int[] rgb = getModel2().getBackgroundColor();
		// The int array from the model becomes a color through the shared resource manager.
		noteFigure.setBackgroundColor(createColor(fResourceManager, rgb));
	}


	/**
	 * The border color is applied as the figure's foreground color.
	 */
	private void refreshForeground() {
		NoteFigure noteFigure=getFigure2();
		int[] rgb=getModel2().getBorderColor();
		noteFigure.setForegroundColor(createColor(fResourceManager, rgb));
	}


	private void refreshFontColor() {
		NoteFigure noteFigure=getFigure2();
		int[] rgb = getModel2().getFontColor();
		noteFigure.setFontColor(createColor(fResourceManager, rgb));
	}


	public void refreshFont() {
		getFigure2().setFont(getModel2().getFont().getFont(fResourceManager));
	}

	public void refreshBorder() {
		getFigure2().setOpaqueBorder(getModel2().isOpaqueBorder());
	}

	public void refreshOpaque() {
		getFigure2().setOpaque(getModel2().isOpaque());
	}


	protected void refreshConstraint() {
		NoteFigure noteFigure = getFigure2();
		noteFigure.getParent().setConstraint(noteFigure, getModel2().getConstraint());
	}

	protected void refreshText() {
		getFigure2().setText(getModel2().getText());
	}

	/**
	 * The note's outgoing model links become source connections and its incoming links become
	 * target connections.
	 */
	protected List getModelSourceConnections() {
		return ((Note)getModel2()).getOutgoing();
	}


	protected List getModelTargetConnections() {
		return ((Note)getModel2()).getIncoming();
	}

	private ConnectionAnchor anchor;

	/**
	 * The anchor is created once and returned by all four anchor methods. Its box is a copy of the
	 * figure box inset by 2 pixels per side, so a 100x50 figure gives a 96x46 box, and the
	 * figure's own bounds stay untouched.
	 */
	private ConnectionAnchor getAnchor() {
		if (anchor==null) {
			anchor = new ChopboxAnchor(getFigure()) {
				protected Rectangle getBox() {
					// shrink the anchor box by 2 pixels on each side
					return super.getBox().getCopy().shrink(2, 2);
				}
			};
		}
		return anchor;
	}

	public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
		return getAnchor();
	}

	public ConnectionAnchor getSourceConnectionAnchor(Request request) {
		return getAnchor();
	}


	public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
		return getAnchor();
	}


	public ConnectionAnchor getTargetConnectionAnchor(Request request) {
		return getAnchor();
	}

	/**
	 * Created lazily. The name is built at each event from a type label and the figure's text at
	 * that moment, so edits to the text are reflected.
	 */
	protected AccessibleEditPart getAccessibleEditPart() {
	    if (fAccessibleEditPart==null) {
	        fAccessibleEditPart = new AccessibleGraphicalEditPart() {
	            public void getName(AccessibleEvent e) {
	                String editPartType=Messages.NoteEditPart_2;
	                e.result = NLS.bind(Messages.NoteEditPart_1, editPartType, getFigure2().getText());
	            }
	        };
	    }
		return fAccessibleEditPart;
	}
}
