package com.gallavio.mockemail.domain;

/**
 *
 * This class represents the retrieved message informations (message number and UID).
 *
 */
public class MessageInfo {

    /**
     * Both fields start at -1, but the only constructor always overwrites them.
     */
    private int msgnum = -1;

    private long msguid = -1;


    public MessageInfo(int msgnum, long msguid) {
        this.msgnum = msgnum;
        this.msguid = msguid;
    }

    public int getMsgnum() {
        return msgnum;
    }

    public long getMsguid() {
        return msguid;
    }

}
