/*
 * Reads the current time from a hardware module's real-time clock and returns null instead of
 * throwing when the reply has no time or any error occurs. getTime delegates to getRTCTime, which
 * sends one command per call and closes the connection in finally whenever one was opened.
 */
package pl.pelritec.procertum.util.ncipher;

import com.ncipher.nfast.connect.HaveOutstandingRequests;
import com.ncipher.nfast.connect.NFConnection;
import com.ncipher.nfast.marshall.M_Cmd_Args_GetRTC;
import com.ncipher.nfast.marshall.M_Cmd_Reply_GetRTC;
import com.ncipher.nfast.marshall.M_Command;
import com.ncipher.nfast.marshall.M_ModuleID;
import com.ncipher.nfast.marshall.M_RTCTime;
import com.ncipher.nfast.marshall.M_Reply;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NCipherUtils 
{

	private static final Logger logger = LoggerFactory.getLogger(NCipherUtils.class);
	
	/**
	 * Metoda pobiera czas z HSM.
	 * <p>
	 * <b>UWAGA!!</b> Jesli metoda zwraca 
     * <b>null</b> oznacza to, ze nie istnieje lub jest 
     * niezainicjowany RTC.
	 */
	public static Date getTime()
	{
		return getRTCTime();
	}
	
	/**
	 * Metoda pobierajaca czas z zegara RTC modulu HSM.
	 * 
	 * @return Obiekt Date, albo <i>null</i> gdy wystapil jakis blad, lub gdy zegar RTC jest niezainicjalizowany
	 */
	public static Date getRTCTime() 
	{
		logger.info("Pobieranie czasu z RTC");

		M_Cmd_Args_GetRTC rtc = new M_Cmd_Args_GetRTC();
		rtc.module = new M_ModuleID(1L);
		rtc.flags = 0L;

		NFConnection connection = null;
		try 
		{
			// Opening the connection inside try means a connect failure is caught below and yields
			// null.
			connection = new NFConnection(2);
			M_Command nm_cmd1 = new M_Command(92L, 0L, rtc);
			M_Reply nm_rep1 = connection.transact(nm_cmd1);
			M_Cmd_Reply_GetRTC resp = (M_Cmd_Reply_GetRTC) nm_rep1.reply;

			// A missing reply body or time field means an absent or uninitialised clock, so null
			// is returned.
			if(resp == null)
			{
				logger.error("B\u0142\u0105d podczas pobierania czasu z RTC. Brak lub niezainicjowany RTC");
				return null;
			}
			
			M_RTCTime nm_time = resp.time;

			if (nm_time == null)
			{
				logger.error("B\u0142\u0105d podczas pobierania czasu z RTC. Brak lub niezainicjowany RTC");
				return null;
			}
			
			// Both fields are multiplied by 1000 and summed; e.g. high 0, low 5 gives 5000 ms
			// after the epoch.
			long timeInMilis = nm_time.currenttimehigh.value * 1000L + nm_time.currenttimelow.value * 1000L;  
			Date curTime = new Date(timeInMilis);
			
			if (logger.isDebugEnabled()) 
			{
				logger.debug("Czas pobrany z RTC: " + curTime.toString());
			}
			
			return curTime;
		} 
		catch (Throwable e) 
		{
			logger.error("B\u0142\u0105d podczas pobierania czasu z RTC", e);
		} 
		finally 
		{
			if (connection != null) 
			{
				try 
				{
					// A HaveOutstandingRequests failure on close is only logged, so an already
					// computed result is still returned.
					connection.close(true);
				} 
				catch (HaveOutstandingRequests e) 
				{
					logger.error("B\u0142\u0105d podczas zamykania po\u0142\u0105czenia z HSM", e);
				}
			}
		}
		
		return null;
	}

}
