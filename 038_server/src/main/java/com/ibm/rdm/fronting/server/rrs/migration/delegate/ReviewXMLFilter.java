/*
 * SAX filter that rewrites URLs in review XML as it streams through. rdf:resource attributes on
 * contributor, participant and artifact elements are rewritten in startElement. The text of
 * artifact-id and owner elements is held back in characters and sent on, rewritten, in endElement.
 * The two flags and the text buffer are the state shared across these callbacks.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.team.jfs.app.migration.IDataMigrationTransformer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class ReviewXMLFilter extends AbstractMigrationFilter{

	private UrlFixer urlFixer;
	private RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor binaryResourceMimeTypeAccessor;
	private boolean inArtifactId;
	private boolean inOwner;
	private StringBuilder stringBuilder = new StringBuilder();

	public ReviewXMLFilter(UrlFixer urlFixer, RRC20toRRS30MigrationCommand.BinaryResourceMimeTypeAccessor binaryResourceMimeTypeAccessor) {
		super();
		this.urlFixer = urlFixer;
		this.binaryResourceMimeTypeAccessor = binaryResourceMimeTypeAccessor;
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.XMLFilterImpl#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Copies the attributes into a mutable AttributesImpl, so they can be rewritten before
		// being passed downstream.
		AttributesImpl attrs = new AttributesImpl(attributes);
		// Contributor elements match on the ":contributor" suffix under any prefix; participant
		// elements match by their exact qualified name.
		if(qName.endsWith(":contributor") || qName.equals(RRC20toRRS30MigrationDelegate.ReviewQName.HASPARTICPANT.toString())) {
			if (attrs.getValue(RRC20toRRS30MigrationDelegate.RdfQName.RESOURCE.toString()) != null) {
				urlFixer.fixUrl(getMigrationResource(), attrs, RRC20toRRS30MigrationDelegate.RdfQName.RESOURCE.toString());
			}
		}
		else if(qName.equals(RRC20toRRS30MigrationDelegate.ReviewQName.ARTIFACTID.toString())) {
			inArtifactId = true;
		}
		else if(qName.equals(RRC20toRRS30MigrationDelegate.ReviewQName.OWNER.toString())) {
			inOwner = true;
		}
		else if (qName.equals(RRC20toRRS30MigrationDelegate.ReviewQName.ARTIFACT.toString())) {
			if (attrs.getValue(RRC20toRRS30MigrationDelegate.RdfQName.RESOURCE.toString()) != null) {
				// Artifact references are rewritten through fixRevision rather than the filter's
				// own UrlFixer.
				UrlFixer.fixUrl(getMigrationResource(), attrs, RRC20toRRS30MigrationDelegate.RdfQName.RESOURCE.toString(), new UrlFixer.IURLFixerDelegate(){

					public String fixUrl(String url) {
						return ReviewXMLFilter.this.fixRevision(url);
					}
				});
			}
		}
		// Every element start clears the buffer, so only text collected after the latest start tag
		// is emitted.
		this.stringBuilder = new StringBuilder();
		
		super.startElement(uri, localName, qName, attrs);
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException {
		// SAX can split one text node over several calls, so the text is gathered whole before it
		// is rewritten.
		if(inArtifactId || inOwner) {
			// just collecting the characters
			stringBuilder.append(ch, start, length);
		}
		else {
			// nothing doing, just pass through
			super.characters(ch, start, length);
		}
	}
	/**
	 * Builds "../" + the Resources service name + "/" + the last segment of the revision URL; for
	 * example a revision URL ending in "/r5" gives "../<name>/r5". Returns null when no revision
	 * info, no revision URL or no '/' exists.
	 */
	private String fixRevision(String url)
	{
		String newUrl = null;
		IDataMigrationTransformer.RevisionInfo info = this.binaryResourceMimeTypeAccessor.getWrapperInfoForBinaryUrl(url);
		if (info != null && info.revisionUrl != null) {
			int lastindexOf = info.revisionUrl.lastIndexOf('/');
			if (lastindexOf != -1){
				StringBuffer buffer = new StringBuffer();

				buffer.append("../");
				buffer.append(RRCConstants.Service.Resources.getName());
				buffer.append("/");
				buffer.append(info.revisionUrl.substring(lastindexOf+1));

				newUrl = buffer.toString();
			}
		}
		return newUrl;
	}

	@Override
	public void endElement(java.lang.String uri, 
			java.lang.String localName, java.lang.String qName) throws SAXException {
		if(inArtifactId) {
			String url = stringBuilder.toString();
			String newUrl = fixRevision(url); 
			// An artifact id without revision info is emitted unchanged.
			if (newUrl == null) {
				newUrl = url;
			}
			char[] ch = newUrl.toCharArray();
			super.characters(ch, 0, ch.length);
		}
		else if(inOwner) {
			String url = urlFixer.fixUrl(stringBuilder.toString());
			char[] ch = url.toCharArray();
			super.characters(ch, 0, ch.length);
		}

		// The flags are cleared only on their own closing tag, after the buffered text has been
		// emitted.
		if(qName.equals(RRC20toRRS30MigrationDelegate.ReviewQName.ARTIFACTID.toString())) {
			inArtifactId = false;
		}
		else if(qName.equals(RRC20toRRS30MigrationDelegate.ReviewQName.OWNER.toString())) {
			inOwner = false;
		}
		
		super.endElement(uri, localName, qName);
	}
}
