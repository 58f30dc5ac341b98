package pl.pelritec.swing.table;

import java.util.ArrayList;
import java.util.List;

/**
 * Pojemnik dla list statusów podpisów
 */
public class SignatureVerificationReport
{
	/**
	 * The constructor and setStatuses store the caller's list itself, so addStatus writes into
	 * that list. A null list fails at the first use.
	 */
	private List<SingleVerificationStatus> statuses = new ArrayList<SingleVerificationStatus>();

	/**
	 * Konstruktor pusty bez parametrów
	 */
	public SignatureVerificationReport()
    {
	}

	/**
	 * Konstruktor wypełniający listę statusów
	 */
	public SignatureVerificationReport( List<SingleVerificationStatus> statuses )
    {
	    this.statuses = statuses;
    }
	
	/**
	 * Dodaje status sprawdzenia podpisu
	 */
	public void addStatus(SingleVerificationStatus status)
	{
		statuses.add(status);
	}
	
	/**
	 * Nadpisana metoda z klasy Object
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for(SingleVerificationStatus status : statuses)
		{
			// Each status is followed by a blank line, including the last.
			sb.append(status.toString() + "\n\n");
		}

		return sb.toString();
	}

	/**
	 * Metoda zwraca listę statusów
	 */
	public List<SingleVerificationStatus> getStatuses()
	{
		return statuses;
	}

	/**
	 * Metoda ustawia listę statusów
	 */
	public void setStatuses( List<SingleVerificationStatus> statuses )
	{
		this.statuses = statuses;
	}
	
	/**
	 * Sprawdza czy lista nie jest pusta, a następnie czy
	 * wszystkie podpisy są poprawne - wtedy zwraca true
	 */
	public boolean isAllOk()
	{
		// An empty report is never "all OK"; at least one status is needed.
		if(statuses.size() <= 0) return false;
		boolean allOk = true;
		for(SingleVerificationStatus status : statuses)
		{
			if(!status.isVerifiedSuccessfully())
			{
				allOk = false;
				break;
			}
		}
		return allOk;
	}
}
