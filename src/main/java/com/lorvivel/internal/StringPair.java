package com.lorvivel.internal;

public class StringPair {
    public String first;
    public String second;
}
