/*
 * Turns dropped data into a set of LinkData and routes it to edit parts through a DropURIsRequest.
 * The request is built from getObjectsBeingDropped, its location is refreshed before each target
 * lookup, and the target is the edit part under the pointer whose command for that request can
 * execute. Data from the local selection transfer is read directly as LinkData; other transfers
 * are converted by reflectively calling their nativeToJava, then parsed as a string, a file list
 * or URI/text pairs.
 */
package com.ibm.rdm.ba.ui.diagram.dnd;

import com.ibm.rdm.ba.Trace;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.diagram.requests.DropURIsRequest;
import com.ibm.rdm.ba.ui.util.ResourceUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.draw2d.Cursors;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * A drop target listener that can move/create links
 */
public class URILinksDropTargetListener extends AbstractTransferDropTargetListener {

	static final String FAILURE_TRANSFER_CLASS = "Failure occurred getting Transfer instance.";
	static final String FAILURE_NATIVETOJAVA_CALL = "Failure occurred invoking nativeToJava method.";
	
	/**
	 * Delimiter separating multiple uri(s) in the transfer data.
	 */
	public static final String DELIM = "|";

	
	/**
	 * Creates a new instance given a viewer and a transfer
	 * @param viewer
	 * @param xfer
	 */
	public URILinksDropTargetListener(EditPartViewer viewer, Transfer xfer) {
		super(viewer, xfer);
	}

	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#createTargetRequest()
	 */
	protected Request createTargetRequest() {
		// The set may be null when nothing usable was dropped or conversion failed.
		return new DropURIsRequest(getObjectsBeingDropped());
	}

	protected final DropURIsRequest getDropURIsRequest() {
		return (DropURIsRequest) getTargetRequest();
	}

	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#handleDrop()
	 */
	protected void handleDrop() {
		// Shows a wait cursor while the drop command runs, then restores the viewer's default
		// cursor.
		getViewer().setCursor(Cursors.WAIT);
		super.handleDrop();
		getViewer().setCursor(null);
	}

	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#updateTargetRequest()
	 */
	protected void updateTargetRequest() {
		DropURIsRequest request = getDropURIsRequest();
		request.setLocation(getDropLocation());
	}

	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#isEnabled(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public boolean isEnabled(DropTargetEvent event) {
		// Dropping is enabled only when some edit part under the pointer accepts the request with
		// an executable command.
		if (super.isEnabled(event)) {
			return calculateTargetEditPart() != null;
		}
		return false;
	}

	/**
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#updateTargetEditPart()
	 */
	protected void updateTargetEditPart() {
		setTargetEditPart(calculateTargetEditPart());
	}

	private EditPart calculateTargetEditPart() {
		// The location must be current before searching, because the conditional asks each part
		// for a command built from this request.
		updateTargetRequest();
		EditPart ep = getViewer().findObjectAtExcluding(getDropLocation(),
			getExclusionSet(), new EditPartViewer.Conditional() {
			/**
			 * @see org.eclipse.gef.EditPartViewer.Conditional#evaluate(org.eclipse.gef.EditPart)
			 */
			public boolean evaluate(EditPart editpart) {
				Command command = editpart.getCommand(getTargetRequest());
				if (command != null && command.canExecute())
					return true;
				return false;
			}
		});
		// The returned part is checked again so only a part whose command can execute is ever
		// returned.
		if (ep != null) {
			Command command = ep.getCommand(getTargetRequest());
			return command != null && command.canExecute() ? ep : null;
		}
		return ep;
	}
	
	protected Object getJavaTransferData(TransferData dataType) {
		Transfer transfer = getTransfer();
		try {
			// getDeclaredMethod searches only the transfer's own class, not its superclasses;
			// setAccessible allows calling a non-public nativeToJava. Every reflection failure
			// becomes a RuntimeException with a fixed message and without the cause.
			Method instanceMethod = transfer.getClass().getDeclaredMethod("nativeToJava", new Class[] {TransferData.class});
			instanceMethod.setAccessible(true);
			return instanceMethod.invoke(transfer, new Object[] {dataType});
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(FAILURE_NATIVETOJAVA_CALL);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(FAILURE_NATIVETOJAVA_CALL);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(FAILURE_NATIVETOJAVA_CALL);
		}
	}
	
	public static Transfer getTransferInstance (String transferClassName) {
		try {
			// Loads the named class and calls its static no-argument getInstance, wrapping any
			// failure in a RuntimeException.
			Class clazz = Class.forName(transferClassName);
			Method instanceMethod = clazz.getDeclaredMethod("getInstance", new Class[] {});
			instanceMethod.setAccessible(true);
			return ((Transfer)instanceMethod.invoke(null, new Object[] {}));
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(FAILURE_TRANSFER_CLASS);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(FAILURE_TRANSFER_CLASS);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(FAILURE_TRANSFER_CLASS);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(FAILURE_TRANSFER_CLASS);
		}
	}

	protected Set<LinkData> getObjectsBeingDropped() {
		TransferData data[] = getCurrentEvent().dataTypes;
		Set<LinkData> links = new LinkedHashSet<LinkData>();
		// Each supported data type is converted; links from several types merge into one set in
		// insertion order.
		for (int i = 0; i < data.length; i++) {
			if (getTransfer().isSupportedType(data[i])) {
				try { 
					
					// Identity check: the local selection is read straight from the shared
					// transfer, keeping only LinkData elements.
					if (getTransfer() == LocalSelectionTransfer.getTransfer()) {
						ISelection selection = LocalSelectionTransfer.getTransfer().getSelection();
						if (selection instanceof StructuredSelection) {
							for (Object selected : ((StructuredSelection) selection).toList()) {
								if (selected instanceof LinkData) {
									links.add((LinkData)selected);
								}
							}
						}
					} else {
						Object javaData = getJavaTransferData(data[i]);
						if (javaData instanceof String) {
							String uriString = (String) javaData;
							int idx = uriString.indexOf('\n');
							
							String[] uris;
							// For example "u1\nu2" yields only u1, while "u1|u2" without a newline
							// splits into u1 and u2.
							if (idx != -1) {
								// only the first line holds the link; the rest of the transfer data is ignored
								uris = new String[] {uriString.substring(0, idx)};
							} else {
								uris = parseTransferData(uriString);
							}
							for (String uri : uris) {
								// Uses the resource name as text when one is found, otherwise the
								// URI's last segment.
								String name = ResourceUtil.getResourceName(uri);
								LinkData linkData = null;
								if (name != null) {
									linkData = new LinkData(URI.createURI(uri, true), name);
								}else {
									linkData = new LinkData(URI.createURI(uri, true));
								}
								addLink(links, linkData);
							}
						}
						else if (javaData instanceof String[]) {
							if (getTransfer() instanceof FileTransfer) {
								String[] fileStrings = (String[]) javaData;
								// File paths become file URIs with their last segment as text.
								for ( int j = 0; j < fileStrings.length; j += 1)
									links.add( new LinkData( URI.createFileURI( fileStrings[j])));
							} else {
								String[] uriStrings = (String[]) javaData;
								// Entries come in URI, text pairs; for ["u1","T","u2"] this gives
								// (u1,T) and (u2, last segment of u2), the odd last URI lacking a
								// text.
								for ( int j = 0; j < uriStrings.length; j += 2) {
									URI uri = URI.createURI(uriStrings[j], true);
									String alt = uri.lastSegment();
									if ( j+1 < uriStrings.length)
										alt = uriStrings[j+1];
									
									addLink( links, new LinkData( uri, alt));
								}
							}
						}
					}
				} catch (SWTException e) {
					// A conversion failure on any type discards all links gathered so far and
					// returns null.
					if (CommonUIPlugin.TRACE_CATCHING_ENABLED)
					   Trace.traceCatching(CommonUIPlugin.getPlugin(), getClass(), e.getMessage());
					return null;				
				} catch (IllegalArgumentException e) {
					if (CommonUIPlugin.TRACE_CATCHING_ENABLED)
					   Trace.traceCatching(CommonUIPlugin.getPlugin(), getClass(), e.getMessage());
					return null;
				}
			}
		}
		// An empty result is reported as null rather than an empty set.
		return links.size() > 0 ? links : null;
	}
	
	private void addLink(Set<LinkData> links, LinkData linkData) {
		// Equality is by URI and text, so the first of equal links is kept in its original
		// position.
		if (!links.contains(linkData))
			links.add(linkData);
	}
	
	/**
	 * Parses the uri transfer data and returns an array of Strings which is representation of the uri(s) dragged.
	 * 
	 * @param transferData uri transfer data
	 * @return String[] where each element is a uri reference
	 */
	public static String[] parseTransferData(String transferData) {
		List<String> result = new ArrayList<String>();
				
		// StringTokenizer skips empty tokens: "a||b|" gives ["a", "b"], and an empty string gives
		// an empty array.
		StringTokenizer stringTokenizer = new StringTokenizer(transferData, DELIM); 
		while (stringTokenizer.hasMoreTokens()) {
			String uri = stringTokenizer.nextToken();
			result.add(uri);
		}
		return result.toArray(new String[0]);
	}

}
