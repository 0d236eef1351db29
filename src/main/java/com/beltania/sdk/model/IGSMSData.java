/*
 * Plain holder of an SMS's fields, all kept as strings, amount included.
 */
package com.beltania.sdk.model;

public class IGSMSData {
    public String sno;
    public String pin;
    public String target_to;
    public String sms_text;
    public String amount;
}
