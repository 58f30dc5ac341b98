/*
 * Turns the inherited list of registered exceptions into one message, with one fault string per
 * exception joined by newlines. A console demo fills a register and embeds that message in the
 * text of a thrown exception.
 */
package pl.pelritec.procertum.exception;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.pelritec.commons.lang.exception.FaultUtils;
import pl.pelritec.procertum.util.StringUtils;

public class CumulativeExceptionRegister<E extends Exception> extends AbstractExceptionRegister<E> {

    /**
     * Metoda zwraca komunikat błędu powstały na podstawie listy zarejestrowanow wyjątkow. 
     */
	@Override
	public String getMessage() {

		String s = null;	
		// An empty register yields null, not an empty string, so a caller that concatenates the
		// result gets the text "null".
		if (this.exceptions.isEmpty())
			return s;
		List<String> temp = new ArrayList<String>(this.exceptions.size());
		for (Exception e : this.exceptions) {
			// Lines follow registration order, so four registered exceptions give four lines with
			// three newline separators.
			temp.add(FaultUtils.getFaultString(e));
		}
		s = StringUtils.join(temp, "\n");
		
		return s;
	}
	
    public static void main(String[] args) {

    	ExceptionRegister<Exception> er = new CumulativeExceptionRegister<Exception>();
    	
        try {
        	System.out.println("\n===============\n"+er.getClass()+"\n-------------");
        	er.register(new IOException("server timed out: http://crl.example"));
        	er.register(new Exception("Niewłaściwy wystawca CRL (issuer: XXX; thisUpdate: ...)"));
        	er.register(new Exception("Nieodpowiednia data ważności CRL"));
        	er.register(new Exception("Nieodpowiedni status certyfikatu wystawcy CRL", new Exception("certyfikat uniewa\u017cniony na listach CRL")));
            // The register's text becomes part of this message, but no cause is set, so the catch
            // block prints null for the cause.
            throw new Exception("Status certyfikatu na listach CRL jest nieokre\u015blony (UDETERMINED). Przyczyna: "+er.getMessage());
        } catch (Exception e) {
        	System.out.println(e.getMessage());
        	System.out.println(e.getCause());
        }

	}

}
