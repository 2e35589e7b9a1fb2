/*
 * Adds no members of its own and inherits everything from SourceForgeSite.
 */
package com.galroto.ee;

public class NonHostedTeamForgeSite extends SourceForgeSite {
}
