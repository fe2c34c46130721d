/*
 * Vertical navigation button that inflates an icon-over-label layout into itself and exposes
 * setters for both. Each constructor runs init, which pads by the raw value 4; when the button
 * comes from XML, onFinishInflate rescales that padding from dp to pixels.
 */
package org.landeren.tvusb.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.landeren.tvusb.R;

public class NavButton extends LinearLayout {
    private LinearLayout view;
    private ImageView image;
    private TextView text;
    int padding = 4;

    public NavButton(Context context) {
        super(context);
        init(context);
    }

    public NavButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NavButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // With this as the root, inflate attaches the layout to this button and returns it, so
        // view is the button itself.
        view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.navigation_buttons_layout, this);
        image = view.findViewById(R.id.navButtonImage);
        text = view.findViewById(R.id.navButtonText);
        view.setPadding(padding, padding, padding, padding);
        view.setOrientation(LinearLayout.VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Convert the dp padding to pixels
        final float scale = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: at density 2.0, 4 * 2.0 + 0.5 = 8.5, cast to 8.
        int dpAsPixels = (int) (padding * scale + 0.5f);
        padding = dpAsPixels;
        view.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
    }

    public void setImage(int image) {
        this.image.setImageResource(image);
    }

    public void setText(String text) {
        this.text.setText(text);
    }
}
