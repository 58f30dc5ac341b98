package pl.pelritec.procertum.dialogs;

import java.util.EventListener;

/**
 * Interfejs {@link EventListener} wywoływany przez komponenty pozwalające na
 * wybór podpisów ({@link SignatureSelectionPanel}
 * oraz {@link SignatureSelectionDialog}) przy każdej zmianie zaznaczonych
 * podpisów.
 * 
 */
public interface SignatureSelectionListener extends EventListener
{
    /**
     * Called synchronously, in registration order, after the panel has already updated its
     * selected signatures, certificate and fields.
     */
    void signatureSelectionActionPerformed(SignatureSelectionEvent evt);

}
