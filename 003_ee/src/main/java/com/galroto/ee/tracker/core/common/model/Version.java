package com.galroto.ee.tracker.core.common.model;

import java.util.StringTokenizer;

/**
 * Represents an API version made of a release number, a service pack and a hot fix.
 */
public class Version {
	
	float version;
	int servicePack;
	int hotFix;
	
	public static Version create(String versionString) {
		String[] parsed = parseVersionString(versionString);

		float release = Float.parseFloat(parsed[0]);
		int servicePack = Integer.parseInt(parsed[1]);
		int hotFix = Integer.parseInt(parsed[2]);

		return new Version(release, servicePack, hotFix);
	}
	
	/**
	 * Takes a string such as "0.9.0", "2.8.1" or "2.8" and returns a display
	 * string like "TeamForge2.8 SP1".
	 */
	public static String format(String versionString) {
		Version version = Version.create(versionString); 
		return version.toString();
	}
	
	public Version(float

	release, int servicePack, int hotFix) {
		this.version = release;
		this.servicePack = servicePack;
		this.hotFix = hotFix;
	}

	public boolean isCompatible(Version otherVersion) {
		//logic to determine compatibility between two versions. They are only compatible
		//if this version is at least as new as the other one, including any service
		//packs and hotfixes.
		return
		(version > otherVersion.version) ||
		((version == otherVersion.version) &&
			((servicePack > otherVersion.servicePack) ||
				((servicePack == otherVersion.servicePack) &&
				(hotFix >= otherVersion.hotFix))));
	}

	public boolean isCompatible(String otherAPI) {
		return isCompatible(Version.create(otherAPI));
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TeamForge");
		sb.append(version);

		if (servicePack != 0) {
			sb.append(" SP");
			sb.append(servicePack);
		}

		if (hotFix != 0) {
			sb.append(" HotFix");
			sb.append(hotFix);
		}

		return sb.toString();
	}
	
	private static String[] parseVersionString(String versionString) {
		String[] result = new String[3];
		
		StringTokenizer st = new StringTokenizer(versionString, ".", false);
		StringBuilder release = new StringBuilder();
		release.append(st.hasMoreTokens() ? st.nextToken() : "0");
		release.append(".");
		release.append(st.hasMoreTokens() ? st.nextToken() : "0");
		result[0] = release.toString();
		result[1] = st.hasMoreTokens() ? st.nextToken() : "0";
		result[2] = st.hasMoreTokens() ? st.nextToken() : "0";
		
		return result;		
	}
}
