/*
 * Inflates a named footer layout, finds its spinner and title by id name, and switches the title
 * text and the spinner's visibility as a pull moves through its idle, armed and loading stages.
 */
package com.ixtalor.core.widget.spring;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixtalor.core.util.ResHelper;

/**
 * Load-more footer: a title, and a spinner while loading.
 */
public class SimpleFooter extends BaseIndicator {

    private final View progressBar;
    private final TextView title;

    public SimpleFooter(Context context) {
        super(context, "xt_spring_view_default_footer");
        progressBar = ResHelper.findViewById(this, "xt_default_footer_progressbar");
        title = ResHelper.findViewById(this, "xt_default_footer_title");
    }

    @Override
    protected void onDrag(boolean over) {
        progressBar.setVisibility(GONE);
        title.setText(over ? "松开加载更多" : "上拉加载更多");
    }

    @Override
    protected void onStart() {
        progressBar.setVisibility(VISIBLE);
        title.setText("正在加载...");
    }

    @Override
    protected void onFinish() {
        // Finishing reuses the idle pull stage, which hides the spinner and restores the pull
        // prompt.
        onDrag(false);
    }
}
