/*
 * Singleton model manager whose createEditModel builds a RequirementEditModel for each URI; the
 * private constructor leaves INSTANCE as the only instance.
 */
package com.ibm.rdm.requirement.ui.editmodel;

import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;

import org.eclipse.emf.common.util.URI;

public class RequirementModelManager extends ModelManager {
	public static final RequirementModelManager INSTANCE = new RequirementModelManager();
	
	private RequirementModelManager(){
		//NOP
	}
	
    protected EditModel createEditModel(URI uri) {
        return new RequirementEditModel(uri);
    }
}
