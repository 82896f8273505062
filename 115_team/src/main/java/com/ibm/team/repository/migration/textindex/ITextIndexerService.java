/*
 * An empty interface that declares no methods, so it serves only as a type.
 */
package com.ibm.team.repository.migration.textindex;

public interface ITextIndexerService {
}
