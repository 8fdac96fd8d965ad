/*
 * Builds an AlertDialog from the "dialog_data" JSON in its arguments and passes button JavaScript
 * back through the Listener given to newInstance. Unreadable JSON is treated as an empty object,
 * which gives a dialog with no title, empty content and one OK button. The listener is kept only
 * in a field.
 */
package torvito.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.moo.joy.apollo.R;

import org.json.JSONObject;

import io.noties.markwon.Markwon;

/**
 * A dialog a web page describes in "dialog_data" (JSON): title, content in Markdown, and up to two
 * buttons, each with the JavaScript it hands back to the page:
 * {"title": "...", "content": "...", "positive": {"text": "...", "js": "..."}, "negative": {...}}
 */
public class DialogTemplate extends AppCompatDialogFragment {

    public interface Listener {
        void attachJsCallback(String js);
    }

    private Listener listener;

    public static DialogTemplate newInstance(Bundle args, Listener listener) {
        DialogTemplate dialog = new DialogTemplate();
        dialog.listener = listener;
        dialog.setArguments(args == null ? new Bundle() : args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        JSONObject data;
        try {
            // The default "{}" covers a missing key. A malformed value throws and falls back to an
            // empty object below.
            data = new JSONObject(getArguments().getString("dialog_data", "{}"));
        } catch (Exception e) {
            data = new JSONObject();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialog);
        String title = data.optString("title");
        // optString returns "" for a missing title, so no title is set.
        if (!title.isEmpty()) builder.setTitle(title);
        builder.setMessage(Markwon.create(requireContext()).toMarkdown(data.optString("content")));
        JSONObject positive = data.optJSONObject("positive");
        JSONObject negative = data.optJSONObject("negative");
        // When there are no button objects at all, a plain OK that only closes the dialog is
        // added.
        if (positive == null && negative == null) {
            builder.setPositiveButton(R.string.ok, null);
        }
        if (positive != null) {
            // A button object without "text" gets the OK or Cancel label. Without "js", its click
            // only closes the dialog.
            builder.setPositiveButton(positive.optString("text", getString(R.string.ok)), jsListener(positive.optString("js")));
        }
        if (negative != null) {
            builder.setNegativeButton(negative.optString("text", getString(R.string.cancel)), jsListener(negative.optString("js")));
        }
        return builder.create();
    }

    private DialogInterface.OnClickListener jsListener(final String js) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty scripts are skipped, so a button without js never calls the listener. A
                // null listener also means no callback.
                if (listener != null && !js.isEmpty()) listener.attachJsCallback(js);
            }
        };
    }
}
