/*
 * Registers CertificateSelectionHandler in the Guice set of CommandHandler bindings, so it is
 * injected with the handlers that other modules contribute to the same set.
 */
package pl.pelritec.socrates.cryptoagent.command.certificate.selection.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.certificate.selection.CertificateSelectionHandler;

/**
 * Moduł zbierający konfigurację certificate selection handlera.
 * 
 */
public class CertificateSelectionModule extends AbstractModule {

    /** {@inheritDoc} */
    @Override
    public void configure() {
        // Multibinder adds to a shared set instead of binding CommandHandler directly, which would
        // clash with other handlers.
        Multibinder<CommandHandler> uriBinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
        uriBinder.addBinding().to(CertificateSelectionHandler.class);
    }
}
