// Stand-in for the cloud messaging SDK, which no registry here serves: an error from the chat cloud.
package com.avos.avoscloud.im.v2;

import com.avos.avoscloud.AVException;

public class AVIMException extends AVException {
    public AVIMException(String message) {
        super(message);
    }
}
