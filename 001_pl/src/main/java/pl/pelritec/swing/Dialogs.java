/*
 * Shows the application's Swing dialogs: error and information messages, previews of envelopes,
 * certificates, signatures and timestamps, file and directory choosers, and prompts that ask
 * whether to overwrite existing outputs. A single shared instance is kept in a static field;
 * initialize binds a new instance to a parent frame, while getInstance creates one lazily with no
 * parent if none exists yet. Every instance holds the parent window, an icon for the separate
 * preview frames and the last used directory, which most choosers start in and update after a
 * selection. The overwrite methods show a first choice dialog and, when asked to, a second
 * confirmation; declining the confirmation turns the answer into CANCEL.
 */
package pl.pelritec.swing;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.dialogs.CertificateDialog;
import pl.pelritec.procertum.dialogs.CertificateFrame;
import pl.pelritec.procertum.dialogs.EnvelopedDataDialog;
import pl.pelritec.procertum.dialogs.EnvelopedDataFrame;
import pl.pelritec.procertum.dialogs.JFCUtils;
import pl.pelritec.procertum.dialogs.SignatureDialog;
import pl.pelritec.procertum.dialogs.SignatureFrame;
import pl.pelritec.procertum.dialogs.swing.JErrorDialog;
import pl.pelritec.swing.Overridable.Action;
import pl.pelritec.swing.filefilters.AcceptAllExceptCipherFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllExceptSignaturesFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllExceptTimestampFileFilter;
import pl.pelritec.swing.filefilters.AcceptAllFileFilter;
import pl.pelritec.swing.filefilters.CryptogramFileFilter;
import pl.pelritec.swing.filefilters.EnvelopeFileFilter;
import pl.pelritec.swing.filefilters.EtsiSignFileFilter;
import pl.pelritec.swing.filefilters.GraphicsFileFilter;
import pl.pelritec.swing.filefilters.PdfFileFilter;
import pl.pelritec.swing.filefilters.PresentationFileFilter;
import pl.pelritec.swing.filefilters.RtfFileFilter;
import pl.pelritec.swing.filefilters.SignsFileFilter;
import pl.pelritec.swing.filefilters.SpreadSheetFileFilter;
import pl.pelritec.swing.filefilters.TextDocFileFilter;
import pl.pelritec.swing.filefilters.TxtFileFilter;
import pl.pelritec.swing.filefilters.X509CertificateFileFilter;
import pl.pelritec.swing.filefilters.XadesSignFileFilter;
import pl.pelritec.swing.filefilters.XmlFileFilter;

/**
 * Menadżer okien dialogowych.
 *
 */
public class Dialogs
{

    /**
     * Loaded once when the class is initialised; each dialog text and title below is read from it
     * by key, and getString throws MissingResourceException for an absent key.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/Bundle");
    /**
     * The shared instance returned by getInstance; initialize replaces it outright, so state set
     * on the previous instance (last used directory, icon) does not carry over.
     */
    private static Dialogs dlg = null;
    private static final Logger log = LoggerFactory.getLogger(Dialogs.class);
    /**
     * Filters for choosing documents to sign, shared by all choosers because they are static.
     * Callers that pick a default use the last index, so here entry 10 (the all-except-signatures
     * filter) is preselected.
     */
    private static final FileFilter[] SIGN_FILE_FILTERS = {new TextDocFileFilter(),
        new RtfFileFilter(),
        new SpreadSheetFileFilter(),
        new PresentationFileFilter(),
        new GraphicsFileFilter(),
        new TxtFileFilter(),
        new PdfFileFilter(),
        new XmlFileFilter(),
        new AcceptAllFileFilter(),
        new SignsFileFilter(),
        new AcceptAllExceptSignaturesFileFilter()
    };
    /**
     * Filters for verification; with six entries the default index length - 1 is 5, the signatures
     * filter.
     */
    private static final FileFilter[] VERIFY_FILE_FILTERS = {new AcceptAllFileFilter(),
        new XmlFileFilter(),
        new PdfFileFilter(),
        new EtsiSignFileFilter(),
        new XadesSignFileFilter(),
        new SignsFileFilter()
    };
    /**
     * Filters for choosing files to encrypt; the default index 10 selects the all-except-cipher
     * filter.
     */
    private static final FileFilter[] ENCRYPT_FILE_FILTERS = {new TextDocFileFilter(),
        new RtfFileFilter(),
        new SpreadSheetFileFilter(),
        new PresentationFileFilter(),
        new GraphicsFileFilter(),
        new TxtFileFilter(),
        new PdfFileFilter(),
        new XmlFileFilter(),
        new SignsFileFilter(),
        new AcceptAllFileFilter(),
        new AcceptAllExceptCipherFileFilter()
    };
    /**
     * Two entries, so directory choosers preselect index 1, the envelope filter.
     */
    private static final FileFilter[] DECRYPT_FILE_FILTERS = {new AcceptAllFileFilter(),
        new EnvelopeFileFilter()
    };
    /**
     * Used only by showSelectCryptogramFileDialog, which adds them in this order so the cryptogram
     * filter is added last.
     */
    private static final FileFilter[] CRYPTOGRAM_FILE_FILTERS = {new AcceptAllFileFilter(),
        new CryptogramFileFilter()
    };
    /**
     * Filters for timestamping; ten entries, so the default index 9 selects the
     * all-except-timestamp filter.
     */
    private static final FileFilter[] EXCEPT_TIMESTAMP_FILE_FILTERS = {new TextDocFileFilter(),
        new RtfFileFilter(),
        new SpreadSheetFileFilter(),
        new PresentationFileFilter(),
        new GraphicsFileFilter(),
        new TxtFileFilter(),
        new PdfFileFilter(),
        new XmlFileFilter(),
        new AcceptAllFileFilter(),
        new AcceptAllExceptTimestampFileFilter()
    };
    /* Ostatnio używany katalog */
    private String lastUsedDir = "";
    /* Ikona aplikacji */
    private Image iconImage = null;
    /* Rodzic dialogu */
    private JFrame globalParent;

    /**
     * Leaves globalParent null, so dialogs opened through this instance have no owner window until
     * setGlobalParent is called.
     */
    public Dialogs()
    {
    }

    /**
     * Synchronized on the class together with initialize, so the two cannot interleave; if
     * initialize was never called the returned instance has no parent.
     */
    public static synchronized Dialogs getInstance()
    {
        if (dlg == null)
        {
            dlg = new Dialogs();
        }
        return dlg;
    }

    /**
     * Call early, before other code caches the result of getInstance, because later calls to
     * getInstance return this new instance. The parent is stored by the constructor and then again
     * through setGlobalParent, which also logs it.
     */
    public static synchronized void initialize(JFrame parent)
    {
        dlg = new Dialogs(parent);
        dlg.setGlobalParent(parent);
    }

    /**
     * Reached only through initialize.
     */
    private Dialogs(JFrame parent)
    {
        this.globalParent = parent;
    }

    /**
     * Applied to the separate preview frames opened by the show...Frame methods; the modal dialogs
     * do not set it.
     */
    public void setIconImage(Image iconImage)
    {
        this.iconImage = iconImage;
    }

    public Image getIconImage()
    {
        return iconImage;
    }

    public JFrame getGlobalParent()
    {
        return globalParent;
    }

    /**
     * Zwraca nazwę ostatnio uzytego lub wybietego katalogu
     */
    public String getLastUsedDir()
    {
        return lastUsedDir;
    }

    /**
     * Changes the owner for every dialog opened afterwards by this instance, including the
     * choosers, which use it when showing themselves.
     */
    public void setGlobalParent(JFrame parent)
    {
        log.debug("Ustawiam globalParent na: " + parent);
        this.globalParent = parent;
    }

    /**
     * ustawia ostatnio uzyty katalog
     */
    public void setLastUsedDir(String lastUsedDir)
    {
        this.lastUsedDir = lastUsedDir;
    }

    /**
     * Wyswietl okienko dialogowe z komunikatem bledu.
     */
    public void showErrorDialog(String msg)
    {
        // Message dialog with a localised title; throwables go through FaultUtils in the overloads
        // below instead.
        JErrorDialog.show(globalParent, bundle.getString("Dialogs.errorDialog.title"), msg);
    }

    public void showErrorDialog(Throwable thr)
    {
        FaultUtils.showFault(globalParent, thr);
    }

    public void showErrorDialog(String msg, Throwable thr)
    {
        FaultUtils.showFault(globalParent, msg, thr);
    }

    public void showInformationDialog(String msg)
    {
        // Plain information box owned by globalParent, with the title taken from the bundle.
        JOptionPane.showMessageDialog(globalParent, msg, bundle.getString("Dialogs.informationDialog.title"), JOptionPane.INFORMATION_MESSAGE);
    }

    public void showOperationCanceledDialog()
    {
        // Both the text and the title come from the bundle, so callers pass nothing.
        JOptionPane.showMessageDialog(globalParent, bundle.getString("Dialogs.operationCanceledDialog.messageLabel"), bundle.getString("Dialogs.operationCanceledDialog.title"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Opens the envelope preview owned by globalParent; any exception, including one raised while
     * loading the encrypted file, is reported through showErrorDialog with no extra message rather
     * than passed to the caller.
     */
    public void showPreviewEnvelopeDialog(File encryptedFile)
    {
        try
        {
            EnvelopedDataDialog d = new EnvelopedDataDialog(getGlobalParent(), true);
            d.setEncryptedData(encryptedFile);

            d.setLocationRelativeTo(getGlobalParent());
            d.setVisible(true);
        }
        catch (Exception ex)
        {
            showErrorDialog(null, ex);
        }
    }

    /**
     * Same as the dialog variant but in a separate frame that carries the stored icon image;
     * errors are again reported and swallowed.
     */
    public void showPreviewEnvelopeFrame(File encryptedFile)
    {
        try
        {
            EnvelopedDataFrame d = new EnvelopedDataFrame();
            d.setIconImage(iconImage);
            d.setEncryptedData(encryptedFile);
            d.setLocationRelativeTo(getGlobalParent());
            d.setVisible(true);
        }
        catch (Exception ex)
        {
            showErrorDialog(null, ex);
        }
    }

    /**
     * Unlike the envelope previews, a CertificateException from building the dialog is thrown to
     * the caller instead of being shown.
     */
    public void showPreviewCertificateDialog(X509Certificate cert) throws CertificateException
    {
        CertificateDialog cd = new CertificateDialog(getGlobalParent(), cert);
        cd.setModal(true);
        cd.setLocationRelativeTo(getGlobalParent());
        cd.setVisible(true);
    }

    public void showPreviewCertificateFrame(X509Certificate cert) throws CertificateException
    {
        // Separate frame with the stored icon, placed relative to globalParent.
        CertificateFrame cd = new CertificateFrame(cert);
        cd.setIconImage(iconImage);
        cd.setLocationRelativeTo(getGlobalParent());
        cd.setVisible(true);
    }

    /**
     * The caller owns the stream: it is passed to the dialog and never closed here. The integrity
     * check button is hidden because no signed document name is supplied.
     */
    public void showPreviewSignatureDialog(InputStream is)
    {
        SignatureDialog sd = new SignatureDialog(getGlobalParent(), is);
        sd.setModal(true);

        sd.setVerifyIntegrityButtonVisible(false);
        sd.setLocationRelativeTo(getGlobalParent());
        sd.setVisible(true);
    }

    /**
     * Reports an error with the path appended when the signature file does not exist, instead of
     * throwing.
     */
    public void showPreviewSignatureDialog(String sigPath)
    {
        File sig = new File(sigPath);
        if (sig.exists() == true)
        {
            FileInputStream is = null;
            try
            {
                is = new FileInputStream(sig);
                // The dialog is modal, so setVisible blocks until it is closed and the stream
                // stays open for that whole time; the finally block then closes it.
                SignatureDialog sd = new SignatureDialog(getGlobalParent(), is);
                sd.setModal(true);
                sd.setVerifyIntegrityButtonVisible(false);
                // Strips only the last extension, with the directory kept: for
                // "C:/docs/a.pdf.xades" the signed document name becomes "C:/docs/a.pdf".
                sd.setSignedDocumentFileName(FilenameUtils.removeExtension(sigPath));
                sd.setLocationRelativeTo(getGlobalParent());
                sd.setVisible(true);
            }
            catch (FileNotFoundException ex)
            {
                showErrorDialog(null, ex);
            }
            finally
            {
                // closeQuietly ignores a null stream and swallows close errors, so this runs the
                // same way whether or not opening succeeded.
                IOUtils.closeQuietly(is);
            }
        }
        else
        {
            showErrorDialog((bundle.getString("Dialogs.previewSignDialog.errorMessage") + "\n\n" + sigPath));
        }
    }

    /**
     * Frame variant of the signature preview: the integrity check button is shown and the
     * signature's own directory is given as the place of the signed documents.
     */
    public void showPreviewSignatureFrame(String sigPath)
    {
        File sig = new File(sigPath);
        if (sig.exists() == true)
        {
            FileInputStream is = null;
            try
            {
                is = new FileInputStream(sig);
                SignatureFrame sd = new SignatureFrame(is);
                sd.setIconImage(iconImage);
                sd.setVerifyIntegrityButtonVisible(true);
                sd.setSignedDocumentFileName(FilenameUtils.removeExtension(sigPath));
                // For "C:/docs/a.pdf.xades" this passes the directory "C:/docs" alongside the name
                // "C:/docs/a.pdf".
                sd.setSignedDocumentsDir(sig.getParentFile());
                sd.setLocationRelativeTo(getGlobalParent());
                sd.setVisible(true);
            }
            catch (FileNotFoundException ex)
            {
                showErrorDialog(null, ex);
            }
            finally
            {
                // Closed as soon as setVisible returns, whether or not the frame is still on
                // screen.
                IOUtils.closeQuietly(is);
            }
        }
        else
        {
            showErrorDialog((bundle.getString("Dialogs.previewSignDialog.errorMessage") + "\n\n" + sigPath));
        }
    }

    /**
     * Timestamps are shown in the same signature dialog, modal and without the integrity button;
     * an empty name is passed instead of one derived from the path.
     */
    public void showPreviewTimestampDialog(File timestampFile)
    {
        if (timestampFile.exists() == true)
        {
            FileInputStream is = null;
            try
            {
                is = new FileInputStream(timestampFile);
                SignatureDialog sd = new SignatureDialog(getGlobalParent(), is);
                sd.setModal(true);
                sd.setVerifyIntegrityButtonVisible(false);
                sd.setSignedDocumentFileName("");
                sd.setLocationRelativeTo(getGlobalParent());
                sd.setVisible(true);
            }
            catch (FileNotFoundException ex)
            {
                showErrorDialog(null, ex);
            }
            finally
            {
                IOUtils.closeQuietly(is);
            }
        }
        else
        {
            // Reuses the signature preview error text; the File's path is appended after a blank
            // line.
            showErrorDialog((bundle.getString("Dialogs.previewSignDialog.errorMessage") + "\n\n" + timestampFile));
        }
    }

    /**
     * Frame variant for timestamps: shows the integrity button and the icon but, unlike
     * showPreviewSignatureFrame, sets no signed documents directory.
     */
    public void showPreviewTimestampFrame(File timestampFile)
    {
        if (timestampFile.exists() == true)
        {
            FileInputStream is = null;
            try
            {
                is = new FileInputStream(timestampFile);
                SignatureFrame sd = new SignatureFrame(is);
                sd.setIconImage(iconImage);
                sd.setVerifyIntegrityButtonVisible(true);
                sd.setSignedDocumentFileName("");
                sd.setLocationRelativeTo(getGlobalParent());
                sd.setVisible(true);
            }
            catch (FileNotFoundException ex)
            {
                showErrorDialog(null, ex);
            }
            finally
            {
                IOUtils.closeQuietly(is);
            }
        }
        else
        {
            showErrorDialog((bundle.getString("Dialogs.previewSignDialog.errorMessage") + "\n\n" + timestampFile));
        }
    }

    /**
     * Wybiera ścieżkę docelową do zapisu.
     */
    public File showSaveAsDialog(FileFilter fileFilter)
    {
        // Wraps the single filter in a list and turns the accept-all filter off, so only the given
        // filter is offered; the default title and no preset file name are used.
        List<FileFilter> l = new ArrayList<FileFilter>(1);
        l.add(fileFilter);
        return showSaveAsDialog(null, null, l, false);
    }

    /**
     * Wybiera ścieżkę docelową do zapisu.
     */
    public File showSaveAsDialog(String title, FileFilter fileFilter)
    {
        // As above, with a caller-chosen title; a null title falls back to the bundle title in the
        // full overload.
        List<FileFilter> l = new ArrayList<FileFilter>(1);
        l.add(fileFilter);
        return showSaveAsDialog(title, null, l, false);
    }

    /**
     * Wybiera ścieżkę docelową do zapisu
     */
    public File showSaveAsDialog(String title, String fileName, FileFilter fileFilter)
    {
        // Also preselects fileName, which the full overload turns into a File before showing the
        // chooser.
        List<FileFilter> l = new ArrayList<FileFilter>(1);
        l.add(fileFilter);
        return showSaveAsDialog(title, fileName, l, false);
    }

    /**
     * Wybiera ścieżkę docelową do zapisu
     */
    public File showSaveAsDialog(String title, String fileName, List<FileFilter> fileFilter, boolean showAll)
    {
        int action = 0;
        File signFile = null;
        JFileChooser fc = null;
        // Starts in the last used directory, so successive save dialogs open where the previous
        // selection was made.
        fc = new JFileChooser(getLastUsedDir());

        if (title == null)
        {
            fc.setDialogTitle(bundle.getString("Dialogs.saveDialog.title"));
        }
        else
        {
            fc.setDialogTitle(title);
        }
        // A null list is allowed and simply adds no filters.
        if (fileFilter != null)
        {
            for (FileFilter ff : fileFilter)
            {
                fc.addChoosableFileFilter(ff);
            }
        }
        if (fileName != null)
        {
            fc.setSelectedFile(new File(fileName));
        }

        // wysrodkuj okienko na parencie
        JFCUtils.centerOnParent(globalParent, fc);

        // JFileChooser makes the most recently added filter the current one, and enabling the
        // accept-all filter adds it too, so this call after the loop decides which filter is
        // active when showAll is true.
        fc.setAcceptAllFileFilterUsed(showAll);
        action = fc.showSaveDialog(globalParent);
        // Anything but approval (cancel, close or error) yields null, and lastUsedDir is then left
        // unchanged.
        if (action != JFileChooser.APPROVE_OPTION)
        {
            return null;
        }
        signFile = fc.getSelectedFile();
        log.debug("Plik zostanie zapisany w: " + signFile);
        if (signFile != null)
        {
            // Remembers the directory of the chosen target; getParent is null for a bare name
            // without a directory, and that value is then stored.
            setLastUsedDir(signFile.getParent());
        }
        return signFile;
    }

    /**
     * Wybiera katalog sygnowania.
     */
    public SelectDirectoryResult showSelectDirectoryDialog()
    {
        // All options off, with the signing filters and the last of them preselected.
        return showSelectDirectoryDialog(false /* allowCreateDir */, false /* searchSubdirectoriesVisible */, false /* fileFilterVisible */);
    }

    /**
     * Wybiera katalog sygnowania.
     */
    public SelectDirectoryResult showSelectDirectoryDialog(boolean allowCreateDir, boolean searchSubdirectoriesVisible, boolean fileFilterVisible)
    {
        // Picks the default filter by index: SIGN_FILE_FILTERS has 11 entries, so index 10 is
        // selected.
        return showSelectDirectoryDialog(allowCreateDir, searchSubdirectoriesVisible, fileFilterVisible, SIGN_FILE_FILTERS, SIGN_FILE_FILTERS.length - 1);
    }

    /**
     * Wybiera katalog sygnowania.
     */
    public SelectDirectoryResult showSelectDirectoryDialog(boolean allowCreateDir, boolean searchSubdirectoriesVisible, boolean fileFilterVisible, FileFilter[] fileFilters, int filterToSelect)
    {
        // Opens on the last used directory, owned by globalParent.
        JDirectoryChooser jDirectoryChooser = new JDirectoryChooser(getGlobalParent(), true, new File(getLastUsedDir()));
        jDirectoryChooser.setShowingCreateDirectory(allowCreateDir);
        jDirectoryChooser.setFileFilterVisible(fileFilterVisible);
        jDirectoryChooser.setSearchSubdirectoriesVisible(searchSubdirectoriesVisible);
        // Clears whatever filters the chooser starts with, so only the given array is offered, in
        // its order.
        jDirectoryChooser.resetChoosableFileFilters();

        for (FileFilter f : fileFilters)
        {
            jDirectoryChooser.addChoosableFileFilter(f);
        }

        // filterToSelect is an index into fileFilters; every caller in this class passes
        // fileFilters.length - 1.
        jDirectoryChooser.setSelectedIndex(filterToSelect);

        // Packs first, then fixes the packed size as both minimum and preferred size, so the
        // dialog cannot be shrunk below its initial layout.
        jDirectoryChooser.pack();
        jDirectoryChooser.setMinimumSize(jDirectoryChooser.getSize());
        jDirectoryChooser.setPreferredSize(jDirectoryChooser.getSize());

        int result = jDirectoryChooser.showDialog();
        // A result of 0 is taken as confirmation; any other value returns null without touching
        // lastUsedDir.
        if (result == 0)
        {
            File sf = jDirectoryChooser.getSelectedFile();
            FileFilter fileFilter = jDirectoryChooser.getSelectedFileFilter();
            // The chosen directory itself, not its parent, becomes the last used directory, so the
            // next chooser opens inside it.
            setLastUsedDir(sf.getPath());
            return new SelectDirectoryResult(sf, jDirectoryChooser.getSearchSubdirectories(), fileFilter);
        }
        else
        {
            return null;
        }
    }

    /**
     * Wybiera katalog weryfikacji
     */
    public SelectDirectoryResult showSelectDirectoryToVerifyDialog()
    {
        // Defaults with the verification filters; index 5, the signatures filter, is preselected.
        return showSelectDirectoryToVerifyDialog(false /* allowCreateDir */, false /* searchSubdirectoriesVisible */, false /* fileFilterVisible */);
    }

    /**
     * Wybiera katalog weryfikacji
     */
    public SelectDirectoryResult showSelectDirectoryToVerifyDialog(boolean allowCreateDir, boolean searchSubdirectoriesVisible, boolean fileFilterVisible)
    {
        // VERIFY_FILE_FILTERS has six entries, so the preselected index is 5.
        return showSelectDirectoryDialog(allowCreateDir, searchSubdirectoriesVisible, fileFilterVisible, VERIFY_FILE_FILTERS, VERIFY_FILE_FILTERS.length - 1);
    }

    /**
     * Wybiera katalog szyfrowania
     */
    public SelectDirectoryResult showSelectDirectoryToEncryptDialog(boolean allowCreateDir, boolean searchSubdirectoriesVisible, boolean fileFilterVisible)
    {
        // Encryption filters, eleven entries, preselecting index 10.
        return showSelectDirectoryDialog(allowCreateDir, searchSubdirectoriesVisible, fileFilterVisible, ENCRYPT_FILE_FILTERS, ENCRYPT_FILE_FILTERS.length - 1);
    }

    /**
     * Wybiera katalog deszyfrowania
     */
    public SelectDirectoryResult showSelectDirectoryToDecryptDialog(boolean allowCreateDir, boolean searchSubdirectoriesVisible, boolean fileFilterVisible)
    {
        // Decryption filters, two entries, preselecting index 1, the envelope filter.
        return showSelectDirectoryDialog(allowCreateDir, searchSubdirectoriesVisible, fileFilterVisible, DECRYPT_FILE_FILTERS, DECRYPT_FILE_FILTERS.length - 1);
    }

    public SelectDirectoryResult showSelectDirectoryToTimestampDialog(boolean allowCreateDir, boolean searchSubdirectoriesVisible, boolean fileFilterVisible)
    {
        // Timestamp filters, ten entries, preselecting index 9.
        return showSelectDirectoryDialog(allowCreateDir, searchSubdirectoriesVisible, fileFilterVisible, EXCEPT_TIMESTAMP_FILE_FILTERS, EXCEPT_TIMESTAMP_FILE_FILTERS.length - 1);
    }

    /**
     * Współdzielona metoda wybierania pojedynczego pliku.
     */
    public File showSelectFileDialog()
    {
        // Signing filters without the accept-all filter.
        return showSelectFileDialog(false, SIGN_FILE_FILTERS);
    }

    public File showSelectFileDialog(final String filename)
    {
        // Offers one filter that matches a single exact file name, without the accept-all filter.
        return showSelectFileDialog(false, new FileFilter() {

						@Override
						public boolean accept(File f) {
							// Compares the whole name ignoring case, so for filename "config.xml"
							// a file named "Config.XML" is accepted and "config.xml.bak" is not.
							return f.getName().equalsIgnoreCase(filename);
						}

						@Override
						public String getDescription() {
							// The required name is shown as the filter's description in the
							// chooser.
							return filename ;
						}

        });
    }

    public File showSelectX509CertificateFileDialog()
    {
        // Only the certificate filter is offered and accept-all stays off.
        return showSelectFileDialog(new FileFilter[]{new X509CertificateFileFilter()});
    }

    /**
     * Współdzielona metoda wybierania pojedynczego pliku.
     */
    public File showSelectFileDialog(FileFilter... filters)
    {
        // Varargs convenience that keeps the accept-all filter off.
        return showSelectFileDialog(false, filters);
    }

    /**
     * Współdzielona metoda wybierania pojedynczego pliku.
     */
    public File showSelectFileDialog(boolean useAcceptAllFileFilter, FileFilter... filters)
    {
        JFileChooser jFileChooser = new JFileChooser(getLastUsedDir());
        // Fixed minimum size of 600 by 400; the same size is used by the other file choosers
        // below.
        jFileChooser.setMinimumSize(new Dimension(600, 400));
        jFileChooser.setFileView(new SystemFileView(jFileChooser));
        jFileChooser.setMultiSelectionEnabled(false);
        // Single selection of files only, so directories can be browsed but not returned.
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        for (FileFilter f : filters)
        {
            jFileChooser.addChoosableFileFilter(f);
        }

        // Set after the loop; when true the accept-all filter is added last and becomes the active
        // one.
        jFileChooser.setAcceptAllFileFilterUsed(useAcceptAllFileFilter);

        // wysrodkuj okienko ladnie
        JFCUtils.centerOnScreen(jFileChooser);
        int action = jFileChooser.showOpenDialog(globalParent);
        // Only CANCEL_OPTION returns null here; any other result, including ERROR_OPTION, goes on
        // to read the selection, which may itself be null.
        if (action == JFileChooser.CANCEL_OPTION)
        {
            return null;
        }

        File file = jFileChooser.getSelectedFile();
        if (file != null)
        {
            // The parent directory of the chosen file is remembered for the next chooser.
            setLastUsedDir(file.getParent());
        }
        return file;
    }

    /**
     * Okienko dialogowy otwierający pliki podpisane.
     */
    public File showSelectSignedFileDialog(File signatureFile)
    {
        // Starts in the signature file's directory when one is given, with the signing filters.
        return showSelectSignedFileDialog(signatureFile, false, SIGN_FILE_FILTERS);
    }

    /**
     * Okienko dialogowy otwierający pliki podpisane.
     */
    public File showSelectSignedFileDialog(File signatureFile, FileFilter... filters)
    {
        // Caller-supplied filters, accept-all off.
        return showSelectSignedFileDialog(signatureFile, false, filters);
    }

    /**
     * Okienko dialogowy otwierający pliki podpisane.
     */
    public File showSelectSignedFileDialog(File signatureFile, boolean useAcceptAllFileFilter, FileFilter... filters)
    {
        // Opens in the directory of the signature file when one is given, otherwise in the last
        // used directory.
        JFileChooser jFileChooser = new JFileChooser(signatureFile != null ? signatureFile.getParent() : getLastUsedDir());
        jFileChooser.setMinimumSize(new Dimension(600, 400));
        jFileChooser.setFileView(new SystemFileView(jFileChooser));
        jFileChooser.setMultiSelectionEnabled(false);
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        for (FileFilter f : filters)
        {
            jFileChooser.addChoosableFileFilter(f);
        }

        jFileChooser.setAcceptAllFileFilterUsed(useAcceptAllFileFilter);

        // wysrodkuj okienko ladnie
        JFCUtils.centerOnScreen(jFileChooser);
        int action = jFileChooser.showOpenDialog(globalParent);
        // Unlike showSelectFileDialog, a selection here does not update lastUsedDir.
        if (action == JFileChooser.CANCEL_OPTION)
        {
            return null;
        }
        else
        {
            return jFileChooser.getSelectedFile();
        }
    }

    /**
     * Metoda wybierania pojedyncznego pliku kryptogramu.
     */
    public File showSelectCryptogramFileDialog()
    {
        // Same set-up as the single-file chooser except that no SystemFileView is installed and
        // the filters are fixed to CRYPTOGRAM_FILE_FILTERS.
        JFileChooser jFileChooser = new JFileChooser(getLastUsedDir());
        jFileChooser.setMinimumSize(new Dimension(600, 400));
        jFileChooser.setMultiSelectionEnabled(false);
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        for (FileFilter f : CRYPTOGRAM_FILE_FILTERS)
        {
            jFileChooser.addChoosableFileFilter(f);
        }

        // With accept-all off, the last filter added, the cryptogram filter, stays the active one.
        jFileChooser.setAcceptAllFileFilterUsed(false);

        // wysrodkuj okienko ladnie
        JFCUtils.centerOnScreen(jFileChooser);
        int action = jFileChooser.showOpenDialog(globalParent);
        if (action == JFileChooser.CANCEL_OPTION)
        {
            return null;
        }
        File file = jFileChooser.getSelectedFile();
        if (file != null)
        {
            // Remembers the parent directory of the chosen cryptogram.
            setLastUsedDir(file.getParent());
        }
        return file;
    }

    /**
     * Metoda wybierania wielu plików - z filtrami do podpisywania.
     */
    public File[] showSelectFilesDialog()
    {
        // Multi-file selection with the signing filters.
        return showSelectFilesDialog(SIGN_FILE_FILTERS);
    }

    /**
     * Metoda wybierania wielu plików - z filtrami, jakie podano w wywołaniu.
     */
    public File[] showSelectFilesDialog(FileFilter fileFilters[])
    {
        JFileChooser jFileChooser = new JFileChooser(getLastUsedDir());
        // Gives the chooser component a name by which it can be looked up.
        jFileChooser.setName("fileChooser");
        jFileChooser.setMinimumSize(new Dimension(600, 400));
        jFileChooser.setFileView(new SystemFileView(jFileChooser));
        // Multiple files may be selected, but only files, never directories.
        jFileChooser.setMultiSelectionEnabled(true);
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        for (FileFilter f : fileFilters)
        {
            jFileChooser.addChoosableFileFilter(f);
        }

        jFileChooser.setAcceptAllFileFilterUsed(false);

        // wysrodkuj okienko ladnie
        JFCUtils.centerOnScreen(jFileChooser);
        int action = jFileChooser.showOpenDialog(globalParent);
        if (action == JFileChooser.CANCEL_OPTION)
        {
            return null;
        }
        File[] file = jFileChooser.getSelectedFiles();
        // The guard covers a null or empty selection; only the first file's directory is
        // remembered, which for a multi-selection in one folder is that folder.
        if (file != null && file.length > 0)
        {
            setLastUsedDir(file[0].getParent());
        }
        return file;
    }

    /**
     * Metoda wybierania wielu plików - do szyfrowania.
     */
    public File[] showSelectFilesToEncryptDialog()
    {
        // Multi-file selection with the encryption filters.
        return showSelectFilesDialog(ENCRYPT_FILE_FILTERS);
    }

    /**
     * Metoda wybierania wielu plików - do deszyfrowania.
     */
    public File[] showSelectFilesToDecryptDialog()
    {
        // Multi-file selection with the decryption filters.
        return showSelectFilesDialog(DECRYPT_FILE_FILTERS);
    }

    public File[] showSelectFilesToTimestampDialog()
    {
        // Multi-file selection with the timestamp filters.
        return showSelectFilesDialog(EXCEPT_TIMESTAMP_FILE_FILTERS);
    }

    /**
     * Metoda wybierania pojedynczego podpisu.
     */
    public File showSelectSignFileDialog()
    {
        // Opens on the last used directory with globalParent as owner; there is no separate cancel
        // check, so a null selection is what signals that nothing was chosen.
        SelectSignDialog selectSignDialog = new SelectSignDialog(getLastUsedDir(), getGlobalParent(), true);
        File file = null;
        JFCUtils.centerOnParent(globalParent, selectSignDialog);
        selectSignDialog.setMultiSelectionEnabled(false);
        selectSignDialog.showDialog();
        file = selectSignDialog.getSelectedFile();
        if (file != null)
        {
            // The directory of the chosen signature becomes the last used directory.
            setLastUsedDir(file.getParent());
        }
        log.debug("Wybrano plik: " + file);
        return file;
    }

    /**
     * Metoda wybierania wielu podpisów.
     */
    public File[] showSelectSignFilesDialog()
    {
        // Multi-selection variant; the result may be null, and only its first entry's directory is
        // remembered.
        SelectSignDialog selectSignDialog = new SelectSignDialog(getLastUsedDir(), getGlobalParent(), true);
        File[] files = null;
        JFCUtils.centerOnParent(globalParent, selectSignDialog);
        selectSignDialog.setMultiSelectionEnabled(true);
        selectSignDialog.showDialog();
        files = selectSignDialog.getSelectedFiles();
        // Also checks the first element for null before taking its parent directory.
        if (files != null && files.length > 0 && files[0] != null)
        {
            setLastUsedDir(files[0].getParent());
        }
        log.debug("Wybrano pliki: " + Arrays.toString(files));
        return files;
    }

    /**
     * Wyświetla okienko z zapytaniem, czy nadpisać plik lub czy nadpisać wszy
     * stkie pliki.
     */
    public Action showOverrideSignatureDialog(File file, boolean showApplyToAllCheckBox)
    {
        // No second confirmation: the answer of the first dialog is returned as is.
        return showOverrideSignatureDialog(file, showApplyToAllCheckBox, false);
    }

    /**
     * Wyświetla okienko z zapytaniem, czy nadpisać plik lub czy nadpisać wszy
     * stkie pliki.
     */
    public Action showOverrideSignatureDialog(File file, boolean showApplyToAllCheckBox, boolean confirmOverride)
    {
        // The first dialog decides the action; the checks below short-circuit, so the confirmation
        // appears only when confirmOverride is set and the answer is OVERRIDE_ONCE or
        // OVERRIDE_ALL.
        Action action = OverrideSignatureDialog.show(globalParent, file, showApplyToAllCheckBox);

        // The plural confirmation is used only when the apply-to-all box was offered and
        // OVERRIDE_ALL chosen; declining it returns CANCEL, and any other action passes through
        // untouched.
        if (confirmOverride
                && (action.equals(Action.OVERRIDE_ONCE) || action.equals(Action.OVERRIDE_ALL))
                && false == showConfirmOverrideSignatureDialog(showApplyToAllCheckBox && action.equals(Action.OVERRIDE_ALL)))
        {
            return Action.CANCEL;
        }

        return action;
    }

    /**
     * Wyświetla okienko z zapytaniem, czy nadpisać plik, lub co zrobić w
     * przypadku nadpisywania wszystkich plików.
     *
     */
    public Action showOverrideSignatureDialog(File file, boolean overrideSignatureButtonEnabled, boolean addSignatureButtonEnabled, boolean countersignSignatureButtonEnabled, boolean showApplyToAllCheckBox, boolean confirmOverride)
    {
        // Builds the dialog directly so each button can be enabled separately, rather than using
        // the static show helper of the shorter overloads.
        OverrideSignatureDialog dialog = new OverrideSignatureDialog(globalParent, true);
        dialog.setSignatureFile(file);
        dialog.setLocationRelativeTo(globalParent);
        dialog.setApplyToAllCheckBoxVisible(showApplyToAllCheckBox);
        dialog.setOverrideButtonEnabled(overrideSignatureButtonEnabled);
        dialog.setAddButtonEnabled(addSignatureButtonEnabled);
        dialog.setCounterSignButtonEnabled(countersignSignatureButtonEnabled);
        // The name is lowercased first, so "Contract.PDF" also counts as a PDF and enables showing
        // the signature in an external program.
        if (FilenameUtils.isExtension(file.getName().toLowerCase(), "pdf") == true)
        {
            dialog.setShowSignatureInExternalProgram(true);
        }
        dialog.pack();
        dialog.setVisible(true);

        // The action is read after setVisible returns and the dialog is disposed only afterwards,
        // while its state is still available.
        Action action = dialog.getAction();
        dialog.dispose();

        // Same confirmation rule as the shorter overload: only override answers are confirmed, and
        // a refusal becomes CANCEL.
        if (confirmOverride
                && (action.equals(Action.OVERRIDE_ONCE) || action.equals(Action.OVERRIDE_ALL))
                && false == showConfirmOverrideSignatureDialog(showApplyToAllCheckBox && action.equals(Action.OVERRIDE_ALL)))
        {
            return Action.CANCEL;
        }

        return action;
    }

    /**
     * Returns true only when the first button is pressed: showOptionDialog returns the option's
     * index, and index 0 equals YES_OPTION; the cancel button gives 1 and closing the window gives
     * CLOSED_OPTION (-1), both ending in false.
     */
    public boolean showConfirmOverrideSignatureDialog(boolean overrideMultipleSignatures)
    {
        if (overrideMultipleSignatures)
        {
            Object[] options =
            {
                bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.overrideAllLabel"),
                bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.cancelLabel")
            };
            // The first option is also the initially focused default.
            int result = JOptionPane.showOptionDialog(globalParent, bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.overrideAllSignaturesConfirmationQuestion"), bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (result == JOptionPane.YES_OPTION)
            {
                return true;
            }
        }
        else
        {
            Object[] options =
            {
                bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.overrideLabel"),
                bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.cancelLabel")
            };

            // Single-signature wording; same mapping of index 0 to true.
            int result = JOptionPane.showOptionDialog(globalParent, bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.overrideSignatureConfirmationQuestion"), bundle.getString("Dialogs.showConfirmOverrideSignatureDialog.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (result == JOptionPane.YES_OPTION)
            {
                return true;
            }
        }
        return false;
    }

    public Action showOverrideTimeStampDialog(File file, boolean showApplyToAllCheckBox)
    {
        // Timestamp overwrite question without a second confirmation.
        return showOverrideTimeStampDialog(file, showApplyToAllCheckBox, false);
    }

    public Action showOverrideTimeStampDialog(File file, boolean showApplyToAllCheckBox, boolean confirmOverride)
    {
        // Same flow as the signature overload: confirmation only for override answers, with plural
        // wording when the apply-to-all box was shown and OVERRIDE_ALL chosen.
        Action action = OverrideTimeStampDialog.show(globalParent, file, showApplyToAllCheckBox);

        if (confirmOverride
                && (action.equals(Action.OVERRIDE_ONCE) || action.equals(Action.OVERRIDE_ALL))
                && false == showConfirmOverrideTimeStampDialog(showApplyToAllCheckBox && action.equals(Action.OVERRIDE_ALL)))
        {
            return Action.CANCEL;
        }

        return action;
    }

    /**
     * Timestamp texts with the same button mapping: only the first button (index 0, YES_OPTION)
     * gives true.
     */
    public boolean showConfirmOverrideTimeStampDialog(boolean overrideMultipleSignatures)
    {
        if (overrideMultipleSignatures)
        {
            Object[] options =
            {
                bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.overrideAllLabel"),
                bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.cancelLabel")
            };
            // Plural question, used after OVERRIDE_ALL with the apply-to-all box shown.
            int result = JOptionPane.showOptionDialog(globalParent, bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.overrideAllTimeStampsConfirmationQuestion"), bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (result == JOptionPane.YES_OPTION)
            {
                return true;
            }
        }
        else
        {
            Object[] options =
            {
                bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.overrideLabel"),
                bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.cancelLabel")
            };
            // Single-timestamp question; closing the window gives -1 and thus false.
            int result = JOptionPane.showOptionDialog(globalParent, bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.overrideTimeStampConfirmationQuestion"), bundle.getString("Dialogs.showConfirmOverrideTimeStampDialog.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (result == JOptionPane.YES_OPTION)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Wyświetla okienko z zapytaniem, czy nadpisać plik lub czy nadpisać wszy
     * stkie pliki.
     */
    public Action showOverrideEnvelopeDialog(File file, boolean showApplyToAllCheckBox)
    {
        // Envelope overwrite question without a second confirmation.
        return showOverrideEnvelopeDialog(file, showApplyToAllCheckBox, false);
    }

    /**
     * Wyświetla okienko z zapytaniem, czy nadpisać plik lub czy nadpisać wszy
     * stkie pliki.
     */
    public Action showOverrideEnvelopeDialog(File file, boolean showApplyToAllCheckBox, boolean confirmOverride)
    {
        // Same confirmation rule as the signature and timestamp overloads, using the envelope
        // texts.
        Action action = OverrideEnvelopeDialog.show(globalParent, file, showApplyToAllCheckBox);

        if (confirmOverride
                && (action.equals(Action.OVERRIDE_ONCE) || action.equals(Action.OVERRIDE_ALL))
                && false == showConfirmOverrideEnvelopeDialog(showApplyToAllCheckBox && action.equals(Action.OVERRIDE_ALL)))
        {
            return Action.CANCEL;
        }

        return action;
    }

    /**
     * Envelope texts; returns true only for the first button.
     */
    public boolean showConfirmOverrideEnvelopeDialog(boolean overrideMultipleSignatures)
    {
        if (overrideMultipleSignatures)
        {
            Object[] options =
            {
                bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.overrideAllLabel"),
                bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.cancelLabel")
            };
            // Plural question for overwriting all envelopes.
            int result = JOptionPane.showOptionDialog(globalParent, bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.overrideAllEnvelopesConfirmationQuestion"), bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (result == JOptionPane.YES_OPTION)
            {
                return true;
            }
        }
        else
        {
            Object[] options =
            {
                bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.overrideLabel"),
                bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.cancelLabel")
            };
            // Single-envelope question; the cancel button, index 1, leads to false.
            int result = JOptionPane.showOptionDialog(globalParent, bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.overrideEnvelopeConfirmationQuestion"), bundle.getString("Dialogs.showConfirmOverrideEnvelopeDialog.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (result == JOptionPane.YES_OPTION)
            {
                return true;
            }
        }
        return false;
    }

    public Action showOverrideFileDialog(File file, boolean showApplyToAllCheckBox)
    {
        // Plain file overwrite question with no second confirmation.
        return showOverrideFileDialog(file, showApplyToAllCheckBox, false /* confirmOverride */);
    }

    public Action showOverrideFileDialog(File file, boolean showApplyToAllCheckBox, boolean confirmOverride)
    {
        // Same confirmation rule, with the general file texts.
        Action action = OverrideFileDialog.show(globalParent, file, showApplyToAllCheckBox);

        if (confirmOverride
                && (action.equals(Action.OVERRIDE_ONCE) || action.equals(Action.OVERRIDE_ALL))
                && false == showConfirmOverrideFileDialog(showApplyToAllCheckBox && action.equals(Action.OVERRIDE_ALL)))
        {
            return Action.CANCEL;
        }

        return action;
    }

    /**
     * General file texts; as in the other confirmations, only index 0 (YES_OPTION) yields true.
     */
    public boolean showConfirmOverrideFileDialog(boolean overrideMultipleFiles)
    {
        if (overrideMultipleFiles)
        {
            Object[] options =
            {
                bundle.getString("Dialogs.showConfirmOverrideFileDialog.overrideAllLabel"),
                bundle.getString("Dialogs.showConfirmOverrideFileDialog.cancelLabel")
            };
            // Plural question, shown when all files are to be overwritten.
            int result = JOptionPane.showOptionDialog(globalParent, bundle.getString("Dialogs.showConfirmOverrideFileDialog.overrideAllFilesConfirmationQuestion"), bundle.getString("Dialogs.showConfirmOverrideFileDialog.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (result == JOptionPane.YES_OPTION)
            {
                return true;
            }
        }
        else
        {
            Object[] options =
            {
                bundle.getString("Dialogs.showConfirmOverrideFileDialog.overrideLabel"),
                bundle.getString("Dialogs.showConfirmOverrideFileDialog.cancelLabel")
            };
            // Single-file question; any answer other than the first button falls through to false.
            int result = JOptionPane.showOptionDialog(globalParent, bundle.getString("Dialogs.showConfirmOverrideFileDialog.overrideFileConfirmationQuestion"), bundle.getString("Dialogs.showConfirmOverrideFileDialog.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
            if (result == JOptionPane.YES_OPTION)
            {
                return true;
            }
        }
        return false;
    }
}
