/*
 * A sampler bank entry: a bank of sounds or a folder of banks, with its name and its path under
 * the samples directory. The ids name the fixed folders (and are the parentId of their banks).
 */
package com.evlevan.common.objects;

public abstract class BaseBankDesc {
    public static final String ESSENTIAL_ID = "essential";
    public static final String USER_ID = "user";
    public static final String FREE_ID = "free";

    public String name;
    public String bankPath;
}
