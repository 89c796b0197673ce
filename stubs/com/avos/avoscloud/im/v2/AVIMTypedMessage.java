// Stand-in for the cloud messaging SDK, which no registry here serves: a message of a known type.
package com.avos.avoscloud.im.v2;

public class AVIMTypedMessage extends AVIMMessage {
}
