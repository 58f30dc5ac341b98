/*
 * Holds a four-part dotted version number (major.minor.build.private) as strings, together with a
 * success flag and a numeric error code from a version lookup. The string constructor splits the
 * text into its parts, while the no-argument one leaves every part at "-1". compareTo orders
 * versions numerically, part by part, and getErrorMessage turns the error code into localized text
 * from the shared Bundle.
 */
package pl.pelritec.swing.system;

import java.util.ResourceBundle;

public class DLLVersion implements Comparable<DLLVersion> {
	
	private static ResourceBundle bundle = ResourceBundle.getBundle("pl/pelritec/swing/system/Bundle");
	
	private boolean ok = true;
	/**
	 * The part fields start at "-1", which Integer.parseInt accepts, so compareTo on a default
	 * instance treats every part as -1.
	 */
	private String fullVersion = "-1";
	private String majorVersion = "-1";
	private String minorVersion = "-1";
	private String buildVersion = "-1";
	private String privateVersion = "-1";
	private int error = 0;
	
	public DLLVersion() {
	}
	
	public DLLVersion(String version) {
		String [] versions = version.split("\\.");
		if(versions.length != 4){
			throw new IllegalArgumentException("Zły format wersji");
		}
		majorVersion = versions[0];
		minorVersion = versions[1];
		buildVersion = versions[2];
		privateVersion = versions[3];
		fullVersion = version;
		
	}
	
	public boolean isOk() {
		return ok;
	}
	public String getBuildVersion() {
		return buildVersion;
	}
	public void setOk(boolean ok) {
		this.ok = ok;
	}
	public void setBuildVersion(String privateVersion) {
		this.buildVersion = privateVersion;
	}
	public int getError() {
		return error;
	}
	public void setError(int error) {
		this.error = error;
	}
	/**
	 * Error 0 gives null, 2 gives the fileNotFound text, and any other code gives the errorCode
	 * text, a space and the number.
	 */
	public String getErrorMessage() {
		if (error == 0)
			return null;
		if (getError() == 2)
			return bundle.getString("DLLVersion.errorMessage.fileNotFound");
		
		return bundle.getString("DLLVersion.errorMessage.errorCode") + " " + error;
	}
	
	public String getFullVersion() {
		return fullVersion;
	}
	public void setFullVersion(String fullVersion) {
		this.fullVersion = fullVersion;
	}
	public String getMajorVersion() {
		return majorVersion;
	}
	public void setMajorVersion(String majorVersion) {
		this.majorVersion = majorVersion;
	}
	
	public String getMinorVersion() {
		return minorVersion;
	}
	public void setMinorVersion(String minorVersion) {
		this.minorVersion = minorVersion;
	}
	@Override
	public int compareTo(DLLVersion other) {
		Integer thisPart = Integer.parseInt(majorVersion);
		Integer otherPart = Integer.parseInt(other.getMajorVersion());
		
		int result = thisPart.compareTo(otherPart);
		if (result != 0)
			return result;

		thisPart = Integer.parseInt(minorVersion);
		otherPart = Integer.parseInt(other.getMinorVersion());
		result = thisPart.compareTo(otherPart);
		if (result != 0)
			return result;

		thisPart = Integer.parseInt(buildVersion);
		otherPart = Integer.parseInt(other.getBuildVersion());
		result = thisPart.compareTo(otherPart);
		if (result != 0)
			return result;

		thisPart = Integer.parseInt(privateVersion);
		otherPart = Integer.parseInt(other.getPrivateVersion());
		result = thisPart.compareTo(otherPart);
		return result;
	}
	
	void setPrivateVersion(String version) {
		this.privateVersion = version;
		
	}
	
	public String getPrivateVersion(){
		return this.privateVersion;
	}
	
	@Override
	public String toString() {
		return getFullVersion();
	}
}
