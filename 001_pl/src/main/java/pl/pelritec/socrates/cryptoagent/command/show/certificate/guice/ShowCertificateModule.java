/*
 * Guice module that adds ShowCertificateHandler to the Multibinder set of CommandHandler, so
 * injecting Set<CommandHandler> yields it together with any other modules' contributions.
 */
package pl.pelritec.socrates.cryptoagent.command.show.certificate.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.show.certificate.ShowCertificateHandler;

public class ShowCertificateModule extends AbstractModule {

  @Override
  protected void configure() {
    Multibinder<CommandHandler> uriBinder = Multibinder
        .newSetBinder(binder(), CommandHandler.class);
    uriBinder.addBinding().to(ShowCertificateHandler.class);
  }

}
