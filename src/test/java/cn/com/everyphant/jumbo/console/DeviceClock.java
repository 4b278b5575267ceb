package cn.com.everyphant.jumbo.console;

/**
 * The device's clock, which Robolectric holds still: `wait SECONDS` lets that much device time pass,
 * a second at a time, so that what the app scheduled (delayed messages on the main and background
 * loopers, retries, repeats) falls due in order, as time passing on a device would have it.
 */
final class DeviceClock {
    private DeviceClock() {}

    static boolean handle(String cmd, String arg, Device device) throws Exception {
        if (!cmd.equals("wait")) return false;
        long seconds = Long.parseLong(arg.trim());
        if (seconds < 0) throw new IllegalArgumentException("usage: wait SECONDS");
        for (long i = 0; i < seconds; i++) {
            Device.runMainLooper(1000);
            Thread.sleep(5); // the background loopers and the app's threads run what fell due
        }
        System.out.println("waited " + seconds + " s");
        return true;
    }
}
