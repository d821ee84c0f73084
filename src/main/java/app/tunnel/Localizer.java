/*
 * Supplies UI text in nine languages and runs runtime integrity checks. A JSON asset maps each
 * source string to an array of translations ordered like languageCodes. loadMessages parses the
 * asset once into static fields, and translate and translateKey look strings up there in the
 * language saved in preferences or taken from the device locales. verifySignature is separate from
 * the translation path and throws SecurityException when any check fails.
 */
package app.tunnel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Debug;
import android.os.LocaleList;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Localizer {
    /**
     * Both fields are published only after a full parse, with messages set last. Because messages
     * is volatile, a thread that sees it non-null and skips the synchronized load also sees the
     * keys.
     */
    public static volatile JSONObject messages;
    public static volatile ArrayList<String> chineseKeys;
    public static final String[] languageCodes = {
            "zh", "en", "ja", "de", "fr", "ru", "hi", "es", "ar"};
    public static final String[] languageNames = {"中文", "English", "日本語", "Deutsch", "Français", "Русский", "हिन्दी", "Español", "العربية"};



    /**
     * A saved value that is not a supported code, such as the default auto, falls through to the
     * device locales in order. For example, locales fr-CA then en give fr, and a device with only
     * unsupported languages gets en.
     */
    public static String getCurrentLanguage(Context context) {
        String saved = context.getSharedPreferences("public-config",Context.MODE_PRIVATE).getString("language","auto");
        String[] codes = languageCodes;
        if(Arrays.asList(codes).contains(saved)) return saved;
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        for(int i=0; i<locales.size(); i++) {
            String code = locales.get(i).getLanguage();
            if(Arrays.asList(codes).contains(code)) return code;
        }
        return "en";
    }

    public static synchronized void loadMessages(Context context) {
        // Once a load succeeds this returns at once. A failed load leaves messages null, so a
        // later call tries again.
        if(messages!=null) return;
        try(InputStream in=context.getAssets().open("messages.json");
            ByteArrayOutputStream out=new ByteArrayOutputStream()) {
            byte[] buffer=new byte[8192]; int count;
            while((count=in.read(buffer))!=-1) out.write(buffer,0,count);
            JSONObject root=new JSONObject(new String(out.toByteArray(),StandardCharsets.UTF_8));
            JSONObject source=root.getJSONObject("messages");
            ArrayList<String> keys=new ArrayList<>();
            Iterator<String> it=source.keys();
            while(it.hasNext()) {
                String key=it.next();
                // Only keys containing a CJK ideograph in U+3400 to U+9FFF can be replaced as
                // substrings by translate; other keys are still found by exact lookup.
                if(key.matches("(?s).*[\\u3400-\\u9fff].*")) keys.add(key);
            }
            // Longest keys first so that longer phrases are replaced before their parts.
            keys.sort(new LengthComparator());
            chineseKeys=keys;
            messages=source;
        } catch(IOException | JSONException failure) {
            throw new IllegalStateException("Language resources unavailable", failure);
        }
    }

    public static String translate(Context context, String text) {
        // A null text becomes the translation of a fixed fallback message.
        if(text==null) return translateKey(context,"操作失败，请重试");
        loadMessages(context);
        if(messages.has(text)) return translateKey(context,text);
        // Without an exact match, each known key inside the text is replaced in turn, so a message
        // that mixes known phrases with other text is translated piece by piece.
        for(String key:chineseKeys) {
            text=text.replace(key,translateKey(context,key));
        }
        return text;
    }

    public static String translateKey(Context context, String key) {
        loadMessages(context);
        JSONArray values=messages.optJSONArray(key);
        if(values==null) return key;
        // The array index is the position of the current language in languageCodes. A missing
        // entry returns the key itself, so untranslated text appears in its source form.
        return values.optString(Arrays.asList(languageCodes).indexOf(getCurrentLanguage(context)),key);
    }

    public static void verifySignature(Context context)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        PackageManager pm=context.getPackageManager();
        Signature[] signers;
        // From API 28 on, the signing-certificate query is used; older releases read the
        // signatures field.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P) {
            PackageInfo info=pm.getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNING_CERTIFICATES);
            signers=info.signingInfo.getApkContentsSigners();
        } else {
            PackageInfo info=pm.getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
            signers=info.signatures;
        }
        // Exactly one signer is required, so that single certificate's SHA-256 digest, as
        // lowercase hex, can be compared with the expected value.
        if(signers.length!=1)
            throw new SecurityException("发布签名缺失");
        byte[] digest=MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
        StringBuilder actual=new StringBuilder();
        for(byte value:digest) actual.append(String.format(Locale.ROOT,"%02x",value&0xFF));
        if(!"647422f8939acde6cf2a9f304851a6d3652478ed16437a0cf8fa859deadbeb33".equals(actual.toString()))
            throw new SecurityException("应用签名校验失败");
        if(Debug.isDebuggerConnected()||Debug.waitingForDebugger())
            throw new SecurityException("检测到调试连接");
        try(BufferedReader reader=new BufferedReader(new FileReader("/proc/self/status"))) {
            for(String line;(line=reader.readLine())!=null;) {
                // A TracerPid other than 0 means another process is tracing this one.
                if(line.startsWith("TracerPid:") && !line.substring(10).trim().equals("0"))
                    throw new SecurityException("检测到进程跟踪");
            }
        }
        try(BufferedReader maps=new BufferedReader(new FileReader("/proc/self/maps"))) {
            for(String line;(line=maps.readLine())!=null;) {
                String entry=line.toLowerCase(Locale.ROOT);
                if(entry.contains("frida-agent")||entry.contains("frida-gadget")
                        ||entry.contains("libsubstrate"))
                    throw new SecurityException("检测到运行时注入");
            }
        }
        try {
            // Passing initialize=false only tests whether the class can be loaded; its static
            // initialisers never run.
            Class.forName("de.robv.android.xposed.XposedBridge",false,context.getClassLoader());
            throw new SecurityException("检测到运行时 Hook 框架");
        } catch(ClassNotFoundException expected) {
            // Absence of the framework is the required state.
        }
    }

}
