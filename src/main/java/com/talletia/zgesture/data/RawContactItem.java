/*
 * Serializable raw contact identity: numeric id, display name and version string, zero or empty by
 * default.
 */
package com.talletia.zgesture.data;

import java.io.Serializable;

public class RawContactItem implements Serializable {
    private static final long serialVersionUID = 3L;
    public int id = 0;
    public String name = "";
    public String version = "";
}
