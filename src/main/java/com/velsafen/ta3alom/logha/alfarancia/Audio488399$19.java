/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.velsafen.ta3alom.logha.alfarancia;

import android.widget.Toast;

final class Audio488399$19 implements Runnable {
    Audio488399$19(final Audio488399 activity) {
        outer = activity;
    }

    final Audio488399                                   outer;

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
