package com.ibm.rdm.ui.actions;

/**
 * Extension interface for an advanced Copy Web link Action
 *
 */
public interface ICopyAsWebLinkAction  {
	//nothing to define yet

}
