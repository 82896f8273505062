/*
 * Locates the single commenting implementation through the Eclipse adapter manager and returns it
 * from getInstance. The first call loads an adapter registered under this class's name and caches
 * it. If none is registered, an anonymous default is cached instead, which reports zero comments
 * and refuses to add any, so callers always get a usable object.
 */
package com.ibm.rdm.commenting.base.facade;

import com.ibm.rdm.ui.gef.contexts.ControlContext;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;

public abstract class CommentingFacade {

	private static CommentingFacade INSTANCE = null;

	private static CommentingFacade DEFAULT = new CommentingFacade(){

		public int getCommentCount(Shell shell, URL resourceUrl, String locId) {
			return 0;
		}

		public boolean addComment(IWorkbenchPart editorPart, String editableId){
			return false;
		}

	};

	public static CommentingFacade getInstance(){

		if (INSTANCE == null){

			// Asks for an adapter by class name for a plain Object, which can load and activate
			// whichever plug-in contributes one.
			INSTANCE = (CommentingFacade) Platform.getAdapterManager().loadAdapter(new Object(), CommentingFacade.class.getName());

			if (INSTANCE == null){
				// The fallback is cached too, so later calls do not repeat the lookup.
				INSTANCE = DEFAULT;
			}

		}

		return INSTANCE;
	}

	/**
	 * Subclasses may override this to supply adapters for a control context; the base version
	 * offers none.
	 */
	public Object getAdapter(Class adapter, ControlContext commSection) {
		return null;
	}


	public abstract int getCommentCount(Shell shell, URL resource, String id);

	public abstract boolean addComment(IWorkbenchPart editorPart, String editableId);

}
