/*
 * A customer-service dialog with two rows, each of which copies the text of its paired value view
 * when tapped. setCopyRow links a row id with a value id, and initView calls it once for each
 * contact.
 */
package com.ixtalor.sdk.ui.common;

import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;

/**
 * 联系客服: the QQ and WeChat contacts; tapping a row copies its value.
 */
public class CustomerServiceDialog extends BaseDialogFragment {

    private void setCopyRow(View rootView, String row, String value) {
        final TextView valueView = findViewById(rootView, value);
        findViewById(rootView, row).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read when the row is tapped, so any later change to the value view
                // is what gets copied. The toast runs only through plainText's completion
                // callback.
                TextHelper.plainText(valueView.getText().toString(), new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show("复制成功");
                    }
                });
            }
        });
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_customer";
    }

    @Override
    protected void initView(View rootView) {
        setCopyRow(rootView, "xt_ll_customer_item", "xt_customer_item_qq");
        setCopyRow(rootView, "xt_ll_customer_item_two", "xt_customer_item_wx");
    }
}
