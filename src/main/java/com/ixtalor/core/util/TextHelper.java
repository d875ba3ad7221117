package com.ixtalor.core.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.widget.EditText;

import com.ixtalor.core.provider.ApplicationWrapper;

import java.security.SecureRandom;

public class TextHelper {
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Null, empty and whitespace-only text all count as empty.
     */
    public static boolean isEmpty(String text) {
        // trim strips every character up to U+0020, so tabs and newlines count as blank too.
        return text == null || text.trim().isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    /**
     * The typed text, never null.
     */
    public static String getEditText(EditText editText) {
        return editText.getText().toString();
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY keeps the older parsing, so both branches give the same result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        return Html.fromHtml(html);
    }

    /**
     * Random lowercase letters and digits of the given length.
     */
    public static String getRandomCode(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each of the 36 characters is equally likely. A length of 0 gives "".
            builder.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return builder.toString();
    }

    /**
     * Replaces every character but the first keepStart and the last keepEnd with '*'.
     */
    private static String mask(String text, int keepStart, int keepEnd) {
        // Text no longer than the kept parts comes back unmasked. For example, a 7-character
        // mobile with 3 + 4 kept is returned as is.
        if (text == null || text.length() <= keepStart + keepEnd) return text;
        StringBuilder builder = new StringBuilder(text.substring(0, keepStart));
        // Here 13812345678 with 3 and 4 kept gets 4 stars: 138****5678.
        for (int i = keepStart; i < text.length() - keepEnd; i++) builder.append('*');
        return builder.append(text.substring(text.length() - keepEnd)).toString();
    }

    /**
     * 110101********1234 style: the region code and the last four stay.
     */
    public static String hideIdCardNumber(String idCard) {
        return mask(idCard, 6, 4);
    }

    /**
     * 138****5678 style.
     */
    public static String hideMobileNumber(String mobile) {
        return mask(mobile, 3, 4);
    }

    /**
     * Only the first character stays, e.g. 张*.
     */
    public static String hideRealName(String realName) {
        return mask(realName, 1, 0);
    }

    /**
     * Chinese characters only; the middle dot of minority names is allowed between them.
     */
    public static boolean isChinese(String text) {
        return text != null && text.matches("[\\u4e00-\\u9fa5]+(·[\\u4e00-\\u9fa5]+)*");
    }

    /**
     * A 15-digit id, or an 18-character id whose last character is the ISO 7064 check digit.
     */
    public static boolean isIdCard(String idCard) {
        if (idCard == null) return false;
        // A 15-digit id has no check digit, so any 15 digits pass.
        if (idCard.matches("\\d{15}")) return true;
        if (!idCard.matches("\\d{17}[\\dXx]")) return false;
        int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        // The weighted sum of the first 17 digits is taken mod 11 and indexes "10X98765432". A
        // remainder of 2 needs X, and x is accepted too.
        for (int i = 0; i < 17; i++) sum += (idCard.charAt(i) - '0') * weights[i];
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
    }

    public static boolean isMobile(String mobile) {
        return isMobile(mobile, 11);
    }

    /**
     * A 1 followed by digits, length characters in all.
     */
    public static boolean isMobile(String mobile, int length) {
        // Only the length and the leading 1 are checked, not the second digit.
        return mobile != null && mobile.length() == length && mobile.matches("1\\d+");
    }

    /**
     * Copies the text to the clipboard, then runs the callback.
     */
    public static void plainText(String text, Runnable callback) {
        ClipboardManager clipboard = (ClipboardManager) ApplicationWrapper.context().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        // The callback runs right away on this thread and must not be null.
        callback.run();
    }

    /**
     * A letter, then letters or digits: 6-15 characters in all.
     */
    public static boolean verifyAccount(String account) {
        // The account cannot start with a digit. Its length range 6-15 counts the first letter.
        return account != null && account.matches("[a-zA-Z][a-zA-Z0-9]{5,14}");
    }

    /**
     * 6-16 letters or digits.
     */
    public static boolean verifyPassword(String password) {
        return password != null && password.matches("[a-zA-Z0-9]{6,16}");
    }
}
