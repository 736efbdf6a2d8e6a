// Stand-in server, not the real services (see stubs/server/README.md).
package stubs.server;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in server (not the real services): the licence routes. It knows no accounts and no licence
 * keys and issues no licence: every request is refused with 401 and the reason header the program
 * reads ({@code X-Auth-Error-Reason}), so the program's licence check stays in force.
 */
@RestController
@RequestMapping("/license")
public class LicenseStandIn {

    static final String REASON_HEADER = "X-Auth-Error-Reason";

    /** The signed licence of a device: refused, "license-key-invalid" for a key, else "bad-credentials". */
    @GetMapping
    public ResponseEntity<Void> license(@RequestHeader(value = "X-License-Key", required = false) String licenseKey) {
        return refuse(licenseKey != null ? "license-key-invalid" : "bad-credentials");
    }

    /** Logout (release of the device's seat): no seat was ever given out. */
    @DeleteMapping
    public ResponseEntity<Void> logout() {
        return refuse("bad-credentials");
    }

    /** Remaining transcription time: there is no account to have any. */
    @GetMapping("/balance")
    public ResponseEntity<Void> balance() {
        return refuse("bad-credentials");
    }

    private static ResponseEntity<Void> refuse(String reason) {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).header(REASON_HEADER, reason).build();
    }
}
