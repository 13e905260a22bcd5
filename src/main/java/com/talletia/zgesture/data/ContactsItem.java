/*
 * Serializable contact record joining one raw contact with its list of phone numbers; both fields
 * start non-null.
 */
package com.talletia.zgesture.data;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactsItem implements Serializable {
    private static final long serialVersionUID = 2L;
    public RawContactItem rawContact = new RawContactItem();
    public ArrayList<NumbersItem> numbers = new ArrayList<NumbersItem>();
}
