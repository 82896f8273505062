package com.ibm.team.lpa.common.services;

import com.ibm.team.lpa.common.util.LPAServiceContext;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.serialize.StackUtil;
import com.ibm.team.repository.service.AbstractService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * Wrapper class for LPA resources, acceptable HTTP calls are independent of the service implementation
 * 
 */
public abstract class AbstractLpaResource {
    
    /**
     * Implement to handle a GET request
     * @param api The API string if applicable
     * @param req The request
     * @param resp The response
     * @throws TeamRepositoryException
     */
    protected void get(String api, HttpServletRequest req, HttpServletResponse resp) throws TeamRepositoryException {
        // Any HTTP method a subclass does not override answers 405 Method Not Allowed; the same
        // holds for post, put, delete and head.
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * Implement to handle a POST request
     * @param api The API string if applicable
     * @param req The request
     * @param resp The response
     * @throws TeamRepositoryException
     */
    protected void post(String api, HttpServletRequest req, HttpServletResponse resp) throws TeamRepositoryException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * Implement to handle a PUT request
     * @param api The API string if applicable
     * @param req The request
     * @param resp The response
     * @throws TeamRepositoryException
     */
    protected void put(String api, HttpServletRequest req, HttpServletResponse resp) throws TeamRepositoryException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * Implement to handle a DELETE request
     * @param api The API string if applicable
     * @param req The request
     * @param resp The response
     * @throws TeamRepositoryException
     */
    protected void delete(String api, HttpServletRequest req, HttpServletResponse resp) throws TeamRepositoryException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * Implement to handle a HEAD request
     * @param api The API string if applicable
     * @param req The request
     * @param resp The response
     * @throws TeamRepositoryException
     */
    protected void head(String api, HttpServletRequest req, HttpServletResponse resp) throws TeamRepositoryException {
        resp.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
    
    /**
     * Reroute the GET request to get() with the JFS boilerplate code
     * @param rawUri
     * @param req
     * @param resp
     * @param context
     * @throws IOException
     */
    public void perform_GET(String rawUri, HttpServletRequest req, HttpServletResponse resp, AbstractService context) throws IOException {
        try {
            // Set up the LPAServiceContext
            setUpServiceContext(req, context);
            
            get(rawUri, req, resp);
        }
        catch (PermissionDeniedException pde) {
            // Permission failures become 403 with no body, unlike the JSON body written for other
            // exceptions.
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);    
        }
        catch (ItemNotFoundException ie) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);                
        }
        catch (Exception e) {
            // Any other failure, including runtime exceptions, goes through handleException, which
            // maps it to 404 or 400.
            handleException(resp, e);            
        }
    }
    
    /**
     * Reroute the POST request to post() with the JFS boilerplate code
     * @param rawUri
     * @param req
     * @param resp
     * @param context
     * @throws IOException
     */
    public void perform_POST(String rawUri, HttpServletRequest req, HttpServletResponse resp, AbstractService context) throws IOException {
        try {
            // Set up the LPAServiceContext
            setUpServiceContext(req, context);
            
            // The service context must be set before the handler runs, since handlers may read it.
            post(rawUri, req, resp);
        }
        catch (PermissionDeniedException pde) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);    
        }
        catch (ItemNotFoundException ie) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);                
        }
        catch (Exception e) {
            handleException(resp, e);            
        }
    }        
    
    /**
     * Reroute the PUT request to put() with the JFS boilerplate code
     * @param rawUri
     * @param req
     * @param resp
     * @param context
     * @throws IOException
     */
    public void perform_PUT(String rawUri, HttpServletRequest req, HttpServletResponse resp, AbstractService context) throws IOException {
        try {
            // Set up the LPAServiceContext
            setUpServiceContext(req, context);
            
            put(rawUri, req, resp);
        }
        catch (PermissionDeniedException pde) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);    
        }
        catch (ItemNotFoundException ie) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);                
        }
        catch (Exception e) {
            handleException(resp, e);            
        }
    }        
    
    /**
     * Reroute the DELETE request to delete() with the JFS boilerplate code
     * @param rawUri
     * @param req
     * @param resp
     * @param context
     * @throws IOException
     */
    public void perform_DELETE(String rawUri, HttpServletRequest req, HttpServletResponse resp, AbstractService context) throws IOException {
        try {
            // Set up the LPAServiceContext
            setUpServiceContext(req, context);
            
            delete(rawUri, req, resp);
        }
        catch (PermissionDeniedException pde) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);    
        }
        catch (ItemNotFoundException ie) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);                
        }
        catch (Exception e) {
            handleException(resp, e);            
        }
    }        
    
    /**
     * Reroute the HEAD request to head() with the JFS boilerplate code
     * @param rawUri
     * @param req
     * @param resp
     * @param context
     * @throws IOException
     */
    public void perform_HEAD(String rawUri, HttpServletRequest req, HttpServletResponse resp, AbstractService context) throws IOException {
        try {
            // Set up the LPAServiceContext
            setUpServiceContext(req, context);
            
            head(rawUri, req, resp);
        }
        catch (PermissionDeniedException pde) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);    
        }
        catch (ItemNotFoundException ie) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);                
        }
        catch (Exception e) {
            handleException(resp, e);            
        }
    }            

    
    /**
     * Binds the request and service into LPAServiceContext for the handler that follows.
     */
    public static void setUpServiceContext(HttpServletRequest request, AbstractService service) {
        LPAServiceContext.setContext(request, service);
    }
    
    
    /**
     * Writes the exception as a JSON error response, unless the response is already committed.
     * @param resp the HTTP response
     * @param e the exception
     */
    public static void handleException(HttpServletResponse resp, Exception e) {
        // Once the response is committed the status and headers can no longer change, so the error
        // is dropped silently in that case.
        if (!resp.isCommitted()) {
            // A missing item as the cause maps to 404, anything else to 400
            int statusCode;
            // Only the direct cause is checked: an ItemNotFoundException thrown directly lands in
            // the caller's earlier catch, but one wrapped once lands here.
            if (e.getCause() instanceof ItemNotFoundException) {
                 statusCode = HttpServletResponse.SC_NOT_FOUND;
            }
            else {
                statusCode = HttpServletResponse.SC_BAD_REQUEST;
            }
            resp.setStatus(statusCode);
            try {
                // Marks the body as a JSON error object so clients can tell it from a normal
                // payload.
                resp.setHeader("X-Error-Content-Type", "JfsHttpException");
                resp.setContentType("application/json;charset=UTF-8");
                writeError(resp.getOutputStream(), e.getMessage(), e);
            } catch (Exception e2) {
                // Rethrows the original exception, not the write failure, so the original error is
                // the one reported.
                throw new RuntimeException(e);
            }
        }
    }
    
    public static void writeXmlResponse(HttpServletResponse resp, String xmlOutput) throws TeamRepositoryException {
        writeXmlResponse(resp, xmlOutput, "application/xml;charset=UTF-8"); //$NON-NLS-1$
    }

    public static void writeXmlResponse(HttpServletResponse resp, String xmlOutput, String responseMIME) throws TeamRepositoryException {
        resp.setContentType(responseMIME); 
        
        try {
            ServletOutputStream out = resp.getOutputStream();
            // Bytes are encoded as UTF-8 to match the charset declared in the content type.
            out.write(xmlOutput.getBytes("UTF-8")); //$NON-NLS-1$
            out.flush();
            // Closing the stream ends the response; nothing more can be written afterwards.
            out.close();
        } catch (IOException e) {
           throw new TeamRepositoryException(e);
        }
    }    
    
    public void sendError(HttpServletResponse resp, int statusCode, String message) throws TeamRepositoryException {
               
        try {
            // Uses the container's error handling, which commits the response; an IOException is
            // rethrown as TeamRepositoryException.
            resp.sendError(statusCode, message);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }
    
    public static void writePlainTextResponse(HttpServletResponse resp, String output) throws TeamRepositoryException {

        ServletOutputStream out = null;
        try {
            resp.setContentType("text/plain;charset=UTF-8"); //$NON-NLS-1$
            out = resp.getOutputStream();
            out.write(output.getBytes("UTF-8")); //$NON-NLS-1$
        } catch (IOException e) {
           throw new TeamRepositoryException(e);
        } finally {
            // Null when getOutputStream failed, in which case there is nothing to close.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // A close failure thrown from finally replaces any exception from the try
                    // block.
                    throw new TeamRepositoryException(e);
                }
            }
        }
    }
    
    /**
     * The four writeJsonResponse overloads differ only in JSON type; each sets the content type
     * before getting the stream and closes the stream afterwards.
     */
    public static void writeJsonResponse(HttpServletResponse resp, JSONObject jsonOutput) throws TeamRepositoryException {

        ServletOutputStream out = null;
        try {
            resp.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
            out = resp.getOutputStream();
            out.write(jsonOutput.toString().getBytes("UTF-8")); //$NON-NLS-1$
        } catch (IOException e) {
           throw new TeamRepositoryException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
    }
    
    public static void writeJsonResponse(HttpServletResponse resp, JSONArray jsonOutput) throws TeamRepositoryException {

        ServletOutputStream out = null;
        try {
            resp.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
            out = resp.getOutputStream();
            out.write(jsonOutput.toString().getBytes("UTF-8")); //$NON-NLS-1$
        } catch (IOException e) {
           throw new TeamRepositoryException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
    }
    
    public static void writeJsonResponse(HttpServletResponse resp, com.ibm.team.json.JSONObject jsonOutput) throws TeamRepositoryException {

        ServletOutputStream out = null;
        try {
            resp.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
            out = resp.getOutputStream();
            out.write(jsonOutput.toString().getBytes("UTF-8")); //$NON-NLS-1$
        } catch (IOException e) {
           throw new TeamRepositoryException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
    }
    
    public static void writeJsonResponse(HttpServletResponse resp, com.ibm.team.json.JSONArray jsonOutput) throws TeamRepositoryException {

        ServletOutputStream out = null;
        try {
            resp.setContentType("application/json;charset=UTF-8"); //$NON-NLS-1$
            out = resp.getOutputStream();
            out.write(jsonOutput.toString().getBytes("UTF-8")); //$NON-NLS-1$
        } catch (IOException e) {
           throw new TeamRepositoryException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
    }
    
    
    /**
     * Unlike the other plain-text writer, this sets no content type and writes a JSON error
     * object.
     */
    public static void writePlainTextResponse(HttpServletResponse resp, String output, Exception e) throws TeamRepositoryException {
        
        try {
            writeError(resp.getOutputStream(), output, e);
        } catch (IOException e1) {
            throw new TeamRepositoryException(e1);
        }
    }
    
    /**
     * Outputs a response message using the supplied HTTP entity.
     * The content will be written to the response with no interpretation 
     * or modification.
     * 
     * @param resp the servlet response to write the entity to
     * @param ent the HTTP entity
     */
    public static void writeEntityResponse(HttpServletResponse resp, HttpEntity ent) throws TeamRepositoryException {
        ServletOutputStream out = null;
        try {
            // Throws NullPointerException if the entity has no content type, so callers must set
            // one first.
            resp.setContentType(ent.getContentType().getValue());
            out = resp.getOutputStream();
            ent.writeTo(out);
            // Flushes the buffer, committing status and headers before the stream is closed.
            resp.flushBuffer();
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
        }
    }
    
    /**
     * Joins segments with single slashes after dropping one trailing slash: ("a/b/", "c", "d")
     * gives "a/b/c/d". Only one trailing slash is removed, and segments are not encoded.
     */
    public static String appendSegments(String uri, String... segments) {
        // Chop off any extra '/' at the end.
        if (uri.endsWith("/")) {
            uri = uri.substring(0, uri.length() - 1);
        }
        for (int i = 0; i < segments.length; i++) {
            uri += "/" + segments[i];
        }
        return uri;
    }
    
    
    /**
     * Writes an error response to the output stream.
     * 
     * @param os the output stream
     * @param message 
     * @param t the exception from which to extract more information (may be null)
     * @throws TeamRepositoryException 
     */
    public static void writeError(OutputStream os, String message, Exception t) throws TeamRepositoryException {
        // Closing this PrintStream also closes the wrapped stream, so no more can be written to
        // the response after this call.
        PrintStream errorOut = new PrintStream(os);
        com.ibm.team.json.JSONObject err = new com.ibm.team.json.JSONObject();
        try {
            if (message != null) {
                err.put("message", message); 
            }

            // The stack trace goes under "subStatus" only when the never-serialize setting is off;
            // the message is always included when non-null.
            if (t != null && !StackUtil.shouldAvoidSerializingExceptions() ) {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                err.put("subStatus", sw.toString());
            }
            // Written as UTF-8 to match the charset handleException sets.
            errorOut.write(err.toString().getBytes("UTF-8")); //$NON-NLS-1$
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        } finally {
            errorOut.close();
        }
        
    }
    
    /**
     * Writes a JSON error response.
     * 
     * @param resp the HTTP response
     * @param e the exception
     * @param statusCode the HTTP status code
     * @throws TeamRepositoryException 
     */
    public static void writeError(HttpServletResponse resp, Exception e, int statusCode) throws TeamRepositoryException {
        // Passes a null exception, so this overload never includes a stack trace.
        resp.setStatus(statusCode);
        try {
            writeError(resp.getOutputStream(), e.getMessage(), null);
        } catch (IOException e1) {
            throw new TeamRepositoryException(e1);
        }
    }
    
    /**
     * Writes a successful Dojo IFrame response including a status code and reason phrase.
     * 
     * @param statusCode the status code returned by the execution
     * @param reasonPhrase the message returned by the execution
     * @param resp the HTTP response
     * @throws TeamRepositoryException 
     */
    public static void formatDojoIframeJsonResponse(Integer statusCode, String reasonPhrase, HttpServletResponse resp) throws TeamRepositoryException {
        // Builds the same statusCode/reasonPhrase shape that a null jsonResp produces in the other
        // overload.
        com.ibm.team.json.JSONObject jsonResp = new com.ibm.team.json.JSONObject();
        jsonResp.put("statusCode", statusCode);
        jsonResp.put("reasonPhrase", reasonPhrase);
        formatDojoIframeJsonResponse(resp, jsonResp);
    }
    
    /**
     * Writes the IFrame wrapped JSON response.
     * 
     * @param resp the response
     * @param jsonResp the JSON data
     */
    public static void formatDojoIframeJsonResponse(HttpServletResponse resp, com.ibm.team.json.JSONObject jsonResp) 
            throws TeamRepositoryException {
        try {
            // With no data, a default of status 200 and a null reason phrase is sent.
            if (jsonResp == null) {
                jsonResp = new com.ibm.team.json.JSONObject();
                jsonResp.put("statusCode", HttpServletResponse.SC_OK); //$NON-NLS-1$
                jsonResp.put("reasonPhrase", null); //$NON-NLS-1$
            }
            StringBuilder htmlResp = new StringBuilder();
              // The JSON sits inside a textarea in an HTML page so that Dojo's iframe transport
              // can read it back as text.
              htmlResp.append("<html><body><textarea>");
              htmlResp.append(jsonResp.toString(false));
              htmlResp.append("</textarea></body></html>");
            
            StringEntity ent = new StringEntity(htmlResp.toString(), "UTF-8"); //$NON-NLS-1$
            ent.setContentType("text/html"); //$NON-NLS-1$
            // The HTTP status is always 200; the real outcome travels only in the JSON statusCode.
            resp.setStatus(200); 
            AbstractLpaResource.writeEntityResponse(resp, ent);
        } catch (Exception e) {
            throw new TeamRepositoryException(e);
        }
    }
}
