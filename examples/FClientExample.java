import com.symetor.fclient.FClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends two files, fetches them back and uploads them packed as one .tar.gz, on FClient's default
 * ports and password against the server at args[0] (default 127.0.0.1). Each call prints its code.
 */
public class FClientExample {

	public static void main(String[] args) throws Exception {
		String ip = args.length > 0 ? args[0] : "127.0.0.1";
		File dir = Files.createTempDirectory("fclient-example").toFile();
		File a = new File(dir, "a.txt");
		File b = new File(dir, "b.txt");
		Files.write(a.toPath(), "first file\n".getBytes());
		Files.write(b.toPath(), "second file\n".getBytes());

		Map<String, String> send = new HashMap<String, String>();
		send.put(a.getPath(), "/example/a.txt");
		send.put(b.getPath(), "/example/b.txt");
		System.out.println("transfer S: " + FClient.transfer(ip, send, "S"));

		Map<String, String> receive = new HashMap<String, String>();
		receive.put("/example/a.txt", new File(dir, "back/a.txt").getPath());
		receive.put("/example/b.txt", new File(dir, "back/b.txt").getPath());
		System.out.println("transfer R: " + FClient.transfer(ip, receive, "R") + " into " + dir + "/back");

		System.out.println("compressTransfer: "
				+ FClient.compressTransfer(ip, Arrays.asList(a.getPath(), b.getPath()), "/example/both"));
	}
}
