// Stand-in for Google Mobile Ads (an ad service that is not rebuilt here): the AdMob mediation
// adapter, named only as the key of a request's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
