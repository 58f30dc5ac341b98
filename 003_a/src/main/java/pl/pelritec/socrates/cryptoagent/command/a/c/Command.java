package pl.pelritec.socrates.cryptoagent.command.a.c;

import javax.json.JsonObject;

import pl.pelritec.socrates.cryptoagent.command.a.a.JsonCommandObject;

/**
 * Each command has a unique name used to route requests, and process returns a JSON response.
 */
public interface Command
{
	public String getName();

	/**
	 * Metoda przetwarzająca żądanie uuruchomienia komendy programu. 
	 * 
	 * @return Wynik komendy reprezentowany formacie JSON.
	 */
	JsonObject process(JsonCommandObject requestObject);

}
