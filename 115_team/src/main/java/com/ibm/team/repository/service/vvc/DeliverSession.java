package com.ibm.team.repository.service.vvc;

import java.util.Collection;
import java.util.Collections;

/**
 * A delivery (or comparison) session as clients see it: its kind and state, the source and target
 * configurations, and the change sets selected for delivery.
 */
public class DeliverSession {

    /**
     * The kind of session.
     */
    public enum Type {
        /** changes are delivered from the source to the target */
        deliver,
        /** the source and target are only compared */
        compare
    }

    /**
     * The state of a session.
     */
    public enum State {
        /** created; the changes are not yet determined */
        initialized,
        /** the changes to deliver are determined */
        scoped,
        /** the changes were delivered */
        delivered
    }

    /**
     * The id, type, state, names and configuration ids stay null until set.
     */
    private String id;
    private Type type;
    private State state;
    private String title;
    private String source;
    private String sourceName;
    private String target;
    private String targetName;
    /**
     * Defaults to an empty list rather than null; the setter may still store null.
     */
    private Collection<ChangeSetInfo> selectedChangeSets = Collections.emptyList();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @return the id of the source configuration
     */
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    /**
     * @return the id of the target configuration
     */
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public Collection<ChangeSetInfo> getSelectedChangeSets() {
        return selectedChangeSets;
    }

    /**
     * Stores the collection as given, without copying, so later changes to it show here.
     */
    public void setSelectedChangeSets(Collection<ChangeSetInfo> selectedChangeSets) {
        this.selectedChangeSets = selectedChangeSets;
    }
}
