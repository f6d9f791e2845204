package com.brivono.face;

/**
 * Gson target of the face-compare answer, e.g. {"resultCode":"0","similarity":0.93}. The field
 * names are the answer's keys.
 */
public class FaceClusterBean {
    private String resultCode;// "0" 比对成功
    private double similarity;// 相似度 0~1

    public String getResultCode() {
        return resultCode;
    }

    public double getSimilarity() {
        return similarity;
    }
}
