package com.ibm.team.repository.common;

/**
 * Thrown when a contributor is saved with a name that is not allowed.
 */
public class InvalidContributorNameException extends TeamRepositoryException {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the message-and-user-id constructor; every other constructor leaves it null.
     */
    private String userId;

    public InvalidContributorNameException() {
        super();
    }

    public InvalidContributorNameException(String message) {
        super(message);
    }

    public InvalidContributorNameException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidContributorNameException(Throwable cause) {
        super(cause);
    }

    /**
     * @param userId the user id of the contributor whose name is not allowed
     */
    public InvalidContributorNameException(String message, String userId) {
        // A null second argument is ambiguous between this constructor and (String, Throwable), so
        // it needs a cast to choose one.
        super(message);
        this.userId = userId;
    }

    /**
     * @return the user id of the contributor whose name is not allowed, or null
     */
    public String getUserId() {
        return userId;
    }
}
