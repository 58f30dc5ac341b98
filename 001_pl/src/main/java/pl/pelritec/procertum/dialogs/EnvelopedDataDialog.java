/*
 * Shows a dialog that wraps an EnvelopedDataPanel displaying an encrypted XML document, with a
 * single OK button that closes it. Constructors taking a File chain to the plain constructor and
 * then pass the file to the panel. The OK button and the Escape key both fire a window-closing
 * event, and DISPOSE_ON_CLOSE then disposes the dialog. main opens the dialog on the event thread
 * after registering the IAIK security providers.
 */
package pl.pelritec.procertum.dialogs;

import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.security.Security;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.util.SwingUtilities;

public class EnvelopedDataDialog extends JDialog
{

	private static final long serialVersionUID = -8823602318318719782L;

	private static final Logger logger;

	private EnvelopedDataPanel dataPanel;

	private JButton closeButton;

	/**
	 * The log4j.configuration property is set before the first logger is obtained, so a log4j
	 * backend initialized by this call can see it.
	 */
	static
	{
		System.setProperty("log4j.configuration", "log4j.properties");
		logger = LoggerFactory.getLogger(EnvelopedDataDialog.class);
	}

	public EnvelopedDataDialog(Frame parent, boolean modal)
	{
		super(parent, modal);
		initComponents();
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
		// Enter closes the dialog through the OK button, and the Escape action installed above
		// does the same.
		getRootPane().setDefaultButton(closeButton);
	}

	/**
	 * 
	 * @param parent
	 * @param modal
	 * @param f zaszyfrowane dane do wyświetlenia (XML EnvelopedData)
	 * @throws PKIException
	 * @throws IOException
	 */
	public EnvelopedDataDialog(Frame parent, boolean modal, File f) throws IOException, PKIException
	{
		this(parent, modal);
		// The panel must exist before the data is set, so this() runs initComponents first; IO or
		// PKI errors from loading propagate to the caller.
		setEncryptedData(f);
	}

	public EnvelopedDataDialog(Dialog parent, boolean modal)
	{
		super(parent, modal);
		initComponents();
		SwingUtilities.installFireWindowClosingEventOnEscapeKeyAction(rootPane, this);
		getRootPane().setDefaultButton(closeButton);
	}

	/**
	 * 
	 * @param parent
	 * @param modal
	 * @param f zaszyfrowane dane do wyświetlenia (XML EnvelopedData)
	 * @throws PKIException
	 * @throws IOException
	 */
	public EnvelopedDataDialog(Dialog parent, boolean modal, File f) throws IOException, PKIException
	{
		this(parent, modal);
		setEncryptedData(f);
	}


	public void setEncryptedData(File f) throws IOException, PKIException
	{
		dataPanel.setEncryptedData(f);
	}
	
	public File getEncryptedData()
	{
		return dataPanel.getEncryptedData();
	}

	private void initComponents()
	{
		closeButton = new JButton();
		dataPanel = new EnvelopedDataPanel();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		final ResourceBundle messages= ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");
		setTitle(messages.getString("EnvelopedDataDialog.title"));
		setName("Form"); // NOI18N
		getContentPane().setLayout(new GridBagLayout());

		closeButton.setText(messages.getString("OK"));
		closeButton.setMaximumSize(new Dimension(100, 23));
		closeButton.setMinimumSize(new Dimension(75, 23));
		closeButton.setName("closeButton"); // NOI18N
		closeButton.setPreferredSize(new Dimension(75, 23));
		closeButton.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent evt)
			{
				onCloseButton(evt);
			}
		});
		GridBagConstraints gridBagConstraints;
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(0, 10, 10, 10);
		getContentPane().add(closeButton, gridBagConstraints);

		dataPanel.setMinimumSize(new Dimension(400, 450));
		dataPanel.setName("envelopedDataPanel1"); // NOI18N
		dataPanel.setPreferredSize(new Dimension(400, 450));
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 10, 10, 10);
		getContentPane().add(dataPanel, gridBagConstraints);

		pack();
	}

	private void onCloseButton(ActionEvent evt)
	{
		// Closes through a window-closing event instead of calling dispose, so the dialog's own
		// close handling and DISPOSE_ON_CLOSE are used.
		SwingUtilities.fireWindowClosingEvent(this);
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[])
	{
		EventQueue.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					// Inserts the IAIK provider at position 2 and the XML security provider at
					// position 3, ahead of later providers, before the encrypted file is read.
					Security.insertProviderAt(new IAIK(), 2);
					Security.insertProviderAt(new XSecProvider(), 3);

					UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

					File f = new File("D:\\Prj\\API\\_API\\test\\src\\pl\\pelritec\\procertum\\unixmlenc\\test\\resources\\jpg_RSA_C_1024AES_128.xml");
					EnvelopedDataDialog dialog = new EnvelopedDataDialog((Frame)null, true, f);
					dialog.setLocationRelativeTo(null);
					dialog.setVisible(true);
				}
				catch (Exception ex)
				{
					logger.error("", ex);
				}
			}
		});
	}

}
