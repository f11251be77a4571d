/*
 * Formats and parses dates by building a new SimpleDateFormat from the caller's pattern on each
 * call. now() builds on format to give a compact timestamp. The class also holds pattern strings,
 * formatter fields built from them, and tables of days per month for leap and common years.
 */
package com.veldero.reader.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtils {

    public static String datePattern = "yyyy-MM-dd";
    
    public static String dateTimePattern = "yyyy-MM-dd HH:mm:ss";
    
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);
    
    private static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
    		dateTimePattern);
    
    private static SimpleDateFormat dateTimeMillisFormat = new SimpleDateFormat(
    		"yyyy-MM-dd HH:mm:ss.SSS");
    
    public static String dateMinutePattern = "yyyy-MM-dd HH:mm";
    
    private static SimpleDateFormat dateMinuteFormat = new SimpleDateFormat(
    		dateMinutePattern);
/**
 * Index 0 is January. February holds 29 here and 28 in commonYearDays; all other months match.
 */
public static int leapYearDays[] = {31,29,31,30,31, 30,31,31,30,31, 30,31 };
public static int commonYearDays[] = {31,28,31,30,31, 30,31,31,30,31, 30,31 };
    static {
        // Field initializers above run before this block because static code runs in textual
        // order, so both pattern strings are already set here.
        try {
            if (DateUtils.datePattern.length() > 0) {
                datePattern = "yyyy-MM-dd";
                dateFormat = new SimpleDateFormat(datePattern);
            }
            if (DateUtils.dateTimePattern.length() > 0) {
            	dateTimePattern = "yyyy-MM-dd HH:mm:ss";
            	dateTimeFormat = new SimpleDateFormat(dateTimePattern);
            }           
        } catch (Exception e) {
           
        }
    }
    
    public static String now(){
    	// Gives fourteen digits with no separators: four for the year, then two each for month,
    	// day, hour, minute and second.
    	return format("yyyyMMddHHmmss",new Date());
    }
    
    public static String format(String pattern,Date date){
    	SimpleDateFormat sdf= new SimpleDateFormat(pattern);
    	String d="";
    	d=sdf.format(date);
    	return d;
    }

    public static Date parse(String pattern,String date){
    	SimpleDateFormat sdf = new SimpleDateFormat(pattern);
    	// This is the current time, made before parsing. If parse fails, it is returned after the
    	// stack trace is printed, so the caller never gets null.
    	Date d = new Date();
    	try {
    		d = sdf.parse(date);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return d;
    }
}
