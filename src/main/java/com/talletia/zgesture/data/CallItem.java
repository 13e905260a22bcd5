/*
 * Plain holder pairing a display name with a phone number.
 */
package com.talletia.zgesture.data;

public class CallItem {
    public String name = "";
    public String number = "";
}
