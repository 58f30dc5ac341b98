/*
 * Adds GetPinInfoHandler to the Guice multibound set of CommandHandler. Every such module adds to
 * the same set, so handlers registered elsewhere stay in it.
 */
package pl.pelritec.socrates.cryptoagent.command.get.pin.info.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.get.pin.info.GetPinInfoHandler;

public class GetPinInfoModule extends AbstractModule {

    @Override
    public void configure() {
       Multibinder<CommandHandler> uriBinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
       uriBinder.addBinding().to(GetPinInfoHandler.class);
    }

}
