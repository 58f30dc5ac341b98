/*
 * Keeps registered exceptions in an insertion-ordered list that subclasses read to build messages;
 * register refuses null and reset empties the list.
 */
package pl.pelritec.procertum.exception;

import java.util.ArrayList;
import java.util.List;

abstract class AbstractExceptionRegister<E extends Exception> implements ExceptionRegister<E> {
	protected List<E> exceptions;
	
	public AbstractExceptionRegister() {
		this.exceptions = new ArrayList<E>();
	}
	
	@Override
	public void register(E e) {
		// A null argument fails here, before the list changes.
		if (null == e)
			throw new IllegalArgumentException("'e' mustn't be null");
		this.exceptions.add(e);
	}

	@Override
	public void reset() {
		this.exceptions.clear();
	}

}
