/*
 * Supplies the node for the inherited insert-at-offset logic: each call builds a new image element
 * from the factory and sets its URI to the one given at construction.
 */
package com.ibm.rdm.ui.richtext.commands;

import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.RichtextFactory;

import org.eclipse.emf.common.util.URI;

public class InsertImage extends InsertObject {
    private URI uri;

    public InsertImage(FlowLeaf node, int offset, URI uri) {
        super(node, offset);

        this.uri = uri;
    }

    @Override
    protected FlowType createInsertionObject() {
        ImageType image = RichtextFactory.eINSTANCE.createImageType();
        image.setUri(uri);
        return image;
    }
}
