/*
 * Adds SignHandler to the Guice set of CommandHandler bindings, so it is injected into the shared
 * Set<CommandHandler> alongside handlers other modules add.
 */
package pl.pelritec.socrates.cryptoagent.command.sign.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.core.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.sign.SignHandler;

public class SignModule extends AbstractModule {
    @Override
    public void configure() {
        Multibinder<CommandHandler> commandHandlerBinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
        // Binding to the class lets Guice construct SignHandler.
        commandHandlerBinder.addBinding().to(SignHandler.class);
    }
}
