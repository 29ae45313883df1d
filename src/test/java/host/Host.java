package host;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// Runs a MIDlet in MicroEmulator inside the test's JVM, with no window.
public class Host {
    // Boots the emulator as `mvn exec:exec -Dmidlet=...` does, on the same device and with the record
    // stores in files (under user.home/.microemulator), but headless. The host loads the MIDlet's classes
    // anew at each start; with testClasses it takes them from the test's class loader instead
    // (--appclassloader system), so the test can use them directly. Returns the MIDlet once started.
    public static MIDlet start(String midletClass, boolean testClasses) {
        // Set before the emulator touches AWT, so no window is opened.
        System.setProperty("java.awt.headless", "true");
        String device = "org/microemu/device/large/device.xml";
        Headless.main(testClasses
                ? new String[] {"--device", device, "--rms", "file", "--appclassloader", "system", midletClass}
                : new String[] {"--device", device, "--rms", "file", midletClass});
        return MIDletBridge.getCurrentMIDlet();
    }

    // Presses and releases the device button with this MIDP key code (e.g. Canvas.KEY_NUM5, or -1..-7
    // for the large device's arrows, fire and soft keys) through the input method the emulator's window uses.
    public static void pressKey(int keyCode) {
        // The release follows at once, with no time held down.
        hold(keyCode, true);
        hold(keyCode, false);
    }

    // Presses (down) or releases the device button with this key code.
    public static void hold(int keyCode, boolean down) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        Vector buttons = DeviceFactory.getDevice().getButtons();
        for (int n = 0; n < buttons.size(); ++n) {
            J2SEButton button = (J2SEButton) buttons.elementAt(n);
            if (button.getKeyCode() == keyCode) {
                if (down) {
                    // No character goes with the press, so only the key code counts.
                    input.buttonPressed(button, '\0');
                } else {
                    input.buttonReleased(button, '\0');
                }
                return;
            }
        }
        // Key codes the device has no button for end here.
        throw new IllegalArgumentException("no button with key code " + keyCode);
    }
}
