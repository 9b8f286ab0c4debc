/*
 * Installs one emulated device for the whole JVM, without a window, so that MIDP display, image
 * and font calls in tests have a device to run against. init builds an EmulatorContext from the
 * emulator's no-UI and J2SE parts and registers a device made from it. trickle splits stream reads
 * into small pieces.
 */
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up a headless MicroEmulator device, as org.microemu.app.Headless does, so that tests can
 * create and draw Images. No MIDlet is started.
 */
final class TestDevice {
    private static boolean done;

    static synchronized void init() {
        // Later calls return at once; done is set only after the device is registered, so a call
        // that throws leaves the next call to retry.
        if (done)
            return;
        // Set first, before any AWT-backed part below is created and AWT reads the property.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources resolve against the test classpath.
                return TestDevice.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        try {
            DeviceFactory.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        done = true;
    }

    /** Wraps a stream so that each read hands over at most 5 bytes, as a jar's stream may. */
    static InputStream trickle(InputStream in) {
        return new java.io.FilterInputStream(in) {
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                // FilterInputStream's read(byte[]) also goes through this method, so it is capped
                // too, and readers must loop until they have every byte.
                return super.read(b, off, Math.min(len, 5));
            }
        };
    }
}
