/*
 * Builds external user records from raw ids, names and email addresses, marks each with a validity
 * status, and supplies shared helpers for concrete user registries. Both createExternalUser
 * overloads fill the record and then call getUserStatus. getUserStatus runs only the validators
 * named in the caller's property list and stops at the first failure. Validation messages come
 * from the server message bundle. The class also offers password comparison and random password
 * generation, and routes the shorter addExternalUser and changePassword forms to their longer
 * forms with the flag set to false.
 */
package com.ibm.team.repository.service.userregistry.provider;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UnknownUserRegistryException;
import com.ibm.team.repository.common.model.ExternalUser;
import com.ibm.team.repository.common.model.ExternalUserStatus;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.service.internal.userregistry.nls.Messages;

import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

public abstract class AbstractUserRegistry implements IUserRegistry {

    /**
     * Default password length; generatePassword bounds its counts by the requested length.
     */
    protected static final int PASSWORD_STRENGTH = 8;

    /**
     * Null arguments are skipped, so the matching list stays empty and, if that property is
     * tested, the status reports it as missing.
     */
    public IExternalUser createExternalUser(String userId, String name, String emailAddress, List<String> propertiesToTestValidity) {
        ExternalUser user = RepositoryFactory.eINSTANCE.createExternalUser();
        if (userId != null) {
            user.getUserIds().add(userId);
        }
        if (name != null) {
            user.getFullNames().add(name);
        }
        if (emailAddress != null) {
            user.getEmailAddresses().add(emailAddress);
        }
        ExternalUserStatus status = getUserStatus(user, propertiesToTestValidity);
        user.setStatus(status);
        return user;
    }

    /**
     * Copies every element, nulls and blanks included; blank entries are tolerated as long as at
     * least one entry in the list has text.
     */
    public IExternalUser createExternalUser(List<String> userIds, List<String> names, List<String> emailAddresses, List<String> propertiesToTestValidity) {
        ExternalUser user = RepositoryFactory.eINSTANCE.createExternalUser();
        if (userIds != null) {
            user.getUserIds().addAll(userIds);
        }
        if (names != null) {
            user.getFullNames().addAll(names);
        }
        if (emailAddresses != null) {
            user.getEmailAddresses().addAll(emailAddresses);
        }
        ExternalUserStatus status = getUserStatus(user, propertiesToTestValidity);
        user.setStatus(status);
        return user;
    }
    
    /**
     * Checks run in the order user id, name, email address, and the first failing one decides the
     * message; a property absent from propertiesToTest is never checked. The list itself must not
     * be null, since contains is called on it.
     */
    private ExternalUserStatus getUserStatus(ExternalUser user, List<String> propertiesToTest) {
        if (propertiesToTest.contains(IContributor.USERID_PROPERTY)) {
            String message = validateUserId(user.getUserIds());
            if (message != null) {
                return createErrorStatus(message);
            } 
        }
        if (propertiesToTest.contains(IContributor.NAME_PROPERTY)) {
            String message = validateName(user.getFullNames());
            if (message != null) {
                return createErrorStatus(message);
            } 
        }
        if (propertiesToTest.contains(IContributor.EMAIL_ADDRESS_PROPERTY)) {
            String message = validateEmailAddress(user.getEmailAddresses());
            if (message != null) {
                return createErrorStatus(message);
            } 
        }
        return createOKStatus();
    }

    private String validateUserId(List<String> userIds) {
        // Rejected before the emptiness check, so two ids fail with the more-than-one message even
        // if both are blank; only the list overload can reach this case.
        if (userIds != null && userIds.size() > 1) {
            return Messages.getServerString("_NoId.AbstractUserRegistry.ErrorMoreThanOneId");
        }
        boolean isValidUserId = isListOfStringsValid(userIds);
        if (!isValidUserId) {
            return Messages.getServerString("_NoId.AbstractUserRegistry.ErrorMissingId");
        }
        // TODO: check that user id is unique?
        return null;
    }

    private String validateName(List<String> fullNames) {
        boolean isValidName = isListOfStringsValid(fullNames);
        if (!isValidName) {
            return Messages.getServerString("_NoId.AbstractUserRegistry.ErrorMissingName");
        }

        // TODO: check that a user with this name does not exist
        return null;
    }

    private String validateEmailAddress(List<String> emailAddresses) {
        boolean isValidEmailAddress = isListOfStringsValid(emailAddresses);
        if (!isValidEmailAddress) {
            return Messages.getServerString("_NoId.AbstractUserRegistry.ErrorMissingEmail");
        }
        // TODO: some rudimentary check of the email address structure would be nice
        // TODO: check that there are not two known users with the same mail address?
        return null;
    }

    /**
     * Returns true when at least one entry has non-whitespace text: [null, " "] gives false, [" ",
     * "x"] gives true, and a null or empty list gives false.
     */
    private boolean isListOfStringsValid(List<String> values) {
        if (values == null || values.size() == 0) {
            return false;
        }
        boolean validName = false;
        for (String fullName : values) {
            if (fullName == null || fullName.trim().length() == 0) {
                // a full name can be null, the registry implementation can decide that this is acceptable...
                continue;
            }
            // not null and not empty
            validName = true;
        }
        return validName;
    }

    /**
     * Error statuses carry the message; OK statuses below leave it unset.
     */
    private ExternalUserStatus createErrorStatus(String message) {
        ExternalUserStatus status = RepositoryFactory.eINSTANCE.createExternalUserStatus();
        status.setValid(false);
        status.setMessage(message);
        return status;
    }

    private ExternalUserStatus createOKStatus() {
        ExternalUserStatus status = RepositoryFactory.eINSTANCE.createExternalUserStatus();
        status.setValid(true);
        return status;
    }

    /**
     * True when both are null or both are equal strings; a null against a non-null value is false.
     */
    protected boolean matches(String currentPassword, String oldPassword) {
        if (!(currentPassword == oldPassword || (currentPassword != null && currentPassword.equals(oldPassword)))) {
            return false;
        }
        return true;
    }

    public int getMaxLimitForUserSearchQuery() throws TeamRepositoryException {
        //-1 indicates to the client to use their default limit
        return -1;
    }

    /**
     * Needs numberOfChars of at least 3, because nextInt rejects a bound of zero or less. Each
     * class gets at least one character: for 8, the uppercase count is drawn from 1 to 6, the
     * digit count from 1 to 7 minus that count, and the rest are lowercase, so with 3 uppercase
     * the digits fall in 1 to 4 and lowercase gets at least 1.
     */
    protected String generatePassword(int numberOfChars) {
        int maxNumberOfUpperCaseChars = numberOfChars - 2;
        Random rand = new SecureRandom();
        int numberOfUpperCaseChars = rand.nextInt(maxNumberOfUpperCaseChars) + 1;
        int numberOfDigits = rand.nextInt(numberOfChars - 1 - numberOfUpperCaseChars) + 1;
        int numberOfLowerCaseChars = numberOfChars - numberOfDigits - numberOfUpperCaseChars;

        char[] password = new char[numberOfChars];
        int count = 0;
        // Characters are written in blocks, uppercase A-Z first, then digits 0-9, then lowercase
        // a-z, with no later shuffle.
        for (int i = 0; i < numberOfUpperCaseChars; i++) {
            char c = (char) (rand.nextInt(26) + 65);
            password[count++] = c;
        }
        for (int i = 0; i < numberOfDigits; i++) {
            char c = (char) (rand.nextInt(10) + 48);
            password[count++] = c;
        }
        for (int i = 0; i < numberOfLowerCaseChars; i++) {
            char c = (char) (rand.nextInt(26) + 97);
            password[count++] = c;
        }
        return String.valueOf(password);
    }

    /**
     * Registries that can check credentials must override this; the base form always throws.
     */
    public boolean validateUserCredentials(String userId, String password)
            throws UnknownUserRegistryException {
        throw new UnsupportedOperationException();
    }

    public void addExternalUser(String userId, String password, String name,
            String emailAddress, String[] groups)
            throws TeamRepositoryException {
        addExternalUser(userId, password, name, emailAddress, groups, false);
    }

    public void changePassword(String userId, String password, String newPassword)
            throws TeamRepositoryException {
       changePassword(userId, password, newPassword, false);
    }
 
}
