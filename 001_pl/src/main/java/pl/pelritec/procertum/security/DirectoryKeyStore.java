/*
 * Exposes DirectoryKeyStoreSpi as a KeyStore with no provider or type name; as with any KeyStore,
 * load must run before use.
 */
package pl.pelritec.procertum.security;

import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;

public class DirectoryKeyStore extends KeyStore
{
	protected DirectoryKeyStore(KeyStoreSpi keyStoreSpi, Provider provider, String type)	{
		super(keyStoreSpi, provider, type);
	}
	
	public DirectoryKeyStore()	{
		super(new DirectoryKeyStoreSpi(), null, null);
	}

}
