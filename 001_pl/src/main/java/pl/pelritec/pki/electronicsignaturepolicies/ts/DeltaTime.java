/*
 * Holds a time span as four BigInteger parts and converts it to and from an ASN.1 SEQUENCE of four
 * INTEGERs, seconds first and days last. The four-argument constructor and the add methods carry
 * values, folding every whole 60 seconds into minutes, 60 minutes into hours and 24 hours into
 * days; decode stores the parts as received. compare orders spans part by part from days down.
 * calculateDeltaTime builds a span from the gap between two dates or calendars.
 */
package pl.pelritec.pki.electronicsignaturepolicies.ts;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class DeltaTime extends ParentStructure
{
  /** delta seconds */
  private BigInteger m_deltaSeconds;
  /** delta minutes */
  private BigInteger m_deltaMinutes;
  /** delta hours */
  private BigInteger m_deltaHours;
  /** delta days */
  private BigInteger m_deltaDays;

  /**
   * Arguments come days first, the reverse of the encoding order. The carry runs after all four
   * fields are set because it reads and updates each of them; for example (0, 0, 0, 3700) becomes
   * 0 days, 1 hour, 1 minute, 40 seconds.
   */
  public DeltaTime(BigInteger deltaDays, BigInteger deltaHours, BigInteger deltaMinutes, BigInteger deltaSeconds)
  {
    m_deltaSeconds = deltaSeconds;
    m_deltaMinutes = deltaMinutes;
    m_deltaHours = deltaHours;
    m_deltaDays = deltaDays;

    //make sure that delta is in proper range
    makeDelta();
  }

  public DeltaTime(ASN1Object object) throws CodingException
  {
    decode(object);
  }

  public BigInteger getDeltaSeconds()
  {
    return m_deltaSeconds;
  }

  public BigInteger getDeltaMinutes()
  {
    return m_deltaMinutes;
  }

  public BigInteger getDeltaHours()
  {
    return m_deltaHours;
  }

  public BigInteger getDeltaDays()
  {
    return m_deltaDays;
  }

  /**
   * Reads components 0 to 3 as seconds, minutes, hours and days, matching toASN1Object, and stores
   * them without carrying. A component that is not an INTEGER fails with a ClassCastException.
   */
  public void decode(ASN1Object seq) throws CodingException
  {
    m_deltaSeconds = (BigInteger) ((INTEGER) seq.getComponentAt(0)).getValue();
    m_deltaMinutes = (BigInteger) ((INTEGER) seq.getComponentAt(1)).getValue();
    m_deltaHours = (BigInteger) ((INTEGER) seq.getComponentAt(2)).getValue();
    m_deltaDays = (BigInteger) ((INTEGER) seq.getComponentAt(3)).getValue();
  }

  public ASN1Object toASN1Object() throws CodingException
  {
    SEQUENCE seq = new SEQUENCE();

    seq.addComponent(new INTEGER(m_deltaSeconds));
    seq.addComponent(new INTEGER(m_deltaMinutes));
    seq.addComponent(new INTEGER(m_deltaHours));
    seq.addComponent(new INTEGER(m_deltaDays));

    return seq;
  }

  /**
   * Compares days, then hours, minutes and seconds, returning 1, -1 or 0 at the first part that
   * differs. This matches the total length only when both spans hold hours below 24 and minutes
   * and seconds below 60, as the carry steps produce.
   */
  public int compare(DeltaTime time)
  {
    if (m_deltaDays.intValue() > time.getDeltaDays().intValue())
    {
      return 1;
    }
    else if (m_deltaDays.intValue() < time.getDeltaDays().intValue())
    {
      return -1;
    }
    else if (m_deltaHours.intValue() > time.getDeltaHours().intValue())
    {
      return 1;
    }
    else if (m_deltaHours.intValue() < time.getDeltaHours().intValue())
    {
      return -1;
    }
    else if (m_deltaMinutes.intValue() > time.getDeltaMinutes().intValue())
    {
      return 1;
    }
    else if (m_deltaMinutes.intValue() < time.getDeltaMinutes().intValue())
    {
      return -1;
    }
    else if (m_deltaSeconds.intValue() > time.getDeltaSeconds().intValue())
    {
      return 1;
    }
    else if (m_deltaSeconds.intValue() < time.getDeltaSeconds().intValue())
    {
      return -1;
    }
    else
    {
      return 0;
    }
  }

  /**
   * Static form of the same ordering, with time1 in the role of this.
   */
  public static int compare(DeltaTime time1, DeltaTime time2)
  {
    if (time1.getDeltaDays().intValue() > time2.getDeltaDays().intValue())
    {
      return 1;
    }
    else if (time1.getDeltaDays().intValue() < time2.getDeltaDays().intValue())
    {
      return -1;
    }
    else if (time1.getDeltaHours().intValue() > time2.getDeltaHours().intValue())
    {
      return 1;
    }
    else if (time1.getDeltaHours().intValue() < time2.getDeltaHours().intValue())
    {
      return -1;
    }
    else if (time1.getDeltaMinutes().intValue() > time2.getDeltaMinutes().intValue())
    {
      return 1;
    }
    else if (time1.getDeltaMinutes().intValue() < time2.getDeltaMinutes().intValue())
    {
      return -1;
    }
    else if (time1.getDeltaSeconds().intValue() > time2.getDeltaSeconds().intValue())
    {
      return 1;
    }
    else if (time1.getDeltaSeconds().intValue() < time2.getDeltaSeconds().intValue())
    {
      return -1;
    }
    else
    {
      return 0;
    }
  }

  /**
   * Adds the other span part by part into this object and then carries, so this instance changes
   * and the argument does not; 50 seconds plus 30 seconds becomes 1 extra minute and 20 seconds.
   */
  public void add(DeltaTime time)
  {
    m_deltaDays = m_deltaDays.add(time.getDeltaDays());
    m_deltaHours = m_deltaHours.add(time.getDeltaHours());
    m_deltaMinutes = m_deltaMinutes.add(time.getDeltaMinutes());
    m_deltaSeconds = m_deltaSeconds.add(time.getDeltaSeconds());

    makeDelta();
  }

  /**
   * Leaves both inputs unchanged: the int sums go to makeDelta, which returns a new carried span.
   */
  public static DeltaTime add(DeltaTime time1, DeltaTime time2)
  {
    int days = time1.getDeltaDays().intValue() + time2.getDeltaDays().intValue();
    int hours = time1.getDeltaHours().intValue() + time2.getDeltaHours().intValue();
    int minutes = time1.getDeltaMinutes().intValue() + time2.getDeltaMinutes().intValue();
    int seconds = time1.getDeltaSeconds().intValue() + time2.getDeltaSeconds().intValue();

    return makeDelta(days, hours, minutes, seconds);
  }

  /**
   * Builds a new carried span, adding each source part only after the overflow from the smaller
   * unit, so carries chain. For 0 days, 23 hours, 59 minutes and 61 seconds: 61 seconds gives 1
   * minute and 1 second, then 60 minutes gives 1 hour, then 24 hours gives 1 day, for a result of
   * 1 day, 0 hours, 0 minutes, 1 second.
   */
  public static DeltaTime makeDelta(DeltaTime time)
  {
    int days = 0;
    int hours = 0;
    int minutes = 0;
    int seconds = 0;

    //conversion seconds -> minutes
    seconds = time.getDeltaSeconds().intValue();
    
    if (seconds > 59)
    {
      for (; seconds > 59; )
      {
        minutes = minutes + 1;
        seconds = seconds - 60;
      }
    }
    minutes = minutes + time.getDeltaMinutes().intValue();

    //conversion minutes -> hours
    if (minutes > 59)
    {
      for (; minutes > 59; )
      {
        hours = hours + 1;
        minutes = minutes - 60;
      }
    }
    hours = hours + time.getDeltaHours().intValue();

    //conversion hours -> days
    if (hours > 23)
    {
      for (; hours > 23; )
      {
        days = days + 1;
        hours = hours - 24;
      }
    }

    days = days + time.getDeltaDays().intValue();
    return new DeltaTime(BigInteger.valueOf(days), BigInteger.valueOf(hours), BigInteger.valueOf(minutes), BigInteger.valueOf(seconds));
  }

  /**
   * Runs the same carry chain on plain ints; for (0, 0, 0, 125) the loop moves 120 seconds into 2
   * minutes and leaves 5 seconds. Only values above a limit move, so negative parts pass through
   * unchanged.
   */
  public static DeltaTime makeDelta(int days, int hours, int minutes, int seconds)
  {
    //conversion seconds -> minutes
    if (seconds > 59)
    {
      for (; seconds > 59; )
      {
        minutes = minutes + 1;
        seconds = seconds - 60;
      }
    }

    //conversion minutes -> hours
    if (minutes > 59)
    {
      for (; minutes > 59; )
      {
        hours = hours + 1;
        minutes = minutes - 60;
      }
    }

    //conversion hours -> days
    if (hours > 23)
    {
      for (; hours > 23; )
      {
        days = days + 1;
        hours = hours - 24;
      }
    }

    return new DeltaTime(BigInteger.valueOf(days), BigInteger.valueOf(hours), BigInteger.valueOf(minutes), BigInteger.valueOf(seconds));
  }

  /**
   * Carries in place for the constructor and add. It runs seconds, then minutes, then hours, so an
   * overflow pushed into a larger unit is carried again in the same call.
   */
  private void makeDelta()
  {
    //conversion seconds -> minutes
    if (m_deltaSeconds.intValue() > 59)
    {
      for (; m_deltaSeconds.intValue() > 59; )
      {
        m_deltaMinutes = m_deltaMinutes.add(BigInteger.valueOf(1));
        m_deltaSeconds = m_deltaSeconds.subtract(BigInteger.valueOf(60));
      }
    }

    //conversion minutes -> hours
    if (m_deltaMinutes.intValue() > 59)
    {
      for (; m_deltaMinutes.intValue() > 59; )
      {
        m_deltaHours = m_deltaHours.add(BigInteger.valueOf(1));
        m_deltaMinutes = m_deltaMinutes.subtract(BigInteger.valueOf(60));
      }
    }

    //conversion hours -> days
    if (m_deltaHours.intValue() > 23)
    {
      for (; m_deltaHours.intValue() > 23; )
      {
        m_deltaDays = m_deltaDays.add(BigInteger.valueOf(1));
        m_deltaHours = m_deltaHours.subtract(BigInteger.valueOf(24));
      }
    }
  }

  /**
   * Returns null when the second calendar is earlier than the first; otherwise it works on the
   * calendars' Date values, so equal instants give a zero span.
   */
  public static DeltaTime calculateDeltaTime(Calendar calendar, Calendar d_calendar)
  {
    if (d_calendar.before(calendar))
    {
      return null;
    }

    return calculateDeltaTime(calendar.getTime(), d_calendar.getTime());

  }

  public static DeltaTime calculateDeltaTime(Date date, Date d_date)
  {
    long delta_milisec;
    long sec;
    long min;
    long hour;
    long day;
    long milisec;
    long d_milisec;

    if (d_date.before(date))
    {
      return null;
    }

    d_milisec = d_date.getTime();
    milisec = date.getTime();
    delta_milisec = d_milisec - milisec;
    // Integer division drops leftover milliseconds, each larger unit comes from the total, and the
    // remainders keep the parts in range. For example, 90061000 ms gives 90061 s, 1501 min, 25 h
    // and 1 day, so the result is 1 day, 1 hour, 1 minute, 1 second.
    sec = delta_milisec / 1000;
    min = sec / 60;
    hour = min / 60;
    day = hour / 24;

    return new DeltaTime(BigInteger.valueOf(day), BigInteger.valueOf(hour % 24), BigInteger.valueOf(min % 60), BigInteger.valueOf(sec % 60));
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();

    // Lists the parts seconds first, the same order as the encoded SEQUENCE.
    sb.append("\ndelta_seconds: ");
    sb.append(m_deltaSeconds.toString());
    sb.append("\tdelta_minutes: ");
    sb.append(m_deltaMinutes.toString());
    sb.append("\tdelta_hours: ");
    sb.append(m_deltaHours.toString());
    sb.append("\tdelta_days: ");
    sb.append(m_deltaDays.toString());

    return sb.toString();
  }


}
