package gg.miletec.launcher.ui;

import gg.miletec.launcher.auth.MinecraftAccount;

/** Gate logic that prevents PLAY until an account is logged in. */
public final class PlayGate {
    private PlayGate() {}

    /** PLAY is enabled iff an account is present (logged in). */
    public static boolean canPlay(MinecraftAccount account) {
        // Only a null account blocks PLAY; nothing else about the account is checked.
        return account != null;
    }
}
