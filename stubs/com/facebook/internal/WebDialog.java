// Stand-in for the Facebook SDK's WebDialog, whose Facebook page can't be loaded here: a plain
// dialog with the page's two choices. "Send" makes the dialog's request on the Graph stand-in
// (POST me/<action>, as the page would) and hands back what the page's redirect carries (for
// apprequests "request" and "to[i]", for feed "post_id"); "Cancel" hands back no values; closing
// the dialog gives FacebookOperationCanceledException.
package com.facebook.internal;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final String action;
    private final Bundle parameters;
    private OnCompleteListener listener;

    /**
     * theme is ignored here, whereas the SDK's WebDialog styles the dialog with it.
     */
    public static WebDialog newInstance(Context context, String action, Bundle parameters, int theme, OnCompleteListener listener) {
        return new WebDialog(context, action, parameters, listener);
    }

    private WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
        super(context);
        this.action = action;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.listener = listener;
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(context);
        text.setText(action + ": " + this.parameters.getString("message", ""));
        page.addView(text);
        page.addView(button(context, "Send", v -> send()));
        page.addView(button(context, "Cancel", v -> complete(new Bundle(), null)));
        setContentView(page);
        setOnCancelListener(d -> complete(null, new FacebookOperationCanceledException()));
    }

    private static Button button(Context context, String text, android.view.View.OnClickListener onClick) {
        Button button = new Button(context);
        button.setText(text);
        button.setTag(text);
        button.setOnClickListener(onClick);
        return button;
    }

    private void send() {
        dismiss();
        new GraphRequest(AccessToken.getCurrentAccessToken(), "me/" + action, parameters, HttpMethod.POST, response -> {
            if (response.getError() != null) {
                complete(null, new FacebookException(response.getError().getErrorMessage()));
                return;
            }
            JSONObject result = response.getJSONObject();
            Bundle values = new Bundle();
            if ("feed".equals(action)) values.putString("post_id", result.optString("id"));
            else for (Iterator<String> keys = result.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray array = result.optJSONArray(key);
                if (array == null) values.putString(key, result.optString(key));
                for (int i = 0; array != null && i < array.length(); i++)
                    values.putString(key + "[" + i + "]", array.optString(i));
            }
            complete(values, null);
        }).executeAsync();
    }

    private void complete(Bundle values, FacebookException error) {
        OnCompleteListener l = listener;
        listener = null;
        dismiss();
        if (l != null) l.onComplete(values, error);
    }
}
