package com.ibm.rdm.repository.client.listener;

import java.net.URL;
import java.util.Date;

/**
 * Content type is empty and eventType is 0, the same as EVENT_PUT; the new name lives in its own
 * field.
 */
public class RenameEvent extends ResourceEvent {
	private String name;
	
	public RenameEvent(URL url, String name, String projectName, Date modifiedDate) {
		super(url, "", 0, projectName);
		this.name = name;
		this.date = modifiedDate;
	}

	/**
	 * @return the new resource name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the new resource name
	 */
	public void setName(String name) {
		this.name = name;
	}

}
