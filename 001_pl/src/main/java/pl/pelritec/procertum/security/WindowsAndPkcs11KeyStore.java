/*
 * Exposes WindowsAndPkcs11KeyStoreSpi as a KeyStore with no provider or type name. Each public
 * constructor passes its flags and provider names unchanged to a new SPI, and load must run before
 * use.
 */
package pl.pelritec.procertum.security;

import java.security.KeyStore;
import java.security.Provider;

public class WindowsAndPkcs11KeyStore extends KeyStore
{

	protected WindowsAndPkcs11KeyStore(WindowsAndPkcs11KeyStoreSpi keyStoreSpi, Provider provider, String type)	{
		super(keyStoreSpi, provider, type);
	}
	
	public WindowsAndPkcs11KeyStore(String ... providers)	{
		super(new WindowsAndPkcs11KeyStoreSpi(providers), null, null);
	}
	
	public WindowsAndPkcs11KeyStore(boolean autoProvider, boolean enableSunProvider, String ... providers)	{
		super(new WindowsAndPkcs11KeyStoreSpi(autoProvider, enableSunProvider, providers), null, null);
	}
	
}
