// Stand-in for the Google Mobile Ads banner view: it takes load requests and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private boolean loading;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdSize getAdSize() {
        return AdSize.BANNER;
    }

    /** No ad unit is set: there is no ad server to name one for. */
    public String getAdUnitId() {
        return null;
    }

    /** The request is taken and never answered, so the banner stays loading and empty. */
    public void loadAd(AdRequest request) {
        loading = true;
    }

    public boolean isLoading() {
        return loading;
    }
}
