/*
 * Process advisor that reports a problem for each component whose owner is a contributor when a
 * stream's component list is modified. run accepts only IModifyStreamOperationData of operation
 * type 4 that carries a component change. It collects the component handles of operations of kind
 * 1 and fetches the full components in batches. validateAndAdvise asks the SCM query service for
 * the owners of those components, pairs owners with components by position, and calls complain for
 * each contributor-owned one. complain places a rich AML description from toAml and a plain-text
 * one into a problem info on the collector, using the severity 4 passed from run.
 */
package com.ibm.team.scm.service.internal.process.advisors;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.process.AdvisorDataMarshaller;
import com.ibm.team.scm.common.internal.process.AdvisorDetailConstants;
import com.ibm.team.scm.common.internal.process.UnifiedProcessDescriptionUtil;
import com.ibm.team.scm.common.process.IModifyStreamOperationData;
import com.ibm.team.scm.common.process.IStreamComponentChanges;
import com.ibm.team.scm.service.internal.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StreamAddUserOwnedComponentAdvisor extends AbstractService
        implements IOperationAdvisor {

    public void run(AdvisableOperation operation,
            IProcessConfigurationElement advisorConfiguration,
            IAdvisorInfoCollector collector, IProgressMonitor monitor)
            throws TeamRepositoryException {
        
        // Each early return below leaves the collector untouched, so the operation gets no advice.
        Object operationData = operation.getOperationData();

        if (!(operationData instanceof IModifyStreamOperationData)) {
            return;
        }

        IModifyStreamOperationData opData = (IModifyStreamOperationData) operationData;

        // Only operation type 4 is examined; every other type passes without checks.
        if (!opData.isOperationType(4)) {
            return;
        }

        // The change is looked up by that exact key, and the cast assumes whatever is stored there
        // is an IStreamComponentChanges.
        IStreamComponentChanges componentChanges = (IStreamComponentChanges) opData
                .getChange("com.team.ibm.scm.components"); //$NON-NLS-1$

        if (componentChanges == null) {
            return;
        }

        // A HashSet, so a component named by several kind-1 operations is fetched and checked only
        // once.
        Collection<IComponentHandle> compCollection =
                new HashSet<IComponentHandle>();
        
        // collect the components being added to the stream
        for (IComponentOpDescriptor deltaReport : componentChanges
                .getComponentOperations()) {
            // Operations of any kind other than 1 are ignored.
            if (deltaReport.getKind() == 1) {
                IComponentHandle comp = deltaReport.getComponent();
                compCollection.add(comp);
            }
        }

        if (compCollection.isEmpty()) {
            return;
        }
        
        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
         
        // The set is turned into an array because the fetch slices it by index.
        List<IComponent> compList = getComponents(compCollection.toArray(new IComponentHandle[compCollection.size()]), itemService);
            
        // The target workspace becomes the stream used in each problem's component link.
        validateAndAdvise(collector, opData.getTargetWorkspace(), compList, 4);
        
    }

    /**
     * Fetches COMPLETE items in slices of at most 2048 handles. With 5000 handles, ceil(5000/2048)
     * is 3, which gives the slices [0,2048), [2048,4096) and [4096,5000). Items that are not
     * IComponent, including nulls, are dropped, so the result can be shorter than the input and
     * keeps the order the fetches return.
     */
    private List<IComponent> getComponents(IComponentHandle[] compHandles, IRepositoryItemService itemService) throws TeamRepositoryException
    {
        List<IComponent> allFetchedComponents = new ArrayList<IComponent>(compHandles.length);
        
        // fetch in chunks of 2048 handles
        int numFetchIterations = (int)Math.ceil(((double) compHandles.length)/2048);
        
        for(int i = 0; i < numFetchIterations; i++)
        {
            int startIndex = 2048 * i;
            // Math.min clips the last slice to the array length, and the end index of copyOfRange
            // is exclusive.
            int endIndex = Math.min(2048 * (i+1), compHandles.length);
            IItem[] fetchItems = itemService.fetchItems(Arrays.copyOfRange(compHandles, startIndex, endIndex), IRepositoryItemService.COMPLETE);
            for(IItem item : fetchItems) { if (item instanceof IComponent) allFetchedComponents.add((IComponent)item); }
        }
        
        return allFetchedComponents;
    }
    
    /**
     * Flags components whose owner is a ContributorHandle. findComponentOwners receives the
     * fetched components as handles and null as its second argument, and owners are matched to
     * components purely by position.
     */
    private void validateAndAdvise(IAdvisorInfoCollector collector,
            IWorkspaceHandle stream, List<IComponent> compList, int severity)
            throws TeamRepositoryException
    {

    	// A HashSet keeps each flagged component once, but its iteration order is unspecified, so
    	// problems are reported in no fixed order.
    	Collection<IComponent> errorComps = new HashSet<IComponent>();
    	
    	IScmQueryService scmQueryService = getService(IScmQueryService.class);
        IAuditableHandle[] owners = scmQueryService.findComponentOwners(compList.toArray(new IComponentHandle[compList.size()]), null);
        
        // owners are returned in the same order as the components
        Iterator compIter = compList.iterator();
        for (IAuditableHandle owner : owners)
        {
            IComponent temp = null;
            // If there are more owners than components, the extra owners meet a null component and
            // are skipped. If there are fewer, the remaining components are never checked.
            if (compIter.hasNext())
            {
                temp = (IComponent) compIter.next();
            }
            // Owners of any other handle type are accepted without a problem.
            if (owner instanceof ContributorHandle && temp != null)
            {
                errorComps.add(temp);
            }
        }
    	
        if (!errorComps.isEmpty())
        {
            for (IComponent comp : errorComps)
            {
                // The same PLAINTEXT_PROBLEM_DESCRIPTION pattern is used twice. NLS.bind puts the
                // component name into the flat text, and toAml binds the pattern into XML with the
                // name and a component link as arguments.
                complain(collector, Messages
                        .getString("StreamAddUserOwnedComponentAdvisor.PROBLEM_SUMMARY"), //$NON-NLS-1$
                        NLS.bind(
                                Messages
                                        .getString("StreamAddUserOwnedComponentAdvisor.PLAINTEXT_PROBLEM_DESCRIPTION"), //$NON-NLS-1$
                                comp.getName()), toAml(comp.getName(), stream,
                                comp, Messages
                                        .getString("StreamAddUserOwnedComponentAdvisor.PLAINTEXT_PROBLEM_DESCRIPTION")), //$NON-NLS-1$
                        severity);
            }
        }
    }
    
    /**
     * Builds an XML description with one paragraph. xmlBind fills msg with a monospace element
     * holding newCompName and a link to the component in the given stream, made with the
     * repository root's item id. An empty root element is then appended to the document element,
     * and the whole document is serialized to the returned string.
     */
    private String toAml(String newCompName, IWorkspaceHandle stream, IComponent component, String msg) throws TeamRepositoryException
    {
        Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
        
        Element desc = AdvisorDetailConstants.makeDescAndAppend(doc);
        Element para = AdvisorDetailConstants.makeParaAndAppend(doc, desc);
        Element compEl = AdvisorDetailConstants.makeComponentLink(doc,
                component.getName(), getService(IRepositoryItemService.class)
                        .getRepositoryRoot().getItemId(), component, component
                        .getName(), stream);
        
        UnifiedProcessDescriptionUtil
                .xmlBind(doc, para, msg, new Object[] {
                AdvisorDetailConstants.makeMono(doc, newCompName),
                        compEl });
        Element future = doc.createElement("root"); //$NON-NLS-1$
        
        doc.getDocumentElement().appendChild(future);
        
        String aml = UnifiedProcessDescriptionUtil.serializeDoc(doc);
        
        return aml;
    }

    /**
     * Wraps the AML string in AdvisorData with a null second value, marshalls it into a fresh XML
     * document and serializes that as the problem's data. A MarshallerException is rethrown as
     * TeamRepositoryException before any info is created, so nothing is added to the collector on
     * that path.
     */
    private void complain(IAdvisorInfoCollector collector, String title,
            String flatText, String aml, int severity)
            throws TeamRepositoryException
    {
        String serialized;
        try {
            Document doc = UnifiedProcessDescriptionUtil.createXmlDoc();
            
            AdvisorDataMarshaller.marshallInto(new AdvisorDataMarshaller.AdvisorData(aml,
                    null), doc, null, null);
            serialized = UnifiedProcessDescriptionUtil.serializeDoc(doc);
        } catch (AdvisorDataMarshaller.MarshallerException me) {
            throw new TeamRepositoryException(me);
        }

        // The problem carries the summary title, the plain text and this advisor's fixed
        // identifier; severity and data are set on it before it is added.
        IAdvisorInfo info = collector
                .createProblemInfo(
                        title,
                        flatText,
                        "com.ibm.team.scm.service.StreamAddUserOwnedComponentAdvisor"); //$NON-NLS-1$
        
        info.setSeverity(severity);
        info.setData(serialized);
        
        collector.addInfo(info);
        
    }
    
}
