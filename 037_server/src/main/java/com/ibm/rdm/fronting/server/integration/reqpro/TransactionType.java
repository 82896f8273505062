/*
 * The three kinds of change a transaction can record: insert, update or delete.
 */
package com.ibm.rdm.fronting.server.integration.reqpro;

public enum TransactionType {
    INSERT,
    UPDATE,
    DELETE;
}
