// Stand-in for the cloud messaging SDK, which no registry here serves: an error from the cloud.
package com.avos.avoscloud;

public class AVException extends Exception {
    public AVException(String message) {
        super(message);
    }
}
