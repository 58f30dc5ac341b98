/*
 * Registers with the JNLP single-instance service so that a second launch is delivered here
 * instead; newActivation only logs it and ignores the arguments, and nothing arrives until
 * initSingleInstanceService has run.
 */
package pl.pelritec.socrates.cryptoagent.a;

import javax.jnlp.ServiceManager;
import javax.jnlp.SingleInstanceListener;
import javax.jnlp.SingleInstanceService;
import javax.jnlp.UnavailableServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleInstanceHandler implements SingleInstanceListener {

	private final Logger log = LoggerFactory.getLogger(SingleInstanceHandler.class);

	public void initSingleInstanceService() {
		SingleInstanceService singleInstanceService;
		try {
			singleInstanceService = (SingleInstanceService) ServiceManager.lookup("javax.jnlp.SingleInstanceService");
		} catch (UnavailableServiceException e) {
			// Outside a JNLP runtime the lookup fails; the cause is kept and rethrown unchecked.
			throw new IllegalStateException(e);
		}
		singleInstanceService.addSingleInstanceListener(this);
	}

	@Override
	public void newActivation(String[] args) {
		log.info("Aplikacja jest już uruchomiona");
	}
}
