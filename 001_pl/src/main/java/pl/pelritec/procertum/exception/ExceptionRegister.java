package pl.pelritec.procertum.exception;

/**
 * Collects exceptions so they can be reported together as one message instead of failing on the
 * first one.
 */
public interface ExceptionRegister<E extends Exception> {
    /**
     * Rejestruje wyjątek 
     * @param e wyjątek do zarejestrowania
     */
    public void register(E e);
	
	/**
	 * Metoda zwraca treść komunikatu zawierającą listę zarejestrowanych wyjątków. 
	 */
	public String getMessage();
	
	/**
	 * Czyści rejestr. 
	 */
	public void reset();
}
