package com.pridetia.germanyradio;

import android.widget.Toast;

final class Radio94794$18 implements Runnable {
    final Radio94794 this$0;

    Radio94794$18(final Radio94794 outer) {
        this$0 = outer;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure instead of opening the info dialog.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
