package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.transport.ITeamContentService;
import com.ibm.team.repository.common.transport.ITeamRestService;
import com.ibm.team.repository.common.transport.ITeamService;
import com.ibm.team.repository.common.transport.ITeamServiceContext;
import com.ibm.team.repository.service.IScheduledTask;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Per-thread state of the service call being handled: the caller's identities, the servlet objects
 * and streams, and the response headers to add. The statics record the first repository and
 * request URLs seen by any context in this JVM.
 */
public class TeamServiceContext implements ITeamServiceContext
{
   private static ThreadLocal<TeamServiceContext> threadLocal = new ThreadLocal<TeamServiceContext>();

   private static Object firstRepoURLLock = new Object();
   private static String firstRepoURL;
   private static Object firstRequestURLLock = new Object();
   private static String firstRequestURL;

   // Instance fields
   private boolean pristine;               // true means nothing has been set into the context
   private boolean impersonatingUser;
   private UUID contributor;
   private UUID contributorRecord;
   private UUID[] contributorIdentities;
   private UUID originalContributor;
   private UUID originalContributorRecord;
   private UUID[] originalContributorIdentities;
   private HttpServlet httpServlet;
   private HttpServletRequest httpServletRequest;
   private HttpServletResponse httpServletResponse;
   private String servletUriQueryString;
   private InputStream inputStream;
   private OutputStream outputStream;
   private String method;
   private String contentEncoding;
   private ITeamService teamService;
   private String uri;
   private String userid;
   private String repoURL;
   private String requestRepositoryURL; // URL used in the original request, in case it's something like a load balancer instead of the JazzParticipant URL
   private String localServerURL; /* Local server URL */
   private Map<String, Set<String>> responseHeaderMap;

   // key used in the HTTP session information to store the userid.
   public static final String HTTP_SESSION_KEY_USERID = "com.ibm.team.repository.common.services_Session_Userid";

   /**
    * Creates and installs a pristine context on first use in a thread, so a caller that has set
    * nothing gets executingInMethod() false. Never returns null.
    */
   public static TeamServiceContext getCurrent()
   {
      TeamServiceContext tsc = threadLocal.get();
      if (tsc == null)
      {
         tsc = new TeamServiceContext();
         threadLocal.set(tsc);
      }
      return tsc;
   }

   /**
    * Returns the previous context, possibly null, so callers can restore it in a finally block.
    * Passing null makes the next getCurrent build a fresh context.
    */
   public static TeamServiceContext setCurrent(TeamServiceContext context)
   {
      TeamServiceContext oldValue = threadLocal.get();
      threadLocal.set(context);
      return oldValue;
   }

   /**
    * Runs the specified task under the context of the Administrator user.
    * @param <T>
    * @param runnable the runnable to execute under the admin user.
    * @return the result of running the runnable,
    * @throws TeamRepositoryException
    */
   public static <T> T runAsAdmin(ITransactionRunnable<T> runnable) throws TeamRepositoryException
   {
      // The copy keeps the caller's servlet request, response, streams and URLs so the runnable
      // can still reach them.
      TeamServiceContext adminContext = duplicateContext();  // start with the current context
      // The ADMIN userid and admin UUIDs replace the caller's identity; the original-contributor
      // fields and the impersonation flag are copied unchanged.
      adminContext.setUserid("ADMIN");
      adminContext.setContributorUUID(Contributor.ADMIN_UUID);
      adminContext.setContributorRecordUUID(ContributorRecord.ADMIN_UUID);
      adminContext.setContributorIdentities(new UUID[] { Contributor.ADMIN_UUID });
      TeamServiceContext savedContext = TeamServiceContext.setCurrent(adminContext);
      T o;
      try
      {
         // The flag is cleared only while the runnable runs. The inner finally restores the
         // previous value before the outer finally restores the caller's context, so both are
         // undone even when run() throws.
         Boolean previousCSRFValue = SecurityHelper.setCouldBeSCRFAttack(false);
         try
         {
            o = runnable.run();
         }
         finally
         {
            SecurityHelper.setCouldBeSCRFAttack(previousCSRFValue);
         }
      }
      finally
      {
         TeamServiceContext.setCurrent(savedContext);
      }
      return o;
   }

   /**
    * Copies field references, not contents: the identity arrays and the response header map are
    * shared with the current context, so headers added to either are seen by both. The getters
    * substitute GUEST values for unset identities and every setter marks the copy as used, so a
    * copy of any existing context reports executingInMethod() true. With no current context the
    * result is pristine and empty.
    */
   public static TeamServiceContext duplicateContext()
   {
      TeamServiceContext tsc = new TeamServiceContext();
      TeamServiceContext current = threadLocal.get();
      if (current != null)
      {
         tsc.setContributorUUID(current.getContributorUUID());
         tsc.setContributorRecordUUID(current.getContributorRecordUUID());
         tsc.setContributorIdentities(current.getContributorIdentities());
         tsc.setOrginalContributorUUID(current.getOriginalContributorUUID());
         tsc.setOriginalContributorRecordUUID(current.getOriginalContributorRecordUUID());
         tsc.setOriginalContributorIdentities(current.getOriginalContributorIdentities());
         tsc.setHttpServlet(current.getHttpServlet());
         tsc.setHttpServletRequest(current.getHttpServletRequest());
         tsc.setHttpServletResponse(current.getHttpServletResponse());
         tsc.setServletUriQueryString(current.getServletUriQueryString());
         tsc.setInputStream(current.getInputStream());
         tsc.setMethod(current.getMethod());
         tsc.setOuputStream(current.getOutputStream());
         tsc.setRepositoryURL(current.getRepositoryURL());
         tsc.setRequestRepositoryURL(current.getRequestRepositoryURL());
         tsc.setLocalServerURL(current.getLocalServerURL());
         tsc.setTeamService(current.getTeamService());
         tsc.setUri(current.getUri());
         tsc.setUserid(current.getUserid());
         tsc.setImpersonatingUser(current.isImpersonatingUser());
         tsc.setResponseHeaders(current.getResponseHeaders());
      }
      return tsc;
   }

   /**
    * Impersonate the specified Contributor:  replaces the current TeamServiceContext with a new one (based on the current one)
    * with the new ContributorUUID etc.
    * @throws InternalRepositoryException
    */
   public static TeamServiceContext pushImpersonation(String userId, UUID contributorUUID, UUID contributorRecordUUID, UUID[] contributorIdentities) throws InternalRepositoryException
   {
      // Returns the context that was current before, possibly null. It must be handed back to
      // popImpersonation to undo this call.
      if (userId == null)
      {
         throw new InternalRepositoryException("userId is null");
      }
      if (contributorUUID == null)
      {
         throw new InternalRepositoryException("contributorUUID is null");
      }
      if (contributorRecordUUID == null)
      {
         throw new InternalRepositoryException("contributorRecordUUID is null");
      }
      if (contributorIdentities == null)
      {
         throw new InternalRepositoryException("contributorIdentities is null");
      }
      TeamServiceContext newCurrent = duplicateContext();
      // Impersonation needs a context that has already been used for a call and has a userid. The
      // contributor check cannot fail here, since the getter falls back to GUEST. The caller's
      // identity moves into the original fields, so nested pushes record only the identity
      // directly before them.
      if (newCurrent.executingInMethod() && newCurrent.getUserid() != null && newCurrent.getContributorUUID() != null)
      {
         newCurrent.setUserid(userId);
         newCurrent.setOrginalContributorUUID(newCurrent.getContributorUUID());
         newCurrent.setOriginalContributorRecordUUID(newCurrent.getContributorRecordUUID());
         newCurrent.setOriginalContributorIdentities(newCurrent.getContributorIdentities());
         newCurrent.setContributorUUID(contributorUUID);
         newCurrent.setContributorRecordUUID(contributorRecordUUID);
         newCurrent.setContributorIdentities(contributorIdentities);
         newCurrent.setImpersonatingUser(true);
         return TeamServiceContext.setCurrent(newCurrent);
      }
      else
      {
         throw new InternalRepositoryException("Not in a valid method");
      }
   }

   /**
    * Only the current context's impersonation flag is checked. It is cleared and then replaced by
    * saved, so identity, servlet and header values set during impersonation do not survive.
    */
   public static void popImpersonation(TeamServiceContext saved) throws InternalRepositoryException
   {
      TeamServiceContext current = TeamServiceContext.getCurrent();
      if (!current.isImpersonatingUser())
      {
         throw new InternalRepositoryException("Not currently impersonating");
      }
      current.clear();
      TeamServiceContext.setCurrent(saved);
   }

   /**
    * Get the repository URL that was first request by this instance of the JazzParticipant.
    * Will receive this information once an HTTP request has occurred.
    * This context is also coded to ask a scheduled task for it's status so that non-HTTP request calls (such as internal calls via
    * the message Bus) can also get the repository URL.
    * In both cases it will wait until a repository URL has been set into the context.
    * @param task The scheduled task checking for the URL.
    * Callers should check for task canceled status when this method returns.
    * @return the repository URL from the first HTTP request this server instance saw.
    */
   public static String getFirstRepoURL(IScheduledTask task)
   {
      // Waits in 500 ms slices so a cancelled task is noticed within half a second even without a
      // notify. Returns null if the task is cancelled before any URL is recorded, and an interrupt
      // ends the wait with a RuntimeException.
      synchronized (firstRepoURLLock)
      {
         while (firstRepoURL == null && !task.isCancelled())
         {
            try
            {
               firstRepoURLLock.wait(500);
            }
            catch (InterruptedException e)
            {
               throw new RuntimeException("Failed to get a valid repo URL", e);
            }
         }
         return firstRepoURL;
      }
   }

   /**
    * Just like getFirstRepoUrl() except that it gets set on ALL requests.
    */
   public static String getFirstRequestURL(IScheduledTask task)
   {
      // Uses the same waiting rules as getFirstRepoURL, keyed to the first request repository URL.
      synchronized (firstRequestURLLock)
      {
         while (firstRequestURL == null && !task.isCancelled())
         {
            try
            {
               firstRequestURLLock.wait(500);
            }
            catch (InterruptedException e)
            {
               throw new RuntimeException("Failed to get a valid request URL", e);
            }
         }
         return firstRequestURL;
      }
   }

   /**
    * Private, so contexts come only from getCurrent and duplicateContext.
    */
   private TeamServiceContext()
   {
      clear();
   }

   /**
    * Resets every field except the three URL fields, which keep their values. Afterwards the
    * context is pristine again.
    */
   public void clear()
   {
      pristine = true;
      impersonatingUser = false;
      contributor = null;
      contributorRecord = null;
      contributorIdentities = null;
      originalContributor = null;
      originalContributorRecord = null;
      originalContributorIdentities = null;
      httpServlet = null;
      httpServletRequest = null;
      httpServletResponse = null;
      servletUriQueryString = null;
      inputStream = null;
      outputStream = null;
      method = null;
      contentEncoding = null;
      teamService = null;
      uri = null;
      userid = null;
      responseHeaderMap = null;
   }

   public boolean executingInMethod()
   {
      return !pristine;
   }

   public ITeamService getTeamService()
   {
      return teamService;
   }

   public TeamServiceContext setTeamService(ITeamService value)
   {
      pristine = false;
      teamService = value;
      return this;
   }

   public String getMethod()
   {
      return method;
   }

   public TeamServiceContext setMethod(String value)
   {
      pristine = false;
      method = value;
      return this;
   }

   public Map<String, Set<String>> getResponseHeaders()
   {
      return responseHeaderMap;
   }

   public void setResponseHeaders(Map<String, Set<String>> headers)
   {
      pristine = false;
      responseHeaderMap = headers;
   }

   /**
    * A null or empty name is ignored without marking the context as used, and a null value is
    * stored as an empty string. Values for each name are kept in a set, so adding the same pair
    * twice keeps one entry and order is not preserved.
    */
   public void addResponseHeader(String name, String value)
   {
      if (name == null || name.length() == 0)
      {
         return;
      }
      if (value == null)
      {
         value = "";
      }

      pristine = false;

      if (responseHeaderMap == null)
      {
         responseHeaderMap = new HashMap<String, Set<String>>(7);
      }

      Set<String> values = responseHeaderMap.get(name);
      if (values == null)
      {
         values = new HashSet<String>(7);
         responseHeaderMap.put(name, values);
      }
      values.add(value);
   }

   public String getContentEncoding()
   {
      return contentEncoding;
   }

   public TeamServiceContext setContentEncoding(String value)
   {
      pristine = false;
      contentEncoding = value;
      return this;
   }

   public String getUserid()
   {
      return userid;
   }

   public TeamServiceContext setUserid(String value)
   {
      pristine = false;
      userid = value;
      return this;
   }

   public UUID getContributorUUID()
   {
      // Never returns null; the GUEST fallback is stored, but pristine is left unchanged.
      if (contributor == null)
      {
         // this should not happen.  All calls into the repository should set a value (probably GUEST).
         // If this happens, then we are getting a call directly into the business logic layer without
         // first calling a HTTP login() method
         contributor = Contributor.GUEST_UUID;
      }
      return contributor;
   }

   public TeamServiceContext setContributorUUID(UUID value)
   {
      pristine = false;
      contributor = value;
      return this;
   }

   public UUID getContributorRecordUUID()
   {
      if (contributorRecord == null)
      {
         // this should not happen.  All calls into the repository should set a value (probably GUEST).
         // If this happens, then we are getting a call directly into the business logic layer without
         // first calling a HTTP login() method.
         contributorRecord = ContributorRecord.GUEST_UUID;
      }
      return contributorRecord;
   }

   public TeamServiceContext setContributorRecordUUID(UUID value)
   {
      pristine = false;
      contributorRecord = value;
      return this;
   }

   /**
    * Never returns null: an unset value becomes a one-element GUEST array and is stored. The array
    * is returned as held, so changes made by the caller alter this context.
    */
   public UUID[] getContributorIdentities()
   {
      if (contributorIdentities == null)
      {
         contributorIdentities = new UUID[] { Contributor.GUEST_UUID };
      }
      return contributorIdentities;
   }

   public TeamServiceContext setContributorIdentities(UUID[] value)
   {
      pristine = false;
      contributorIdentities = value;
      return this;
   }

   public HttpServlet getHttpServlet()
   {
      return httpServlet;
   }

   public TeamServiceContext setHttpServlet(HttpServlet value)
   {
      pristine = false;
      httpServlet = value;
      return this;
   }

   public HttpServletRequest getHttpServletRequest()
   {
      return httpServletRequest;
   }

   public TeamServiceContext setHttpServletRequest(HttpServletRequest value)
   {
      pristine = false;
      httpServletRequest = value;
      return this;
   }

   public HttpServletResponse getHttpServletResponse()
   {
      return httpServletResponse;
   }

   public TeamServiceContext setHttpServletResponse(HttpServletResponse value)
   {
      pristine = false;
      httpServletResponse = value;
      return this;
   }

   public String getServletUriQueryString()
   {
      return servletUriQueryString;
   }

   public TeamServiceContext setServletUriQueryString(String parmString)
   {
      pristine = false;
      servletUriQueryString = parmString;
      return this;
   }

   public String getRepositoryURL()
   {
      return repoURL;
   }

   /**
    * Unlike most setters, this one does not clear pristine. The first non-null URL set on any
    * thread becomes firstRepoURL for the life of the JVM and wakes threads waiting in
    * getFirstRepoURL; a null here leaves it unset.
    */
   public TeamServiceContext setRepositoryURL(String repoURL)
   {
      this.repoURL = repoURL;
      synchronized (firstRepoURLLock)
      {
         if (firstRepoURL == null)
         {
            firstRepoURL = repoURL;
            firstRepoURLLock.notifyAll();
         }
      }
      return this;
   }

   public String getRequestRepositoryURL()
   {
      return this.requestRepositoryURL;
   }

   /**
    * Follows the same rule as setRepositoryURL, for firstRequestURL, which getFirstRequestURL
    * waits on.
    */
   public TeamServiceContext setRequestRepositoryURL(String requestURL)
   {
      this.requestRepositoryURL = requestURL;
      synchronized (firstRequestURLLock)
      {
         if (firstRequestURL == null)
         {
            firstRequestURL = requestURL;
            firstRequestURLLock.notifyAll();
         }
      }
      return this;
   }

   public String getLocalServerURL()
   {
      return this.localServerURL;
   }

   public TeamServiceContext setLocalServerURL(String url)
   {
      this.localServerURL = url;
      return this;
   }

   public InputStream getInputStream()
   {
      return inputStream;
   }

   public TeamServiceContext setInputStream(InputStream value)
   {
      pristine = false;
      inputStream = value;
      return this;
   }

   public OutputStream getOutputStream()
   {
      return outputStream;
   }

   public TeamServiceContext setOuputStream(OutputStream value)
   {
      pristine = false;
      outputStream = value;
      return this;
   }

   public String getUri()
   {
      return uri;
   }

   public TeamServiceContext setUri(String value)
   {
      pristine = false;
      uri = value;
      return this;
   }

   /**
    * Checks the role against the HttpServletRequest when one is set; otherwise falls back
    * on the userid held in this context.
    */
   public boolean isUserInRole(String roleName)
   {
      HttpServletRequest request = getHttpServletRequest();
      if (request != null)
      {
         if (request.isUserInRole(roleName))
         {
            return true;
         }
      }
      if (request != null && request.getRemoteUser() != null)
      {
         // user is properly authenticated - treat them as not being a member of the specified role if they aren't a member
         return false;
      }
      if (userid == null || "GUEST".equals(userid))
      {
         // user isn't properly authenticated and they aren't known by the system.
         // treat them as being a member of the JazzGuests group only in order to be able to bootstrap
         // the access control system.  In all other cases, we won't know that they are a member of
         // JazzGuests
         return "JazzGuests".equals(roleName);
      }
      // user isn't properly authenticated, but they have some other userid.
      // don't know what role they are a member of, so behave as if they are a member of any role.
      return true;
   }

   /**
    * The original fields are set by pushImpersonation to the identity active before it, and their
    * setters leave pristine unchanged.
    */
   public UUID getOriginalContributorUUID()
   {
      return originalContributor;
   }

   public TeamServiceContext setOrginalContributorUUID(UUID originalContributor)
   {
      this.originalContributor = originalContributor;
      return this;
   }

   public UUID getOriginalContributorRecordUUID()
   {
      return originalContributorRecord;
   }

   public TeamServiceContext setOriginalContributorRecordUUID(UUID originalContributorRecord)
   {
      this.originalContributorRecord = originalContributorRecord;
      return this;
   }

   public UUID[] getOriginalContributorIdentities()
   {
      return originalContributorIdentities;
   }

   public TeamServiceContext setOriginalContributorIdentities(UUID[] originalContributorIdentities)
   {
      this.originalContributorIdentities = originalContributorIdentities;
      return this;
   }

   public final boolean isImpersonatingUser()
   {
      return impersonatingUser;
   }

   public void setImpersonatingUser(boolean value)
   {
      pristine = false;
      this.impersonatingUser = value;
   }

   /**
    * Returns false only when writing to the servlet response throws IOException; every case where
    * the connection cannot be probed returns true.
    */
   public boolean isClientConnected()
   {
      if (teamService == null)
      {
         return true;   // if no value has been set, there is no way to tell if the client is still connected or not.
      }
      Object impl = teamService.getImplementation();
      if (impl == null)
      {
         return true; // same as above - we don't have access to the implementation, return true to try and avoid
         // accidentally causing a client connection dropped exception.
      }
      if (impl instanceof ITeamRestService)
      {
         return true; // same as above, we don't know if the client is still connected, so return true.
      }
      if (impl instanceof ITeamContentService)
      {
         return true; // same as above, we don't know if the client is still connected, so return true.
      }

      OutputStream oStream = null;
      Writer writer = null;
      HttpServletResponse hsr = getHttpServletResponse();
      if (hsr == null)
      {
         return true;
      }
      try
      {
         try
         {
            // The servlet API allows only one of getOutputStream and getWriter per response. An
            // IllegalStateException here means the writer was already taken, so the probe goes
            // through it.
            oStream = hsr.getOutputStream();
         }
         catch (IllegalStateException e)
         {
            // output stream has already been retrieved (probably through the writer, and that stream is still open.
            writer = hsr.getWriter();
         }
         // Each call that reaches this point adds one space character to the response body.
         if (oStream != null) // write a space character, which is invisible, but will cause an IOException if the client has disappeared
         {
            oStream.flush();
            oStream.write(' ');
            oStream.flush();
         }
         else
         {
            writer.flush();
            writer.write(' ');
            writer.flush();
         }
         return true; // no exception thrown, so the client connection was not dropped.
      }
      catch (IOException e)
      {
         return false; // we cannot write to the client, so it has been disconnected.
      }
   }
}
