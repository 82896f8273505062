/*
 * Declares an empty interface with no members.
 */
package com.ibm.team.repository.common;

public interface IContributorLicenseType {
}
