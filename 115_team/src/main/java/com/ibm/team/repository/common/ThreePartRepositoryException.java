package com.ibm.team.repository.common;

/**
 * A repository exception whose message has three parts: a summary (the exception message), an
 * explanation and the action the user can take. The setters return the exception so that it can
 * be built and thrown in one statement.
 */
public class ThreePartRepositoryException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /** The severity of the problem. */
    public enum Type {
        ERROR, WARNING, INFO
    }

    /**
     * Fixed at construction and not checked, so it may be null.
     */
    private final Type type;
    /**
     * Explanation and user action are null until set.
     */
    private String explanation;
    private String userAction;

    public ThreePartRepositoryException(Type type, String summary) {
        super(summary);
        this.type = type;
    }

    public ThreePartRepositoryException(Type type, String summary, Throwable cause) {
        super(summary, cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public String getSummary() {
        // The summary is the exception message given to the constructor.
        return getMessage();
    }

    public String getExplanation() {
        return explanation;
    }

    /**
     * Returns this, so "throw new ThreePartRepositoryException(t,
     * s).setExplanation(e).setUserAction(a);" compiles as one statement.
     */
    public ThreePartRepositoryException setExplanation(String explanation) {
        this.explanation = explanation;
        return this;
    }

    public String getUserAction() {
        return userAction;
    }

    public ThreePartRepositoryException setUserAction(String userAction) {
        this.userAction = userAction;
        return this;
    }
}
