/*
 * Rebuilds the queryable URL mapping table for a chosen set of components within one repository
 * transaction. execute first checks that the mapping service exists and has mappings. It then
 * builds the component list from the optional "component" parameter. Finally it removes all
 * queryable mappings and reloads them for that list. The list is built before the transaction
 * starts because the runnable captures it.
 */
package com.ibm.team.repotools.commands.local.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.IURLMappingMediator;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repotools.commands.local.internal.nls.Messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.osgi.util.NLS;

public class RebuildJPITableCommand extends AbstractImportUserMappingCommand {

    @Override
    protected int execute() throws Exception {
        logNewLine();
        try {
            IJPIMappingService jpiMappingService = (IJPIMappingService) getService(IJPIMappingService.class);
            // A missing service or an empty mapping table means there is nothing to rebuild, so it
            // returns 0 without touching the table.
            if (jpiMappingService == null || !jpiMappingService.hasMappings()) {
                logInfo(Messages.getString("RebuildJPITableCommand_ServerNotRenamed")); //$NON-NLS-1$
                return 0;
            }

            final List<String> allComponents = getAllComponents();
            // Empty when the parameter names only unknown namespace URIs or no packages exist;
            // returning 2 avoids clearing the table with nothing to reload.
            if (allComponents.isEmpty()) {
                logInfo(Messages.getString("RebuildJPITableCommand_NoComponentsSelected")); //$NON-NLS-1$
                return 2;
            }

            IInternalTransactionService transactionService = (IInternalTransactionService) getService(IInternalTransactionService.class);
            Boolean result = transactionService.runInTransaction(false, new IRepositoryRunnable<Boolean>() {
                
                @Override
                public Boolean run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
                    
                    // Removal runs before loading on the same mediator, so the reload starts from
                    // an empty table. An exception from either step leaves runInTransaction and
                    // reaches the catch below.
                    logInfo(Messages.getString("RebuildJPITableCommand.RemovingAllMappings")); //$NON-NLS-1$
                    ((IURLMappingMediator) txMediator).removeAllQueryableMappings();

                    logInfo(Messages.getString("RebuildJPITableCommand.AddingMappings")); //$NON-NLS-1$
                    ((IURLMappingMediator) txMediator).loadInitialQueryableURLMappingsForComponents(allComponents);
                    return Boolean.TRUE;
                }
                
            });
            return (result.booleanValue()) ? 0 : 1;
        } catch (Exception e) {
            // Any exception, including one from the service lookups, is logged and mapped to exit
            // code 2.
            logError(Messages.getString("RebuildJPITableCommand_UnexpectedError"), e); //$NON-NLS-1$
            return 2;
        }
    }

    private List<String> getAllComponents() {
        final String COMPONENT_ARG= "component"; //$NON-NLS-1$
        final String COMPONENT_DELIM= ","; //$NON-NLS-1$

        Set<String> selectedComponents= null;
        String parameter= getParameter(COMPONENT_ARG);
        if (parameter != null) {
            parameter= parameter.trim();
            // A missing, blank or "*" parameter leaves selectedComponents null, which selects
            // every component.
            if (parameter.length() > 0 && !"*".equals(parameter)) { //$NON-NLS-1$
                // Splits on commas with any surrounding whitespace. For example, "a , b,,c" gives
                // "a", "b", "" and "c", and the empty entry is dropped below.
                String[] components= parameter.split("\\s*" + COMPONENT_DELIM + "\\s*"); //$NON-NLS-1$ //$NON-NLS-2$
                if (components.length > 0) {
                    selectedComponents= new HashSet<String>(components.length);
                    for (String component: components) {
                        if (component.length() > 0) {
                            selectedComponents.add(component);
                        }
                    }
                }
            }
        }

        IComponentService componentService= (IComponentService) getService(IComponentService.class);
        Collection<EPackage> ePackages= componentService.getComponentPackages();
        // Packages are sorted by dependency, and the returned nsURIs keep that order for loading.
        EPackage[] allEPackages= EMFPackageUtil.INSTANCE.asDependencySortedArray(
                ePackages.toArray(new EPackage[ePackages.size()]), true);
        List<String> packageStrings= new ArrayList<String>(allEPackages.length);
        for (EPackage ePackage: allEPackages) {
            String nsURI= ePackage.getNsURI();
            // Matching is exact against each package's nsURI, so selected names that match no
            // package are ignored without any message.
            if (selectedComponents == null || selectedComponents.contains(nsURI)) {
                packageStrings.add(nsURI);
            } else {
                logInfo(NLS.bind(Messages.getString("RebuildJPITableCommand_SkippingComponent"), nsURI)); //$NON-NLS-1$
            }
        }

        return packageStrings;
    }

}
