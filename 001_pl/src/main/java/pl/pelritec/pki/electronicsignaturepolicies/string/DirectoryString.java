/*
 * Wraps one ASN.1 character string of any of five IAIK string types as a choice: each constructor
 * fills exactly one field and leaves the other four null. The stored value comes back as a plain
 * Object through getDirectoryString, or as text through toString, and both check the fields in the
 * same fixed order.
 */
package pl.pelritec.pki.electronicsignaturepolicies.string;

import iaik.asn1.BMPString;
import iaik.asn1.PrintableString;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;

public class DirectoryString
{

  /** TeletexString */
  private T61String m_teletexString = null;
  /** PrintableString */
  private PrintableString m_printableString = null;
  /** UniversalString */
  private UNIString m_universalString = null;
  /** UTF8String */
  private UTF8String m_utf8String = null;
  /** BMPString */
  private BMPString m_bmpString = null;

  public DirectoryString(T61String teletexString)
  {
    m_teletexString = teletexString;
  }

  public DirectoryString(PrintableString printableString)
  {
    m_printableString = printableString;
  }

  public DirectoryString(UNIString universalString)
  {
    m_universalString = universalString;
  }

  public DirectoryString(UTF8String utf8String)
  {
    m_utf8String = utf8String;
  }

  public DirectoryString(BMPString bmpString)
  {
    m_bmpString = bmpString;
  }

  /**
   * Returns the first non-null field in the order teletex, printable, universal, UTF-8, BMP.
   * Because a constructor sets only one field, that is the wrapped value. A null constructor
   * argument makes this return null, and callers must test the type with instanceof.
   */
  public Object getDirectoryString()
  {
    
    if (m_teletexString != null)
      return m_teletexString;
    else if (m_printableString != null)
      return m_printableString;
    else if (m_universalString != null)
      return m_universalString;
    else if (m_utf8String != null)
      return m_utf8String;
    else if (m_bmpString != null)
      return m_bmpString;
    else
      return null;
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    sb.append("\nDirectoryString: ");
    if (m_teletexString != null)
      sb.append(m_teletexString.toString());
    else if (m_printableString != null)
      sb.append(m_printableString.toString());
    else if (m_universalString != null)
      sb.append(m_universalString.toString());
    else if (m_utf8String != null)
      sb.append(m_utf8String.toString());
    else if (m_bmpString != null)
      sb.append(m_bmpString.toString());

    return sb.toString();
  }

}
