/*
 * Holds one named entry for display: a name, a short value, an extended value used for text
 * output, a type code, and optional raw bytes, object value and ASN.1 object identifier. The
 * constructors all chain to the four-argument one, which supplies the fallbacks. The bytes, object
 * value and identifier are set only through setters.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.ObjectID;

public class Property
{
	/**
	 * Type codes for getType. The constructors without a type store 0, which matches none of
	 * these.
	 */
	public static final int PropVersion1 = 1;
	public static final int ExtProp = 2;
	public static final int CriticalExtProp = 3;
	public static final int OnlyProp = 4;
	public static final int TimeStamp = 5;
	public static final int Signature = 6;
	public static final int NoValInTab = 7;

	private String propName;
	private String propValue;
	private String extendedPropValue;
	private byte[] byteValue;
	private Object value;
	private int type;

	private ObjectID oid;

	/**
	 * Tworzy obiekt klasy Property
	 * @param propName Nazwa pola.
	 * @param propValue Wartosc pola.
	 */
	public Property(String propName, String propValue)
	{
		this(propName, propValue, null);
	}

	/**
	 * Tworzy obiekt klasy Property
	 * @param propName Nazwa pola.
	 * @param propValue Wartosc pola.
	 * @param extendedPropValue Rozszerzona wartosc pola.
	 */
	public Property(String propName, String propValue, String extendedPropValue)
	{
		// Type 0 is passed when none is given.
		this(propName, propValue, extendedPropValue, 0);
	}

	public Property(String propName, String propValue, int type)
	{
		this(propName, propValue, null, type);
	}

	public Property(String propName, String propValue,
			String extendedPropValue, int type)
	{

		this.propName = propName;

		this.propValue = propValue;

		// Without an extended value the short value is reused. For example, ("CN", "abc") prints
		// as "CN=abc". The two fields are separate afterwards: setPropValue does not update the
		// extended value.
		if (extendedPropValue == null)
		{
			this.extendedPropValue = propValue;
		}
		else
		{
			this.extendedPropValue = extendedPropValue;
		}

		this.type = type;

	}

	/**
	 * Zwraca ciag znakow na podstawie wartosci pol.
	 */
	@Override
	public String toString()
	{

		// A null short value gives an empty string, whatever the extended value holds. Otherwise
		// the extended value is printed. For example, ("O", "x", "x full") gives "O=x full".
		if (propValue == null)
		{
			return "";
		}
		else
		{
			return propName + "=" + extendedPropValue.toString();
		}
	}

	public String getExtendedPropValue()
	{
		return extendedPropValue;
	}

	public void setExtendedPropValue(String extendedPropValue)
	{
		this.extendedPropValue = extendedPropValue;
	}

	public String getPropName()
	{
		return propName;
	}

	public void setPropName(String propName)
	{
		this.propName = propName;
	}

	public String getPropValue()
	{
		return propValue;
	}

	public void setPropValue(String propValue)
	{
		this.propValue = propValue;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public byte[] getByteValue()
	{
		return byteValue;
	}

	public void setByteValue(byte[] byteValue)
	{
		this.byteValue = byteValue;
	}

	public ObjectID getOid()
	{
		return oid;
	}

	public void setOid(ObjectID oid)
	{
		this.oid = oid;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}
}
