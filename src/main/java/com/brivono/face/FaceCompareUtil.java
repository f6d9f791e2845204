/*
 * Compares two face images through a remote service. faceCompareOnline first checks connectivity.
 * testFaceCompareCluster then Base64-encodes both bitmaps, wraps them into a JSON body with
 * generateFaceComparedMsg, and posts it to NetConstants.faceUrlDomain through
 * FaceCompareNetByOkHttpClient. Gson parses the reply into FaceClusterBean. A match is reported
 * only for result code "0" with similarity above 0.8, and every failure path returns false.
 */
package com.brivono.face;

import com.brivono.net.NetConstants;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.brivono.common.Log;
import com.brivono.common.Utils;

import org.json.JSONObject;

/**
 * 云人脸比对
 */
public class FaceCompareUtil {
    public static final String TAG = "FaceCompareUtil";
    public static final String PLATFORMID = "aihub";//  辅助使用人脸运营，给的默认参数，必须为aihub
    public static final String ALG_TYPE_TDR = "TDR";//自家算法
    public static final String ALG_TYPE_ST = "ST";//ID_SDK算法
    private static float CheckPassScore_TDR_ONLINE = 0.7F;//TDR算法在线比对阈值
    private static float CheckPassScore_ST_ONLINE = 0.8F;//ID_SDK算法在线比对阈值
    private static IFaceCompareNet iFaceCompareNet = null;


    /**
     * 生成人脸比对请求参数msg
     * @param platformId 参数 默认aihub
     * @param pic1 参与计算人脸图片1
     * @param pic2 参与计算人脸图片2
     * @param hackFlag 传递false即可
     * @return 比对相关信息
     */
    public static String generateFaceComparedMsg(String platformId, String pic1, String pic2, boolean hackFlag) throws Exception {
        JSONObject object = new JSONObject();
        object.put("platformId", platformId);
        object.put("image1Base64Str", pic1);
        object.put("image2Base64Str", pic2);
        object.put("hackFlag", hackFlag);
        return object.toString();
    }

    /**
     * 比对的正式接口
     * @param bitmap1
     * @param bitmap2
     * @return
     * @throws Exception
     */
    public  static String testFaceCompareCluster(Bitmap bitmap1, Bitmap bitmap2) throws Exception {

        String url = NetConstants.faceUrlDomain;

        String platformId = PLATFORMID;
        String pic1 = Utils.bitmapToBase64(bitmap1);
        String pic2 = Utils.bitmapToBase64(bitmap2);
        boolean hackFlag = false;

        String uploadMsg = generateFaceComparedMsg(platformId, pic1, pic2, hackFlag);
        // The static field is replaced with a new OkHttp implementation on every call, so whatever
        // it held before is never used.
        iFaceCompareNet = new FaceCompareNetByOkHttpClient();
        return iFaceCompareNet.post(url, uploadMsg);
    }

    /**
     * 人脸比对
     *
     * @param bmp1 采样照片照片
     * @param bmp2 后台照片
     */
    public static boolean faceCompareOnline(Bitmap bmp1, Bitmap bmp2) {
        if (!Utils.isNetworkAvailable()) {
            Log.i(TAG, " isLive 网络异常，未开启TDR云识别");
            return false;
        }
        Log.i(TAG, " isLive 开启TDR云识别" + " start");
        String jsonObject = null;
        try {
            jsonObject = testFaceCompareCluster(bmp1, bmp2);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // A null reply arrives when the post produced no body, for example after a non-2xx status.
        if (jsonObject == null) {
            return false;
        }
        Log.i(TAG, jsonObject.toString());
        Gson gson = new Gson();
        FaceClusterBean faceClusterBean = gson.fromJson(jsonObject, FaceClusterBean.class);
        Log.i(TAG, " isLive " + faceClusterBean.getResultCode());
        // The result code is compared as a string, so only the exact text "0" counts as success.
        if ("0".equals(faceClusterBean.getResultCode())) {
            double similarity = faceClusterBean.getSimilarity();
            Log.i(TAG, "isLive TDR云识别 getResultCode 0 similarity：" + similarity);
            // The comparison is strict: a similarity of exactly 0.8 fails, while 0.81 passes.
            if (similarity > 0.8) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
