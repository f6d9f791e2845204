package com.bjxz.srhy;

interface ICustomServiceCallbackAIDL {
    void onCheckUpdated(String rsp);
    void onProgress(float value);
}
