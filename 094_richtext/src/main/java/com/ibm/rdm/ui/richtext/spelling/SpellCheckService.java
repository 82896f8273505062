/*
 * Keeps the spelling mistakes of one rich-text body, stored per BlockMixedContainer in a map, and
 * tells SpellCheckListeners when they change. It watches three sources: model edits through the
 * edit model's domain listener, user dictionary changes, and spell checker changes from
 * SpellCheckJob. Each of these queues blocks on the shared job with this service as their owner.
 * The job calls back registerSpellingMistakes on the UI thread, which replaces or removes the
 * block's entry and passes the new and old lists to listeners. init registers the three listeners
 * and queues the whole body; dispose unregisters them and nulls the map and listeners, after which
 * late results are ignored.
 */
package com.ibm.rdm.ui.richtext.spelling;

import com.ibm.rcp.textanalyzer.TextAnalyzerFactory;
import com.ibm.rcp.textanalyzer.spellchecker.udm.DataChangedEvent;
import com.ibm.rcp.textanalyzer.spellchecker.udm.UserDictionaryEvent;
import com.ibm.rcp.textanalyzer.spellchecker.udm.UserDictionaryListener;
import com.ibm.rdm.richtext.model.BlockMixedContainer;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.gef.editmodel.DomainListener;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;

public class SpellCheckService {

	protected EditModel editModel;
	protected Body body;
	/**
	 * Holds only blocks with at least one mistake, since a block with none has no key. Its key set
	 * is therefore exactly the blocks rechecked after a dictionary change.
	 */
	protected HashMap<FlowType, List<SpellingMistake>> map = new HashMap<FlowType, List<SpellingMistake>>();
	protected Collection<SpellCheckListener> listeners = new ArrayList<SpellCheckListener>();

	/**
	 * A new checker or new settings make every stored result stale, so the whole body is discarded
	 * and requeued.
	 */
	protected SpellCheckJob.SpellCheckerChangeListener scListener = new SpellCheckJob.SpellCheckerChangeListener() {
		public void spellCheckerChanged() {
			queueEntireBody();
		}
	};
	protected UserDictionaryListener dictListener = new UserDictionaryListener() {

		public void userDictionaryChanged(UserDictionaryEvent event) {
			recheckBlocksWithMistakes();
		}

		public void dataChanged(DataChangedEvent event) {
			recheckBlocksWithMistakes();
		}

		// Keys only come from blocks passed through queueSpellCheck, so the cast holds. Rechecks
		// are queued at normal priority.
		private void recheckBlocksWithMistakes() {
			//clone try to avoid ConcurrentModificationExceptions since we queue this spell checking asynchronously
			for (FlowType block : new ArrayList<FlowType>(map.keySet())) {
				queueSpellCheck((BlockMixedContainer)block, false);
			}
		}
	};

	protected DomainListener changeListener = new DomainListener() {
		// While a batch is open, affected blocks collect in changes and are queued once at
		// endBatchProcessing. Because changes is a set, a block edited many times is queued only
		// once.
		private boolean batching = false;

		private Set<BlockMixedContainer> changes = new HashSet<BlockMixedContainer>();

		@Override
		public void beginBatchProcessing() {
			batching = true;
		}

		@Override
		public void endBatchProcessing() {
			batching = false;
			processChanges();
		}

		// Maps a changed value to the blocks that need rechecking: a block itself, every block
		// under a container, the enclosing block of other flow content, and each element of a
		// collection. Anything else, including null, adds nothing.
		private void findSimpleBlocks(Object newVal) {
			if (newVal instanceof BlockMixedContainer) {
				changes.add((BlockMixedContainer)newVal);
			} else if (newVal instanceof FlowContainer) {
				for (FlowType child : ((FlowContainer)newVal).getChildren()) {
					findSimpleBlocks(child);
				}
			} else if (newVal instanceof FlowType) {
				newVal = ((FlowType)newVal).getContainingBlock();

				if (newVal instanceof BlockMixedContainer) {
					changes.add((BlockMixedContainer)newVal);
				}
			} else if (newVal instanceof Collection) {
				for (Object element : ((Collection<?>)newVal)) {
					findSimpleBlocks(element);
				}
			}
		}

		@SuppressWarnings("unchecked") //$NON-NLS-1$
		@Override
		public void notifyChanged(Notification notification) {
			int type = notification.getEventType();
			Object notifier = notification.getNotifier();
			Object newVal = notification.getNewValue();

			switch (type) {
			case Notification.SET:
				// For SET, only changes to a text run's text matter; other attribute changes are
				// ignored.
				if (notification.getFeature() == RichtextPackage.Literals.TEXT_RUN__TEXT && notifier instanceof TextRun) {
					findSimpleBlocks(notifier);
				}
				break;
			case Notification.ADD:
			case Notification.ADD_MANY:
			case Notification.REMOVE:
			case Notification.REMOVE_MANY:
				// When the child list changed directly inside a block, that block is rechecked as
				// a whole.
				if (notifier instanceof BlockMixedContainer) {
					changes.add((BlockMixedContainer)notifier);
				} else {
					// Added content is found in the new value, removed content in the old value.
					findSimpleBlocks(newVal);
					findSimpleBlocks(notification.getOldValue());
				}
				break;
			}
			// Outside a batch, each notification is queued at once.
			if (!batching) {
				processChanges();
			}
		}

		private void processChanges() {
			for (BlockMixedContainer block : changes) {
				// Edited blocks go to the front of the job's queue so they are checked before
				// background work.
				queueSpellCheck(block, true);
			}
			changes.clear();
		}
	};

	public SpellCheckService(EditModel model, Body body) {
		editModel = model;
		this.body = body;
		init();
	}

	public void addSpellCheckListener(SpellCheckListener listener) {
		listeners.add(listener);
	}

	/**
	 * Stops all three listener sources before nulling state. A result already queued on the UI
	 * thread then finds listeners null and is dropped.
	 */
	protected void dispose() {
		editModel.removeDomainListener(changeListener);
		TextAnalyzerFactory.getUserDictionaryManager().removeUserDictionaryListener(dictListener);		
		SpellCheckJob.getInstance().removeSpellCheckerChangeListener(scListener);
		listeners = null;
		map = null;
		editModel = null;
	}

	public Collection<SpellingMistake> getAllSpellingMistakes() {
		List<SpellingMistake> allMistakes = new ArrayList<SpellingMistake>();
		for (List<SpellingMistake> mistakes : map.values()) {
			allMistakes.addAll(mistakes);
		}
		return allMistakes;
	}

	public EditModel getEditModel() {
		return editModel;
	}

	/**
	 * Returns null for containers that are not blocks and for blocks with no recorded mistakes.
	 */
	public Collection<SpellingMistake> getSpellingMistakes(FlowContainer block) {
		if (block instanceof BlockMixedContainer)
			return map.get(block);

		return null;
	}

	protected void init() {
		editModel.addDomainListener(changeListener);
		TextAnalyzerFactory.getUserDictionaryManager().addUserDictionaryListener(dictListener);
		SpellCheckJob.getInstance().addSpellCheckerChangeListener(scListener);
		queueEntireBody();
	}

	/**
	 * Listeners drop everything first, because fresh results then arrive block by block as the job
	 * works through the queue.
	 */
	protected void queueEntireBody() {
		if(body != null) {
			for (SpellCheckListener list : listeners) {
				list.discardMistakes();
			}
			queueAllContents(body);	
		}
	}

	/**
	 * Descends through containers until it reaches blocks, skipping children that are not
	 * containers; a container that is itself a block is queued directly.
	 */
	protected void queueAllContents(FlowContainer block) {
		if (!(block instanceof BlockMixedContainer)) {
			for (FlowType child : block.getChildren()) {
				if(child instanceof FlowContainer) {
					queueAllContents((FlowContainer)child);
				}
			}
		} else {
			queueSpellCheck((BlockMixedContainer)block, false);
		}
	}

	public void queueSpellCheck(BlockMixedContainer block, boolean highPriority) {
		BlockMixedContainer container = block;
		// A block that is not in a resource is not queued; its stored mistakes are cleared at once
		// through a null result.
		if(container.eResource() != null) {				
			SpellCheckJob.getInstance().queueProcessing(container, this, highPriority);
		}else {
			registerSpellingMistakes(container, null);
		}
	}

	public void registerSpellingMistakes(FlowType node, List<SpellingMistake> mistakes) {	
		// Null after dispose, so results arriving later are ignored.
		if (listeners != null){
			List<SpellingMistake> oldList = null;
			// A non-empty result for a block still in a resource replaces the stored list.
			// Anything else removes the entry, and listeners receive null as the new list. oldList
			// is what was stored before, or null.
			if(mistakes != null && !mistakes.isEmpty() && node.eResource() != null) {
				oldList = map.put(node, mistakes);
			}else {
				mistakes = null;
				oldList = map.remove(node);
			}

			for (SpellCheckListener listener : listeners) {
				listener.noteMistakes(node, mistakes, oldList);
			}
		}
	}

	public void removeSpellCheckListener(SpellCheckListener listener) {
		if (listeners != null)
			listeners.remove(listener);
	}
}
