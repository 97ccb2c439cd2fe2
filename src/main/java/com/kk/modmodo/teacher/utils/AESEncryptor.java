/*
 * Both public methods rebuild the key through getKey on every call and catch every exception,
 * returning "" on failure. A "" result therefore covers both empty input and any error. decrypt
 * expects exactly the layout encrypt produces, so data written by one must be read back through
 * the other with the same KEY_SEED.
 */
package com.kk.modmodo.teacher.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地保存的帐号和密码的加密。AES/CBC/PKCS5Padding, 密钥由应用内固定的字符串得出(SHA-256的前16字节),
 * 每次加密用随机的IV。结果为 Base64(IV + 密文)。
 */
public class AESEncryptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_SEED = "kk_teacher_local_account_key";
    /**
     * 16 bytes is the AES block size, which CBC requires for its IV; it is also the offset where
     * the ciphertext starts in the combined buffer.
     */
    private static final int IV_LENGTH = 16;

    /**
     * 空串或null加密为""。
     */
    public static String encrypt(String plain) {
        if (TextUtils.isEmpty(plain)) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh IV per call makes the same plaintext encrypt to a different string each
            // time, so equal outputs cannot be used to compare stored values.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(UTF8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            // NO_WRAP keeps the result on one line without line breaks; decrypt decodes with the
            // same flag.
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.e("AESEncryptor encrypt:" + e.getMessage());
            return "";
        }
    }

    /**
     * 空串、null或无法解密的数据都返回"", 不抛异常。
     */
    public static String decrypt(String encrypted) {
        if (TextUtils.isEmpty(encrypted)) {
            return "";
        }
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            // Real output is the IV plus at least one padded block. With PKCS5 even a one-byte
            // plaintext gives 16 bytes of ciphertext, so the total is at least 32, and anything of
            // 16 bytes or fewer has no ciphertext to read.
            if (data.length <= IV_LENGTH) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
            // A different key or altered bytes normally fail the padding check here and land in
            // the catch, which returns "".
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, UTF8);
        } catch (Exception e) {
            Logger.e("AESEncryptor decrypt:" + e.getMessage());
            return "";
        }
    }

    private static SecretKeySpec getKey() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(KEY_SEED.getBytes(UTF8));
        // AES-128: the key is the first 16 of the 32 digest bytes.
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, key.length);
        return new SecretKeySpec(key, "AES");
    }
}
