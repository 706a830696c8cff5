package com.almetix.commonrequestauthority;

/**
 * What the registration classes share: the register server, the key of copyrights and licence
 * files, and the licence file's date format.
 */
public interface AlmetixConstant {
    String REGISTER_URL = "http://register.example:8080/iWebRegister";
    String AES_KEY = "<AES_KEY>";
    String LICENCE_DATE_FORMAT = "yyyy-MM-dd";
}
