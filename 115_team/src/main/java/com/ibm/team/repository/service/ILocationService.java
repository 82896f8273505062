/*
 * Declares no methods, so it serves only as a type.
 */
package com.ibm.team.repository.service;

public interface ILocationService {
}
