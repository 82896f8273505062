/*
 * Declares a public interface with no members, so implementing it requires no methods.
 */
package com.ibm.team.repository.common.model;

public interface ILicensesInfo2 {
}
