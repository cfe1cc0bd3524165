/*
 * Indexes certificates by subject name so that the issuer of a certificate can be found by its
 * issuer name and then confirmed by signature. The constructor groups the given certificates into
 * insertion-ordered sets keyed by subject principal. findIssuer reads that map, and equals and
 * hashCode compare the map alone.
 */
package unnamed;

import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class CertificateIndex implements TrustAnchorLookup {
    /**
     * Maps each subject principal to a LinkedHashSet of the certificates with that subject, in the
     * order given; equal certificates passed twice collapse into one set entry.
     */
    public final LinkedHashMap subjectToCaCerts;

    public CertificateIndex(X509Certificate... certificates) {
        int length = certificates.length;
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (int i = 0; i < length; i++) {
            X509Certificate trustedCert = certificates[i];
            X500Principal x500Principal = trustedCert.getSubjectX500Principal();
            // A subject seen for the first time gets a fresh set, so several CA certificates that
            // share one name are all kept under it.
            Object obj = linkedHashMap.get(x500Principal);
            if (obj == null) {
                obj = new LinkedHashSet();
                linkedHashMap.put(x500Principal, obj);
            }
            ((Set) obj).add(trustedCert);
        }
        this.subjectToCaCerts = linkedHashMap;
    }

    // Returns the first certificate of the issuer whose key verifies cert, or null.
    @Override
    public final X509Certificate findIssuer(X509Certificate cert) {
        Set set = (Set) this.subjectToCaCerts.get(cert.getIssuerX500Principal());
        X509Certificate x509Certificate = null;
        if (set != null) {
            // Candidates are tried in insertion order, and any exception from verify moves on to
            // the next one; if the issuer name is unknown or no key verifies, the result stays
            // null.
            for (Object next : set) {
                X509Certificate candidate = (X509Certificate) next;
                try {
                    cert.verify(candidate.getPublicKey());
                } catch (Exception unused) {
                    continue;
                }
                x509Certificate = candidate;
                break;
            }
            return x509Certificate;
        }
        return x509Certificate;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != this) {
            return (obj instanceof CertificateIndex) && RuntimeChecks.areEqual(((CertificateIndex) obj).subjectToCaCerts, this.subjectToCaCerts);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.subjectToCaCerts.hashCode();
    }
}
