// Stand-in for the ads SDK (an outside ad service, not rebuilt here): it answers no ad.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdIconView extends View {
    /**
     * Shows nothing, whereas the SDK's view draws the ad's icon.
     */
    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
