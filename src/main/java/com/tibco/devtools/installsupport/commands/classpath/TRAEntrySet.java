/*
 * Presents a TRA file's bindings as a live set of map entries, returning each TRALine itself as
 * the entry. Iteration follows the binding chain from the file's head binding. The file's
 * modification counter is captured when an iterator is created, so iterator calls after outside
 * changes throw ConcurrentModificationException.
 */
package com.tibco.devtools.installsupport.commands.classpath;

import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

final class TRAEntrySet 
extends AbstractSet<Map.Entry<Object, Object>> {
	
	private static final class TRAEntryIterator
	implements Iterator<Map.Entry<Object, Object>> {
		
		private TRAFile tra;
		
		/**
		 * Counter snapshot checked against the file on each call; only a removal through this
		 * iterator refreshes it.
		 */
		private int modified;
		
		private TRALine next;
		
		/**
		 * Line last returned by next; null before the first next and after remove, so a second
		 * remove in a row throws IllegalStateException.
		 */
		private TRALine remove;

		public TRAEntryIterator(TRAFile tra) {
			this.tra = tra;
			this.modified = tra.getModified();
			this.next = tra.getHeadBinding();
		}

		@Override
		public boolean hasNext() {
			if (this.modified != this.tra.getModified())
				throw new ConcurrentModificationException();
			if (this.next != null)
				return true;
			else
				return false;
		}

		@Override
		public Map.Entry<Object, Object> next() {
			if (this.next == null)
				throw new NoSuchElementException();
			if (this.modified != this.tra.getModified())
				throw new ConcurrentModificationException();
			this.remove = this.next;
			this.next = this.next.getNextBinding();
			return this.remove;
		}

		@Override
		public void remove() {
			if (this.remove == null)
				throw new IllegalStateException();
			if (this.modified != this.tra.getModified())
				throw new ConcurrentModificationException();
			this.remove.remove();
			this.remove = null;
			// Re-read so that any change made by this removal is not reported as a concurrent one
			// on the next call.
			this.modified = this.tra.getModified();
		}
		
	}
	
	private TRAFile tra;
	
	public TRAEntrySet(TRAFile tra) {
		this.tra = tra;
	}
	
	@Override
	public Iterator<Map.Entry<Object, Object>> iterator() {
		return new TRAEntryIterator(this.tra);
	}

	@Override
	public int size() {
		return this.tra.getSizeBindings();
	}

}
