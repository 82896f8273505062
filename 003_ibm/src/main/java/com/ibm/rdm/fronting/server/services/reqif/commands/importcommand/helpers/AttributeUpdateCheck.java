/*
 * Carries the outcome of deciding whether an imported attribute definition should update an
 * existing one: either the updated definition or a reason to skip. shouldAttemptUpdate reports
 * which case holds, getUpdatedTypeAsModel exposes the update as a Jena model, and getMessage turns
 * a skip reason into a localized message. isSkipUpdateMessage lets callers recognise those
 * messages later by their text.
 */
package com.ibm.rdm.fronting.server.services.reqif.commands.importcommand.helpers;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.types.AttributeDefinition;
import com.ibm.rdm.fronting.server.services.reqif.internal.ReqIFServiceMessages;

public class AttributeUpdateCheck {

  public static enum ReasonToSkip {
    MATCHES_EXISTING_ATTRIBUTE, MATCHES_SYSTEM_ATTRIBUTE, IS_WORKFLOW_ATTRIBUTE, HAS_DIFFERENT_DATA_TYPE, MATCHES_EXISTING_ATTRIBUTE_EXCEPT_DEFAULTS;
  }

  private AttributeDefinition updatedType;
  private ReasonToSkip reasonToSkip = null;

  /**
   * @return updated Attribute Definition as a Metadata
   * Model.
   */
  public Model getUpdatedTypeAsModel() {
    if (updatedType != null) {
      return updatedType.getModel();
    }
    return null;
  }

  /**
   * Leaves reasonToSkip null, so shouldAttemptUpdate returns true.
   */
  public AttributeUpdateCheck(AttributeDefinition updatedType) {
    super();
    this.updatedType = updatedType;
  }

  /**
   * Clears updatedType, so getUpdatedTypeAsModel returns null. A null reason here still makes
   * shouldAttemptUpdate return true.
   */
  public AttributeUpdateCheck(ReasonToSkip reason) {
    super();
    this.reasonToSkip = reason;
    this.updatedType = null;
  }

  public boolean shouldAttemptUpdate() {
    if (reasonToSkip == null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Needs a non-null reasonToSkip, since a switch on a null enum throws NullPointerException. Call
   * it only when shouldAttemptUpdate is false.
   */
  public String getMessage() {
    switch (reasonToSkip) {
      case MATCHES_EXISTING_ATTRIBUTE:
        return RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_204;
      case MATCHES_SYSTEM_ATTRIBUTE:
        return RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_172;
      case IS_WORKFLOW_ATTRIBUTE:
        return RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_108;
      case HAS_DIFFERENT_DATA_TYPE:
        return RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_107;
      case MATCHES_EXISTING_ATTRIBUTE_EXCEPT_DEFAULTS:
        return RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_205;
      default:
    }
    return null;
  }

  /**
   * Matches the five messages getMessage can return, plus ReqIfImportArtifactsCommand2_171, which
   * no skip reason produces. The comparison is exact, and message must be non-null.
   */
  public static boolean isSkipUpdateMessage(String message) {
    return message.equals(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_107)
        || message.equals(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand_108)
        || message.equals(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_171)
        || message.equals(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_172)
        || message.equals(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_204)
        || message.equals(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfImportArtifactsCommand2_205);
  }

}
