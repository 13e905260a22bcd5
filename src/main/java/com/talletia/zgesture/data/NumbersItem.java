/*
 * Serializable phone number entry with its type text and a default-number flag.
 */
package com.talletia.zgesture.data;

import java.io.Serializable;

public class NumbersItem implements Serializable {
    private static final long serialVersionUID = 4L;
    public String number = "";
    public String type = "";
    public boolean isDefault = false;
}
