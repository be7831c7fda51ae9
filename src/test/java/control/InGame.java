package control;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/*
 * Runs a test class inside MicroEmulator's MIDlet class loader, where the game's classes
 * (and their getResourceAsStream calls) work as on the phone. The emulator starts the real
 * MIDlet, ExtendTorpedoMidlet, once per test JVM.
 */
public final class InGame extends BlockJUnit4ClassRunner {
	/**
	 * One MIDlet loader for every test class in the JVM; load is synchronized so the emulator
	 * starts only once.
	 */
	private static ClassLoader loader = null;

	public InGame(Class<?> test) throws Exception {
		super(load(test));
	}

	private static synchronized Class<?> load(Class<?> test) throws Exception {
		if (loader == null) {
			System.setProperty("java.awt.headless", "true");
			// Both the game's and the tests' class folders go on the MIDlet classpath, found from
			// where ExtendTorpedoMidlet and InGame were loaded.
			String classes = new File(Class.forName("ExtendTorpedoMidlet").getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			String tests = new File(InGame.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			Headless.main(new String[] {"--quiet", "--appclasspath", classes + File.pathSeparator + tests, "ExtendTorpedoMidlet"});
			// Waits up to 5 s (100 × 50 ms) for the MIDlet to become current; past that the next
			// line throws.
			for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
				Thread.sleep(50);
			}
			loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			// JUnit's and the emulator's classes (and the JDK's reflection helpers) must be the parent's, not copies the MIDlet loader defines again
			Field names = MIDletClassLoader.class.getDeclaredField("noPreporcessingNames");
			names.setAccessible(true);
			// Names added to the set later still count through super.contains.
			names.set(loader, new HashSet<String>() {
				public boolean contains(Object name) {
					String n = (String) name;
					return n.startsWith("org.junit.") || n.startsWith("org.hamcrest.") || n.startsWith("org.microemu.") || n.startsWith("jdk.") || super.contains(name);
				}
			});
		}
		// Loading the test through the MIDlet loader gives it the same static game state the
		// running MIDlet has.
		return loader.loadClass(test.getName());
	}
}
