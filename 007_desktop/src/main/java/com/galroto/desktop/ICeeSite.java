package com.galroto.desktop;

/**
 * A site made by the {@link ICeeSiteFactory}: it keeps the parent the factory
 * gave it, so the sites it is listed under do not become its parent.
 */
public interface ICeeSite extends IGalroToSite {
}
