// Stand-in for the old AdMob SDK: an ad request that carries nothing.
package com.google.ads;

public class AdRequest {
}
