/*
 * A sampler bank: bankType 0 the user's, 1 bundled, 2 from a pack; parentId the folder it is
 * listed in; bankIndex its place in that list.
 */
package com.evlevan.common.objects;

public class SoundBankDesc extends BaseBankDesc {
    public int bankType;
    public String parentId;
    public int bankIndex;

    public SoundBankDesc() {
    }

    public SoundBankDesc(SoundBankDesc other) {
        name = other.name;
        bankPath = other.bankPath;
        bankType = other.bankType;
        parentId = other.parentId;
        bankIndex = other.bankIndex;
    }
}
