/*
 * Swing panel that collects a PUK and a new PIN for a token, and hands them to a caller blocked in
 * waitForIt. The constructor wraps the token data, builds four subpanels and then wires their
 * listeners. Every field edit reruns validateInputData to enable or disable OK. OK with valid
 * input copies the codes, and Cancel sets them to null. Either button then clears the fields and
 * releases the lock, after which the caller reads getNewPin and getPuk.
 */
package pl.pelritec.socrates.cryptoagent.command.set.pin.gui;

import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.inject.Singleton;
import javax.swing.JRootPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.socrates.cryptoagent.command.base.locale.HandlerMessages;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.DefaultTokenInfo;
import pl.pelritec.socrates.cryptoagent.command.crypto.base.model.json.parameter.CardInfo;
import pl.pelritec.socrates.cryptoagent.crypto.agent.base.IPinPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.ButtonPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.CardInfoPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.CryptoAgentBasePanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.DefaultButton;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinOrPukPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.PinPanel;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.SecureCode;
import pl.pelritec.socrates.cryptoagent.crypto.agent.gui.base.Waitable;
import pl.pelritec.socrates.cryptoagent.messages.MessageUtil;

@Singleton
public class SetPinPanel extends CryptoAgentBasePanel implements Waitable, DefaultButton, IPinPanel {

	private static final long serialVersionUID = 1L;


	private final Logger log = LoggerFactory.getLogger(SetPinPanel.class);

	/**
	 * Monitor shared by the listeners on the event thread and the thread blocked in waitForIt;
	 * released is read and written only while holding it.
	 */
	private final Object lock = new Object();

	/** Set when OK or Cancel releases the lock, guarded by lock. */
	private boolean released;

	private final DefaultTokenInfo tokenInfo;

	private final ResourceBundle bundle;

	/**
	 * Taken from the new-PIN field on an approved OK and set to null by Cancel; it is also null
	 * until a button is first pressed.
	 */
	private SecureCode newPin;

	/**
	 * Taken from the PUK field on an approved OK and set to null by Cancel.
	 */
	private SecureCode puk;

	private ButtonPanel buttonPanel;

	private CardInfoPanel cardInfoPanel;

	private PinOrPukPanel pinOrPukPanel;

	private PinPanel pinPanel;

	public SetPinPanel(CardInfo cardInfo, TokenInfo tokenInfo, HandlerMessages handlerMessages) {
		// One locale from handlerMessages drives both the token texts and the resource bundle,
		// which the subpanels later read through getBundle.
		this.tokenInfo = new DefaultTokenInfo(tokenInfo, cardInfo, handlerMessages.getLocale());
		this.bundle = MessageUtil.getBundle(handlerMessages.getLocale());
		// initComponents must run first, because init attaches listeners to the subpanels it
		// creates and fills them.
		initComponents();
		init();
	}

	@Override
	public void addDefaultButton(JRootPane rootPane) {
		buttonPanel.addDefaultButton(rootPane);
	}

	private void init() {
		addFocusListeners(() -> addFieldFocus());
		// Both input subpanels report edits here, so OK stays enabled only while the current input
		// passes validation.
		pinOrPukPanel.addFieldListeners(() -> enableOkButton());
		pinPanel.addFieldsListeners(() -> enableOkButton());
		addButtonsActionListener();
		setTokenInfo();
		pinPanel.verifyInputFields();
	}

	private void initComponents() {
		cardInfoPanel = new CardInfoPanel(getBundle().getLocale());
		buttonPanel = new ButtonPanel(getBundle().getLocale());
		pinPanel = new PinPanel(getBundle().getLocale());
		pinOrPukPanel = new PinOrPukPanel(getBundle().getLocale());

		setPreferredSize(new java.awt.Dimension(443, 154));
		setLayout(new java.awt.GridBagLayout());

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		// Added first with relative placement, card info takes the top cell. The PUK panel goes to
		// row 2, the new-PIN panel to row 3 and the buttons to row 10, and the empty rows in
		// between take no space.
		add(cardInfoPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 10;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		add(buttonPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		add(pinPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		gridBagConstraints.weightx = 1.0D;
		gridBagConstraints.weighty = 1.0D;
		add(pinOrPukPanel, gridBagConstraints);
	}

	private void addButtonsActionListener() {
		buttonPanel.addApproveActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				// Validation runs again on the press itself. On failure the panel stays open with
				// the error shown, and the waiting caller stays blocked.
				if (validateInputData()) {
					// Both codes are read before clearPinInputs wipes the fields.
					newPin = pinPanel.getNewPinSecureCode();
					puk = pinOrPukPanel.getSecureCode();
					clearPinInputs();
					notifyLock();
				}
			}
		});

		buttonPanel.addCancelActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// After Cancel, getNewPin and getPuk return null once the wait ends.
				newPin = null;
				puk = null;
				clearPinInputs();
				notifyLock();
			}
		});
	}

	private void enableOkButton() {
		buttonPanel.setApproveEnabled(validateInputData());
	}

	private void clearPinInputs() {
		pinOrPukPanel.clearInput();
		// Restores the default info text so that an error message shown earlier is not left
		// behind.
		pinPanel.setDefaultInfoText(tokenInfo);
		pinPanel.clearPinInputs();
	}

	private boolean validateInputData() {
		// Each call starts from the default text, and the first failing check replaces it and
		// stops. Checks run in order: empty PUK, then incorrect PUK, then the new-PIN checks in
		// pinPanel.
		pinPanel.setDefaultInfoText(tokenInfo);

		if (!pinOrPukPanel.validateNotEmpty()) {
			pinPanel.setErrorMessage(pinOrPukPanel.getEmptyMessage(false));
			return false;
		}

		if (!pinOrPukPanel.validatePUK()) {
			pinPanel.setErrorMessage(pinOrPukPanel.getIncorrectPukMessage());
			return false;
		}
		return pinPanel.validateInputData(tokenInfo);
	}

	private void setTokenInfo() {
		// OK starts disabled until an edit produces input that passes validation.
		buttonPanel.setApproveEnabled(false);
		cardInfoPanel.setTokenInfo(tokenInfo);
		pinOrPukPanel.setPukTokenInfo(tokenInfo);
		pinPanel.setTokenInfo(tokenInfo, false);
	}

	public ResourceBundle getBundle() {
		return bundle;
	}

	public SecureCode getNewPin() {
		return newPin;
	}

	public SecureCode getPuk() {
		return puk;
	}

	@Override
	public void addFieldFocus() {
		pinOrPukPanel.addFieldFocus();
	}

	/**
	 * sybchronizacja
	 */
	private void notifyLock() {
		// Runs from the button listeners on the Swing event thread, so waitForIt must be called
		// from another thread or no press could ever reach it.
		synchronized (lock) {
			released = true;
			lock.notify();
		}
	}

	/**
	 * sybchronizacja
	 */
	@Override
	public void waitForIt() {
		try {
			log.debug("Oczekiwanie na semafor");
			// This blocks until notifyLock runs. The released flag keeps a press made before the
			// wait and makes a spurious wakeup wait again.
			synchronized (lock) {
				while (!released) {
					lock.wait();
				}
				// Cleared so that a later waitForIt call blocks until the next press.
				released = false;
			}
			log.debug("Otrzymano zezwolenie z semafora");
		} catch (InterruptedException e) {
			// On interruption the error is logged and the method returns, with newPin and puk
			// holding whatever the listeners last set.
			log.error("", e);
		}
	}
}
