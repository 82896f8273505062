/*
 * Mutable holder of export settings: a destination path, the entries to export, flags for
 * comments, links, attributes and embedded names, and the output format.
 */
package com.ibm.rdm.ui.export.word.actions;

import com.ibm.rdm.repository.client.query.model.Entry;

import java.util.List;

/**
 * Holds various options related to export. 
 */
public class ExportOptions {
	public enum Format {
		WORD, CSV
	};
	
	private String destination;
	private List<Entry> entries;
	
	/**
	 * Comments, links and attributes are included unless turned off; names are not embedded and
	 * the format stays WORD until it is set.
	 */
	private boolean exportComments = true;
	private boolean exportLinks = true;
	private boolean exportAttributes = true;
	private boolean embedTitles = false;
	private Format format = Format.WORD;
	
	/**
	 * Keeps the given list itself, not a copy, so later changes to that list are seen here.
	 * Entries and destination stay null until they are set.
	 */
	public void setEntries(List<Entry> entries) {
		this.entries = entries;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getDestination() {
		return destination;
	}
	
	public List<Entry> getEntries() {
		return this.entries;
	}
	
	public boolean isExportComments() {
		return exportComments;
	}

	public void setExportComments(boolean exportComments) {
		this.exportComments = exportComments;
	}

	public boolean isExportLinks() {
		return exportLinks;
	}

	public void setExportLinks(boolean exportLinks) {
		this.exportLinks = exportLinks;
	}

	public boolean isExportAttributes() {
		return exportAttributes;
	}

	public void setExportAttributes(boolean exportAttributes) {
		this.exportAttributes = exportAttributes;
	}

	/**
	 * The embed-names accessors read and write the embedTitles field.
	 */
	public boolean isEmbedNames() {
		return embedTitles;
	}
	
	public void setEmbedNames(boolean embedTitles) {
		this.embedTitles = embedTitles;
	}
	
	public Format getFormat() {
		return format;
	}
	
	public void setFormat(Format format) {
		this.format = format;
	}
}
