/*
 * Shows the welfare description layout under a toolbar whose navigation click runs a back action
 * supplied by the host, if one has been set.
 */
package com.ixtalor.sdk.ui.wallet;

import android.view.View;

import com.ixtalor.core.base.BaseFragment;
import com.ixtalor.core.widget.MaterialToolBar;

public class WelfareDescriptionFragment extends BaseFragment {

    /**
     * Null until setOnBackCallback is called; until then, a navigation click does nothing.
     */
    private Runnable onBackCallback;

    @Override
    protected String getLayoutResName() {
        return "xt_fragment_welfare_description";
    }

    @Override
    protected void initView(View rootView) {
        MaterialToolBar toolBar = findViewById(rootView, "welfare_description_toolbar");
        toolBar.setTitleSize(16);
        toolBar.setTitleCentered(false);
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackCallback != null) {
                    onBackCallback.run();
                }
            }
        });
    }

    /**
     * Call this before the user can tap the toolbar for back navigation to have any effect.
     */
    public void setOnBackCallback(Runnable onBackCallback) {
        this.onBackCallback = onBackCallback;
    }
}
