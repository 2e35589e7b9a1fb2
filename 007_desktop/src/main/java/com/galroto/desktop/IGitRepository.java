package com.galroto.desktop;

/**
 * A site that is a Git repository; actions of other plug-ins (clone, ...) are
 * contributed to this type.
 */
public interface IGitRepository {
}
