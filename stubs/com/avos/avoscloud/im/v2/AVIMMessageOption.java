// Stand-in for the cloud messaging SDK, which no registry here serves: how a message is sent.
package com.avos.avoscloud.im.v2;

public class AVIMMessageOption {
    boolean receipt;

    public void setReceipt(boolean receipt) {
        this.receipt = receipt;
    }
}
