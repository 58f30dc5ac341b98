/*
 * Registers GetCardsInfoHandler as one more member of the Guice set binding of CommandHandler, so
 * it is injected wherever the whole set of command handlers is requested.
 */
package pl.pelritec.socrates.cryptoagent.command.get.cards.info.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.get.cards.info.GetCardsInfoHandler;

public class GetCardsInfoModule extends AbstractModule {

    @Override
    public void configure() {
        Multibinder<CommandHandler> uriBinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
        uriBinder.addBinding().to(GetCardsInfoHandler.class);
       
    }

}
