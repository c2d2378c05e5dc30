// Stand-in for the ads SDK (an outside ad service, not rebuilt here): it answers no ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner that stays empty, and so takes no room: loadAd tells the listener that no ad was filled. */
public class AdView extends FrameLayout implements Ad {
    private AdListener listener;

    /**
     * Stays blank: placementId and adSize are ignored.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onError(this, AdError.NO_FILL);
        }
    }

    public void destroy() {
        listener = null;
    }
}
