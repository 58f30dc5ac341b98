/*
 * Recolours table cells whose row contains text matching a regular expression, either in one given
 * column or, with column -1, in any column. On each call, highlight rescans every row through
 * findRowsToHighlight, then applies the normal or selection colours to the cell if its row
 * matched.
 */
package pl.pelritec.swing.table;

import java.awt.Color;
import java.awt.Component;
import java.util.LinkedList;
import java.util.List;

import javax.swing.event.ChangeListener;

import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.Highlighter;

public class RowSearchHighlighter implements Highlighter {
	private String regexp;
	private Color background;
	private Color foreground;
	private Color selectionBackground;
	private Color selectionForeground;
	/**
	 * Column index to test, or -1 to test every column.
	 */
	private int column;
	private List<ChangeListener> changeListeners;

	public RowSearchHighlighter(Color foreground, String regexp) {
		this(null, foreground, null, null, -1, regexp);
	}

	public RowSearchHighlighter(Color foreground, int column, String regexp) {
		this(null, foreground, null, null, column, regexp);
	}

	public RowSearchHighlighter(Color background, Color foreground, String regexp) {
		this(background, foreground, null, null, -1, regexp);
	}

	public RowSearchHighlighter(Color background, Color foreground,
			int column, String regexp) {
		this(background, foreground, null, null, column, regexp);
	}

	public RowSearchHighlighter(Color background, Color foreground, Color selectionBackground, Color selectionForeground, String regexp) {
		this(background, foreground, selectionBackground, selectionForeground, -1, regexp);
	}

	public RowSearchHighlighter(Color background, Color foreground, Color selectionBackground, Color selectionForeground, int column, String regexp) {
		this.regexp = regexp;
		this.background = background;
		this.foreground = foreground;
		this.selectionBackground = selectionBackground;
		this.selectionForeground = selectionForeground;
		this.column = column;
		this.changeListeners = new LinkedList<ChangeListener>();
	}

	/**
	 * Returns matching row indexes without duplicates. Each cell value is cast to String, and
	 * String.matches requires the whole text to match, so the pattern err misses error while
	 * .*err.* hits it.
	 */
	protected List<Integer> findRowsToHighlight(ComponentAdapter adapter, int column, String pattern) {
		List<Integer> list = new LinkedList<Integer>();
		int rows = adapter.getRowCount();
		int cols = adapter.getColumnCount();
		for (int i=0; i<rows; i++) {
			Integer row = new Integer(i);
			if (column == -1) {
				for (int j=0; j<cols; j++) {
					if (((String) adapter.getValueAt(i, j)).matches(pattern) &&
							!list.contains(row)) {
						list.add(row);
					}
				}
			}
			else {
				if (((String) adapter.getValueAt(i, column)).matches(pattern) &&
						!list.contains(row)) {
					list.add(row);
				}
			}
		}
		return list;
	}

	public Component highlight(Component component, ComponentAdapter adapter) {
		List<Integer> list = findRowsToHighlight(adapter, column, regexp);
		// Selected rows change only when both selection colours are set. Unselected rows take the
		// foreground colour, and they take the background colour only when a foreground was given.
		if (list.contains(new Integer(adapter.row))) {
            if (adapter.isSelected() && selectionBackground!=null && selectionForeground!=null) {
                component.setBackground(selectionBackground);
                component.setForeground(selectionForeground);
            }
            else if (!adapter.isSelected()) {
                if (foreground!=null)
                    component.setBackground(background);
                component.setForeground(foreground); 
            }
		}
		return component;
	}
	
	public void addChangeListener(ChangeListener listener) {
		changeListeners.add(listener);
	}
	
	public void removeChangeListener(ChangeListener listener) {
		changeListeners.remove(listener);
	}
	
	/**
	 * Returns a fresh array, so callers can't alter the listener list through it.
	 */
	public ChangeListener[] getChangeListeners() {
		return changeListeners.toArray(new ChangeListener[changeListeners.size()]);
	}
}
