/*
 * Builds two bash scripts once, at class load, by prefixing each body with its argument
 * assignments and a block of helper functions that both share. The prepare script mounts the disk
 * image, copies its first app out, verifies that copy and renames it to the staged path. The
 * install script waits for the given process to exit, verifies the staged copy again and swaps it
 * in for the app. Install moves the staged app, so it needs prepare to have succeeded first. Both
 * scripts append all their output to the log file. Exit code 1 means a plain failure, and 2 means
 * the new version was refused.
 */
package app.update;

public final class UpdateScripts {
    /**
     * Declared before the static block, so INSTANCE is already set when that block calls
     * INSTANCE.wrapScript.
     */
    public static final UpdateScripts INSTANCE = new UpdateScripts();
    private static final String installScript;
    private static final String prepareScript;
    /**
     * Assigned first in the static block because wrapScript reads it; assigned later, the other
     * scripts would embed the text null.
     */
    private static final String sharedScript;

    private UpdateScripts() {
    }

    static {
        // The exec line runs at once, so LOG must be set before this text runs. The verify check
        // fails if the current app has no team ID or it is "not set", if the two team IDs differ,
        // if the strict codesign check fails, if the spctl assessment fails, or if the bundle IDs
        // differ. On any failure it deletes the candidate, then refuse removes the image and its
        // signature, writes the reason to update-refused.txt beside the image, and exits 2.
        sharedScript = "exec >>\"$LOG\" 2>&1\n" +
                "echo \"--- $(date) $0: $DMG for $APP\"\n" +
                "step() { echo \"[${SECONDS}s] $1\"; }\n" +
                "refuse() {\n" +
                "  echo \"refused: $1\"\n" +
                "  rm -f \"$DMG\" \"$DMG.sig\"\n" +
                "  echo \"$1\" >\"$(dirname \"$DMG\")/update-refused.txt\"\n" +
                "  [ \"$RELAUNCH\" = relaunch ] && open \"$APP\"\n" +
                "  exit 2\n" +
                "}\n" +
                "# Only this same app, signed by the same developer as this one and accepted by Gatekeeper\n" +
                "# (notarized), replaces it. Anything else is refused.\n" +
                "team() { codesign -dv \"$1\" 2>&1 | sed -n 's/^TeamIdentifier=//p'; }\n" +
                "bundleId() { /usr/libexec/PlistBuddy -c 'Print :CFBundleIdentifier' \"$1/Contents/Info.plist\" 2>/dev/null; }\n" +
                "verify() {\n" +
                "  WANT=$(team \"$APP\"); GOT=$(team \"$1\")\n" +
                "  if [ -z \"$WANT\" ] || [ \"$WANT\" = \"not set\" ] || [ \"$GOT\" != \"$WANT\" ] \\\n" +
                "    || ! codesign --verify --deep --strict \"$1\" || ! spctl --assess --type execute \"$1\"; then\n" +
                "    rm -rf \"$1\"\n" +
                "    refuse \"the new version isn't signed and notarized by the same developer (team '$GOT', expected '$WANT')\"\n" +
                "  fi\n" +
                "  WANT=$(bundleId \"$APP\"); GOT=$(bundleId \"$1\")\n" +
                "  if [ -z \"$GOT\" ] || [ \"$GOT\" != \"$WANT\" ]; then\n" +
                "    rm -rf \"$1\"\n" +
                "    refuse \"the new version is another app (bundle '$GOT', expected '$WANT')\"\n" +
                "  fi\n" +
                "  step \"signature checked\"\n" +
                "}";
        // Prepare takes four arguments; RELAUNCH is fixed to norelaunch, so a refusal here never
        // reopens the app.
        // Mounts the image (up to five tries, 2 s apart) and copies the first .app into
        // $STAGED.copy. It verifies that copy before renaming it, so $STAGED appears only after
        // the check passes.
        prepareScript = INSTANCE.wrapScript("DMG=\"$1\"; STAGED=\"$2\"; APP=\"$3\"; LOG=\"$4\"; RELAUNCH=norelaunch",
                "fail() { echo \"$1\"; exit 1; }\n" +
                        "COPY=\"$STAGED.copy\"\n" +
                        "rm -rf \"$(dirname \"$STAGED\")\"/*.app.new*\n" +
                        "MNT=$(mktemp -d /tmp/crux-update.XXXXXX)\n" +
                        "# A busy disk-image service answers \"Resource temporarily unavailable\"; try a few times before giving up.\n" +
                        "for TRY in 1 2 3 4 5; do\n" +
                        "  hdiutil attach -noverify -nobrowse -noautoopen -readonly -mountpoint \"$MNT\" \"$DMG\" >/dev/null && break\n" +
                        "  [ \"$TRY\" = 5 ] && fail \"couldn't mount the image\"\n" +
                        "  sleep 2\n" +
                        "done\n" +
                        "step \"image mounted\"\n" +
                        "SRC=$(find \"$MNT\" -maxdepth 1 -name '*.app' | head -1)\n" +
                        "if [ -z \"$SRC\" ]; then hdiutil detach \"$MNT\" -quiet; fail \"no app in the image\"; fi\n" +
                        "if ! ditto \"$SRC\" \"$COPY\"; then rm -rf \"$COPY\"; hdiutil detach \"$MNT\" -quiet; fail \"couldn't copy the new version\"; fi\n" +
                        "hdiutil detach \"$MNT\" -quiet\n" +
                        "step \"new version copied\"\n" +
                        "verify \"$COPY\"\n" +
                        "mv \"$COPY\" \"$STAGED\" || fail \"couldn't keep the new version\"\n" +
                        "step \"prepared\"\n" +
                        "exit 0");
        // Polls the PID up to 120 times at 0.5 s, which is about 60 s. If the process is still
        // alive, fallback opens the image when relaunching and exits 1. A failed swap puts the old
        // app back only if the app path is gone, writes update-swap-failed.txt, and still exits 0
        // and relaunches.
        installScript = INSTANCE.wrapScript("PID=\"$1\"; DMG=\"$2\"; STAGED=\"$3\"; APP=\"$4\"; LOG=\"$5\"; RELAUNCH=\"$6\"",
                "fallback() { echo \"$1; opening the installer instead\"; [ \"$RELAUNCH\" = relaunch ] && open \"$DMG\"; exit 1; }\n" +
                        "for _ in $(seq 1 120); do kill -0 \"$PID\" 2>/dev/null || break; sleep 0.5; done\n" +
                        "kill -0 \"$PID\" 2>/dev/null && fallback \"the app didn't quit\"\n" +
                        "step \"app quit\"\n" +
                        "NEW=\"$APP.new\"; OLD=\"$APP.old\"\n" +
                        "rm -rf \"$NEW\" \"$OLD\"\n" +
                        "if ! mv \"$STAGED\" \"$NEW\"; then rm -rf \"$NEW\"; fallback \"couldn't move the new version\"; fi\n" +
                        "step \"new version moved\"\n" +
                        "verify \"$NEW\"\n" +
                        "if mv \"$APP\" \"$OLD\" && mv \"$NEW\" \"$APP\"; then\n" +
                        "  rm -rf \"$OLD\"\n" +
                        "  echo \"installed\"\n" +
                        "else\n" +
                        "  [ -d \"$OLD\" ] && [ ! -d \"$APP\" ] && mv \"$OLD\" \"$APP\"\n" +
                        "  rm -rf \"$NEW\"\n" +
                        "  echo \"couldn't swap the app; kept the old version\"\n" +
                        "  echo \"couldn't swap the app\" >\"$(dirname \"$DMG\")/update-swap-failed.txt\"\n" +
                        "fi\n" +
                        "step \"opening the app\"\n" +
                        "[ \"$RELAUNCH\" = relaunch ] && open \"$APP\"\n" +
                        "exit 0");
    }

    public final String getPrepareScript() {
        return prepareScript;
    }

    /**
     * Its six arguments, in order, are PID, image, staged path, app, log and relaunch flag; only
     * the value relaunch reopens anything.
     */
    public final String getInstallScript() {
        return installScript;
    }

    /**
     * Joins the shebang, the assignments, the shared helpers and the body. The assignments must
     * come before the shared text, whose exec line uses LOG at once. For example, ("A=1", "b")
     * gives "#!/bin/bash\nA=1\n" plus the shared text plus "\nb\n".
     */
    private final String wrapScript(String envVars, String body) {
        return "#!/bin/bash\n" + envVars + "\n" + sharedScript + "\n" + body + "\n";
    }
}
