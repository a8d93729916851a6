// Stand-in for Google Play services (a device service, not served as a jar); the stand-in never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
