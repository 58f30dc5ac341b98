package pl.pelritec.socrates.cryptoagent.command.base.command.json;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.json.JsonArray;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * Singleton reprezentujący JsonObject - pusty, nie pozwalający na zmiany, zwraca null w przypadku niemożliwoci wyników z
 * metod.
 *
 */
public final class NullJsonObject implements JsonObject
{

	/**
	 * The only instance; equals and hashCode are not overridden, so it equals only itself and no
	 * other empty JsonObject.
	 */
	public static final NullJsonObject INSTANCE = new NullJsonObject();

	private NullJsonObject()
	{
	}

	@Override
	public JsonArray getJsonArray(String name)
	{
		// Typed getters return null for every key, as an ordinary JsonObject does for a missing
		// key.
		return null;
	}

	@Override
	public JsonObject getJsonObject(String name)
	{
		return null;
	}

	@Override
	public JsonNumber getJsonNumber(String name)
	{
		return null;
	}

	@Override
	public JsonString getJsonString(String name)
	{
		return null;
	}

	@Override
	public String getString(String name)
	{
		return null;
	}

	@Override
	public String getString(String name, String defaultValue)
	{
		// Only the default-taking getters give callers a usable value; the plain ones return null,
		// 0 or false for every key.
		return defaultValue;
	}

	@Override
	public int getInt(String name)
	{
		// An ordinary JsonObject throws NullPointerException for a missing key here; this returns
		// 0, so absent and real 0 look alike.
		return 0;
	}

	@Override
	public int getInt(String name, int defaultValue)
	{
		return defaultValue;
	}

	@Override
	public boolean getBoolean(String name)
	{
		return false;
	}

	@Override
	public boolean getBoolean(String name, boolean defaultValue)
	{
		return defaultValue;
	}

	@Override
	public boolean isNull(String name)
	{
		// false, since no key exists to hold a JSON null.
		return false;
	}

	@Override
	public ValueType getValueType()
	{
		// Returns OBJECT, like any other JSON object.
		return ValueType.OBJECT;
	}

	@Override
	public int size()
	{
		return 0;
	}

	@Override
	public boolean isEmpty()
	{
		// Returns true, consistent with size being 0.
		return true;
	}

	@Override
	public boolean containsKey(Object key)
	{
		return false;
	}

	@Override
	public boolean containsValue(Object value)
	{
		return false;
	}

	@Override
	public JsonValue get(Object key)
	{
		return null;
	}

	@Override
	public JsonValue put(String key, JsonValue value)
	{
		// Mutators throw so the shared instance stays empty for every user.
		throw new UnsupportedOperationException();
	}

	@Override
	public JsonValue remove(Object key)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public void putAll(Map<? extends String, ? extends JsonValue> m)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * A no-op rather than a throw, unlike the other mutators; clearing an empty object leaves it
	 * unchanged.
	 */
	@Override
	public void clear()
	{
	}

	/**
	 * Keys, values and entries are returned as empty, unmodifiable collections, so this object can
	 * be walked or copied like an ordinary empty map.
	 */
	@Override
	public Set<String> keySet()
	{
		return Collections.emptySet();
	}

	@Override
	public Collection<JsonValue> values()
	{
		return Collections.emptyList();
	}

	@Override
	public Set<Entry<String, JsonValue>> entrySet()
	{
		return Collections.emptySet();
	}
}
