/*
 * Builds one AlertDialog for each "dialog_type" argument and reports the chosen action to the
 * Listener given to newInstance. The cashback and gem prompts share actionListener, which saves
 * the type as a true preference flag before calling back. The ticket type has its own path with a
 * number field. An unknown or missing type gives an empty dialog with only OK.
 */
package torvito.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.moo.joy.apollo.R;

import torvito.util.SharedPreferencesUtil;

/**
 * The app's prompts by "dialog_type": the one-time cashback notice, the daily gem notice and the
 * lucky-draw ticket purchase. The chosen action goes back to the Listener.
 */
public class MooDialog extends AppCompatDialogFragment {

    public interface Listener {
        void onDialogAction(String action);
    }

    private Listener listener;

    public static MooDialog newInstance(Listener listener, Bundle args) {
        MooDialog dialog = new MooDialog();
        dialog.listener = listener;
        dialog.setArguments(args == null ? new Bundle() : args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String type = args.getString("dialog_type", "");
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AlertDialog);
        switch (type) {
            case "dialog_cashback":
                builder.setTitle(R.string.dialog_cashback_title)
                        .setMessage(R.string.dialog_cashback_content)
                        .setPositiveButton(R.string.ok, actionListener(type));
                break;
            case "dialog_gem":
                // The dialog counts as ready when the flag is absent. When it is not ready, only
                // Cancel is offered, so no action is sent and no flag is saved.
                boolean ready = args.getBoolean("dialog_gem_ready", true);
                builder.setTitle(R.string.dialog_gem_title)
                        .setMessage(ready ? R.string.dialog_gem_ready : R.string.dialog_gem_not_ready)
                        .setNegativeButton(R.string.cancel, null);
                if (ready) builder.setPositiveButton(R.string.ok, actionListener(type));
                break;
            case "dialog_ticket":
                // Returns here because ticketDialog creates its own dialog from the same builder.
                return ticketDialog(builder, args);
            default:
                builder.setPositiveButton(R.string.ok, null);
        }
        return builder.create();
    }

    private DialogInterface.OnClickListener actionListener(final String action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the notice is shown once
                new SharedPreferencesUtil(requireContext()).putBoolean(action, true);
                if (listener != null) listener.onDialogAction(action);
            }
        };
    }

    /**
     * Buys as many tickets as typed (at most what is left and what the coins pay for); the count
     * is the action. Without coins for one ticket, "dialog_ticket" opens the lucky draw page.
     */
    private Dialog ticketDialog(AlertDialog.Builder builder, Bundle args) {
        // Missing values read as 0, so no coins or no tickets left makes max 0.
        int coin = args.getInt("lucky_draw_user_coin");
        int left = args.getInt("lucky_draw_ticket_left");
        // The cost is at least 1, so the division below cannot divide by zero. A cost of 0 or a
        // missing cost counts as 1.
        int cost = Math.max(1, args.getInt("lucky_draw_cost_per_ticket", 1));
        // The count the user can afford. For example, coin 250, cost 100 and left 5 give min(5, 2)
        // = 2.
        final int max = Math.min(left, coin / cost);
        builder.setTitle(R.string.dialog_ticket_title)
                .setNegativeButton(R.string.cancel, null);
        // With enable_payment set, the purchase field appears even when max is 0.
        if (max <= 0 && !args.getBoolean("enable_payment")) {
            builder.setMessage(getString(R.string.dialog_ticket_no_coin, cost, coin))
                    .setPositiveButton(R.string.draws, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sends the type name as the action, so the listener can tell it apart
                            // from the numeric counts sent below.
                            if (listener != null) listener.onDialogAction("dialog_ticket");
                        }
                    });
            return builder.create();
        }
        final EditText input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Starts at 1, so pressing OK without typing buys one ticket.
        input.setText("1");
        builder.setMessage(getString(R.string.dialog_ticket_content, cost, coin, left))
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int count;
                        try {
                            // Empty input, non-numeric input or a number beyond the int range
                            // closes the dialog without calling back.
                            count = Integer.parseInt(input.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        if (count > 0 && listener != null) {
                            // Caps the count at max but never below 1. With max 0 (the payment
                            // case), typing 3 sends "1"; with max 2, typing 5 sends "2". A count
                            // of 0 or less sends nothing.
                            listener.onDialogAction(String.valueOf(Math.min(count, Math.max(max, 1))));
                        }
                    }
                });
        return builder.create();
    }
}
