/*
 * Describes a parsed TRS resource URI: whether it targets the TRS, a base or the change log, plus
 * page, base id, change entry order, version and LDX flag.
 */
package com.ibm.rqm.oslc.common;

import com.ibm.team.repository.common.UUID;

/**
 * 
 * An interface to represent information about the TRS resource URI.
 * 
 */
public interface ITrsServiceUri {

  enum RequestType { TRS, BASE, CHANGELOG }
  enum TrsVersion { V1, V2 }
  
  /**
   * Marks that no page number was given.
   */
  public static final int PAGE_NUM_UNSPECIFIED = -1;
  
  RequestType getRequestType();
  
  int getPageNum();
  
  void setPageNum(int pageNum);
  
  UUID getBaseId();
  
  long getChangeEntryOrder();
  
  TrsVersion getTrsVersion();
  void setTrsVersion(TrsVersion trsVersion);
  
  boolean isLDX();
  void setIsLDX(boolean isLDX);
}
