/*
 * Gathers package, version, flavor, status, account count and device into an ordered map, turns it
 * into JSON and enciphers it. The result is "iv:ciphertext", both Base64 without line breaks, and
 * GCM's 128-bit tag rides at the end of the ciphertext, so reading it back needs the same signing
 * key.
 */
package privateAPI.models.configuration;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import com.evvirex.Util.AppSettings;
import com.evvirex.Util.AppUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import privateAPI.models.appdata.UserContext;

/**
 * The app's configuration as support needs it, enciphered (AES-GCM under the signing configuration's key) so that
 * it travels in a support e-mail unread.
 */
public class ConfigurationToSend {

    public static String getConfigurationCyphered(Context context) throws Exception {
        // LinkedHashMap keeps the order the entries are put in.
        Map<String, Object> configuration = new LinkedHashMap<>();
        configuration.put("package", context.getPackageName());
        configuration.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        configuration.put("flavor", AppSettings.getFlavor());
        configuration.put("status", AppSettings.getAppStatus());
        configuration.put("accounts", UserContext.getInstance().getUserIDs().size());
        configuration.put("device", Build.MANUFACTURER + " " + Build.MODEL + " / " + Build.VERSION.SDK_INT);

        SigningConfig signing = AppSettings.getSigningConfig();
        // The AES key is the first 16 bytes of the SHA-256 of the signing key text, so the cipher
        // is AES-128.
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest((signing == null || signing.key == null ? "" : signing.key).getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        // A fresh random 12-byte IV on each call makes the same configuration come out differently
        // every time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(AppUtils.jsonMapper.toJson(configuration).getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
    }
}
