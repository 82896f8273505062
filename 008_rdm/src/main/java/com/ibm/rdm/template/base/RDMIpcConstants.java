package com.ibm.rdm.template.base;

/*
 * This interface defines the constants of the commands that the RDM server, its console and
 * the D-Servers send one another. The classes that implement it here use none of them yet.
 */

public interface RDMIpcConstants {
}
