/*
 * Callback through which the selection panel reports the references chosen after each finished
 * selection change.
 */
package pl.pelritec.procertum.dialogs;

import java.util.EventListener;
import java.util.List;

import pl.pelritec.procertum.SignedDataReference;

public interface SignedDataReferenceSelectionListener extends EventListener {
	
	public void referenceSelected(List<SignedDataReference> references);

}
