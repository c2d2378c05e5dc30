// Stand-in for the ads SDK (an outside ad service, not rebuilt here): it answers no ad.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50
}
