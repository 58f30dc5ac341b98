/*
 * Shows the extended value of the property in the selected row of a property table in a text area,
 * refreshing on each selection change.
 */
package pl.pelritec.procertum.dialogs;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class ExtendedPropertySelectionListener implements ListSelectionListener {
	
	private final JTable propertyTable;
	private final JTextArea detailsTextArea;

	ExtendedPropertySelectionListener(SignaturePanel panel, JTable propertyTable, JTextArea detailsTextArea) {
		this.propertyTable = propertyTable;
		this.detailsTextArea = detailsTextArea;
	}
	
	/**
	 * Wyświetla rozszerzoną wartość zaznaczonej właściwości
	 */
	@Override
	public void valueChanged(ListSelectionEvent arg0) {
		int selectedRow = propertyTable.getSelectedRow();
		
		// -1 means no row is selected, so the text area keeps its previous content.
		if (selectedRow == -1)
			return;				
		
		PropertyTableModel model = (PropertyTableModel) propertyTable.getModel();
		Property propValue = model.getPropertyAt(selectedRow);		
		
		detailsTextArea.setText(propValue.getExtendedPropValue().toString());
		
		// Moves the caret to the start so a long value is shown from its first line.
		detailsTextArea.setCaretPosition(0);
	}
}
