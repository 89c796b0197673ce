// Stand-in for the cloud messaging SDK, which no registry here serves.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
