/*
 * Supplies editor action bars by inheriting the rich-text contributor unchanged.
 */
package com.ibm.rdm.requirement.ui.editor;

import com.ibm.rdm.ui.richtext.ex.parts.RPCRichTextActionBarContributor;

public class RequirementActionBarContributor extends
		RPCRichTextActionBarContributor {
}
