import java.io.File;

import com.company.product.utils.JvmUtils;
import com.company.product.utils.OsUtils;

/** usage: Example "COMMAND" JAR - prints the OS, the host type, the command's output and the jar's Add-Opens */
public class Example {
	public static void main(String[] args) throws Exception {
		OsUtils.updateOsInfo();
		System.out.println("OS: " + OsUtils.getOsName() + " " + OsUtils.getOsVersion());
		OsUtils.LOCAL_HOST_TYPE hostType = OsUtils.detectLocalHostType();
		System.out.println("host type: " + hostType + ", NAS: " + OsUtils.LOCAL_HOST_TYPE.isNas(hostType));
		// The command's output ends with its own newline, so print adds none before the next line.
		System.out.print("output of '" + args[0] + "': " + OsUtils.execReadToString(args[0], false));
		// A jar without Add-Opens gives null, which prints as "null".
		System.out.println("Add-Opens of " + args[1] + ": " + JvmUtils.getManifestFrom(new File(args[1])));
	}
}
