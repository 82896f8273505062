/*
 * Drives an EditModel over an in-memory resource through its command stack and checks the order of
 * listener calls, dirty tracking, undo of a serial command and a frozen dirty state. The model's
 * resource set holds one resource that reports itself loaded and contains one annotation. The
 * SetSource command changes that annotation's source and restores it on undo. JUnit makes a new
 * test instance per method, so each test gets a fresh model and log.
 */
package com.ibm.rdm.ui.gef.editmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.ui.gef.commands.SerialCommand;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.junit.jupiter.api.Test;

class EditModelTest {

	static final URI URI_A = URI.createURI("http://example.org/rm/resources/a");

	/** Model over an in-memory resource holding one annotation. */
	static class MemoryEditModel extends EditModel {
		final EAnnotation root = EcoreFactory.eINSTANCE.createEAnnotation();

		MemoryEditModel() {
			super(URI_A);
		}

		protected ResourceSet createResourceSet() {
			ResourceSet set = new ResourceSetImpl();
			Resource resource = new ResourceImpl(URI_A) {
				public boolean isLoaded() {
					return true;
				}
			};
			set.getResources().add(resource);
			resource.getContents().add(root);
			return set;
		}
	}

	/**
	 * Inner rather than static so it can reach the test's model. It keeps the previous source on
	 * execute so that undo can restore it.
	 */
	class SetSource extends Command {
		final String value;
		String old;

		SetSource(String value) {
			this.value = value;
		}

		public void execute() {
			old = model.root.getSource();
			model.root.setSource(value);
		}

		public void undo() {
			model.root.setSource(old);
		}
	}

	MemoryEditModel model = new MemoryEditModel();
	List<String> log = new ArrayList<String>();

	@Test
	void commandsNotifyListenersAndTrackDirtyState() {
		model.getResource();
		model.addPropertyListener(new EditModelListener() {
			public void documentChanged(EditModelEvent event) {
				log.add("event" + event.type);
			}
		});
		model.addDomainListener(new DomainListener() {
			public void beginBatchProcessing() {
				log.add("begin");
			}

			public void notifyChanged(Notification n) {
				log.add("changed:" + n.getNewValue());
			}

			public void endBatchProcessing() {
				log.add("end");
			}
		});
		CommandStack stack = model.getCommandStack();

		stack.execute(new SetSource("x"));
		// Expected order: EDIT_BEGIN, then the domain batch around the one change, then EDIT_END
		// and EDIT_COMPLETE, and last DIRTY.
		assertEquals(List.of("event" + EditModelEvent.EDIT_BEGIN, "begin", "changed:x", "end",
				"event" + EditModelEvent.EDIT_END, "event" + EditModelEvent.EDIT_COMPLETE,
				"event" + EditModelEvent.DIRTY), log);
		assertTrue(model.isDirty());

		// markSaveLocation makes the current state the clean one, and undoing past it makes the
		// model dirty again.
		model.markSaveLocation();
		assertFalse(model.isDirty());
		stack.undo();
		assertTrue(model.isDirty());
	}

	@Test
	void serialCommandRunsAsSeparateUndoSteps() {
		model.getResource();
		SerialCommand serial = new SerialCommand();
		serial.chain(new SetSource("a")).chain(new SetSource("b"));
		CommandStack stack = model.getCommandStack();

		stack.execute(serial);
		assertEquals("b", model.root.getSource());
		// One undo reverts only "b". "a" stays and another undo is still available, so each
		// chained command is its own undo step.
		stack.undo();
		assertEquals("a", model.root.getSource());
		assertTrue(stack.canUndo());
	}

	@Test
	void frozenDirtyStateIgnoresLaterChanges() {
		EditModelCommandStack stack = (EditModelCommandStack) model.getCommandStack();
		// While frozen, isDirty stays false through the execute; unfreezing then reports the
		// change made in the meantime.
		stack.freezeDirtyState();
		stack.execute(new SetSource("x"));
		assertFalse(stack.isDirty());
		stack.unfreezeDirtyState();
		assertTrue(stack.isDirty());
	}
}
