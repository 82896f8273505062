/*
 * Stand-in for com.tivoli.twg.engine.cli.ICliBundle of the systems-management server, which can't
 * be had: marks a bundle of command-line commands, each a public method
 * int Name(Locale, String[] attributes, Writer out) that the server's command line finds by
 * reflection.
 */
package com.tivoli.twg.engine.cli;

public interface ICliBundle {
}
