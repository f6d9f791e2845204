package com.bjxz.srhy;

import com.bjxz.srhy.ICustomServiceCallbackAIDL;

interface ICustomServiceAIDL {
    void regCustomServiceCallback(ICustomServiceCallbackAIDL cb);
    void unregCustomServiceCallback(ICustomServiceCallbackAIDL cb);
    void checkUpdate();
    void downloadUpdate(boolean isDown);
}
