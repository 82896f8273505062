/*
 * Collects the results of checking one module's bindings and renders them as a report, either as
 * plain text or as an HTML page with repair buttons. Callers fill the object through its setters
 * and add methods, then call buildAnalysis, which reads all of that state at once; nothing checks
 * that the sets were filled first. The report compares bindings found by an index query with
 * bindings found in the stored structure, and maps each binding to its bound artifact and any
 * known artifact problem. toModel and fromModel carry only the failure list and the module and
 * configuration parameters through an RDF model.
 */
package com.ibm.rdm.fronting.server.services.debug.internal;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModuleAnalysis;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class DebugModuleAnalysisViewInfo
{
   /**
    * fromModel reads the "analyse" and "configuration" values back out of the query string of the
    * analysis resource's URI.
    */
   public static final String ANALYSE_QUERY_PARAM = "analyse";
   public static final String ANALYSE_ALL_QUERY_PARAM = "analyseAll";
   public static final String CONFIG_QUERY_PARAM = "configuration";
   
   // Module Analysis Data
   private String vvcConfig = null;
   private String moduleConceptUrl = null;
   private String moduleVersionUrl = null;
   private String structureConceptUrl = null;
   private String structureResourceProjectContext = null;
   private String moduleResourceProjectContext = null;
   private String structureResourceComponentUri = null;
   private String moduleResourceComponentUri = null;
   private String moduleRootBindingConceptUrl = null;
   private String structureVersiontUrl = null;
   /**
    * Failure messages; a non-empty list alone makes the report header say FAILED, whatever the
    * binding sets hold.
    */
   private List<String> failures = new ArrayList<String>();
   
   // Binding bits 
   private Module moduleStructure = null;
   /**
    * Stored structure as gzip-compressed bytes, decompressed only when the verbatim section is
    * rendered.
    */
   private byte[] structureBytes;
   /**
    * Binding URLs from the index query; each must be non-null, because buildAnalysis looks each
    * one up in a Hashtable, which throws on a null key.
    */
   private Set<String> bindingsFromQuery = new HashSet<String>();
   private Set<String> bindingsFromStructure = new HashSet<String>();
   /**
    * Both maps are Hashtables, so putting a null binding URL or null artifact throws
    * NullPointerException.
    */
   private Map<String,String> boundArtifactsByBindingFromQuery = new Hashtable<String,String>();
   private Map<String, String> boundArtifactsBybindingFromStructure = new Hashtable<String, String>();
   /**
    * Set differences computed by the caller and passed in whole; they drive both the report
    * sections and which repair buttons appear.
    */
   private Set<String> bindingsFromQueryNotInStructure = new HashSet<String>();
   private Set<String> bindingsFromStructureNotInQuery = new HashSet<String>();
   /**
    * Keyed by bound artifact URL, not by binding URL, so reports reach it through the
    * binding-to-artifact map from the query.
    */
   private Map<String, String> problemBoundArtifacts = new HashMap<String, String>();
   private Set<String> bindingsMissingBoundIdentifier = new HashSet<String>();

   // Binding tasks
   private boolean hasFailureInStructureContext = false;
   /**
    * When set, buildAnalysis leaves out both structure sections and shows only the
    * duplicate-removal button.
    */
   private boolean hasFailureInDuplicateBindings = false;
   
   /**
    * Only the module URL and configuration are known at construction; every other URL stays null
    * until its setter runs and then prints as "null" in the report.
    */
   public DebugModuleAnalysisViewInfo(String moduleUrl, String vvcConfig) {
      this.moduleConceptUrl = moduleUrl;
      this.vvcConfig = vvcConfig;
   }
   
   public String getModuleConceptUrl() {
      return moduleConceptUrl;
   }

   public String getModuleVersiontUrl() {
      return this.moduleVersionUrl;
   }

   public void setModuleVersiontUrl(String moduleVersionUrl) {
      this.moduleVersionUrl = moduleVersionUrl;
   }
   
   public String getVvcConfigurationUrl() {
      return vvcConfig;
   }
   
   /**
    * Set the Project Context of the Structure resource
    */
   public void setStructureResourceProjectContext(String projectContext){
      this.structureResourceProjectContext = projectContext;
   }
   
   public String getStructureResourceProjectContext() {
      return this.structureResourceProjectContext;
   }
   
   /**
    * Set the Project Context of the Module ROOT resource
    */
   public void setModuleResourceProjectContext(String projectContext){
      this.moduleResourceProjectContext = projectContext;
   }

   public String getModuleResourceProjectContext() {
      return this.moduleResourceProjectContext;
   }
   
   public String getModuleResourceComponentUri() {
      return moduleResourceComponentUri;
   }
   
   public String getStructureResourceComponentUri() {
      return structureResourceComponentUri;
   }
   
   public void setHasFailureInStructureContext(boolean state) {
      this.hasFailureInStructureContext = state;
   }
   
   public void setHasFailureInDuplicateBindings(boolean state) {
      this.hasFailureInDuplicateBindings = state;
   }
   
   public boolean hasFailureInStructureContext() {
      return this.hasFailureInStructureContext;
   }
   
   public boolean hasFailureInDuplicateBindings() {
      return this.hasFailureInDuplicateBindings;
   }

   /**
    * Set the Component URI of the Structure resource
    */
   public void setStructureResourceComponentUri(String componentUri){
      this.structureResourceComponentUri = componentUri;
   }
   
   /**
    * Set the Component URI of the Module ROOT resource
    */
   public void setModuleResourceComponentUri(String componentUri){
      this.moduleResourceComponentUri = componentUri;
   }   

   /**
    * Returns the live list, so changes made through it alter hasFailures and the report.
    */
   public List<String> getFailures() {
      return failures;
   }

   public Module getModuleStructure() {
      return moduleStructure;
   }

   public void setModuleStructure(Module moduleStructure) {
      this.moduleStructure = moduleStructure;
   }

   public byte[] getStructureBytes() {
      return structureBytes;
   }

   public void setStructureBytes(byte[] structureBytes) {
      this.structureBytes = structureBytes;
   }

   public Set<String> getBindingsFromQuery() {
      return bindingsFromQuery;
   }
   
   public void addBindingFromQuery(String bindingUrl) {
      bindingsFromQuery.add(bindingUrl);
   }
   
   public String getStructureConceptUrl() {
      return structureConceptUrl;
   }

   public void setModuleRootConceptUrl(String rootConceptUrl) {
      this.moduleRootBindingConceptUrl = rootConceptUrl;
   }
 
   public void setStructureConceptUrl(String structureUrl) {
      this.structureConceptUrl = structureUrl;
   }
   
   public void setStructureVersionUrl(String structureUrl) {
      this.structureVersiontUrl = structureUrl;
   }

   public String getStructureVersionUrl() {
      return this.structureVersiontUrl;
   }

   public void addFailure(String failure){
      failures.add(failure);
   }
      
   /**
    * True exactly when at least one failure message has been added.
    */
   public boolean hasFailures() {
      if (failures.size() > 0) {
         return true;
      }
      return false;
   }

   public Set<String> getBindingsFromQueryNotInStructure() {
      return bindingsFromQueryNotInStructure;
   }

   /**
    * The set is stored as given, not copied; a null here makes buildAnalysis throw when it reads
    * its size.
    */
   public void setBindingsFromQueryNotInStructure(Set<String> bindingsFromQueryNotInStructure) {
      this.bindingsFromQueryNotInStructure = bindingsFromQueryNotInStructure;
   }

   public Set<String> getBindingsFromStructureNotInQuery() {
      return bindingsFromStructureNotInQuery;
   }

   public void setBindingsFromStructureNotInQuery(Set<String> bindingsFromStructureNotInQuery) {
      this.bindingsFromStructureNotInQuery = bindingsFromStructureNotInQuery;
   }

   public Set<String> getBindingsFromStructure() {
      return bindingsFromStructure;
   }

   /**
    * This set has no add method, so it only holds what the caller passes here.
    */
   public void setBindingsFromStructure(Set<String> bindingsFromStructure) {
      this.bindingsFromStructure = bindingsFromStructure;

   }

   /**
    * Putting the same binding URL again replaces its earlier artifact.
    */
   public void addBoundArtifactFromStructure(String bindingUrl, String boundArtifact) {
      boundArtifactsBybindingFromStructure.put(bindingUrl, boundArtifact);
   }

   public void addBoundArtifactFromQuery(String bindingUrl, String boundArtifact) {
      boundArtifactsByBindingFromQuery.put(bindingUrl, boundArtifact);
   }
   
   public Map<String, String> getBoundArtifactFromQuery() {
      return boundArtifactsByBindingFromQuery;
   }
   
   /**
    * A later description for the same artifact URL replaces the earlier one.
    */
   public void addBoundArtifactFailure(String boundArtifactUrl, String description) {
      problemBoundArtifacts.put(boundArtifactUrl, description);
   }
   
   /**
    * Returns the map's key view, so removing a key through it also drops that artifact's
    * description.
    */
   public Set<String> getBoundArtifactsWithFailure() {
      return problemBoundArtifacts.keySet();
   }
   
   public void addBindingsMissingBoundIdentifier(String bindingUrl){
      bindingsMissingBoundIdentifier.add(bindingUrl);
   }
   
   public Set<String> getBindingsMissingBoundIdentifier() {
      return bindingsMissingBoundIdentifier;
   }
   
   /**
    * Plain-text form of the report.
    */
   public String buildAnalysis() {
      return buildAnalysis(false);
   }
   
   /**
    * Builds the report in a fixed order: summary, failures, the two set differences, artifact and
    * identifier problems, the index listing, then the structure sections unless duplicates were
    * found.
    */
   public String buildAnalysis(boolean forWeb) {

      // The button markup goes in as the builder's initial text, so it skips append's whitespace
      // replacement; passing it through append would turn the space in "<button id=" into "&nbsp;"
      // and break the tags.
      String buttonHtml = buildAnalysisButtonHtml(forWeb);
      // In web mode append replaces every space, tab, newline and "---", so tags in appended
      // literals must contain none of them, as "<b>" and "</b>" do not.
      AnalysisStringBuilder sb = new AnalysisStringBuilder(forWeb, buttonHtml);

      // Summary
      sb.append("<b>MODULE ANALYSIS:</b> "+sb.encode(moduleConceptUrl)+" <b>("+(hasFailures() ? "FAILED" : "OK")+")</b>\n");
      sb.append("---\n");
      // An unset field still prints: escapeHtml4 returns null for null input, and concatenating
      // null yields the text "null".
      sb.append("<b>VVC CONFIG  : </b>"+sb.encode(getVvcConfigurationUrl())+"\n");
      sb.append("\n");
      sb.append("<b>Module Concept          : </b>"+ sb.encode(moduleConceptUrl)+"\n");
      sb.append("<b>Module Version          : </b>"+ sb.encode(moduleVersionUrl)+"\n");
      sb.append("<b>Module Root Concept     : </b>"+sb.encode(moduleRootBindingConceptUrl)+"\n");
      sb.append("<b>Structure Blob Concept  : </b>"+sb.encode(structureConceptUrl)+"\n");
      sb.append("<b>Structure Blob Version  : </b>"+sb.encode(structureVersiontUrl)+"\n");

      // Errors
      if (hasFailures()){
         // Each failure is indented by a tab, which web mode turns into five non-breaking spaces.
         sb.append("---\n");
         sb.append("<b>FAILURE SUMMARY:</b>\n");
         for (String fail : failures) {
            sb.append("\t" + sb.encode(fail)+"\n");
         }
      }

      // Binding Analysis
      sb.append("---\n");
      // The count in each header is the set's size at render time, so it matches the lines that
      // follow.
      sb.append("<b>BINDINGS PRESENT IN STRUCTURE BUT MISSING FROM INDEX (" + bindingsFromStructureNotInQuery.size() + ") :</b>\n");
      
      for (String binding : bindingsFromStructureNotInQuery) {
         sb.append(sb.encode(binding)+"\n");
      }
      
      sb.append("---\n");
      sb.append("<b>BINDINGS PRESENT IN INDEX BUT MISSING FROM STRUCTURE (" + bindingsFromQueryNotInStructure.size() + ") :</b>\n");
      for (String binding : bindingsFromQueryNotInStructure) {
         sb.append(sb.encode(binding)+"\n");
      }
      
      sb.append("---\n");
      // Each line shows an artifact URL followed by the description stored for it.
      sb.append("<b>DETECTED ISSUES WITH BOUND ARTIFACTS ("+problemBoundArtifacts.size()+") :</b>\n");
      for (String boundArtifactUrl : problemBoundArtifacts.keySet()) {
         sb.append(sb.encode(boundArtifactUrl)+": "+sb.encode(problemBoundArtifacts.get(boundArtifactUrl)) + "\n");
      }
      
      sb.append("---\n");
      sb.append("<b>DETECTED ISSUES WITH BOUND IDENTIFIERS (" + bindingsMissingBoundIdentifier.size() + ") :</b>\n");
      for (String bindingUrl : bindingsMissingBoundIdentifier){
         sb.append(sb.encode(bindingUrl) + "\n");
      }
      
      sb.append("---\n");
      sb.append("<b>BINDINGS IN INDEX ("+bindingsFromQuery.size()+") :</b>\n");
      for (String bindingUrl : bindingsFromQuery)
      {
         // Each index binding prints as "binding > artifact", with markers appended when the
         // binding is absent from the structure set or its artifact has a recorded problem.
         sb.append("\t"+sb.encode(bindingUrl));
         sb.append(" > "+sb.encode(boundArtifactsByBindingFromQuery.get(bindingUrl)));
         
         // Showing binding *not* in structure
         if (!bindingsFromStructure.contains(bindingUrl))
         {
            sb.append(" < !!NOT IN STRUCTURE >");
         }
         
         // Two-step lookup: binding B1 maps to artifact A1, and if A1 was recorded with "missing",
         // the line ends with " < !! BOUND ARTIFACT - missing>"; a binding with no artifact gives
         // null here, which matches only if a null artifact key was recorded.
         String boundArtifact = boundArtifactsByBindingFromQuery.get(bindingUrl);
         if (problemBoundArtifacts.containsKey(boundArtifact)){
            String error = " < !! BOUND ARTIFACT - " + sb.encode(problemBoundArtifacts.get(boundArtifact))+ ">";
            sb.append(error);
         }
         
         sb.append("\n");
      }
      
      // With duplicate bindings flagged, the tree and verbatim dumps are omitted, leaving the
      // duplicate-removal button as the remaining action.
      if (!hasFailureInDuplicateBindings()) {
         sb.append("---\n");
         sb.append("<b>BINDING STRUCTURE FROM STORAGE ("+bindingsFromStructure.size()+") :</b>\n");
         renderStructure(sb);

         sb.append("---\n");
         sb.append("<b>VERBATIM GUNZIPPED STRUCTURE:</b>\n");
         // The verbatim text is still sent through append, so in web mode its newlines become
         // "<br/>" and keep the XML's line layout.
         sb.append(renderVerbatimStructure());
         sb.append("---\n");
      }
      return sb.toString();
   }

   /**
    * Builds one heading, button and script block for each condition that holds, in a fixed order,
    * and joins them into one string.
    */
   private String buildAnalysisButtonHtml(boolean forWeb)
   {
      String buttonHtml = "";
      // Values embedded in JavaScript string literals must be escaped
      String jsModuleUrl = StringEscapeUtils.escapeEcmaScript(moduleConceptUrl);
      String jsVvcConfig = StringEscapeUtils.escapeEcmaScript(vvcConfig);

      // Each script reads its button by id and stores its request URL in a global variable with
      // its own name; the click handlers look that name up when clicked, so a repeated name in a
      // later block would point an earlier button at the later URL.
      if (forWeb && !bindingsFromQueryNotInStructure.isEmpty()){
         buttonHtml += "<h3>Actions on bindings missing from structure</h3>" +
               "<div><button id='reparentUnboundButton'>Re-parent Unbound Links</button> " +
            "<button id='deleteUnboundButton'>Delete Unbound Links</button></div>" + 
            "<script>var b = document.getElementById('deleteUnboundButton')," +
            "encodedModuleUri = encodeURIComponent('"+jsModuleUrl+"')," + 
            "encodedConfigUri = encodeURIComponent('"+jsVvcConfig+"');" + 
            "var cleanOrphanUrl = '"+Config.getInstance().getRDMFrontSideURL()+"/debug/explorer/modules?cleanOrphanBindings='"
            + " + encodedModuleUri + '&vvc.configuration='" + " + encodedConfigUri;" + 
            "b.onclick = function() {"+
            "var req = new XMLHttpRequest();" + 
            "req.onreadystatechange = function() {" + 
            "if(req.readyState === XMLHttpRequest.DONE && req.status === 200){" + 
            "location.reload();" + "}" +  "};" +
            "req.open('GET', cleanOrphanUrl, true);" +
            "req.send();" +  "};" + 
            "var reparentButton = document.getElementById('reparentUnboundButton');" +
            "encodedModuleUri = encodeURIComponent('"+jsModuleUrl+"');" +
            "encodedConfigUri = encodeURIComponent('"+jsVvcConfig+"');" +
            "var reparentOrphanUrl = '"+Config.getInstance().getRDMFrontSideURL()+"/debug/explorer/modules?reparentOrphanBindings='" + 
            " + encodedModuleUri + '&vvc.configuration='" +" + encodedConfigUri;" +
            "reparentButton.onclick = function() {" +
            "var req = new XMLHttpRequest();" + 
            "req.onreadystatechange = function() {" + 
            "if(req.readyState === XMLHttpRequest.DONE && req.status === 200){" + 
            "location.reload();" +  "}" +  "};" +
            "req.open('GET', reparentOrphanUrl, true);" +
            "req.send();" +  "};" + 
            "</script>"+
            "<br>";
      }
      
      // Shown when structure bindings are missing from the index; the script asks for confirmation
      // before sending the request.
      if (forWeb && !bindingsFromStructureNotInQuery.isEmpty()){
         buttonHtml += "<h3>Actions on bindings missing from index</h3>" +
               "<h4 style=\"color:red\">WARNING: Only perform this if you are certain indices are current and accurate (eg, repotools-rm -reindex all has been performed)</h4>" +
               "<div><button id='removeMissingButton'>Remove missing bindings</button></div>" + 
               "<script>var b = document.getElementById('removeMissingButton')," +
               "encodedModuleUri = encodeURIComponent('"+jsModuleUrl+"')," + 
               "encodedConfigUri = encodeURIComponent('"+jsVvcConfig+"');" + 
               "var removeMissingUrl = '"+Config.getInstance().getRDMFrontSideURL()+"/debug/explorer/modules?removeMissingBindings='"
               + " + encodedModuleUri + '&vvc.configuration='" + " + encodedConfigUri;" + 
               "b.onclick = function() {"+
               "var proceed = confirm(\"WARNING: Only perform this if you are certain indices are current and accurate (eg, repotools-rm -reindex all has been performed)\\n\\n\t Continue?\");" +
               "if (proceed == true) {" + 
               "var req = new XMLHttpRequest();" + 
               "req.onreadystatechange = function() {" + 
               "if(req.readyState === XMLHttpRequest.DONE && req.status === 200){" + 
               "location.reload();" + "}" +  "};" +
               "req.open('GET', removeMissingUrl, true);" +
               "req.send();" +  "} else {" +
               "}" + "};" +
               "</script>";
      }
      
      // Shown only in web mode when some bindings lack a bound identifier; like the block above,
      // it confirms before sending.
      if (forWeb && !bindingsMissingBoundIdentifier.isEmpty()){
         buttonHtml += "<h3>Actions on bindings missing boundIdentifiers</h3>" +
               "<h4 style=\"color:red\">WARNING: Only perform this if you are certain indices are current and accurate (eg, repotools-rm -reindex all has been performed)</h4>" +
               "<div><button id='repairBoundIdButton'>Repair boundIdentifiers</button></div>" + 
               "<script>var b = document.getElementById('repairBoundIdButton')," +
               "encodedModuleUri = encodeURIComponent('"+jsModuleUrl+"')," + 
               "encodedConfigUri = encodeURIComponent('"+jsVvcConfig+"');" + 
               "var repairBoundIds = '"+Config.getInstance().getRDMFrontSideURL()+"/debug/explorer/modules?repairBoundIds='"
               + " + encodedModuleUri + '&vvc.configuration='" + " + encodedConfigUri;" + 
               "b.onclick = function() {"+
               "var proceed = confirm(\"WARNING: Only perform this if you are certain indices are current and accurate (eg, repotools-rm -reindex all has been performed)\\n\\n\t Continue?\");" +
               "if (proceed == true) {" + 
               "var req = new XMLHttpRequest();" + 
               "req.onreadystatechange = function() {" + 
               "if(req.readyState === XMLHttpRequest.DONE && req.status === 200){" + 
               "location.reload();" + "}" +  "};" +
               "req.open('GET', repairBoundIds, true);" +
               "req.send();" +  "} else {" +
               "}" + "};" +
               "</script>";
      }
      
      // Shown when either structure bindings are missing from the index or any bound artifact has
      // a problem, so one non-empty source is enough.
      if (forWeb && (!bindingsFromStructureNotInQuery.isEmpty() || !problemBoundArtifacts.isEmpty())){
         buttonHtml += "<h3>Actions on bindings and bound artifacts missing from index</h3>" +
               "<h4 style=\"color:red\">WARNING: Only perform this if you are certain indices are current and accurate (eg, repotools-rm -reindex all has been performed)</h4>" +
               "<div><button id='recoverMissingButton'>Recover missing bindings and bound artifacts</button></div>" + 
               "<script>var b = document.getElementById('recoverMissingButton')," +
               "encodedModuleUri = encodeURIComponent('"+jsModuleUrl+"')," + 
               "encodedConfigUri = encodeURIComponent('"+jsVvcConfig+"');" + 
               "var recoverMissingUrl = '"+Config.getInstance().getRDMFrontSideURL()+"/debug/explorer/modules?recoverMissingArtifacts='"
               + " + encodedModuleUri + '&vvc.configuration='" + " + encodedConfigUri;" + 
               "b.onclick = function() {"+
               "var proceed = confirm(\"WARNING: Only perform this if you are certain indices are current and accurate (eg, repotools-rm -reindex all has been performed)\\n\\n\t Continue?\");" +
               "if (proceed == true) {" + 
               "var req = new XMLHttpRequest();" + 
               "req.onreadystatechange = function() {" + 
               "if(req.readyState === XMLHttpRequest.DONE && req.status === 200){" + 
               "location.reload();" + "}" +  "};" +
               "req.open('GET', recoverMissingUrl, true);" +
               "req.send();" +  "} else {" +
               "}" + "};" +
               "</script>"+
               "<br>";
      }
      
      // Unlike the four blocks above, this one and the next do not test forWeb.
      if (hasFailureInStructureContext()){
         buttonHtml += "<h3>Module Structure is missing correct project context</h3>" +
               "<div><button id='contextRepairButton'>Repair context</button></div>" + 
               "<script>var b = document.getElementById('contextRepairButton')," +
               "encodedModuleUri = encodeURIComponent('"+jsModuleUrl+"')," + 
               "encodedConfigUri = encodeURIComponent('"+jsVvcConfig+"');" + 
               "var contextRepairUrl = '"+Config.getInstance().getRDMFrontSideURL()+"/debug/explorer/modules?fixStructureContext='"
               + " + encodedModuleUri + '&vvc.configuration='" + " + encodedConfigUri;" + 
               "b.onclick = function() {"+
               "var req = new XMLHttpRequest();" + 
               "req.onreadystatechange = function() {" + 
               "if(req.readyState === XMLHttpRequest.DONE && req.status === 200){" + 
               "location.reload();" + "}" +  "};" +
               "req.open('GET', contextRepairUrl, true);" +
               "req.send();" +  "};" + 
               "</script>";   
      }
      
      // Each request is a GET to the front-side debug modules URL with the action name as a
      // parameter; on status 200 the page reloads to show the new analysis.
      if (hasFailureInDuplicateBindings()){
         buttonHtml += "<h3>Module Structure contains duplicate bindings</h3>" +
               "<div><button id='dupeRemoveButton'>Remove duplicates</button></div>" + 
               "<script>var b = document.getElementById('dupeRemoveButton')," +
               "encodedModuleUri = encodeURIComponent('"+jsModuleUrl+"')," + 
               "encodedConfigUri = encodeURIComponent('"+jsVvcConfig+"');" + 
               "var dupeRemovalUrl = '"+Config.getInstance().getRDMFrontSideURL()+"/debug/explorer/modules?removeDuplicates='"
               + " + encodedModuleUri + '&vvc.configuration='" + " + encodedConfigUri;" + 
               "b.onclick = function() {"+
               "var req = new XMLHttpRequest();" + 
               "req.onreadystatechange = function() {" + 
               "if(req.readyState === XMLHttpRequest.DONE && req.status === 200){" + 
               "location.reload();" + "}" +  "};" +
               "req.open('GET', dupeRemovalUrl, true);" +
               "req.send();" +  "};" + 
               "</script>";
      }
      
      // Returns the empty string when no condition holds.
      return buttonHtml;
   }

   /**
    * A custom StringBuilder wrapper that aims to improve the analysis readability for both
    * the html and non-html output.
    */
   private static class AnalysisStringBuilder {
      /**
       * Accumulated output; starts with the button markup given to the constructor.
       */
      private final StringBuilder sb;
      private final boolean forWeb;

      /**
       * replaceEach replaces these in one pass and does not scan its own results again, so the
       * "<br/>" and "<hr/>" it writes stay as they are.
       */
      private static final String[] searchList = {"\t", "\n", " ", "---"};
      private static final String[] replaceList = {"&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;", "<br/>",  "&nbsp;", "<hr/>"};

      /**
       * initHtml is copied into the buffer verbatim, with no escaping or replacement.
       */
      protected AnalysisStringBuilder(boolean forWeb, String initHtml) {
         sb = new StringBuilder(initHtml);
         this.forWeb = forWeb;
      }

      /**
       * Escapes HTML special characters only in web mode; plain-text mode returns the text
       * unchanged, null included.
       */
      protected String encode(String text) {
         return forWeb ? StringEscapeUtils.escapeHtml4(text) : text;
      }
      
      protected AnalysisStringBuilder append(String text) {
         // Null or empty text is dropped, so appending an unset value adds nothing rather than
         // "null".
         if (!Strings.isNullOrEmpty(text)) {
            String text2Append;
            if (forWeb) {
               // For example "a\tb\n" becomes "a&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;b<br/>", and a "---"
               // line becomes "<hr/>".
               text2Append = StringUtils.replaceEach(text, searchList, replaceList);
            }
            else {
               text2Append = text;
            }
            
            sb.append(text2Append);
         }
         return this;
      }

      @Override
      public String toString() {
         return sb.toString();
      }
   }
   
   /**
    * Walks the binding tree of the stored structure through a visitor, writing one line per
    * binding, indented by depth.
    */
   public void renderStructure(final AnalysisStringBuilder sb) {
      if (moduleStructure == null) {
         sb.append(" < !! COULD NOT RETRIEVE STRUCTURE FROM STORAGE (WAS null) >\n");
      }
      else {
         // The visitor is called with each binding and a state giving its depth and parent; the
         // output order is the order of these calls.
         moduleStructure.getRoot().accept(new Binding.IBindingTreeVisitor() {
            public void visit(Binding binding, Binding.IBindingTreeVisitor.VisitorState state) {
                  // A binding at depth 2 gets two "&nbsp;&nbsp" prefixes before its URL.
                  for (int i=0;i<state.getDepth();i++){
                     sb.append("&nbsp;&nbsp");
                  }
                  sb.append(sb.encode(String.valueOf(binding.getUrl()))+" > "+sb.encode(String.valueOf(binding.getBoundArtifact())));
                  
                  // Showing binding *not* in query
                  if (state.getParent() != null && !bindingsFromQuery.contains(binding.getUrl())) {
                     // The root, which has no parent, is never marked, even when its URL is absent
                     // from the index set.
                     sb.append(" < !!NOT IN INDEX QUERY >");
                  }
                  
                  // The text after ">" is the structure's own artifact, but the problem check uses
                  // the artifact the index query recorded for this binding URL; the Hashtable
                  // lookup throws if the URL is null.
                  String boundArtifact = boundArtifactsByBindingFromQuery.get(binding.getUrl());
                  if (problemBoundArtifacts.containsKey(boundArtifact)){
                     String error = " < !! BOUND ARTIFACT - " + sb.encode(problemBoundArtifacts.get(boundArtifact))+ ">";
                     sb.append(error);
                  }
                  
                  
                  sb.append("\n");
              
            }
         });
      }
   }

   /**
    * Decompresses the stored gzip bytes, decodes them as UTF-8 and returns them HTML-escaped, or
    * returns a marker or error text instead of throwing.
    */
   public String renderVerbatimStructure(){
      
      // Missing bytes produce a marker line instead of an exception.
      if (structureBytes==null) {
         return "< !! COULD NOT RETRIEVE STRUCTURE BYTES FROM STORAGE (WAS null) >\n";
      }
      
      byte[] gunzipped = null;
      
      try {
         // Both the gzip stream and its buffered wrapper use 65536-byte buffers.
         InputStream is = new BufferedInputStream(new GZIPInputStream(new ByteArrayInputStream(structureBytes),65536),65536);
         gunzipped = StreamUtil.toBytes(is);
      } catch (IOException e) {
         // Bytes that are not valid gzip data raise an IOException, and its toString text becomes
         // the section's content.
         return e.toString();
      }
      
      try {
         // This output is HTML-escaped even when forWeb is false, so plain-text reports show
         // entities such as "&lt;" for the raw XML.
         return StringEscapeUtils.escapeHtml4(new String(gunzipped, "UTF8"));
      } catch (UnsupportedEncodingException e) {
         // The returned text takes the place of the structure dump.
         return "unsupported encoding";
      }
   }

   /**
    * Serialises only the failure messages; URLs, binding sets and flags are not written.
    */
   public Model toModel(String uri)
   {
      // The given URI names the analysis resource; fromModel can rebuild from it only if its query
      // string holds both the "analyse" and "configuration" parameters.
      Preconditions.checkNotNull(uri);
      
      Model m = RRMModel.initialiseRRMModel(); 
      
      // One resource typed as a module analysis, carrying one failure property per message.
      Resource infoResource = m.createResource(uri);
      infoResource.addProperty(RDF.type, RRMModuleAnalysis.moduleAnalysyisType);
      
      // Summary/Fail Property:
      for (String fail : failures) {
         // An RDF model holds each statement once, so repeated identical failure messages collapse
         // into one.
         infoResource.addProperty(RRMModuleAnalysis.failure, fail);
      }
      
      return m;
   }

   /**
    * Rebuilds an object holding only the module URL, configuration and failures; every other field
    * keeps its initial value.
    */
   public static DebugModuleAnalysisViewInfo fromModel(Model m)
   {
      Preconditions.checkNotNull(m);
      
      // A model without a resource of the analysis type is rejected with IllegalArgumentException.
      ResIterator infoResources = m.listResourcesWithProperty(RDF.type, RRMModuleAnalysis.moduleAnalysyisType);
      if(!infoResources.hasNext()) { throw new IllegalArgumentException("Submitted Model must contain resource with rdf:type="+RRMModuleAnalysis.moduleAnalysyisType.getURI());}
      // If several resources have the type, only the first one the iterator returns is read.
      Resource analysisResource = infoResources.nextResource();

      // Module and configuration come from the resource's URI, not from properties, so they must
      // be present as query parameters.
      URIUtil.ParsedURI uri = URIUtil.parse(analysisResource.getURI());
      String module = getParamFromUri(uri, ANALYSE_QUERY_PARAM);
      String config = getParamFromUri(uri, CONFIG_QUERY_PARAM);

      // Both values are already URL-decoded here.
      DebugModuleAnalysisViewInfo info = new DebugModuleAnalysisViewInfo(module, config);
      
      // Failures are added in the order the model's iterator gives, which need not match the order
      // they were written in.
      StmtIterator failProperties = analysisResource.listProperties(RRMModuleAnalysis.failure);
      while(failProperties.hasNext()) {
         Statement failProp = failProperties.next();
         info.addFailure(failProp.getString());
      }
      
      return info;
   }

   /**
    * Convenience method for getting a single URL-decoded parameter from a submitted uri
    * @throws IllegalArgumentException if the uri does not contain the parameter
    */
   private static String getParamFromUri(URIUtil.ParsedURI uri, String paramName) {
      // A missing parameter throws IllegalArgumentException rather than returning null.
      if (!uri.getAllParamsUnique().containsKey(paramName)) { throw new IllegalArgumentException("Submitted URI did not contain parameter: " +paramName); }
      try
      {
         return URLDecoder.decode(uri.getAllParamsUnique().get(paramName), CharSet.Utf8.getJavaNioCanonicalForm());
      }
      catch (UnsupportedEncodingException e)
      {
         // The checked UnsupportedEncodingException is wrapped by RMThrowables.propagate and
         // thrown.
         throw RMThrowables.propagate(e);
      }
   }
   
}
