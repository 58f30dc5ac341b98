/*
 * Copies translated texts for the Swing file chooser, a directory chooser and option panes from
 * the SwingBundle resource bundle into the global UIManager defaults. The constructor loads the
 * bundle for the given locale and runs init at once, so the effect lives in UIManager rather than
 * in the object, and install simply builds an instance and drops it. Locales whose string form
 * starts with en skip the copy and keep Swing's built-in texts. main is a standalone viewer that
 * prints every UIDefaults entry and shows the same pairs in a table.
 */
package pl.pelritec.swing;

import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXTable;

import pl.pelritec.procertum.dialogs.JFCUtils;

public class LanguageSupport {

	/**
	 * Base name of the bundle; ResourceBundle adds locale suffixes to it and falls back along its
	 * candidate list to the base bundle when no closer match exists.
	 */
	private String bundleName= "pl/pelritec/swing/SwingBundle";
	/**
	 * bundle and locale are always set together, in the constructor and in setLocale; init reads
	 * values from the bundle and uses the locale only for the en test.
	 */
	private ResourceBundle bundle;
	private	Locale locale;
	
	@Deprecated
	public LanguageSupport(Locale locale){
		// A null locale is refused up front, before getBundle and the string test in init could
		// fail on it.
		if( locale == null )
			throw new IllegalArgumentException( "locale is null" );
		this.locale= locale;
		// getBundle throws MissingResourceException when no bundle for this base name exists, and
		// construction fails before init runs.
		bundle= ResourceBundle.getBundle(bundleName, locale);
		init();
	}

	/**
	 * The new instance is discarded because init has already written everything into UIManager.
	 * Swing components read these values when their UI delegate is installed, so this call has to
	 * come before choosers or option panes are built.
	 */
	public static void install(Locale locale) {
		new LanguageSupport(locale);
	}
	
	private void init(){ 
		// Example: Locale.US prints as en_US and Locale.ENGLISH as en, so both skip the copy; a
		// locale printing as pl_PL runs every put below.
		if(!locale.toString().startsWith("en")){	
             // Each key is read from the bundle under the same name it gets in UIManager; a key
             // missing from the bundle throws MissingResourceException, and the puts after it are
             // not made.
             UIManager.put("FileChooser.cancelButtonText",bundle.getString("FileChooser.cancelButtonText"));
             UIManager.put("FileChooser.directoryOpenButtonText",bundle.getString("FileChooser.directoryOpenButtonText"));
             UIManager.put("FileChooser.helpButtonText",bundle.getString("FileChooser.helpButtonText"));
             UIManager.put("FileChooser.openButtonText",bundle.getString("FileChooser.openButtonText"));
             UIManager.put("FileChooser.saveButtonText",bundle.getString("FileChooser.saveButtonText"));
             UIManager.put("FileChooser.updateButtonText",bundle.getString("FileChooser.updateButtonText"));
             UIManager.put("FileChooser.fileNameLabelText",bundle.getString("FileChooser.fileNameLabelText"));
             UIManager.put("FileChooser.filesOfTypeLabelText",bundle.getString("FileChooser.filesOfTypeLabelText"));
             UIManager.put("FileChooser.lookInLabelText",bundle.getString("FileChooser.lookInLabelText"));
             UIManager.put("FileChooser.saveInLabelText",bundle.getString("FileChooser.saveInLabelText"));
             UIManager.put("FileChooser.fileNameHeaderText",bundle.getString("FileChooser.fileNameHeaderText"));
             UIManager.put("FileChooser.fileSizeHeaderText",bundle.getString("FileChooser.fileSizeHeaderText"));
             UIManager.put("FileChooser.fileTypeHeaderText",bundle.getString("FileChooser.fileTypeHeaderText"));
             UIManager.put("FileChooser.fileDateHeaderText",bundle.getString("FileChooser.fileDateHeaderText"));
             UIManager.put("FileChooser.fileAttrHeaderText",bundle.getString("FileChooser.fileAttrHeaderText"));
             UIManager.put("FileChooser.other.newFolder",bundle.getString("FileChooser.other.newFolder"));
             UIManager.put("FileChooser.win32.newFolder",bundle.getString("FileChooser.win32.newFolder"));
             UIManager.put("FileChooser.cancelButtonToolTipText",bundle.getString("FileChooser.cancelButtonToolTipText"));
             UIManager.put("FileChooser.detailsViewButtonToolTipText",bundle.getString("FileChooser.detailsViewButtonToolTipText"));
             UIManager.put("FileChooser.directoryOpenButtonToolTipText",bundle.getString("FileChooser.directoryOpenButtonToolTipText"));
             UIManager.put("FileChooser.helpButtonToolTipText",bundle.getString("FileChooser.helpButtonToolTipText"));
             UIManager.put("FileChooser.homeFolderToolTipText",bundle.getString("FileChooser.homeFolderToolTipText"));
             UIManager.put("FileChooser.listViewButtonToolTipText",bundle.getString("FileChooser.listViewButtonToolTipText"));
             UIManager.put("FileChooser.newFolderToolTipText",bundle.getString("FileChooser.newFolderToolTipText"));
             UIManager.put("FileChooser.openButtonToolTipText",bundle.getString("FileChooser.openButtonToolTipText"));
             UIManager.put("FileChooser.saveButtonToolTipText",bundle.getString("FileChooser.saveButtonToolTipText"));
             UIManager.put("FileChooser.updateButtonToolTipText",bundle.getString("FileChooser.updateButtonToolTipText"));
             UIManager.put("FileChooser.upFolderToolTipText",bundle.getString("FileChooser.upFolderToolTipText"));
             UIManager.put("FileChooser.acceptAllFileFilterText",bundle.getString("FileChooser.acceptAllFileFilterText"));
             // A key put a second time, like this one or the later helpButtonText and
             // upFolderToolTipText, receives the same bundle string again, so the value stays as
             // it was.
             UIManager.put("FileChooser.cancelButtonText",bundle.getString("FileChooser.cancelButtonText"));
             UIManager.put("FileChooser.directoryDescriptionText",bundle.getString("FileChooser.directoryDescriptionText"));
             // Mnemonic entries are stored as the bundle's String values, just like the text
             // entries.
             UIManager.put("FileChooser.directoryOpenButtonMnemonic",bundle.getString("FileChooser.directoryOpenButtonMnemonic"));
             UIManager.put("FileChooser.fileDescriptionText",bundle.getString("FileChooser.fileDescriptionText"));
             UIManager.put("FileChooser.fileSizeGigaBytes",bundle.getString("FileChooser.fileSizeGigaBytes"));
             UIManager.put("FileChooser.fileSizeKiloBytes",bundle.getString("FileChooser.fileSizeKiloBytes"));
             UIManager.put("FileChooser.helpButtonMnemonic",bundle.getString("FileChooser.helpButtonMnemonic"));
             UIManager.put("FileChooser.helpButtonText",bundle.getString("FileChooser.helpButtonText"));
             UIManager.put("FileChooser.newFolderErrorSeparator",bundle.getString("FileChooser.newFolderErrorSeparator"));
             UIManager.put("FileChooser.newFolderErrorText",bundle.getString("FileChooser.newFolderErrorText"));
             UIManager.put("FileChooser.openButtonMnemonic",bundle.getString("FileChooser.openButtonMnemonic"));
             UIManager.put("FileChooser.saveButtonMnemonic",bundle.getString("FileChooser.saveButtonMnemonic"));
             UIManager.put("FileChooser.saveButtonToolTipText",bundle.getString("FileChooser.saveButtonToolTipText"));
             UIManager.put("FileChooser.saveDialogTitleText",bundle.getString("FileChooser.saveDialogTitleText"));
             UIManager.put("FileChooser.updateButtonMnemonic",bundle.getString("FileChooser.updateButtonMnemonic"));
             UIManager.put("FileChooser.updateButtonToolTipText",bundle.getString("FileChooser.updateButtonToolTipText"));
             UIManager.put("FileChooser.openDialogTitleText",bundle.getString("FileChooser.openDialogTitleText"));
             UIManager.put("FileChooser.cancelButtonMnemonic",bundle.getString("FileChooser.cancelButtonMnemonic"));
             UIManager.put("FileChooser.fileSizeMegaBytes",bundle.getString("FileChooser.fileSizeMegaBytes"));
             UIManager.put("FileChooser.other.newFolder.subsequent",bundle.getString("FileChooser.other.newFolder.subsequent"));
             UIManager.put("FileChooser.upFolderAccessibleName",bundle.getString("FileChooser.upFolderAccessibleName"));
             UIManager.put("FileChooser.win32.newFolder.subsequent",bundle.getString("FileChooser.win32.newFolder.subsequent"));
             UIManager.put("FileChooser.detailsViewActionLabelText",bundle.getString("FileChooser.detailsViewActionLabelText"));
             UIManager.put("FileChooser.detailsViewButtonAccessibleName",bundle.getString("FileChooser.detailsViewButtonAccessibleName"));
             UIManager.put("FileChooser.listViewActionLabelText",bundle.getString("FileChooser.listViewActionLabelText"));
             UIManager.put("FileChooser.listViewButtonAccessibleName",bundle.getString("FileChooser.listViewButtonAccessibleName"));
             UIManager.put("FileChooser.listViewButtonToolTipText",bundle.getString("FileChooser.listViewButtonToolTipText"));
             UIManager.put("FileChooser.viewMenuLabelText",bundle.getString("FileChooser.viewMenuLabelText"));
             UIManager.put("FileChooser.newFolderAccessibleName",bundle.getString("FileChooser.newFolderAccessibleName"));
             UIManager.put("FileChooser.newFolderActionLabelText",bundle.getString("FileChooser.newFolderActionLabelText"));
             UIManager.put("FileChooser.upFolderToolTipText",bundle.getString("FileChooser.upFolderToolTipText"));
             UIManager.put("FileChooser.refreshActionLabelText",bundle.getString("FileChooser.refreshActionLabelText"));
             


             // The DirectoryChooser group follows the same read-and-put pattern, including the
             // separate .title entries used for the two failure messages.
             UIManager.put("DirectoryChooser.saveButtonToolTipText",bundle.getString("DirectoryChooser.saveButtonToolTipText"));
             UIManager.put("DirectoryChooser.openButtonToolTipText",bundle.getString("DirectoryChooser.openButtonToolTipText"));
             UIManager.put("DirectoryChooser.cancelButtonToolTipText",bundle.getString("DirectoryChooser.cancelButtonToolTipText"));
             UIManager.put("DirectoryChooser.newFolderButtonText",bundle.getString("DirectoryChooser.newFolderButtonText"));
             UIManager.put("DirectoryChooser.newFolderButtonToolTipText",bundle.getString("DirectoryChooser.newFolderButtonToolTipText"));
             UIManager.put("DirectoryChooser.enterFolderName",bundle.getString("DirectoryChooser.enterFolderName"));
             UIManager.put("DirectoryChooser.createFolderFailed",bundle.getString("DirectoryChooser.createFolderFailed"));
             UIManager.put("DirectoryChooser.createFolderFailed.title",bundle.getString("DirectoryChooser.createFolderFailed.title"));
             UIManager.put("DirectoryChooser.cantCreateFolderHere",
                     bundle.getString("DirectoryChooser.cantCreateFolderHere"));
             UIManager.put("DirectoryChooser.cantCreateFolderHere.title",
                     bundle.getString("DirectoryChooser.cantCreateFolderHere.title"));
             
					

             // The OptionPane group sets button texts, their mnemonics and dialog titles for
             // option panes created after this call.
             UIManager.put("OptionPane.cancelButtonMnemonic",bundle.getString("OptionPane.cancelButtonMnemonic"));
             UIManager.put("OptionPane.cancelButtonText",bundle.getString("OptionPane.cancelButtonText"));
             UIManager.put("OptionPane.inputDialogTitle",bundle.getString("OptionPane.inputDialogTitle"));
             UIManager.put("OptionPane.messageDialogTitle",bundle.getString("OptionPane.messageDialogTitle"));
             UIManager.put("OptionPane.noButtonMnemonic",bundle.getString("OptionPane.noButtonMnemonic"));
             UIManager.put("OptionPane.noButtonText",bundle.getString("OptionPane.noButtonText"));
             UIManager.put("OptionPane.okButtonMnemonic",bundle.getString("OptionPane.okButtonMnemonic"));
             UIManager.put("OptionPane.titleText",bundle.getString("OptionPane.titleText"));
             UIManager.put("OptionPane.yesButtonMnemonic",bundle.getString("OptionPane.yesButtonMnemonic"));
             UIManager.put("OptionPane.yesButtonText",bundle.getString("OptionPane.yesButtonText"));
             UIManager.put("OptionPane.okButtonText",bundle.getString("OptionPane.okButtonText"));
		}
	}
	
	/**
	 * Replaces only the locale and the bundle; init is not rerun, so UIManager keeps the texts
	 * written at construction. A null locale is not checked here and makes getBundle throw
	 * NullPointerException.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
		bundle = ResourceBundle.getBundle(bundleName, locale);
	}

	public Locale getLocale() {
		return locale;
	}
	
	public static void main(String ...args){
		// Reads the defaults of the current look and feel, which are the same entries init writes
		// into.
		UIDefaults defaults = UIManager.getDefaults();
        System.out.println("Count Item = " + defaults.size());
        String[] colName = {"Key", "Value"};
        // The table is sized from size() before enumerating, one row per key, and i walks the rows
        // in enumeration order.
        String[][] rowData = new String[defaults.size()][2];
        int i = 0;
        Enumeration<Object> e = defaults.keys();
        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            // Keys are not always strings, so toString gives the row label.
            rowData[i][0] = key.toString();
            // Concatenating with an empty string turns a null value into the text null instead of
            // failing.
            rowData[i][1] = "" + defaults.get(key);
            System.out.println(rowData[i][0]+" ,, "+rowData[i][1]);
            i++;
        }
        JFrame f = new JFrame("UIDefaults Key-Value sheet");
        // Closing the viewer window ends the whole process.
        f.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        // JXTable shows the collected pairs in two columns, and the scroll pane lets the long list
        // be browsed.
        JXTable t = new JXTable(rowData, colName);
        f.setContentPane(new JScrollPane(t));
        f.setPreferredSize(new Dimension(800, 480));
        JFCUtils.centerOnScreen(f);
        // pack sizes the frame from the 800 by 480 preferred size set just above.
        f.pack();
        f.setVisible(true);
	}
}
