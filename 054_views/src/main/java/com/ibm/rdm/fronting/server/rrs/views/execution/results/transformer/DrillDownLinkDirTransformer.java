/*
 * Moves the "L1_subjObj1" binding of each solution to a "linkDir" variable after passing it
 * through transformBinding(true, ...). Solutions without that variable are left unchanged.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;

import java.util.List;

public class DrillDownLinkDirTransformer extends LinkDirTransformer {

    private static final String SUBJECT_OBJECT_VAR = "L1_subjObj1";
    private static final String LINK_DIR_VAR = "linkDir";

    private DrillDownLinkDirTransformer() {

    }

    public static DrillDownLinkDirTransformer create() {
        return new DrillDownLinkDirTransformer(); 
    }

    public void transform(List<ViewQuerySolution> solutions) {
        for (ViewQuerySolution solution : solutions) {
            transformSolution(solution);
        }
    }
    
    private void transformSolution(ViewQuerySolution solution) {
        transformSolutionForLinkDirVar(solution);
    }

    private void transformSolutionForLinkDirVar(ViewQuerySolution solution) {
        Binding dirBinding = (Binding) solution.get(SUBJECT_OBJECT_VAR);
        if (dirBinding != null) {
            // The old variable is removed, so the value appears only under "linkDir".
            solution.removeValue(SUBJECT_OBJECT_VAR);
            dirBinding = transformBinding(true, dirBinding);
            // The binding's own name is set to the key it is stored under.
            dirBinding.setName(LINK_DIR_VAR);
            solution.setValue(LINK_DIR_VAR, dirBinding);
        }
    }

}
