/*
 * Dialog wrapping a SignedDataReferenceSelectionPanel with select and close buttons. The panel
 * reports each finished selection change to an inner listener, which copies the references into
 * selectedReferences and enables the select button only when at least one is chosen. Pressing
 * select records APPROVE_OPTION and forwards the click to every registered ActionListener.
 * Pressing close records CLOSE_OPTION and posts a window-closing event. Callers load data through
 * setSignatureInfo or setSignatureFile and read the outcome through
 * getSelectedSignedDataReferences.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.event.EventListenerList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.SignedDataReference;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

public class SignedDataReferenceSelectionDialog extends javax.swing.JDialog {
	
	/**
	 * Values held in selectedOption; only APPROVE_OPTION makes the selection visible to callers.
	 */
	public static final int APPROVE_OPTION = 0;
	public static final int CLOSE_OPTION = 1;

    protected final Logger log = LoggerFactory.getLogger(SignedDataReferenceSelectionDialog.class);
	protected final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
	protected final EventListenerList listenerList = new EventListenerList();
	
	/**
	 * Keeps selectedReferences equal to the panel's latest selection. An empty report clears it
	 * and disables select, so select cannot be pressed while nothing is chosen.
	 */
	protected final SignedDataReferenceSelectionListener referenceSelectionListener = new SignedDataReferenceSelectionListener() {

		@Override
		public void referenceSelected(List<SignedDataReference> references) {
			if (references.size() == 0) {
				selectButton.setEnabled(false);
				selectedReferences.clear();
			} else {
				selectedReferences.clear();
				selectedReferences.addAll(references);
				selectButton.setEnabled(true);
			}
		}

	};
	
	public SignedDataReferenceSelectionDialog(java.awt.Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// Registered after initComponents because the panel field is only created there.
		selectionPanel.addSignedDataReferenceSelectionListener(referenceSelectionListener);
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(this);
	}
	
	public void setMultiSelectionEnabled(boolean multiSelectionEnabled) {
		selectionPanel.setMultiSelectionEnabled(multiSelectionEnabled);
	}
	
	public boolean isMultiSelectionEnabled() {
		return selectionPanel.isMultiSelectionEnabled();
	}
	
	public void setSignatureInfo(SignatureInfo signatureInfo) throws IOException {
		selectionPanel.setSignatureInfo(signatureInfo);
	}
	
	public void setSignatureFile(File signatureFile, String signatureInfoId) throws IOException, PKIException {
		selectionPanel.setSignatureFile(signatureFile, signatureInfoId);
	}
	
	protected final List<SignedDataReference> selectedReferences = new ArrayList<SignedDataReference>();
	/**
	 * Live read-only view of selectedReferences, so a list returned earlier keeps following later
	 * selection changes.
	 */
	protected final List<SignedDataReference> unmodifiableSelectedReferences = Collections.unmodifiableList(selectedReferences);
	
	/**
	 * 
	 * @return jeśli selektor został zamknięty za pomocą przycisku 'Wybierz' - kolekcja wybranych obiektów; w przeciwnym wypadku - pusta kolekcja
	 */
	public List<SignedDataReference> getSelectedSignedDataReferences() {
		// Depends only on which button was pressed last; the selection list itself is kept current
		// either way.
		if (selectedOption == APPROVE_OPTION)
			return unmodifiableSelectedReferences;
		else
			return Collections.emptyList();
	}
	
	/**
	 * These listeners are called on each click of the select button with the button's own event,
	 * and the dialog does not close itself then.
	 */
	public void addSignedDataSelectionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}
	
	public void removeSignedDataSelectionListener(ActionListener listener) {
		listenerList.remove(ActionListener.class, listener);
	}
	
	private void initComponents() {
		selectionPanel = new SignedDataReferenceSelectionPanel();
		selectButton = new JButton();
		closeButton = new JButton();
		GridBagConstraints c;

		// Closing through the window-closing event disposes the dialog rather than only hiding it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setName("Form");
		getContentPane().setLayout(new GridBagLayout());

		selectionPanel.setMultiSelectionEnabled(false);
		selectionPanel.setName("signedFileSelectionPanel1");
		c = new GridBagConstraints();
		c.gridwidth = 2;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(10, 10, 5, 10);
		getContentPane().add(selectionPanel, c);

		selectButton.setText(messages.getString("SignedDataReferenceSelectionDialog.selectButton.text")); // NOI18N
		// Stays disabled until the panel reports a non-empty selection.
		selectButton.setEnabled(false);
		selectButton.setMaximumSize(new Dimension(125, 23));
		selectButton.setMinimumSize(new Dimension(75, 23));
		selectButton.setName("selectButton");
		selectButton.setPreferredSize(new Dimension(75, 23));
		selectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				onSelectButtonClicked(evt);
			}

		});
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0.5;
		c.insets = new Insets(5, 10, 10, 10);
		getContentPane().add(selectButton, c);

		closeButton.setText(messages.getString("SignedDataReferenceSelectionDialog.closeButton.text")); // NOI18N
		closeButton.setMaximumSize(new Dimension(125, 23));
		closeButton.setMinimumSize(new Dimension(75, 23));
		closeButton.setName("closeButton");
		closeButton.setPreferredSize(new Dimension(75, 23));
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				onCloseButtonClicked(evt);
			}
		});
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 1;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0.5;
		c.insets = new Insets(5, 10, 10, 10);
		getContentPane().add(closeButton, c);

		pack();
	}
	
	/**
	 * Starts as CLOSE_OPTION, so until select is pressed callers get an empty list.
	 */
	protected int selectedOption = CLOSE_OPTION;

	private void onCloseButtonClicked(ActionEvent evt) {
		selectedOption = CLOSE_OPTION;
		// Posting WINDOW_CLOSING through the event queue, rather than disposing directly, lets
		// window listeners such as the one in main react, after which DISPOSE_ON_CLOSE disposes
		// the dialog.
		getToolkit().getSystemEventQueue().postEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	private void onSelectButtonClicked(ActionEvent evt) {
		// Set before notifying, so a listener calling getSelectedSignedDataReferences already sees
		// the selection.
		selectedOption = APPROVE_OPTION;
		final ActionListener[] listeners = listenerList.getListeners(ActionListener.class);
		for (ActionListener listener: listeners) {
			listener.actionPerformed(evt);
		}
	}

	public static void main(String args[]) {
		java.awt.EventQueue.invokeLater(new Runnable() {

			@Override
			public void run() {
				// Runs the dialog on the event thread with a fresh frame as owner; closing it
				// exits the process.
				SignedDataReferenceSelectionDialog dialog = new SignedDataReferenceSelectionDialog(new javax.swing.JFrame(), true);
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {

					@Override
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}

				});
				dialog.setVisible(true);
			}
		});
	}

	private JButton closeButton;
	private JButton selectButton;
	private SignedDataReferenceSelectionPanel selectionPanel;
}
