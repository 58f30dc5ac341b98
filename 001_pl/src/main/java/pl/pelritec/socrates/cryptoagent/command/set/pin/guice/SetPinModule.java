/*
 * Guice module that adds SetPinHandler to the multibound set of CommandHandler, so anything
 * injecting that set receives it alongside handlers contributed by other modules.
 */
package pl.pelritec.socrates.cryptoagent.command.set.pin.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.set.pin.SetPinHandler;

public class SetPinModule extends AbstractModule {

	@Override
	protected void configure() {
		Multibinder<CommandHandler> uriBinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
		uriBinder.addBinding().to(SetPinHandler.class);
	}
	
}
