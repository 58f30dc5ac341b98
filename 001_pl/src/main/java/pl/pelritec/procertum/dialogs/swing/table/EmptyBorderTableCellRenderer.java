/*
 * Renders table cells like the default label renderer and then replaces the border with empty
 * padding. The padding sides are fixed at construction and are three pixels each by default.
 */
package pl.pelritec.procertum.dialogs.swing.table;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * TableCellRenderer z pustą ramka.
 */
public class EmptyBorderTableCellRenderer extends DefaultTableCellRenderer {
	
	int	top;
	int	left;
	int	bottom;
	int	right;	

	public EmptyBorderTableCellRenderer() {
		this.left = 3;
		this.top = 3;
		this.right = 3;
		this.bottom = 3;
	}	
	

	public EmptyBorderTableCellRenderer(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		// The superclass call sets text, colours and its own border, so the padding must be
		// applied afterwards or it would be overwritten.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));

		return this;
	}
}
