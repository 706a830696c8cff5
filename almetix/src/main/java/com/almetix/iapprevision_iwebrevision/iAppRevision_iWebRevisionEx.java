/*
 * Rebuilds a field's signature image by fetching its list of signature IDs, loading each one and
 * layering the results into a temporary PNG under the app's files directory, then reading that
 * file back as the result. Each entry carries either Base64 image data or text, and text entries
 * are drawn into a bitmap using the size, color, text size and alignment set here. Saving sends
 * one encoded bitmap with its type and scale in a single request. Request inputs are placed in
 * static SignatureParams fields, and the last error reply is kept in errorMsg.
 */
package com.almetix.iapprevision_iwebrevision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.text.TextUtils;
import android.util.Log;

import com.almetix.iapprevision.iAppRevisionUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

public class iAppRevision_iWebRevisionEx extends iAppRevision {
	/**
	* 拼接签批图片的顺序
	* true ：按签批列表顺序 false：按签批列表倒序
	*/
	public static boolean isSignatureOrderASC =false;

	private int fieldWidth=300;
	private int fieldHeight=30;
	private int fieldColor=Color.BLACK;
	private int fieldTextSize = 20;
	private Align fieldAlign =Paint.Align.LEFT;

	/**
	 * Set only when a LOADSIGNATUREBYID reply is exactly "error", and cleared at the start of each
	 * loadRevision.
	 */
	private String errorMsg;
	/**
	 * 获取上次异常返回的错误信息
	 * @return 错误信息
	 */
	public String getErrorMsg() {
		return errorMsg;
	}

	public Bitmap loadRevision(Context context,String url,String recordID,String userName,String fieldName) {
				if (errorMsg != null) {
					errorMsg = null;
				}
		if (isDebug) {
			Log.i("iAppRevision", "开始获取签批");
		}
		// All entries are composited into this one file, which is deleted first so results from an
		// earlier load don't carry over.
		String temp_path = context.getFilesDir() +File.separator+ "revision_temp.png";
			Bitmap revision_bmp = null;
			SignatureParams.url = url;
			SignatureParams.recordId = recordID;
			SignatureParams.userName = userName;
			SignatureParams.fieldName = fieldName;
			String idList = "";
			MsgServer msgServer = new MsgServer();
			try {
				if (isDebug) {
					Log.i("iAppRevision", "开始获取签批列表");
				}
				idList = msgServer.request(msgServer, "GETSIGNATURELIST");
				if (isDebug) {
					Log.i("iAppRevision", "结束获取签批列表");
				}
			} catch (Exception e) {
				Log.i("iAppRevision", "loadRevision():" + e.toString());
				return null;
			}

			if (!TextUtils.isEmpty(idList)) {
				// IDs arrive comma-separated. With "7,8,9" and descending order the entries are
				// layered 9, then 8, then 7.
				String[] ids = idList.split(",");
				File file = new File(temp_path);
				if(file.exists()){
					file.delete();
				}
				if (ids != null && ids.length > 0) {
					if (isDebug) {
						Log.i("iAppRevision", "签批列表个数：" + ids.length + ",开始拼接图片");
					}
					if (isSignatureOrderASC) {
						for (int i = 0; i < ids.length; i++) {
							String id = ids[i];
							// revision_bmp is passed by value, so this local stays null and the
							// composite exists only in the temp file. One failed entry aborts the
							// whole load with null.
							boolean isSuccess = overlapById(id, msgServer, revision_bmp, temp_path);
							if (!isSuccess) {
								return null;
							}
						}
					} else {
						for (int i = ids.length; i > 0; i--) {
							String id = ids[i - 1];
							boolean isSuccess = overlapById(id, msgServer, revision_bmp, temp_path);
							if (!isSuccess) {
								return null;
							}
						}
					}

					if (isDebug) {
						Log.i("iAppRevision", "结束拼接图片");
					}
					// If no entry produced an image or text, the file is absent and null is
					// returned.
					if(file.exists()){
						revision_bmp = iAppRevisionUtil.getBitmapFromFile(file);
					}

				}
			}
		return revision_bmp;
	}
	private boolean overlapById(String id,MsgServer msgServer,Bitmap revision_bmp,String savePath){
		SignatureParams.signatureId = id;
		try {
			String data = msgServer.request(msgServer, "LOADSIGNATUREBYID");
			if (isDebug) {
				Log.i("iAppRevision", "data = " + data);
			}
			// Only an exact "error" reply records MsgServer's last error. A null reply throws here
			// and ends as false.
			if (data.equals("error")) {
				errorMsg = msgServer.getLastError();
				return false;
			}
			if (data.equals("exception")) {
				return false;
			}


			// The reply is read as image,scale,text,time,name; fields missing from the end default
			// to empty strings.
			String[] data_arr = data.split(",");

			String fieldValue = data_arr.length > 0 ? data_arr[0] : "";
			String scale = data_arr.length > 1 ? data_arr[1] : "";
			String fieldText = data_arr.length > 2 ? data_arr[2] : "";
			String dataTime = data_arr.length > 3 ? data_arr[3] : "";
			String name = data_arr.length > 4 ? data_arr[4] : "";

			if (isDebug) {
				Log.i("iAppRevision", "fieldValue = " + fieldValue);
			}
			// Image data takes priority and text is drawn only when there is no image. An image
			// that fails to decode is skipped, and the entry still counts as a success.
			if (!TextUtils.isEmpty(fieldValue)) {
				if (isDebug) {
					Log.i("iAppRevision", "开始解码图片数据");
				}
				byte[] imageBytes = Base64Codec.decode(fieldValue);
				InputStream imageStream = new ByteArrayInputStream(imageBytes);
				revision_bmp = BitmapFactory.decodeStream(imageStream);//生成位图
				if(isDebug){
					Log.i("iAppRevision", "结束解码图片数据");
				}
				if(revision_bmp!=null){
					iAppRevisionUtil.overlapBitmapToFile(savePath, revision_bmp);
				}
			}else if(!TextUtils.isEmpty(fieldText)){
				if(isDebug){
					Log.v("iAppRevision", "fieldText:"+fieldText);
				}
				// Uses the setFieldTextInfo settings and passes the signer name and time, joined
				// by CRLF, as extra text.
				Bitmap field_text_bmp = TextBitmapBuilder.getInstance().build(fieldText,fieldWidth,fieldHeight, fieldColor, fieldTextSize,fieldAlign,name+"\r\n"+dataTime, true);
				// The first entry to find no file creates it, and later entries are layered onto
				// it.
				if(new File(savePath).exists()){
					iAppRevisionUtil.overlapBitmapToFile(savePath, field_text_bmp);
				}else{
					iAppRevisionUtil.saveBitmap2File(savePath, field_text_bmp, Bitmap.CompressFormat.PNG, true);
				}
			}
			return true;
		} catch (Exception e) {
			Log.e("iAppRevision", "overlapByID():" + e.toString());
			return false;
		}
	}


	public boolean saveRevision(String url, String recordId, String userName,
								String fieldName, Bitmap bitmap,String signatureType,String scale) {
		// The encoded bitmap itself becomes revisionData. Success means a non-empty reply without
		// "error", and an exception is logged and counted as failure.
		String fieldValue = webRevisionInnerUtil.encodeBitmap(bitmap);
		

		SignatureParams.url = url;
		SignatureParams.recordId = recordId;
		SignatureParams.userName = userName;
		SignatureParams.fieldName = fieldName;
		SignatureParams.revisionData = fieldValue;
		SignatureParams.signatureType=signatureType;
		SignatureParams.scale=scale;
		
		MsgServer msgServer = new MsgServer();
		String saveRevision = "";
		try {
			saveRevision = msgServer.request(msgServer, "SAVESIGNATUREEX");
		} catch (Exception e) {
			Log.e("iAppRevision", "saveRevision:" + e.toString());
		}
		if (TextUtils.isEmpty(saveRevision) || saveRevision.contains("error")) {
			return false;
		}

		return true;
	}

	/**
	 * 设置文字签批绘制的图片大小、字体颜色、字体大小和对齐方式
	 * @param field_width    绘制的图片宽  默认300；单位像素
	 * @param field_height   绘制的图片高  默认30；单位像素
	 * @param field_color    字体颜色   默认Color.BLACK
	 * @param field_textSize    字体大小  默认20；单位像素
	 * @param field_align    字体对齐方式  默认左对齐
	 */
	public void setFieldTextInfo(int field_width,int field_height,int field_color,int field_textSize,Align field_align) {
		this.fieldWidth = field_width;
		this.fieldHeight = field_height;
		this.fieldColor = field_color;
		this.fieldTextSize = field_textSize;
		this.fieldAlign = field_align;
	}
	/**
	 * 设置签批时间文字的绘制格式
	 * @param timeTextWidth  签批时间绘制的宽
	 * @param timeTextHeight  签批时间绘制的高
	 * @param timeTextSpace  行间距
	 * @param time_textcolor  签批时间字体颜色
	 * @param time_textSize   签批时间字体大小
	 * @param time_align  文字对齐方式
	 */
	public void setFieldTextTimeInfo(int timeTextWidth,int timeTextHeight,int timeTextSpace,int time_textcolor,int time_textSize,Align time_align){
		// These settings are handed to webRevisionInnerUtil and are not stored on this instance.
		webRevisionInnerUtil.setTimeTextInfo(timeTextWidth,timeTextHeight,timeTextSpace, time_textSize, time_textcolor, time_align);
	}


}
