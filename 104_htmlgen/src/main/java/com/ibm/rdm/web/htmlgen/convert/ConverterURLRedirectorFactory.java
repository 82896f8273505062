package com.ibm.rdm.web.htmlgen.convert;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.web.htmlgen.util.FormalReviewURLRedirector;
import com.ibm.rdm.web.htmlgen.util.SnapshotURLRedirector;

/**
 * factory that returns the appropriate URLRedirector based on whether 
 * we are rendering a snapshot or a formal review
 */
public class ConverterURLRedirectorFactory {

    /**
     * A snapshot URI takes precedence over a review URI when both are set. Returns null when
     * neither is set, so callers must accept having no redirector.
     */
    public static URLRedirector create(ConvertedResource.LogicalResource parameters, Repository repository){
        if(parameters.snapshotUri!=null)
          return new SnapshotURLRedirector(repository,parameters.snapshotUri);
        if(parameters.reviewUri!=null)
            return new FormalReviewURLRedirector(repository, parameters.reviewUri);
        return null;
    }
}
