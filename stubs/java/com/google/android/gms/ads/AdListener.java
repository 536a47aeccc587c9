// Stand-in for the ad service's listener (play-services is not served here): no ad is loaded,
// so nothing calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
}
