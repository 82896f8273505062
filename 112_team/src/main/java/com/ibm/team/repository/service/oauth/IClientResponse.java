package com.ibm.team.repository.service.oauth;

import com.ibm.team.repository.service.oauth.IAuthenticatingClientService.ProviderStatus;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * The response of a request sent through the {@link IAuthenticatingClientService} together with
 * the provider's outcome. Closing it consumes the response entity.
 */
public interface IClientResponse extends Closeable {

    HttpResponse getResponse();

    ProviderStatus getProviderStatus();

    /**
     * Call once the response has been read so its entity is consumed.
     */
    @Override
    void close() throws IOException;
}
