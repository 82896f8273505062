/*
 * Creates edit models that share one OperationHistoryCommandStack and one resource set, both
 * handed in by the editor. Each BAEditModel binds the shared stack to itself on construction and
 * may load its resource from string data carried by the editor input. Once a URL redirector is
 * set, the model's resource set is built around that redirector. Read-only and revision state are
 * worked out from the model's URI.
 */
package com.ibm.rdm.ba.ui.diagram.editors;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.core.util.IMimeTypeProvider;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.repository.client.utils.BaseResourceUtil;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.gef.editmodel.DomainListener;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModelListener;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.utils.BaseDocumentUtil;
import com.ibm.rdm.ui.utils.BaseEditorUtil;
import com.ibm.rdm.ui.utils.PathEditorInput;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.ui.IEditorInput;

public class BAModelManager extends ModelManager {
	
	public class BAEditModel extends EditModel {
		
		private URLRedirector urlRedirector;

		public BAEditModel(URI uri) {
			super(uri);
			// Binds the shared stack to this model as soon as the model exists.
			commandStack.setEditModel(this);
		}
		public BAEditModel(IEditorInput editorInput) {
			this(EditorInputHelper.getURI(editorInput));
	        // Only an input that is both a PathEditorInput and a MIME type provider, and that
	        // carries String data, takes this path.
	        if(editorInput instanceof PathEditorInput && editorInput instanceof IMimeTypeProvider) {
	            PathEditorInput pathEditorInput = (PathEditorInput)editorInput;
	            if(pathEditorInput.getData() instanceof String) {
	                // string data carried by the editor input is loaded into the resource
	                URI uri = getURI();
	                ResourceSet rSet = getResourceSet();
	                Resource r = rSet.getResource(uri, false);
	                try {
	                    // An existing resource for the URI is unloaded and reloaded from the
	                    // string. A new resource is created and loaded only when none exists and
	                    // the MIME type maps to a known content type.
	                    if (r != null) {
	                        r.unload();
	                    } else {
	                        // The MIME type is mapped to a content type, and its id picks the kind
	                        // of resource to create. When there is no match, nothing is loaded.
	                        IContentType type = BaseDocumentUtil.getContentType(((IMimeTypeProvider)editorInput).getMimeType());
	                        if (type != null) {
	                            r = rSet.createResource(uri, type.getId());
	                        }
	                    }
	                    if (r != null) {
	                        // The string is encoded as UTF-8 bytes before loading, so the resource
	                        // reads it as UTF-8.
	                        ByteArrayInputStream inputStream = new ByteArrayInputStream(((String) (pathEditorInput).getData()).getBytes("UTF-8"));
	                        r.load(inputStream, null);
	                    }
	                }
	                catch(IOException ex) {
	                    // A load failure is only logged, and the model is still constructed.
	                    RDMPlatform.log("com.ibm.rdm.ba.ui", ex);	                    
	                }
	            }

	        }
		}
		
		protected ResourceSet createResourceSet() {
			// Without a redirector the manager's shared set is used; with one, each call makes a
			// new CommonResourceSetImpl around the redirector.
			return urlRedirector == null ? resourceSet : new CommonResourceSetImpl(urlRedirector);
		}
		public CommandStack createCommandStack() {
			// Returns the shared stack instead of making a new one, so every model of one manager
			// runs on the same stack.
			return commandStack;
		}

		@Override
		public void removeDomainListener(DomainListener listener) {
			// Null listeners are ignored rather than passed to the superclass.
			if(listener != null)
				super.removeDomainListener(listener);
		}
		
		@Override
		public void removePropertyListener(EditModelListener listener) {
			if(listener != null)
				super.removePropertyListener(listener);
		}
		
		protected boolean calculateIsReadOnly(URI uri) {
			return BaseEditorUtil.calculateIsReadOnly(uri);
		}
		
		@Override
		protected void notifyEditBegin() {
			super.notifyEditBegin();
		}
		@Override
		protected void notifyEditComplete() {
			super.notifyEditComplete();
		}
		@Override
		protected void notifyEditEnd() {
			super.notifyEditEnd();
		}		

        public void setURLRedirector(URLRedirector urlRedirector) {
            this.urlRedirector = urlRedirector;
        }
		protected boolean calculateIsRevision(URI uri) {
			  // A null URI counts as not a revision; otherwise the URI's string form decides.
			  if(uri == null)
	                return false;
	         return BaseResourceUtil.isRevision(uri.toString());
		}
	}
	

    /**
     * Both arguments are kept and shared by every model this manager creates.
     */
    public BAModelManager(OperationHistoryCommandStack commandStack, ResourceSet resourceSet) {
		this.commandStack = commandStack;
		this.resourceSet = resourceSet;
	}

	/** Shared command stack */
	private final OperationHistoryCommandStack commandStack;

	private final ResourceSet resourceSet;

	protected EditModel createEditModel(URI uri) {
		return new BAEditModel(uri);
	}

	protected EditModel createEditModel(IEditorInput input) {
		return new BAEditModel(input);
	}

}
