/*
 * Wraps a change set's URL and defines the commit and rollback commands sent for it and the
 * outcomes reported back.
 */
package com.ibm.rdm.fronting.server.core.changeapi;

public class ChangeSet {
	
	private final String url;
	
    public static enum Command {
        COMMIT, ROLLBACK;
        
        public byte[] getLiteralAsBytes() {
        	return this.name().getBytes();
        }
    }

    public static enum Outcome {
        ROLLED_BACK, COMMITTED;
        
        public String getLiteral() {
            // Underscores become spaces, so ROLLED_BACK yields "ROLLED BACK".
            return this.name().replace("_"," ");
        }
    }
    
    /**
     * Null, so callers must null-check rather than call methods on it.
     */
    public static final ChangeSet NO_CHANGE_SET = null;

	public ChangeSet(String url){
		this.url = url;
	}
	
	public String getUrl(){
		return this.url;
	}
}
