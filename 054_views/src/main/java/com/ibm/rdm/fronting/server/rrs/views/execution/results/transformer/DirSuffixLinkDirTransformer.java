/*
 * Rewrites link-direction values in each query solution in place. First, every variable ending in
 * the direction suffix, along with its numbered copies "_1", "_2" and so on, has its binding
 * replaced by transformBinding(false, ...). Then, for each multi-valued field in the GenContext
 * that ends in "#out>" or "#in>" plus that suffix, it adds a literal OUT or IN binding for each
 * instance of the link in the row. Instances are built only through create.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DirSuffixLinkDirTransformer extends LinkDirTransformer {

    /**
     * The suffix is ".<" + RRMViews.dir + ">". The two constants below prefix it with the "#out>"
     * or "#in>" end of the link property.
     */
    private static final String DIR_SUFFIX = new StringBuilder(".<").append(RRMViews.dir).append(">").toString(); 
    private static final String OUT_DIR_SUFFIX = new StringBuilder("#out>").append(DIR_SUFFIX).toString(); 
    private static final String IN_DIR_SUFFIX = new StringBuilder("#in>").append(DIR_SUFFIX).toString(); 

    private GenContext genContext;

    private DirSuffixLinkDirTransformer(GenContext genContext) {
        this.genContext = genContext;
    }

    public static DirSuffixLinkDirTransformer create(GenContext genContext) {
        return new DirSuffixLinkDirTransformer(genContext);
    }

    public void transform(List<ViewQuerySolution> solutions) {
        for (ViewQuerySolution solution : solutions) {
            transformSolutionForDirSuffix(solution);
        }
    }

    private void transformSolutionForDirSuffix(ViewQuerySolution solution) {

        // All matching names are collected before any value is replaced.
        List<String> dirSuffixBindingVarNames = getDirSuffixBindingNames(solution);
        
        for (String dirSuffixBindingVarName : dirSuffixBindingVarNames) {
            transformSolutionForDirSuffix(solution, dirSuffixBindingVarName);	
        }
        
        // The extra direction bindings are computed after the replacements and stored under their
        // own names.
        List<Binding> extraBindings = determineExtraDirBindings(solution);
        for (Binding extraBinding : extraBindings) {
            solution.setValue(extraBinding.getName(), extraBinding);
        }
    }

    private List<String> getDirSuffixBindingNames(ViewQuerySolution solution) {
        List<String> dirSuffixNames = new ArrayList<String>();
        Set<String> vars = solution.getVarNames();
        for (String var : vars) {
            // Numbered copies such as "X_1" do not end in the suffix themselves, so they are
            // reached only through their base name.
            if (var.endsWith(DIR_SUFFIX)) {
                int i = 0;
                String nameWithSuffix;
                // Probes var, var_1, var_2 and so on, stopping at the first one that is missing.
                // For example, if "X" and "X_1" are present but "X_2" is not, it adds two names.
                // If the base value is null, no copies are added.
                while (true) {
                    nameWithSuffix = var;
                    if (i > 0) {
                        nameWithSuffix = nameWithSuffix + "_" + i;
                    }
                    if (solution.get(nameWithSuffix) != null) {
                        dirSuffixNames.add(nameWithSuffix);
                        i++;
                    } else {
                        break;
                    }
                }
            }
        }
        return dirSuffixNames;
    }

    private void transformSolutionForDirSuffix(ViewQuerySolution solution, String dirSuffixBindingName) {

        Binding dirBinding = (Binding) solution.get(dirSuffixBindingName);
        // A name whose value is absent is left as it is.
        if (dirBinding != null) {

            solution.setValue(dirSuffixBindingName, transformBinding(false, dirBinding));

        }
    }
    
    private List<Binding> determineExtraDirBindings(ViewQuerySolution solution) {
        List<Binding> bindingsToAdd = new ArrayList<Binding>();
        
        // For columns that are back links that the client asked for explicitly
        // in the view definition and are the result of expressions like
        // L1.<flow.a.b>--back links are outgoing (out)-- add a "dir" value
        // for each instance of this link in the row.  See ViewQuerySolution 
        // and GenContext for the way different multivalued items are represented
        List<String> mvs = genContext.getMultiValueToFetch();
        for (String field : mvs) {
            if (field.endsWith(OUT_DIR_SUFFIX)) {
                addDirBindings(bindingsToAdd, solution, field, OUT);
            } else if (field.endsWith(IN_DIR_SUFFIX)) {
                addDirBindings(bindingsToAdd, solution, field, IN);
            }
        }
        return bindingsToAdd;
    }
    
    /**
     * Cuts dirField at its last ".<" to get the link column. For example, "L1.<a#out>" followed by
     * the suffix becomes "L1.<a#out>". It then adds one direction binding for each link instance
     * present: if "L1.<a#out>" and "L1.<a#out>_1" exist, it adds bindings named dirField and
     * dirField_1, both holding the given value.
     */
    private void addDirBindings(List<Binding> bindings, ViewQuerySolution solution, String dirField, Literal value) {
        int idx = dirField.lastIndexOf(".<");
        String linkField = dirField.substring(0, idx);
        int i = 0;
        String linkTargetName;
        while (true) {
            linkTargetName = linkField;
            if (i > 0) {
                linkTargetName = linkTargetName + "_" + i;
            }
            if (solution.get(linkTargetName) != null) {
                addDirBinding(bindings, dirField, i, value);
                i++;
            } else {
                break;
            }
        }
    }
    
    private void addDirBinding(List<Binding> bindings, String type, int i, Literal value) {
        // The numbering follows the link instance. Index 0 has no "_n" suffix, matching the way
        // the columns themselves are named.
        String name = i == 0 ? type : (type + "_" + i);
        Binding dirBinding = new Binding();
        dirBinding.setBindingType(Binding.BINDING_TYPE.LITERAL);
        dirBinding.setName(name);
        dirBinding.setLiteral(value);
        bindings.add(dirBinding);
    }

}
