package com.galroto.ee;

/**
 * Marker interface. This interface is used to mark repository sites
 * that represent a replica repository.
 */
public interface IReplicaRepository extends ISourceForgeSubversionRepositorySite {

}
