// Stand-in for the ads SDK (an outside ad service, not rebuilt here): it answers no ad.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    /**
     * Blank view: nativeAd and expandable are ignored, unlike the SDK's AdChoices icon.
     */
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
