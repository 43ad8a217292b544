/*
 * Lets listeners receive collection commands (browse, enter or back, change tab, load in deck)
 * from native code on the COLLECTION_COMMAND target. The ListenableParam enum here selects the
 * event.
 */
package com.evlevan.common.djmix.api;

public class DjMixCollectionCommand extends DjMixListening {
    private String[] ListenableParamName = {
            "browse",
            "enter_back",
            "change_tab",
            "load_in_deck"
    };
    /**
     * All four callbacks take a single int, and the entries follow the enum order.
     */
    private String[] callbackSignature = {
            "(I)V",    // 0 browse
            "(I)V",    // 1 enter_back
            "(I)V",    // 2 change_tab
            "(I)V"    // 3 load_in_deck
    };

    public DjMixCollectionCommand() {
        super();
    }

    public enum ListenableParam {
        BROWSE,
        ENTER_BACK,
        CHANGE_TAB,
        LOAD_IN_DECK
    }

    public boolean registerListener(ListenableParam browse, String method, Object listener) {
        // Despite the parameter's name, any constant works. Its ordinal selects both the event
        // name and the descriptor.
        return registerListener(CBTarget.COLLECTION_COMMAND, ListenableParamName[browse.ordinal()], getClassName(listener), method, callbackSignature[browse.ordinal()], listener);
    }

    public boolean unRegisterListener(Object objectToRemove) {
        return unRegisterListener(CBTarget.COLLECTION_COMMAND, objectToRemove);
    }
}
