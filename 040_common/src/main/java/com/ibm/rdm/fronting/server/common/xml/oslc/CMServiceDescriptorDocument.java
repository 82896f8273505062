/*
 * Binds the abstract service descriptor reader to one OSLC namespace by supplying the local names
 * and namespace URI that its lookups need, while the base class does all the traversal. Each
 * element and attribute name here equals its counterpart in QMServiceDescriptorDocument, so only
 * getOSLCNamespaceURI tells the two apart. Elements declared under the other namespace would not
 * match, which makes choosing the right subclass for a document essential.
 */
package com.ibm.rdm.fronting.server.common.xml.oslc;

import java.io.InputStream;

public class CMServiceDescriptorDocument extends ServiceDescriptorDocument {

	public CMServiceDescriptorDocument(InputStream xml) {
        super(xml);
    }

    @Override
    protected String getOSLCAttrAttended() {
	    return "attended";
    }

    @Override
    protected String getOSLCAttrDefault() {
	    return "default";
    }

    @Override
    protected String getOSLCAttrHeightHint() {
	    return "hintHeight";
    }

    @Override
    protected String getOSLCAttrVersion() {
	    return "version";
    }

    @Override
    protected String getOSLCAttrWidthHint() {
	    return "hintWidth";
    }

    @Override
    protected String getOSLCChangeRequests() {
	    return "changeRequests";
    }

    @Override
    protected String getOSLCCreationDialog() {
	    return "creationDialog";
    }

    @Override
    protected String getOSLCFactory() {
	    return "factory";
    }

    @Override
    protected String getOSLCIcon() {
	    return "icon";
    }

    @Override
    protected String getOSLCSelectionDialog() {
	    return "selectionDialog";
    }

    @Override
    protected String getOSLCSimpleQuery() {
	    return "simpleQuery";
    }

    @Override
    protected String getOSLCUrl() {
	    return "url";
    }

    @Override
    protected String getOSLCNamespaceURI() {
	    // Every OSLC-namespaced element and attribute lookup in the base class combines this URI
	    // with one of the local names above.
	    return "http://open-services.net/xmlns/cm/1.0/";
    }

}
