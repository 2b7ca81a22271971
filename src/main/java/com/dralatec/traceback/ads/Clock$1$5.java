package com.dralatec.traceback.ads;

import android.content.DialogInterface;

final class Clock$1$5 implements DialogInterface.OnClickListener {
    private Clock$1 owner;

    Clock$1$5(Clock$1 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
