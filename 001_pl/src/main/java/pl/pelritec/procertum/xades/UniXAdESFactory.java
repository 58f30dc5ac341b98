/*
 * Hands out UniXAdES instances, building a new UniXAdESImpl on every getInstance call.
 */
package pl.pelritec.procertum.xades;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniXAdESFactory {

	private static final Logger logger = LoggerFactory.getLogger(UniXAdESFactory.class);

	public static UniXAdES getInstance() {
		return new UniXAdESImpl();
	}

}
