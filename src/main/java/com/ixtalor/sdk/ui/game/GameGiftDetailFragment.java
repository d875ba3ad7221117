/*
 * Shows one gift handed in through the argument bundle that toBundle builds, and lets the user
 * claim it or copy a key it already holds. Claiming posts the login token and gift id to the
 * gift-code endpoint and reads the key out of the reply. On success it marks the held gift as
 * claimed, stores the key and shows the code in GameGiftReceiveDialog. It then passes the updated
 * gift to the receive callback and swaps the claim button for the copy button. initData reads
 * views that initView binds, so initView must run first.
 */
package com.ixtalor.sdk.ui.game;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.image.ImageManagerImpl;
import com.ixtalor.core.provider.ApplicationWrapper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.GameGiftList;
import com.ixtalor.sdk.ui.common.LoadingDialogWrapper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GameGiftDetailFragment extends BaseFragment {

    /**
     * Bundle key shared by toBundle and initData; the gift only reaches the screen if both use it.
     */
    private static final String EXTRA_GAME_GIFT_DETAIL = "game_gift_detail";

    private ImageView ivGameIcon;
    private TextView  tvGiftName;
    private TextView  tvGameName;
    private TextView  tvGiftReceiver;
    private TextView  tvGiftCopy;
    private TextView  tvGiftPeriod;
    private TextView  tvGiftContent;
    private TextView  tvGiftInstructions;

    private GameGiftList gameGift;

    private Callback.Callable<GameGiftList> onReceiveGiftCallback;
    private Runnable                        onBackCallback;

    private LoadingDialogWrapper loadingDialog;

    /**
     * Builds the arguments a caller sets on this fragment before showing it.
     */
    public static Bundle toBundle(GameGiftList gameGiftList) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_GAME_GIFT_DETAIL, gameGiftList);
        return bundle;
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_game_gift_detail";
    }

    @Override
    protected void initData() {
        // A missing argument bundle is replaced by Bundle.EMPTY, so the lookup never runs on a
        // null bundle.
        Bundle arguments = getArguments() != null ? getArguments() : Bundle.EMPTY;
        gameGift = arguments.getParcelable(EXTRA_GAME_GIFT_DETAIL);

        tvGiftName.setText(gameGift.getName());
        tvGameName.setText(gameGift.getGameName());
        tvGiftInstructions.setText(gameGift.getInstructions());
        tvGiftContent.setText(gameGift.getContent());
        // The period is the start and end joined by a hyphen: a start of A and an end of B gives
        // "A-B".
        tvGiftPeriod.setText(String.format("%s-%s", gameGift.getStartTime(), gameGift.getEndTime()));
        ImageManagerImpl.with().bind(ivGameIcon, gameGift.getIcon(), ApplicationWrapper.getImageDefaultOption());

        // Status 1 means claimed and shows only the copy button; 0 shows only the claim button.
        // Any other value leaves both as the layout set them. INVISIBLE keeps each button's space,
        // so swapping them does not shift the layout.
        if (gameGift.getGiftStatus() == 1) {
            tvGiftReceiver.setVisibility(View.INVISIBLE);
            tvGiftCopy.setVisibility(View.VISIBLE);
        } else if (gameGift.getGiftStatus() == 0) {
            tvGiftReceiver.setVisibility(View.VISIBLE);
            tvGiftCopy.setVisibility(View.INVISIBLE);
        }

        tvGiftReceiver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // gameGift is read when the click happens, so the id comes from whatever gift the
                // field holds then.
                receiveGift(gameGift.getId());
            }
        });

        tvGiftCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the stored key to TextHelper.plainText; the runnable shows a "gift code
                // copied" toast.
                TextHelper.plainText(gameGift.getKey(), new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.show("成功复制礼包码");
                    }
                });
            }
        });
    }

    @Override
    protected void initView(View view) {
        // Created here because every receiveGift callback path dismisses it.
        loadingDialog = LoadingDialogWrapper.create(getActivity());

        MaterialToolBar toolBar = findViewById(view, "game_gift_detail_toolbar");
        toolBar.setTitleSize(16.0F);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no back callback set, the toolbar's navigation tap does nothing.
                if (onBackCallback != null) onBackCallback.run();
            }
        });

        ivGameIcon = findViewById(view, "xt_gift_icon");
        tvGiftName = findViewById(view, "xt_gift_name");
        tvGameName = findViewById(view, "xt_game_name");
        tvGiftReceiver = findViewById(view, "xt_gift_receive");
        tvGiftCopy = findViewById(view, "xt_gift_copy");
        tvGiftPeriod = findViewById(view, "xt_gift_period");
        tvGiftContent = findViewById(view, "xt_gift_content");
        tvGiftInstructions = findViewById(view, "xt_gift_instructions");
    }

    public void setOnReceiveGiftCallback(Callback.Callable<GameGiftList> onReceiveGiftCallback) {
        this.onReceiveGiftCallback = onReceiveGiftCallback;
    }

    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }

    /**
     * With no login token it shows a "please log in first" toast and sends nothing.
     */
    private void receiveGift(final int giftID) {
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> map = new HashMap<>();
        map.put("token", token);
        map.put("gift_id", String.valueOf(giftID));
        // prepare turns the raw reply string into the ResultBody that onSuccess receives.
        ClientRequest.with().post(HostConstants.getGiftCode, map, new Callback.PrepareCallback<String, ResultBody<String>>() {
            @Override
            public ResultBody<String> prepare(String rawValue) throws Throwable {
                LogHelper.e("领取礼包：" + rawValue);
                JSONObject jsonObject = new JSONObject(rawValue);
                // With org.json, optInt gives 0 for a missing code and optString gives "" for a
                // missing msg.
                int code = jsonObject.optInt("code");
                String message = jsonObject.optString("msg");
                // The gift code is the key field of the data object; a plain string or number under
                // data yields a body without data.
                return jsonObject.has("data")
                        && jsonObject.optJSONObject("data") != null
                        ? ResultBody.create(jsonObject.optJSONObject("data").optString("key"), code, message)
                        : ResultBody.<String>create(code, message);
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                // Cancellation and errors both show a "network error" toast and leave the buttons
                // unchanged.
                ToastHelper.show("网络异常");
                LogHelper.e(cex.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                ToastHelper.show("网络异常");
                LogHelper.e(throwable.getMessage());
                loadingDialog.dismiss();
            }

            @Override
            public void onSuccess(ResultBody<String> resultBody) {
                loadingDialog.dismiss();
                // The model is updated before the callback runs, so the receiver gets the claimed
                // status and the new key.
                if (resultBody.getCode() == ResultBody.SUCCESS) {
                    gameGift.setGiftStatus(1);
                    gameGift.setKey(resultBody.getData());
                    GameGiftReceiveDialog.getInstance(getChildFragmentManager(), resultBody.getData());
                    if (onReceiveGiftCallback != null) {
                        onReceiveGiftCallback.call(gameGift);
                    }

                    // The same rule as in initData; with status just set to 1, this takes the
                    // first branch and shows the copy button.
                    if (gameGift.getGiftStatus() == 1) {
                        tvGiftReceiver.setVisibility(View.INVISIBLE);
                        tvGiftCopy.setVisibility(View.VISIBLE);
                    } else if (gameGift.getGiftStatus() == 0) {
                        tvGiftReceiver.setVisibility(View.VISIBLE);
                        tvGiftCopy.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // On a failure code the server's message is shown and the gift stays
                    // unclaimed.
                    ToastHelper.show(resultBody.getMsg());
                }
            }

            @Override
            public void onFinished() {

            }
        });
    }
}
