package unnamed;

import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class on MicroEmulator's headless device. The game's classes and the test are loaded
 * by the emulator's MIDlet class loader, which rewrites their resource calls as it does for a
 * MIDlet jar.
 */
public class Emulator extends BlockJUnit4ClassRunner {

	private static MIDletClassLoader loader;

	public Emulator(Class<?> test) throws Exception {
		super(load(test));
	}

	private static synchronized Class<?> load(Class<?> test) throws Exception {
		if (loader == null) {
			Headless.main(new String[] { "--quiet" });
			MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
			config.addAppClassPath(path(game.Gamelet.class) + File.pathSeparator + path(test));
			// The emulator, JUnit and the platform come from the parent; the game and its tests from here.
			loader = new MIDletClassLoader(Emulator.class.getClassLoader()) {
				public boolean classLoadByParent(String name) {
					return !name.startsWith("unnamed.") && !name.startsWith("game.") && !name.startsWith("com.nokia.");
				}
			};
			loader.configure(config, true);
			MIDletResourceLoader.classLoader = loader;
		}
		return loader.loadClass(test.getName());
	}

	private static String path(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}
}
