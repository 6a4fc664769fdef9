package com.selvetra.ks;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

/** Finds the certificates stored under the app's data folder, one folder each. */
public class KSCertificateLoader {
    /** The folder of the user's certificates under the app's data folder. */
    static final String USER_DIR = "NPKI";

    static File folder(Context context, String dirName) {
        return new File(context.getApplicationInfo().dataDir, dirName);
    }

    /** Every certificate stored under dataDir/dirName; folders without a readable certificate are passed over. */
    public static Vector<KSCertificate> getCertificateListfromAppWithGpki(Context context, String dirName)
            throws KSException, IOException {
        Vector<KSCertificate> list = new Vector<>();
        File[] dirs = folder(context, dirName).listFiles(File::isDirectory);
        if (dirs == null) return list;
        java.util.Arrays.sort(dirs);
        for (File dir : dirs) {
            File certFile = new File(dir, KSCertificate.CERT_FILE);
            if (!certFile.isFile()) continue;
            try {
                list.add(new KSCertificate(Files.readAllBytes(certFile.toPath()), dir.getPath()));
            } catch (KSException e) {
                // not a certificate: left out of the list
            }
        }
        return list;
    }

    public static Vector<KSCertificate> IterableToVector(Iterable<KSCertificate> certificates) {
        Vector<KSCertificate> vector = new Vector<>();
        for (KSCertificate c : certificates) vector.add(c);
        return vector;
    }

    /** The certificates that are valid now. */
    public static Vector<KSCertificate> FilterByExpiredTime(Vector<KSCertificate> certificates) {
        Vector<KSCertificate> valid = new Vector<>();
        for (KSCertificate c : certificates) if (c.isExpiredTime() == 0) valid.add(c);
        return valid;
    }

    public static Vector<KSCertificate> getUserCertificateListWithGpki(Activity activity) {
        try {
            return getCertificateListfromAppWithGpki(activity, USER_DIR);
        } catch (IOException e) {
            throw new KSException(-3300);
        }
    }

    /** The index in getUserCertificateListWithGpki of the certificate with this serial (decimal) or subject DN, or -1. */
    public static int getUserCertificate(String serialOrDn, Activity activity) {
        Vector<KSCertificate> list = getUserCertificateListWithGpki(activity);
        String wanted = serialOrDn.trim();
        for (int i = 0; i < list.size(); i++) {
            KSCertificate c = list.elementAt(i);
            if (c.getSerialNumberInt().equals(wanted) || c.getSubjectDn().equalsIgnoreCase(wanted)) return i;
        }
        return -1;
    }

    /** The certificates whose policy is one of the '|'-separated OIDs. */
    public static Vector<KSCertificate> policyOidCertFilter(Vector<KSCertificate> certificates, String oids) {
        java.util.List<String> allowed = java.util.Arrays.asList(oids.split("\\|"));
        Vector<KSCertificate> kept = new Vector<>();
        for (KSCertificate c : certificates) if (allowed.contains(c.getPolicy())) kept.add(c);
        return kept;
    }
}
