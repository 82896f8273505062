/*
 * Builds message dialog factories for the different ways an accept can fail. Most offer the
 * APPLY_PATCH and CANCEL choices with a shared title and a case-specific message, some with a help
 * context. The resume and N-way fork variants offer a single OK choice carrying the value 1.
 * Callers compare the chosen value against the two public fields.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.rcp.ui.internal.viewers.ChoiceEnumeration;
import com.ibm.team.repository.rcp.ui.internal.viewers.ChoiceValue;
import com.ibm.team.repository.rcp.ui.parts.IPartFactory;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;

import org.eclipse.jface.dialogs.IDialogConstants;

/**
 * Factory for message dialogs after an accept conflict.
 */
public class AcceptFailedPart {

  /**
   * These alias the dialog factory's own OKAY and CANCEL choices, so a result from these dialogs
   * matches them directly.
   */
  public static ChoiceValue APPLY_PATCH = MessageDialogFactory.OKAY;
  public static ChoiceValue CANCEL = MessageDialogFactory.CANCEL;

  /**
   * Same two-choice dialog as acceptFailedPart, plus the help context id and help title for
   * content accept and patches.
   */
  public static IPartFactory acceptFailedGapsPart() {
    return acceptFailedPart(
        Messages.AcceptFailedPart_0,
        "com.ibm.team.filesystem.ide.ui.action_contentacceptandpatches", //$NON-NLS-1$
        Messages.AcceptFailedPart_HELP_TEXT_CONTENT_ACCEPT);
  }

  /**
   * Single OK choice with the same help context as the gaps dialog, and image type 1 instead of
   * the 5 used by the other factories.
   */
  public static IPartFactory acceptFailedResumeGapsPart() {
    ChoiceValue choice = new ChoiceValue(IDialogConstants.OK_LABEL,  new Integer(1));
    return new MessageDialogFactory(
        new ChoiceEnumeration().add(choice),
        MessageDialogFactory.getImageForType(1),
        Messages.AcceptFailedPart_5,
        Messages.AcceptFailedPart_6,
        "com.ibm.team.filesystem.ide.ui.action_contentacceptandpatches", //$NON-NLS-1$
        Messages.AcceptFailedPart_HELP_TEXT_CONTENT_ACCEPT);
  }

  public static IPartFactory acceptFailedYourActivePart() {
    return acceptFailedPart(Messages.AcceptFailedPart_1);
  }

  public static IPartFactory acceptFailedActivePart() {
    return acceptFailedPart(Messages.AcceptFailedPart_2);
  }

  /**
   * Shared title with the apply-patch and cancel choices, and no help context. The yours-active,
   * active and unknown variants differ only in the message passed here.
   */
  public static IPartFactory acceptFailedPart(String message) {
    String title = Messages.AcceptFailedPart_3;
    return new MessageDialogFactory(
        new ChoiceEnumeration().add(APPLY_PATCH).add(CANCEL),
        MessageDialogFactory.getImageForType(5),
        title,
        message);
  }

  public static IPartFactory acceptFailedPart(String message, String helpId, String helpTitle) {
    String title = Messages.AcceptFailedPart_3;
    return new MessageDialogFactory(
        new ChoiceEnumeration().add(APPLY_PATCH).add(CANCEL),
        MessageDialogFactory.getImageForType(5),
        title,
        message,
        helpId,
        helpTitle);
  }

  public static IPartFactory acceptFailedUnknownPart() {
    return acceptFailedPart(Messages.AcceptFailedPart_4);
  }

  /**
   * The N-way fork variants give no patch option, only an OK acknowledgement, and link to the
   * accept-all help context.
   */
  public static IPartFactory acceptFailedNWayForkPart() {
    ChoiceValue choice = new ChoiceValue(IDialogConstants.OK_LABEL,  new Integer(1));
    return new MessageDialogFactory(
        new ChoiceEnumeration().add(choice),
        MessageDialogFactory.getImageForType(5),
        Messages.AcceptFailedPart_7,
        Messages.AcceptFailedPart_8,
        "com.ibm.team.filesystem.ide.ui.action_acceptall", //$NON-NLS-1$
        Messages.AcceptFailedPart_9);
  }

  public static IPartFactory acceptFailedResumeNWayForkPart() {
    ChoiceValue choice = new ChoiceValue(IDialogConstants.OK_LABEL,  new Integer(1));
    return new MessageDialogFactory(
        new ChoiceEnumeration().add(choice),
        MessageDialogFactory.getImageForType(5),
        Messages.AcceptFailedPart_10,
        Messages.AcceptFailedPart_11,
        "com.ibm.team.filesystem.ide.ui.action_acceptall", //$NON-NLS-1$
        Messages.AcceptFailedPart_12);
  }


}
