/*
 * Visitor that flags same-named modules whose contents differ. For each module that is not a
 * folder, it prints the path, XORs every byte of the stream into an int, and looks up the result
 * cache by the module's file name. The first module seen under a name is stored as the reference,
 * and any later one with a different checksum is printed with both paths and values. Resource
 * callbacks are ignored.
 */
package com.ixnovia.util.dupanal;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.util.ptable.PTableCache;
import com.ixnovia.util.ptable.PTableCacheConfig;

import java.io.IOException;
import java.io.InputStream;

public class CheckSumVis implements ClasspathAnalyzer.Visitor {

    private final PTableCache result = new PTableCache( new PTableCacheConfig().setLimit( 10000 ).setRelName( "result.ptable" ) );

    public void moduleVisited(ClasspathAnalyzer anal, RepositoryDocument moduleDoc) {
        if ( moduleDoc instanceof RepositoryFolder ) {
            return;
        }
        System.out.println(moduleDoc.getPath());
        try (InputStream input = moduleDoc.getInputStream()) {
            int checkSum = 0;
            byte[] buffer = new byte[100000];
            int bytesRead = 0;
            // The loop ends once read returns -1, and that last pass adds nothing because the for
            // loop then runs zero times.
            while (bytesRead >= 0) {
                bytesRead = input.read(buffer);
                for (int i = 0; i < bytesRead; i++) {
                    // Each byte is sign-extended to int before the XOR, e.g. bytes 0x01 and 0xFF
                    // give 1 ^ -1 = -2.
                    checkSum = checkSum ^ buffer[i];
                }
            }
            CheckSumEntry existing = (CheckSumEntry) result.get(moduleDoc.getName());
            if (existing == null) {
                result.put(moduleDoc.getName(), new CheckSumEntry(moduleDoc.getPath(), checkSum));
            } else
                if (existing.getCheckSum() != checkSum) {
                    System.out.println("Bad CHK:" + moduleDoc.getPath() + "=" + checkSum + "," + existing.getModulePath() +
                            "=" + existing.getCheckSum());
                }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void resourceVisited(ClasspathAnalyzer anal, String modulePath, RepositoryDocument resource) {
    }


}
