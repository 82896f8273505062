/*
 * Paste action that never enables itself but gives subclasses a paste counter and a way to rename
 * copied elements. updateCopiedElementNames finds the smallest prefix index at which no named copy
 * clashes with a name already in the context, then renames every named copy with that index.
 */
package com.ibm.rdm.ba.ui.diagram.actions;

import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.Messages;
import com.ibm.rdm.base.Element;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class PasteAction extends SelectionAction {
	
	private int pasteCount;
	/**
	 * Upper bound for the index search; if every index below 100 still clashes, 100 is returned
	 * and used as it is.
	 */
	private static int MAX_COPYED_OBJECT_PREFIX = 100;
	
	protected int getPasteCount() {
		return pasteCount;
	}
	
	protected void increasePasteCount() {
		++pasteCount;
	}
	
	public void resetPasteCount() {
		pasteCount = 0;
	}
	
	public PasteAction(IWorkbenchPart part){
	    super(part);
		setText(Messages.PasteActionText);
		setToolTipText(Messages.PasteAction_Tooltip_text);
		setImageDescriptor(CommonUIPlugin.getBundledImageDescriptor("icons/paste.gif")); //$NON-NLS-1$
	}

	protected boolean calculateEnabled() {
		return false;
	}
	
	public String getId() {
		return ActionFactory.PASTE.getId();
	}
	
	protected static void updateCopiedElementNames(Collection<EObject> context, Collection<EObject> copies) {
		// Index 0 means the original names are free, so the copies keep them.
		int prefix = getCopiedNamePrefixIndex(context, copies);
		if(prefix > 0) {
			for (EObject obj : copies) {
				if (obj instanceof Element) {
					String origName = ((Element)obj).getName();
					if (hasName(origName)) {
						String newName = getCopiedNewName(origName, prefix);
						((Element)obj).setName(newName);
					}
				}
			}
		}
	}
	
	/**
	 * Example: the context holds an element named "Task" and one copy is named "Task"; index 0
	 * yields "Task", which exists, so index 1 is tried with the PasteAction_preAppend format and
	 * returned if that name is not taken.
	 */
	private static int getCopiedNamePrefixIndex(Collection<EObject> context, Collection<EObject> copies) {
		Set<String> existingName = new HashSet<String>();
		for (EObject rootElement : context) {
			if (rootElement instanceof Element) {
				String name = ((Element)rootElement).getName();
				if (hasName(name)) {
					existingName.add(name);
				}
			}
		}
		// One index serves all copies: a clash by any single copy moves every copy to the next
		// index.
		for(int prefix = 0; prefix < MAX_COPYED_OBJECT_PREFIX; prefix++) {
			boolean needNextPrefix = false;
			for(Iterator<EObject> iterator = copies.iterator(); iterator.hasNext(); ) {
				EObject copy = iterator.next();
				if (copy instanceof Element) {
					String origName = ((Element)copy).getName();
					if (hasName(origName)) {
						String newName = getCopiedNewName(origName, prefix);
						if(existingName.contains(newName)) {
							needNextPrefix = true;
							break;
						}
					}
				}
			}
			if(!needNextPrefix) {
				return prefix;
			}
		}
		return MAX_COPYED_OBJECT_PREFIX;
	}
	
	private static boolean hasName(String name) {
		// Null or whitespace-only names are skipped both when existing names are collected and
		// when copies are renamed.
		if (name != null && name.trim().length() > 0) return true;
		return false;
	}
	
	private static String getCopiedNewName(String name, int i) {
		// Index 1 uses a message with no number, while higher indexes pass the number into
		// PasteAction_preAppendN.
		if(i == 0) return name;
		if(i == 1) return Messages.bind(Messages.PasteAction_preAppend, name);
		return Messages.bind(Messages.PasteAction_preAppendN, i, name);
	}
	
	public void dispose() {
		super.dispose();
		setWorkbenchPart(null);
		setSelectionProvider(null);
	}
}
