/*
 * Presents the keys of a TRA file's bindings as a live set, walking the binding chain like the
 * entry set but yielding keys. Size is the file's binding count and the iterator visits every
 * binding line. A key bound on several lines therefore appears once for each such line.
 */
package com.tibco.devtools.installsupport.commands.classpath;

import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

final class TRAKeySet
extends AbstractSet<Object> {

	final class TRAKeyIterator
	implements Iterator<Object> {
		
		private TRAFile tra;
		
		private int modified;
		
		private TRALine next;
		
		private TRALine remove;
	
		public TRAKeyIterator(TRAFile tra) {
			this.tra = tra;
			this.modified = tra.getModified();
			this.next = tra.getHeadBinding();
		}
	
		public boolean hasNext() {
			if (this.modified != this.tra.getModified())
				throw new ConcurrentModificationException();
			if (this.next != null)
				return true;
			else
				return false;
		}
	
		public Object next() {
			if (this.next == null)
				throw new NoSuchElementException();
			if (this.modified != this.tra.getModified())
				throw new ConcurrentModificationException();
			this.remove = this.next;
			this.next = this.next.getNextBinding();
			// Only the key is returned, but the whole line is kept, so remove deletes just this
			// binding and leaves other bindings with the same key.
			return this.remove.getKey();
		}
	
		public void remove() {
			if (this.remove == null)
				throw new IllegalStateException();
			if (this.modified != this.tra.getModified())
				throw new ConcurrentModificationException();
			this.remove.remove();
			this.remove = null;
			// Resynchronise after this iterator's own removal so that later hasNext and next calls
			// keep working.
			this.modified = this.tra.getModified();
		}
		
	}
	
	private TRAFile tra;
	
	public TRAKeySet(TRAFile tra) {
		this.tra = tra;
	}
	
	@Override
	public Iterator<Object> iterator() {
		return new TRAKeyIterator(this.tra);
	}

	@Override
	public int size() {
		return this.tra.getSizeBindings();
	}

}
