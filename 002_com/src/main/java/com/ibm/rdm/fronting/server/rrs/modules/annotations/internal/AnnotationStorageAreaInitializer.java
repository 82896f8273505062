/*
 * Runs the check that the annotation storage area exists once the repository becomes available.
 * The constructor subscribes the instance, through the OSGi bundle context, to all repository
 * access manager event topics. When an event reports the OPEN_FOR_BUSINESS state, the task is
 * scheduled to run at once, and its execute step performs the check-and-create with retries.
 */
package com.ibm.rdm.fronting.server.rrs.modules.annotations.internal;

import com.ibm.rdm.fronting.server.core.repository.IRepositoryAccessManager;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class AnnotationStorageAreaInitializer extends Task implements EventHandler {

  private final Log logger = LogFactory.getLog(AnnotationStorageAreaInitializer.class);

  public AnnotationStorageAreaInitializer() {
    super(null);
    Hashtable<String, String> props = new Hashtable<String, String>();
    props.put("event.topics", "com/ibm/rdm/RepositoryAccessManager/*");
    FrameworkUtil.getBundle(getClass()).getBundleContext().registerService(EventHandler.class.getName(), this, props);
  }

	@Override
	public void handleEvent(Event event) {
		IRepositoryAccessManager.RepositoryState state = (IRepositoryAccessManager.RepositoryState) event.getProperty("NEW_STATE");
		// Events without a NEW_STATE, or with any other state, are ignored; the check runs again
		// each time an event reports this state.
		if (state == IRepositoryAccessManager.RepositoryState.OPEN_FOR_BUSINESS) {
			schedule(0L, TimeUnit.MILLISECONDS);
		}		
	}
	
	@Override
	public String getName() {
		return "Annotation storage area initializer";
	}

	@Override
	protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
		AnnotationStorageArea moduleStructureCommentStore = new AnnotationStorageArea();
		moduleStructureCommentStore.checkAnnotationStorageArea();
		return RDMStatus.OK;
	}
}
