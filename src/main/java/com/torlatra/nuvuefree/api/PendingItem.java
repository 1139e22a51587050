package com.torlatra.nuvuefree.api;

import java.util.Date;

/**
 * Mutable holder whose fields default to null and 0.
 */
class PendingItem {
    public String title = null;
    public String subtitle = null;
    public Date date = null;
    public String note = null;
    public int count = 0;
}
