/*
 * Final class with no members, holding no state or behavior.
 */
package com.veldero.ah2;

public final class ResourceHolder {
}
