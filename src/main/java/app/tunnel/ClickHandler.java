/*
 * Handles clicks in one of two ways, chosen by kind. Kind 0 copies the text of a TextView payload
 * to the clipboard of the MainActivity target. Any other kind reads the selected row of the
 * Spinner target and asks the RefreshController payload to start request type 1 with the matching
 * top-up amount.
 */
package app.tunnel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import net.h76.client.MainActivity;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target; public final Object payload;
    public ClickHandler(KeyEvent.Callback owner,Object value,int variant) { kind=variant; target=owner; payload=value; }

    @Override
    public final void onClick(View view) {
        switch(kind) {
            case 0: {
                MainActivity activity=(MainActivity)target;
                String address=((TextView)payload).getText().toString();
                // An empty field leaves the clipboard untouched, so a blank value never replaces
                // what the user had already copied.
                if(!address.isEmpty()) ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("USDT TRC20",address));
                break;
            }
            default: {
                Spinner dropdown=(Spinner)target;
                int choice=dropdown.getSelectedItemPosition();
                // Skips the request when the Spinner reports no selection, which is position -1.
                if(choice>=0) {
                    RefreshController controller=(RefreshController)payload;
                    controller.startRequest(1,controller.topupAmounts.optLong(choice),null);
                }
                break;
            }
        }
    }
}
