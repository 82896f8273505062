/*
 * Holds one parsed SPEC-OBJECT along with its repository placement: its parent and asset folders,
 * whether its URI is to be reserved, and the attachment and identifier it came from.
 * getArtifactModel turns it into an Artifact. It first adds the typeable attributes, then copies
 * content, contained resources and diagram data from the optional extension. The copy constructor
 * and copy() duplicate it, passing the extension through that extension's own copy method.
 */
package com.ibm.rdm.fronting.server.common.reqif;

import com.ibm.rdm.fronting.server.common.reqif.graph.GraphableVisitor;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;

import org.xml.sax.Attributes;

/**
 * SpecObject represents the SPEC-OBJECT ReqIF element.
 */
public class SpecObject extends Typeable implements IFolderable {

	private String parentFolderUri = null;
	private boolean titleFilteredOut = false;
	private boolean defaultTitleAdded = false;
	private SpecObjectExtension extendedMetadata;

	public SpecObject(final Attributes attr) {
		super(attr);
	}

	/**
	 * Default constructor for SpecObject
	 */
	public SpecObject() {

	}

	/**
	 * Copies the folder, reservation and origin fields, and copies the extension only when one
	 * exists. The two title flags are not copied, so a copy starts with both false.
	 */
	public SpecObject(SpecObject oth) {
		super(oth);
		this.parentFolderUri = oth.parentFolderUri;
		this.shouldReserveUri = oth.shouldReserveUri;
		this.originatingAttachmentName = oth.originatingAttachmentName;
		this.assetFolderUri = oth.assetFolderUri;
		this.originatingIdentifier = oth.originatingIdentifier;
		if (oth.extendedMetadata != null) {
			this.setExtendedMetadata(oth.extendedMetadata.copy());
		}
	}

	public SpecObject copy() {
		return new SpecObject(this);
	}

	/**
	 * Defaults to true, so the URI is reserved unless a caller turns it off.
	 */
	private boolean shouldReserveUri = true;
	private String originatingAttachmentName;
	private String assetFolderUri;
	private String originatingIdentifier;

	public String getOriginatingAttachmentName() {
		return originatingAttachmentName;
	}

	public boolean isShouldReserveUri() {
		return shouldReserveUri;
	}

	public void setExtendedMetadata(final SpecObjectExtension extendedMetadata) {
		this.extendedMetadata = extendedMetadata;
	}

	public SpecObjectExtension getExtendedMetadata() {
		return extendedMetadata;
	}

	/**
	 * Creates the extension on the first call; later calls return the same instance, which
	 * getArtifactModel then reads.
	 */
	public SpecObjectExtension getOrCreateExtendedMetadata() {
		if (extendedMetadata == null) {
			extendedMetadata = new SpecObjectExtension();
		}
		return extendedMetadata;
	}

	@Override
	public Artifact getArtifactModel(final ReqIfPackage reqIfPackageModel) {
		final Artifact artifact = new Artifact();
		addTypeableElements(artifact, reqIfPackageModel);
		// Without an extension, the artifact holds only what addTypeableElements added.
		if (extendedMetadata != null) {
			if (extendedMetadata.getRrcContent() != null) {
				artifact.setRrcContent(extendedMetadata.getRrcContent());
			}
			// This only ever sets the flag to true; a false value leaves the artifact's setting
			// untouched.
			if (extendedMetadata.isServerGeneratedTitle()) {
				artifact.setServerGeneratedTitle(extendedMetadata.isServerGeneratedTitle());
			}
			if (extendedMetadata.getContainedResources() != null) {
				artifact.getContainedArtifacts().addAll(extendedMetadata.getContainedResources());
			}
			// When diagram references exist, both the diagram and its image are resolved from the
			// package by reference and set on the artifact as strings.
			if (extendedMetadata.hasDiagramRefs()) {
				final String diagramRef = extendedMetadata.getDiagramRef();
				final String diagramImageRef = extendedMetadata.getDiagramImageRef();
				final String diagram = reqIfPackageModel.getDiagram(diagramRef).getDiagram();
				final String diagramImage = reqIfPackageModel.getDiagramImage(diagramImageRef).getDiagramImage();
				artifact.setDiagram(diagram);
				artifact.setDiagramImage(diagramImage);
			}
		}
		return artifact;
	}

	@Override
	public String getParentFolderUri() {
		return parentFolderUri;
	}

	public void setParentFolderUri(final String parentFolderUri) {
		this.parentFolderUri = parentFolderUri;
	}

	public void setShouldReserveUri(final boolean shouldReserveUri) {
		this.shouldReserveUri = shouldReserveUri;
	}

	public void setOriginatingAttachmentName(final String originatingAttachmentName) {
		this.originatingAttachmentName = originatingAttachmentName;
	}

	public String getAssetFolderUri() {
		return assetFolderUri;
	}

	public void setAssetFolderUri(final String assetFolderUri) {
		this.assetFolderUri = assetFolderUri;
	}

	public String getOriginatingIdentifier() {
		return originatingIdentifier;
	}

	public void setOriginatingIdentifier(final String originatingIdentifier) {
		this.originatingIdentifier = originatingIdentifier;
	}

	public void accept(final GraphableVisitor visitor) {
		visitor.visit(this);
	}

	public boolean isTitleFilteredOut() {
		return titleFilteredOut;
	}

	public void setTitleFilteredOut(boolean titleFilteredOut) {
		this.titleFilteredOut = titleFilteredOut;
	}

	public boolean defaultTitleAdded() {
		return defaultTitleAdded;
	}

	public void setDefaultTitleAdded(boolean defaultTitleAdded) {
		this.defaultTitleAdded = defaultTitleAdded;
	}

}
