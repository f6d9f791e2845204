/*
 * Lets the user photograph or pick a ticket image, sends it for text recognition, then submits the
 * recognised fields for verification and returns the verdict to the calling screen. A tap on the
 * picture area or the retry button asks for camera and storage permissions and starts the camera.
 * onActivityResult decodes the image into the bitmap field, rotating it off the main thread when
 * the photo carries a rotation. processOCR checks how many recognitions this business number has
 * used, stops at three, otherwise uploads a JPEG Base64 of the bitmap, records the new count and
 * shows the result. Confirming runs processOCRAuthRequest, whose Intent becomes the activity
 * result, so bitmap, imgDataBase64, mMode and ocrTimes must be set by the earlier steps first.
 */
package com.symetor.szeasybankone.activity;

import com.brivono.net.NetConstants;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.symetor.szeasybankone.App;
import com.symetor.szeasybankone.R;
import com.runtime.permission.PermissionUtils;
import com.brivono.common.CustomBottomDialog;
import com.brivono.common.Log;
import com.brivono.common.TicketInfoDialog;
import com.brivono.common.Utils;
import com.brivono.exception.TdrException;
import com.brivono.net.NetRequestByOkHttpClient;
import com.brivono.rxjava.AndroidScheduler;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**   
* @Description: 扫描车票页面
 */
public class SelectOCRImageActivity extends BaseActivity {

    private static final String TAG = "SelectOCRImageActivity";
    // 请求码参数
    public static final int CODE_IMAGE_CAPTURE = 0;
    /**
     * Request codes that tell onActivityResult whether the image came from the camera or from the
     * album picker.
     */
    public static final int CODE_ALBUM_PIC = 1;
    // 选择类型：0->火车票，1->航空运输行程单
    private int mMode = -1;
    /**
     * Path of the pending camera shot. startTakePhoto sets it, and onActivityResult reads and then
     * deletes that file.
     */
    private String takePhotoSavePath;
    /**
     * The image shown and uploaded. Each camera or album result and each rotation replace it, and
     * processOCR compresses it on a background thread.
     */
    private Bitmap bitmap;
    /**
     * Set once any picker returns RESULT_OK. It only drives the visibility of the retry and upload
     * buttons.
     */
    private boolean hasImage;
    /**
     * Progress dialog of whichever request is running. Each Rx chain overwrites it in onSubscribe
     * and dismisses it on error or completion.
     */
    private Dialog loadingDialog;
    // 业务号
    private String businessSN;
    // 图片数据转成base64格式
    private String imgDataBase64;
    // 标题
    private TextView title_text_view;
    // 选择照片后的图片控件
    private ImageView status_imageview;
    // 重试按钮，对应选择照片/重新上传场景
    private View retry_btn;
    // 取消按钮
    private View cancel_btn;
    // 上传按钮
    private View upload_btn;

    // 全局存储扫描次数
    private int ocrTimes;

    /**
     * Builds the picker screen: the tap area is sized from the screen width, the controls route to
     * onClick, and retry and upload stay hidden until an image exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate(): "+ this);
		setContentView(R.layout.activity_select_ocrimage);
		// 返回按钮
		View back_btn = findViewById(R.id.back_btn);
		// Hidden, and onClick has no case for it, so cancel is the only on-screen way out.
		back_btn.setVisibility(View.GONE);
		// 标题内容
		title_text_view = findViewById(R.id.title_text_view);
		title_text_view.setText("");

		// 设置选择文件View的大小，默认为4:3
        View add_file_view = findViewById(R.id.add_file_view);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) add_file_view.getLayoutParams();
        lp.width = Utils.getScreenWidth();
        // Height is 3/4 of the screen width less two 15dp margins. If dp2px(15.0F) gives 45, a
        // 1080 wide screen yields (1080 - 90) * 3 / 4 = 742 with integer division.
        lp.height = (lp.width - Utils.dp2px(15.0F) * 2) * 3 / 4;
        add_file_view.setLayoutParams(lp);

        status_imageview = findViewById(R.id.status_imageview);

		retry_btn = findViewById(R.id.retry_btn);
		cancel_btn = findViewById(R.id.cancel_btn);
		upload_btn = findViewById(R.id.upload_btn);

		// All five views share this activity as listener; onClick dispatches on the view id.
		View[] views = {back_btn, add_file_view, upload_btn, retry_btn, cancel_btn};
		for (View v : views) {
			v.setOnClickListener(this);
		}

		// 重试和上传按钮初始化
		retry_btn.setVisibility(View.GONE);
		upload_btn.setVisibility(View.GONE);

		// 获取上个页面传过来的业务号
		businessSN = getIntent().getStringExtra("businessSN");

		// Fixed to 0 (train ticket) with a matching title, because mMode later picks the request
		// field name, the URL and how the result is parsed.
		mMode = 0;
		title_text_view.setText("上传火车票");
    }

	@Override
	public void onClick(View v) {
		// The picture area and retry both go straight to the camera permission check, without the
		// camera/album chooser.
		switch (v.getId()) {
			case R.id.add_file_view:
			case R.id.retry_btn:
				// 添加照片
				processTakePhoto();
				break;
			case R.id.cancel_btn:
				// RESULT_CANCELED is set before backing out so the caller can tell a cancel apart
				// from a verification result.
				setResult(RESULT_CANCELED);
				onBackPressed();
				break;
			case R.id.upload_btn:
				// 图片识别
				processOCR();
				break;
		}
	}

	/**
	 * Asks for the ticket type only when mMode is neither 0 nor 1; each choice sets mMode and the
	 * title before the camera/album sheet opens.
	 */
	private void processAddFile() {
		// 此时业务设置mode值无需再弹出选择框，直接弹出拍照/相册
		if (mMode == 0 || mMode == 1) {
			showAddFileDialog();
		} else {
			CustomBottomDialog.Builder builder = new CustomBottomDialog.Builder(mContext).setTitle("上传票据类型")
					.appendItemBtn("航空运输单行程票", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mMode = 1;
							title_text_view.setText("上传航空运输行程单");
							showAddFileDialog();
						}
					})
					.appendItemBtn("火车票", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mMode = 0;
							title_text_view.setText("上传火车票");
							showAddFileDialog();
						}
					});
			CustomBottomDialog dialog = builder.create();
			dialog.setCancelable(true);
			dialog.show();
		}
	}

	/**
	 * Bottom sheet offering camera or album. The camera path goes through the permission check;
	 * the album path requests nothing here.
	 */
	private void showAddFileDialog() {
		CustomBottomDialog.Builder builder = new CustomBottomDialog.Builder(mContext).setTitle("")
				.appendItemBtn("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						processTakePhoto();
					}
				})
				.appendItemBtn("相册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						processPickAlbum();
					}
				});
		CustomBottomDialog dialog = builder.create();
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * 权限检测处理的对象
	 */
	private PermissionUtils.PermissionGrantCallback mPermissionCallback = new PermissionUtils.PermissionGrantCallback() {
		// Receives the outcome of the request made in processTakePhoto; a grant opens the camera
		// directly, so the user need not tap again.
		@Override
		public void onPermissionGranted(int requestCode) {
			startTakePhoto();
		}

		@Override
		public void onPermissionDenied(int requestCode, String errorStr) {
			Log.i(TAG, "onActivityPermissionDenied, requestCode: " + requestCode + ": " + errorStr);
			// A denial only shows the reason in a dialog whose button dismisses it; the camera is
			// not opened.
			showDialog("提示", errorStr, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}, null);
		}

		@Override
		public void onError(String error) {
			Log.i(TAG, error);
		}
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Hands the system callback to PermissionUtils, which reports back through
		// mPermissionCallback.
		PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults, mPermissionCallback);
	}

	/**
	 * 拍照 页面的activity进入拍照页面
	 */
	private void processTakePhoto() {
		// Storage write is requested with the camera because the shot is saved into the public
		// DCIM folder.
		String[] permissions = new String[]{
				Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
		};
		// The request code 10000 is only logged by the callbacks; the grant path ignores it.
		if (PermissionUtils.lacksPermission(this, permissions)) {
			PermissionUtils.requestMultiPermissions(this, 10000, permissions, mPermissionCallback);
		} else {
			startTakePhoto();
		}
	}

	/***
	 * 拍照 直接调用的时候开始
	 */
	private void startTakePhoto() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File photoFile;
		Uri photoURI;
		// The path is stored in a field because onActivityResult decodes the photo from it. A
		// millisecond timestamp gives each shot its own file in the public DCIM folder, which
		// onActivityResult deletes once it has decoded it.
		takePhotoSavePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
				+ File.separator + System.currentTimeMillis() + ".jpg";

		photoFile = new File(takePhotoSavePath);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// Android7.0及以上,使用FileProvider获取Uri
			photoURI = FileProvider.getUriForFile(mContext, getPackageName() + ".fileprovider",
					photoFile);

			cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} else {
			photoURI = Uri.fromFile(photoFile);
		}
		// With EXTRA_OUTPUT the camera writes the full-size photo to the file, which is why the
		// capture branch decodes takePhotoSavePath instead of reading data.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
		startActivityForResult(cameraIntent, CODE_IMAGE_CAPTURE);
	}

	/**
	 * 相册照片
	 */
	private void processPickAlbum() {
		// Picks from external images; the chosen item's Uri comes back through data.getData().
		Intent openAlbumIntent = new Intent(Intent.ACTION_PICK);
		openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(openAlbumIntent, CODE_ALBUM_PIC);
	}

	/**
	 * 处理android 7.0以上拍照的兼容性 处理拍照获取的Uri,解决Android 24+ 拍照闪退的问题
	 */
	private void initPhotoError() {
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		StrictMode.setVmPolicy(builder.build());
		builder.detectFileUriExposure();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker leaves the previous image and button states unchanged.
		if (RESULT_OK != resultCode) {
			return;
		}

		// hasImage has just been set to true, so both ternaries choose VISIBLE.
		hasImage = true;
		retry_btn.setVisibility(hasImage ? View.VISIBLE : View.GONE);
		upload_btn.setVisibility(!hasImage ? View.GONE : View.VISIBLE);

		switch (requestCode) {
			case CODE_IMAGE_CAPTURE:
				// The EXIF rotation is read before decoding, and it has to come before the file is
				// deleted two steps later.
				int degrees = Utils.readPictureDegree(takePhotoSavePath);
				Log.i(TAG, "获取照片旋转角度: " + degrees);
				BitmapFactory.Options options = new BitmapFactory.Options();
				// 默认是Bitmap.Config.ARGB_8888
				// 表示16位位图 565代表对应三原色占的位数
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeFile(takePhotoSavePath, options);
				// The bitmap now holds the only copy of the shot, so DCIM does not keep every
				// photo taken here.
				new File(takePhotoSavePath).delete();
				// A rotated photo is only shown once the background rotation finishes, so it never
				// appears sideways.
				if (degrees != 0) {
					// 旋转
					processRotateBitmap(degrees);
				} else {
					status_imageview.setImageBitmap(bitmap);
				}
				break;
			case CODE_ALBUM_PIC:
				try {
					// Album images are shown as stored, with no EXIF rotation. A failure is only
					// printed.
					Uri pictureUri = data.getData();
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), pictureUri);
					status_imageview.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
		}
	}

	// 旋转bitmap
	private void processRotateBitmap(final int degrees) {
		// Rotation runs on an io thread and replaces the bitmap field; the result is shown on the
		// main thread. onNext only ever receives true.
		Observable.create(new ObservableOnSubscribe<Boolean>() {
			@Override
			public void subscribe(ObservableEmitter<Boolean> emitter) throws Throwable {
				bitmap = Utils.rotateBitmapDegree(bitmap, degrees);
				emitter.onNext(true);
				emitter.onComplete();
			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidScheduler.mainThread())
				.subscribe(new Observer<Boolean>() {
					@Override
					public void onSubscribe(Disposable d) {
						loadingDialog = Utils.showCustomProgressDialog(mContext, "请稍候...");
					}

					@Override
					public void onNext(Boolean result) {
						// 设置bitmap
						if (result) {
							status_imageview.setImageBitmap(bitmap);
						}
					}

					@Override
					public void onError(Throwable e) {
						// onNext does not dismiss the dialog, so both terminal callbacks must.
						loadingDialog.dismiss();
						showToast(e.getMessage());
					}

					@Override
					public void onComplete() {
						loadingDialog.dismiss();
					}
				});
	}

	// OCR扫描请求 （火车票扫描OCR请求）
	private void processOCR() {
        // The three network calls run in sequence on an io thread: count check, recognition, then
        // count increment. Each failure becomes a TdrException carrying the server's code and
        // message.
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Throwable {
                // 首先获取扫描次数，如果少于3次，则才可以进行扫描，否则不允许
                String rsp = new NetRequestByOkHttpClient().postRequest(String.format(NetConstants.GetOCRTimesURL, businessSN), new JSONObject().toJSONString());
                Log.i(TAG, "查询OCR次数：" + rsp);
                JSONObject object = JSONObject.parseObject(rsp);
                int resultCode = object.getIntValue("resultCode");
                if (resultCode != 0) {
                    emitter.onError(new TdrException(resultCode, object.getString("errorMsg")));
                    return;
                }

                int usedTimes = object.getIntValue("respdata");
                // At the limit, a marker object is emitted instead of an error, so onNext leads
                // showOCRResult to the limit dialog and no image is uploaded.
                if (usedTimes >= 3) {
                    // 扫码次数限制
                    JSONObject object1 = new JSONObject();
                    object1.put("OCR_TIMES_LIMIT", true);
                    emitter.onNext(object1);
                    emitter.onComplete();
                    return;
                }

                // 压缩图片为jpg格式
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 50; NO_WRAP keeps the Base64 text on one line inside the JSON.
                // It is kept in a field because verification sends the same image.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                imgDataBase64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

                JSONObject object2 = new JSONObject();
                // The two recognition services expect different field names: "image" for train
                // tickets and "img" for air itineraries.
                if (mMode == 0) {
                    // 火车票
                    object2.put("image", imgDataBase64);
                } else {
                    // 航空运输单
                    object2.put("img", imgDataBase64);
                }

                String url = "";
                if (mMode == 0) {
                    // 火车票
                    url = NetConstants.OCRForTrainTicket;
                } else {
                    // 航空运输单
                    url = NetConstants.OCRForAirTicket;
                }

                // 火车票或航空运输单识别调用阿里云接口
                String response = new NetRequestByOkHttpClient().postRequestForAliyun(url, object2.toJSONString());
                Log.i(TAG, "processOCR: " + response);
                JSONObject response1 = JSONObject.parseObject(response);
                int resultCode1 = response1.getIntValue("resultCode");
                // A failed recognition call returns before the count is incremented, so it does
                // not use up an attempt.
                if (resultCode1 != 0) {
                    emitter.onError(new TdrException(resultCode1, response1.getString("errorMsg")));
                    return;
                }

                {
                    // OCR次数+1
                    String rsp1 = new NetRequestByOkHttpClient().postRequest(String.format(NetConstants.UploadOCRTimesURL, businessSN), new JSONObject().toJSONString());
                    Log.i(TAG, "上送OCR次数：" + rsp1);
                    JSONObject object1 = JSONObject.parseObject(rsp1);
                    // The server returns the new count. It is written here on the io thread and
                    // read on the main thread by showOCRResult to show the remaining attempts.
                    resultCode = object1.getIntValue("resultCode");
                    if (resultCode != 0) {
                        emitter.onError(new TdrException(resultCode, object1.getString("errorMsg")));
                        return;
                    }

                    // 记录ocr次数
                    ocrTimes = object1.getIntValue("respdata");
                }

                // The recognition payload is a JSON string inside "data" and is parsed again.
                // Train results are judged by "success", air results by their own resultCode. Both
                // failures use code -1 and the text "ocr error", which onError matches.
                String data = response1.getString("data");
                JSONObject object1 = JSONObject.parseObject(data);
                if (mMode == 0) {
                    boolean result = object1.getBooleanValue("success");
                    if (!result) {
                        emitter.onError(new TdrException(-1, "ocr error"));
                    } else {
                        emitter.onNext(object1);
                        emitter.onComplete();
                    }
                } else {
                    resultCode = object1.getIntValue("resultCode");
                    if (resultCode != 0) {
                        emitter.onError(new TdrException(-1, "ocr error"));
                    } else {
                        emitter.onNext(object1);
                        emitter.onComplete();
                    }
                }

			}
		}).subscribeOn(Schedulers.io())
				.observeOn(AndroidScheduler.mainThread())
				.subscribe(new Observer<Object>() {
					@Override
					public void onSubscribe(Disposable d) {
						// Runs on the subscribing main thread, before the io work starts.
						loadingDialog = Utils.showCustomProgressDialog(mContext, "请稍候...");
					}

					@Override
					public void onNext(Object o) {
                        showOCRResult((JSONObject) o);
					}

					@Override
					public void onError(Throwable e) {
						loadingDialog.dismiss();
                        if (!(e instanceof TdrException)) {
                            showToast(e.getMessage());
                            return;
                        }
                        TdrException tdrException = (TdrException) e;
                        int errorCode = tdrException.getErrorCode();
                        String errorMsg = tdrException.getErrorMsg();
                        // Codes 2206 and 2204 show the server message in a dialog whose OK calls
                        // exit(1) on the application and finishes; other server errors are
                        // toasted.
                        if (errorCode == 2206 || errorCode == 2204) {
                            showDialog("提示", errorMsg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((App)getApplication()).exit(1);
                                    finish();
                                }
                            }, null);
                        } else {
                            // A recognition failure shows the empty ticket dialog with the
                            // remaining attempts instead of a toast.
                            if ("ocr error".equals(e.getMessage())) {
                                // 显示没有内容
                                showOCRResult(null);
                            } else {
                                showToast(e.getMessage());
                            }
                        }
                    }

					@Override
					public void onComplete() {
						loadingDialog.dismiss();
					}
				});
	}

	// 核验OCR数据
	private void processOCRAuthRequest(String name, String idNumber, String tipNumber, String from, String to, String date) {
        // Verification posts the business number, mMode as imageType, the Base64 image from
        // processOCR and the recognised fields, so it must follow a successful processOCR.
        Observable.create(new ObservableOnSubscribe<Intent>() {
            @Override
            public void subscribe(ObservableEmitter<Intent> emitter) throws Throwable {
                {
                    JSONObject object = new JSONObject();
                    object.put("businessSN", businessSN);
                    object.put("imageType", mMode);
                    object.put("image", imgDataBase64);
                    object.put("fromCityName", from);
                    object.put("toCityName", to);
                    object.put("passengerName", name);
                    // 身份识别号
                    object.put("passengerIdNumber", idNumber);
                    // time
                    object.put("ticketTime", date);
                    object.put("tripNumber", tipNumber);
                    Log.i(TAG, "核验OCR数据,requeset：" + object);
                    String rsp = new NetRequestByOkHttpClient().postRequest(NetConstants.OCRAuthRequestURL, object.toJSONString());
                    Log.i(TAG, "核验OCR数据,rsq：" + rsp);
                    JSONObject response = JSONObject.parseObject(rsp);
                    int resultCode = response.getIntValue("resultCode");
                    if (resultCode != 0) {
                        emitter.onError(new TdrException(resultCode, response.getString("errorMsg")));
                        return;
                    }

                    // 解析结果
                    JSONObject respdata = response.getJSONObject("respdata");
                    int businessStatus = respdata.getIntValue("businessStatus");
                    String failReasonCode = respdata.getString("failReasonCode");
                    String failReasonDesc = respdata.getString("failReasonDesc");
                    String statusTipMessage = respdata.getString("statusTipMessage");

                    // null转化空字符串
                    failReasonDesc = failReasonDesc == null ? "" : failReasonDesc;
                    statusTipMessage = statusTipMessage == null ? "" : statusTipMessage;
                    failReasonCode = failReasonCode == null ? "" : failReasonCode;
                    Intent intent = new Intent();
                    // Status 1 gives result 1, and 2 or 3 give result 0; any other status puts no
                    // "result" extra in the Intent.
                    if (businessStatus == 1) {
                        intent.putExtra("result", 1);
                    } else if (businessStatus == 2 || businessStatus == 3) {
                        intent.putExtra("result", 0);
                    }
                    intent.putExtra("failReasonCode", failReasonCode);
                    intent.putExtra("failReasonDesc", failReasonDesc);
                    intent.putExtra("statusTipMessage", statusTipMessage);
                    emitter.onNext(intent);
                    emitter.onComplete();
                }

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidScheduler.mainThread())
                .subscribe(new Observer<Intent>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        loadingDialog = Utils.showCustomProgressDialog(mContext, "请稍候...");
                    }

                    @Override
                    public void onNext(Intent o) {
                        // 返回上页数据
                        setResult(RESULT_OK, o);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                        if (!(e instanceof TdrException)) {
                            showToast(e.getMessage());
                            return;
                        }
                        TdrException tdrException = (TdrException) e;
                        int errorCode = tdrException.getErrorCode();
                        String errorMsg = tdrException.getErrorMsg();
                        // Same handling as in processOCR: these two codes lead to the exit dialog,
                        // anything else to a toast.
                        if (errorCode == 2206 || errorCode == 2204) {
                            showDialog("提示", errorMsg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    ((App)getApplication()).exit(1);
                                    finish();
                                }
                            }, null);
                        } else {
                            showToast(e.getMessage());
                        }
                    }

                    @Override
                    public void onComplete() {
                        loadingDialog.dismiss();
                    }
                });
	}
	
	// 显示OCR结果
	private void showOCRResult(JSONObject info) {
		// null means recognition failed. With ocrTimes of 1 the tip shows 3 - 1 = 2 attempts left;
		// at 3 or more the tip is left out. The dialog cannot be cancelled.
		if (info == null) {
			// 显示没有内容
			TicketInfoDialog.Builder builder = new TicketInfoDialog.Builder(mContext).setItemTexts(null);
			if (ocrTimes < 3) {
				builder.setTipText(String.format("剩余识别次数:　%d次", 3 - ocrTimes));
			}
			TicketInfoDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
			return;
		}

		// Marker emitted by processOCR when the server count had already reached three.
		if (info.containsKey("OCR_TIMES_LIMIT")) {
			// 扫描次数限制
			TicketInfoDialog.Builder builder = new TicketInfoDialog.Builder(mContext)
					.setItemTexts(null).setErrorType(TicketInfoDialog.Builder.ERROR_TYPE.OCR_TIMES_LIMIT);
			TicketInfoDialog dialog = builder.create();
			dialog.setCancelable(false);
			dialog.show();
			return;
		}

		String name = "";
		String idNumber = "";
		String number = "";
		String origin = "";
		String destination = "";
		String date = "";
		// Train results use flat English keys; air results are nested under "data" with Chinese
		// keys. idNumber is only read for air tickets and stays "" for train tickets.
		if (mMode == 0) {
			name = info.getString("name");
			number = info.getString("number");
			origin = info.getString("origin");
			destination = info.getString("destination");
			date = info.getString("date");
		} else {
			JSONObject object = info.getJSONObject("data");
			name = object.getString("旅客姓名");
			idNumber = object.getString("有效身份证号码");
			number = object.getString("航班号");
			origin = object.getString("出发地");
			destination = object.getString("目的地");
			date = object.getString("日期");
		}

		// Final copies, because the anonymous confirm listener captures them.
		final String passengerName = name;
		final String passengerIdNumber = idNumber;
		final String tripNumber = number;
		final String fromCity = origin;
		final String toCity = destination;
		final String ticketDate = date;

		List<String> infos = new ArrayList<>();
		// Rows are added only when all five fields are non-empty (idNumber is not checked).
		// Otherwise the list stays empty, but the confirm button is still attached.
		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(number) &&!TextUtils.isEmpty(origin) &&
				!TextUtils.isEmpty(destination) &&!TextUtils.isEmpty(date)) {
			// 全部不为空，才会添加显示
			infos.add("乘坐人:　 " + name);
			if (mMode == 0) {
				infos.add("车次:　　 " + number);
			} else if (mMode == 1){
				infos.add("身份证号: " + idNumber);
				infos.add("航班:　　 " + number);
			}

			infos.add("出发地:　 " + origin);
			infos.add("目的地:　 " + destination);
			infos.add("出发时间: " + date);
		}

		TicketInfoDialog.Builder builder = new TicketInfoDialog.Builder(mContext).setTitle("票据信息").setItemTexts(infos)
				.setPositiveBtn("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// 核验数据
						processOCRAuthRequest(passengerName, passengerIdNumber, tripNumber, fromCity, toCity, ticketDate);
					}
				});

		// Same remaining-attempts tip as the empty-result dialog.
		if (ocrTimes < 3) {
			builder.setTipText(String.format("剩余识别次数:　%d次", 3 - ocrTimes));
		}

		TicketInfoDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

}
