/*
 * Three possible outcomes of a verification: proper, negative or incomplete.
 */
package pl.pelritec.procertum.util;

public enum VerificationStatus {
	PROPERLY, 
	NEGATIVE, 
	INCOMPLETELY;
}
