package com.ibm.team.repository.service.internal;

/**
 * Names a task: the id of the component that contributes it and the task's id.
 */
class ComponentTaskPair {

    private final String componentId;
    private final String taskId;

    ComponentTaskPair(String componentId, String taskId) {
        this.componentId = componentId;
        this.taskId = taskId;
    }

    public String getComponentId() {
        return componentId;
    }

    public String getTaskId() {
        return taskId;
    }

    /**
     * Returns "componentId.taskId".
     */
    public String getQualifiedId() {
        // ("core", "cleanup") gives "core.cleanup". ("a.b", "c") and ("a", "b.c") give the same
        // text but are not equal.
        return componentId + '.' + taskId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ComponentTaskPair)) {
            return false;
        }
        ComponentTaskPair other = (ComponentTaskPair) obj;
        // Both ids must be non-null, or equals and hashCode throw a NullPointerException.
        return componentId.equals(other.componentId) && taskId.equals(other.taskId);
    }

    @Override
    public int hashCode() {
        return componentId.hashCode() * 31 + taskId.hashCode();
    }

    @Override
    public String toString() {
        return getQualifiedId();
    }
}
