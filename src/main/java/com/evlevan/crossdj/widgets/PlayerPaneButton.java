/*
 * A button drawn with a DemiCircleDrawable whose borders show, for each player, whether that
 * player's part is opened or active. The open flags for players A and B are also kept here, so
 * isPartOpened can answer without asking the drawable. Player id 10 addresses both players at
 * once.
 */
package com.evlevan.crossdj.widgets;

import android.content.Context;
import android.util.AttributeSet;

public class PlayerPaneButton extends CrossButton {

    DemiCircleDrawable mBackground;
    boolean mPlayerAPartOpened = false;
    boolean mPlayerBPartOpened = false;
    /**
     * Stays -1 until setPlayerBelonging is called.
     */
    private int mBelongToPlayer = -1;
    private int mViewIndex;

    public PlayerPaneButton(Context context) {
        this(context, null);
    }

    public PlayerPaneButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerPaneButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackground(mBackground = new DemiCircleDrawable(context.getResources()));
    }

    public int getPlayerBelonging() {
        return mBelongToPlayer;
    }

    public void setPlayerBelonging(int belongToPlayer) {
        mBelongToPlayer = belongToPlayer;
    }

    public int getViewIndex() {
        return mViewIndex;
    }

    public void setViewIndex(int viewIndex) {
        mViewIndex = viewIndex;
    }

    // part indexes: 0 = player A, 1 = player B, 10 = both players
    public boolean isPartOpened(int player) {
        switch (player) {
            case 0:
                return mPlayerAPartOpened;
            case 1:
                return mPlayerBPartOpened;
            case 10:
                return mPlayerAPartOpened || mPlayerBPartOpened;

            default:
                break;
        }
        return false;
    }

    /**
     * The drawable is updated for any id, but the flags change only for 0, 1 or 10. The switch
     * falls through: 10 sets A, passes case 0 without breaking because of the id check, and sets
     * B. 0 sets only A and breaks, and 1 sets only B.
     */
    public void setPartOpened(int playerId, boolean opened) {
        mBackground.setColorBorder(opened ? 1f : 0f, playerId);
        mBackground.setBorderOpened(opened, playerId);
        switch (playerId) {
            case 10:
                mPlayerAPartOpened = opened;
            case 0:
                mPlayerAPartOpened = opened;
                if (playerId != 10)
                    break;
            case 1:
                mPlayerBPartOpened = opened;
            default:
                break;
        }
    }

    public void setPartActive(int playerId, boolean active) {
        mBackground.setBorderActive(active, playerId);
    }
}
