// Stands in for the nCipher HSM GetRTC command arguments.
package com.ncipher.nfast.marshall;

public class M_Cmd_Args_GetRTC {
	public M_ModuleID module;
	public long flags;
}
