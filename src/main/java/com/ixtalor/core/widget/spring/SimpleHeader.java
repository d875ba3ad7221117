package com.ixtalor.core.widget.spring;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;

/**
 * Pull-to-refresh header: an arrow and a title, and a spinner while refreshing.
 */
public class SimpleHeader extends BaseIndicator {

    private final View arrow;
    private final View progressBar;
    private final TextView title;

    public SimpleHeader(Context context) {
        super(context, "xt_spring_view_default_header");
        arrow = ResHelper.findViewById(this, "xt_default_header_arrow");
        progressBar = ResHelper.findViewById(this, "xt_default_header_progressbar");
        title = ResHelper.findViewById(this, "xt_default_header_title");
    }

    @Override
    protected void onDrag(boolean over) {
        // The arrow points down while pulling and up once a release would refresh.
        arrow.setRotation(over ? 180 : 0);
        // The arrow shows again after onStart hid it.
        arrow.setVisibility(VISIBLE);
        progressBar.setVisibility(GONE);
        title.setText(over ? "松开刷新" : "下拉刷新");
    }

    @Override
    protected void onStart() {
        arrow.setVisibility(GONE);
        progressBar.setVisibility(VISIBLE);
        title.setText("正在刷新...");
    }

    @Override
    protected void onFinish() {
        // After a refresh the header returns to its idle pull state, with the arrow down.
        onDrag(false);
    }
}
