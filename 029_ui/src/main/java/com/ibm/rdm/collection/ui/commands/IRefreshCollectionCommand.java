package com.ibm.rdm.collection.ui.commands;

/**
 * Commands that implement this interface should refresh the correct labels/images on
 * elements included in the command.
 * 
 */
public interface IRefreshCollectionCommand {

	

}
