/*
 * Shows one spend order, fetched by its order number, and lets the user cancel it. initData reads
 * the number from the arguments built by toBundle and posts it with the stored token to the detail
 * endpoint. It parses the JSON into an OrderInfoBean and fills the views that initView bound,
 * styling them by order status. The cancel text opens a confirm dialog whose confirm button posts
 * a cancel request for the same number, and a confirmed cancel runs the host's back callback. The
 * field ordernumber is shared by loading and cancelling, and the views must be bound before the
 * detail response arrives.
 */
package com.ixtalor.sdk.ui.order;

import android.app.AlertDialog;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.core.util.LogHelper;
import com.ixtalor.core.util.ResHelper;
import com.ixtalor.core.util.TextHelper;
import com.ixtalor.core.util.ToastHelper;
import com.ixtalor.core.widget.MaterialToolBar;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.db.AccountManager;
import com.ixtalor.sdk.data.model.OrderInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailFragment extends BaseFragment {

  /**
   * Argument key written by toBundle and read back in initData, so both sides must use this same
   * key.
   */
  private static final String EXTRA_ORDER_NUMBER = "order_number";

  private LinearLayout llOperating;
  private TextView     tvCancel;
  private TextView     tvMakeUp;

  private TextView order_info_states;
  private TextView order_name;
  private TextView order_amount;
  private TextView order_number;
  private TextView order_time;
  private LinearLayout pay_type;

  /**
   * Set from the arguments in initData and sent again by orderCancel as the order to cancel.
   */
  private String    ordernumber;
  /**
   * Assigned only when a detail response reports success, so it stays null until then.
   */
  private OrderInfoBean orderBean;

  /**
   * The most recently created confirm dialog. Both dialog listeners dismiss through it, and it is
   * null until showCancelConfirmDialog first runs.
   */
  private AlertDialog alertDialog;
  private TextView        dialogSubmit;
  private TextView        dialogCancel;

  /**
   * Supplied by the host through setOnBackCallback and run on toolbar navigation and after a
   * confirmed cancel. When it is null, both of those do nothing.
   */
  private Runnable onBackCallback;

  /**
   * Dismisses the dialog without sending any request.
   */
  private View.OnClickListener onCancelListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (alertDialog != null) {
        alertDialog.dismiss();
      }
    }
  };
  /**
   * Sends the cancel only when a dialog exists, and dismisses that dialog before the request
   * starts.
   */
  private View.OnClickListener onConfirmListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (alertDialog != null) {
        alertDialog.dismiss();
        orderCancel();
      }
    }
  };

  /**
   * Posts token, order number and the fixed order_type "spend" to operateOrder. Without a token it
   * shows a login toast and sends nothing. Success is decided by data.status, not by the top-level
   * code.
   */
  private void orderCancel() {
    String token = AccountManager.with().getToken();
    if(TextHelper.isNotEmpty(token)) {
      Map<String, String> map = new HashMap<>();
      map.put("token",token);
      map.put("ordernumber",ordernumber);
      map.put("order_type","spend");
      //取消订单
      ClientRequest.with().post(HostConstants.operateOrder, map, new Callback.CommonCallback<String>() {
        @Override
        public void onSuccess(String result) {
          LogHelper.d("取消订单：" + result);
          try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            String msg = jsonObject.optString("msg");
            JSONObject dataObject = jsonObject.optJSONObject("data");
            // optInt returns 0 for an absent field, and a missing data object also gives 0, so
            // either case takes the failure branch and shows the server's msg.
            int status = dataObject != null ? dataObject.optInt("status") : 0;
            if (status == 1) {
              ToastHelper.show("订单取消成功");
              // The host's callback runs only after a confirmed cancel, so it can leave this
              // screen or refresh.
              if (onBackCallback != null) {
                onBackCallback.run();
              }
            } else {
              ToastHelper.show(msg);
            }
          } catch (JSONException e) {
            LogHelper.e(":取消订单数据解析异常");
          }
        }

        // Network errors and cancellations are only logged, and onFinished does nothing.
        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
          LogHelper.e(ex.getMessage());
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
          LogHelper.e(cex.getMessage());
        }

        @Override
        public void onFinished() {

        }
      });
    }else{
      ToastHelper.show("请先登录");
    }
  }

  /**
   * Inflates the confirm layout by resource name, shows the dialog, then sizes its window from the
   * display size, so a new dialog and new listeners are created on each call.
   */
  private void showCancelConfirmDialog() {
    View view = View.inflate(getActivity(), ResHelper.getLayout(getActivity(), "xt_dialog_order_cancel_confirm"), null);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view);
    alertDialog = builder.create();
    alertDialog.show();
    Window window = alertDialog.getWindow();
    WindowManager windowManager = window.getWindowManager();
    Display display = windowManager.getDefaultDisplay();
    Point point = new Point();
    display.getSize(point);

    //设置宽高
    if (point.x >= point.y) {
      window.getAttributes().width = (int) (point.y * 0.7f * 1.1);
      window.getAttributes().height = (int) (point.y * 0.6f);
    } else {
      window.getAttributes().width = (int) (point.x * 0.7f);
      window.getAttributes().height = (int) (point.x * 0.6f);
    }
    window.setGravity(Gravity.CENTER);

    // Buttons are found by view-name lookup inside the inflated layout, not by generated ids.
    dialogSubmit = ResHelper.findViewById(view, "xt_alert_dialog_tv_confirm_submit");
    dialogCancel = ResHelper.findViewById(view, "xt_alert_dialog_tv_confirm_cancel");

    dialogSubmit.setOnClickListener(onConfirmListener);
    dialogCancel.setOnClickListener(onCancelListener);
  }

  /**
   * Builds the arguments to attach to this fragment, so that initData can read the order number
   * back under the same key.
   */
  public static Bundle toBundle(String orderNumber) {
    Bundle bundle = new Bundle();
    bundle.putString(EXTRA_ORDER_NUMBER, orderNumber);
    return bundle;
  }

  @Override
  protected String getLayoutResName() {
    return "xt_fragment_order_detail";
  }

  /**
   * Binds views by resource name. onSuccess in initData writes into these fields, so this must run
   * before a detail response arrives.
   */
  @Override
  protected void initView(View rootView) {
    MaterialToolBar order_detail_toolbar = findViewById(rootView, "order_detail_toolbar");
    order_detail_toolbar.setTitleSize(16.0f);
    order_detail_toolbar.setTitleCentered(false);
    // Toolbar navigation delegates leaving the screen to the host callback.
    order_detail_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (onBackCallback != null) {
          onBackCallback.run();
        }
      }
    });

    llOperating = findViewById(rootView, "xt_ll_order_info_operating");
    tvCancel = findViewById(rootView, "xt_tv_order_info_cancel");
    tvMakeUp = findViewById(rootView, "xt_tv_order_info_make_up");

    order_info_states = findViewById(rootView, "xt_tv_order_info_states");
    order_name = findViewById(rootView, "xt_tv_order_name");
    order_amount = findViewById(rootView, "xt_tv_order_amount");
    order_number = findViewById(rootView, "xt_tv_order_number");
    order_time = findViewById(rootView, "xt_tv_order_time");
    pay_type = findViewById(rootView, "xt_ll_pay_type");

    // Cancelling always goes through the confirm dialog first; the request is sent only from its
    // confirm button.
    tvCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showCancelConfirmDialog();
      }
    });
  }

  @Override
  protected void initData() {
    // Missing arguments fall back to an empty bundle, so ordernumber becomes null instead of the
    // read throwing.
    Bundle        args = getArguments() != null ? getArguments() : Bundle.EMPTY;
    ordernumber = args.getString(EXTRA_ORDER_NUMBER);
    String token = AccountManager.with().getToken();
    // Without a token no request is made; only a login toast is shown.
    if(TextHelper.isNotEmpty(token)) {
      Map<String, String> map = new HashMap<>();
      map.put("token",token);
      map.put("ordernumber",ordernumber);
      ClientRequest.with().post(HostConstants.getSpendOrderDetail, map, new Callback.CommonCallback<String>() {
        @Override
        public void onSuccess(String result) {
          LogHelper.d("订单详情数据：" + result);
          try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.optInt("code");
            String msg = jsonObject.optString("msg");
            // Only a code equal to ResultBody.SUCCESS is parsed. Any other code shows a fixed
            // no-details toast and ignores msg.
            if (code == ResultBody.SUCCESS) {
              JSONObject dataObject = jsonObject.optJSONObject("data");
              JSONObject object = dataObject.optJSONObject("orderInfo");

              // Copies orderInfo into the bean. optString gives "" and optInt gives 0 for absent
              // keys, so an order missing status is shown in the status-0 style.
              orderBean = new OrderInfoBean();
              orderBean.setOrdernumber(object.optString("ordernumber"));
              orderBean.setGame_name(object.optString("game_name"));
              orderBean.setOrderamount(object.optString("orderamount"));
              orderBean.setStatus(object.optInt("status"));
              orderBean.setCreatetime(object.optString("createtime"));
              orderBean.setPayamount(object.optString("payamount"));
              orderBean.setNickname(object.optString("nickname"));

              JSONArray order_goods_array = object.optJSONArray("order_goods");
              // The goods list is set only when the array is non-empty, so getOrder_goods may
              // return null; the check before the title relies on this.
              if (order_goods_array != null && order_goods_array.length() > 0) {
                List<OrderInfoBean.OrderGoodsBean> goodsBeanList = new ArrayList<>();
                for (int i = 0; i < order_goods_array.length(); i++) {
                  OrderInfoBean.OrderGoodsBean goodsBean = new OrderInfoBean.OrderGoodsBean();
                  goodsBean.setName(order_goods_array.optJSONObject(i).optString("name"));
                  goodsBean.setDetails(order_goods_array.optJSONObject(i).optString("details"));
                  goodsBeanList.add(goodsBean);
                }
                orderBean.setOrder_goods(goodsBeanList);
              }

              JSONArray order_pay_logs_array = object.optJSONArray("order_pay_logs");
              // Same rule as goods: the pay-log list stays null when the array is absent or empty.
              if (order_pay_logs_array != null && order_pay_logs_array.length() > 0) {
                List<OrderInfoBean.OrderPayLogsBean> payLogsBeanList = new ArrayList<>();
                for (int i = 0; i < order_pay_logs_array.length(); i++) {
                  OrderInfoBean.OrderPayLogsBean payLogsBean = new OrderInfoBean.OrderPayLogsBean();
                  payLogsBean.setPaycodename(order_pay_logs_array.optJSONObject(i).optString("paycodename"));
                  payLogsBean.setAmount(order_pay_logs_array.optJSONObject(i).optString("amount"));
                  payLogsBean.setPaynumber(order_pay_logs_array.optJSONObject(i).optString("paynumber"));
                  payLogsBean.setStatus(order_pay_logs_array.optJSONObject(i).optInt("status"));
                  payLogsBean.setCreatetime(order_pay_logs_array.optJSONObject(i).optString("createtime"));
                  payLogsBeanList.add(payLogsBean);
                }
                orderBean.setOrder_pay_logs(payLogsBeanList);
              }

              // 0: waiting for payment, 1: success, 2: failed, 4: closed
              switch (orderBean.getStatus()) {
                case 0:
                  // setCompoundDrawables needs explicit bounds, so each icon is sized to its
                  // minimum width and height before it is attached.
                  Drawable waitIcon = getDrawable("xt_order_wait");
                  waitIcon.setBounds(0, 0, waitIcon.getMinimumWidth(), waitIcon.getMinimumHeight());
                  order_info_states.setCompoundDrawables(waitIcon, null, null, null);
                  order_info_states.setText("待支付");

                  // The make-up label shows the amount still payable, e.g. payamount "6.00" gives
                  // "￥6.00" followed by the continue-payment text.
                  tvMakeUp.setText("￥" + orderBean.getPayamount() + " 继续支付");
                  // The operating bar with cancel and make-up is visible for statuses 0 and 2.
                  // Those cases use the accent color for the amount, while 1 and 4 hide the bar
                  // and use the other color.
                  llOperating.setVisibility(View.VISIBLE);
                  order_amount.setTextColor(ResHelper.getColor(getActivity(), "xt_color_accent"));
                  break;
                case 1:
                  Drawable successIcon = getDrawable("xt_order_success");
                  successIcon.setBounds(0, 0, successIcon.getMinimumWidth(), successIcon.getMinimumHeight());
                  order_info_states.setCompoundDrawables(successIcon, null, null, null);
                  order_info_states.setText("交易成功");

                  tvMakeUp.setText("￥" + orderBean.getPayamount() + " 继续支付");
                  llOperating.setVisibility(View.GONE);
                  order_amount.setTextColor(ResHelper.getColor(getActivity(), "xt_color_zi_hui"));
                  break;
                case 2:
                  Drawable failIcon = getDrawable("xt_order_fail");
                  failIcon.setBounds(0, 0, failIcon.getMinimumWidth(), failIcon.getMinimumHeight());
                  order_info_states.setCompoundDrawables(failIcon, null, null, null);
                  order_info_states.setText("交易失败");

                  tvMakeUp.setText("￥" + orderBean.getPayamount() + " 继续支付");
                  llOperating.setVisibility(View.VISIBLE);
                  order_amount.setTextColor(ResHelper.getColor(getActivity(), "xt_color_accent"));
                  break;
                case 4:
                  Drawable cancelIcon = getDrawable("xt_order_cancel");
                  cancelIcon.setBounds(0, 0, cancelIcon.getMinimumWidth(), cancelIcon.getMinimumHeight());
                  order_info_states.setCompoundDrawables(cancelIcon, null, null, null);
                  order_info_states.setText("交易关闭");

                  tvMakeUp.setText("￥" + orderBean.getPayamount() + " 继续支付");
                  llOperating.setVisibility(View.GONE);
                  order_amount.setTextColor(ResHelper.getColor(getActivity(), "xt_color_zi_hui"));
                  break;
              }
              // The title uses only the first goods item's name; with no goods the layout's own
              // text stays.
              if (orderBean.getOrder_goods() != null && orderBean.getOrder_goods().size() > 0) {
                order_name.setText("购买游戏内"+orderBean.getOrder_goods().get(0).getName()+"商品");
              }
              // The order amount is shown as an outgoing spend, e.g. "30" becomes "-30".
              order_amount.setText("-"+orderBean.getOrderamount());
              order_number.setText(orderBean.getOrdernumber());
              order_time.setText(orderBean.getCreatetime());

              // Only pay logs with status 1 produce a row. Each row shows paycodename with a
              // trailing full-width colon and the amount after a yuan sign.
              if(orderBean.getOrder_pay_logs()!=null&&orderBean.getOrder_pay_logs().size()>0){
                for(int i=0;i<orderBean.getOrder_pay_logs().size();i++){
                  OrderInfoBean.OrderPayLogsBean payLogsBean = orderBean.getOrder_pay_logs().get(i);
                  if(payLogsBean.getStatus()==1){
                     // The row is inflated with no parent and attached by addView below.
                     View view = LayoutInflater.from(getActivity()).inflate(ResHelper.getLayout(getActivity(),"xt_order_info_pay_type"),null);
                     TextView payTypeView = ResHelper.findViewById(view,"xt_order_info_pay_type");
                     TextView payAmountView = ResHelper.findViewById(view,"xt_order_info_pay_amount");
                     payTypeView.setText(payLogsBean.getPaycodename()+"：");
                     payAmountView.setText("￥"+payLogsBean.getAmount());
                     // Rows are appended to the fragment's pay_type container. Loading again
                     // without clearing the container would add the rows twice.
                     OrderDetailFragment.this.pay_type.addView(view);
                   }
                }
              }
            } else {
              ToastHelper.show("暂无订单详情");
            }
          } catch (JSONException e) {
            e.printStackTrace();
            LogHelper.e("订单详情数据解析异常");
          }
        }

        // Request errors and cancellations are logged only, so the screen keeps its layout
        // defaults.
        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
          LogHelper.e(ex.getMessage());
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
          LogHelper.e(cex.getMessage());
        }

        @Override
        public void onFinished() {

        }
      });
    }else{
      ToastHelper.show("请先登录");
    }
  }

  /**
   * Should be called before the user can navigate back or confirm a cancel; until then both
   * actions do nothing.
   */
  public void setOnBackCallback(Runnable onBackCallback) {
    this.onBackCallback = onBackCallback;
  }
}
