/*
 * Supplies a new SMimeServiceImpl as the UniSMime implementation on each call.
 */
package pl.pelritec.procertum.smime;

public class UniSMimeFactory {
	
	public static UniSMime getInstance(){
		return new SMimeServiceImpl();
	}

}
