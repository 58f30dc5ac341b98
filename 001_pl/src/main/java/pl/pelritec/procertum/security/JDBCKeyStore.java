/*
 * Exposes DatabaseKeyStoreSpi as a KeyStore with no provider or type name; the Properties
 * constructor hands its argument to the SPI, and load must run before use.
 */
package pl.pelritec.procertum.security;

import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.util.Properties;

public class JDBCKeyStore extends KeyStore
{
	protected JDBCKeyStore(KeyStoreSpi keyStoreSpi, Provider provider, String type)	{
		super(keyStoreSpi, provider, type);
	}
	
	public JDBCKeyStore()	{
		super(new DatabaseKeyStoreSpi(), null, null);
	}

	public JDBCKeyStore(Properties properties)	{
		super(new DatabaseKeyStoreSpi(properties), null, null);
	}
}
