package com.ibm.team.repository.service.auth;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * What an auth handler does with a request it takes on (see IAuthHandler#handleRequest).
 */
public interface IAuthRequestHandlerRunnable {

    /**
     * For a request the handler has answered already (such as with a challenge or an error): its
     * run() does nothing and reports the request answered.
     */
    IAuthRequestHandlerRunnable HANDLED = new IAuthRequestHandlerRunnable() {
        // True stops the servlet from going on with a request whose response is already written.
        public boolean run() {
            return true;
        }
    };

    /**
     * Handles the request.
     *
     * @return whether the request has been answered; false lets the servlet go on with it
     */
    boolean run() throws IOException, ServletException;
}
