// Stand-in for the mobile ads SDK (not served here).
package com.google.android.gms.ads;

public class AdError {
}
