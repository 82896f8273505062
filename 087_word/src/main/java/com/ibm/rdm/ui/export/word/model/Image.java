/*
 * Model element for an embedded picture; it hands its name, pixel data and requested size to the
 * writer in a single call.
 */
package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

import org.eclipse.swt.graphics.ImageData;

/**
 * A picture embedded in the document; width and height 0 mean the image's own size.
 */
public class Image extends WordElement {

	private String name;
	private ImageData imageData;
	/**
	 * Both stay zero unless a setter is called; the setters take any value without checking it.
	 */
	private int width = 0;
	private int height = 0;

	public Image(ContainerWordElement parent, String name, ImageData imageData) {
		super(parent);
		this.name = name;
		this.imageData = imageData;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getName() {
		return name;
	}

	public ImageData getImageData() {
		return imageData;
	}

	public void write(WordWriter writer) {
		// Unlike Text and Break, this does not go through writeInRun.
		writer.image(name, imageData, width, height);
	}
}
