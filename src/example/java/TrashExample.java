import com.norvabex.internal.io.win32.Win32FileSystem;
import com.norvabex.io.IStorageListener;
import com.norvabex.io.StorageEvent;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Watches the file named on the command line, moves it to the trash, and prints the events it got
 * and what deleteToTrash answered.
 */
public class TrashExample {

	public static void main(String[] args) throws InterruptedException {
		File file = new File(args[0]).getAbsoluteFile();
		Win32FileSystem fileSystem = new Win32FileSystem();
		BlockingQueue<StorageEvent> events = new LinkedBlockingQueue<>();
		IStorageListener listener = events::add;
		fileSystem.addStorageListenerImpl(file, listener);
		boolean moved = fileSystem.deleteToTrash(file);
		for (StorageEvent event; (event = events.poll(2, TimeUnit.SECONDS)) != null;) {
			System.out.println("event: type " + event.getType());
		}
		fileSystem.removeStorageListenerImpl(file, listener);
		System.out.println("deleteToTrash: " + moved);
		System.exit(0);
	}
}
