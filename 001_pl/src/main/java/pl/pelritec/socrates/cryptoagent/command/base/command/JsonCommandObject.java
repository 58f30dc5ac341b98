/*
 * Parses a JSON command string and, when it carries a signature, unwraps the signed envelope so
 * getObject and getName see the inner command. Example: {"signature":"abc","command":{"name":"x"}}
 * gives getName "x", getSignature "abc" and isSigned true. A signature of "false", or none at all,
 * leaves the parsed object as it is and the signature null.
 */
package pl.pelritec.socrates.cryptoagent.command.base.command;

import java.io.StringReader;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class JsonCommandObject {

	private JsonObject object;

	private String signature;

	public JsonCommandObject(String jsonCommand) {
		Objects.requireNonNull(jsonCommand);

		if (jsonCommand.trim().length() == 0){
			throw new IllegalArgumentException("Oczekiwano tekstowej reprezentacji struktury JSON");
		}

		JsonReader reader = Json.createReader(new StringReader(jsonCommand));
		object = reader.readObject();
		if (!"false".equals(object.getString("signature", "false"))) {
			this.signature = object.getString("signature");
			object = object.getJsonObject("command");
		}
	}

	public String getName(){
		return object.getString("name");
	}

	public String getSignature() {
		return signature;
	}

	public boolean isSigned(){
		return this.signature != null;
	}

	public JsonObject getObject() {
		return object;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("JsonCommandObject{");
		sb.append("object=").append(object);
		sb.append('}');
		return sb.toString();
	}
}
