/*
 * Keeps a remembered login (server, user and password) encrypted with AES-GCM in private
 * SharedPreferences, using a key held in the Android Keystore. saveCredentials turns the fields
 * into JSON, encrypts it and stores the ciphertext with the cipher-chosen IV. loadCredentials
 * reads both back, decrypts them with the same key and parses the JSON. Both go through
 * getOrCreateKey, which creates the keystore entry on first use, so either call may come first.
 */
package app.tunnel;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import net.h76.client.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialStore {
    public final Context appContext;
    public CredentialStore(MainActivity owner) {
        appContext=owner.getApplicationContext();
    }

    /**
     * load(null) must run before the keystore can be queried. An encrypt/decrypt AES key limited
     * to GCM without padding is generated only when the alias is absent, so later calls return the
     * same key handle.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks=KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        if(!ks.containsAlias("h76.remember-login.v1")) {
            KeyGenerator generator=KeyGenerator.getInstance("AES","AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("h76.remember-login.v1",KeyProperties.PURPOSE_ENCRYPT|KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
        return (SecretKey)ks.getKey("h76.remember-login.v1",null);
    }

    public final JSONObject loadCredentials() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        SharedPreferences store=appContext.getSharedPreferences("remember-login",Context.MODE_PRIVATE);
        String encrypted=store.getString("data",null);
        // When no ciphertext is stored, nothing was remembered, and the caller gets null rather
        // than an exception.
        if(encrypted==null) return null;
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        // The IV must be the one written beside this ciphertext and the tag length must match the
        // encryption side, otherwise doFinal fails authentication and throws.
        cipher.init(Cipher.DECRYPT_MODE,getOrCreateKey(),new GCMParameterSpec(128,Base64.decode(store.getString("iv",""),Base64.NO_WRAP)));
        return new JSONObject(new String(cipher.doFinal(Base64.decode(encrypted,Base64.NO_WRAP)),StandardCharsets.UTF_8));
    }

    public final void saveCredentials(String server, String account, String secret) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject plain=new JSONObject().put("server",server).put("user",account).put("password",secret);
        Cipher cipher=Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied here; the keystore cipher generates a fresh one for each encryption,
        // and it is read back through getIV below.
        cipher.init(Cipher.ENCRYPT_MODE,getOrCreateKey());
        String data=Base64.encodeToString(cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8)),Base64.NO_WRAP);
        SharedPreferences store=appContext.getSharedPreferences("remember-login",Context.MODE_PRIVATE);
        // IV and data go in one edit so they stay paired, and commit writes synchronously. A false
        // result becomes an IOException so the caller learns that nothing persisted.
        if(!store.edit().putString("iv",Base64.encodeToString(cipher.getIV(),Base64.NO_WRAP)).putString("data",data).commit())
            throw new IOException("无法保存登录信息");
    }
}
