/* Part of the stand-in server (see StandInServer). */
package standin;

class PayApi {

    static void register(StandInServer server) {
    }
}
