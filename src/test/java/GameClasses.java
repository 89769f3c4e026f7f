import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * The game's classes loaded the way MicroEmulator loads a MIDlet (its class loader rewrites
 * resource reads onto the MIDlet's class path), with the test resources on that path too, so
 * that GameCanvas's own code can be called without starting the MIDlet.
 */
final class GameClasses {
    private final ClassLoader loader;

    GameClasses() throws Exception {
        // The test's loader is the parent, so classes the MIDlet loader doesn't define come from
        // it.
        MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
        loader.addURL(new File("target/classes").toURI().toURL());
        loader.addURL(new File("target/test-classes").toURI().toURL());
        // the emulator's own classes that the rewritten code calls come from the test's loader
        loader.disableClassPreporcessing(Injected.class);
        loader.disableClassPreporcessing(MIDletResourceLoader.class);
        loader.disableClassPreporcessing(MIDletThread.class);
        // Rewritten resource reads go through this static field, so it must name this loader
        // before any game class loads.
        MIDletResourceLoader.classLoader = loader;
        this.loader = loader;
        // record stores in memory, as the emulator's headless mode keeps them
        final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getRecordStoreManager") ? records : null;
                    }
                }));
    }

    Class<?> type(String name) throws Exception {
        // The class is initialised on loading, so the game classes' static initialisers run inside
        // the MIDlet loader.
        return Class.forName(name, true, loader);
    }

    Object call(String method, Class<?>[] types, Object... args) throws Exception {
        return callOn("GameCanvas", method, types, args);
    }

    Object callOn(String className, String method, Class<?>[] types, Object... args) throws Exception {
        Method m = type(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        // through a method handle: reflection's generated accessors can't be loaded beside the
        // MIDlet's class loader
        try {
            // Errors and exceptions pass through unchanged; only other throwables are wrapped.
            return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
    }

    /**
     * get and set touch only static fields of GameCanvas, with null as the receiver.
     */
    Object get(String field) throws Exception {
        Field f = type("GameCanvas").getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String field, Object value) throws Exception {
        Field f = type("GameCanvas").getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }
}
