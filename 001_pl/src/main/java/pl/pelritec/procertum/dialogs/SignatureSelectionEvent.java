package pl.pelritec.procertum.dialogs;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import pl.pelritec.procertum.SignatureInfo;

/**
 * Zdarzenie zmiany wybranego podpisu w
 * {@link pl.pelritec.procertum.dialogs.SignatureSelectionPanel} oraz
 * {@link pl.pelritec.procertum.dialogs.SignatureSelectionDialog}.
 * 
 * Zawiera metodę
 * {@link SignatureSelectionEvent#getSelectedSignaturesInfos()} zwracającą listę
 * {@link SignatureInfo} zaznaczonych przez użytkownika podpisów.
 * 
 */
public class SignatureSelectionEvent extends EventObject {

    /**
     * This list belongs to the event alone. It is copied both on the way in and on the way out.
     */
    private List<SignatureInfo> selectedSignatures;

    public SignatureSelectionEvent(Object source,
            List<SignatureInfo> selectedSignatures) {
        super(source);

        // Copying at construction means later changes to the caller's list don't alter the event.
        // A null list throws NullPointerException here.
        this.selectedSignatures = new ArrayList<SignatureInfo>(
                selectedSignatures);
    }

    /**
     * Metoda do pobierania zaznaczonych przez użytkownika podpisów
     * 
     * @return Kolekcja wybranych przez użytkownika podpisów
     */
    public List<SignatureInfo> getSelectedSignaturesInfos() {
        // Each call returns a fresh copy, so one listener changing its list cannot affect what
        // another listener sees.
        return new ArrayList<SignatureInfo>(selectedSignatures);
    }

}
