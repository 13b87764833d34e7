// Stand-in for the mobile ads SDK (not served here): there are no ad networks to report on.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
