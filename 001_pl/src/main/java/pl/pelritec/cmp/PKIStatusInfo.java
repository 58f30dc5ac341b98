/*
 * Models a CMP status report: an integer status, optional free text and an optional set of failure
 * codes. Failure codes live in a boolean array indexed by code, filled by addFailInfo or decode.
 * getFailInfo turns the set entries into an ascending list of codes, and toASN1Object writes the
 * array back out as a BIT_STRING. getFailInfoDesc and toString turn codes into readable text by
 * looking them up in resource bundles keyed by the decimal code.
 */
package pl.pelritec.cmp;

import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PKIStatusInfo implements ASN1Type {
  /**
   * Values for the status INTEGER.
   */
  public final static int ACCEPTED                 =  0;
  public final static int GRANTED_WITH_MODE      	 =  1;
  public final static int REJECTION              	 =  2;
  public final static int WAITING                	 =  3;
  public final static int REVOCATION_WARNING     	 =  4;
  public final static int REVOCATION_NOTIFICATION  =  5;
  public final static int KEY_UPDATE_WARNING       =  6;

  /**
   * Failure codes, used as bit positions in failInfoTab; they reuse the numbers of the status
   * constants, so which meaning applies depends on the method that takes the value.
   */
  public final static int BAD_ALG                  =  0;
  public final static int BAD_MESSAGE_CHECK        =  1;
  public final static int BAD_REQUEST		           =  2;
  public final static int BAD_TIME                 =  3;  
	public final static int BAD_CERTID                 =  4;
	public final static int BAD_DATA_FORMAT            =  5;
  public final static int WRONG_AUTHORITY            =  6;
	public final static int INCORRECT_DATA             =  7;
	public final static int MISSING_TIME_STAMP         =  8;
  public final static int BAD_POP                    =  9;
	public final static int CERT_REVOKED               =  10;
	public final static int CERT_CONFIRMED             =  11;
  public final static int WRONG_INTEGRITY            =  12;
	public final static int BAD_RECIPIENT_NONCE        =  13;
  public final static int TIME_NOT_AVAILABLE         =  14;
  public final static int UNACCEPTED_POLICY          =  15;
  public final static int UNACCEPTED_EXTENSION       =  16;
  public final static int ADD_INFO_NOT_AVAILABLE     =  17;
  public final static int BAD_SENDER_NONCE           =  18;
  public final static int BAD_CERT_TEMPLATE          =  19;
  public final static int SIGNER_NOT_TRUSTED         =  20;
  public final static int TRANSACTION_ID_IN_USE      =  21;
  public final static int UNSUPPORTED_VERSION        =  22;
  public final static int NOT_AUTHORIZED             =  23;
  public final static int SYSTEM_UNAVAIL             =  24;
  public final static int SYSTEM_FAILURE             =  25;
  public final static int DUPLICATE_CERT_REQ         =  26;



  private INTEGER status = null;
  private PKIFreeText statusString;
  private BIT_STRING failInfo;
  /**
   * Entry i true means failure code i is set; decode may set any of the 39 entries, addFailInfo
   * only 0 to 26.
   */
  private boolean[] failInfoTab = new boolean[39];




  /** 
   * Constructor
   */
  public PKIStatusInfo() {
  }

  /** 
   * Constructor
   */  
  public PKIStatusInfo(int status) {
    // Apart from decode, this is the only place status is set.
    this.status = new INTEGER(status);
  }
  

  /**
   * Constructor
   * decode pki status info data from ASN.1 object 
   */
  public PKIStatusInfo(ASN1Object pKIStatusInfo) throws CodingException {
     decode(pKIStatusInfo);
  }



  /** 
   * PKIFreeText statusString: 
   * set free text for response.
   */
  public void setStatusString(PKIFreeText statusString) {
    this.statusString = statusString;
  }


  public void addFailInfo(int failNo) {
    // Codes outside 0..26, the range of the named failure constants, are ignored without error;
    // adding the same code twice has no extra effect.
    if (failNo<0 || failNo>26)
       return;

    failInfoTab[failNo] = true;
  }


  public int getStatus() {
    // BigInteger.intValue keeps only the low 32 bits if the decoded status is larger.
    return ((BigInteger) status.getValue()).intValue();
  }


  public PKIFreeText getStatusString() {
    return statusString;
  }


  /**
   * Two passes: the first counts set entries so the result has exactly that size, the second fills
   * in codes in ascending order; for example, bits 1 and 9 set gives {1, 9}.
   */
  public int[] getFailInfo() {
    int failCount = 0;
    for (int i=0; i<failInfoTab.length; i++) {
      if (failInfoTab[i]==true)
         failCount++;
    }


    // Returns null rather than an empty array when no bit is set.
    if (failCount==0)
       return null;


    int[] codeTab = new int[failCount];

    int currentCode = 0;
    for (int i=0; i<failInfoTab.length; i++) {
      if (failInfoTab[i]==true) {
         codeTab[currentCode] = i;
         currentCode++;
        }
    }


    return codeTab;
  }


  public String[] getFailInfoDesc() {
    int[] codeTab = getFailInfo();
    if (codeTab==null || codeTab.length==0)
       return null;

    // A code without an entry in this bundle makes getString throw MissingResourceException, which
    // propagates here, unlike in toString.
    ResourceBundle failureInfoDesc = 
                   ResourceBundle.getBundle("pl.pelritec.cmp.FailureInfoDesc");

    String[] descTab = new String[codeTab.length];

    for (int i=0; i<codeTab.length; i++)
       descTab[i] = failureInfoDesc.getString(Integer.toString(codeTab[i]));


    return descTab;
  }



  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE sequence = new SEQUENCE();
    // Component order is status, then statusString if present, then the failure bits only if at
    // least one is set.
    sequence.addComponent(status);

   if (statusString!=null)
      sequence.addComponent(statusString.toASN1Object());

   boolean setedAnyFail = false;

   for (int i=0; i<failInfoTab.length; i++) {
      if (failInfoTab[i]) {
         setedAnyFail = true;
         break;
       }
   }

   if (setedAnyFail) {
      // Built from the whole 39-entry array, so bit position equals failure code.
      sequence.addComponent(new BIT_STRING(failInfoTab));  
   }



   return sequence;
  }


  /**
   * decode asn1 data to pki status info object. 
   */
  public void decode(ASN1Object pkiStatusInfo) throws CodingException {
    // i points at the next optional component, starting after the mandatory status at index 0.
    int i=1;
    int size = pkiStatusInfo.countComponents();
    
    status = (INTEGER)pkiStatusInfo.getComponentAt(0);

    // Optional parts are told apart by type: a SEQUENCE is the free text and a BIT_STRING is the
    // failure info; i advances only past the text, so failInfo is found at index 1 or 2.
    if (i<size && pkiStatusInfo.getComponentAt(i) instanceof SEQUENCE)
       statusString = new PKIFreeText(pkiStatusInfo.getComponentAt(i++));
 

   if (i<size && pkiStatusInfo.getComponentAt(i) instanceof BIT_STRING) {
      failInfo = (BIT_STRING)pkiStatusInfo.getComponentAt(i);

      // Character j of the binary string stands for code j; for example, "0100000001" sets codes 1
      // and 9.
      String binaryString = failInfo.getBinaryString();

      // Only the first 39 characters are read; bits are only set, never cleared, so they add to
      // any already present.
      int maxFailLength = failInfoTab.length;
      if (binaryString.length()<maxFailLength)
         maxFailLength = binaryString.length();

      for (int j=0; j<maxFailLength; j++) {
        if (binaryString.charAt(j)=='1')
           failInfoTab[j] = true;
      }

   }

  }


  public String toString() {
     // Both bundles are keyed by the decimal code, and a missing key prints "unknown (n)" instead
     // of failing.
     ResourceBundle pKIFailureInfo = ResourceBundle.getBundle("pl.pelritec.cmp.PKIFailureInfo");
     ResourceBundle pKIStatus = ResourceBundle.getBundle("pl.pelritec.cmp.PKIStatus");


     StringBuffer sbStatus = new StringBuffer("\nstatus: ");
     
     int statusNo = getStatus();

     try {
       sbStatus.append(pKIStatus.getString(String.valueOf(statusNo))+" ("+statusNo+")");
     } catch (MissingResourceException ex) {
       sbStatus.append("unknown ("+statusNo+")");
     }
    
     StringBuffer sbStatusString = new StringBuffer("\nstatusString: ");

     if (statusString!=null)
        sbStatusString.append(getStatusString().toString());


      StringBuffer sbFailInfo = new StringBuffer("\nfailInfo:");
      // Failure lines are printed only when failInfo was decoded; codes added through addFailInfo
      // alone do not appear here.
      if (failInfo!=null) {
         int[] codes = getFailInfo();

         // no bit set in the decoded failInfo
         if (codes == null)
            codes = new int[0];

         for (int i=0; i<codes.length; i++) {
           try {
              sbFailInfo.append("\n"+pKIFailureInfo.getString(String.valueOf(codes[i]))+" ("+codes[i]+")");
           } catch (MissingResourceException ex) {
              sbFailInfo.append("\nunknown ("+codes[i]+")");
          }
        }
      }


      String string = sbStatus.toString() + sbStatusString.toString() +
                       sbFailInfo.toString();


      return string;
  }
  
}
