/*
 * Builds an identity string for the installed app from its own package file. The CRC of
 * classes.dex and a hash of the signing certificate's public key are joined, hashed with SHA-1 and
 * prefixed with HEADER. fingerprint() opens the package as a zip and passes it to certificate()
 * and checksum(). Each helper returns an empty string instead of throwing, so a partial result is
 * still hashed. Only a missing package or an unreadable zip makes fingerprint() return null.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import timber.log.Timber;

public class Fingerprint {

    private static final String HEADER = "$android$v0$";

    /**
     * Hex-encodes the SHA-1 digest of data in lowercase, two characters per byte, and returns an
     * empty string if the digest cannot be computed.
     */
    private static String SHA1(byte[] data) {
        String fingerprint = "";

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(data);
            byte[] digest = md.digest();

            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 forces three hex digits, so dropping the first keeps a leading
                // zero. Byte 0x0A gives 266, then "10a", then "0a". A negative byte such as -1 is
                // masked to 255 first and ends as "ff".
                fingerprint += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fingerprint;
    }

    private static String certificate(ZipFile zipFile) {
        String fingerprint = "";
        InputStream stream = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            CertificateFactory factory = CertificateFactory.getInstance("X509");
            ZipEntry entry = zipFile.getEntry("META-INF/CERT.RSA");

            stream = zipFile.getInputStream(entry);
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(stream);
            PublicKey key = certificate.getPublicKey();

            byte[] encodedKey = key.getEncoded();
            byte[] certificateHash = md.digest(encodedKey);

            // SHA1() hashes the key digest again before hex-encoding it, so the text is the hex of
            // SHA-1 applied twice to the encoded key.
            fingerprint = SHA1(certificateHash);
        } catch (Exception e) {
            Timber.e("Could not get certificate", e);
        } finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {
                    Timber.e("Could not close stream", e);
                }
        }

        return fingerprint;
    }

    private static String checksum(ZipFile zipFile) {
        String crc = "";

        try {
            // The CRC is written in decimal. When classes.dex is absent, getEntry returns null and
            // the NullPointerException is caught here, leaving an empty string.
            crc = String.valueOf(zipFile.getEntry("classes.dex").getCrc());
        } catch (Exception e) {
            System.out.println("Could not open file at: " + zipFile);
        }

        return crc;
    }

    /**
     * Calculates a fingerprint of the installed package from the classes.dex checksum
     * and the signing certificate's public key.
     *
     * @return the header followed by a SHA1 hex digest, or null if the package could not be read
     */
    public static String fingerprint(Context context) {

        String fingerprint = null;

        try {
            PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            String sourceDir = packageinfo.applicationInfo.publicSourceDir;
            ZipFile zipFile = new ZipFile(sourceDir);
            String certificate = certificate(zipFile);
            String checksum = checksum(zipFile);
            // The checksum text comes before the certificate text, and either part may be empty
            // when its helper failed.
            String checksumAndcertificate = checksum + certificate;
            fingerprint = HEADER + SHA1((checksumAndcertificate).getBytes());
        } catch (PackageManager.NameNotFoundException | IOException ignored) {
        }

        return fingerprint;
    }
}
