/*
 * Names the two section kinds ReviewSections tracks as currently open.
 */
package com.ibm.rdm.review.ui.editor;

public enum SectionID {
	
	MANAGE,
	PARTICPATE;

}
