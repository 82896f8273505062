package com.ibm.rdm.ui.gef.editmodel;

/**
 * An interface for components which provide a boolean state and
 * which should be able to lock that state, such that state querying
 * methods keep returning the locked value until released.
 */
public interface FreezableState {

  /**
   * Freeze the dirty state at its current value until {@link #unfreezeDirtyState()} is called
   */
  public void freezeDirtyState();
  
  /**
   * Allow the dirty state to return to the normal state
   */
  public void unfreezeDirtyState();
}
