/*
 * Contract for a command that runs another command and records its progress in a tracking
 * resource. Callers can read the resource mapping and report status text, optionally with a
 * percentage, JFS services and an RDF model. They can also report completion with a result URI.
 */
package com.ibm.rdm.fronting.server.core.request.async.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;

/**************************************************************************
 * A command which runs a SJR command and records its progess in a uri
 * 
 * 
 *
 */
public interface IRRSTrackingCommand extends IRRSServiceCommand
{
    IRRSResourceMapping getTrackingResource();

    void onCommandStatus(String status);
    void onCommandStatus(String status, int percent);
    void onCommandStatus(String status, int percent, IJFSServices jfsServices);
    void onCommandStatus(String status, int percent, IJFSServices jfsServices, Model model);
    
    void onCommandCompletion(String status, String resultUri);
    void onCommandCompletion(String status, String resultUri, IJFSServices jfsServices);
}
