/*
 * Visitor that finds resources present in more than one module. Each module name is handled once:
 * it is first recorded in jarNames and the module is then analyzed with this visitor. For every
 * reported resource, the module path is appended to the DupInfo stored under the resource path in
 * result, so entries with two or more module paths are duplicates.
 */
package com.ixnovia.util.dupanal;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.util.ptable.PTableCache;
import com.ixnovia.util.ptable.PTableCacheConfig;

import java.io.IOException;

public class DupVis implements ClasspathAnalyzer.Visitor {

    private final PTableCache result = new PTableCache( new PTableCacheConfig().setLimit( 10000 ).setRelName( "result.ptable" ) );

    private final PTableCache jarNames = new PTableCache( new PTableCacheConfig().setLimit( 10000 ).setRelName( "modulePaths.ptable" ) );

    public void moduleVisited(ClasspathAnalyzer anal, RepositoryDocument moduleDoc) {
        if ( jarNames.containsKey( moduleDoc.getName() ) ) {
            return;
        } 
        jarNames.put( moduleDoc.getName(), 1 );
        try {
            anal.analyzeModule( moduleDoc.getPath(), this );
        } catch (IOException e) {
            throw new RuntimeException( e );
        }
    }

    public void resourceVisited(ClasspathAnalyzer anal, String modulePath, RepositoryDocument resource) {
        DupInfo dupInfo = (DupInfo) result.get( resource.getPath() );
        if ( dupInfo == null ) {
            dupInfo = new DupInfo( resource.getPath() );
        }
        dupInfo.addModulePath( modulePath );
        // Written back on every call, new or existing, so the cache holds the entry with the added
        // path.
        result.put( resource.getPath(), dupInfo );
    }


    public PTableCache getResult() {
        return result;
    }


    public PTableCache getJarNames() {
        return jarNames;
    }

}
