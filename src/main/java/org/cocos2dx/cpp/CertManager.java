/*
 * Derives an identifier for the app's signing certificate and compares it with an expected value.
 * getCertFingerprint SHA-1 hashes the first signing certificate and formats it as colon-separated
 * uppercase hex. checkSHA1 and getCer pass that through EncryptUtil.md5. init must set the
 * activity first, and realCer must be assigned directly before checkSHA1 can return true.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertManager {
    Activity sActivity ;
    String realCer ;
    String cer;
    /**
     * Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff" and only the last
     * two digits are kept, while 10 gives "a" and is padded to "0a". For example {0x0A, 0xFF}
     * becomes "0A:FF".
     */
    private String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            if (i < (arr.length - 1)) str.append(':');
        }
        return str.toString();
    }

    /**
     * Both sides are trimmed and compared exactly; a null realCer only logs and returns false.
     */
    public boolean checkSHA1()  {

        if (realCer != null) {
            cer = EncryptUtil.md5(getCertFingerprint().trim());
            realCer = realCer.trim();
            if(cer.equals(realCer)) return true;
        } else {
            Log.e("ContentValues", "未给定真实的签名 SHA-1 值");
        }

        return false;
    }

    public String getCer(){
        Log.d("CertManager", "getCer: "+getCertFingerprint());
        return EncryptUtil.md5(getCertFingerprint().trim());
    }

    /**
     * Only the first entry of the signature array is used; each step's exceptions are printed
     * rather than rethrown.
     */
    public String getCertFingerprint() {
        PackageManager pm = sActivity.getPackageManager();
        String packageName = sActivity.getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Signature[] signatures = packageInfo.signatures;

        Signature sign = signatures[0];
        byte[] cert = sign.toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (Exception e) {
            e.printStackTrace();
        }

        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String hexString = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            // The digest covers the whole encoded certificate, not only its public key.
            byte[] publicKey = md.digest(c.getEncoded());
            hexString = byte2HexFormatted(publicKey);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            } catch (CertificateEncodingException e) {
                e.printStackTrace();
            }

            return hexString;
        }

    void init(Activity acy) {
        sActivity = acy;
    }
}
