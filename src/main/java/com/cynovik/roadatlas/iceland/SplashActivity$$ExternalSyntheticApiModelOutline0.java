/*
 * Declares an empty final class that has no fields, methods or behaviour.
 */
package com.cynovik.roadatlas.iceland;

public final class SplashActivity$$ExternalSyntheticApiModelOutline0 {
}
