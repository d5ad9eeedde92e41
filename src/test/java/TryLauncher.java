import java.io.File;

import org.microemu.app.Main;

/**
 * Opens the emulator window (MicroEmulator's Swing front end) with THJava begun behind the start
 * check, as Emulator.begin does, for trying the jobs by hand. Arguments: [server host:port]
 * [file system folder]. The record stores are the emulator's files (kept across runs); the file
 * system roots are the sub-folders of the folder (default target/fs, with root c/).
 */
public final class TryLauncher
{
	public static void main(String[] args) throws Exception
	{
		String server = (args.length > 0) ? args[0] : null;
		File fs = new File((args.length > 1) ? args[1] : "target/fs");
		Emulator.registerFileSystem(fs);
		Main.main(new String[] {"--appclassloader", "system", "THJava"});
		THJava m = Emulator.awaitMidlet();
		Emulator.midlet = m;
		if (server != null)
			Emulator.setServer(server);
		Emulator.begin(m);
	}
}
