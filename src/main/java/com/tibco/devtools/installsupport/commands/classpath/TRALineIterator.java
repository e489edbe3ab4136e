/*
 * Walks the linked list of all lines of a TRAFile in both directions while keeping nextIndex in
 * step. Movement and removal compare the file's modification count with the one captured at
 * construction. After its own remove, the iterator takes the new count, so only its own removals
 * are tolerated.
 */
package com.tibco.devtools.installsupport.commands.classpath;

import java.util.ConcurrentModificationException;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A fail-fast list iterator over all lines of a TRA file; it can remove lines,
 * not set or add them.
 */
final class TRALineIterator
implements ListIterator<TRALine> {

	private TRAFile tra;

	private int modified;

	private TRALine next;

	private int nextIndex;

	/**
	 * The line last returned by next or previous; null before the first step or after a removal,
	 * and while null, remove throws.
	 */
	private TRALine remove;

	/**
	 * @param tra the file
	 * @param index the index of the first line returned by {@link #next()}
	 */
	TRALineIterator(TRAFile tra, int index) {
		if (index < 0 || index > tra.getSizeLines())
			throw new IndexOutOfBoundsException(String.valueOf(index));
		this.tra = tra;
		this.modified = tra.getModified();
		this.next = tra.getHeadLine();
		// Reaches the start position by stepping from the head, one step per index.
		for (; this.nextIndex < index; ++this.nextIndex)
			this.next = this.next.getNextLine();
	}

	private void check() {
		if (this.modified != this.tra.getModified())
			throw new ConcurrentModificationException();
	}

	public boolean hasNext() {
		check();
		return this.next != null;
	}

	public TRALine next() {
		check();
		if (this.next == null)
			throw new NoSuchElementException();
		this.remove = this.next;
		this.next = this.next.getNextLine();
		++this.nextIndex;
		return this.remove;
	}

	public boolean hasPrevious() {
		check();
		return this.nextIndex > 0;
	}

	public TRALine previous() {
		check();
		if (this.nextIndex == 0)
			throw new NoSuchElementException();
		// At the end of the list next is null, so the previous line is the tail.
		this.next = this.next == null ? this.tra.getTailLine() : this.next.getPrevLine();
		--this.nextIndex;
		return this.remove = this.next;
	}

	public int nextIndex() {
		return this.nextIndex;
	}

	public int previousIndex() {
		return this.nextIndex - 1;
	}

	public void remove() {
		if (this.remove == null)
			throw new IllegalStateException();
		check();
		// After previous, the removed line is the cursor's next, so next moves on and the index
		// stays. After next, for lines A, B, C, removing A leaves nextIndex 0 with B next.
		if (this.remove == this.next)
			this.next = this.next.getNextLine();
		else
			--this.nextIndex;
		this.remove.remove();
		this.remove = null;
		// TRALine.remove marks the file modified, so the count is refreshed to keep later checks
		// from failing.
		this.modified = this.tra.getModified();
	}

	public void set(TRALine line) {
		throw new UnsupportedOperationException();
	}

	public void add(TRALine line) {
		throw new UnsupportedOperationException();
	}

}
