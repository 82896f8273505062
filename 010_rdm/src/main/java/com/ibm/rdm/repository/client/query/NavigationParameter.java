/*
 * Builds navigation query parameters as XStringParameter subclasses, one per navigation property:
 * parent, tag, about, public or private scope, and an empty-parent match. Static factories pick
 * the subclass. Each constructor fixes the parameter id as "namespace:property" and then either
 * presets the matched value through is() or marks the parameter as matching an empty value. The
 * parent, tag, about and scope variants also report whether they can run as a URI query, and they
 * supply the full navigation URI used as the URI parameter name. The empty-parent variant keeps
 * the inherited behaviour for both.
 */
package com.ibm.rdm.repository.client.query;

public class NavigationParameter extends XStringParameter {

	public NavigationParameter(String id) {
		super(id);
	}
	
	public static NavigationParameter newNavigationParentParameter(String is){
		return new NavigationParentParameter(is);
	}
	
	public static NavigationParameter newNavigationTagParameter(String is){
		return new NavigationTagParameter(is);
	}
	
	/** 
	 * Match entries with an empty nav:parent property in the default (nav) namespace
	 */
	public static NavigationParameter newNavigationEmptyParentParameter(){
		return new NavigationParentEmptyParameter();
	}

	/** 
	 * Match entries with an empty nav:parent property in the given namespace
	 */
	public static NavigationParameter newNavigationEmptyParentParameter(String namespace){
		return new NavigationParentEmptyParameter(namespace);
	}
	
	/**
	 * Despite its name this returns a nav:about parameter, which matches against the given value.
	 */
	public static NavigationParameter newNavigationAboutParentParameter(String is){
		return new NavigationAboutParameter(is);
	}
	public static NavigationParameter newNavigationPublicScopeParameter(){
		return new NavigationPublicScopeParameter();
	}
	public static NavigationParameter newNavigationPrivateScopeParameter(){
		return new NavigationPrivateScopeParameter();
	}
	public static class NavigationPublicScopeParameter extends NavigationParameter {
		public NavigationPublicScopeParameter() {
			// Defaults to the "nav" namespace, so the id becomes "nav:scope" and the preset value
			// is "public".
			this("nav");
		}
		public NavigationPublicScopeParameter(String namespace) {
			super(namespace + ":scope");
			super.is("public");
		}		

		protected String getEncodedString() {
			return super.getEncodedString();
		}
		
		/**
		 * True only when a value is being matched and the parameter is not excluded; an and-node
		 * in QueryNode.canExecuteUriQuery turns false as soon as one child returns false.
		 */
		public boolean canExecuteUriQuery() {
			return !super.isEmpty && !super.exclude;
		}
		
		protected String getUriParamName() {
			return "http://com.ibm.rdm/navigation#scope";
		}

	}
	
	public static class NavigationPrivateScopeParameter extends NavigationParameter {
		public NavigationPrivateScopeParameter() {
			this("nav");
		}
		public NavigationPrivateScopeParameter(String namespace) {
			super(namespace + ":scope");
			super.is("private");
		}		

		protected String getEncodedString() {
			return super.getEncodedString();
		}
		
		public boolean canExecuteUriQuery() {
			return !super.isEmpty && !super.exclude;
		}
		
		protected String getUriParamName() {
			return "http://com.ibm.rdm/navigation#scope";
		}

	}
	
	public static class NavigationParentParameter extends NavigationParameter {
		public NavigationParentParameter() {
			// The id is always "nav:parent"; unlike the scope and empty-parent parameters, there
			// is no namespace choice here.
			super("nav:parent");
		}
		public NavigationParentParameter(String is) {
			super("nav:parent");
			super.is(is);
		}		

		protected String getEncodedString() {
			return super.getEncodedString();
		}
		
		public boolean canExecuteUriQuery() {
			return !super.isEmpty && !super.exclude;
		}
		
		protected String getUriParamName() {
			return "http://com.ibm.rdm/navigation#parent";
		}

	}
		

	public static class NavigationParentEmptyParameter extends NavigationParameter {
		public NavigationParentEmptyParameter() {
			this("nav");
		}
		/**
		 * Sets no value: setIsEmpty(true) makes it match entries whose property is empty, e.g.
		 * namespace "nav" gives id "nav:parent". canExecuteUriQuery is not overridden, so the
		 * inherited rule applies.
		 */
		public NavigationParentEmptyParameter(String namespace) {
			super(namespace + ":parent");
			super.setIsEmpty(true);
		}
	}

	public static class NavigationTagParameter extends NavigationParameter {
		public NavigationTagParameter(String is) {
			super("nav:tag");
			super.is(is);
		}		

		protected String getEncodedString() {
			return super.getEncodedString();
		}
		
		public boolean canExecuteUriQuery() {
			return !super.isEmpty && !super.exclude;
		}
		
		protected String getUriParamName() {
			return "http://com.ibm.rdm/navigation#tag";
		}

	}
		
	public static class NavigationAboutParameter extends NavigationParameter {
		public NavigationAboutParameter(String is) {
			super("nav:about");
			super.is(is);
		}

		protected String getEncodedString() {
			return super.getEncodedString();
		}
		
		public boolean canExecuteUriQuery() {
			return !super.isEmpty && !super.exclude;
		}
		
		protected String getUriParamName() {
			return "http://com.ibm.rdm/navigation#about";
		}
	}		

	

	

}
