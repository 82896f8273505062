package com.ibm.rdm.ui.richtext.ex.model;

import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;

import org.eclipse.emf.common.util.URI;

/**
 * As for all EditModels there should only be one of these per Eclipse instance, however it shouldn't know
 * anything about the binding for which it used for obvious reasons.
 */
public class RichTextModelManager extends ModelManager {

    /**
     * The single shared manager. The constructor is private, so every rich text edit model comes
     * through this instance.
     */
    public final static RichTextModelManager INSTANCE = new RichTextModelManager();
    
    private RichTextModelManager(){
    }
    
    /**
     * Called by the base manager when no model exists yet for the URI.
     */
    protected EditModel createEditModel(URI uri) {
		return new RichTextEditModel(uri);
	}
}
