/*
 * Checks the read marks and unread dots of the message center (tab 3): notices and activity
 * messages in the first test, feedback replies in the second. Reading one of two notices leaves
 * the notice dot lit and reading the second clears it, while the menu's tab-3 dot stays until the
 * activity message is read as well. The replies test builds its own data: feedback sends two
 * messages through the customer-service tab, and the server replies to the first one in between,
 * so the list holds one answered and one unanswered entry.
 */
package com.ixtalor.sdk.menu.tabs;

import android.webkit.WebView;
import android.widget.ListView;

import com.ixtalor.sdk.ui.customer.CustomerServiceFragment;
import com.ixtalor.sdk.ui.customer.FeedbackDialog;
import com.ixtalor.sdk.ui.msg.ActiveDetailFragment;
import com.ixtalor.sdk.ui.msg.ActiveListFragment;
import com.ixtalor.sdk.ui.msg.FeedBackDetailFragment;
import com.ixtalor.sdk.ui.msg.FeedBackListFragment;
import com.ixtalor.sdk.ui.msg.MsgCenterFragment;
import com.ixtalor.sdk.ui.msg.NoticeDetailFragment;
import com.ixtalor.sdk.ui.msg.NoticeListFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The message center's notices, activity messages and replies, their read marks and dots. */
public class MessageCenterTest extends TabsHarness {

    /** Reading every notice and activity message clears the tab dots and the menu's message dot. */
    @Test
    public void readingMessagesClearsTheDots() {
        MsgCenterFragment center = openTab(3, MsgCenterFragment.class);
        waitFor("dots", () -> visible(center, "msg_center_tab_notice_tips") && visible(center, "msg_center_tab_active_tips"));
        assertFalse(visible(center, "msg_center_tab_feedback_tips"));
        assertTrue(menuDot(3));

        ListView notices = view(await(NoticeListFragment.class), "xt_notice_list");
        rows(notices, 2);
        assertEquals("未读", text(row(notices, 0), "xt_notice_tv_status"));
        tapRow(notices, 0);
        NoticeDetailFragment notice = await(NoticeDetailFragment.class);
        waitFor("notice", () -> text(notice.getView(), "xt_notice_det_tv_title").equals("停服维护公告"));
        WebView page = view(notice, "xt_notice_det_tv_content");
        assertEquals(server.baseUrl() + "/article/1", shadowOf(page).getLastLoadedUrl());
        // The row switches to 已读 as soon as the detail opens, before going back.
        assertEquals("已读", text(row(notices, 0), "xt_notice_tv_status"));
        back(notice, "notice_detail_toolbar");
        assertFalse(visible(center, "msg_center_container"));
        // settle runs pending work first, so the dot is still checked after any update; one unread
        // notice keeps it lit.
        settle();
        assertTrue(visible(center, "msg_center_tab_notice_tips"));

        tapRow(notices, 1);
        NoticeDetailFragment second = await(NoticeDetailFragment.class);
        waitFor("notice", () -> text(second.getView(), "xt_notice_det_tv_title").equals("新区开放"));
        back(second, "notice_detail_toolbar");
        waitFor("notice dot gone", () -> !visible(center, "msg_center_tab_notice_tips"));
        // Reading the notices alone does not clear the menu dot, because the activity message is
        // still unread.
        assertTrue(menuDot(3));

        click(center, "msg_center_tab_active");
        ListView actives = view(await(ActiveListFragment.class), "xt_active_list");
        rows(actives, 1);
        tapRow(actives, 0);
        ActiveDetailFragment active = await(ActiveDetailFragment.class);
        waitFor("active", () -> text(active.getView(), "xt_active_det_tv_title").equals("五一活动"));
        back(active, "active_detail_toolbar");
        // The activity dot and the menu dot both go once the last unread item is read.
        waitFor("dots gone", () -> !visible(center, "msg_center_tab_active_tips") && !menuDot(3));
    }

    /** A replied feedback opens with its reply; one with no reply says so and opens nothing. */
    @Test
    public void repliesOpenAndUnansweredOnesSayNoReply() {
        // The menu is opened first so that feedback can switch to the customer-service tab.
        openMenu();
        feedback("充值未到账");
        server.replyFeedback("xtdemo01", "已为您补发");
        feedback("无法登录");

        MsgCenterFragment center = tab(3, MsgCenterFragment.class);
        waitFor("reply dot", () -> visible(center, "msg_center_tab_feedback_tips"));
        click(center, "msg_center_tab_feedback");
        ListView replies = view(await(FeedBackListFragment.class), "xt_feedback_list");
        rows(replies, 2);
        // Row 0 is the later, unanswered message, so newer feedback comes first in the list.
        assertEquals("未回复", text(row(replies, 0), "xt_feedback_tv_status"));
        tapRow(replies, 0);
        // Tapping an unanswered feedback only shows a toast, and after settle no detail screen has
        // opened.
        assertEquals("该问题暂无回复！", toast());
        settle();
        assertNull(shown(FeedBackDetailFragment.class));

        assertEquals("已回复", text(row(replies, 1), "xt_feedback_tv_status"));
        tapRow(replies, 1);
        FeedBackDetailFragment detail = await(FeedBackDetailFragment.class);
        waitFor("reply", () -> text(detail.getView(), "xt_feedback_det_tv_replymessage").equals("已为您补发"));
        assertEquals("充值未到账", text(detail.getView(), "xt_feedback_det_tv_message"));
        back(detail, "feedback_detail_toolbar");
        // Opening the answered feedback clears the feedback dot.
        waitFor("reply dot gone", () -> !visible(center, "msg_center_tab_feedback_tips"));
    }

    /** The player sends a feedback from the customer-service tab. */
    private void feedback(String message) {
        CustomerServiceFragment service = tab(4, CustomerServiceFragment.class);
        click(service, "xt_ll_feedback");
        FeedbackDialog dialog = await(FeedbackDialog.class);
        type(dialog, "xt_et_feedback", message);
        click(dialog, "xt_tv_feedback_submit");
        // The dialog closes after the send, so the next feedback is only sent once this one has
        // finished.
        waitFor("sent", () -> shown(FeedbackDialog.class) == null);
    }
}
