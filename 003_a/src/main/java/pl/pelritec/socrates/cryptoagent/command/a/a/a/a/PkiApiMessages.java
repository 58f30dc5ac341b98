/*
 * Loads the classpath resource pki-api-messages.properties once, in the constructor, and answers
 * key lookups from it; the javax.inject @Singleton lets an injector share that one loaded
 * instance.
 */
package pl.pelritec.socrates.cryptoagent.command.a.a.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.inject.Singleton;

@Singleton
public class PkiApiMessages
{

	private static final String PROPERTIES_FILE = "pki-api-messages.properties";
	
	private Properties properties = new Properties();

	public PkiApiMessages() throws IOException
	{
		loadProperties();
	}

	public String getMessageKey(String key)
	{
		// Returns null for a key that is not in the file.
		return properties.getProperty(key);
	}

	private void loadProperties() throws IOException
	{
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(PROPERTIES_FILE))
		{
			properties.load(in);
		}
	}
}
