/*
 * Walks through the customer-service tab (tab 4): question types lead to a question list and an
 * answer page, the contact dialog copies a contact, the question list pages and refreshes, and
 * feedback is sent. openQuestions is shared by the first two tests and taps the first type, 账号问题,
 * so both tests work on the same two-row question list. Backing out of each screen is checked by
 * the matching container no longer being visible.
 */
package com.ixtalor.sdk.menu.tabs;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Toolbar;

import com.ixtalor.sdk.ui.common.CustomerServiceDialog;
import com.ixtalor.sdk.ui.customer.CustomerServiceFragment;
import com.ixtalor.sdk.ui.customer.FeedbackDialog;
import com.ixtalor.sdk.ui.customer.QuestionDetailFragment;
import com.ixtalor.sdk.ui.customer.QuestionListFragment;

import org.junit.Test;

import xtserver.XtServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The customer-service tab's questions, contacts and feedback. */
public class CustomerServiceTest extends TabsHarness {

    private QuestionListFragment openQuestions(CustomerServiceFragment service) {
        ListView types = view(service, "xt_question_list_view");
        // Two question types must load before the first one is tapped, which opens the question
        // list for that type.
        rows(types, 2);
        assertEquals("账号问题", text(row(types, 0), "xt_question_item_name"));
        tapRow(types, 0);
        return await(QuestionListFragment.class);
    }

    /** A question type, its questions, an answer; the contact dialog copies a contact. */
    @Test
    public void answersQuestionsAndCopiesContacts() {
        CustomerServiceFragment service = openTab(4, CustomerServiceFragment.class);
        QuestionListFragment questions = openQuestions(service);
        // The question list's toolbar title is the name of the chosen type.
        assertEquals("账号问题", ((Toolbar) view(questions, "question_list_toolbar")).getTitle().toString());
        ListView list = view(questions, "xt_question_info_list_view");
        rows(list, 2);
        tapRow(list, 1);
        QuestionDetailFragment answer = await(QuestionDetailFragment.class);
        waitFor("answer", () -> text(answer.getView(), "xt_question_info_title").equals("如何绑定手机？"));
        WebView page = view(answer, "xt_question_info_tv_content");
        // The answer body is a WebView, and for the second row it loads /question/2 from the
        // server.
        assertEquals(server.baseUrl() + "/question/2", shadowOf(page).getLastLoadedUrl());
        back(answer, "question_detail_toolbar");
        assertFalse(visible(questions, "xt_question_container"));
        back(questions, "question_list_toolbar");
        assertFalse(visible(service, "customer_service_container"));

        click(service, "xt_ll_customer");
        click(await(CustomerServiceDialog.class), "xt_ll_customer_item");
        assertEquals("复制成功", toast());
        assertEquals("123456789", clipboard());
    }

    /** Loading past the last question says 没有更多啦~ and keeps the rows; a refresh reloads page 1. */
    @Test
    public void endOfTheQuestionsSaysNoMore() {
        QuestionListFragment questions = openQuestions(openTab(4, CustomerServiceFragment.class));
        ListView list = view(questions, "xt_question_info_list_view");
        rows(list, 2);
        // onLoadmore is called directly instead of scrolling; the next load adds nothing to the
        // two questions, so the toast shows and the count stays 2.
        questions.onLoadmore();
        awaitToast("没有更多啦~");
        assertEquals(2, list.getAdapter().getCount());
        // The first item is kept by reference so a real reload can be told from none: the refresh
        // brings new item objects at the same count.
        Object first = list.getAdapter().getItem(0);
        questions.onRefresh();
        waitFor("reloaded", () -> list.getAdapter().getCount() == 2 && list.getAdapter().getItem(0) != first);
    }

    /** Feedback sent, with its checks: empty text, and a failed send keeping the text. */
    @Test
    public void sendsFeedback() {
        CustomerServiceFragment service = openTab(4, CustomerServiceFragment.class);
        click(service, "xt_ll_feedback");
        FeedbackDialog dialog = await(FeedbackDialog.class);
        // Text made only of spaces counts as empty and is refused with a toast.
        type(dialog, "xt_et_feedback", "   ");
        click(dialog, "xt_tv_feedback_submit");
        assertEquals("请输入想反馈的问题", toast());
        type(dialog, "xt_et_feedback", "充值 未到账");
        click(dialog, "xt_tv_feedback_submit");
        waitFor("sent", () -> "反馈成功".equals(toast()) && shown(FeedbackDialog.class) == null);

        click(service, "xt_ll_feedback");
        FeedbackDialog again = await(FeedbackDialog.class);
        // The server stops only after the dialog is open, so the failure comes from the submit
        // itself; the dialog stays open and keeps the text for another try.
        XtServerStandIn.stop();
        type(again, "xt_et_feedback", "无法登录");
        click(again, "xt_tv_feedback_submit");
        awaitToast("反馈失败，请重试");
        assertSame(again, shown(FeedbackDialog.class));
        assertEquals("无法登录", text(again, "xt_et_feedback"));
    }
}
