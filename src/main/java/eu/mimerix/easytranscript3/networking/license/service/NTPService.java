package eu.mimerix.easytranscript3.networking.license.service;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.springframework.stereotype.Service;

/**
 * Measures the system clock offset against public NTP servers; the result only informs license
 * logging and is never used to correct time.
 */
@Slf4j
@Service
public class NTPService {

    /**
     * NTP servers queried in order until one returns.
     */
    static final List<String> DEFAULT_NTP_HOSTS = List.of(
            "pool.ntp.org",
            "time.cloudflare.com",
            "time.google.com",
            "time.windows.com"
    );

    /** Per-server timeout for an NTP request. */
    static final Duration PER_SERVER_TIMEOUT = Duration.ofSeconds(3);

    /**
     * Static, so every instance and caller shares one last-known offset; it starts at 0 and is
     * therefore tolerable before any fetch succeeds.
     */
    @Getter
    private static volatile long latestOffset = 0;

    public static final Duration OFFSET_TOLERANCE = Duration.ofMinutes(30);

    /**
     * Attempts to fetch the offset between the system clock and an NTP
     * server. Tries each configured host in order and stops at the first
     * that responds. If every server fails, the previously fetched offset
     * is kept untouched.
     */
    public void getNTPTime() {
        List<String> hosts = getNtpHosts();
        log.debug("Requesting NTP time, trying {} server(s) in order: {}",
                hosts.size(), hosts);

        // Stops at the first success; with three-second timeouts the worst case is about twelve
        // seconds plus DNS lookups.
        for (String host : hosts) {
            if (tryFetchOffset(host)) {
                return;
            }
        }

        log.error("All {} NTP servers unreachable. Keeping previous offset of {} ms.",
                hosts.size(), latestOffset);
    }

    /**
     * Fetches the offset from a single NTP host.
     *
     * @return {@code true} on success, {@code false} on any IO failure
     */
    protected boolean tryFetchOffset(String host) {
        try (NTPUDPClient timeClient = new NTPUDPClient()) {
            timeClient.setDefaultTimeout(PER_SERVER_TIMEOUT);
            timeClient.open();
            // An unknown host raises UnknownHostException, an IOException, so the loop moves on to
            // the next host.
            InetAddress[] hostAddrs = InetAddress.getAllByName(host);
            if (hostAddrs.length == 0) {
                log.debug("No NTP addresses resolved for {}.", host);
                return false;
            }

            TimeInfo timeInfo = timeClient.getTime(hostAddrs[0]);
            timeInfo.computeDetails();
            Long offset = timeInfo.getOffset();
            // A missing offset is stored as 0, which counts as tolerable.
            latestOffset = offset != null ? offset : 0;

            log.debug("Time offset from {}: {} ms", host, latestOffset);
            return true;
        } catch (IOException e) {
            log.debug("NTP fetch from {} failed: {}", host, e.getMessage());
            return false;
        }
    }

    /**
     * Returns the list of NTP hosts to try. Overridable, e.g. for tests.
     */
    protected List<String> getNtpHosts() {
        return DEFAULT_NTP_HOSTS;
    }

    public boolean isOffsetTolerable() {
        // Strict comparison: an offset of exactly 30 minutes (1,800,000 ms) in either direction is
        // not tolerable.
        return Math.abs(getLatestOffset()) < OFFSET_TOLERANCE.toMillis();
    }

    public long getOffset() {
        return latestOffset;
    }

}
