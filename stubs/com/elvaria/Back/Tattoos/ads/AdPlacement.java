/*
 * Stand-in for the ad network's placements: where on a screen an ad goes.
 */
package com.elvaria.Back.Tattoos.ads;

public enum AdPlacement {
    CONTENT
}
