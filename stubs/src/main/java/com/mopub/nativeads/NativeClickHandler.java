/*
 * Plain stand-in for the MoPub SDK's NativeClickHandler: only the members the SDK calls or names.
 */
package com.mopub.nativeads;

import android.view.View;

/**
 * Sets the click listener of a native ad's view; the listener hands the click to the ad.
 */
public class NativeClickHandler {

    public void setOnClickListener(View view, final ClickInterface clickInterface) {
        // Sets only this view; MoPub's also sets children.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickInterface.handleClick(v);
            }
        });
    }
}
