// Stand-in for the mobile ads SDK (not served here): every load ends in this error, as no ad is served.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
