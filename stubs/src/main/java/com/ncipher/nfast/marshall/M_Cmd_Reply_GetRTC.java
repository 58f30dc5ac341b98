// Stands in for the nCipher HSM GetRTC reply.
package com.ncipher.nfast.marshall;

public class M_Cmd_Reply_GetRTC {
	public M_RTCTime time;
}
