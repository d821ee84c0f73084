/*
 * Opens a confirmation dialog for the plan selected in a Spinner, showing the plan's name and
 * price, and passes the plan to a ConfirmClickListener on the positive button.
 */
package app.tunnel;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import net.h76.client.MainActivity;

import org.json.JSONObject;

public final class PurchaseClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final RefreshController controller;
    public final Spinner planSpinner;
    public PurchaseClickListener(MainActivity owner,RefreshController task,Spinner spinner) {
        activity=owner; controller=task; planSpinner=spinner;
    }

    @Override
    public final void onClick(View view) {
        // When the selected position has no plan object, for example -1 when nothing is selected,
        // optJSONObject returns null and no dialog opens.
        JSONObject plan=controller.plans.optJSONObject(planSpinner.getSelectedItemPosition());
        // Only the positive button's ConfirmClickListener acts, and the negative button just closes
        // the dialog.
        if(plan!=null) new AlertDialog.Builder(activity).setTitle(Localizer.translateKey(activity,"请确认购买套餐"))
                .setMessage(plan.optString("name")+"\n"+Localizer.translateKey(activity,"扣款金额")+": "+plan.optString("price_usdt")+" USDT")
                .setPositiveButton(Localizer.translateKey(activity,"购买套餐"),new ConfirmClickListener(controller,plan))
                .setNegativeButton(Localizer.translateKey(activity,"关闭"),null).show();
    }
}
