package com.ibm.rdm.ui.dialogs;

/**
 * Defines RepositoryQueryDialog functionality
 */
public interface IResourceQueryDialog {

}
