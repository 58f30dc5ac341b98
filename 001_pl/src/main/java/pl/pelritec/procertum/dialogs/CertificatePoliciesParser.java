/*
 * Builds a localized, multi-line text description of an X.509 certificate policies extension for
 * display. parse numbers each policy, formatPolicyInformation renders its identifier and
 * qualifiers, and formatQualifier hands each qualifier to either the CPS URI formatter or the user
 * notice formatter. Every label comes from the Messages resource bundle for the chosen locale.
 * Nesting is shown through indentText, which prefixes two spaces per depth level.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.x509.extensions.CertificatePolicies;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import pl.pelritec.procertum.util.StringUtils;

public class CertificatePoliciesParser {

	public static String parse(CertificatePolicies certificatePolicies) {
		return parse(certificatePolicies, Locale.getDefault());
	}

	/**
	 * Returns an empty string when the extension holds no policies; otherwise each block starts
	 * with a one-based "[n] " header line and ends with a newline.
	 */
	public static String parse(CertificatePolicies certificatePolicies, Locale locale) {
		if (certificatePolicies == null) {
			throw new IllegalArgumentException("certificatePolicies is null");
		}
		// A null locale falls back to the default instead of failing the way a null extension
		// does.
		if (locale == null) {
			locale = Locale.getDefault();
		}
		ResourceBundle rb = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages", locale);

		StringBuilder sbPolicy = new StringBuilder();
		PolicyInformation[] policyInfo = certificatePolicies.getPolicyInformation();
		for (int i = 0; i < policyInfo.length; i++) {
			sbPolicy.append("[").append(i + 1).append("] ").append(rb.getString("Zasady certyfikatu")).append(":");
			sbPolicy.append("\n").append(formatPolicyInformation(policyInfo[i], i, 1, rb)).append("\n");
		}
		return sbPolicy.toString();
	}

	/**
	 * Indentuje wskazana linie, dodajac odpowiednia liczbe spacji na poczatku
	 */
	private static String indentText(String text, int depth) {
		// Depth 0 gives no padding and depth 3 gives six spaces; only the start of text is padded,
		// so lines after an embedded newline stay flush left.
		StringBuilder padding = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			padding.append("  ");
		}
		return padding.append(text).toString();
	}

	/**
	 * certNumber is the zero-based policy index, not a certificate; qualifiers are labelled with
	 * it plus one and their own one-based index, so the first qualifier of the second policy
	 * becomes "[2,1]".
	 */
	private static String formatPolicyInformation(PolicyInformation information, int certNumber, int indentDepth, ResourceBundle rb) {
		StringBuilder result = new StringBuilder();

		String policyId = information.getPolicyIdentifier().getID();
		// The anyPolicy identifier is shown by name instead of as a dotted number.
		if (policyId.equals("2.5.29.32.0")) {
			policyId = "anyPolicy";
		}
		result.append(indentText(rb.getString("Identyfikator polityki") + ": " + policyId, indentDepth));

		PolicyQualifierInfo[] infos = information.getPolicyQualifiers();
		// A policy without qualifiers yields only its identifier line.
		if (infos != null) {
			for (int i = 0; i < infos.length; i++) {
				result.append("\n" + indentText("[" + (certNumber + 1) + "," + (i + 1) + "] " + rb.getString("Informacje kwalifikatora zasad") + ":", indentDepth));
				result.append("\n" + formatQualifier(infos[i], indentDepth + 1, rb));
			}
		}
		return result.toString();
	}

	private static String formatCpsQualifier(String cpsUri, int indentDepth, ResourceBundle rb) {
		StringBuilder result = new StringBuilder();
		// The newline is inside the padded text, so the label ends its own line and the URI
		// follows one level deeper under the qualifier heading.
		result.append(indentText(rb.getString("Identyfikator kwalifikatora zasad") + "=" + rb.getString("URI polityki certyfikacji") + "\n", indentDepth));
		result.append(indentText(rb.getString("Kwalifikator"), indentDepth) + ":\n");
		result.append(indentText(cpsUri, indentDepth + 1));
		return result.toString();
	}

	private static String formatUserNotice(PolicyQualifierInfo qualifierInfo, int indentDepth, ResourceBundle rb) {

		StringBuilder result = new StringBuilder();

		result.append(indentText(rb.getString("Identyfikator kwalifikatora zasad") + "=" + rb.getString("Powiadomienie użytkownika") + "\n", indentDepth));
		result.append(indentText(rb.getString("Kwalifikator") + ":", indentDepth));

		// The notice reference heading appears only if an organization or notice numbers exist;
		// explicit text is checked separately below, so a notice may show either part, both or
		// neither.
		if (qualifierInfo.getOrganization() != null || qualifierInfo.getNoticeNumbers() != null) {
			result.append("\n" + indentText(rb.getString("Odwołanie do uwagi") + ":", indentDepth + 1));
			if (qualifierInfo.getOrganization() != null) {
				result.append("\n" + indentText(rb.getString("Organizacja") + ":\n", indentDepth + 2));
				result.append(indentText(qualifierInfo.getOrganization().getValue().toString(), indentDepth + 3));
			}
			if (qualifierInfo.getNoticeNumbers() != null) {
				result.append("\n" + indentText(rb.getString("Numer uwagi") + ":\n", indentDepth + 2));
				int[] noticeNumbers = qualifierInfo.getNoticeNumbers();
				List<String> list = new ArrayList<String>();
				// Numbers are joined with ", ", so {1, 3} prints as "1, 3".
				for (int aNoticNumber : noticeNumbers) {
					list.add("" + aNoticNumber);
				}
				result.append(indentText(StringUtils.join(list, ", "), indentDepth + 3));
			}
		}
		if (qualifierInfo.getExplicitText() != null) {
			result.append("\n" + indentText(rb.getString("Tekst uwagi") + ":\n", indentDepth + 1));
			result.append(indentText(qualifierInfo.getExplicitText().getValue().toString(), indentDepth + 2));
		}

		return result.toString();
	}

	private static String formatQualifier(PolicyQualifierInfo qualifierInfo, int indentDepth, ResourceBundle rb) {
		StringBuilder result = new StringBuilder();

		// A qualifier that has a CPS URI is formatted as such; any other is treated as a user
		// notice.
		String cpsuri = qualifierInfo.getCPSuri();
		if (cpsuri != null) {
			result.append(formatCpsQualifier(cpsuri, indentDepth, rb));

		} else {
			result.append(formatUserNotice(qualifierInfo, indentDepth, rb));
		}

		return result.toString();
	}



}
