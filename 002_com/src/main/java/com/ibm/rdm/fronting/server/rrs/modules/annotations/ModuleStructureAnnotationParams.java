/*
 * Gives typed access to module structure annotation fields stored in the generic RestParams
 * parameter map under fixed string keys.
 */
package com.ibm.rdm.fronting.server.rrs.modules.annotations;

import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.internal.ModuleStructureAnnotationRequestType;

import java.util.List;

public class ModuleStructureAnnotationParams extends RestParams {

	private static final long serialVersionUID = -8048811137625508635L;

	public ModuleStructureAnnotationParams() {
	}

	public String getModuleStructureVersionUri() {
		// Casts the stored value, so a value of another type under this key throws
		// ClassCastException.
		return (String) this.getParameter("moduleStructureVersionUri");
	}
	public void setModuleStructureVersionUri(String uri) {
		this.setParameter("moduleStructureVersionUri", uri);
	}

	@SuppressWarnings("unchecked")
	public List<String> getPreviousVersionUris() {
		return (List<String>) this.getParameter("previousVersionUris");
	}
	public void setPreviousVersionUris(List<String> uris) {
		this.setParameter("previousVersionUris", uris);
	}

	public void setBindingConceptUris(List<String> uris){
		this.setParameter("bindingConceptUris", uris);
	}
	@SuppressWarnings("unchecked")
	public List<String> getBindingConceptUris() {
		return (List<String>) this.getParameter("bindingConceptUris");
	}
	public String getSessionId() {
		return (String) this.getParameter("sessionId");
	}

	public void setSessionId(String id) {
		this.setParameter("sessionId", id);
	}

	/**
	 * Stores the request type under its header-style key and returns this params object for call
	 * chaining.
	 */
	public RestParams setRequestType(
			ModuleStructureAnnotationRequestType requestType) {
		this.setParameter("DoorsRP-Request-Type", requestType);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("{ AnnotationParams:");
		// The module version line is omitted when unset, but both URI lists are iterated directly
		// and must be set before this is called; the session ID line always appears, empty when no
		// ID is set.
		if(this.getModuleStructureVersionUri() != null){
			s.append("\n   ModuleStructureVersion: ").append(this.getModuleStructureVersionUri());
		}
		s.append("\n   PreviousVersionUris:    ");
		for (String uri : this.getPreviousVersionUris()){
			s.append(uri).append(", ");
		}
		s.append("\n   BindingConceptUris:     ");
		for (String uri : this.getBindingConceptUris()){
			s.append(uri).append(", ");
		}
		s.append("\n   SessionId:     ");
		if(this.getSessionId() != null){
			s.append(this.getSessionId());
		}
		s.append("\n}");
		return s.toString();
	}
}
