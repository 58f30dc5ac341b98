package pl.pelritec.socrates.cryptoagent.command.set.pairing.key.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.set.pairing.key.SetPairingKeyHandler;

/**
 * Adds SetPairingKeyHandler to the shared set of CommandHandler bindings.
 */
public class SetPairingKeyModule extends AbstractModule {

	@Override
	protected void configure() {
		// Every module that calls newSetBinder for CommandHandler adds to the same shared set, so
		// handlers from different modules coexist.
		Multibinder<CommandHandler> uriBinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
		uriBinder.addBinding().to(SetPairingKeyHandler.class);
	}
	
}
