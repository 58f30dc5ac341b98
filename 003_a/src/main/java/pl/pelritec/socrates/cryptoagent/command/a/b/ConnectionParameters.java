/*
 * Holds an address, a keystore name and a password exactly as given to the constructor, with no
 * validation, so any of them may be null; there are no setters.
 */
package pl.pelritec.socrates.cryptoagent.command.a.b;

public class ConnectionParameters {
	
	private String address;
	private String keyStore;
	private String password;
	
	public ConnectionParameters(String address, String keyStore, String password) {
		super();
		this.address = address;
		this.keyStore = keyStore;
		this.password = password;
	}

	/**
	 * @return Zwraca adres połączenia.
	 */
	public String getAddress() {
		return address;
	}
	
	/**
	 * @return Zwraca nazwę keystore. 
	 */	
	public String getKeyStore() {
		return keyStore;
	}
	
	/**
	 * @return Zwraca hasło. 
	 */	
	public String getPassword() {
		return password;
	}	
	
	
}
