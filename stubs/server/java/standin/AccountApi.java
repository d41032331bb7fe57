/* Part of the stand-in server (see StandInServer). */
package standin;

class AccountApi {

    static void register(StandInServer server) {
    }
}
