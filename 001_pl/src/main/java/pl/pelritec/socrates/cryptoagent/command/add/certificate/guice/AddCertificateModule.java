/*
 * Registers AddCertificateHandler as one more member of the Guice multibound set of
 * CommandHandler, so any code that injects that set sees the addCertificate handler alongside the
 * others.
 */
package pl.pelritec.socrates.cryptoagent.command.add.certificate.guice;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;

import pl.pelritec.socrates.cryptoagent.command.add.certificate.AddCertificateHandler;
import pl.pelritec.socrates.cryptoagent.command.base.handler.CommandHandler;

public class AddCertificateModule extends AbstractModule {

	@Override
	public void configure() {
		Multibinder<CommandHandler> uriBinder = Multibinder.newSetBinder(binder(), CommandHandler.class);
		uriBinder.addBinding().to(AddCertificateHandler.class);
	}

}
