package com.galroto.ee;

/**
 * Marker interface. This interface is used to mark repository sites
 * that are pointing to a subversion repository.
 */
public interface ISourceForgeSubversionRepositorySite {

}
