/*
 * Stand-in for the ad service's AdView (an ad service is not rebuilt here). The app only declares
 * fields of this type.
 */
package com.google.android.gms.ads;

public class AdView {
}
