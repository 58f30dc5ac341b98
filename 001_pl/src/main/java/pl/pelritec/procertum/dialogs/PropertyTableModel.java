/*
 * Read-only two-column Swing table model over the protected properties list, which subclasses fill
 * before the table is shown. Column 0 gives each Property's name and column 1 its value.
 */
package pl.pelritec.procertum.dialogs;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

class PropertyTableModel extends DefaultTableModel
{
	private static final long	serialVersionUID	= -8690861108443531128L;

	protected List<Property> properties = new ArrayList<Property>();

	protected ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");

	public String getColumnName(int index)
	{
		// Any index other than 0 gets the value header, so only 0 and 1 are expected here.
		return index == 0 ? bundle.getString("propKey") : bundle.getString("propValue");
	}

	public int getRowCount()
	{
		// A null list shows as an empty table instead of failing.
		return (properties == null) ? 0 : properties.size();
	}

	public Object getValueAt(final int rowIndex, final int columnIndex)
	{
		switch(columnIndex)
		{
			case 0: 
			{
				return properties.get(rowIndex).getPropName();
			}
			case 1:
			{
				return properties.get(rowIndex).getPropValue();
			}
			default:
			{
				return null;
			}
		}
	}

	public Property getPropertyAt(final int index)
	{
		return properties.get(index);
	}

	public boolean isCellEditable(final int rowIndex,	final int columnIndex) {return false;}

	public int getColumnCount() {return 2;}
}
