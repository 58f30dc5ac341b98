/*
 * Parses a JSON text into a command object. When the top-level "signature" field holds anything
 * but the string "false", it keeps that signature and replaces the object with its nested
 * "command" object, so getName and getObject then read the inner command. Without a signature
 * field the whole parsed object is the command, and isSigned returns false.
 */
package pl.pelritec.socrates.cryptoagent.command.a.a;

import java.io.StringReader;
import java.util.Objects;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * Klasa reprezentująca zapytanie (polecenie) z/do/z biblioteki JavaScript.
 *
 */
public class JsonCommandObject {

    private JsonObject object;
    private String signature;

    public JsonCommandObject(String object) {
        // A null text fails here with NullPointerException, and a blank text such as "  " fails on
        // the next check with IllegalArgumentException before any parsing.
        Objects.requireNonNull(object);
        if (object.trim().length() == 0) {
            throw new IllegalArgumentException("Oczekiwano tekstowej reprezentacji struktury JSON");
        }
        this.object = Json.createReader(new StringReader(object)).readObject();
        // Żądanie podpisane: właściwe polecenie znajduje się w polu "command"
        if (!"false".equals(this.object.getString("signature","false")))
        {
        	this.signature = this.object.getString("signature");
            // Order matters: the signature is read from the outer envelope before object is
            // replaced by the inner command, because after that the outer fields can no longer be
            // reached.
            this.object = this.object.getJsonObject("command");
        }

    }

    /**
     * @return Zwraca nazwę komendy.
     */
    public String getName() {
        return object.getString("name");
    }    
    /**
     * @return Zwraca podpis żądania.
     */
    public String getSignature() {
        return signature;
    }
    
    /**
     * @return Sprawdza czy żądanie zawiera kopertę podpisu
     */
    public boolean isSigned() {
        // True exactly when the constructor took the signed branch, because signature is assigned
        // only there.
        return ((null == signature) ?
        		false
        		:
        		true);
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
