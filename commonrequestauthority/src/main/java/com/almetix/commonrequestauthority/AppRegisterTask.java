package com.almetix.commonrequestauthority;

import android.content.Context;

/**
 * Registration of a copyright that decrypts under the AES key to "company,authorization code",
 * for a product and register type. Success is 202, a refusal 300.
 */
public class AppRegisterTask extends AlmeTixPermitManage {

    public static AppRegisterTask getInstance(Context context, String copyRight, String licFilePath,
                                              String productType, String registerType, String extsInfo) {
        AppRegisterTask task = new AppRegisterTask();
        task.setUp(context, copyRight, licFilePath, productType, registerType, extsInfo);
        task.successCode = 202;
        task.refusedCode = 300;
        return task;
    }

    @Override
    protected String getCopyRightText() {
        return IOSAES.decrypt(copyRight, AES_KEY, 0);
    }
}
