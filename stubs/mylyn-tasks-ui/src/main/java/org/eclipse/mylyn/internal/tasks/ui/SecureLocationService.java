// Stand-in for the Mylyn task UI: the location service Mylyn's UI contributes, keeping credentials in secure storage
package org.eclipse.mylyn.internal.tasks.ui;

import org.eclipse.mylyn.commons.repositories.core.auth.ICredentialsStore;
import org.eclipse.mylyn.internal.commons.repositories.core.LocationService;
import org.eclipse.mylyn.internal.commons.repositories.core.SecureCredentialsStore;

/**
 * Keeps the task repositories' credentials in Eclipse secure storage, so that
 * they are there again after a restart (Mylyn core alone keeps them in
 * memory).
 */
public class SecureLocationService extends LocationService {

	@Override
	public ICredentialsStore getCredentialsStore(String id) {
		return new SecureCredentialsStore(id);
	}
}
