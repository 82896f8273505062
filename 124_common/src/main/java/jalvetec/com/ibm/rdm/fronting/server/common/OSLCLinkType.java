package jalvetec.com.ibm.rdm.fronting.server.common;

/**
 * Enumeration of supported OSLC links
 */
@SuppressWarnings("javadoc")
public enum OSLCLinkType {
	ImplementedBy, ValidatedBy, TrackedBy, RelatedDefect;
}
