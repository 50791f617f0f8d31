/*
 * Stand-in for the ad SDK, which no registry here serves: a placeholder splash ad, a solid panel with
 * the word 广告 and a 跳过 button. Once on screen it is shown, a tap on it is a click, 跳过 skips it, and
 * after SHOW_MS on screen its time is over.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TTSplashAd {
    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    private static final int SHOW_MS = 5000;

    private final int interactionType;
    private final FrameLayout view;
    private AdInteractionListener listener;
    private final Runnable timeOver = () -> {
        if (listener != null)
            listener.onAdTimeOver();
    };

    TTSplashAd(Context context, int interactionType) {
        this.interactionType = interactionType;
        view = new FrameLayout(context);
        view.setBackgroundColor(0xFFFFC107);
        TextView label = new TextView(context);
        label.setText("广告");
        label.setTextColor(Color.BLACK);
        label.setTextSize(48);
        view.addView(label, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        Button skip = new Button(context);
        skip.setText("跳过");
        view.addView(skip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        view.setOnClickListener(v -> {
            if (listener != null)
                listener.onAdClicked(v, interactionType);
        });
        skip.setOnClickListener(v -> {
            if (listener != null)
                listener.onAdSkip();
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.post(() -> {
                    if (listener != null)
                        listener.onAdShow(v, interactionType);
                });
                v.postDelayed(timeOver, SHOW_MS);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeCallbacks(timeOver);
            }
        });
    }

    public View getSplashView() {
        return view;
    }

    public int getInteractionType() {
        return interactionType;
    }

    public void setSplashInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void setDownloadListener(TTAppDownloadListener downloadListener) {
        Log.d("TTSplashAd", "download listener set");
        downloadListener.onIdle();
    }
}
