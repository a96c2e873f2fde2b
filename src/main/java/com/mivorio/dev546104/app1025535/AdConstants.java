/*
 * Declares an empty final class that has no fields or methods.
 */
package com.mivorio.dev546104.app1025535;

public final class AdConstants {
}
