/* Stand-in for the LayaAir engine's native bridge: script run in the game is recorded and printed. */
package layaair.game.browser;

import layaair.game.PlatformInterface.LayaPlatformCallback;

public class ConchJNI {

    public static void RunJS(String js) {
        LayaPlatformCallback.receive("RunJS " + js);
    }
}
