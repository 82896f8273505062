/*
 * Takes the servlet configuration at init and may throw ServletException.
 */
package com.ibm.team.repository.service;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
public interface IJazzRestResource {

    void init(ServletConfig servletConfig) throws ServletException;
}
