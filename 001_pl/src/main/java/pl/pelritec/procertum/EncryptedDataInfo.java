/*
 * Describes an encrypted data item and lists its recipients as EncryptedDataRecipientInfo entries.
 */
package pl.pelritec.procertum;

import java.util.List;

public interface EncryptedDataInfo {

	public String getId();
	public String getFormat();	
	public String getAlgorithm();
	public boolean isInclusive();
	public List<EncryptedDataRecipientInfo> getRecipientInfos();
}
