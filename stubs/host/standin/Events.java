/*
 * The device shell's commands for what the phone's system starts the app with.
 */
package standin;

final class Events {

    private Events() {
    }

    /** Handles one event command; false where the verb is none of them. */
    static boolean handle(DeviceShell.Phone phone, String verb, String arg) throws Exception {
        switch (verb) {
            default:
                return false;
        }
    }
}
