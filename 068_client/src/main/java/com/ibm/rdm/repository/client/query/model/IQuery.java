/*
 * Declares no members; it only gives implementations a shared type.
 */
package com.ibm.rdm.repository.client.query.model;

public interface IQuery {


}
