package com.ixtalor.core.util;

import java.util.Calendar;

public class IdCardHelper {

    /**
     * Age in full years from the birth date in an 18-digit (yyyyMMdd) or 15-digit (yyMMdd, 19xx)
     * id.
     */
    public static int getAgeByCard(String idCard) {
        // A 15-digit id has a two-digit year at index 6, taken as 19xx. Other ids must have at
        // least 14 characters, or substring throws.
        String birth = idCard.length() == 15 ? "19" + idCard.substring(6, 12) : idCard.substring(6, 14);
        int year = Integer.parseInt(birth.substring(0, 4));
        int monthDay = Integer.parseInt(birth.substring(4, 8));
        Calendar now = Calendar.getInstance();
        // Month and day are compared as MMdd numbers: 3 March is 303, which is before a 1215
        // birthday.
        int age = now.get(Calendar.YEAR) - year;
        // One year less until the birthday comes round this year.
        if ((now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH) < monthDay) age--;
        return age;
    }
}
