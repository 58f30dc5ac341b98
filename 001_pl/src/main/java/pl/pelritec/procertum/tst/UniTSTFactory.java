package pl.pelritec.procertum.tst;

public class UniTSTFactory {

	/**
	 * Zwraca instancję obiektu TimeStampClient.
	 * 
	 * @return obiekt pl.pelritec.procertum.tst.TimeStampClient
	 */
	public static UniTST getInstance() {
		// Each call builds a new client, so a TSA URL or policy ID set on one instance does not
		// carry over to another.
		return new TimeStampClient();
	}

}
