/*
 * Reacts to row selection in a property table. It records the chosen property on the shared
 * SignaturePanel and fills the details area. It enables the action button only for time-stamp
 * token and certificate-values properties.
 */
package pl.pelritec.procertum.dialogs;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.util.StringUtils;

class PropertyRowSelectionListener implements ListSelectionListener {
	
	private final JTable propertyTable;
	private final JTextArea detailsTextArea;
	private final JButton actionButton;
	private final SignaturePanel panel;

	PropertyRowSelectionListener(SignaturePanel panel, JTable propertyTable, JTextArea detailsTextArea, JButton actionButton) {
		this.panel = panel;
		this.propertyTable = propertyTable;
		this.detailsTextArea = detailsTextArea;
		this.actionButton = actionButton;
	}

	@Override
	public void valueChanged(ListSelectionEvent arg0) {
		int selectedRow = propertyTable.getSelectedRow();
		
		if (selectedRow == -1)
			return;
		
		PropertyTableModel model = (PropertyTableModel) propertyTable.getModel();
		Property selectedProperty = model.getPropertyAt(selectedRow);
		// Stored on the panel so other panel code can act on the last chosen row; an empty
		// selection returns earlier and leaves it unchanged.
		panel.selectedProperty = selectedProperty;
		
		// Only these two OIDs have an action; every other property disables the button.
		if (ObjectID.timeStampToken.equals(selectedProperty.getOid()) ||
				ObjectID.id_aa_ets_certValues.equals(selectedProperty.getOid())) {
			// A null button is allowed, for tables that have no action button.
			if (actionButton != null) {
				actionButton.setEnabled(true);
			}
			if (ObjectID.timeStampToken.equals(selectedProperty.getOid())) {
				// Time-stamp tokens show the plain value passed through StringUtils.addSpaces with
				// 2, not the extended value.
				detailsTextArea.setText(StringUtils.addSpaces(selectedProperty.getPropValue(), 2));
			} else if (ObjectID.id_aa_ets_certValues.equals(selectedProperty.getOid())) {
				detailsTextArea.setText(selectedProperty.getExtendedPropValue());
			}
		} else {
			if (actionButton != null) {
				actionButton.setEnabled(false);
			}				
			detailsTextArea.setText(selectedProperty.getExtendedPropValue());				
		}			
		detailsTextArea.setCaretPosition(0);
	}
}
