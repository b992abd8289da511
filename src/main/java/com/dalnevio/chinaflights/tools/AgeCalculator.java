/*
 * Computes a person's age in completed years from a birth date, using the default Calendar for
 * both today and the birth date, and throws IllegalArgumentException for a birth date later than
 * now.
 */
package com.dalnevio.chinaflights.tools;

import java.util.Calendar;
import java.util.Date;

public class AgeCalculator {  
    /** 
     * 根据生日计算年龄，生日月份如果没过则age-1 
     * @param birthDay 生日 
     * @return 周岁年龄 
     */  
    public static int getAge(Date birthDay){  
        Calendar cal = Calendar.getInstance();  
        // Rejects birth dates after the current moment.
        if (cal.getTime().before(birthDay)) {  
            throw new IllegalArgumentException(  
                    "The birthDay is before Now.It's unbelievable!");  
        }  
        int yearNow = cal.get(Calendar.YEAR);  
        int monthNow = cal.get(Calendar.MONTH);  
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);  
        cal.setTime(birthDay);  
        int yearBirth = cal.get(Calendar.YEAR);  
        int monthBirth = cal.get(Calendar.MONTH);  
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
        int age = yearNow - yearBirth;   //计算整岁数  
        // Subtracts a year until the birthday comes round, e.g. a year difference of 24 with the
        // birthday on month 6 day 15 and today month 6 day 14 gives 23; an earlier month also
        // gives 23.
        if (monthNow <= monthBirth) {  
            if (monthNow == monthBirth) {  
                if (dayOfMonthNow < dayOfMonthBirth)
                	age--;  //当前日期在生日之前，年龄减一  
            }  
            else{  
            	age--;
            }
        }
        return age;  
    }  
}
