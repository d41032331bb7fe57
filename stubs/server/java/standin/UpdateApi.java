/* Part of the stand-in server (see StandInServer). */
package standin;

class UpdateApi {

    static void register(StandInServer server) {
    }
}
