package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.compact.internal.CompactParams;
import com.ibm.rdm.fronting.server.compact.internal.info.ArtifactCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.AttributeValue;
import com.ibm.rdm.fronting.server.compact.internal.info.CompactResourceInfoProvider;
import com.ibm.rdm.fronting.server.compact.internal.info.ICompactResourceInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.ModuleCompactInfo;
import com.ibm.rdm.fronting.server.compact.internal.info.ModuleMaterializedViewCompactInfo;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage.DescriptionSummary;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleMaterializedViewDescriptionLoader;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.Formatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This loader is named confusingly.
 * It is loading a "compact description" of a module or artifact.
 * In the case of a module that is the module heirarchy, with titles
 * (first few level).  In the case of an artifact it is a copy of
 * the primary text of the artifact.
 */
public class DescriptionLoader extends DataLoader<String>
{
  private static final int MAX_PRIMARY_TEXT_SUMMARY_LENGTH = 200;
  private static final int MAX_HEADING_SIZE = 80;

  private ArtifactCompactInfo info;
  
  protected DescriptionLoader(ArtifactCompactInfo info)
  {
    this.info = info;
  }
  
  @Override
  public String load(CompactParams context)
  {
    // Works on a copy so that setting the component below does not change the caller's parameters.
    CompactParams params = context.copy(new CompactParams());
    
    // Patch up the component in the parameters.
    // This could be sloppy, but if the consumer doesn't specify a component,
    // because it is so specific to the deployment, we need to patch it up here.
    // This wouldn't be necessary except that the loading configuration explicitly
    // asks us to load the description with just a configuration and not a component.   
    if (params.getComponent() == null || params.getComponent().isEmpty())
    {
	  // A null or empty component is replaced by the one the configuration cache holds for this
	  // configuration URI; that result may itself be null.
	  IConfigurationCacheService configCacheService = Activator.getInstance().getService(IConfigurationCacheService.class);
      String componentUri = configCacheService.getComponent(params.getConfigurationUri());
      params.setComponent(componentUri);
    }
    
    if (info instanceof ModuleCompactInfo)
      return loadForModule(params);
    else if ((Object) info instanceof ModuleMaterializedViewCompactInfo)
      return loadForModuleMaterializedView(params);
    else
      return loadForArtifact(params);
  }

  // Produce a summary of the artifact based on its primary text attribute
  private String loadForArtifact(CompactParams context)
  {
    PerfLog perfLog = PerfLog.getInstanceForLogger(perfLoggerDL, "DL.loadForArtifact", true, false); //$NON-NLS-1$
    try {
      AttributeValue av = info.getWellKnownAttribute(RRMType.WellKnownTypes.PrimaryText.getNamespace());
      if (av == null)
        return ""; //$NON-NLS-1$

      // Large artifacts are summarised with no length cap (Integer.MAX_VALUE), so they never get
      // an ellipsis; others are capped at MAX_PRIMARY_TEXT_SUMMARY_LENGTH.
      String plainText = Formatter.summariseXhtml(av.getValue().toString(), info.isLarge() ? Integer.MAX_VALUE: MAX_PRIMARY_TEXT_SUMMARY_LENGTH);
      
      // Replace line breaks with <br> 
      // so that text with word wrapping turned off is formatted correctly.
      String html = plainText.replace("\n", "<br>");
      
      // put an elipsis on the end of any primary text summary that has been truncated
      if (!info.isLarge()) {
        html = elipsisIfTruncated(html);
      }
  
      return html;
    }
    finally {
      perfLog.endTiming(); 
    }
  }

  private String elipsisIfTruncated(String html)
  {
    // Appends "..." when the text has reached the limit, so text of exactly 200 characters also
    // gets an ellipsis even though nothing was cut. The check runs on the html after newlines
    // became "<br>", so each line break adds three characters toward the limit.
    if (html.length() >= MAX_PRIMARY_TEXT_SUMMARY_LENGTH)
      html = html + "..."; //$NON-NLS-1$
    return html;
  }

  /**
   * If there are headings in the module use them, otherwise use primary text of the artifacts.
   */
  private String loadForModule(CompactParams context)
  {
    PerfLog perfLog = PerfLog.getInstanceForLogger(perfLoggerDL, "DL.loadForModule", true, false); //$NON-NLS-1$
    
    FakeContext fake = FakeContext.fakeContext(context);
    IModuleStorage storage = ModuleStorage.create(fake);
    try
    {
      List<DescriptionSummary> descriptionSummaries;
      // The first query asks for headings only (third argument true), up to the 5 passed in; only
      // when none come back is the primary-text query run.
      descriptionSummaries = storage.queryForModuleDescription(info.getUri(), 5, true, false);
      if (descriptionSummaries.size() > 0)
      {
        return loadFromHeadings(context, descriptionSummaries);
      }
      else
      {
        descriptionSummaries = storage.queryForModuleDescription(info.getUri(), 5, false, false);
        return loadFromPrimaryText(descriptionSummaries);
      }
    }
    catch (Exception e)
    {
      // Timing is ended with the exception here, and the finally block ends it again on every
      // path, this one included.
      perfLog.endTiming(e);
      // Checked exceptions are wrapped so load keeps its unchecked signature.
      throw Throwables.propagate(e);
    }
    finally
    {
      perfLog.endTiming();
    }
  }

  private String loadForModuleMaterializedView(CompactParams context)
  {
    PerfLog perfLog = PerfLog.getInstanceForLogger(perfLoggerDL, "DL.loadForModuleMaterializedView", true, false); //$NON-NLS-1$
    ModuleMaterializedViewCompactInfo moduleMaterializedViewCompactInfo = (ModuleMaterializedViewCompactInfo) (Object) info;
    
    try
    {
      ModuleMaterializedViewDescriptionLoader descriptionLoader = new ModuleMaterializedViewDescriptionLoader(info.getUri(), context);
      List<DescriptionSummary> descriptions = descriptionLoader.load(moduleMaterializedViewCompactInfo.getUri(), 5, true);
      
      if (descriptions.size() > 0)
      {
        return loadFromHeadings(context, descriptions);
      }
      else
      {
        descriptions = descriptionLoader.load(moduleMaterializedViewCompactInfo.getUri(), 5, false);
        return loadFromPrimaryText(descriptions);
      }
    }
    catch (Exception e)
    {
      perfLog.endTiming(e);
      throw Throwables.propagate(e);
    }
    finally
    {
      perfLog.endTiming();
    }
  }

  private String loadFromHeadings(CompactParams context, List<DescriptionSummary> descriptionSummaries)
  {
    StringBuilder sb = new StringBuilder();
    // lookup artifact info for all artifacts
    List<String> allBindings = new ArrayList<String>();
    for (DescriptionSummary summary : descriptionSummaries)
    {
      allBindings.add(summary.getBinding());
    }
    // All bindings are looked up in one call rather than one lookup per row.
    Map<String, ICompactResourceInfo> bindingInfos = CompactResourceInfoProvider.getCompactInfos(true, false, context, allBindings);
    sb.append("<table>\n"); //$NON-NLS-1$
    for (DescriptionSummary summary : descriptionSummaries)
    {
      sb.append("  <tr><td>"); //$NON-NLS-1$
      // Assumes every binding has an entry in the map; a missing one fails at getIconUrl.
      ICompactResourceInfo info = bindingInfos.get(summary.getBinding());
      // Each depth level indents the row by two non-breaking spaces, so depth 3 gives six.
      for (int i = 0; i < summary.getDepth(); i++)
      {
        sb.append("&nbsp;&nbsp;"); //$NON-NLS-1$
      }
      String imageUrl = info.getIconUrl();
      sb.append("<img class=\"subsequentLabelIcon\" width=\"16px\" height=\"16px\" src=\""); //$NON-NLS-1$
      sb.append(imageUrl);
      sb.append("\"/>");
      // The section label is appended as it is, without escaping.
      sb.append(summary.getSection());
      sb.append(" ");
      
      
      // The title is escaped before truncation, so the 80-character limit counts entities such as
      // "&amp;" as several characters, and a cut may split one.
      String heading = StringEscapeUtils.escapeHtml4(summary.getTitle());
      if (heading != null)
        sb.append(truncateHeading(heading));
      
      sb.append("</td></tr>\n"); //$NON-NLS-1$
    }
    sb.append("</table>"); //$NON-NLS-1$
    return sb.toString();
  }

  private String loadFromPrimaryText(List<DescriptionSummary> descriptionSummaries)
  {
    StringBuilder sb = new StringBuilder();
    int n = 0;
    for (DescriptionSummary summary : descriptionSummaries)
    {
      // "<br>" goes between entries, not before the first, so three entries give two breaks. The
      // counter also moves on for entries with no primary text, which then appear as empty lines.
      if (n > 0)
        sb.append("<br>");
      
      String primaryText = summary.getPrimaryTextSummary();
      if (primaryText != null)
        sb.append(elipsisIfTruncated(truncatePrimaryText(primaryText)));
      n++;
    }
    return sb.toString();
  }

  private String truncatePrimaryText(String descriptionEntry)
  {
    return truncate(descriptionEntry, MAX_PRIMARY_TEXT_SUMMARY_LENGTH);
  }
  
  private String truncateHeading(String descriptionEntry) {
    return truncate(descriptionEntry, MAX_HEADING_SIZE);
  }
  
  private String truncate(String str, int max) {
    // Passes null through, so callers that skip null stay unaffected.
    if (str == null) {
      return null;
    }
    int len = str.length();
    if (len > max) {
      str = str.substring(0, max);
    }
    return str;
  }
}
