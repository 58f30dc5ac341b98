package pl.pelritec.procertum.crl;

import iaik.x509.X509CRL;

import java.security.cert.CRL;
import java.security.cert.X509CRLSelector;
import java.util.Date;

class NextUpdateCRLSelector extends X509CRLSelector {

	  private Date nextUpdateLimit = null;
	  
	public void setNextUpdateLimit(Date limitDate) {
		nextUpdateLimit = limitDate;
	}
	  
	 // Accepts CRLs whose next update falls before the limit (or any CRL when no limit is set)
	 private boolean matchesNextUpdate(CRL checkedObj){
		 // Assumes IAIK CRL objects; other CRL implementations fail this cast.
		 X509CRL crl = (X509CRL)checkedObj;
		 if (null == nextUpdateLimit) {
			return true;
		}
		
		 Date nextUpdate = crl.getNextUpdate();
		 // A CRL with no next update would throw here once a limit is set.
		 if (nextUpdate.before(nextUpdateLimit)) {
			 return true;
		 }
		 
		 return false;
	 }
	 
	@Override
	public boolean match(CRL checkedObj) {
		boolean superMatch = super.match(checkedObj);
		
		// The base selector criteria must match first; the next-update limit only narrows the
		// result.
		return superMatch && matchesNextUpdate(checkedObj);
	}
	
}
