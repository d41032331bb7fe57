/* Part of the stand-in server (see StandInServer). */
package standin;

class SmsBillingApi {

    static void register(StandInServer server) {
    }
}
