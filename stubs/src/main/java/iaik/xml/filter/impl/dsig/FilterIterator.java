// Stand-in for the crypto library's filtering node iterator (iaik.xml.filter.impl.dsig): passes on the nodes for which skip() is false.
package iaik.xml.filter.impl.dsig;

import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class FilterIterator implements Iterator {
    private final Iterator source;
    private Object next;
    private boolean ready;

    public FilterIterator(Iterator source) {
        this.source = source;
    }

    protected abstract boolean skip(Object obj) throws SkipException;

    public boolean hasNext() {
        while (!ready && source.hasNext()) {
            Object o = source.next();
            try {
                if (!skip(o)) {
                    next = o;
                    ready = true;
                }
            } catch (SkipException e) {
                // a node that cannot be judged is left out
            }
        }
        return ready;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ready = false;
        return next;
    }
}
