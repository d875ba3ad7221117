/*
 * Collects product, price, server and role fields from a form dialog and turns them into an
 * OrderBody that is handed to a pay callback. The static show method creates and displays the
 * dialog, and initView binds the seven input fields and the close and confirm buttons once the
 * layout named by getLayoutResName is inflated. Pressing confirm dismisses the dialog and then
 * calls createGameOrder, which reads the fields at that moment. Because of that, a callback set
 * through setOnPayCallback at any time before the click is the one used.
 */
package com.ixtalor.sdk.ui.goods;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.BigDecimalHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.sdk.data.OrderBody;

public class GameOrderEditDialog extends BaseDialogFragment {

    private EditText goodsNameEdit;
    private EditText goodsDescriptionEdit;
    private EditText goodsPriceEdit;
    private EditText serviceIdEdit;
    private EditText serviceNameEdit;
    private EditText roleIdEdit;
    private EditText roleNameEdit;
    /**
     * Read only when confirm is pressed; if it is still null at that point, the built order is
     * simply discarded.
     */
    private Callback.Callable<OrderBody> onPayCallback;

    private void createGameOrder() {
        OrderBody orderBody = new OrderBody();
        // The price text goes through BigDecimalHelper.format and is then reduced to a double,
        // which is the type the order stores.
        double price = BigDecimalHelper.format(TextHelper.getEditText(goodsPriceEdit)).doubleValue();

        orderBody.setProductName(TextHelper.getEditText(goodsNameEdit));
        orderBody.setProductDesc(TextHelper.getEditText(goodsDescriptionEdit));
        orderBody.setProductPrice(price);
        // The order number is the current epoch time in milliseconds as text, so two orders
        // created within the same millisecond share a number.
        orderBody.setCpNumber(String.valueOf(System.currentTimeMillis()));
        orderBody.setGameServerId(TextHelper.getEditText(serviceIdEdit));
        orderBody.setGameServerName(TextHelper.getEditText(serviceNameEdit));
        orderBody.setRoleId(TextHelper.getEditText(roleIdEdit));
        orderBody.setRoleName(TextHelper.getEditText(roleNameEdit));

        if (onPayCallback != null) {
            onPayCallback.call(orderBody);
        }
    }

    /**
     * Returns null without showing anything when activity is null; otherwise it returns whatever
     * showDialog gives back for the activity's fragment manager.
     */
    public static GameOrderEditDialog show(Activity activity) {
        if (activity == null) {
            return null;
        }
        GameOrderEditDialog dialog = new GameOrderEditDialog();
        return dialog.showDialog(activity.getFragmentManager());
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_game_order_edit";
    }

    @Override
    protected void initView(View view) {
        findViewById(view, "game_order_edit_close").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        goodsNameEdit = findViewById(view, "game_order_edit_goods_name");
        goodsDescriptionEdit = findViewById(view, "game_order_edit_goods_description");
        goodsPriceEdit = findViewById(view, "game_order_edit_goods_price");

        serviceIdEdit = findViewById(view, "game_order_edit_service_id");
        serviceNameEdit = findViewById(view, "game_order_edit_service_name");

        roleIdEdit = findViewById(view, "game_order_edit_role_id");
        roleNameEdit = findViewById(view, "game_order_edit_role_name");

        TextView confirmView = findViewById(view, "game_order_edit_confirm");
        confirmView.setSelected(true);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                createGameOrder();
            }
        });
    }

    public void setOnPayCallback(Callback.Callable<OrderBody> onPayCallback) {
        this.onPayCallback = onPayCallback;
    }
}
