/*
 * An abstract unit of viewer work, run against an EditPartViewer.
 */
package com.ibm.rdm.ui.gef.notification;

import org.eclipse.gef.EditPartViewer;

public abstract class Update
{
  public abstract void run(EditPartViewer context);
}
