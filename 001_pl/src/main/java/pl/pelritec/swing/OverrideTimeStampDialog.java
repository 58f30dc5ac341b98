/*
 * Asks the user, in a modal dialog, what to do about an existing time stamp file, and returns the
 * answer as an Action. The static show methods are the entry point. They build the dialog, attach
 * the file and decide whether the "apply to all" checkbox appears. They then block in setVisible
 * until a button handler calls hideAndSetAction, read the stored action and dispose the dialog.
 * Override and skip pick their ALL or ONCE variant from the checkbox, and cancel stores CANCEL.
 * The show button opens the file in a SignatureDialog without closing this one.
 */
package pl.pelritec.swing;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.dialogs.SignatureDialog;

/**
 * OverrideTimeStampDialog.java. Dialog używany do nadpisywania znaczników czasu.
 */
public class OverrideTimeStampDialog extends JDialog implements Overridable {
	
	/*
	 * Globalne pola.
	 */
	private static final long serialVersionUID = -3297270077052325845L;
	/**
	 * Used by setTimeStampFile; initComponents loads the same bundle again into a local variable
	 * of its own.
	 */
	private ResourceBundle bundle = ResourceBundle
	        .getBundle("pl/pelritec/swing/Bundle");
	private Logger log = LoggerFactory.getLogger(OverrideTimeStampDialog.class);
	/**
	 * Starts as CANCEL, so getAction reports cancel until one of the action buttons has stored
	 * something else.
	 */
	private Action action = Action.CANCEL;
	/**
	 * Set by setTimeStampFile and read by the show button handler to open the file.
	 */
	private File timeStampFile;
	
	// Komponenty GUI
	private JCheckBox applyToAllCheckBox;
	private JButton cancelButton;
	private JLabel informationLabel1;
	private JLabel informationLabel2;
	private JPanel informationPanel;
	private JPanel optionPanel1;
	private JPanel optionPanel2;
	private JButton overrideButton;
	private JLabel overrideLabel;
	private JButton showButton;
	private JLabel showLabel;
	private JButton skipButton;
	
	/**
	 * Konstruktor. Wywoływany z metody statycznej wyświetlającej i zwracającej
	 * operację dialogu.
	 */
	protected OverrideTimeStampDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		// Pressing Enter in the dialog runs the skip handler, so the keyboard default never picks
		// override.
		getRootPane().setDefaultButton(skipButton);
	}
	
	/*
	 * Inicjalizacja GUI.
	 */
	private void initComponents() { // GEN-BEGIN:initComponents
		informationPanel = new JPanel();
		informationLabel1 = new JLabel();
		informationLabel2 = new JLabel();
		optionPanel1 = new JPanel();
		overrideButton = new JButton();
		overrideLabel = new JLabel();
		showLabel = new JLabel();
		showButton = new JButton();
		optionPanel2 = new JPanel();
		cancelButton = new JButton();
		applyToAllCheckBox = new JCheckBox();
		skipButton = new JButton();
		GridBagConstraints gridBagConstraints;
		
		// The window's close button does nothing, so the dialog is dismissed only through a button
		// handler that first stores an action.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		ResourceBundle bundle = ResourceBundle
		        .getBundle("pl/pelritec/swing/Bundle"); // NOI18N
		setTitle(bundle.getString("OverrideTimeStampDialog.title")); // NOI18N
		setResizable(false);
		// The content pane stacks three rows in column 0: the information labels (gridy 0), the
		// show/override options (gridy 1), and the checkbox with skip/cancel (gridy 2).
		getContentPane().setLayout(new GridBagLayout());
		
		informationPanel.setLayout(new GridBagLayout());
		
		// ORs BOLD into whatever style the current font has, e.g. ITALIC (2) | BOLD (1) gives 3,
		// bold italic.
		informationLabel1.setFont(informationLabel1.getFont().deriveFont(
		        informationLabel1.getFont().getStyle() | Font.BOLD));
		informationLabel1.setText(bundle
		        .getString("OverrideTimeStampDialog.informationLabel1.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		informationPanel.add(informationLabel1, gridBagConstraints);
		
		informationLabel2.setFont(informationLabel2.getFont().deriveFont(
		        informationLabel2.getFont().getStyle() | Font.BOLD));
		informationLabel2.setText(bundle
		        .getString("OverrideTimeStampDialog.informationLabel2.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		informationPanel.add(informationLabel2, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 20, 5, 10);
		getContentPane().add(informationPanel, gridBagConstraints);
		
		// optionPanel1 is a 2x2 grid with buttons in column 0 and their labels in column 1, which
		// takes the spare width; show sits in row 0, override in row 1.
		optionPanel1.setLayout(new GridBagLayout());
		
		overrideButton.setText(bundle
		        .getString("OverrideTimeStampDialog.overrideButton.text")); // NOI18N
		// Minimum and preferred size are both 110x23, as for the other three buttons, so all
		// buttons keep one width whatever their translated text.
		overrideButton.setMinimumSize(new Dimension(110, 23));
		overrideButton.setPreferredSize(new Dimension(110, 23));
		overrideButton.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent evt) {
				overrideButtonActionPerformed(evt);
			}
		});
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		optionPanel1.add(overrideButton, gridBagConstraints);
		
		overrideLabel.setFont(overrideLabel.getFont().deriveFont(
		        overrideLabel.getFont().getStyle() | Font.BOLD));
		// Associates the label with the button so assistive technology and label mnemonics refer
		// to it.
		overrideLabel.setLabelFor(overrideButton);
		overrideLabel
		        .setText(bundle
		                .getString("OverrideTimeStampDialog.overrideLabel.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 10, 0, 0);
		optionPanel1.add(overrideLabel, gridBagConstraints);
		
		showLabel.setFont(showLabel.getFont().deriveFont(
		        showLabel.getFont().getStyle() | Font.BOLD));
		showLabel.setLabelFor(showButton);
		showLabel.setText(bundle
		        .getString("OverrideTimeStampDialog.showLabel.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 10, 5, 0);
		optionPanel1.add(showLabel, gridBagConstraints);
		
		showButton
		        .setText(bundle
		                .getString("OverrideTimeStampDialog.showButton.text")); // NOI18N
		showButton.setMinimumSize(new Dimension(110, 23));
		showButton.setPreferredSize(new Dimension(110, 23));
		showButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				showButtonActionPerformed(evt);
			}
		});
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		optionPanel1.add(showButton, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 5, 10);
		getContentPane().add(optionPanel1, gridBagConstraints);
		
		// optionPanel2 puts the checkbox across row 0; in row 1, skip is anchored east in column 0
		// and cancel west in column 1, so with equal weights the two buttons meet at the middle.
		optionPanel2.setLayout(new GridBagLayout());
		
		cancelButton.setText(bundle
		        .getString("OverrideTimeStampDialog.cancelButton.text")); // NOI18N
		cancelButton.setMinimumSize(new Dimension(110, 23));
		cancelButton.setPreferredSize(new Dimension(110, 23));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 5, 0, 0);
		optionPanel2.add(cancelButton, gridBagConstraints);
		
		applyToAllCheckBox.setFont(applyToAllCheckBox.getFont().deriveFont(
		        applyToAllCheckBox.getFont().getStyle() | Font.BOLD));
		applyToAllCheckBox
		        .setText(bundle
		                .getString("OverrideTimeStampDialog.applyToAllCheckBox.text")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		optionPanel2.add(applyToAllCheckBox, gridBagConstraints);
		
		skipButton.setText(bundle
		        .getString("OverrideTimeStampDialog.skipButton.text")); // NOI18N
		skipButton.setMinimumSize(new Dimension(110, 23));
		skipButton.setPreferredSize(new Dimension(110, 23));
		skipButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				skipButtonActionPerformed(evt);
			}
		});
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 0, 5);
		optionPanel2.add(skipButton, gridBagConstraints);
		
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 10, 10);
		getContentPane().add(optionPanel2, gridBagConstraints);
		
		// Sizes the dialog for the default texts; show packs again after the file name and
		// checkbox visibility are set.
		pack();
	} // GEN-END:initComponents
	
	/**
	 * Method called when override button was clicked.
	 */
	private void overrideButtonActionPerformed(ActionEvent evt) {
		// The checkbox decides between the ALL and ONCE variant; while it is hidden the user
		// cannot tick it, so the ONCE variant results.
		if (applyToAllCheckBox.isSelected()) {
			hideAndSetAction(Action.OVERRIDE_ALL);
		} else {
			hideAndSetAction(Action.OVERRIDE_ONCE);
		}
	}
	
	/**
	 * Method called when show button was clicked.
	 */
	private void showButtonActionPerformed(ActionEvent evt) {
		log.debug("Pokazywanie znacznika czasu z pliku: "
		        + timeStampFile.getPath());
		FileInputStream sigStream = null;
		try {
			// The stream is handed to SignatureDialog; this dialog stays open afterwards so the
			// user can still choose an action.
			sigStream = new FileInputStream(timeStampFile);
			SignatureDialog sd = new SignatureDialog(this, sigStream);
			sd.setVerifyIntegrityButtonVisible(true);
			// The signed document name is the file name minus its last extension, e.g.
			// "report.pdf.tsr" becomes "report.pdf".
			sd.setSignedDocumentFileName(FilenameUtils
			        .removeExtension(timeStampFile.getName()));
			sd.setLocationRelativeTo(this);
			sd.setVisible(true);
		} catch (Throwable ex) {
			log.error("", ex);
		} finally {
			// closeQuietly accepts null, which covers the case where the FileInputStream
			// constructor threw; it runs only after sd.setVisible has returned.
			IOUtils.closeQuietly(sigStream);
		}
	}
	
	/**
	 * Method called when cancel button was clicked.
	 */
	private void cancelButtonActionPerformed(ActionEvent evt) {
		hideAndSetAction(Action.CANCEL);
	}
	
	/**
	 * Method called when skip button was clicked.
	 */
	private void skipButtonActionPerformed(ActionEvent evt) {
		// Same checkbox rule as override: SKIP_ALL only when the visible checkbox is ticked,
		// otherwise SKIP_ONCE.
		if (applyToAllCheckBox.isSelected()) {
			hideAndSetAction(Action.SKIP_ALL);
		} else {
			hideAndSetAction(Action.SKIP_ONCE);
		}
	}
	
	/**
	 * Metoda main.
	 */
	public static void main(String[] args) {
		// Manual launcher that runs show on the event dispatch thread with no parent and a fixed
		// path, then prints the returned action.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				System.out.println(show(null, new File("c:\\3.txt")));
			}
		});
	}
	
	/*
	 * Metody pomocnicze.
	 */
	protected void hideAndSetAction(Action action) {
		// The action must be stored before hiding: hiding the modal dialog releases the blocked
		// setVisible(true) in show, which reads getAction at once, so the reverse order would
		// return the old value.
		setAction(action);
		setVisible(false);
	}
	
	protected void setTimeStampFile(File file) {
		timeStampFile = file;
		// Replaces the generic first label text with a formatted message whose single argument is
		// the file name; the file must not be null, which show checks beforehand.
		informationLabel1
		        .setText(String
		                .format(bundle
		                        .getString("OverrideTimestampDialog.informationLabel1.information"),
		                        file.getName()));
	}
	
	public File getTimeStampFile() {
		return timeStampFile;
	}
	
	protected void setAction(Action action) {
		this.action = action;
		log.debug("Wykonano akcję: " + action);
	}
	
	/**
	 * Metoda zwracająca informacje jaka akcja została wykonana.
	 * 
	 * @return jeden ze stałych wykonanej akcji.
	 */
	public Action getAction() {
		// Returns CANCEL until a button handler has stored another value.
		return action;
	}
	
	/**
	 * Metoda wyswietlająca dialog nadpisywania znacznika czasu
	 * i zwracająca wynik.
	 * 
	 * @param timeStampFile
	 *            plik którego dotyczy znacznik czasu.
	 * @return jeden ze stałych opisujących jaka akcja została wykonana.
	 * @throws IllegalArgumentException
	 *             jeśli podany argument jest nieprawidłowy.
	 */
	public static final Action show(Frame parent, File timeStampFile) {
		// The checkbox stays hidden here, so this overload can return only OVERRIDE_ONCE,
		// SKIP_ONCE or CANCEL.
		return show(parent, timeStampFile, false);
	}
	
	/**
	 * Metoda wyswietlająca dialog nadpisywania znacznika czasu
	 * i zwracająca wynik.
	 * 
	 * @param timeStampFile
	 *            plik którego dotyczy znacznik czasu.
	 * @param showApplyToAllCheckBox
	 *            okresla czy pokazywany bedzie checkbox z opcją 'Zastosuj dla
	 *            wszystkich'
	 * @return jeden ze stałych opisujących jaka akcja została wykonana.
	 * @throws IllegalArgumentException
	 *             jeśli podany argument jest nieprawidłowy.
	 */
	public static final Action show(Frame parent, File timeStampFile,
	        boolean showApplyToAllCheckBox) {
		
		// Checked before anything is built, so no dialog is created for a null file.
		if (timeStampFile == null)
			throw new IllegalArgumentException("file is null");
		
		// Utwórz dialog nadpisywania znacznika czasu
		OverrideTimeStampDialog dialog = new OverrideTimeStampDialog(parent,
		        true);
		// With a null parent, Swing centres the dialog on the screen.
		dialog.setLocationRelativeTo(parent);
		
		// Ustaw znacznik czasu oraz pokaz checkboxa
		dialog.setTimeStampFile(timeStampFile);
		// Hiding the checkbox removes its row height; the pack that follows recomputes the size
		// for this and for the longer first label.
		dialog.setApplyToAllCheckBoxVisible(showApplyToAllCheckBox);
		dialog.pack();
		
		// Pokaz dialog i pobierz wynik
		dialog.setVisible(true);
		// Reached only after a button handler hides the dialog, because setVisible(true) on a
		// modal dialog blocks until then.
		Action answer = dialog.getAction();
		// Zniszcz dialog
		dialog.dispose();
		// The answer was read before dispose, so releasing the window does not affect the returned
		// value.
		return answer;
	}
	
	/**
	 * Changes the layout only after the next pack; show calls this before its own pack.
	 */
	public void setApplyToAllCheckBoxVisible(boolean visible) {
		applyToAllCheckBox.setVisible(visible);
	}
	
	public boolean isApplyToAllCheckBoxVisible() {
		return applyToAllCheckBox.isVisible();
	}
	
}
