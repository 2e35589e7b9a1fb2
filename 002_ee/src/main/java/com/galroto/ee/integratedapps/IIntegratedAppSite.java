/*
 * Marker type that compareTo checks to recognise integrated app sites.
 */
package com.galroto.ee.integratedapps;

public interface IIntegratedAppSite {

}
