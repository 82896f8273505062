/*
 * Stand-in for com.ibm.juno.server.labels.ResourceOptions of the maker's REST/serialization
 * framework, which can't be had: what an OPTIONS request on a REST resource answers: its
 * label and description (messages "label"/"description"), its methods, the media types it reads
 * and writes, and what subclasses add (bean DTO, example POST content, other notes).
 */
package com.ibm.juno.server.labels;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.ibm.juno.server.RestRequest;
import com.ibm.juno.server.RestServlet;

public class ResourceOptions {

	private final String label;
	private final String description;
	private final List<RestServlet.MethodDescription> methods;
	private final List<String> consumes;
	private final List<String> produces;

	public ResourceOptions(RestServlet servlet, RestRequest req) {
		ResourceBundle rb = req.getMessages();
		this.label = message(rb, "label");
		this.description = message(rb, "description");
		this.methods = servlet.getMethodDescriptions(req);
		this.consumes = servlet.getSupportedContentTypes();
		this.produces = servlet.getSupportedAcceptTypes();
	}

	private static String message(ResourceBundle rb, String key) {
		try {
			return rb.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	public List<RestServlet.MethodDescription> getMethods() {
		return methods;
	}

	public List<String> getConsumes() {
		return consumes;
	}

	public List<String> getProduces() {
		return produces;
	}

	/** The bean the resource exchanges, described; none by default. */
	public BeanDescription getBeanDTO() {
		return null;
	}

	/** An example of POST content; none by default. */
	public String getExamplePostContent() {
		return null;
	}

	/** Further notes; none by default. */
	public String[] getOtherNotes() {
		return null;
	}
}
