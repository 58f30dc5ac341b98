/*
 * Adds SignHandler to Guice's multibound set of CommandHandler, so code that injects that set
 * receives it together with handlers that other modules bind into the same set.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.sign.SignHandler;

public class SignModule extends AbstractModule {

    @Override
    public void configure() {
        Multibinder<CommandHandler> uriBinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
        uriBinder.addBinding().to(SignHandler.class);
    }
}
