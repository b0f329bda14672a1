// Stand-in for the Google Mobile Ads SDK: the plain ad screen that show() opens. It shows "Ad" and
// a Close button; when it finishes (Close, back or finish()) it reports back to the ad that opened it.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdActivity extends Activity {

    /** What the ad now showing reports when its screen closes; one ad screen at a time. */
    private static Runnable current;

    /** Opens the ad screen for an ad of this stand-in; onClose runs when the screen finishes. */
    public static void open(Context context, Runnable onClose) {
        current = onClose;
        Intent intent = new Intent(context, AdActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Ad");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView text = new TextView(this);
        text.setText("Ad");
        text.setTextSize(32);
        text.setGravity(Gravity.CENTER);
        layout.addView(text);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }

    @Override
    public void finish() {
        super.finish();
        reportClosed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Back and other ways of closing may finish the screen without calling finish().
        if (isFinishing()) {
            reportClosed();
        }
    }

    private void reportClosed() {
        Runnable onClose = current;
        current = null;
        if (onClose != null) {
            onClose.run();
        }
    }
}
