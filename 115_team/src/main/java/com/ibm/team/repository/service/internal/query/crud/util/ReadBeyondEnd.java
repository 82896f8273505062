package com.ibm.team.repository.service.internal.query.crud.util;

/**
 * Marks a read past the end of a reader's data (told apart from a stored <code>null</code>).
 */
public class ReadBeyondEnd {
}
