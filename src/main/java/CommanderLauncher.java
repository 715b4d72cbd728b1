import com.ixnovia.repository.commander.Commander;

import java.io.File;
import java.io.IOException;

/**
 * Launches Commander after making sure that commander.log exists
 * and redirecting System.err to System.out.
 */
public class CommanderLauncher {
    
    public static void main(String[] args) {
        try {
			// The file is only created when absent, so an existing log is never truncated here; a
			// failure to create it skips starting Commander.
			File log=new File("commander.log");
			if (!log.exists()) {
				log.createNewFile();
			}
		        
			// Force System.out and System.err to be the same
			System.setErr(System.out);
			Commander.main(args);
			
		} 
        catch (IOException e) {
			e.printStackTrace();
		}
    }
}
