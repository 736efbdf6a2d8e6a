package eu.mimerix.easytranscript3.networking.license.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SignatureException;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax0.license3j.Feature;
import javax0.license3j.License;
import javax0.license3j.crypto.LicenseKeyPair;
import javax0.license3j.io.LicenseWriter;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The trusted key list of the program holds no key of this test: a license the test signs itself
 * must be refused, while the same signature check accepts it once the test's key is trusted.
 */
class LicenseValidationServiceTest {

    private static LicenseKeyPair ownKeys;

    @TempDir
    Path home;

    @BeforeAll
    static void createKeys() throws Exception {
        // One 2048-bit RSA key pair is made once and shared by every license the tests sign.
        ownKeys = LicenseKeyPair.Create.from("RSA", 2048);
    }

    /** Signing also stores the digest algorithm in the license's "signatureDigest" feature. */
    private static License license(String digest) throws Exception {
        // The features are the ones a real license carries, so the signature covers the same kind
        // of content.
        License license = new License();
        license.add(Feature.Create.intFeature("allowedNumber", 1));
        license.add(Feature.Create.stringFeature("firstname", "Anna"));
        license.add(Feature.Create.dateFeature("receivedDate", Date.from(Instant.now())));
        license.add(Feature.Create.byteFeature("sttEnabled", (byte) 1));
        license.sign(ownKeys.getPair().getPrivate(), digest);
        return license;
    }

    @Test
    void refusesLicenseFileSignedWithUntrustedKey() throws Exception {
        // The license goes to a temporary file that the service is pointed at, so no real license
        // file is touched.
        Path licenseFile = home.resolve(".license.bin");
        try (LicenseWriter writer = new LicenseWriter(Files.newOutputStream(licenseFile))) {
            writer.write(license("SHA-512"));
        }
        LicenseValidationService service = new LicenseValidationService(mock(NTPService.class)) {
            @Override
            protected Path getLicensePath() {
                return licenseFile;
            }
        };

        // After the refused signature no license is loaded, and both validity and saving are
        // denied.
        assertThatThrownBy(service::loadLicenseFromDisk).isInstanceOf(SignatureException.class);
        assertThat(service.getUserLicense()).isNull();
        assertThat(service.isUserLicenseValid()).isFalse();
        assertThat(service.isSavingAllowed()).isFalse();
    }

    @Test
    void signatureCheckNeedsTrustedKeyAndAllowedDigest() throws Exception {
        // Trusting the test's own public key is what lets the same SHA-512 license pass.
        List<byte[]> trustingOwnKey = List.of(ownKeys.getPublic());

        assertThat(LicenseValidationService.hasValidSignature(license("SHA-512"), trustingOwnKey)).isTrue();
        // A correct signature with a digest outside the allow-list (a downgrade) is refused too.
        assertThat(LicenseValidationService.hasValidSignature(license("SHA-1"), trustingOwnKey)).isFalse();
        // An empty trusted list refuses every license, however it was signed.
        assertThat(LicenseValidationService.hasValidSignature(license("SHA-512"), List.of())).isFalse();
    }
}
