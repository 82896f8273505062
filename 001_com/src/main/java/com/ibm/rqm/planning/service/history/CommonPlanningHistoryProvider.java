/*
 * Computes history for planning items by comparing a predecessor state with a current state, and
 * appends the differences to caller-supplied lists: ChangeEntry values for field-level old/new
 * pairs and ChangeEvent values for additions and removals. calculateRiskHistory compares risk
 * data, meaning calculated system risk assessments, community and individual risk rankings, and
 * comments. calculateSectionHistory compares sections through a SectionHistoryComparator and can
 * compare rich text content as DOM trees. The transformer factory and whitespace stylesheet are
 * built in activate() and cleared in deactivate(), so DOM comparison only works while the
 * component is active.
 */
package com.ibm.rqm.planning.service.history;

import com.ibm.rqm.common.xml.transform.Results;
import com.ibm.rqm.common.xml.transform.Sources;
import com.ibm.rqm.common.xml.transform.Transformation;
import com.ibm.rqm.integration.common.history.dto.ChangeEntry;
import com.ibm.rqm.integration.common.history.dto.ChangeEvent;
import com.ibm.rqm.integration.common.history.dto.ChangeEventType;
import com.ibm.rqm.integration.service.history.AbstractHistoryProvider;
import com.ibm.rqm.integration.service.history.Differencer;
import com.ibm.rqm.integration.service.history.DomDifferencer;
import com.ibm.rqm.integration.service.history.HistoryUtils;
import com.ibm.rqm.planning.common.IArtifactAttribute;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.ISection;
import com.ibm.rqm.planning.common.ISectionEnabledItem;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.Messages;
import com.ibm.rqm.planning.service.utils.Sections;
import com.ibm.rqm.risk.common.ICommunityRisk;
import com.ibm.rqm.risk.common.IIndividualRisk;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskAssessment;
import com.ibm.rqm.risk.common.IRiskComment;
import com.ibm.rqm.risk.common.IRiskFactor;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.ISystemRisk;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;

import org.w3c.dom.Document;

public abstract class CommonPlanningHistoryProvider<K extends IAuditable> extends AbstractHistoryProvider<K> {
    private SAXTransformerFactory transformerFactory;
    /**
     * Compiled stylesheet loaded through HistoryUtils' class loader and handed to each
     * DomDifferencer along with the factory.
     */
    private Templates stripWhitespace;

    @Override
    protected void activate() {
        super.activate();
        // Must be assigned before the next line, because makeTemplates compiles the stylesheet
        // with transformerFactory.
        transformerFactory = makeTransformerFactory();
        stripWhitespace = makeTemplates("handler/strip-whitespace.xsl", HistoryUtils.class.getClassLoader()); //$NON-NLS-1$
    }
    @Override
    protected void deactivate() {
        // Both fields are cleared before the superclass shuts down, so any later rich text
        // comparison has no factory or stylesheet to use.
        transformerFactory = null;
        stripWhitespace = null;
        super.deactivate();
    }
    
    /**
     * Fetches the current risk in full and compares its calculated system risk, community risk and
     * comments with the predecessor's. The lists are filled in place and nothing is returned.
     */
    protected void calculateRiskHistory(IRiskHandle predecessorStateHandle, IRiskHandle itemStateHandle, List<ChangeEvent> changeEvents, List<ChangeEntry> entries) throws TeamRepositoryException {
        IRisk risk = (IRisk) getService(IRepositoryItemService.class).fetchState(itemStateHandle, IRepositoryItemService.COMPLETE);
        IRisk predRisk = null;
    
        // A handle that already carries full state is used directly as the predecessor risk, which
        // avoids a repository fetch.
        if (!predecessorStateHandle.hasFullState()) {
            predRisk = (IRisk) getService(IRepositoryItemService.class).fetchState(predecessorStateHandle, IRepositoryItemService.COMPLETE);
        } else {
            predRisk = (IRisk) predecessorStateHandle;
        }
    
        // One empty helper object is used whenever either side has no calculated risk, so the
        // comparisons below always have assessment lists to read.
        ISystemRisk emptySystemRisk = (ISystemRisk) ISystemRisk.HELPER_TYPE.createHelper();
        ISystemRisk systemRisk = risk.getCalculatedRisk();
        if (systemRisk == null) {
            systemRisk = emptySystemRisk;
        }
        ISystemRisk predSystemRisk = predRisk.getCalculatedRisk();
        if (predSystemRisk == null) {
            predSystemRisk = emptySystemRisk;
        }
    
        //Calculate change events for added system risk items
        Object[] added = difference(systemRisk.getAssessments(), predSystemRisk.getAssessments());
        for (int i = 0; i < added.length; i++) {
            IRiskAssessment assessment = (IRiskAssessment) added[i];
            // For a risk factor handle, resolveItemReference yields the handle's display name and
            // the factor's name, so the event text reads "<display name>: <factor name>".
            ResolvedReference resolvedRef = resolveItemReference(assessment.getRiskFactor());
            changeEvents.add(HistoryUtils.createChangeEvent(ChangeEventType.ADDED_LITERAL, resolvedRef.getName() + ": " + resolvedRef.getValue())); //$NON-NLS-1$
        }
    
        //Calculate change events for removed system risk items
        Object[] removed = difference(predSystemRisk.getAssessments(), systemRisk.getAssessments());
        for (int i = 0; i < removed.length; i++) {
            IRiskAssessment assessment = (IRiskAssessment) removed[i];
            ResolvedReference resolvedRef = resolveItemReference(assessment.getRiskFactor());
            changeEvents.add(HistoryUtils.createChangeEvent(ChangeEventType.REMOVED_LITERAL, resolvedRef.getName() + ": " + resolvedRef.getValue())); //$NON-NLS-1$
        }
    
        //Calculate content entries for modified system risk items
        for (int i = 0; i < systemRisk.getAssessments().size(); i++) {
            IRiskAssessment assessment = (IRiskAssessment) systemRisk.getAssessments().get(i);
            for (int j = 0; j < predSystemRisk.getAssessments().size(); j++) {
                IRiskAssessment predAssessment = (IRiskAssessment) predSystemRisk.getAssessments().get(j);
    
                if (((Helper) assessment).getInternalId().getUuidValue().equals(((Helper) predAssessment).getInternalId().getUuidValue())) {
                    ResolvedReference resolvedRef = resolveItemReference(assessment.getRiskFactor());
    
                    // The label joins the factor name and a localized field label; for a factor
                    // named Schedule, the first label is "Schedule / " followed by the localized
                    // Cost text.
                    add(HistoryUtils.doCreateEntry(resolvedRef.getValue() + " / " + getClientString("Cost"), predAssessment.getCost(), assessment.getCost()), entries); //$NON-NLS-1$ //$NON-NLS-2$
                    add(HistoryUtils.doCreateEntry(resolvedRef.getValue() + " / " + getClientString("CurrentImpact"), predAssessment.getCurrentImpact(), assessment.getCurrentImpact()), entries); //$NON-NLS-1$ //$NON-NLS-2$
                    add(HistoryUtils.doCreateEntry(resolvedRef.getValue() + " / " + getClientString("Likelihood"), predAssessment.getLikelihood(), assessment.getLikelihood()), entries); //$NON-NLS-1$ //$NON-NLS-2$
                    add(HistoryUtils.doCreateEntry(resolvedRef.getValue() + " / " + getClientString("MitigationAction"), predAssessment.getMitigationAction(), assessment.getMitigationAction()), entries); //$NON-NLS-1$ //$NON-NLS-2$
                    add(HistoryUtils.doCreateEntry(resolvedRef.getValue() + " / " + getClientString("RiskScore"), predAssessment.getRiskScore(), assessment.getRiskScore()), entries); //$NON-NLS-1$ //$NON-NLS-2$
                    add(HistoryUtils.doCreateEntry(resolvedRef.getValue() + " / " + getClientString("Weight"), predAssessment.getWeight(), assessment.getWeight()), entries); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    
        //Calculate content entry for modified system risk level
        add(HistoryUtils.doCreateEntry(getClientString("SystemRiskLevel"), predSystemRisk.getRiskLevel(), systemRisk.getRiskLevel()), entries);//$NON-NLS-1$
    
        // This plays the same role for community risk that emptySystemRisk plays for system risk.
        ICommunityRisk emptyCommunityRisk = (ICommunityRisk) ICommunityRisk.HELPER_TYPE.createHelper();
    
        ICommunityRisk communityRisk = risk.getCommunityRisk();
        if (communityRisk == null) {
            communityRisk = emptyCommunityRisk;
        }
        ICommunityRisk predCommunityRisk = predRisk.getCommunityRisk();
        if (predCommunityRisk == null) {
            predCommunityRisk = emptyCommunityRisk;
        }
        //Calculate content entries or change events for added community and individual risks
        Object[] individualRisks = difference(communityRisk.getIndividualAssessments(), predCommunityRisk.getIndividualAssessments());
    
        // Exactly one newly added individual risk is reported as an ADDED event with its ranking.
        // With zero or several additions, the code instead looks for the first current individual
        // risk whose UUID matches a predecessor entry and records a MyRanking old/new entry for
        // it.
        if (individualRisks.length != 1) {
            boolean found = false;
            for (int i = 0; i < communityRisk.getIndividualAssessments().size(); i++) {
                IIndividualRisk individualRisk = (IIndividualRisk) communityRisk.getIndividualAssessments().get(i);
                for (int j = 0; j < predCommunityRisk.getIndividualAssessments().size(); j++) {
                    IIndividualRisk predIndividualRisk = (IIndividualRisk) predCommunityRisk.getIndividualAssessments().get(j);
                    if (individualRisk.getInternalId().getUuidValue().equals(predIndividualRisk.getInternalId().getUuidValue())) {
                        found = true;
                        add(HistoryUtils.doCreateEntry(getClientString("MyRanking"), predIndividualRisk.getMyRanking(), individualRisk.getMyRanking()), entries); //$NON-NLS-1$
                    }
                }
                // The flag is checked only after the inner loop ends, so the outer scan stops
                // after the first current risk that had any UUID match.
                if (found) {
                    break;
                }
            }
        } else {
            IIndividualRisk individualRisk = (IIndividualRisk) individualRisks[0];
    
            ChangeEvent individualRiskEntry = HistoryUtils.createChangeEvent(ChangeEventType.ADDED_LITERAL, getClientString("MyRanking") + ": " + individualRisk.getMyRanking()); //$NON-NLS-1$ //$NON-NLS-2$
            changeEvents.add(individualRiskEntry);
        }
    
        //Calculate content entry for modified community risk levels
        add(HistoryUtils.doCreateEntry(getClientString("CommunityRiskLevel"), predCommunityRisk.getRiskLevel(), communityRisk.getRiskLevel()), entries); //$NON-NLS-1$
    
        //Calculate change event for added comment
        Object[] commentsAdded = difference(communityRisk.getComments(), predCommunityRisk.getComments());
        // A comment event is created only when exactly one comment was added; two or more new
        // comments produce no event here.
        if (commentsAdded.length == 1) {
            IRiskComment comment = (IRiskComment) commentsAdded[0];
    
            ChangeEvent commentEntry = HistoryUtils.createChangeEvent(ChangeEventType.ADDED_LITERAL, getClientString("RiskComment") + ": " + HistoryUtils.addUCC(comment.getContent())); //$NON-NLS-1$ //$NON-NLS-2$
            changeEvents.add(commentEntry);
        }
    }

    /**
     * Splits the two section lists into added, removed and modified sections, then turns each
     * group into entries and events. isFirstState marks the first recorded state: it suppresses
     * section-added events and entries for empty grid sections in that state.
     */
    protected void calculateSectionHistory(boolean isFirstState, ISectionEnabledItem predecessor, ISectionEnabledItem item, List<ChangeEvent> changeEvents,
                List<ChangeEntry> entries) throws TeamRepositoryException {
        SectionHistoryComparator cmp = getSectionHistoryComparator(predecessor, item);
    
        // handle added sections
        for (ISection section : cmp.getAdded()) {
            // When an added section has no content string, no entry is written, but its ADDED
            // event is still raised below if this is not the first state.
            String contentString = fromIContent(section.getContent());
            if (null != contentString) {
                // An empty grid section is skipped only in the first state; later, an added empty
                // grid still produces an entry if doCreateEntryUnescaped returns one.
                boolean skip = isFirstState && PlanningHistoryUtils.isEmptyGridSection(section, contentString);
    
                if (!skip) {
                    contentString = parseContentStringIfNecessary(section, contentString);
                    // only write a diff entry if there is some content or the section is not an empty grid
                    ChangeEntry entry = HistoryUtils.doCreateEntryUnescaped(getSectionName(section), null, contentString);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
            }
            // In the first state, added sections appear only as content entries and never as ADDED
            // events.
            if (!isFirstState) {
                changeEvents.add(HistoryUtils.createChangeEvent(ChangeEventType.ADDED_LITERAL, Messages.getClientString("History_Section", new Object[] //$NON-NLS-1$
                                        { HistoryUtils.addUCC(getSectionName(section)) })));
            }
        }
    
        // handle removed sections
        for (ISection section : cmp.getRemoved()) {
    
            // Removed content is recorded as old text against a null new value and, unlike added
            // content, is not converted from grid to XHTML.
            ChangeEntry entry = HistoryUtils.doCreateEntryUnescaped(getSectionName(section), fromIContent(section.getContent()), null);
            if (entry != null) {
                entries.add(entry);
            }
            changeEvents.add(HistoryUtils.createChangeEvent(ChangeEventType.REMOVED_LITERAL,
                                    Messages.getClientString("History_Section", new Object[] { HistoryUtils.addUCC(getSectionName(section)) }) //$NON-NLS-1$
            ));
        }
        for (SectionHistoryComparator.SectionModification modification : cmp.getModified()) {
            ISection oldSection = modification.getOldSection();
            ISection newSection = modification.getNewSection();
            
            // Sections with this id are skipped entirely, including the attribute and name
            // comparisons further down.
            if("com.ibm.rqm.defects.web.RmColLinks".equals(oldSection.getId())){ //$NON-NLS-1$
                continue;
            }
    
            IContent oldStateContent = oldSection.getContent();
            IContent newStateContent = newSection.getContent();
    
            // handle modified sections
            
            if (shouldResolveContent(oldStateContent, newStateContent)) { 
                
                // Oversized content is not diffed; a single event noting the size limit is raised
                // instead.
                if(!exceedsContentSizeLimit(oldStateContent, newStateContent)){
                    
                    String oldContent = fromIContent(oldStateContent);
                    String newContent = fromIContent(newStateContent);
                    
                    oldContent = parseContentStringIfNecessary(oldSection, oldContent);
                    newContent = parseContentStringIfNecessary(newSection, newContent);
    
                    // NPE protection
                    if (oldContent == null) {
                        // Both sides are normalised to empty strings so the isEmpty checks below
                        // cannot fail on null.
                        oldContent = ""; //$NON-NLS-1$
                    } 
    
                    if (newContent == null) {
                        newContent = ""; //$NON-NLS-1$
                    } 
    
                    // The DOM comparison is only tried for custom rich text sections where both
                    // sides have content. Every other modified section gets an old/new entry
                    // straight from the strings, subject to doCreateEntryUnescaped returning
                    // non-null.
                    if (!oldContent.isEmpty() && !newContent.isEmpty() && Sections.isCustomRichTextSection(oldSection)) {
                        try {
                            // A new differencer is built for each modification from the shared
                            // factory and stylesheet; the raw cast lets it be typed for Document.
                            Differencer<Document> differencer = (Differencer) DomDifferencer.make(transformerFactory, stripWhitespace);
    
                            Document oldDoc = toDom(oldContent);
                            Document newDoc = toDom(newContent);
    
                            // When the differencer finds the two DOMs equal, no entry is written,
                            // even if the two strings are not identical.
                            if (differencer.isDifferent(oldDoc, newDoc)) {
                                ChangeEntry entry = HistoryUtils.doCreateEntryUnescaped(getSectionName(modification.getNewSection()), oldContent, newContent);
                                if (entry != null) {
                                    applyContentOptions(entry);
                                    entries.add(entry);
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while parsing or comparing falls back to a plain old/new
                            // entry, so a change is still recorded, and a warning with the cause
                            // is logged.
                            ChangeEntry entry = HistoryUtils.doCreateEntryUnescaped(getSectionName(modification.getNewSection()), oldContent, newContent);
                            if (entry != null) {
                                applyContentOptions(entry);
                                entries.add(entry);
                            }
    
                            getLog().warn("Unable to compare these two states of the rich text section as DOMs.", e); //$NON-NLS-1$
                        }
                    } else {
                        ChangeEntry entry = HistoryUtils.doCreateEntryUnescaped(getSectionName(modification.getNewSection()), oldContent, newContent);
                        if (entry != null) {
                            applyContentOptions(entry);
                            entries.add(entry);
                        }
                    }
                }else{
                    changeEvents.add(createMaxContentSizeLimitExceededEvent(getSectionName(modification.getNewSection())));
                }
            }
    
            // For the manual test script section, each attribute list is flattened to a string and
            // the two strings are compared as one entry.
            if (newSection.getId().equals("com.ibm.rqm.planning.editor.section.testScript.manual")) { //$NON-NLS-1$
                List<IArtifactAttribute> newAttributesList = newSection.getArtifactAttributes();
                List<IArtifactAttribute> oldAttributesList = oldSection.getArtifactAttributes();
                String newAttributes = getAttributesAsString(newAttributesList);
                String oldAttributes = getAttributesAsString(oldAttributesList);
                
                ChangeEntry entry = HistoryUtils.doCreateEntryUnescaped(Messages.getClientString("History_Manual_Step_Attributes"), oldAttributes, newAttributes); //$NON-NLS-1$
                if (entry != null) {
                    entries.add(entry);
                }
            }
            
            // Names are compared raw and localized only when they differ. Both names must be
            // non-null, because equals is called on oldName.
            String oldName = oldSection.getName();
            String newName = newSection.getName();
            if(!oldName.equals(newName)){
                // Only names that exist as message keys are translated; other names are shown as
                // stored.
                if (Messages.hasKey(oldName)) {
                    oldName = Messages.getClientString(oldName);
                    
                }
                if (Messages.hasKey(newName)) {
                    newName = Messages.getClientString(newName);
                    
                }
                ChangeEntry entry = HistoryUtils.doCreateEntry(Messages.getClientString("History_SectionName"), oldName, newName); //$NON-NLS-1$
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
    }
    
    /**
     * Joins attribute labels with " - "; for example, two attributes labelled A and B give "A -
     * B". A null or empty list gives an empty string.
     */
    private String getAttributesAsString(List<IArtifactAttribute> attributeList) throws TeamRepositoryException{
        if(attributeList == null || attributeList.size() == 0) {
            return ""; //$NON-NLS-1$
        }
        
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        StringBuilder attributes = new StringBuilder();
        int i = 0;
        for (IArtifactAttribute attrib: attributeList) {
            // The counter makes sure the separator goes between labels only, never before the
            // first one.
            if (i != 0) {
                attributes.append(" - "); //$NON-NLS-1$
            }
            i++;
            String predefinedId = attrib.getPredefinedAttributeId();
            // A set predefined id is shown as its localized message. Otherwise the custom
            // attribute item is fetched from the repository and its name is used.
            if (RestUtils.isParameterSet(predefinedId)) {
                attributes.append(Messages.getClientString(predefinedId));                            
            } else {
                ICustomAttribute custom = (ICustomAttribute)rSvc.fetchItem(attrib.getCustomAttribute(), null);
                attributes.append(custom.getName());
            }
        }
        return attributes.toString();
    }
    
    /**
     * Subclasses can override this to change how sections are paired. The default compares the
     * predecessor's sections with the item's sections.
     */
    protected SectionHistoryComparator getSectionHistoryComparator(ISectionEnabledItem predecessor, ISectionEnabledItem item) throws TeamRepositoryException {
        return new SectionHistoryComparator(predecessor.getSections(), item.getSections());
    }
    
    /**
     * Grid sections are converted to XHTML so they can be compared and shown as markup. If the
     * conversion fails, a warning is logged and the original string is returned unchanged;
     * non-grid content passes through untouched.
     */
    protected String parseContentStringIfNecessary(ISection section, String contentString){
        if(PlanningHistoryUtils.isGridSection(section)){
            try{
                contentString = PlanningHistoryUtils.formatGridAsXhtml(contentString);
            }catch (TeamRepositoryException e){
                getLog().warn("Cannot convert grid section to xhtml", e); //$NON-NLS-1$
            }
        }
        return contentString;
    }
    
    private String getSectionName(ISection section) {
        // if there is no translation returned and the id is formatted as an argument, use the id instead
        String name = Messages.getClientString(section.getName());
        // A lookup result wrapped in exclamation marks counts as an untranslated key; for example,
        // a lookup yielding "!Summary!" falls back to the raw name "Summary".
        if (name.startsWith("!") && name.endsWith("!")) { //$NON-NLS-1$ //$NON-NLS-2$
            name = section.getName();
        }
        return name;
    }
    
    /**
     * Resolves risk factor handles itself and hands null handles and every other item type to the
     * superclass.
     */
    @Override
    public ResolvedReference resolveItemReference(IItemHandle itemHandle) throws TeamRepositoryException {
        if (itemHandle == null) {
            return super.resolveItemReference(itemHandle);
        }

        if (ItemUtil.isSameItemType(IRiskFactor.ITEM_TYPE, itemHandle.getItemType())) {
            // The factor is fetched in full so that its name is available as the resolved value,
            // paired with the handle's display name.
            IRiskFactor riskFactor = (IRiskFactor) getService(IRepositoryItemService.class).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            return new ResolvedReference(getDisplayName(itemHandle), riskFactor.getName());
        }

        return super.resolveItemReference(itemHandle);
    }

    private SAXTransformerFactory makeTransformerFactory() {
        // The factory is created once per activation and reused for stylesheet compilation,
        // string-to-DOM parsing and every differencer.
        SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        try {
            // section content is parsed with this factory; keep external DTDs and entities out
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""); //$NON-NLS-1$
        } catch (IllegalArgumentException e) {
            // attribute not supported by this implementation
        }
        // The factory is returned whether or not the external DTD attribute was accepted.
        return factory;
    }

    /**
     * A stylesheet that fails to compile is rethrown unchecked, so activate() fails instead of
     * leaving stripWhitespace null.
     */
    private Templates makeTemplates(String path, ClassLoader classLoader) {
        try {
            return transformerFactory.newTemplates(Sources.fromClasspath(path, classLoader));
        } catch (TransformerConfigurationException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Runs a transformation from the string source into a DOMResult and casts the resulting node
     * to a Document. Parse errors are not caught here; they reach the rich text fallback in
     * calculateSectionHistory.
     */
    private Document toDom(String xml) {
        DOMResult result = Results.makeDomResult();
        Transformation.builder(transformerFactory).setSource(xml).setResult(result).build().transform();
        return (Document) result.getNode();
    }
}
