/*
 * Empty final class with no fields or methods.
 */
package jp.mellevio.stereoroid;

public final class StereoRoid$$ExternalSyntheticApiModelOutline0 {
}
