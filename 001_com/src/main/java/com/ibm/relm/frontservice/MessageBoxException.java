/*
 * Carries a user-facing error of type WARNING, ERROR or INFO with a summary, an optional
 * explanation and user action, an HTTP status code and extra response headers. Callers build one
 * through a constructor or wrap, chain the setters that return this, and read it back through the
 * getters. toJson serializes only summary, explanation, user action and type, leaving status code
 * and headers for whatever writes the HTTP response.
 */
package com.ibm.relm.frontservice;

import com.ibm.relm.frontservice.nls.Messages;
import com.ibm.team.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MessageBoxException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public enum Type {
      WARNING, ERROR, INFO
   };

   private final Type type;
   private final String summary;
   private String explanation;
   private String userAction;
   /**
    * Defaults to 409 unless setStatusCode changes it; toJson never includes it.
    */
   private int statusCode = 409;
   private final Map<String, String> responseHeaders;

   public MessageBoxException(Type type, String summary) {
      this(type, summary, null);
   }

   public MessageBoxException(Type type, String summary, Throwable cause) {
      super(summary, cause);
      if (type == null) {
         throw new NullPointerException("type is required");
      }
      // A null summary is replaced by the localized internal-error client string, so callers may
      // pass a null message through.
      this.summary = (summary == null) ? Messages
               .getClientString("RmpsFrontService.InternalError") : summary;
      this.type = type;
      // Starts empty; addResponseHeader writes into it and getResponseHeaders returns this same
      // map, not a copy.
      responseHeaders = new HashMap<String, String>();
   }

   /**
    * Returns an existing MessageBoxException unchanged, keeping its type, status and headers;
    * anything else becomes an ERROR whose summary is the cause's localized message, or the
    * internal-error text when that is null. A null cause throws NullPointerException.
    */
   public static MessageBoxException wrap(Throwable cause) {
      if (cause instanceof MessageBoxException) {
         return (MessageBoxException) cause;
      }
      return new MessageBoxException(Type.ERROR, cause.getLocalizedMessage(), cause);
   }

   public MessageBoxException setExplanation(String explanation) {
      this.explanation = explanation;
      return this;
   }

   public String getExplanation() {
      // If the explanation string isn't explicitly assigned, use the cause's
      // text as the explanation, if and only if the cause's class comes
      // from the com.ibm.relm.productdefapi package or one of its subpackages
      if (this.explanation == null) {
         Throwable cause = getCause();
         if (cause != null) {
            String causeName = cause.getClass().getName();
            if (causeName.startsWith("com.ibm.relm.productdefapi")) {
               return cause.toString();
            }
         }
      }
      return explanation;
   }

   public String getUserAction() {
      return userAction;
   }

   public MessageBoxException setUserAction(String userAction) {
      this.userAction = userAction;
      return this;
   }

   public String getSummary() {
      return summary;
   }

   public Type getType() {
      return type;
   }

   public int getStatusCode() {
      return statusCode;
   }

   public MessageBoxException setStatusCode(int statusCode) {
      this.statusCode = statusCode;
      return this;
   }

   public Map<String, String> getResponseHeaders() {
      return responseHeaders;
   }

   /**
    * A repeated key overwrites the earlier value, as HashMap.put does.
    */
   public MessageBoxException addResponseHeader(String key, String value) {
      this.responseHeaders.put(key, value);
      return this;
   }

   public JSONObject toJson() {
      JSONObject jsonError = new JSONObject();
      String summary = getSummary();
      jsonError.put("summary", summary);

      // Read through getExplanation, so the cause-derived fallback text can appear here too; a
      // null explanation or user action leaves its key out of the object entirely.
      String explanation = getExplanation();
      if (explanation != null) {
         jsonError.put("explanation", explanation);
      }
      String userAction = getUserAction();
      if (userAction != null) {
         jsonError.put("userAction", userAction);
      }
      jsonError.put("type", getType().name());

      return jsonError;
   }
}
