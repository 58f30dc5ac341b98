/*
 * Returns a new UniXMLEncImpl, seen through the UniXMLEnc interface, on every call.
 */
package pl.pelritec.procertum.xmlenc;

public class UniXMLEncFactory {
	
	public static UniXMLEnc getInstance() {
		UniXMLEnc enc = new UniXMLEncImpl();
		return enc;
	}

}
