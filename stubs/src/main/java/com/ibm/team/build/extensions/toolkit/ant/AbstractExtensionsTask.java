/*
 * Stand-in for the build extensions toolkit's base Ant task (com.ibm.team.build.extensions.toolkit.ant.AbstractExtensionsTask):
 * execute() runs the subclass's doExecute(); dbg traces into the Ant log, switched on by the task attributes
 * debug/trace/items/timer, and simpleName is the task class's simple name.
 */
package com.ibm.team.build.extensions.toolkit.ant;

import com.ibm.team.build.extensions.common.debug.IDebugger;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public abstract class AbstractExtensionsTask extends Task {

	protected final String simpleName = getClass().getSimpleName();

	private boolean debug;
	private boolean trace;
	private boolean items;
	private boolean timer;

	protected final IDebugger dbg = new IDebugger() {
		public boolean isDebug() { return debug; }
		public boolean isItems() { return items; }
		public boolean isTimer() { return timer; }
		public boolean isTrace() { return trace; }
		public int getDebugLevel() { return Project.MSG_INFO; }
		public int getItemsLevel() { return Project.MSG_INFO; }
		public int getTraceLevel() { return Project.MSG_INFO; }
		public void log(String message, int level) {
			AbstractExtensionsTask.this.log(message, level);
		}
		public void log(String message) {
			AbstractExtensionsTask.this.log(message, Project.MSG_ERR);
		}
	};

	@Override
	public final void execute() throws BuildException {
		doExecute();
	}

	protected abstract void doExecute() throws BuildException;

	public void setDebug(boolean debug) { this.debug = debug; }

	public void setTrace(boolean trace) { this.trace = trace; }

	public void setItems(boolean items) { this.items = items; }

	public void setTimer(boolean timer) { this.timer = timer; }
}
