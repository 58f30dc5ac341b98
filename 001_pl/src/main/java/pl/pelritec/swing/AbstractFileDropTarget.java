/*
 * Base Swing drop target that accepts only a move of a file list onto its component and hands each
 * dropped file to a subclass through processFile. dragEnter reads the dragged list and accepts the
 * gesture only when every file passes isFileAccepted, which applies the directory flag and then
 * the FileFilter array. dropActionChanged later rechecks only the action, not the files. drop
 * accepts the move, reads the same list, calls processFile once per file in list order and always
 * reports the outcome through dropComplete. In both handlers every rejection reason is thrown as
 * IllegalArgumentException and caught in the same method.
 */
package pl.pelritec.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.filechooser.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFileDropTarget extends DropTarget
{
    private static final long serialVersionUID = 2536145313162704418L;
    /**
     * The logger is per instance but named after the base class, so subclasses log under
     * AbstractFileDropTarget.
     */
    private final Logger log = LoggerFactory.getLogger(AbstractFileDropTarget.class);

    /**
     * Null or empty means every file passes the filter step in isFileAccepted; otherwise one
     * matching filter is enough.
     */
    private FileFilter[] acceptedFileFilters;
    private final DataFlavor fileListFlavor = DataFlavor.javaFileListFlavor;
    private boolean directoriesAccepted;

    /**
     * Tworzy nowy obiekt <code>AbstractFileDropTarget</code>.
     * @param c Komponent, do którego przypisany jest ten obiekt
     */
    public AbstractFileDropTarget(JComponent c, FileFilter... acceptedFileFilters)
    {
        // Directories are refused with this constructor, because isFileAccepted rejects them
        // before any filter is consulted.
        this(c, false, acceptedFileFilters);
    }

    /**
     * Tworzy nowy obiekt <code>AbstractFileDropTarget</code>.
     *
     * @param c                   Komponent, do którego przypisany jest ten obiekt
     * @param directoriesAccepted Czy foldery mogą być akceptowane
     * @param acceptedFileFilters Obsługiwane filtre plików. Pusta lista oznacza, że wszystkie formaty
     */
    public AbstractFileDropTarget(JComponent c, boolean directoriesAccepted,
            FileFilter... acceptedFileFilters)
    {
        // setComponent attaches this target to the component, so drag events over it reach the
        // handlers below.
        setComponent(c);
        this.directoriesAccepted = directoriesAccepted;
        this.acceptedFileFilters = acceptedFileFilters;
    }

    @Override
    public synchronized void dragEnter(DropTargetDragEvent dtde)
    {
        try
        {
            // Only a move is allowed; a copy or link gesture is rejected here and again in
            // dropActionChanged.
            if (dtde.getDropAction() != DnDConstants.ACTION_MOVE)
                throw new IllegalArgumentException("Niedopuszczalna akcja");
            if (!dtde.isDataFlavorSupported(fileListFlavor))
                throw new IllegalArgumentException("Próba obsłużenia obiektu innego niż lista plików (DropTargetDragEvent)");

            Transferable transferable = dtde.getTransferable();
            if (!transferable.isDataFlavorSupported(fileListFlavor))
                throw new IllegalArgumentException("Próba obsłużenia obiektu innego niż lista plików (Transferable)");

            log.debug("Przetwarzanie źródła danych");
            boolean accepted = true;

            @SuppressWarnings("unchecked")
            List<File> files = (List<File>) transferable.getTransferData(fileListFlavor);
            // One refused file rejects the whole drag; an empty list leaves accepted true, so the
            // drag is accepted.
            for (File file : files)
                if (!isFileAccepted(file))
                {
                    accepted = false;
                    break;
                }

            if (!accepted)
                throw new IllegalArgumentException("Nieobsługiwany typ plików");

            dtde.acceptDrag(DnDConstants.ACTION_MOVE);
            log.debug("Drag został zaakceptowany");
        }
        catch (IllegalArgumentException ex)
        {
            // Every rejection reason raised in the try block arrives here and is logged only at
            // debug level, while the data errors below are logged as errors.
            dtde.rejectDrag();
            log.debug("Drag został odrzucony: " + ex.getLocalizedMessage());
        }
        catch (UnsupportedFlavorException ex)
        {
            dtde.rejectDrag();
            log.error("Nieobsługiwany typ danych", ex);
        }
        catch (IOException ex)
        {
            dtde.rejectDrag();
            log.error("Błąd podczas wczytywania danych", ex);
        }
    }

    @Override
    public synchronized void dropActionChanged(DropTargetDragEvent dtde)
    {
        // The files were already checked in dragEnter, so only the action is rechecked; switching
        // from move to copy during the drag turns it rejected.
        if (dtde.getDropAction() == DnDConstants.ACTION_MOVE)
            dtde.acceptDrag(DnDConstants.ACTION_MOVE);
        else
            dtde.rejectDrag();
    }

    @Override
    public synchronized void drop(DropTargetDropEvent dtde)
    {
        boolean completed = false;
        try
        {
            if (dtde.getDropAction() != DnDConstants.ACTION_MOVE)
                throw new IllegalArgumentException("Niedopuszczalna akcja");

            // The drop is accepted before the transfer data is read, so acceptance comes ahead of
            // the flavor check.
            dtde.acceptDrop(DnDConstants.ACTION_MOVE);
            log.debug("Drop został zaakceptowany");

            Transferable transferable = dtde.getTransferable();
            if (!transferable.isDataFlavorSupported(fileListFlavor))
                throw new IllegalArgumentException("Próba obsłużenia obiektu innego niż lista plików (Transferable)");

            log.debug("Przetwarzanie źródła danych");

            @SuppressWarnings("unchecked")
            List<File> filesList = (List<File>) transferable.getTransferData(fileListFlavor);
            // Files are not filtered again here; each goes to processFile in list order, and an
            // IOException stops the loop with earlier files already processed. Example: with three
            // files and the second failing, only the first is processed and dropComplete gets
            // false.
            for (File file : filesList)
                processFile(dtde, file);

            completed = true;
        }
        catch (IllegalArgumentException ex)
        {
            // An IllegalArgumentException thrown by processFile also lands here and is treated as
            // a rejection.
            dtde.rejectDrop();
            log.debug("Drop został odrzucony: " + ex.getLocalizedMessage());
        }
        catch (UnsupportedFlavorException ex)
        {
            dtde.rejectDrop();
            log.error("Nieobsługiwany typ danych", ex);
        }
        catch (IOException ex)
        {
            dtde.rejectDrop();
            log.error("Błąd podczas przetwarzania danych", ex);
        }
        finally
        {
            // Runs on every path, including unchecked exceptions from processFile, so the drag
            // source always learns the outcome; completed is true only after the whole loop
            // finished.
            dtde.dropComplete(completed);
        }
    }

    /**
     * Sprawdza czy plik spełnia warunki dla obiektu.
     *
     * @param file Plik do sprawdzenia
     * @return <code>true</code> gdy plik jest obsługiwany, w przeciwnym wypadku <code>false</code>.
     */
    protected boolean isFileAccepted(File file)
    {
        // The directory test comes first, so a directory is refused even if a filter would accept
        // it; with directories allowed, it must still pass a filter when filters are set.
        if (!directoriesAccepted && file.isDirectory())
            return false;

        if (acceptedFileFilters == null || acceptedFileFilters.length == 0)
            return true;

        boolean accepted = false;
        // Example: with filters for .pdf and .xml, a.xml fails the first and passes the second,
        // giving true; b.txt passes neither, giving false.
        for (FileFilter filter : acceptedFileFilters)
            if (filter.accept(file))
            {
                accepted = true;
                break;
            }

        return accepted;
    }

    /**
     * Called once per dropped file inside the synchronized drop; throwing IOException skips the
     * remaining files and marks the drop failed.
     */
    public abstract void processFile(DropTargetDropEvent dtde, File file) throws IOException;
}
