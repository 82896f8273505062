/*
 * Builds a ProcessSpecificationModel from a container's stored process data. The content is looked
 * up under one fixed key, its bytes are downloaded through the content service, and they are
 * decoded with the content's own character encoding. The resulting string initializes the model.
 * Missing content gives null, while a parse or decoding failure raises
 * ProcessDataValidationException.
 */
package com.ibm.team.workitem.service.internal.util;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

@SuppressWarnings("restriction")
public class WorkItemsProcessSpecificationModelExtractor {

    private final IContentService fContentService;

    public WorkItemsProcessSpecificationModelExtractor(final IContentService contentService) {
        fContentService = contentService;
    }
    
    public ProcessSpecificationModel extract(final IProcessContainer processContainer)
    throws TeamRepositoryException {

        ProcessSpecificationModel processSpecModel;
        final Map<String,IContent> processData = processContainer.getProcessData();

        final String processDataKey = "com.ibm.team.internal.process.40.compiled.xml"; //$NON-NLS-1$
        // Only this one entry of the process data map is read; other entries are ignored.
        final IContent content = (IContent) processData.get(processDataKey);
        if (content == null) {
            // Callers must handle null, as the configuration lookup does by returning null itself.
            return null; // no processSpecModel
        }

        String string = createStringFromContent(content);
        processSpecModel = new ProcessSpecificationModel();
        // Initialization reports failure by returning an exception instead of throwing, so it is
        // rethrown here wrapped as a validation error.
        Exception exception = processSpecModel.initialize(string);
        if (exception != null) {
            throw new ProcessDataValidationException(exception);
        }

        return processSpecModel;
    }
    
    /**
     * Protected so a subclass can change how the content is read.
     */
    protected String createStringFromContent(final IContent content)
    throws TeamRepositoryException {
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The whole content is buffered in memory before decoding.
        fContentService.retrieveContent(content, baos);
        try {
            // Decoded with the encoding recorded on the content itself, not a platform default.
            return new String(baos.toByteArray(), content.getCharacterEncoding());
        } catch (UnsupportedEncodingException e) {
            // An unknown encoding name is reported as a validation failure, like a parse error.
            throw new ProcessDataValidationException(e);
        }
    }
}
