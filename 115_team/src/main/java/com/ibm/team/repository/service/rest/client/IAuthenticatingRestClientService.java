/*
 * Declares two ways to get a Juno REST client, optionally acting as the functional user.
 */
package com.ibm.team.repository.service.rest.client;

import com.ibm.juno.client.RestClient;
import com.ibm.juno.core.parser.Parser;
import com.ibm.juno.core.serializer.Serializer;
import com.ibm.team.repository.common.TeamRepositoryException;
public interface IAuthenticatingRestClientService {

    /**
     * Takes the serializer and parser classes.
     */
    RestClient createClient(boolean useFunctionalUser, Class<? extends Serializer<?>> serializer, Class<? extends Parser<?>> parser) throws TeamRepositoryException;

    /**
     * Takes serializer and parser instances.
     */
    RestClient createClient2(boolean useFunctionalUser, Serializer<?> serializer, Parser<?> parser) throws TeamRepositoryException;
}
