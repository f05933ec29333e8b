package com.lorvivel.internal;

/**
 * One e-mail address of a contact, with its type label (for example "home" or "work").
 */
public class EmailEntry {
    public String type;
    public String address;
}
