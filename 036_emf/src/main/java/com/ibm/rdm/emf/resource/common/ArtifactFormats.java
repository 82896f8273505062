/*
 * Lists the artifact formats, each holding a string name equal to its constant's name;
 * findArtifactFormat maps such a string back to its constant.
 */
package com.ibm.rdm.emf.resource.common;

public enum ArtifactFormats {
	
	Text("Text"), WrapperResource("WrapperResource"), Collection("Collection"), Glossary("Glossary"), Term("Term"), Document("Document"),  
	Part("Part"), Sketch("Sketch"), ScreenFlow("ScreenFlow"), Storyboard("Storyboard"), BusinessProcessDiagram("BusinessProcessDiagram"),
	SimpleFlowDiagram("SimpleFlowDiagram"), UseCaseDiagram("UseCaseDiagram"), 
	Module("Module");
	
	private String name;
   		
	private ArtifactFormats( String namespace ) {
		this.name = namespace;
	}
		
	public String getName() {
		return this.name;
	}
	
	/**
	 * Exact, case-sensitive linear scan; an unknown or null string returns null.
	 */
	public static ArtifactFormats findArtifactFormat( String stringVal ) {
		for (ArtifactFormats artifactFormat : values()) {
			if (artifactFormat.getName().equals(stringVal)) {
				return artifactFormat;
			}
		}
		return null;
	}

}
