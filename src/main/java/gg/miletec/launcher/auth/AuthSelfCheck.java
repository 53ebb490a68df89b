/*
 * Runs eight independent parse steps, each inside its own try block, so one broken parser cannot
 * stop the rest from running. Inside a step, check throws IllegalStateException on any false
 * condition, and parser failures surface as exceptions too; the step's catch hands either one to
 * fail, which logs it and skips that step's passed increment. run then compares the passed count
 * with the step count, logs the tally and returns the verdict, which main turns into the process
 * exit code.
 */
package gg.miletec.launcher.auth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network-free sanity check of the full Microsoft -&gt; Xbox Live -&gt; XSTS -&gt; Minecraft chain.
 * Feeds canned response bodies through {@link AuthParsers} and asserts the resulting tokens,
 * UHS, profile and error mappings without ever opening a socket. Runs at launcher startup
 * (logs the result) and as a CLI.
 */
public final class AuthSelfCheck {

    private static final Logger LOG = LoggerFactory.getLogger(AuthSelfCheck.class);

    private AuthSelfCheck() {
    }

    /** Run all assertions; returns true only if every step parsed as expected. */
    public static boolean run() {
        // total is bumped before each try so a failing step still counts against the result;
        // passed only grows once every check in a step has held.
        int passed = 0;
        int total = 0;

        // 1. Device-code step
        total++;
        try {
            DeviceCodeInfo d = AuthParsers.parseDeviceCode(
                    "{\"device_code\":\"DC-abc\",\"user_code\":\"ABCD-EFGH\",\"verification_uri\":\"https://microsoft.com/link\",\"interval\":5,\"expires_in\":900,\"message\":\"Go to the link and enter ABCD-EFGH\"}");
            // A failed check throws, jumping straight to this step's catch, so passed++ below is
            // skipped.
            check(d.getUserCode().equals("ABCD-EFGH"), "device user_code");
            check(d.getVerificationUri().contains("microsoft.com"), "device uri");
            passed++;
        } catch (Exception e) {
            fail("device code", e);
        }

        // 2. MS token exchange success
        total++;
        try {
            AuthParsers.MsaToken t = AuthParsers.parseMsaToken(
                    "{\"access_token\":\"AAA\",\"refresh_token\":\"RRR\",\"expires_in\":3600}");
            check(t.accessToken.equals("AAA") && t.refreshToken.equals("RRR"), "msa token");
            passed++;
        } catch (Exception e) {
            fail("msa token", e);
        }

        // 3. Poll states
        total++;
        try {
            check(AuthParsers.parseMsaPollError("{\"error\":\"authorization_pending\"}")
                    == AuthParsers.MsaPollState.AUTHORIZATION_PENDING, "poll pending");
            check(AuthParsers.parseMsaPollError("{\"error\":\"slow_down\"}")
                    == AuthParsers.MsaPollState.SLOW_DOWN, "poll slow_down");
            check(AuthParsers.parseMsaPollError("{\"error\":\"expired_token\"}")
                    == AuthParsers.MsaPollState.EXPIRED_TOKEN, "poll expired");
            passed++;
        } catch (Exception e) {
            fail("poll states", e);
        }

        // 4. Xbox Live token + UHS
        total++;
        try {
            AuthParsers.XboxToken xbl = AuthParsers.parseXbl(
                    "{\"Token\":\"XBLTOKEN\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"userhash123\"}]}}");
            check(xbl.token.equals("XBLTOKEN") && xbl.userHash.equals("userhash123"), "xbl");
            passed++;
        } catch (Exception e) {
            fail("xbl", e);
        }

        // 5. XSTS success
        total++;
        try {
            AuthParsers.XboxToken xsts = AuthParsers.parseXsts(
                    "{\"Token\":\"XSTSTOKEN\",\"DisplayClaims\":{\"xui\":[{\"uhs\":\"userhash123\"}]}}");
            check(xsts.token.equals("XSTSTOKEN"), "xsts success");
            passed++;
        } catch (Exception e) {
            fail("xsts success", e);
        }

        // 6. XSTS error mapping
        total++;
        try {
            // Both bodies carry an XErr, which parseXsts must turn into a non-recoverable
            // AuthException for throwsAuth to return true.
            boolean noXbox = throwsAuth("{\"XErr\":2148916233,\"Message\":\"\"}");
            boolean child = throwsAuth("{\"XErr\":2148916238,\"Message\":\"\"}");
            check(noXbox && child, "xsts XErr mapping");
            // Only keywords are matched in the lowercased text, so the messages can be reworded
            // freely as long as "xbox" and "child" remain.
            check(AuthParsers.xstsErrorMessage(2148916233L).toLowerCase().contains("xbox"), "XErr 2148916233 text");
            check(AuthParsers.xstsErrorMessage(2148916238L).toLowerCase().contains("child"), "XErr 2148916238 text");
            passed++;
        } catch (Exception e) {
            fail("xsts errors", e);
        }

        // 7. Minecraft access token
        total++;
        try {
            AuthParsers.McToken mc = AuthParsers.parseMcToken(
                    "{\"access_token\":\"MCTOKEN\",\"expires_in\":86400}");
            check(mc.accessToken.equals("MCTOKEN"), "mc token");
            passed++;
        } catch (Exception e) {
            fail("mc token", e);
        }

        // 8. Profile (+ no-game detection) and UUID dashing
        total++;
        try {
            AuthParsers.McProfile p = AuthParsers.parseProfile(
                    "{\"id\":\"0123456789abcdef0123456789abcdef\",\"name\":\"Steve\"}");
            check(p.name.equals("Steve"), "profile name");
            // The 32-character id is split 8-4-4-4-12, giving the dashed form compared here.
            check(AuthParsers.dashUuid(p.id).equals("01234567-89ab-cdef-0123-456789abcdef"), "uuid dashing");
            // noGame stays false if parseProfile returns normally or throws a recoverable
            // AuthException; any other exception type escapes to the outer catch and fails the
            // step.
            boolean noGame = false;
            try {
                AuthParsers.parseProfile("{\"path\":\"/minecraft/profile\",\"errorType\":\"NOT_FOUND\"}");
            } catch (AuthException ae) {
                noGame = !ae.isRecoverable();
            }
            check(noGame, "no-game path");
            passed++;
        } catch (Exception e) {
            fail("profile", e);
        }

        // With eight steps, ok is true only when passed reaches 8.
        boolean ok = (passed == total);
        // Startup discards run's return value, so this log line is the only trace of the result
        // there.
        LOG.info("Auth self-check: {}/{} steps parsed OK", passed, total);
        return ok;
    }

    /**
     * Exceptions other than AuthException are not caught here and fail the enclosing step instead.
     */
    private static boolean throwsAuth(String xstsBody) {
        try {
            AuthParsers.parseXsts(xstsBody);
            return false;
        } catch (AuthException e) {
            return !e.isRecoverable();
        }
    }

    private static void check(boolean cond, String what) {
        if (!cond) {
            throw new IllegalStateException("self-check failed: " + what);
        }
    }

    /**
     * Only the message is logged, without the stack trace, and nothing is rethrown, so the
     * remaining steps still run.
     */
    private static void fail(String step, Exception e) {
        LOG.warn("Auth self-check step '{}' failed: {}", step, e.getMessage());
    }

    /** CLI entry: runs the check and exits non-zero on failure. */
    public static void main(String[] args) {
        boolean ok = run();
        System.out.println("Auth self-check " + (ok ? "PASSED" : "FAILED"));
        // A passing run returns normally instead of calling System.exit, so only a failure forces
        // exit status 1.
        if (!ok) {
            System.exit(1);
        }
    }
}
