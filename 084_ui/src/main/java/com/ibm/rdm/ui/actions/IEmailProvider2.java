package com.ibm.rdm.ui.actions;

/**
 * Marker interface for email providers.
 */

public interface IEmailProvider2 {

}
