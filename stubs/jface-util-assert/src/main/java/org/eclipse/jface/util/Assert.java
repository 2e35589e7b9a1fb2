// Stand-in for JFace's Assert (gone since JFace 3.3), which GEF and Draw2d 3.2 call
package org.eclipse.jface.util;

/**
 * The checks of arguments and states that GEF 3.2 makes.
 */
public final class Assert {

	private Assert() {
	}

	public static void isNotNull(Object object) {
		isNotNull(object, ""); //$NON-NLS-1$
	}

	public static void isNotNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException("null argument: " + message); //$NON-NLS-1$
		}
	}

	public static boolean isTrue(boolean expression) {
		return isTrue(expression, ""); //$NON-NLS-1$
	}

	public static boolean isTrue(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException("assertion failed: " + message); //$NON-NLS-1$
		}
		return expression;
	}
}
