package pl.pelritec.swing;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Security;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jdesktop.beansbinding.AutoBinding;
import org.jdesktop.beansbinding.BeanProperty;
import org.jdesktop.beansbinding.Binding;
import org.jdesktop.beansbinding.BindingGroup;
import org.jdesktop.beansbinding.Bindings;
import org.jdesktop.beansbinding.ELProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.SystemUtils;
import pl.pelritec.procertum.dialogs.SignatureDialog;

/**
 * <p>Okno dialogowe do wyboru sposobu postępowania w przypadku gdy plik podpisu, który ma zostać
 * utworzony istnieje już na dysku.</p>
 * <p><b>Uwaga!</b></p>
 * <p>Klasa do wywołania używa metody statycznej {@link #show(Frame, File)} lub {@link #show(Frame, File, boolean)}.
 * Metoda statyczna jest dbiorcza (ograniczona).Cała odpowiedzialnością przełączania zasobów
 * graficznych i ich stanu wewnętrznego zostaje przeniesiona do metody statycznej. Fizycznie ostatecznego
 * usunięcia na koniec działania zostaje za pomocą metody {@link #dispose()}.</p>
 * @see #showSignatureInExternalProgram
 */
public class OverrideSignatureDialog extends JDialog implements Overridable {

	private static final long serialVersionUID = 6339658466244202245L;
	
	private ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
	private static Logger log = LoggerFactory.getLogger(OverrideSignatureDialog.class);
	/**
	 * CANCEL is the result whenever no button sets another action, for example when the window is
	 * closed.
	 */
	private Action action = Action.CANCEL;
	private File signatureFile;
	/**
	 * Flaga pozwalająca zdecydować, czy pliku .sig gdy włączony jest przycisk
	 * POKAŻ, ma być pokazany wewnątrz aplikacji, czy przez domyślny program.
	 */
	private boolean showSignatureInExternalProgram = false;
	private JButton addButton;
	private JLabel addLabel;
	private JCheckBox applyToAllCheckBox;
	private JButton cancelButton;
	private JButton counterSignButton;
	private JLabel counterSignLabel;
	private JLabel informationLabel1;
	private JLabel informationLabel2;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel4;
	private JButton overrideButton;
	private JLabel overrideLabel;
	private JButton showButton;
	private JLabel showLabel;
	private JButton skipButton;
	private BindingGroup bindingGroup;

	/**
	 * Tworzy nową instancję dialogu w przypadku, gdy plik podpisu już istnieje. Nie korzystać z
	 * konstruktora bezpośrednio. Należy używać metody {@link #show(Frame, File)} lub {@link #show(Frame, File, boolean)}
	 * @param parent rodzic okna
	 * @param modal okno jest modalne, czy nie
	 */
	protected OverrideSignatureDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
		/* Ustawia, który z przycisków będzie domyślny */
		this.getRootPane().setDefaultButton( skipButton );
	}

	/**
	 * Builds the three stacked panels of the content pane: the information labels, the action
	 * buttons with their descriptions, and the apply-to-all checkbox with Skip and Cancel.
	 */
	private void initComponents() {
		bindingGroup = new BindingGroup();

		jPanel4 = new JPanel();
		informationLabel1 = new JLabel();
		informationLabel2 = new JLabel();
		jPanel1 = new JPanel();
		counterSignLabel = new JLabel();
		addLabel = new JLabel();
		counterSignButton = new JButton();
		addButton = new JButton();
		overrideButton = new JButton();
		overrideLabel = new JLabel();
		showLabel = new JLabel();
		showButton = new JButton();
		jPanel2 = new JPanel();
		applyToAllCheckBox = new JCheckBox();
		skipButton = new JButton();
		cancelButton = new JButton();

		// Closing the window does not hide or dispose it by itself. windowClosing records CANCEL
		// and hides the dialog, so the title-bar close always ends in the same state as the Cancel
		// button.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		// This local bundle shadows the field of the same name. Both load the same resource, so
		// the texts here and in setSignatureFile come from one source.
		ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
		setTitle(bundle.getString("OverrideSignatureDialog.title"));
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				formWindowClosing(evt);
			}
		});
		getContentPane().setLayout(new GridBagLayout());

		jPanel4.setLayout(new GridBagLayout());

		informationLabel1.setFont(informationLabel1.getFont().deriveFont(informationLabel1.getFont().getStyle() | Font.BOLD));
		informationLabel1.setText(bundle.getString("OverrideSignatureDialog.informationLabel1.text"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;

		jPanel4.add(informationLabel1, gridBagConstraints);

		informationLabel2.setFont(informationLabel2.getFont().deriveFont(informationLabel2.getFont().getStyle() | Font.BOLD));
		informationLabel2.setText(bundle.getString("OverrideSignatureDialog.informationLabel2.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;

		jPanel4.add(informationLabel2, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(10, 20, 5, 10);
		getContentPane().add(jPanel4, gridBagConstraints);

		jPanel1.setLayout(new GridBagLayout());

		counterSignLabel.setFont(counterSignLabel.getFont().deriveFont(counterSignLabel.getFont().getStyle() | Font.BOLD));
		counterSignLabel.setLabelFor(counterSignButton);
		counterSignLabel.setText(bundle.getString("OverrideSignatureDialog.counterSignLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		// In jPanel1, column 0 holds the buttons and column 1 holds their labels. The rows are:
		// Show 0, Override 1, Add 2, Countersign 3. Moving a button means changing the gridy of
		// both the button and its label.
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 10, 5, 0);

		jPanel1.add(counterSignLabel, gridBagConstraints);

		addLabel.setFont(addLabel.getFont().deriveFont(addLabel.getFont().getStyle() | Font.BOLD));
		addLabel.setLabelFor(addButton);
		addLabel.setText(bundle.getString("OverrideSignatureDialog.addLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 10, 5, 0);

		jPanel1.add(addLabel, gridBagConstraints);

		counterSignButton.setText(bundle.getString("OverrideSignatureDialog.counterSignButton.text"));
		counterSignButton.setMaximumSize(new Dimension(150, 23));
		counterSignButton.setMinimumSize(new Dimension(130, 23));
		counterSignButton.setPreferredSize(new Dimension(110, 23));
		// The tooltip is bound to the button's own text, so it always repeats the localized label.
		// The same pattern is used for every button.
		Binding binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, counterSignButton, ELProperty.create("${text}"), counterSignButton, BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		counterSignButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				counterSignButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);

		jPanel1.add(counterSignButton, gridBagConstraints);

		addButton.setText(bundle.getString("OverrideSignatureDialog.addButton.text"));
		addButton.setMaximumSize(new Dimension(150, 23));
		addButton.setMinimumSize(new Dimension(130, 23));
		addButton.setPreferredSize(new Dimension(110, 23));
		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, addButton, ELProperty.create("${text}"), addButton, BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				addButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);

		jPanel1.add(addButton, gridBagConstraints);

		overrideButton.setText(bundle.getString("OverrideSignatureDialog.overrideButton.text"));
		overrideButton.setMaximumSize(new Dimension(150, 23));
		overrideButton.setMinimumSize(new Dimension(130, 23));
		overrideButton.setPreferredSize(new Dimension(110, 23));
		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, overrideButton, ELProperty.create("${text}"), overrideButton, BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		overrideButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				overrideButtonActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);

		jPanel1.add(overrideButton, gridBagConstraints);

		overrideLabel.setFont(overrideLabel.getFont().deriveFont(overrideLabel.getFont().getStyle() | Font.BOLD));
		overrideLabel.setLabelFor(overrideButton);
		overrideLabel.setText(bundle.getString("OverrideSignatureDialog.overrideLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 10, 5, 0);

		jPanel1.add(overrideLabel, gridBagConstraints);

		showLabel.setFont(showLabel.getFont().deriveFont(showLabel.getFont().getStyle() | Font.BOLD));
		showLabel.setLabelFor(showButton);
		showLabel.setText(bundle.getString("OverrideSignatureDialog.showLabel.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 10, 5, 0);

		jPanel1.add(showLabel, gridBagConstraints);

		showButton.setText(bundle.getString("OverrideSignatureDialog.showButton.text"));
		showButton.setMaximumSize(new Dimension(150, 23));
		showButton.setMinimumSize(new Dimension(130, 23));
		showButton.setPreferredSize(new Dimension(110, 23));
		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, showButton, ELProperty.create("${text}"), showButton, BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		showButton.addActionListener(new ActionListener() {
			@Override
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

		jPanel1.add(showButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 5, 10);
		getContentPane().add(jPanel1, gridBagConstraints);

		jPanel2.setLayout(new GridBagLayout());

		applyToAllCheckBox.setFont(applyToAllCheckBox.getFont().deriveFont(applyToAllCheckBox.getFont().getStyle() | Font.BOLD));
		applyToAllCheckBox.setText(bundle.getString("OverrideSignatureDialog.applyToAllCheckBox.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		// The checkbox spans the whole first row of jPanel2, and Skip and Cancel share the row
		// below it.
		gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;

		jPanel2.add(applyToAllCheckBox, gridBagConstraints);

		skipButton.setText(bundle.getString("OverrideSignatureDialog.skipButton.text"));
		skipButton.setMaximumSize(new Dimension(150, 23));
		skipButton.setMinimumSize(new Dimension(130, 23));
		skipButton.setPreferredSize(new Dimension(130, 23));
		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, skipButton, ELProperty.create("${text}"), skipButton, BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		skipButton.addActionListener(new ActionListener() {
			@Override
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
		gridBagConstraints.insets = new Insets(10, 5, 3, 3);

		jPanel2.add(skipButton, gridBagConstraints);

		cancelButton.setText(bundle.getString("OverrideSignatureDialog.cancelButton.text"));
		cancelButton.setMinimumSize(new Dimension(130, 23));
		cancelButton.setPreferredSize(new Dimension(130, 23));
		binding = Bindings.createAutoBinding(AutoBinding.UpdateStrategy.READ_WRITE, cancelButton, ELProperty.create("${text}"), cancelButton, BeanProperty.create("toolTipText"));
		bindingGroup.addBinding(binding);
		cancelButton.addActionListener(new ActionListener() {
			@Override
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
		gridBagConstraints.insets = new Insets(10, 3, 3, 3);

		jPanel2.add(cancelButton, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(5, 10, 10, 10);
		getContentPane().add(jPanel2, gridBagConstraints);

		// The bindings take effect only from here, so tooltips are filled in before the first
		// pack().
		bindingGroup.bind();

		pack();
	}

	private void formWindowClosing(WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
		// Closing the window is treated exactly like Cancel, so show() returns CANCEL.
		hideAndSetAction(Action.CANCEL);
	}//GEN-LAST:event_formWindowClosing

	private void cancelButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cancelButtonActionPerformed
		hideAndSetAction(Action.CANCEL);
	}//GEN-LAST:event_cancelButtonActionPerformed

	private void skipButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_skipButtonActionPerformed
		// With the checkbox selected, the ALL variant is returned so the caller can reuse the
		// answer for the remaining files. A fresh dialog starts with the checkbox unselected, so
		// when the checkbox is hidden the ONCE variant is returned.
		if (applyToAllCheckBox.isSelected())
			hideAndSetAction(Action.SKIP_ALL);
		else hideAndSetAction(Action.SKIP_ONCE);
	}//GEN-LAST:event_skipButtonActionPerformed

	private void overrideButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_overrideButtonActionPerformed
		// Same rule as Skip: the checkbox chooses between OVERRIDE_ALL and OVERRIDE_ONCE.
		if (applyToAllCheckBox.isSelected())
			hideAndSetAction(Action.OVERRIDE_ALL);
		else hideAndSetAction(Action.OVERRIDE_ONCE);
	}//GEN-LAST:event_overrideButtonActionPerformed

	private void addButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
		// Same rule as Skip: the checkbox chooses between the ALL and ONCE variants of adding to
		// the existing signature.
		if (applyToAllCheckBox.isSelected()) {
			hideAndSetAction( Action.ADD_TO_EXISTING_SIGNATURE_ALL );
		} else hideAndSetAction( Action.ADD_TO_EXISTING_SIGNATURE_ONCE );
	}//GEN-LAST:event_addButtonActionPerformed

	private void counterSignButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_counterSignButtonActionPerformed
		// Same rule as Skip: the checkbox chooses between COUNTER_SIGNATURE_ALL and
		// COUNTER_SIGNATURE_ONCE.
		if (applyToAllCheckBox.isSelected()) {
			hideAndSetAction(Action.COUNTER_SIGNATURE_ALL);
		} else hideAndSetAction(Action.COUNTER_SIGNATURE_ONCE);
	}//GEN-LAST:event_counterSignButtonActionPerformed

	private void showButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_showButtonActionPerformed
		// signatureFile must already be set, otherwise this line throws. show() guarantees it is
		// set.
		log.debug("Pokazywanie podpisu z pliku: " + signatureFile.getPath());
		// The flag selects the viewer. When true, the file goes to the system's default program;
		// when false, it opens in the built-in SignatureDialog. Either way this dialog stays open,
		// and no action is recorded.
		if ( this.showSignatureInExternalProgram ) {
			try {
				SystemUtils.showFile(signatureFile);
			} catch (IOException e) {
				log.error("Błąd podczas pokazywania podpisu", e);
				// An error while opening the external program is both logged and shown to the
				// user, and the choice dialog remains usable.
				Dialogs.getInstance().showErrorDialog(e);
  			}
		} else {
			FileInputStream sigStream = null;
			try { 
				sigStream = new FileInputStream(signatureFile); 
				SignatureDialog sd = new SignatureDialog(this, sigStream);
				sd.setVerifyIntegrityButtonVisible(true);
				// The signed document name is the signature file name with its last extension
				// removed, for example "3.txt.sig" gives "3.txt".
				sd.setSignedDocumentFileName( FilenameUtils.removeExtension(signatureFile.getName()) );
				sd.setLocationRelativeTo(this);
				sd.setVisible( true );
			} catch (FileNotFoundException ex) { log.error("", ex);
			} finally { 
				// The stream is closed after setVisible returns, whether or not opening succeeded.
				// closeQuietly accepts the null left when the FileInputStream constructor failed.
				IOUtils.closeQuietly( sigStream );
			}
		}
	}//GEN-LAST:event_showButtonActionPerformed


	public static void main(final String[] args) {
		// The dialog is created and shown on the event dispatch thread, and the returned action is
		// printed.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The providers are inserted at positions 2 and 3 of the JCA provider list, ahead
				// of any providers that were previously there.
				Security.insertProviderAt(new IAIK(), 2);
				Security.insertProviderAt(new XSecProvider(), 3);
				System.out.println( OverrideSignatureDialog.show(null, new File("C:\\Documents and Settings\\testuser\\Pulpit\\3.txt.sig")) );
			}
		});
	}

	/**
	 * ustawia akcję przycisku i ukrywa dialog.
	 * @param action akcja przycisku wybranego w oknie dialogowym
	 */
	
	protected void hideAndSetAction(Action action) {
		// The action is stored before hiding. Hiding a modal dialog resumes show(), which reads
		// the action immediately, so reversing these two steps could return a stale value.
		setAction(action);
		this.setVisible(false);
	}
	/**
	 * ustawia plik podpisu, który istnieje już na dysku
	 * @param signatureFile plik podpisu
	 */
	protected void setSignatureFile(File signatureFile) {
		// The file is stored and the first information line is replaced with a formatted message
		// containing only the file name, not its full path.
		this.signatureFile = signatureFile;
		this.informationLabel1.setText(String.format(bundle.getString("OverrideSignatureDialog.informationLabel1.information"), signatureFile.getName()));
	}
	/**
	 * zwraca plik podpisu, który istnieje już na dysku
	 * @return plik podpisu
	 */
	public File getSignatureFile() {
		return signatureFile;
	}

	/**
	 * sets action of selected button in dialog window, that decides what will happen with
	 * selected object.
	 * Note: this is protected method and it sets internal variable named as {@code action} but
	 * it does not execute action itself.
	 * @param action
	 */
	protected void setAction(Action action) {
		// This only records the choice. Nothing is executed here, and a later call replaces the
		// previous value.
		this.action = action;
		log.debug("Wykonano akcję: " + action);
	}

	/**
	 * @return latest action selected by pressing a button in this dialog
	 */
	public Action getAction() {
		// The value is CANCEL until a button or the window close sets another one.
		return action;
	}
	/**
	 * pozwala na ustawienie przycisku "dodaj do istniejącego pliku podpisu"
	 * @param enabled
	 */
	public void setAddButtonEnabled(boolean enabled) {
		addButton.setEnabled(enabled);
	}
	/**
	 * informuje czy przycisk "dodaj do istniejącego pliku podpisu" jest włączony
	 * @return
	 */
	public boolean isAddButtonEnabled() {
		return addButton.isEnabled();
	}
	/**
	 * pozwala na ustawienie przycisku "kontrasygnuj"
	 * @param enabled
	 */
	public void setCounterSignButtonEnabled(boolean enabled) {
		counterSignButton.setEnabled(enabled);
	}
	/**
	 * informuje czy przycisk "kontrasygnuj" jest włączony
	 * @return
	 */
	public boolean isCounterSignButtonEnabled() {
		return counterSignButton.isEnabled();
	}
	/**
	 * pozwala na ustawienie przycisku "nadpisz istniejący podpis"
	 * @param enabled
	 */
	public void setOverrideButtonEnabled(boolean enabled) {
		overrideButton.setEnabled(enabled);
	}
	/**
	 * informuje czy przycisk "nadpisz istniejący podpis" jest włączony
	 * @return
	 */
	public boolean isOverrideButtonEnabled() {
		return overrideButton.isEnabled();
	}
	/**
	 * pozwala na ustawienie przycisku "pokaż istniejący plik podpisu"
	 * @param enabled
	 */
	public void setShowButtonEnabled(boolean enabled) {
		showButton.setEnabled(enabled);
	}
	/**
	 * informuje czy przycisk "pokaż istniejący plik podpisu" jest włączony
	 * @return
	 */
	public boolean isShowButtonEnabled() {
		return showButton.isEnabled();
	}
	/**
	 * statyczna metoda, która tworzy dialog, pokazuje go, a po zamknięciu zwraca akcję jaka została
	 * wybrana podczas zamykania. Korzystanie z tej metody zapewnia prawidłowe obsłużenie zasobów
	 * (wywołanie {@link #dispose()}). Nie należy się starać o samodzielne tworzenie {@link OverrideSignatureDialog}
	 * tylko korzystać z tej metody.
	 * @param parent rodzic okna
	 * @param signatureFile plik, z którym pracuje dialog
	 * @return nacisnięta akcja w dialogu
	 */
	public static final Action show(Frame parent, File signatureFile) {
		// This overload always shows the apply-to-all checkbox.
		return show(parent,signatureFile,true);
	}
	/**
	 * statyczna metoda, która tworzy dialog, pokazuje go, a po zamknięciu zwraca akcję jaka została
	 * wybrana podczas zamykania. Korzystanie z tej metody zapewnia prawidłowe obsłużenie zasobów
	 * (wywołanie {@link #dispose()}). Nie należy się starać o samodzielne tworzenie {@link OverrideSignatureDialog}
	 * tylko korzystać z tej metody.
	 * @param parent rodzic okna
	 * @param signatureFile plik, z którym pracuje dialog
	 * @param showApplyToAllCheckBox flaga czy pokazywać zaznaczalne pole do zastsowania tej samej akcji do wszystkich akcji
	 * @return nacisnięta akcja w dialogu
	 */
	public static final Action show(Frame parent, File signatureFile, boolean showApplyToAllCheckBox) {
		// The dialog is modal, so setVisible(true) below blocks until one of the handlers hides
		// it. The chosen action is read only after that, and the dialog is disposed only after the
		// action has been copied. A null file is rejected here because the information label and
		// the show handler both dereference it.
		if (signatureFile == null) throw new IllegalArgumentException("signatureFile is null");
		OverrideSignatureDialog dialog = new OverrideSignatureDialog(parent, true);
		// This must run before pack() so the label text holding the file name is included when the
		// dialog size is computed.
		dialog.setSignatureFile(signatureFile);
		dialog.setLocationRelativeTo(parent);
		// The checkbox visibility is set before pack() so the layout is recomputed with or without
		// the checkbox row.
		dialog.setApplyToAllCheckBoxVisible(showApplyToAllCheckBox);
		dialog.pack();
		dialog.setVisible(true);
		// If the dialog was hidden without a button press, this still returns the initial CANCEL
		// value.
		Action answer = dialog.getAction();
		// The dialog is released only here and never in the handlers. The handlers only hide it,
		// so the blocked setVisible call can return and the action stays readable.
		dialog.dispose();
		return answer;
	}
	/**
	 * ustawia czy zaznaczaln box do powtórzenia tej samej akcji dla wszystkich obiektów ma być widoczny
	 * ta opcja zwykle nie jest sensowna gdy obsługiwany jest pojedynczy dokument.
	 * @param visible czy zaznaczalne pole ma być widoczne
	 */
	public void setApplyToAllCheckBoxVisible(boolean visible) {
		// Changing visibility after the dialog is packed does not resize it. show() calls pack()
		// again for this reason.
		applyToAllCheckBox.setVisible(visible);
	}
	/**
	 * informuje, czy opcja zaznaczalnego pola box do zastosowania tej samej akcji dla wszystkich obiektów
	 * @return czy zaznaczalne pole ma być pokazane, czy ukryte
	 */
	public boolean isApplyToAllCheckBoxVisible() {
		return applyToAllCheckBox.isVisible();
	}

	/**
	 * Informuje, czy plik .sig ma zostać pokazany wewnątrz aplikacji, czy w zewnętrznej
	 * aplikacji ustawionej jako domyślna dla typu plików .sig (tj. otwieranych za pomocą metody
	 * {@link pl.pelritec.commons.lang.SystemUtils#showFile(File)}).
	 *
	 * @return Współczynnik informujący, czy plik .sig ma zostać pokazany wewnątrz, czy przez zewnętrzną aplikację.
	 *
	 * @see #setShowSignatureInExternalProgram(boolean)
	 * @see pl.pelritec.procertum.dialogs.SignatureDialog
	 */
	public boolean isShowSignatureInExternalProgram() {
		return showSignatureInExternalProgram;
	}

	/**
	 * Ustawia, czy plik .sig ma zostać pokazany wewnątrz aplikacji, czy w zewnętrznej
	 * aplikacji ustawionej jako domyślna dla typu plików .sig (tj. otwieranych za pomocą metody
	 * {@link pl.pelritec.commons.lang.SystemUtils#showFile(File)}).
	 *
	 * @param showSignatureInExternalProgram Współczynnik informujący, czy plik .sig ma zostać pokazany wewnątrz, czy przez zewnętrzną aplikację.
	 *
	 * @see #isShowSignatureInExternalProgram()
	 * @see pl.pelritec.procertum.dialogs.SignatureDialog
	 */
	public void setShowSignatureInExternalProgram(boolean showSignatureInExternalProgram) {
		this.showSignatureInExternalProgram = showSignatureInExternalProgram;
	}

}
