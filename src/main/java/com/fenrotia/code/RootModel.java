package com.fenrotia.code;

/**
 * The buyer JSON of the sell page's confirm step.
 */
public class RootModel {
    public String name;
    public String phone;
    public String price;
    public String email;
}
