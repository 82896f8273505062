package com.ibm.rdm.base;

public interface SimpleProgressCancelReceiver {

	/**
	* Cancel Progress
	* user can cancel operation from within a progress dialog
	*/
	void cancelProgress();

}
