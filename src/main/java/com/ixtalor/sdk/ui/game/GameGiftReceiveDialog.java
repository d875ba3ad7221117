/*
 * Shows a claimed gift code passed in through its arguments and copies it when the receive button
 * is tapped, then closes itself. getInstance builds the arguments and shows the dialog in one
 * call, tagged with the class's simple name. initData fills views that initView binds, so the
 * binding must come first.
 */
package com.ixtalor.sdk.ui.game;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;

public class GameGiftReceiveDialog extends BaseDialogFragment {

    /**
     * Bundle key shared by getInstance and initData.
     */
    private static final String EXTRA_GIFT_CODE = "gift_code";

    private TextView giftCodeView;
    private TextView receiveView;

    public static GameGiftReceiveDialog getInstance(FragmentManager manager, String giftCode) {
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_GIFT_CODE, giftCode);
        String tag = GameGiftReceiveDialog.class.getSimpleName();
        // showDialog receives the bundle and returns the dialog it shows, which getInstance
        // returns to its caller.
        return new GameGiftReceiveDialog().showDialog(manager, tag, bundle);
    }

    @Override
    protected String getLayoutResName() {
        return "xt_dialog_gift_receive";
    }

    @Override
    protected void initData() {
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        // The code is captured as a final local, so the click copies the value read here.
        final String giftCode = arguments.getString(EXTRA_GIFT_CODE);
        giftCodeView.setText(giftCode);
        receiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextHelper.plainText(giftCode, new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show("成功复制礼包码");
                    }
                });
                // dismissAllowingStateLoss closes the dialog even if the host's state has already
                // been saved.
                dismissAllowingStateLoss();
            }
        });
    }

    @Override
    protected void initView(View view) {
        giftCodeView = findViewById(view, "game_gift_receive_code");
        receiveView = findViewById(view, "game_gift_receive");
    }
}
