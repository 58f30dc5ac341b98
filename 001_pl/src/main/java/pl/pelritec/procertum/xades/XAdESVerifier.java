package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.XAdESSignature;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

import pl.pelritec.procertum.VerifyProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.SignatureAttributeSupportException;
import pl.pelritec.procertum.util.tasks.Status;
import pl.pelritec.procertum.util.tasks.exceptions.TaskStatusRequirementException;
import pl.pelritec.procertum.util.tasks.sigver.SigVerCheckList;
import pl.pelritec.procertum.util.tasks.sigver.SigVerTask;

/**
 * Klasa umożliwiająca weryfikację podpisów XAdES.
 */
class XAdESVerifier extends XAdESSignatureVerifier {

	/** Logger */
	protected static final Logger logger = LoggerFactory.getLogger(XAdESVerifier.class);

	/**
	 * Weryfikuj wybrany podpis.
	 *
	 * @param policy polityka podpisu.
	 * @param operatorVeto flaga przekazywana do sprawdzenia zgodności z polityką i weryfikacji
	 *        ścieżki certyfikacji.
	 * @param nestedSignature czy sygnatura jest zagnieżdżona (nieużywane)
	 * @throws PKIException
	 *             przy próbie odebrania podpisu niezgodnego ze specyfikacją XAdES.
	 * @throws IOException 
	 */
	private void verifySignature(XMLSignaturePolicy policy, boolean operatorVeto, boolean nestedSignature) throws IOException, PKIException{
		logger.info("Weryfikacja sygnatury id: " + signature.getId());

		// Sprawdź czy podpis spełnia założenia przekazanej polityki
		logger.info("Sprawdzenie zgodności sygnatury id: " + signature.getId() + " z polityką podpisu");	
		// The policy check runs before the attribute-support check. If either throws, the policy
		// and structure task is never marked succeeded.
		policyChecker.checkSignatureProperties(signature, policy, operatorVeto);

		checkAttributeSupport(signature);

		// policy and structure verification
		SigVerCheckList checkList = getCheckList();
		checkList.putTask(SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION, Status.SUCCEEDED);
		
		// The current-status task is marked succeeded only when this call returns without an
		// exception.
		verifySignature(policy, operatorVeto, null);

		checkList.putTask(SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION, Status.SUCCEEDED);

		logger.debug("Weryfikacja sygnatury id: " + signature.getId() + " zakończona");

	}
	
	@Override
	protected void verifySignatureElement(Element sigElem, boolean nestedSignature, XMLSignaturePolicy policy, boolean operatorVeto)
		throws IOException, UniXAdESVerifyException, PKIException {
		PKIException verifyValueException = null;
		try {
			// Errors from the base verification are held rather than thrown, so the integrity
			// task's status decides what happens next.
			super.verifySignatureElement(sigElem, nestedSignature, policy, operatorVeto);
		} catch (PKIException e) {
			verifyValueException = e;
		} catch (Exception e) {
			verifyValueException = new PKIException(e);
		}
		
		try {
			// If integrity verification succeeded, a held exception is discarded and verification
			// continues. If it did not, the held exception is thrown. If there is none, a
			// RuntimeException signals the inconsistent state.
			getCheckList().require(Status.SUCCEEDED, SigVerTask.INTEGRITY_VERIFICATION);
		} catch (TaskStatusRequirementException e) {
			if (verifyValueException != null) {
				throw verifyValueException;
			} else {
				throw new RuntimeException("One of required tasks did not succeed without throwing an exception", e);
			}
		}
		// These tasks are put into the check list before verifySignature sets their status.
		getCheckList().putTasks(SigVerTask.SIGNATURE_POLICY_AND_STRUCTURE_VERIFICATION,
				SigVerTask.SIGNER_CERT_PATH_BUILDING,
				SigVerTask.SIGNER_CERT_PATH_CURRENT_STATUS_VERIFICATION
			);
		
		this.verifySignature(policy, operatorVeto, nestedSignature);
		
	}

	/**
	 * Sprawdź czy XADES oraz iaik wspiera atrybuty ustawione w podpisie. 
	 * 
	 * @param signature the xades sig
	 * @throws SignatureAttributeSupportException the signature attribute support exception
	 */
	private static void checkAttributeSupport(XAdESSignature signature)
            throws SignatureAttributeSupportException {

		UniXAdESUtils.checkAttrSupport(signature, new XAdESSignaturePropertiesSupport(),  
				new XAdESDataObjectPropertiesSupport()); 
    }	

	/**
	 * <code>XAdESVerifier</code> konstruktor.
	 *
	 * @param in - <code>InputStream</code> z podpisem.
	 * @param verifyProperties parametry weryfikacji.
	 * @throws PKIException
	 *             jeśli dane wejściowe nie reprezentują prawidłowego podpisu
	 *             XAdES.
	 * @throws IOException 
	 */
	public XAdESVerifier(InputStream in, VerifyProperties verifyProperties) throws IOException, PKIException {
		super(in, verifyProperties);	
		// Assigned after the base constructor runs, so this verifier always reports XAdES as its
		// validation data format.
		validationDataFormat = ValidationDataFormat.XADES;
	}
}
