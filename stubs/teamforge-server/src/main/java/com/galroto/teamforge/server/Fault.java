// Stand-in TeamForge server: an error answer (the SDK stand-in throws it as an AxisFault with this fault code)
package com.galroto.teamforge.server;

class Fault extends RuntimeException {
	private static final long serialVersionUID = 1L;

	final String type;

	Fault(String type, String message) {
		super(message);
		this.type = type;
	}

	static Fault noSuchObject(String id) {
		return new Fault("NoSuchObjectFault", "No such object: " + id); //$NON-NLS-1$ //$NON-NLS-2$
	}

	static Fault permissionDenied(String id) {
		return new Fault("PermissionDeniedFault", "Permission denied: " + id); //$NON-NLS-1$ //$NON-NLS-2$
	}

	static Fault illegalArgument(String message) {
		return new Fault("IllegalArgumentFault", message); //$NON-NLS-1$
	}
}
