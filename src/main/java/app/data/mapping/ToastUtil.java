/*
 * Shows a message as a long, centered toast. Inside an Activity it inflates a custom layout with a
 * title and an optional value section. With any other context it falls back to a plain system
 * toast that joins the two strings. showToastResource resolves both string resources and delegates
 * to showToast.
 */
package app.data.mapping;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;

import no.dalletro.mobileticket.flybuss.tide.R;

public class ToastUtil {
    public static void showToastResource(Context context, int title, int value, Drawable icon) {
        showToast(context,
                context.getString(title),
                context.getString(value),
                icon);
    }

    public static void showToast(Context context, String title, String value, Drawable icon) {
        // The custom layout needs an Activity for its inflater and for looking up the root
        // container. Any other context takes the plain-text branch.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            LayoutInflater inflater = activity.getLayoutInflater();
            ViewGroup container = (ViewGroup) activity.findViewById(R.id.toast_layout_root);
            // If the activity has no view with the root id, container is null and the layout is
            // inflated unattached.
            View layout = inflater.inflate(R.layout.toast_layout, container);

            // DEBUG
            if (AppConfig.debugEnabled) {
                layout.setBackgroundColor(Color.RED);
            }

            TextView text = (TextView) layout.findViewById(R.id.text_title);
            boolean showTitle = false;

            // A null title hides the title view. An empty but non-null title is still shown,
            // unlike value, which is tested with isEmpty.
            if (title != null) {
                text.setText(title);
                showTitle = true;
            } else {
                text.setVisibility(View.GONE);
            }

            // The divider becomes visible only when both a title and a non-empty value are shown.
            // A null or empty value leaves the value view and divider in their layout state.
            if (!TextUtils.isEmpty(value)) {
                if (showTitle) {
                    layout.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                }

                TextView valueView = (TextView) layout.findViewById(R.id.text_value);
                valueView.setVisibility(View.VISIBLE);
                valueView.setText(value);
            }

            Toast toast = new Toast(context);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);

            toast.show();
        } else {
            try {
                // Null parts print as "null", so a null title gives "null: " followed by the
                // value.
                Toast.makeText(context, title + ": " + value, Toast.LENGTH_LONG).show();
            } catch (RuntimeException e) {
                String message = title + ": " + value;
            }

        }
    }
}
