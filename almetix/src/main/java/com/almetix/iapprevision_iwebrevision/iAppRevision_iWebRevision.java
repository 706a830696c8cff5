/*
 * Exchanges handwritten signature revisions for web form fields with a server through MsgServer
 * requests. Loading asks for a record's field and user list, fetches each field's revision,
 * Base64-decodes it into a Properties set and turns each listed user's image into a RevisionEntity
 * inside a FieldEntity. Saving either builds a fresh single-user revision or merges a new signer
 * into the loaded Properties, then sends it with the PNG image and, when asked, a history entry.
 * Request inputs are placed in static SignatureParams fields before each request, so values set by
 * one call stay visible to later ones.
 */
package com.almetix.iapprevision_iwebrevision;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.almetix.iapprevision.RevisionEntity;
import com.almetix.iapprevision.iAppRevisionUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class iAppRevision_iWebRevision extends iAppRevision {

	public Map<String, FieldEntity> loadRevision(String url, String recordID,
			String current_userName) {
		
		
		
		      // The record ID and URL stay in SignatureParams for the per-field LOADSIGNATURE
		      // requests in buildFieldMap, which set recordId again but not url.
		      SignatureParams.recordId=recordID;
		      SignatureParams.url=url;
		      String recordValue="";
			try {
				MsgServer msgServer = new MsgServer();
				// An exception is only logged, so recordValue stays empty and the method then
				// returns null.
				recordValue =msgServer.request(msgServer, "SIGNATUREINFO");
			} catch (Exception e) {
				  Log.e("iAppRevision", "getSignListByRecordId():"+e.toString());
			}
		Log.d("tbz","recordValue = "+recordValue);
		// Null means no field list was returned, or an error came back. An empty map means fields
		// were listed but none of them loaded.
		if (TextUtils.isEmpty(recordValue)||recordValue.contains("error")) {
			return null;
		}

		return buildFieldMap(recordID, current_userName, recordValue);
	}

	/**
	 * 获取网页签章有效数据，并组合成Map集合进行存储
	 * 
	 * @param recordID
	 *            数据ID
	 * @param current_userName
	 *            当前用户用户名
	 * @param recordIDValue
	 *            带有签章信息的recordvalue
	 * @return 签章字段有效值集合
	 */
	private Map<String, FieldEntity> buildFieldMap(String recordID,
			String current_userName, String recordIDValue) {
		int valueBranchCount = 2; // 获取网页RecordID值返回的数据数组大小，
//		，网页传过来的值都是以(字段名,用户列表)的类型存储的，
//		，所以在分支处拆分返回值的数量为2
		List<String> list = webRevisionInnerUtil.splitValue(recordIDValue,
				valueBranchCount, "\r\n");
		Map<String, FieldEntity> field_valueMap = new HashMap<String, FieldEntity>();
		for (int i = 0; i < list.size(); i++) {
			// Each element is split on commas, so "sign1,alice," gives fieldName "sign1" and
			// userName "alice". An element without a comma makes index 1 throw
			// ArrayIndexOutOfBoundsException.
			String fieldName = list.get(i).split(",")[0];
			String userName = list.get(i).split(",")[1];
//			 Use update parameter to loadSignature
			SignatureParams.recordId=recordID;
			SignatureParams.fieldName=fieldName;
			SignatureParams.listedUser=userName;
			String docRevisonData="";
			try {
				MsgServer msgServer = new MsgServer();
				docRevisonData =msgServer.request(msgServer, "LOADSIGNATURE");
			} catch (Exception e) {
				  Log.e("iAppRevision", "loadSignature():"+e.toString());
			}
			
			Log.d("tbz","docRevisonData = "+docRevisonData);

			// A failed field is left out of the map and the loop goes on. A later duplicate
			// fieldName replaces the earlier entry in the HashMap.
			if (TextUtils.isEmpty(docRevisonData)||docRevisonData.contains("error")) {
				continue;
			}
			FieldEntity fieldEntity = buildFieldEntity(fieldName,
					docRevisonData, current_userName);
			field_valueMap.put(fieldName, fieldEntity);
		}
		return field_valueMap;
	}

	/**
	 * 将网页签章值转换为当前签章值的实体类
	 * 
	 * @param fieldName
	 *            字段名称
	 * @param docRevisonData
	 *            网页返回的revision值
	 * @param current_user
	 *            当前用户名
	 * @return 当前签章值的实体类
	 */
	private FieldEntity buildFieldEntity(String fieldName,
			String docRevisonData, String current_user) {
		List<RevisionEntity> listByView = null;
		Properties props = null;
		// The reply is Base64 text of a Properties file. Properties.load reads bytes as ISO
		// 8859-1, so keys and values must be re-read as GBK bytes before user names can be
		// compared.
		byte[] value = Base64Codec.decode(docRevisonData, "GBK", Base64Codec.STANDARD);
		Log.d("iAppRevision", "value = " + new String(value));
		InputStream is = new ByteArrayInputStream(value);
		try {
			props = new Properties();
			props.load(is);
		} catch (IOException e) {
			Log.e("iAppRevision", "Properties load error:" + e.toString());
		}
		// isNewUser stays true unless the current user's name appears in UserList.
		// updateRevisionByView later uses it to decide whether saving to an existing field is
		// allowed.
		boolean isNewUser = true;
		String userList = "";
		if (props != null) {
			userList = props.getProperty("UserList");

			if (!TextUtils.isEmpty(userList)) {
				StringTokenizer st = new StringTokenizer(userList, ",");
				listByView = new ArrayList<RevisionEntity>();

				// values is sized by split and then filled with the tokenizer's tokens; both use
				// the comma as delimiter.
				String[] values = userList.split(",");
				int countx = 0;
				while (st.hasMoreElements()) {
					values[countx++] = st.nextElement().toString();
				}
				for (int k = 0; k < values.length; k++) {
					String myUser = "";
					try {
						// Turns the ISO 8859-1 string produced by Properties back into bytes and
						// reads them as GBK to recover the real user name.
						myUser = new String(values[k].getBytes("ISO8859-1"),
								"gbk");
						Log.i("iAppRevision", current_user + ":User:" + myUser);
						if (myUser.equals(current_user)) {
							isNewUser = false;
						}

					} catch (UnsupportedEncodingException e) {
						Log.e("iAppRevision", e.toString());
					}
					MsgServer msgServer = new MsgServer();
					// Each user's image is stored under the raw ISO 8859-1 user-name key, so the
					// lookup uses values[k] rather than the converted myUser.
					byte[] imageBytes = msgServer.decodeBytes(props
							.getProperty(values[k]));
					InputStream imageStream = new ByteArrayInputStream(
							imageBytes);
					// BitmapFactory.decodeStream returns null for data it can't decode, so a
					// RevisionEntity may hold a null bitmap.
					Bitmap decode_bitmap = BitmapFactory
							.decodeStream(imageStream);
					RevisionEntity revisionEntity = new RevisionEntity(myUser,
							decode_bitmap);
					listByView.add(revisionEntity);
				}
			}
		}
		// props is kept in the entity so a later save can merge into the same Properties set.
		return new FieldEntity(fieldName, userList, isNewUser, listByView, props);
	}

	/**
	 * The existing field is updated when an entity with a field image is given. Otherwise a new
	 * single-user revision is built. Success means a non-empty reply that doesn't contain "error".
	 */
	public boolean saveRevision(String url, Bitmap bitmap, String fieldName,
			String userName, FieldEntity fieldEntity,
			boolean hasSignBitmap) {
		String result = "";
		SignatureParams.url = url;
		if (fieldEntity != null && fieldEntity.hasFieldBitmap()) {
			result = updateRevisionByView(userName, bitmap, fieldName,
					fieldEntity, hasSignBitmap);
		} else {
			result = saveBitmapRevision(bitmap, fieldName, userName, hasSignBitmap);
		}

		Log.d("tbz", "save revision result = " + result);
		if (TextUtils.isEmpty(result)||result.contains("error")) {
			return false;
		}
		return true;
	}

	/**
	 * 用户第一次调用saverevision保存revison值时候使用
	 * 
	 * @param UserName
	 * @param NewRevisionValue
	 * @param ValidPos
	 * @return 编码后的revision值
	 */
	private String buildNewRevision(String UserName, byte[] NewRevisionValue,
			String ValidPos) {
		MsgServer msgServer= new MsgServer();
		String listRev_Base64 = "";
		// The PNG bytes are Base64-encoded with the standard alphabet and become the value stored
		// under the user's own key.
		String RevisionValue = Base64Codec.encode(NewRevisionValue, "ISO8859-1",
				"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
		String sl="";
		// Builds CRLF-separated Properties text for one user, with the position used both as
		// AllPosition and as the per-user Position. For user "alice" and position "0,200,0,80," it
		// contains UserList=alice, and alicePosition=0,200,0,80,.
		sl+="UserCount=1"+"\r\n";
		sl+="AllPosition="+ValidPos+"\r\n";
		sl+="UserList="+UserName+","+"\r\n";
		sl+="Version="+"6.0.0.96"+"\r\n";
		sl+=UserName + "Position=" + ValidPos; sl+="\r\n";
		sl+=UserName + "Modified=-1"  ;sl+="\r\n";
		sl+=UserName + "HasCASign=0"; sl+="\r\n";
		sl+=UserName + "Phone=1"; sl+="\r\n";
		sl+=UserName + "=" + RevisionValue; sl+="\r\n";

		try {
			// The whole text is GBK-encoded and then Base64-encoded with MsgServer's alphabet. An
			// encoding error leaves the empty string as the result.
			listRev_Base64 = Base64Codec.encode(sl.getBytes("gbk"),"gbk",msgServer.alphabet);
		} catch (UnsupportedEncodingException e) {
			Log.e("iAppRevision", "saveRevision(...):"+e.toString());
		}
 
		return listRev_Base64;
	}
	
	
	/**
	 * 使用位图保存
	 * 
	 * @param bitmap
	 *            位图签章
	 * @param mObjectField
	 *            字段
	 * @param mObjectValue
	 *            签章人
	 * @return 服务器返回的结果或错误信息
	 */
	private String saveBitmapRevision(Bitmap bitmap,
			String mObjectField, String mObjectValue, boolean hasSignBitmap) {
		String webString = "";
		if (bitmap != null) {
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 doesn't change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
			byte[] bytes = bStream.toByteArray();
			SignatureParams.fieldName = mObjectField;
			SignatureParams.userName = mObjectValue;
			// revisionData gets the encoded Properties text and imageBytes the raw PNG, and both
			// are set before SAVESIGNATURE is requested.
			SignatureParams.revisionData = buildNewRevision(mObjectValue,
					bytes, webRevisionInnerUtil.getValidPosition(bitmap));
			SignatureParams.imageBytes = bytes;
			try {
				webString = requestSaveSignature();
				if (hasSignBitmap) {
					SignatureParams.markName="手写签名";
					// The history reply is appended to the save reply, so an "error" in either one
					// makes saveRevision return false.
					webString += saveHistory();
				}
			} catch (Exception e) {
				webString = "error:" + e.toString();
				Log.e("iAppRevision", "saveRevisionByView:" + e.toString());
			}
		} else {
			webString = "error:bitmap is null!";
		}
		return webString;
	}

	/**
	 * 将签章保存到网页的方法
	 */
	private String requestSaveSignature() throws Exception {

		MsgServer msgServer = new MsgServer();
		return msgServer.request(msgServer, "SAVESIGNATURE");
	}
	/**
	 * 保存签章历史记录的方法  如：手写签名，印章，扫描签批图片，
	 * @return 服务器返回的结果或错误信息
	 */
	public String saveHistory(){
			String recordId=SignatureParams.recordId;
			Log.v("iAppRevision", "save document history recordID is: "+recordId);
			// An empty recordId is replaced with the current epoch milliseconds, and that value
			// stays in SignatureParams for later requests.
			if(TextUtils.isEmpty(recordId)){
				SignatureParams.recordId=String.valueOf(new Date().getTime());
			}
			MsgServer msgServer = new MsgServer();
			try {
				return msgServer.request(msgServer, "SAVEHISTORY");
			} catch (Exception e) {
				Log.e("iAppRevision", "saveHistory:"+e);
			    return "saveHistory error:"+e;
			}
	}
	/**
	 * 将签章对象的Bitmap位图和field中原有的Bitmap进行拼接
	 * 
	 * @param fieldEntity
	 *            包含field对应的Bitmap的实体类
	 * @param bitmap
	 *            签章产生的Bitmap
	 * @return 拼接后图片的PNG数据
	 */
	private byte[] spliceFieldImage(FieldEntity fieldEntity, Bitmap bitmap) {
		// The new signature is joined to the field's existing bitmap through spliceBitmap, which
		// defines what the true flag means.
		Bitmap revisionImage = iAppRevisionUtil.spliceBitmap(
				fieldEntity.getFieldBitmap(), bitmap, true);
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		revisionImage.compress(Bitmap.CompressFormat.PNG, 100, bStream);
		return bStream.toByteArray();
	}

	/**
	 * 复合网页Reivison的格式更新字段对应的Reivsion值
	 */
	private String updateRevisionByView(String username, Bitmap bitmap,
			String mObjectField, FieldEntity fieldEntity, boolean hasSignBitmap) {
		String webString = "";
		// Only a user not yet in the field's UserList may add to an existing field. A listed user
		// gets an error string and nothing is sent.
		if (fieldEntity.isNewUser()) {
			if (bitmap != null) {
				ByteArrayOutputStream bStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
				byte[] bytes = bStream.toByteArray();

				SignatureParams.fieldName = mObjectField;
				SignatureParams.userName = username;
				// isNewUser is true on this path, so buildUpdatedRevision passes mFound=false and
				// the merge appends this user as a new signer.
				SignatureParams.revisionData = buildUpdatedRevision(username,
						fieldEntity, bytes, webRevisionInnerUtil.getValidPosition(bitmap));
				// The image sent is the spliced PNG of the old and new signatures, while the
				// revision value holds only the new signature's PNG.
				SignatureParams.imageBytes = spliceFieldImage(
						fieldEntity, bitmap);
					try {
						webString = requestSaveSignature();
						if (hasSignBitmap) {
							SignatureParams.markName = "手写签名";
							webString += saveHistory();
						}
					} catch (Exception e) {
						webString = "error:" + e.toString();
						Log.e("iAppRevision",
								"updateRevisionByView:" + e.toString());
					}
			} else {
				webString = "error:bitmap is null!";
			}
		} else {
			webString = "error:current user can not " + mObjectField;
		}
		return webString;
	}

	/**
	 * 用于在向网页更新值的时候拼接recision值
	 * 
	 * @param current_user
	 *            当前user
	 * @param fieldEntity
	 *            Field的文本值和Bitmap值
	 * @param NewRevisionValue
	 *            当前签章产生的Bitmap值
	 * @param ValidPos
	 *            当前签章的位置信息
	 * @return 编码后的revision值
	 */
	private String buildUpdatedRevision(String current_user,
			FieldEntity fieldEntity, byte[] NewRevisionValue, String ValidPos) {
		Properties pro = fieldEntity.getProperties();
		// With no loaded Properties, an "error:" string is returned in place of encoded data.
		if (pro == null)
			return "error:Properties is null";

		return mergeRevisionProps(current_user, pro, NewRevisionValue,
				ValidPos, !fieldEntity.isNewUser());

	}

	/**
	 * 更新网页的过程中将两部分revision进行合并
	 * 
	 * @param UserName
	 *            当前的用户名
	 * @param props
	 *            网页传过来的值的properties
	 * @param NewRevisionValue
	 *            当前签章的Bitmap值
	 * @param ValidPos
	 *            当前签章的位置信息
	 * @param mFound
	 *            网页列表是否有当前查找的user
	 * @return 编码后的revision值
	 */
	private String mergeRevisionProps(String UserName, Properties props,
			byte[] NewRevisionValue, String ValidPos, boolean mFound) {
		String listRev_Base64 = "";
		MsgServer msgServer = new MsgServer();
		try {
			// Values read by Properties.load are ISO 8859-1 strings, so UserList is re-read as GBK
			// before the new name is appended to it.
			String userList = props.getProperty("UserList");
			userList = new String(userList.getBytes("ISO8859-1"), "GBK");
			String strAllPos = props.getProperty("AllPosition");
			// mergePosition combines the stored AllPosition with the new signature's position.
			strAllPos = webRevisionInnerUtil.mergePosition(strAllPos, ValidPos);
			String RevisionValue = Base64Codec.encode(NewRevisionValue,
					"ISO8859-1",
					"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/");
			if (mFound) { 
				// Per-user keys are stored in ISO 8859-1 form, so the user name is converted the
				// same way before looking up its Position entry.
				String un = new String(UserName.getBytes("gbk"), "ISO8859-1");
				String UserPos = props.getProperty(un + "Position");
				UserPos = webRevisionInnerUtil
						.mergePosition(UserPos, ValidPos);
				props.setProperty("AllPosition", strAllPos);
				String sl="";
				sl+=UserName + "Position=" + UserPos; sl+="\r\n";
				sl+=UserName + "Modified=-1"  ;sl+="\r\n";
				sl+=UserName + "HasCASign=0"; sl+="\r\n";
				sl+=UserName + "=" + RevisionValue; sl+="\r\n";
				sl+=UserName + "Phone=1"; sl+="\r\n";

				// All other entries are copied after GBK conversion, AllPosition with the merged
				// value just set. Keys containing the user name are skipped because this user's
				// entries were already written above.
				Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Object, Object> entry = it.next();
					Object key = entry.getKey();
					Object value = entry.getValue();
					String sKey = new String(((String) key).getBytes("ISO8859-1"),
							"gbk");
					String sValue = new String(((String) value).getBytes("ISO8859-1"),
							"gbk");
					if (sKey.contains(UserName)) {
						continue;}
					sl+=sKey+"="+sValue+"\r\n";
				}
				
				
				listRev_Base64 = Base64Codec.encode(sl
						.getBytes("gbk"), "gbk", msgServer.alphabet);
			} else {
				// For example, UserCount=2 becomes 3, and UserList "alice,bob," becomes
				// "alice,bob,carol," for carol. A missing or non-numeric UserCount throws, and the
				// empty string is returned.
				int UserCount = Integer.parseInt(props.getProperty("UserCount"));
				UserCount++;
				props.setProperty("UserCount", String.valueOf(UserCount));
				props.setProperty("AllPosition", strAllPos);
				String sl="";
				 Iterator<Map.Entry<Object, Object>> it = props.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Object, Object> entry = it.next();
				    Object key = entry.getKey();
				    Object value = entry.getValue();
				    // UserList is skipped here because it is written once below with the new name
				    // appended.
				    if(((String) key).equalsIgnoreCase("UserList"))
				    {
				    	continue;
				    }
					key = new String(((String) key).getBytes("ISO8859-1"),
							"gbk");
					value = new String(((String) value).getBytes("ISO8859-1"),
							"gbk");
					sl+=key+"="+value+"\r\n";
				}

				userList+=UserName + ",";
				sl+="UserList="+userList+"\r\n";
				sl+=UserName + "Position=" + ValidPos; sl+="\r\n";
				sl+=UserName + "Modified=-1"  ;sl+="\r\n";
				sl+=UserName + "HasCASign=0"; sl+="\r\n";
				sl+=UserName + "Phone=1"; sl+="\r\n";
				sl+=UserName + "=" + RevisionValue; sl+="\r\n";
				listRev_Base64 = Base64Codec.encode(sl
						.getBytes("gbk"), "gbk", msgServer.alphabet); 
			}
		} catch (Exception e) {

			// On any failure the exception is printed and listRev_Base64 is returned as it stood,
			// normally empty.
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		return listRev_Base64;
	}

	/**
	 * 加载签章图片的方法
	 * 
	 * @param url
	 *            服务地址
	 * @param userName
	 *            签章用户的用户名
	 * @param markName
	 *            加载签章的名称
	 * @param pwd
	 *            签章用户的密码
	 * @param dir_path
	 *            签章照片存放的路径
	 * @return 服务器返回的结果，失败时以error:开头
	 */
	public String loadSignatureImage(String url,String userName,
			String markName, String pwd,String dir_path) {
		// dirPath, markName, userName and password remain in SignatureParams after this call,
		// where later requests can see them.
		SignatureParams.dirPath=dir_path;
		SignatureParams.url=url;
		SignatureParams.markName=markName;
		SignatureParams.userName=userName;
		SignatureParams.password=pwd;
		MsgServer msgServer = new MsgServer();
		try {
			return msgServer.request(msgServer, "SIGNATRUEIMAGE");
		} catch (Exception e) {
			Log.e("iAppRevision", "loadSignatureImage():"+e.toString());
			return "error:"+e.toString();
		} 
	}

	/**
	 * 获取签章图片列表的方法
	 * @return 签章列表，失败时返回null
	 */
	public String[] getSignatureList() {
		try {
			MsgServer msgServer = new MsgServer();
			String result=msgServer.request(msgServer, "SIGNATRUELIST");
			if (!TextUtils.isEmpty(result)&&!result.contains("error")) {
				// A successful reply holds one entry per CRLF-separated line.
				return  result.split("\r\n");
				}
		} catch (Exception e) {
			Log.e("iAppRevision", "getSignatureList():"+e.toString());
		}
		return null;
	}

	
	public String getSignaturePath()
	{
		return SignatureParams.signaturePath;
	}

	/**
	 * 获取revision中的文字和位图的集合
	 * @param fieldName  Field的Name
	 * @param webRevision  Revision的值
	 * @param current_userName  当前用户名
	 * @return 文字和位图的集合
	 */
	public List<RevisionEntity> loadBitmapFromiWebRevision(String fieldName,
			String webRevision, String current_userName) {
		// Parses a revision string directly, with no server request, and keeps only the per-user
		// RevisionEntity list.
		return buildFieldEntity(fieldName, webRevision, current_userName).getRevisionList();
	}

	/**
	 * 将Bitmap转换为Revision值的方法
	 * @param userName  用户名
	 * @param bitmap  Field中的Bitmap位图
	 * @return Field产生的Revision的值
	 */
	public String parseBitmapToiWebRevision(String userName, Bitmap bitmap) {
		if (bitmap != null) {
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bStream);
			byte[] bytes = bStream.toByteArray();
			// The position covers the whole bitmap: a 200x80 bitmap gives "0,200,0,80,".
			return buildNewRevision(userName, bytes, "0," + bitmap.getWidth() + ","
					+ 0 + "," + bitmap.getHeight() +",");
		}
		return null; 
	}
}
