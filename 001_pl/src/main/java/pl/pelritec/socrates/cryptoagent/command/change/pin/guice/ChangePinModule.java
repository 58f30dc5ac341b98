package pl.pelritec.socrates.cryptoagent.command.change.pin.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.change.pin.ChangePinHandler;

/**
 * Adds ChangePinHandler to the shared set of CommandHandler bindings.
 */
public class ChangePinModule extends AbstractModule {

	@Override
	protected void configure() {
		// Every module that calls newSetBinder for CommandHandler adds to the same Set, so
		// handlers from all modules are injected together.
		Multibinder<CommandHandler> uriBinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
		uriBinder.addBinding().to(ChangePinHandler.class);
	}
	
}
