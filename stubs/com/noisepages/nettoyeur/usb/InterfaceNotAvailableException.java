/*
 * Stand-in for the USB MIDI library com.noisepages.nettoyeur (not served by Maven Central): thrown
 * by the USB device classes of this folder.
 */
package com.noisepages.nettoyeur.usb;

public class InterfaceNotAvailableException extends Exception {
}
