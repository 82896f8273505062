/*
 * No members; T is the value type that Entry.getProperty returns and Entry.setProperty accepts.
 */
package com.ibm.rdm.repository.client.query.model.properties;

public interface IQueryProperty<T> {

}
