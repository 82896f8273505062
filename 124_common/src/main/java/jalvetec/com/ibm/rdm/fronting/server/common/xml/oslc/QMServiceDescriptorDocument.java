/*
 * Supplies the same fixed local names as the cm subclass; the two differ only in the namespace
 * hook, which here returns the open-services qm 1.0 URI.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.oslc;

import java.io.InputStream;

public class QMServiceDescriptorDocument extends ServiceDescriptorDocument {

	public QMServiceDescriptorDocument(InputStream xml) {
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
		// Attributes are looked up with this URI as well as elements. Boolean.valueOf turns
		// anything but a case-insensitive "true", including null, into false, so the attended and
		// default flags read false unless they say true.
		return "http://open-services.net/xmlns/qm/1.0/";
	}

}
