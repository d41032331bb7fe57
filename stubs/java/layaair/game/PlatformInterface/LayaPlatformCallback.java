/* Stand-in for the LayaAir engine's platform callback: what the game script receives from the SDK side. */
package layaair.game.PlatformInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LayaPlatformCallback {
    /** What the game script received (here and through ConchJNI), oldest first. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    private static final LayaPlatformCallback instance = new LayaPlatformCallback();

    public static LayaPlatformCallback GetInstance() {
        return instance;
    }

    /** Records and prints one call the script receives. */
    public static void receive(String call) {
        calls.add(call);
        System.out.println("[game] " + call);
    }

    public void LP_LoginCallback(String json) {
        receive("LP_LoginCallback " + json);
    }

    public void LP_onCZCallback(String result) {
        receive("LP_onCZCallback " + result);
    }
}
