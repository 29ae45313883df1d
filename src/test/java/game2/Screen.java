/*
 * Every access looks the class up again by name, so it follows the MIDlet the host runs now.
 */
package game2;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

// Reads, sets and calls the private static members of the running MIDlet's GameScreen.
class Screen {
    static Class cls() throws Exception {
        // Loads through the MIDlet's class loader, since the host loads the MIDlet's classes anew
        // at each start.
        return Class.forName("game2.GameScreen", true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    static Object get(String name) throws Exception {
        Field f = cls().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = cls().getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String name, Object... args) throws Exception {
        // Matches only on name and argument count, and the first such method is called. invoke
        // unboxes wrapper arguments for primitive parameters.
        for (Method m : cls().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
