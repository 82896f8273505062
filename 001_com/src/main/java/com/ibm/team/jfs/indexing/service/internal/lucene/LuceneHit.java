/*
 * Holds one search hit: resource URI, front-side URI, component URI, score, and config and syntax
 * error values that callers leave null when errors were not requested; only the resource URI and
 * the score can be changed after construction.
 */
package com.ibm.team.jfs.indexing.service.internal.lucene;

public class LuceneHit {
    private String resourceUri = null;
    private String frontSideUri;
    /**
     * Set once in the constructor; it has no setter.
     */
    private final String componentUri;
    private float score = 0;
    private String configError = null;
    private String syntaxError = null;

    /**
     * Values are stored as given, with the component URI third in the argument list but assigned
     * last.
     */
    public LuceneHit(String resourceURI, String resourceFrontSideURI, String componentURI, float _score, String configError, String syntaxError)
    {
        resourceUri = resourceURI;
        frontSideUri = resourceFrontSideURI;
        score = _score;
        this.configError = configError;
        this.syntaxError = syntaxError;
        this.componentUri = componentURI;
    }
    
    public String getConfigError() {
        return configError;
    }
    public String getFrontSideUri() {
        return frontSideUri;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    public float getScore() {
        return score;
    }

    public String getSyntaxError() {
        return syntaxError;
    }

    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public String getComponentUri() {
        return componentUri;
    }

}
