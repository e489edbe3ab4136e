/*
 * Presents the bindings of a TRAFile as a live collection of their expanded values, backed by the
 * file's binding list rather than a copy. size reads the file's binding count. The iterator walks
 * from the head binding and throws ConcurrentModificationException when the file changes behind
 * it.
 */
package com.tibco.devtools.installsupport.commands.classpath;

import java.util.AbstractCollection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The values of the bindings of a TRA file, as {@link TRAFile#get(Object)} returns them.
 */
final class TRAValueCollection
extends AbstractCollection<Object> {

	private static final class TRAValueIterator
	implements Iterator<Object> {

		private TRAFile tra;

		private int modified;

		private TRALine next;

		private TRALine remove;

		public TRAValueIterator(TRAFile tra) {
			this.tra = tra;
			this.modified = tra.getModified();
			this.next = tra.getHeadBinding();
		}

		public boolean hasNext() {
			if (this.modified != this.tra.getModified())
				throw new ConcurrentModificationException();
			return this.next != null;
		}

		public Object next() {
			if (this.next == null)
				throw new NoSuchElementException();
			if (this.modified != this.tra.getModified())
				throw new ConcurrentModificationException();
			this.remove = this.next;
			this.next = this.next.getNextBinding();
			// Yields the expanded value, so %NAME% references are resolved here and an unreadable
			// include fails during iteration.
			return this.remove.getValue();
		}

		public void remove() {
			if (this.remove == null)
				throw new IllegalStateException();
			if (this.modified != this.tra.getModified())
				throw new ConcurrentModificationException();
			// Unlinks the binding from both the binding list and the list of all lines, then
			// refreshes the count so the next call does not throw.
			this.remove.remove();
			this.remove = null;
			this.modified = this.tra.getModified();
		}

	}

	private TRAFile tra;

	public TRAValueCollection(TRAFile tra) {
		this.tra = tra;
	}

	@Override
	public Iterator<Object> iterator() {
		return new TRAValueIterator(this.tra);
	}

	@Override
	public int size() {
		return this.tra.getSizeBindings();
	}

}
