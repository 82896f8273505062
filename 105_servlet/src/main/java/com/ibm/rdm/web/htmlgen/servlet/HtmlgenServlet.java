/*
 * Serves files from an on-disk cache directory, first generating them when the requested path ends
 * in ".html" or doSuppressHtmlCreation is true. init prepares the cache directory and starts one
 * SWT Display thread. Each doGet parses the request parameters, derives a cache file name and
 * checks that it resolves inside that directory. For png/jpg requests without a revision, it also
 * checks the caller's grant in PNGAccessManager. Generation and streaming then run through
 * display.syncExec on that single thread. destroy asks the display loop to end and waits until the
 * Display is disposed.
 */
package com.ibm.rdm.web.htmlgen.servlet;

import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.web.htmlgen.ConverterCredentials;
import com.ibm.rdm.web.htmlgen.ConverterCredentials.OAuthCredentials;
import com.ibm.rdm.web.htmlgen.ResourceHtmlGenerationManager;
import com.ibm.rdm.web.htmlgen.ResourcePermissionException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

public class HtmlgenServlet extends HttpServlet {
   private static final long serialVersionUID = 1L;
   private ServletConfig servletConfig;
   private ServletContext servletContext;
   private File parm_cache_dir;
   private boolean parm_log_to_stderr = false;
   /**
    * Starts true; initParams sets it false when the cache directory cannot be prepared, and doGet
    * then answers 500 to every request.
    */
   private boolean initialized = true;
   /**
    * uiThreadStart waits on this monitor until the Display exists, and uiThreadStop waits on
    * signalStopped until it has been disposed.
    */
   private final static Object signalStarted = new Object();
   private final static Object signalStopped = new Object();
   private final static String CLASS_NAME = HtmlgenServlet.class.getName();
   /**
    * Checked in this order with isUserInRole; each match is appended to the roles part of the
    * delegate header.
    */
   public final static String JAZZ_ROLES [] = {"JazzAdmins", "JazzUsers", "JazzGuests", "JazzDWAAdmins"};
   /**
    * Static, so every servlet instance shares one Display; it is created on the display thread and
    * is null before start and after stop.
    */
   private static Display display = null;
   /**
    * Ends the event loop in uiThread; it is set only by a runnable that runs on the display
    * thread.
    */
   private static boolean destroyed = false;
   private static Integer counter = 0;
   
   @Override
   public void init() throws ServletException {
      System.out.println(NLS.bind(Messages.HtmlGenInitialize, CLASS_NAME));  
      Activator.log(NLS.bind(Messages.HtmlGenInitialize, CLASS_NAME), null, IStatus.INFO);
      
      // initParams runs before uiThreadStart, and uiThreadStart blocks until the Display exists,
      // so doGet can rely on display.syncExec.
      super.init();
      initParams();
      uiThreadStart();
   }

   @Override
protected void doGet(HttpServletRequest httpRequest,
			HttpServletResponse httpResponse) throws ServletException,
			IOException {

      if (!initialized) {
    	 String msg = NLS.bind(Messages.HtmlGenServletError1, CLASS_NAME);  
         Activator.log(msg, null, IStatus.ERROR);
         httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         return;
      }

      String resourceURL   = httpRequest.getParameter("resourceURL");
      String reviewId = httpRequest.getParameter("reviewId");
      String reviewRevision = httpRequest.getParameter("reviewRevision");
      String projectURL   = httpRequest.getParameter("projectURL");
      String baselineId = httpRequest.getParameter("baselineId");
      
      // The resourceURL parameter wins; otherwise the path info is used without its leading slash,
      // e.g. "/a/b.png" becomes "a/b.png".
      String pathInfo = null != resourceURL ? resourceURL
            : (null != httpRequest.getPathInfo() ? httpRequest.getPathInfo().substring(1) : null);
      String contentType = httpRequest.getParameter("contentType");
      String widthString = httpRequest.getParameter("width");
      String heightString = httpRequest.getParameter("height");
      Dimension sizeToUse = null;
      
      // Size is used only when both width and height are present; a non-numeric value makes
      // parseInt throw NumberFormatException out of doGet.
      if (widthString != null && heightString != null){
    	  sizeToUse = new Dimension(Integer.parseInt(widthString), Integer.parseInt(heightString));
      }  
      final Dimension size = sizeToUse;
      
      // Absent flags default to false, and Boolean.parseBoolean gives true only for "true",
      // ignoring case.
      boolean doSuppressCommentingDivCreation = httpRequest.getParameter("doSuppressCommentingDivCreation") != null ? Boolean.parseBoolean(httpRequest.getParameter("doSuppressCommentingDivCreation")) : false;
      boolean doSuppressHtmlCreation = httpRequest.getParameter("doSuppressHtmlCreation") != null ? Boolean.parseBoolean(httpRequest.getParameter("doSuppressHtmlCreation")) : false;
      final int storyboardFrameIndex = httpRequest.getParameter("storyboardFrameIndex") != null ? Integer.parseInt(httpRequest.getParameter("storyboardFrameIndex")) : 0;
      final String originatingUserId = httpRequest.getRemoteUser(); 
      
      if (null == pathInfo) {
         httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
         return;
      }

      // A dot is required because base path and extension are split at the last dot.
      if (-1 == pathInfo.indexOf('.')) {
         httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
         return;
      }
      
      // Collect the Jazz roles of the requesting user for the delegate header
      String originatingUserRoles = "";

      // Example: a user in JazzAdmins and JazzUsers yields "userid=u; roles=default JazzAdmins
      // JazzUsers ", with a trailing space.
      for (String jazzRole : JAZZ_ROLES) {
         if (httpRequest.isUserInRole(jazzRole)) {
            originatingUserRoles += jazzRole + ' ';
         }
      }

      String delegateHeader = "userid=" + originatingUserId + "; roles=default " + originatingUserRoles;
      
      final String basePathInfo = getBasePathInfo(pathInfo);
      final String pathInfoExtension = getPathInfoExtension(pathInfo);
      final String revision = httpRequest.getParameter("revision");
      		
      final String baseCacheFileName;
      // For png/jpg without a revision, the cache name is the last path segment of the base path,
      // e.g. "x/y/img.png" gives "img"; otherwise the name encodes the full path and the request
      // options.
      if ((pathInfoExtension.equals("png") || pathInfoExtension.equals("jpg")) && revision == null) {
    	  baseCacheFileName = basePathInfo.substring(basePathInfo.lastIndexOf('/') + 1);
      	}
      else {
    	  baseCacheFileName = getBaseCacheFileName(basePathInfo, revision, size, contentType, storyboardFrameIndex, baselineId, reviewRevision);
      }

      if (basePathInfo.length() == 0) {
         httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
         return;
      }

      // The name is resolved canonically, so a name that climbs out of the cache directory, e.g.
      // through "..", is refused with 403.
      if (!isAllowedToReadFromDirectoryOfFile(baseCacheFileName)) {
         httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
         return;
      }
      
      ConverterCredentials converterCredentials = createOAuthCredentials(httpRequest);
      
      // Such images are served only if this credential key already lists the name, which addAccess
      // records when a revisioned request found its file.
      if ((pathInfoExtension.equals("png") || pathInfoExtension.equals("jpg") ) && revision == null) {
        if (!PNGAccessManager.getInstance().isAccessAllowed((OAuthCredentials) converterCredentials, baseCacheFileName)) {
          httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
          return;
        }
      }

      final StringBuilder logMessageBuilder = new StringBuilder("request ");
      synchronized (counter) {
         // "%4d" pads the number to four characters, e.g. 7 becomes "   7".
         logMessageBuilder.append(String.format("%4d", ++counter));
         logMessageBuilder.append(" at ");
         logMessageBuilder.append(new Date());
      }

      final String message1 = "SyncExec " + logMessageBuilder + '\n';
      final String message2 = "Handled  " + logMessageBuilder;

      if (Platform.inDebugMode()) {
          Activator.log("HtmlgenServlet", "doGet", message2);
      }
     
	  // syncExec runs the runnable on the display thread and blocks until it finishes, so requests
	  // are handled one at a time and the response is complete before doGet returns.
	  display.syncExec(new Runnable() {
		public void run() {
	  	if (Platform.inDebugMode()) {
			    Activator.log(CLASS_NAME, "doGet", message1);
			}
		
		try {
				// Bundle start failures are only logged, and processing continues.
				Activator.getDefault();
				Activator.startRequiredBundles();
		} catch (Exception e1) {
				Activator.log(null, e1, IStatus.ERROR);
		}
				
		try {
            
        // Without either condition, no generation happens and the file must already be in the
        // cache.
        if( doSuppressHtmlCreation || pathInfo.endsWith(".html") ) {
            /*
             * request requires content processing.
             */
            try {
               generateContent(converterCredentials, delegateHeader, originatingUserId, "invalidnotused", contentType, basePathInfo, baseCacheFileName, revision, storyboardFrameIndex, reviewId, reviewRevision, projectURL, baselineId, size, doSuppressCommentingDivCreation);
            } catch (ResourcePermissionException e) {
               Activator.log(e);
               httpResponse.setStatus(403);
               PNGAccessManager.getInstance().denyAccess((OAuthCredentials) converterCredentials, baseCacheFileName);
               ServletOutputStream os = httpResponse.getOutputStream();
               for(URL url: e.getUnauthorizedResourcs()){
            	   os.print(url.toString() + " ");
               }
               return;
            } catch (IOException e) {
               String msg = NLS.bind(Messages.HtmlGenServletError2, CLASS_NAME);  
               Activator.log(msg, e, IStatus.ERROR);
               httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
               return;
            } catch (InterruptedException e) {
               String msg = NLS.bind(Messages.HtmlGenServletError2, CLASS_NAME);  
               Activator.log(msg, e, IStatus.ERROR);
               httpResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
               return;
            }
        }
        
        // The MIME type is looked up from the path's extension, and unknown types fall back to
        // application/octet-stream.
        String contentType = servletContext.getMimeType(pathInfo);

        if (null == contentType) {
           contentType = "application/octet-stream";
        }

        // The cache file is the base name plus the requested extension, e.g. "img" and "png" give
        // "img.png" in parm_cache_dir.
        String cachedFileName = baseCacheFileName + '.' + pathInfoExtension;
        File cachedFile = new File(parm_cache_dir, cachedFileName);
        
        if (!cachedFile.exists()) {
           String msg = NLS.bind(Messages.HtmlGenServletError4, CLASS_NAME, cachedFileName);  
            Activator.log(msg, null, IStatus.ERROR);
            httpResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // A revisioned request that found its file grants these credentials later access to the
        // same base name.
        if ( revision != null  ) {
        	PNGAccessManager.getInstance().addAccess((OAuthCredentials) converterCredentials, baseCacheFileName);
        }

        // Buffer size, content type and status are set before getOutputStream is used to write.
        httpResponse.setBufferSize(4096);
        httpResponse.setContentType(contentType);
        httpResponse.setStatus(200);

        InputStream iStream;
        
        try {
           iStream =
                 new FileInputStream(cachedFile);
        } catch (FileNotFoundException e) {
           // If the file cannot be opened after the exists check, the failure is only logged;
           // status 200 is already set and the body stays empty.
           String msg = NLS.bind(Messages.HtmlGenServletError5, CLASS_NAME);  
           Activator.log(msg, e, IStatus.ERROR);
           return;
        }

        BufferedInputStream biStream = null;
        OutputStream        oStream  = null;
        final int bufferSize = 4096;
        
        try {
           biStream = new BufferedInputStream(iStream, bufferSize);
           oStream = httpResponse.getOutputStream();

           byte[] buffer = new byte [bufferSize];
           
           // Copies 4096-byte chunks until read returns -1; the return inside the try still runs
           // finally, which closes both streams.
           for(;;) {
              int read = biStream.read(buffer, 0, buffer.length);
              
              if (-1 == read) {
                 return;
              }
              
              oStream.write(buffer, 0, read);
           }
        } catch (IOException e) {
           String msg = NLS.bind(Messages.HtmlGenServletError6, CLASS_NAME);  
           Activator.log(msg, e, IStatus.ERROR);
           return;
        } finally {
           if (null != oStream) {
              oStream.close();
           }
           
           if (null != biStream) {
              biStream.close();
           }
        }
        } catch (Exception e) {
        	String msg = NLS.bind(Messages.HtmlGenServletError7, CLASS_NAME);  
            Activator.log(msg, e, IStatus.ERROR);
            return;
        } 
     }});
	  
	  return;
    }
   
   private ConverterCredentials createOAuthCredentials(HttpServletRequest httpRequest) {
     String oauthToken = httpRequest.getParameter("oauthToken");
     String requestTokenSecret = httpRequest.getParameter("requestTokenSecret");
     String requestURL = httpRequest.getRequestURL().toString();
     String requestURI = httpRequest.getRequestURI();
     int index = requestURL.indexOf(requestURI);
     String serverURL = requestURL.substring(0, index);
     serverURL += "/rdm" + "/";
     return new OAuthCredentials(serverURL, oauthToken, requestTokenSecret);
  }

   /**
    * Generates the resource files into the cache directory.
    */
   private void generateContent(ConverterCredentials converterCredentials, 
		   						String delegateHeader,
		                        String originatingUserId,
		                        String originatingUserPassword,
		                        String contentType, 
		                        String basePathInfo,
		                        String baseCacheFileName, 
		                        String revision, 
		                        int storyboardFrameIndex, 
		                        String reviewId, 
		                        String reviewRevision, 
		                        String projectURL, 
		                        String baselineID, 
		                        Dimension size, 
		                        boolean doSuppressCommentingDivCreation)
         throws ResourcePermissionException, IOException, InterruptedException {
     	Map<String, String> replacements = new HashMap<String, String> ();
    	replacements.put("resourceURL", basePathInfo);
    	replacements.put("revision", revision);
    	replacements.put("basename", baseCacheFileName);
    	replacements.put("directory", parm_cache_dir.getCanonicalPath());
    	 
    	// The manager receives the request options together with the canonical cache directory and
    	// base name, and generateResourceFiles writes its output there; doGet then reads
    	// baseCacheFileName plus the extension, and exceptions propagate to doGet's handlers.
    	final ResourceHtmlGenerationManager resourceHtmlGenerationManager = 
        new ResourceHtmlGenerationManager(converterCredentials,
        									delegateHeader, originatingUserId, originatingUserPassword,
        									basePathInfo, revision, 
        									contentType, 
        									storyboardFrameIndex, 
        									reviewId, reviewRevision, projectURL, baselineID, 
        									size,doSuppressCommentingDivCreation,
        									parm_cache_dir.getCanonicalPath(), 
        									baseCacheFileName);
    	
    	resourceHtmlGenerationManager.generateResourceFiles();
         
   }

   /**
    * Appending the separator before the prefix test keeps a sibling such as "cache2" from matching
    * the directory "cache".
    */
   private boolean isAllowedToReadFromDirectoryOfFile(String pathlessFilename)
         throws IOException {
      String cacheDirectoryName = parm_cache_dir.getCanonicalPath();
      String filePath =
            new File(parm_cache_dir, pathlessFilename).getCanonicalPath();
      String cacheDirectoryPrefix = cacheDirectoryName.endsWith(File.separator)
            ? cacheDirectoryName : cacheDirectoryName + File.separator;

      if (filePath.startsWith(cacheDirectoryPrefix)) {
         return true;
      }

      return false;
   }
   
   /**
    * Slashes, question marks and colons become underscores, followed by the revision and the
    * optional suffixes in a fixed order, e.g. "a/b:c", revision "3" and size 10x20 give
    * "a_b_c3_10x20"; a null revision is appended as "null".
    */
   private String getBaseCacheFileName(String pathInfo, String revision, Dimension size, String contentType, int storyboardFrameIndex, String baselineId, String reviewRevision) {
      pathInfo = pathInfo.replace("/", "_");
      pathInfo = pathInfo.replace("?", "_");
      pathInfo = pathInfo.replace(":", "_");
      String baseCacheFileName = pathInfo + revision;
      // Only storyboard content gets the frame suffix, e.g. "_frame0" by default.
      if (contentType.equals(MimeTypeRegistry.STORY.getMimeType())) {
    	  baseCacheFileName += "_frame" + storyboardFrameIndex;
      }
      if (size != null) {
    	  baseCacheFileName += "_" + size.width + "x" + size.height;
      }
      if (reviewRevision != null) {
    	  baseCacheFileName += "_r_" + reviewRevision ;
      }
      if (baselineId != null) {
    	  baseCacheFileName += "_s_" + baselineId;
      }
      
      return baseCacheFileName;
   }
   
   private String getBasePathInfo(String pathInfo) {
      // Splits at the last dot, e.g. "a/b.c.png" gives "a/b.c".
      return pathInfo.substring(0, pathInfo.lastIndexOf('.'));
   }

   private String getPathInfoExtension(String pathInfo) {
      // Uses the same last dot, so "a/b.c.png" gives "png".
      return pathInfo.substring(1 + pathInfo.lastIndexOf('.'));
   }

   /**
    * Drains a stream line by line on a new thread, logging each line in debug mode, until end of
    * stream or an IOException, then closes the reader; the caller does not wait.
    */
   private void processOutput(final String streamName, final InputStream iStream) {
      Runnable runnable = new Runnable() {
         public void run() {
            InputStreamReader isReader = new InputStreamReader(iStream);
            BufferedReader bReader = new BufferedReader(isReader);

            for (;;) {
               String line;
               
               try {
                  line = bReader.readLine();
               } catch (IOException e) {
                  break;
               }
               
               if (null == line) {
                  break;
               }

               if (Platform.inDebugMode()) {
                  Activator.log(streamName + ": " + line, null, IStatus.INFO);
               }
            }
            
            try {
               bReader.close();
            } catch (IOException e) {}
         }
      };
      
      Thread thread = new Thread(runnable, streamName + " handler for " + this.getClass().getName());
      
      thread.start();
   }

   /**
    * Init the parameters
    */
   private void initParams() {
      servletConfig = getServletConfig();
      servletContext = getServletContext();

      final String parm_log_to_stderr = "log-to-stderr";
      // The flag is turned on only when the system property equals "true" exactly.
      String logValue = System.getProperty(parm_log_to_stderr);
      if ("true".equals(logValue)) {
    	  this.parm_log_to_stderr = true;
      }

      /* Get the cache directory */
      final String parm_cache_dir = "com.ibm.rdm.web.converter.cachedir";
      // The cache directory is the working directory plus the configured relative name;
      // String.valueOf turns a missing user.dir into "null".
      StringBuilder cache_dir_builder = new StringBuilder(String.valueOf(System.getProperty("user.dir")));
      cache_dir_builder.append(File.separator);
      cache_dir_builder.append(com.ibm.rdm.web.htmlgen.Activator.ComposerWebProperties.getProperty(parm_cache_dir));
      Object value = cache_dir_builder.toString();
      if ( Platform.inDebugMode()) {
        Activator.log( CLASS_NAME, "initParams", "The generated image cache_dir is set to: "+value );
      }
      
      if (null == value) {
         initialized = false;
         String msg = NLS.bind(Messages.HtmlGenServletError8, CLASS_NAME);  
         Activator.log(msg, null, IStatus.ERROR);
      } else {
    	 Object cache_dir = value;
         this.parm_cache_dir = new File((String) cache_dir);
         
         // There are three failure cases: the directory cannot be created, the path is not a
         // directory, or it is not writable; a newly created directory skips the other two checks.
         if (!this.parm_cache_dir.exists()) {
            if (!this.parm_cache_dir.mkdirs()) {
               initialized = false;
               String msg = NLS.bind(Messages.HtmlGenServletError9, CLASS_NAME, cache_dir); 
               Activator.log(msg, null, IStatus.ERROR);
            }
         } else if (!this.parm_cache_dir.isDirectory()) {
            initialized = false;
            String msg = NLS.bind(Messages.HtmlGenServletError10, CLASS_NAME, cache_dir); 
            Activator.log(msg, null, IStatus.ERROR);
         } else if (!this.parm_cache_dir.canWrite()) {
            initialized = false;
            String msg = NLS.bind(Messages.HtmlGenServletError11, CLASS_NAME, cache_dir); 
            Activator.log(msg, null, IStatus.ERROR);
         }
      }
   }

   @Override
	public void destroy() {
		// The display thread is stopped before the container's own destroy runs.
		uiThreadStop();
		super.destroy();
	}
   
	/**
	 * Runs on its own thread so that this thread creates and owns the Display; it signals the
	 * starter, dispatches events until destroyed is set, then disposes the Display and signals the
	 * stopper.
	 */
	private void uiThread() {
		display = new Display();

		synchronized (signalStarted) {
			signalStarted.notify();
		}

		while (!destroyed) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		display.dispose();
		display = null;

		synchronized (signalStopped) {
			signalStopped.notify();
		}
	}

	private void uiThreadStart() {
		Runnable runnable = new Runnable() {
			public void run() {
				uiThread();
			}
		};

		// The lock is held while the thread starts and until wait releases it, so the notify in
		// uiThread, which needs the same lock, cannot come before the wait.
		synchronized (signalStarted) {
			if (Platform.inDebugMode()) {
				Activator.log(CLASS_NAME, "uiThreadStart", "Starting SWT Display thread" + '\n');
			}

			new Thread(runnable, "SWT Display Thread").start();

			try {
				signalStarted.wait();
			} catch (InterruptedException e) {
				// An interrupt while waiting is rethrown unchecked, so init fails instead of
				// continuing without a Display.
				throw new RuntimeException(e);
			}
			
		    if (Platform.inDebugMode()) {
		      Activator.log(CLASS_NAME, "uiThreatStart", "Started  SWT Display thread" + '\n');
		    }
		}
	}

	private void uiThreadStop() {
	    // Holding signalStopped before posting means the final notify cannot be missed; asyncExec
	    // also wakes the sleeping loop so it sees destroyed.
	    synchronized (signalStopped) {
    		display.asyncExec(new Runnable() {
       		  public void run() {
            			HtmlgenServlet.destroyed = true;
        		}
    		});

    		try {
        		signalStopped.wait();
    		} catch (InterruptedException e) {
        		throw new RuntimeException(e);
    		}
        }
	}
}
