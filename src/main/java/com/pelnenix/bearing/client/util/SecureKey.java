package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ciphers for values stored encrypted in a table's columns. Each (table, column) pair gets its
 * own AES key and IV, derived with SHA-256 from a random secret made once per installation and
 * kept in private preferences, so stored values can be read back on later runs.
 */
public abstract class SecureKey
{
    private static final String TAG = SecureKey.class.getSimpleName();

    private static String secret;

    /**
     * The table whose columns the values belong to.
     */
    protected abstract String getTableName();

    /**
     * An AES/CBC cipher for the column in Cipher.ENCRYPT_MODE or DECRYPT_MODE; null when it can't
     * be made.
     */
    protected Cipher getCipher(int mode, String column)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] key = digest.digest((getSecret() + ":" + getTableName() + ":" + column).getBytes("UTF-8"));
            byte[] iv = Arrays.copyOf(digest.digest(key), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(iv));
            return cipher;
        }
        catch (GeneralSecurityException | java.io.UnsupportedEncodingException e)
        {
            CCLogger.error(TAG, "getCipher", "no cipher for " + getTableName() + "." + column, e);
            return null;
        }
    }

    private static synchronized String getSecret()
    {
        if (secret == null)
        {
            SharedPreferences preferences = ApplicationDelegate.getContext().getSharedPreferences("secure_key", Context.MODE_PRIVATE);
            secret = preferences.getString("secret", null);
            if (secret == null)
            {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                secret = Base64.encodeToString(bytes, Base64.NO_WRAP);
                preferences.edit().putString("secret", secret).commit();
            }
        }
        return secret;
    }
}
