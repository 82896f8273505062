/*
 * Compares one binding's child list before and after an update and turns the difference into a
 * BindingUpdatePlan of create, move, property-update and delete actions, plus at most one
 * module-structure annotation. The constructor works out everything plan() needs from the two
 * bindings: child URL sets, predecessor and successor maps, and the equality, heading and root
 * flags. plan() then only reads fields. plan() walks the updated children in order and looks up
 * their prior state in bindingsByUrl and adjMap, then scans the old child URLs for deletions. When
 * any child moved, the move-down and move-up scans decide which URLs the annotation names.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater;

import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotation;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingFinder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdatePlanner;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BindingUpdatePlanner implements IBindingUpdatePlanner {
    private static final Log perfLogger = PerfLog.getPerfLogger(BindingUpdatePlanner.class);

    /**
     * The binding whose children are planned; it must be non-null, since the constructor reads its
     * child URL set, neighbour maps and depth.
     */
    private Binding updatedBinding;
    private Set<String> childUrlsBeforeUpdate;
    private Set<String> childUrlsAfterUpdate;
    /**
     * Keyed by child URL; plan() reads the after-update neighbours of each existing child from
     * these maps, while creates take theirs from list positions.
     */
    private Map<String, Binding> predecessorMapAfterUpdate;
    private Map<String, Binding> successorMapAfterUpdate;

    /**
     * False whenever no before-binding was given, so a first creation always ends with
     * structureUpdated set in plan().
     */
    private boolean childListsEqual;
    private boolean headingFlagChanged;
    private boolean rootBindingUpdated;

    /**
     * A child counts as moved only if both its own URL and its parent URL are in this set.
     */
    private Set<String> bindingsAfter;
    /**
     * Pre-update bindings by URL: a missing entry makes a child a create, and every removed child
     * URL must have an entry because stage 3 dereferences it.
     */
    private Map<String, Binding> bindingsByUrl;
    /**
     * Pre-update neighbours keyed by URL; plan() expects an entry for every updated child that
     * bindingsByUrl already knows.
     */
    private Map<String, IBindingFinder.AdjacentBindings> adjMap;
    /**
     * Stays null when no before-binding was given; plan() treats null as a first creation and
     * annotates every updated child.
     */
    private List<Binding> bindingsBeforeUpdate;

    public BindingUpdatePlanner(IModuleStorage storage, Binding bindingBeforeUpdate, Binding updatedBinding, Set<String> bindingsAfter,
                                Map<String, Binding> bindingsByUrl, Map<String, IBindingFinder.AdjacentBindings> adjMap) {
        // Times the constructor; the endTiming call at its end closes this measurement.
        PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "constructor");
        Log logger = LogFactory.getLog(BindingUpdatePlanner.class);
        if (bindingBeforeUpdate != null) {
            bindingsBeforeUpdate = bindingBeforeUpdate.getChildren();
        } else {
            logger.debug("Null arg passed to BindingUpdatePlanner ctor: 'bindingBeforeUpdate'");
        }

        this.updatedBinding = updatedBinding;
        this.bindingsAfter = bindingsAfter;
        this.bindingsByUrl = bindingsByUrl;
        this.adjMap = adjMap;

        // A missing before-binding counts as having no children, so stage 3 of plan() deletes
        // nothing and every moved child is marked as reparented.
        this.childUrlsBeforeUpdate = bindingBeforeUpdate == null ? new HashSet<String>() : bindingBeforeUpdate.getChildUrlSet();
        this.childUrlsAfterUpdate = updatedBinding.getChildUrlSet();
        this.predecessorMapAfterUpdate = updatedBinding.toPredecessorMap();
        this.successorMapAfterUpdate = updatedBinding.toSuccessorMap();

        this.childListsEqual = (bindingBeforeUpdate != null && bindingBeforeUpdate.childUrlListEquals(updatedBinding));
        // True when the heading flag goes from null to a value, or from a value to a different
        // value or to null; null staying null is no change. For example, before TRUE and after
        // null gives !TRUE.equals(null), which is true.
        this.headingFlagChanged =
                bindingBeforeUpdate != null && ((bindingBeforeUpdate.isHeading() == null && updatedBinding.isHeading() != null)
                                                || (bindingBeforeUpdate.isHeading() != null && !bindingBeforeUpdate
                                                        .isHeading().equals(updatedBinding.isHeading())));
        // Depth 0 marks the root; a null depth counts as not root.
        this.rootBindingUpdated = updatedBinding.getDepth() != null && updatedBinding.getDepth().intValue() == 0;
        perfLog.endTiming();
    }

    /**
     * Runs both scans over the same lists and returns the shorter target list. For original
     * [A,B,C,D] and after [B,C,A,D], the forward scan yields [A] and the backward scan [C,B], so
     * [A] is returned.
     */
    private List<String> getAnnotationTargets(List<Binding> original, List<Binding> afterupdate) {
        List<String> targetsMoveDown = analyzeMoveDown(original, afterupdate);
        List<String> targetsMoveUp = analyzeMoveUp(original, afterupdate);
        
        // prefer the direction that yields fewer targets; on a tie the move-down result is used
        if (targetsMoveDown.size() <= targetsMoveUp.size()) {
            return targetsMoveDown;
        }
        else {
            return targetsMoveUp;
        }
    }
    
    /**
     * <pre>
     * we should find the bindings which are moved down from.
     * if we miss though, the result should be the all bindings which are between o(original) and t(target)
     * 
     * if we can use 'identity matrix' concept, moving down means changes left bottom area.
     * </pre>
     * @param original all original bindings list
     * @param afterupdate all after-updating bindings list
     */
    private List<String> analyzeMoveDown(List<Binding> original, List<Binding> afterupdate) {
        List<String> targets = Lists.newArrayList();  //targets are the urls. we don't need bindings. urls is enough.
        List<String> originalUrls = getUrlsOf(original);
        List<String> afterUrls = getUrlsOf(afterupdate);
        List<String> incomingUrls = getIncomingUrlsOf(originalUrls, afterUrls);  // incoming bindings all
        
        // all below indices are assumed moving down
        int maxOriginal = original.size() - 1;
        int maxAfter = afterupdate.size() - 1;
        int indexOriginal = 0;
        int indexAfter = 0;
        int indexTargets = 0;
        // The merge stops as soon as either list runs out, so leftover entries are not examined
        // here; only new URLs among them are added by the incoming pass below.
        while (indexOriginal <= maxOriginal && indexAfter <= maxAfter) {
            String originalBindingUrl = original.get(indexOriginal).getUrl();
            String updatedBindingUrl = afterupdate.get(indexAfter).getUrl();
            if (updatedBindingUrl.equals(originalBindingUrl)) {
                // equality move all indices. we should find not matched positions
                ++indexOriginal;
                ++indexAfter;
                continue;
            }
            if (!originalUrls.contains(updatedBindingUrl)) {
                // new inserted binding
                targets.add(updatedBindingUrl);
                indexAfter++;   // only updated index is moved because we insert new one. for disappeared one(handled below), only original index is moved.
                continue;
            }
            // An updated URL equal to the oldest unmatched target is a displaced binding
            // reappearing at its new place, so it is consumed. Trace [A,B,C,D] to [B,C,A,D]: A is
            // recorded at the first mismatch, and when the after list reaches A at index 2 this
            // branch consumes it.
            if (indexTargets < targets.size() && updatedBindingUrl.equals(targets.get(indexTargets))) {
                ++indexTargets;
                ++indexAfter; // only updated index is moved(exists in original one, exists in target one. which is not matched yet.)
                continue;
            }
            // headache part
            targets.add(originalBindingUrl);
            // Otherwise the original binding at this spot is taken to have moved down or gone, and
            // is recorded.
            ++indexOriginal;
        }
        // add every incoming binding that is not a target yet
        if (!incomingUrls.isEmpty()) {
            for (String url : incomingUrls) {
                // The contains check keeps each incoming URL once, even when the loop already
                // added it as an insertion.
                if (!targets.contains(url)) {
                    targets.add(url);
                }
            }
        }
        return targets;
    }
    
    /**
     * <pre>
     * we should find the bindings which are moved up from.
     * if we miss though, the result should be the all bindings which are between o(original) and t(target)
     * 
     * if we can use 'identity matrix' concept, moving up means changes right top area.
     * </pre>
     * @param original all original bindings list
     * @param afterupdate all after-updating bindings list
     */
    private List<String> analyzeMoveUp(List<Binding> original, List<Binding> afterupdate) {
        List<String> targets = Lists.newArrayList();  //targets are the urls. we don't need bindings. urls is enough.
        List<String> originalUrls = getUrlsOf(original);
        List<String> afterUrls = getUrlsOf(afterupdate);
        List<String> incomingUrls = getIncomingUrlsOf(originalUrls, afterUrls);  // incoming bindings all
        
        // all below indices are assumed moving up
        int maxOriginal = original.size() - 1;
        int maxAfter = afterupdate.size() - 1;
        int indexOriginal = maxOriginal;
        int indexAfter = maxAfter;
        int indexTargets = 0;
        // Same merge as analyzeMoveDown but from the last elements backwards, so an upward move is
        // found where the tail stops matching. With [A,B,C,D] to [B,C,A,D], D matches, then C and
        // B are recorded before A matches, giving [C,B].
        while (indexOriginal >= 0 && indexAfter >= 0) {
            String originalBindingUrl = original.get(indexOriginal).getUrl();
            String updatedBindingUrl = afterupdate.get(indexAfter).getUrl();
            if (updatedBindingUrl.equals(originalBindingUrl)) {
                // equality move all indices. we should find not matched positions
                --indexOriginal;
                --indexAfter;
                continue;
            }
            if (!originalUrls.contains(updatedBindingUrl)) {
                // new inserted binding
                targets.add(updatedBindingUrl);
                indexAfter--;   // only updated index is moved because we insert new one. for disappeared one(handled below), only original index is moved.
                continue;
            }
            // Targets are matched in the order they were added, which here runs from the end of
            // the list backwards.
            if (indexTargets < targets.size() && updatedBindingUrl.equals(targets.get(indexTargets))) {
                ++indexTargets;
                --indexAfter; // only updated index is moved(exists in original one, exists in target one. which is not matched yet.)
                continue;
            }
            // headache part
            targets.add(originalBindingUrl);
            --indexOriginal;
        }
        // add every incoming binding that is not a target yet
        if (!incomingUrls.isEmpty()) {
            for (String url : incomingUrls) {
                if (!targets.contains(url)) {
                    targets.add(url);
                }
            }
        }
        return targets;
    }
    
    /**
     * Keeps the after-list order; any duplicates in afterUrls are kept too.
     */
    private List<String> getIncomingUrlsOf(List<String> originalUrls, List<String> afterUrls) {
        List<String> results = Lists.newArrayList();
        for (String url : afterUrls) {
            if (!originalUrls.contains(url)) {
                results.add(url);
            }
        }
        return results;
    }
    
    /**
     * Needs a non-null list; order and duplicates are preserved, so indices line up with the
     * bindings.
     */
    private List<String> getUrlsOf(List<Binding> bindings) {
        List<String> results = Lists.newArrayList();
        for (Binding binding : bindings) {
            results.add(binding.getUrl());
        }
        return results;
    }

    /**
     * Builds the plan in three timed stages. First come per-child creates and moves with the
     * annotation, then a property update for the binding itself, then deletions of vanished
     * children. A null child list skips the first stage.
     */
    @Override public BindingUpdatePlan plan() {
        PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, "plan");
        BindingUpdatePlan plan = new BindingUpdatePlan();

        List<Binding> updatedChildren = updatedBinding.getChildren();
        // Set by the first detected move; creates or deletes alone never produce an annotation.
        boolean collectAnnotationsInfo = false;
        
        if (updatedChildren != null) {
            for (int i = 0; i < updatedChildren.size(); i++) {
                // A create's neighbours come from positions in the updated list, null at either
                // end.
                Binding predecessor = (i == 0 ? null : updatedChildren.get(i - 1));
                Binding successor = (i == updatedChildren.size() - 1 ? null : updatedChildren.get(i + 1));
                Binding updatedChild = updatedChildren.get(i);
                String url = updatedChild.getUrl();
                Binding existingBindingBeforeUpdate = bindingsByUrl.get(url);

                // A URL unknown before the update means a brand-new child.
                if (existingBindingBeforeUpdate == null) {
                    CreatePlanAction create = new CreatePlanAction();
                    create.setUrl(url);
                    create.setParentBinding(updatedChild.getParentBinding());
                    create.setBoundArtifact(updatedChild.getBoundArtifact());
                    create.setPredecessor(predecessor);
                    create.setSuccessor(successor);
                    plan.addAction(create);
                } else {
                    // adj must exist for every URL in bindingsByUrl, otherwise adj.getBefore()
                    // throws.
                    IBindingFinder.AdjacentBindings adj = adjMap.get(existingBindingBeforeUpdate.getUrl());
                    Binding predecessorBefore = adj.getBefore();
                    Binding successorBefore = adj.getAfter();

                    Binding predecessorAfter = predecessorMapAfterUpdate.get(url);
                    Binding successorAfter = successorMapAfterUpdate.get(url);

                    // check if the concepts' order is changed (TOP LEVEL)
                    boolean orderChanged = !topLevelEquals(predecessorBefore, predecessorAfter);// Concepts' order is changed.
                    boolean parentChanged = !nullEquals(existingBindingBeforeUpdate.getParentBinding(), updatedChild
                            .getParentBinding());
                    // A child or parent missing from bindingsAfter suppresses the move even when
                    // the order or the parent changed.
                    boolean existsAfter = bindingsAfter.contains(updatedChild.getUrl())
                            && bindingsAfter.contains(updatedChild.getParentBinding());
                    boolean moved = (orderChanged || parentChanged) && existsAfter;
                    if (moved) {
                        collectAnnotationsInfo = true;
                        MovePlanAction move = new MovePlanAction();
                        // Reparent means the child was not among this binding's children before
                        // the update.
                        move.setReparent(!childUrlsBeforeUpdate.contains(url));
                        move.setUrl(updatedChild.getUrl());
                        move.setBoundArtifact(updatedChild.getBoundArtifact());
                        
                        move.setParentBindingBefore(existingBindingBeforeUpdate.getParentBinding());
                        move.setParentBindingAfter(updatedChild.getParentBinding());
                        
                        move.setPredecessorBefore(predecessorBefore);
                        move.setSuccessorBefore(successorBefore);
                        move.setPredecessorAfter(predecessorAfter);
                        move.setSuccessorAfter(successorAfter);
                        
                        plan.addAction(move);
                    }
                }
            }
        }

        // Write the annotations in the case at least one of them happen, just one of them.
        // plan the MODULE structure change annotation
        if (collectAnnotationsInfo) {
            List<String> bindingConceptsList = Lists.newArrayList();
            // first creation?
            if (bindingsBeforeUpdate == null) {
                // Reached only with a non-null updatedChildren, because the flag is set only
                // inside the loop above.
                for (Binding binding : updatedChildren) {
                    bindingConceptsList.add(binding.getUrl());
                }
            }
            else {
                // find the all the concepts which are moved or deleted from.
                bindingConceptsList = getAnnotationTargets(bindingsBeforeUpdate, updatedChildren);
            }
            // An empty target list adds no annotation, so the plan carries at most one.
            if (!bindingConceptsList.isEmpty()) {
                ModuleStructureAnnotation annotation = new ModuleStructureAnnotation();
                // setBindingConceptUri is called once per target URL, in list order.
                for (String u : bindingConceptsList) {
                    annotation.setBindingConceptUri(u);
                }
                plan.addAnnotation(annotation);
            }
        }
        
        perfLog.startTiming("stage2");
        // The binding's own properties are planned when it carries any attribute values or its
        // heading flag changed; this action reports updatesStructure false.
        if (updatedBinding.getAttrValList().size() > 0 || headingFlagChanged) {
            UpdateBindingPropertiesAction updateBinding = new UpdateBindingPropertiesAction();
            updateBinding.setBinding(updatedBinding);
            updateBinding.setBoundArtifact(updatedBinding.getBoundArtifact());
            updateBinding.setUrl(updatedBinding.getUrl());
            plan.addAction(updateBinding);
        }

        perfLog.startTiming("stage3");

        // Each old child URL missing from the new set is deleted; bindingsByUrl must contain it,
        // or the lookup below returns null and the next line throws.
        for (String child : childUrlsBeforeUpdate) {
            if (!childUrlsAfterUpdate.contains(child)) {
                DeletePlanAction delete = new DeletePlanAction();
                Binding childArtifact = bindingsByUrl.get(child);
                delete.setUrl(childArtifact.getUrl());
                delete.setBoundArtifact(childArtifact.getBoundArtifact());
                Binding existingBindingBeforeUpdate = bindingsByUrl.get(child);
                delete.setParentBinding(existingBindingBeforeUpdate.getParentBinding());
                plan.addAction(delete);
            }
        }

        // A true value already in the result is kept; otherwise the structure counts as updated
        // when the child URL lists differ, the heading flag changed or the root binding was
        // updated.
        if (!plan.getPlanResult().isStructureUpdated()) {
            plan.getPlanResult().setStructureUpdated(!childListsEqual || headingFlagChanged || rootBindingUpdated);
        }
        perfLog.endTiming();
        return plan;
    }

    /**
     * <p>
     * Compare Binding's equality by URL
     */
    protected static boolean topLevelEquals(Object o1, Object o2) {
        // o1 is null
        if (o1 == null) {
            // Two nulls are equal and one null is not. Non-null arguments are cast to Binding, so
            // any other type throws ClassCastException, and their URLs are compared null-safely.
            if (o2 == null) // o2 is also null
                return true;
            else
                return false;
        }
        // o1 is not null
        if (o2 == null) {
            if (o1 == null) // o1 is also null
                return true;
            else
                return false;
        }
        // o1 and o2 are not null: compare URi
        return nullEquals(((Binding) o1).getUrl(), ((Binding) o2).getUrl());
    }

    /**
     * <p>
     * Null-safe equality of two objects
     */
    protected static boolean nullEquals(Object o1, Object o2) {
        // o1 is null
        if (o1 == null) {
            // Same null rules as topLevelEquals, then o1.equals(o2); plan() uses it on parent
            // binding strings.
            if (o2 == null)
                return true;
            else
                return false;
        }
        // o1 is not null
        if (o2 == null) {
            if (o1 == null)
                return true;
            else
                return false;
        }
        // o1 and o2 are not null: compare with equals
        return o1.equals(o2);
    }

    /**
     * Describes a child absent from bindingsByUrl, with its new parent and its neighbours in the
     * updated child list.
     */
    public static class CreatePlanAction extends PlanAction {
        private Binding predecessor;
        private Binding successor;
        private String parentBinding;

        public String getParentBinding() {
            return parentBinding;
        }

        public void setParentBinding(String parentBinding) {
            this.parentBinding = parentBinding;
        }

        public Binding getPredecessor() {
            return predecessor;
        }

        public void setPredecessor(Binding predecessor) {
            this.predecessor = predecessor;
        }

        public Binding getSuccessor() {
            return successor;
        }

        public void setSuccessor(Binding successor) {
            this.successor = successor;
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{").append(super.toString()).append(", parentBinding: ").append(parentBinding).append(", predecessor: ")
              .append(bindingToString(predecessor)).append(", successor: ").append(bindingToString(successor)).append("}");
            return sb.toString();
        }
    }

    /**
     * Describes a former child missing from the updated list, with its parent before the update.
     */
    public static class DeletePlanAction extends PlanAction {
        private String parentBinding;

        public String getParentBinding() {
            return parentBinding;
        }

        public void setParentBinding(String parentBinding) {
            this.parentBinding = parentBinding;
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{").append(super.toString()).append(", parentBinding: ").append(parentBinding).append("}");
            return sb.toString();
        }
    }

    /**
     * Describes an update of the planned binding's own properties; it is the only action here that
     * reports updatesStructure false.
     */
    public static class UpdateBindingPropertiesAction extends PlanAction {
        private Binding binding;

        public Binding getBinding() {
            return binding;
        }

        public void setBinding(Binding binding) {
            this.binding = binding;
        }

        @Override public boolean updatesStructure() {
            return false;
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{").append(super.toString()).append(", binding: ").append(bindingToString(binding)).append("}");
            return sb.toString();
        }
    }

    /**
     * Describes a child whose predecessor or parent changed, keeping both the old and new parent
     * and neighbours.
     */
    public static class MovePlanAction extends PlanAction {
        private boolean reparent;
        private String parentBindingBefore;
        private String parentBindingAfter;
        private Binding predecessorBefore;
        private Binding successorBefore;
        private Binding predecessorAfter;
        private Binding successorAfter;

        public boolean isReparent() {
            return reparent;
        }

        public void setReparent(boolean reparent) {
            this.reparent = reparent;
        }

        public String getParentBindingBefore() {
            return parentBindingBefore;
        }

        public void setParentBindingBefore(String parentBindingBefore) {
            this.parentBindingBefore = parentBindingBefore;
        }

        public String getParentBindingAfter() {
            return parentBindingAfter;
        }

        public void setParentBindingAfter(String parentBindingAfter) {
            this.parentBindingAfter = parentBindingAfter;
        }

        public Binding getPredecessorBefore() {
            return predecessorBefore;
        }

        public void setPredecessorBefore(Binding predecessorBindingBefore) {
            this.predecessorBefore = predecessorBindingBefore;
        }

        public Binding getSuccessorBefore() {
            return successorBefore;
        }

        public void setSuccessorBefore(Binding successorBindingBefore) {
            this.successorBefore = successorBindingBefore;
        }

        public Binding getPredecessorAfter() {
            return predecessorAfter;
        }

        public void setPredecessorAfter(Binding predecessorBindingAfter) {
            this.predecessorAfter = predecessorBindingAfter;
        }

        public Binding getSuccessorAfter() {
            return successorAfter;
        }

        public void setSuccessorAfter(Binding successorBindingAfter) {
            this.successorAfter = successorBindingAfter;
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("{").append(super.toString()).append(", parentBindingBefore: ").append(parentBindingBefore).append(", parentBindingAfter: ")
              .append(parentBindingAfter).append(", predecessorBefore: ").append(bindingToString(predecessorBefore))
              .append(", predecessorAfter: ").append(bindingToString(predecessorAfter)).append(", successorBefore: ")
              .append(bindingToString(successorBefore)).append(", successorAfter: ").append(bindingToString(successorAfter)).append(", reparent: ")
              .append(reparent).append("}");
            return sb.toString();
        }
    }

    /**
     * Base for all plan actions: the affected binding URL and its bound artifact, with
     * updatesStructure true unless a subclass overrides it.
     */
    public static abstract class PlanAction {
        private String url;
        private String boundArtifact;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getBoundArtifact() {
            return boundArtifact;
        }

        public void setBoundArtifact(String boundArtifact) {
            this.boundArtifact = boundArtifact;
        }

        public boolean updatesStructure() {
            return true;
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("url: ").append(url).append(", boundArtifact: ").append(boundArtifact);
            return sb.toString();
        }

        /**
         * Neighbour bindings print as their URL only, or as "null" when absent.
         */
        protected String bindingToString(Binding binding) {
            return (binding == null ? "null" : binding.getUrl());
        }

    }

}
