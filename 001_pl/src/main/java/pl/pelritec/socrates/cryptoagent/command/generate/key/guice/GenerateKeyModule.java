/*
 * Guice module that adds GenerateKeyHandler to the multibound set of CommandHandler
 * implementations, so it joins the other handlers contributed to that same set.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.generate.key.GenerateKeyHandler;

public class GenerateKeyModule extends AbstractModule {
    @Override
    public void configure() {
        Multibinder<CommandHandler> uriBinder = Multibinder.newSetBinder(binder(),
                CommandHandler.class);
        uriBinder.addBinding().to(GenerateKeyHandler.class);
    }
}
