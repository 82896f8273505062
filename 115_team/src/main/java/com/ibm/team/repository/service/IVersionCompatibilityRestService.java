/*
 * Answers GET and HEAD for a URI by writing to the servlet response. Neither method returns a
 * value, and both may throw IOException.
 */
package com.ibm.team.repository.service;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
public interface IVersionCompatibilityRestService {

    void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;

    void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException;
}
