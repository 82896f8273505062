package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Creates iterators that fetch many items through the repository item service in blocks, so no
 * single fetch gets too large.
 */
public final class ItemServiceIteratorFactory {

    /**
     * The one instance; the constructor is private.
     */
    public static final ItemServiceIteratorFactory INSTANCE = new ItemServiceIteratorFactory();

    /** The number of items fetched at once. */
    static final int BLOCK_SIZE = 2048;

    private ItemServiceIteratorFactory() {
    }

    /**
     * @return an iterator over the items of the handles (in the handles' order)
     */
    public IItemServiceIterator createFetchItemsIterator(final IRepositoryItemService service, IItemHandle[] handles, final String[] properties) {
        // Every block is fetched with the same properties.
        return new BlockIterator(handles) {
            @Override
            IItem[] fetch(IItemHandle[] block) throws TeamRepositoryException {
                return service.fetchItems(block, properties);
            }
        };
    }

    /**
     * @return an iterator over the item states of the handles (in the handles' order)
     */
    public IItemServiceIterator createFetchStatesIterator(final IRepositoryItemService service, IAuditableHandle[] handles, final String[] properties) {
        return new BlockIterator(handles) {
            @Override
            IItem[] fetch(IItemHandle[] block) throws TeamRepositoryException {
                IAuditableHandle[] states = new IAuditableHandle[block.length];
                // The block is typed as item handles, so it is copied into an auditable-handle
                // array, the type fetchStates takes. Every element came from the auditable handles
                // passed in.
                System.arraycopy(block, 0, states, 0, block.length);
                return service.fetchStates(states, properties);
            }
        };
    }

    /**
     * Hands out the items one at a time, fetching the next block only when the current one is used
     * up.
     */
    private abstract static class BlockIterator implements IItemServiceIterator {

        private final IItemHandle[] handles;

        /**
         * The index into handles of the next item to return.
         */
        private int next;

        /**
         * Empty, so the first call to next fetches the first block.
         */
        private IItem[] block = new IItem[0];

        /**
         * The index in handles of block[0].
         */
        private int blockStart;

        BlockIterator(IItemHandle[] handles) {
            // The array is kept, not copied, so changing it during iteration changes what is
            // fetched.
            this.handles = handles;
        }

        abstract IItem[] fetch(IItemHandle[] block) throws TeamRepositoryException;

        public boolean hasNext() {
            // An empty handles array gives no items and causes no fetch.
            return this.next < this.handles.length;
        }

        public IItem next() throws TeamRepositoryException {
            if (!hasNext()) {
                // Unchecked, so callers get it even though next only declares
                // TeamRepositoryException.
                throw new NoSuchElementException();
            }
            // Fetch again when next is past the current block. With 5000 handles the blocks are
            // 0–2047, 2048–4095 and 4096–4999, the last holding 904.
            if (this.next >= this.blockStart + this.block.length) {
                int end = Math.min(this.handles.length, this.next + BLOCK_SIZE);
                // If fetch throws, block, blockStart and next stay unchanged, so the next call
                // tries the same block again.
                this.block = fetch(Arrays.copyOfRange(this.handles, this.next, end));
                this.blockStart = this.next;
            }
            // For example, next 2050 and blockStart 2048 give block[2]. next moves on only after
            // the index is taken.
            return this.block[this.next++ - this.blockStart];
        }
    }
}
