// Stand-in for the newer launcher release the self-update document names: reports that it started.
package standin;

/** Main class of the stand-in update jar. */
public final class UpdatedLauncher {

    private UpdatedLauncher() {
    }

    public static void main(String[] args) {
        System.out.println("Updated launcher " + StandInServer.UPDATE_VERSION + " started from "
                + UpdatedLauncher.class.getProtectionDomain().getCodeSource().getLocation().getPath());
    }
}
