/*
 * Stand-in for the ironSource mediation SDK's Placement, which no Maven registry serves: an ad
 * placement handed to the rewarded-video listener. The project only names the type.
 */
package com.ironsource.mediationsdk.model;

public class Placement {
}
