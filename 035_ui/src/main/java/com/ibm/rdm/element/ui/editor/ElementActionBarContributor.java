/*
 * Declares no members, so all action bar behavior comes unchanged from its rich text superclass.
 */
package com.ibm.rdm.element.ui.editor;

import com.ibm.rdm.ui.richtext.ex.parts.RPCRichTextActionBarContributor;

public class ElementActionBarContributor extends RPCRichTextActionBarContributor {

}
