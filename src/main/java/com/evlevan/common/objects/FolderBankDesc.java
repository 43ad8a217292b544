/* A folder of sampler banks (essentials, the user's banks, free banks, a pack). */
package com.evlevan.common.objects;

import java.util.ArrayList;
import java.util.List;

public class FolderBankDesc extends BaseBankDesc {
    public String id;
    public List<SoundBankDesc> bankDescs = new ArrayList<>();

    public FolderBankDesc() {
    }

    public FolderBankDesc(String id, String name, List<SoundBankDesc> bankDescs) {
        this.id = id;
        this.name = name;
        this.bankDescs = bankDescs;
    }
}
