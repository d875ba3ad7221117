/*
 * Shows a side-menu dialog with five tabs. Each tab is an OnMenuFragmentCallback that builds its
 * own fragment, icon and title when asked. Tapping a row marks it selected in MenuNavTabAdapter
 * and swaps the tab's new fragment into the menu_container view. The dialog sits at the start edge
 * at full height, with a width that depends on orientation, and it swallows the back key. Red-dot
 * badges on the game and message tabs come from a server request. That request runs on start and
 * again whenever either of those tab fragments asks for a refresh.
 */
package com.ixtalor.sdk.ui.menu;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixtalor.core.base.BaseDialogFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.DisplayHelper;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.ui.account.AccountFragment;
import com.ixtalor.sdk.ui.customer.CustomerServiceFragment;
import com.ixtalor.sdk.ui.game.GameDiscountFragment;
import com.ixtalor.sdk.ui.menu.adapter.MenuNavTabAdapter;
import com.ixtalor.sdk.ui.menu.callback.OnMenuFragmentCallback;
import com.ixtalor.sdk.ui.menu.callback.OnMenuRefreshCallback;
import com.ixtalor.sdk.ui.msg.MsgCenterFragment;
import com.ixtalor.sdk.ui.welfare.WelfareFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description 菜单类
 */
public class MenuFragment extends BaseDialogFragment {

    /**
     * Holds the child tab fragment, and every replace targets its id. It must be found in initView
     * before setFragmentNavigation first runs.
     */
    private FrameLayout menuContainerView;
    /**
     * Created with the fragment so initData can fill it and initView can bind it to the list. It
     * holds each tab's selected and badge flags.
     */
    private final MenuNavTabAdapter adapter = new MenuNavTabAdapter();

    @Override
    protected String dialogStyle() {
        return "AppTheme.ThemeOverlay.Menu";
    }

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_menu";
    }

    @Override
    protected void initData() {
        // The order of these callbacks fixes the tab positions: 0 account, 1 game, 2 welfare, 3
        // message, 4 service. getMessageBadgeCount relies on positions 1 and 3, so any reordering
        // here must be matched there.
        adapter.setDataChanged(
                new OnMenuFragmentCallback() {
                    @Override
                    public Fragment createFragment() {
                        return new AccountFragment();
                    }

                    @Override
                    public Drawable createTabIcon() {
                        return formatTabIcon(MenuFragment.this.getActivity(), "xt_draw_menu_account_selector");
                    }

                    @Override
                    public String createTitle() {
                        return "账户";
                    }
                },
                new OnMenuFragmentCallback() {
                    @Override
                    public Fragment createFragment() {
                        // The game fragment can call back to re-fetch the badge counts, so the red
                        // dot on tab 1 follows its changes.
                        return new GameDiscountFragment()
                                .setOnMenuRefreshCallback(new OnMenuRefreshCallback() {
                                    @Override
                                    public void onMenuRefreshBadge() {
                                        getMessageBadgeCount();
                                    }
                                });
                    }

                    @Override
                    public Drawable createTabIcon() {
                        return formatTabIcon(MenuFragment.this.getActivity(), "xt_draw_menu_game_selector");
                    }

                    @Override
                    public String createTitle() {
                        return "游戏";
                    }
                },
                new OnMenuFragmentCallback() {
                    @Override
                    public Fragment createFragment() {
                        return new WelfareFragment();
                    }

                    @Override
                    public Drawable createTabIcon() {
                        return formatTabIcon(MenuFragment.this.getActivity(), "xt_draw_menu_welfare_selector");
                    }

                    @Override
                    public String createTitle() {
                        return "福利";
                    }
                },
                new OnMenuFragmentCallback() {
                    @Override
                    public Fragment createFragment() {
                        // Same refresh hook as the game tab, so the message fragment can update or
                        // clear the red dot on tab 3.
                        return new MsgCenterFragment()
                                .setOnMenuRefreshCallback(
                                        new OnMenuRefreshCallback() {
                                            @Override
                                            public void onMenuRefreshBadge() {
                                                getMessageBadgeCount();
                                            }
                                        });
                    }

                    @Override
                    public Drawable createTabIcon() {
                        return formatTabIcon(MenuFragment.this.getActivity(), "xt_draw_menu_message_selector");
                    }

                    @Override
                    public String createTitle() {
                        return "消息";
                    }
                },
                new OnMenuFragmentCallback() {
                    @Override
                    public Fragment createFragment() {
                        return new CustomerServiceFragment();
                    }

                    @Override
                    public Drawable createTabIcon() {
                        return formatTabIcon(MenuFragment.this.getActivity(), "xt_draw_menu_service_selector");
                    }

                    @Override
                    public String createTitle() {
                        return "客服";
                    }
                });
        // Opens tab 0, account, by default. This replace uses menuContainerView, so initView must
        // already have run.
        setFragmentNavigation(0);
        // 红点提示
        getMessageBadgeCount();
    }

    @Override
    protected void initView(View rootView) {
        // The window is null-checked before use. The flags hide the status bar and paint the
        // window and navigation bar white.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            window.setNavigationBarColor(Color.WHITE);
        }
        menuContainerView = findViewById(rootView, "menu_container");
        ListView listView = findViewById(rootView, "menu_list_view");
        listView.setAdapter(adapter);
        // A row's position equals its index in the adapter, so a tap switches straight to that
        // tab.
        listView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view, int position, long id) {
                        setFragmentNavigation(position);
                    }
                });
        getDialog()
                .setOnKeyListener(
                        new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(
                                    DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Returning true for the back key consumes both its down and up
                                // events, so back never closes this dialog. Other keys fall
                                // through to default handling.
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    LogHelper.e("点击返回按钮");
                                    return true;
                                }
                                return false;
                            }
                        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Resizes the dialog as soon as the orientation changes, rather than waiting for the next
        // resume.
        refreshWindowSize(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies the size from the current configuration each time the fragment resumes.
        refreshWindowSize(getResources().getConfiguration());
    }

    /**
     * 1.刷新菜单显示
     *
     * @param configuration Configuration
     */
    private void refreshWindowSize(Configuration configuration) {
        // Portrait gives 300dp of width and landscape 350dp. Height always matches the parent, and
        // start gravity docks the panel on the left in left-to-right layouts.
        boolean isPortrait = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
        setDialogWidthAndHeight(
                DisplayHelper.dp2px(getActivity(), isPortrait ? 300 : 350), ViewGroup.LayoutParams.MATCH_PARENT);
        setGravity(Gravity.START);
    }

    /**
     * 2.切换菜单内容
     *
     * @param position int
     */
    private void setFragmentNavigation(int position) {
        // set item 图标状态
        adapter.setNavTabSelected(position);
        // replace fragment
        OnMenuFragmentCallback item = adapter.getItem(position);
        // A new fragment is built on every switch, even when the same tab is tapped again. The
        // replaced fragment is dropped along with its state.
        Fragment fragment = item.createFragment();
        // commitAllowingStateLoss lets the switch go through after the activity has saved its
        // state instead of throwing. The change may then be missing after a restore.
        getChildFragmentManager()
                .beginTransaction()
                .replace(menuContainerView.getId(), fragment)
                .commitAllowingStateLoss();
    }

    /**
     * 3.获取红点数字
     */
    private void getMessageBadgeCount() {
        // Without a token no request is sent: the user gets a "please log in" toast and the
        // existing badges stay as they are.
        String token = AccountManager.with().getToken();
        if (TextHelper.isEmpty(token)) {
            ToastHelper.show("请先登录");
            return;
        }
        Map<String, String> postRequest = new HashMap<>();
        postRequest.put("token", token);
        ClientRequest.with()
                .post(
                        HostConstants.getRedBall,
                        postRequest,
                        new Callback.PrepareCallback<String, ResultBody<Pair<Integer, Integer>>>() {
                            @Override
                            public ResultBody<Pair<Integer, Integer>> prepare(String jsonString)
                                    throws Throwable {
                                // code and msg fall back to 0 and an empty string when the reply
                                // lacks them.
                                JSONObject jsonObject = new JSONObject(jsonString);
                                int code = jsonObject.optInt("code");
                                String msg = jsonObject.optString("msg");
                                // A reply whose data is missing or is not a JSON object yields a
                                // result that carries only code and msg.
                                if (!jsonObject.has("data") || jsonObject.optJSONObject("data") == null) {
                                    return ResultBody.create(code, msg);
                                }
                                // Missing tidings or gamedraw fields count as 0 through optInt.
                                // For example, data {"tidings":3,"gamedraw":0} becomes the pair
                                // (3, 0).
                                JSONObject data = jsonObject.optJSONObject("data");
                                // 消息
                                int tidings = data != null ? data.optInt("tidings") : 0;
                                // 游戏开奖状态
                                int gameDraw = data != null ? data.optInt("gamedraw") : 0;
                                // The pair's first value is the message count and its second is
                                // the game draw count.
                                return ResultBody.create(Pair.create(tidings, gameDraw), code, msg);
                            }

                            @Override
                            public void onCancelled(Callback.CancelledException cex) {

                            }

                            @Override
                            public void onError(Throwable ex, boolean isOnCallback) {
                                // Network errors are only logged, and the badges keep their
                                // previous state.
                                LogHelper.e(ex.getMessage());
                            }

                            @Override
                            public void onFinished() {

                            }

                            @Override
                            public void onSuccess(ResultBody<Pair<Integer, Integer>> result) {
                                if (result.getCode() == ResultBody.SUCCESS) {
                                    int tidings = result.getData().first;
                                    int gameDraw = result.getData().second;
                                    // For example, pair (3, 0) hides the dot on game tab 1 and
                                    // shows it on message tab 3. Any count above zero shows a dot;
                                    // the number itself is never displayed.
                                    adapter.setBadgeView(1, gameDraw > 0);
                                    adapter.setBadgeView(3, tidings > 0);
                                } else {
                                    // A non-success code is logged and the badges are left
                                    // unchanged.
                                    LogHelper.e(result.getMsg());
                                }
                            }
                        });
    }
}
