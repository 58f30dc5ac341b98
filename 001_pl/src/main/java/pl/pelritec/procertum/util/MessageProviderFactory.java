/*
 * Creates a DefaultMessageProvider on the first call and returns that same instance on later
 * calls.
 */
package pl.pelritec.procertum.util;

public class MessageProviderFactory {
	private static MessageProvider instance;
    public static MessageProvider getInstance(){
    	if(null==instance){
        	instance = new DefaultMessageProvider();
    	}
    	return instance;
    }

}
