package com.ibm.rdm.ui.gef.editpolicies;

/**
 * The well-known roles for installing the default editpolicies. Use the role to
 * install your own edit policy by calling installEditPolicy on the host for
 * each role you want to replace.
 * 
 */
public interface EditPolicyRoles {

	/**
	 * Role keys passed to installEditPolicy. Installing another policy under the same key replaces
	 * the default one.
	 */
	public static String HANDLE_DECORATION_ROLE = "HandleDecoration";

	public static String HIGHLIGHT_ROLE = "Highlight";

	public static String DROP_FILE_ROLE = "DropFile";

	public static String FRAGMENT_HOVER_ROLE = "FragmentHover";

	public static String SELECTION_NOTIFIER_ROLE = "SelectionNotifier";
}
