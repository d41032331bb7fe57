/* Part of the stand-in server (see StandInServer). */
package standin;

class BallApi {

    static void register(StandInServer server) {
    }
}
