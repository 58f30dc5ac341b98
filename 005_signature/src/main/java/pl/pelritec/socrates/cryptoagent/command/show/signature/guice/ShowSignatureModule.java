package pl.pelritec.socrates.cryptoagent.command.show.signature.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;
import pl.pelritec.socrates.cryptoagent.command.show.signature.ShowSignatureHandler;

public class ShowSignatureModule extends AbstractModule {

	@Override
	protected void configure() {
		// Adds this handler to the set of handlers bound to CommandHandler, so it is registered alongside the
		// other command handlers.
		Multibinder.newSetBinder(binder(), CommandHandler.class).addBinding().to(ShowSignatureHandler.class);
	}

}
