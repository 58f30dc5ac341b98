/*
 * Adds the show-certificate handler as one more entry in Guice's multibound set of b, so it is
 * injected together with the set's other bindings.
 */
package pl.pelritec.socrates.cryptoagent.command.show.certificate.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.a.c.b;
import pl.pelritec.socrates.cryptoagent.command.show.certificate.ShowCertificateHandler;

public class ShowCertificateModule extends AbstractModule {

    @Override
    protected void configure() {
        Multibinder<b> uriBinder = Multibinder.newSetBinder(binder(),b.class);
        uriBinder.addBinding().to(ShowCertificateHandler.class);
    }
}
