/*
 * Turns a model notification into updates recorded in an UpdateMap.
 */
package com.ibm.rdm.ui.gef.notification;

import org.eclipse.emf.common.notify.Notification;

public abstract class UpdateFactory
{
  public abstract void handle(Notification notification, UpdateMap updates);
}
