package com.ibm.rdm.linking.actions;

import java.util.List;

/**
 * Change listener for outgoing links for source objects
 * This listeners needs to provide two modes.  The first is
 * full change (i.e., a completely new set of links determined by 
 * getOutgoingLinks). The second needs to provide a mode that indicates
 * links have changed, but only a subset of the source names.
 */
public interface LinksChangeListener {
	/**
	 * The outgoing links have completely changed
	 */
	public void linksChanged();

	/**
	 * Only indicate that the links changed, but only
	 * the source names
	 */
	public void linksSourceModified(List<AbstractLinksOutgoingHelper.CachedLink> cache);

	/**
	 * Event-carrying forms let listeners tell requirement changes from plain link changes.
	 */
	public void linksChanged(LinkChangeEvent event);
	public void linksSourceModified(LinkChangeEvent event,List<AbstractLinksOutgoingHelper.CachedLink> cache);
	
	public static class	LinkChangeEvent{
		
		/**
		 * REQUIREMENT is sent for "reqArtifact" links and LINK for all others.
		 */
		public static enum LinkChangeType { REQUIREMENT, LINK }
		private LinkChangeType type ;

		public LinkChangeEvent(LinkChangeType type){
			this.type = type;
		}
		
		public LinkChangeType getChangeType(){
			return type;
		}
	}
}
